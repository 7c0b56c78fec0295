/*
 * getCode returns the member group as text, "1" to "4"; there is no reverse lookup, so a plan's
 * value is matched by comparing codes.
 */
package kd.occ.ocpos.common.enums.promotion;

/**
 * Which customers a promotion plan applies to. The code is the plan's member group value as text.
 */
public enum ApplyMemberScopeEnum {
    /** 全部会员 */
    AllMember("1"),
    /** 非会员 */
    NonMember("2"),
    /** 特定会员 */
    SpecificMember("3"),
    /** 生日会员 */
    BirthdayMember("4");

    private final String code;

    ApplyMemberScopeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
