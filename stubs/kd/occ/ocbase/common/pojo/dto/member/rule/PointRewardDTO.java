// Replacement for the suite's ocbase PointRewardDTO: request to reward a member with points for a purchase.
package kd.occ.ocbase.common.pojo.dto.member.rule;

import java.math.BigDecimal;

/**
 * A points reward request: which org and channel, which business event (by number) at what time,
 * the amount the points are computed from, the member and the source bill number.
 */
public class PointRewardDTO {

    private Long useOrgId;

    private Long channelId;

    private String bizTypeNum;

    /** yyyy-MM-dd HH:mm:ss */
    private String bizTime;

    private BigDecimal value;

    private Long vipId;

    private String srcNO;

    public Long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public Long getChannelId() {
        return channelId;
    }

    public void setChannelId(Long channelId) {
        this.channelId = channelId;
    }

    public String getBizTypeNum() {
        return bizTypeNum;
    }

    public void setBizTypeNum(String bizTypeNum) {
        this.bizTypeNum = bizTypeNum;
    }

    public String getBizTime() {
        return bizTime;
    }

    public void setBizTime(String bizTime) {
        this.bizTime = bizTime;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public Long getVipId() {
        return vipId;
    }

    public void setVipId(Long vipId) {
        this.vipId = vipId;
    }

    public String getSrcNO() {
        return srcNO;
    }

    public void setSrcNO(String srcNO) {
        this.srcNO = srcNO;
    }
}
