/*
 * Two plain texts, both null until set; nothing here assigns "3" or any other code, so a fresh
 * instance has none.
 */
package kd.occ.ocpos.common.vo;

/**
 * Result of matching a booking (deposit) or final-payment policy: the policy's control mode, or
 * "3" when no policy matched, and the message to show.
 */
public class PolicyVo {

    /** 控制方式 */
    private String code;

    private String errMsg;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
