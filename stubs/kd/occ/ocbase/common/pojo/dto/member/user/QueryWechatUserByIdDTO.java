// Replacement for the suite's ocbase QueryWechatUserByIdDTO: request for a member's WeChat user info.
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Asks for the WeChat user info of a user under a WeChat app.
 */
public class QueryWechatUserByIdDTO {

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
