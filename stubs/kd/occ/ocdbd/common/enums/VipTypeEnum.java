// Replacement for the suite's ocdbd VipTypeEnum: member types by the number of their type record.
package kd.occ.ocdbd.common.enums;

/**
 * Member types, matched by the "number" of the member's "viptypeid" record.
 */
public enum VipTypeEnum {

    /** 个人会员 */
    INDIVIDUAL("001"),

    /** 企业会员 */
    ENTERPRISE("002");

    private final String number;

    VipTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
