/*
 * Each constant holds the one-letter code stored in the field, and getValue returns it; there is
 * no lookup from a letter back to a constant here.
 */
package kd.occ.ocpos.common.enums;

/**
 * Business type of a retail bill (field biztype; srcbiztype / srcbillbiztype on derived bills).
 */
public enum BizTypeEnum {
    /** 零售开单 */
    SALEBILL("A"),
    /** 预订开单 */
    SALEORDER("B"),
    /** 订单转销售 */
    ORDERCONVERTSALE("C"),
    /** 红冲 */
    REDRUSH("D"),
    /** 换货（零售换货单） */
    CHANGE("H"),
    /** 无来源退货 */
    NOSRCRETURN("N"),
    /** 取消订单 */
    CANCELORDER("Q"),
    /** 退货 */
    SALERETURN("R");

    private final String value;

    BizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
