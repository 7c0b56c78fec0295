// Replacement for the suite's ocbase GetChannelConsultantDTO: request for the consultants of a channel.
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Asks the member service for the consultants of a channel (store).
 */
public class GetChannelConsultantDTO {

    private Long channelId;

    public Long getChannelId() {
        return channelId;
    }

    public void setChannelId(Long channelId) {
        this.channelId = channelId;
    }
}
