/*
 * Each constant carries the text stored in the status field, and getValue looks that text up by
 * constant name.
 */
package kd.occ.ocpos.common.enums;

/**
 * Status of an online-store ordering activity (field activitystatus of ocpos_olsactivitycfg).
 * Only activities with status "1" are offered to shoppers.
 */
public enum ActivityTypeEnum {
    /** 无效：活动未开始 */
    INVALID("0"),
    /** 有效：活动进行中 */
    ENABLE("1"),
    /** 停用：活动已结束 */
    DISABLE("2");

    private final String value;

    ActivityTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the stored status value for a status name ("invalid", "enable", "disable"; case is
     * ignored), or null when no status has that name.
     */
    public static String getValue(String name) {
        // Scans values() with equalsIgnoreCase, so getValue("Enable") gives "1"; a null name
        // matches nothing, because equalsIgnoreCase is false for null, and so gives null.
        for (ActivityTypeEnum type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type.value;
            }
        }
        return null;
    }
}
