// Replacement for the suite's ocbase TimeScopeEnum: kinds of a promotion's date scope ("1"-"4").
package kd.occ.ocbase.common.enums;

/**
 * Kind of an applicable-date row of a promotion, by the code of its "datetype".
 */
public enum TimeScopeEnum {

    /** 仅单周/仅双周 */
    ONLY_WEEK("1"),

    /** 星期 */
    WEEK("2"),

    /** 日期区间 */
    TIME_ZONE("3"),

    /** 每月日 */
    MONTH_DAY("4");

    private final String code;

    TimeScopeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
