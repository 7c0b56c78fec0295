/*
 * Only the two in-progress letters have constants; the finished status "I" has none, so getValue
 * can only return "E" or "G".
 */
package kd.occ.ocpos.common.enums;

/**
 * Order status of a retail return bill (field orderstatus of ocpos_saleorder_return). Once the
 * refund is done the status is "I".
 */
public enum ReturnOrderStatusEnum {
    /** 待取件 */
    NOT_PICK_UP("E"),
    /** 退款中：goods picked up, refund not settled */
    REFUNDING("G");

    private final String value;

    ReturnOrderStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
