/*
 * Pairs each bill type record id with the entity that holds its bills. Nine types share the sale
 * order entity, so only the id tells those types apart.
 */
package kd.occ.ocpos.common.enums;

/**
 * Bill types of the retail bills (field basebilltype, a bos_billtype record), with the entity
 * that holds bills of each type.
 * <p>
 * The bill type records in the data store carry these ids.
 */
public enum BillTypeEnum {
    /** 零售开单 */
    RETAIL(1001L, "ocpos_saleorder"),
    /** 导购出单 */
    GUIDE(1002L, "ocpos_saleorder"),
    /** 团购单 */
    GROUP(1003L, "ocpos_saleorder"),
    /** 储值单 */
    STORE(1004L, "ocpos_saleorder"),
    /** 储值预约单（预存订金） */
    RESERVE(1005L, "ocpos_saleorder"),
    /** 转销售单 */
    CVTSALE(1006L, "ocpos_saleorder"),
    /** 赊销单 */
    CREDIT(1007L, "ocpos_saleorder"),
    /** 尾款单 */
    FINAL(1008L, "ocpos_saleorder"),
    /** 预约尾款单 */
    RESERVEFINAL(1009L, "ocpos_saleorder"),
    /** 零售退货单 */
    RETURN(1010L, "ocpos_saleorder_return"),
    /** 零售换货单 */
    CHANGE(1011L, "ocpos_salechange");

    private final long id;

    private final String entityId;

    BillTypeEnum(long id, String entityId) {
        this.id = id;
        this.entityId = entityId;
    }

    /** Id of the bill type record. */
    public long getId() {
        // Compared with basebilltype read as a long; for example, CommonUtils.checkOrderType
        // treats 1010 (RETURN) and 1004 (STORE) as bills that take no stock.
        return id;
    }

    /** Entity (form) id of the bills of this type. */
    public String getEntityId() {
        return entityId;
    }
}
