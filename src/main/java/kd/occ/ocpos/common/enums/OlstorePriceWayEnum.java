/*
 * getValue gives the text compared with the parameter; only these two ways have constants, so the
 * member-price case has none.
 */
package kd.occ.ocpos.common.enums;

/**
 * Online-store price way (system parameter read by SystemParamUtil.getOnlineTakePriceWay). Any
 * other value means the member price is shown.
 */
public enum OlstorePriceWayEnum {
    /** 线上零售价 */
    ONLINEPRICE("1"),
    /** 推荐零售价 */
    RETAILPRICE("2");

    private final String value;

    OlstorePriceWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
