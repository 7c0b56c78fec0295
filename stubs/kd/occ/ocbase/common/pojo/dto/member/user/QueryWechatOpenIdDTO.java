// Replacement for the suite's ocbase QueryWechatOpenIdDTO: request for a member's WeChat openId.
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Asks for the WeChat openId of a user under a WeChat app.
 */
public class QueryWechatOpenIdDTO {

    private Long userId;

    private String appId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
