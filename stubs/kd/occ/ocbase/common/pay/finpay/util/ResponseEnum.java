// Replacement for the suite's ocbase ResponseEnum: the "bizCode" values of a finance pay gateway reply.
package kd.occ.ocbase.common.pay.finpay.util;

/**
 * Business result codes a finance pay gateway puts in "bizCode" of its replies and query answers.
 */
public enum ResponseEnum {

    /** 交易成功 */
    TRADE_SUCCESS("TRADE_SUCCESS"),

    /** 交易处理中 */
    TRADE_PROCESSING("TRADE_PROCESSING"),

    /** 交易失败 */
    TRADE_FAIL("TRADE_FAIL"),

    /** 网络异常 */
    TRADE_NETWORK_ERROR("TRADE_NETWORK_ERROR"),

    /** 交易异常 */
    TRADE_EXCEPTIONAL("TRADE_EXCEPTIONAL");

    private final String code;

    ResponseEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
