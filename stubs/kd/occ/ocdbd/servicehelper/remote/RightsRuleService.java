// Replacement for the suite's ocdbd RightsRuleService: rewards a member with points for a purchase by the point rule records on the store.
package kd.occ.ocdbd.servicehelper.remote;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.pojo.dto.member.rule.PointRewardDTO;
import kd.occ.ocric.servicehelper.remote.PointRightsService;

/**
 * Point rules are ocdbd_rightsrule records: biztype (ocdbd_mpointbiztype, the business event),
 * pointtype (ocdbd_mpointtype), useorg and channel (none: any), enable, and the rate: every full
 * "amount" of the value gives "point" points. The points go to the member's savings through
 * {@link PointRightsService#change}.
 */
public class RightsRuleService {

    public static final String RULE = "ocdbd_rightsrule";
    public static final String BIZ_TYPE = "ocdbd_mpointbiztype";

    /**
     * Rewards the member by every enabled rule of the business event (found by its number) that
     * fits the org and channel. data: [{pointTypeId, qty}]; a failure reply for an unknown member
     * or event, or when no rule fits.
     */
    public static JSONObject pointReward(PointRewardDTO dto) {
        long memberId = dto.getVipId() == null ? 0L : dto.getVipId();
        if (RemoteSupport.load("ocdbd_user", memberId) == null) {
            return RemoteSupport.fail(String.format("会员%s不存在", dto.getVipId()));
        }
        DynamicObject[] bizTypes = RemoteSupport.list(BIZ_TYPE, new QFilter("number", "=", dto.getBizTypeNum()));
        if (bizTypes.length == 0) {
            return RemoteSupport.fail(String.format("积分业务事件%s不存在", dto.getBizTypeNum()));
        }
        long bizTypeId = RemoteSupport.toLong(bizTypes[0].getPkValue());
        long orgId = dto.getUseOrgId() == null ? 0L : dto.getUseOrgId();
        long channelId = dto.getChannelId() == null ? 0L : dto.getChannelId();
        BigDecimal value = dto.getValue() == null ? BigDecimal.ZERO : dto.getValue();
        Date time = dto.getBizTime() == null ? new Date() : DynamicObject.toDate(dto.getBizTime());

        JSONObject source = new JSONObject();
        source.put("srcNo", dto.getSrcNO());
        source.put("orgId", orgId);
        source.put("channelId", channelId);
        source.put("comment", dto.getBizTypeNum());
        JSONArray rewards = new JSONArray();
        for (DynamicObject rule : RemoteSupport.list(RULE, new QFilter("biztype", "=", bizTypeId).and("enable", "=", "1"))) {
            long ruleOrg = RemoteSupport.id(rule, "useorg");
            long ruleChannel = RemoteSupport.id(rule, "channel");
            BigDecimal amount = rule.getBigDecimal("amount");
            if (ruleOrg != 0L && ruleOrg != orgId || ruleChannel != 0L && ruleChannel != channelId
                    || amount.signum() <= 0) {
                continue;
            }
            long qty = value.divide(amount, 0, RoundingMode.DOWN).longValue() * rule.getLong("point");
            long pointTypeId = RemoteSupport.id(rule, "pointtype");
            if (qty > 0) {
                PointRightsService.change(memberId, pointTypeId, bizTypeId, qty, time, source);
            }
            JSONObject reward = new JSONObject();
            reward.put("pointTypeId", pointTypeId);
            reward.put("qty", qty);
            rewards.add(reward);
        }
        if (rewards.isEmpty()) {
            return RemoteSupport.fail(String.format("积分业务事件%s没有适用的积分规则", dto.getBizTypeNum()));
        }
        return RemoteSupport.ok(rewards);
    }
}
