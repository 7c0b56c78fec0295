// Replacement for the suite's ocbase DeliveryStatus: ids of the preset delivery status records.
package kd.occ.ocbase.common.enums.delivery;

/**
 * Primary keys of preset "ococic_deliverstatus" records, the same ids the code uses as literals.
 * They are boxed so that they can be compared with equals() and passed as a primary key.
 */
public final class DeliveryStatus {

    /** 待发货 */
    public static final Long SALE_WAIT_DELIVERY = 1026065142993238016L;

    /** 销售出库 */
    public static final Long SALE_OUTBOUND = 1078251594119816192L;

    /** 已签收 */
    public static final Long SALE_SIGNED = 1026079657449208832L;

    /** 退货待取件 */
    public static final Long RETURN_WAIT_PICK = 1026080127278495744L;

    /** 退货已取件 */
    public static final Long RETURN_HAVE_PICK = 1026080809389766656L;

    private DeliveryStatus() {
    }
}
