// Replacement for the suite's ocbase UpdateUserByIdDTO: request to update a member's user record.
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Asks the member service to update a user: the channel (store) and the developer (shopping
 * guide) set on it.
 */
public class UpdateUserByIdDTO {

    private Long userId;

    private Long channelId;

    private Long developerId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getChannelId() {
        return channelId;
    }

    public void setChannelId(Long channelId) {
        this.channelId = channelId;
    }

    public Long getDeveloperId() {
        return developerId;
    }

    public void setDeveloperId(Long developerId) {
        this.developerId = developerId;
    }
}
