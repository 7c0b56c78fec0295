/*
 * Both parameters use the same four codes, so one enum serves coupons and points; getValue returns
 * the stored digit string, "0" to "3".
 */
package kd.occ.ocpos.common.enums;

/**
 * Return mode for coupons and points (system parameters cashcouponreturnmode and
 * pointreturnmode).
 */
public enum ReturnModelEnum {
    /** 固定规则：sent coupons / points must be unused, else the return is refused */
    FixedRules("0"),
    /** 回收券（积分）：sent coupons are taken back, sent points deducted */
    RecycleTicket("1"),
    /** 等值抵扣 */
    DeductionByValue("2"),
    /** 客补券 */
    CustomerCompensation("3");

    private final String value;

    ReturnModelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
