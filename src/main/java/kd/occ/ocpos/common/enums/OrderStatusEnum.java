/*
 * getValue returns the one-letter code stored in orderstatus; the letters do not follow workflow
 * order, with TO_BE_PAID as "H" ahead of "A", so sorting by letter says nothing about progress.
 */
package kd.occ.ocpos.common.enums;

/**
 * Order status of a retail sale bill (field orderstatus). Other stored letters: "D" signed,
 * "Q" cancelled.
 */
public enum OrderStatusEnum {
    /** 待付款 */
    TO_BE_PAID("H"),
    /** 待发货：no row shipped yet */
    NOT_DELIVERED("A"),
    /** 待收货：shipped, not yet signed */
    TO_BE_DELIVERED("B"),
    /** 部分发货 */
    PARTIAL_DELIVERY("C");

    private final String value;

    OrderStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
