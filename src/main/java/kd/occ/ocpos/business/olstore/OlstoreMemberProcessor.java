/*
 * Reads and changes online-store member data (addresses, profile, points, stored balance, coupons
 * and WeChat identities), mostly through remote business services. Most methods put their
 * arguments into a DTO or JSONObject and pass it in an argument array to
 * DispatchServiceHelper.invokeBizService, which gets a fixed app, service and method name. They
 * return the reply cast to JSONObject. The balance and point methods instead unpack the reply:
 * they check its code and data array and fall back to zero. Two lookups read point-type entities
 * through QueryServiceHelper, and the WeChat methods go through UserHelper. The only field is a
 * static logger.
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.UserHelper;
import kd.occ.ocbase.common.pojo.dto.member.rule.PointRewardDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.AddAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.DeleteAddressByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.GetChannelConsultantDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryAddressByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryAddressListDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryDefaultAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryWechatOpenIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryWechatUserByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateUserByIdDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.AssistantDataVO;
import kd.occ.ocdbd.common.mempoint.PointSavingVO;
import kd.occ.ocpos.common.util.promotion.DateFormatUtils;

public class OlstoreMemberProcessor {
    private static Log logger = LogFactory.getLog(OlstoreMemberProcessor.class);

    /**
     * Fetches all address types and returns the id of the first whose name equals the
     * delivery-address literal. It returns 0 when the reply is empty, its code is non-zero, it has
     * no data, or no entry matches.
     */
    public long queryAddressTypeList() {
        // The service method takes no arguments, so an empty array is sent.
        Object[] args = {};
        JSONObject jsonObject = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd",
                "UserService", "queryAddressTypeList", args);
        // Emptiness is tested first so that getInteger is never called on a null reply.
        if (!ObjectUtils.isEmpty(jsonObject) && jsonObject.getInteger("code") == 0 && !ObjectUtils.isEmpty(jsonObject.get("data"))) {
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // Converts the array to a JSON string and parses it back, so that each element is
            // bound to an AssistantDataVO.
            List<AssistantDataVO> dataArr = JSON.parseArray(jsonArray.toJSONString(), AssistantDataVO.class);
            // The name match is exact, and the first match wins if several types share the name.
            AssistantDataVO assistantDataVO = dataArr.stream().filter(it -> { return it.getName().equals("收货地址"); }).findFirst().orElse(null);
            if (assistantDataVO != null) {
                return assistantDataVO.getId();
            }
            return 0L;
        }
        return 0L;
    }
    /**
     * 获取渠道顾问信息
     *
     * @param channelId 门店id
     * @return
     */
    public JSONObject getChannelConsultant(Long channelId) {
        GetChannelConsultantDTO dto = new GetChannelConsultantDTO();
        dto.setChannelId(channelId);
        Object[] args = {dto};
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "UserService", "getChannelConsultant", args);
    }

    /**
     * 获取收货地址列表
     *
     * @param memberId 会员id
     * @return
     */
    public JSONObject getDeliveryAddressList(long memberId) {
        QueryAddressListDTO dto = new QueryAddressListDTO();
        dto.setUserId(memberId);
        Object[] args = {dto};
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "UserService", "queryAddressList",
                args);
    }

    public JSONObject getDeliveryAddressById(long addressId) {
        Object[] args = {addressId};
        // Unlike the other address calls, this one goes to MemberService and passes the bare id
        // rather than a DTO.
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "MemberService", "queryrAddressByAddrId",
                args);
    }

    public JSONObject getDeliveryAddressByIdDTO(QueryAddressByIdDTO dto) {
        Object[] args = {dto};
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "UserService", "queryAddressById",
                args);
    }

    /**
     * 查询默认收货地址
     *
     * @param addressId 会员id
     * @return
     */
    public JSONObject queryDefaultAddressByUserId(long addressId) {
        QueryDefaultAddressDTO dto = new QueryDefaultAddressDTO();
        // The parameter fills the DTO's userId field, so the value must be a member id, as the
        // comment above says.
        dto.setUserId(addressId);
        dto.setQueryAll(false);
        Object[] args = {dto};
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "UserService",
                "queryDefaultAddressByUserId", args);
    }

    /**
     * 更新用户
     *
     * @param memberId 会员id
     * @param channelId 渠道id
     * @param developerId 导购id
     * @return
     */
    public JSONObject updateUserById(long memberId, long channelId, long developerId) {
        // Calls the same service method as updateMemberInfo. That method takes a DTO built by the
        // caller, while this one sets only the user, channel and developer ids.
        UpdateUserByIdDTO dto = new UpdateUserByIdDTO();
        dto.setUserId(memberId);
        dto.setChannelId(channelId);
        dto.setDeveloperId(developerId);
        Object[] args = {dto};
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "UserService", "updateUserById",
                args);
    }

    /**
     * 更新收货地址
     *
     * @param dto
     * @return
     */
    public JSONObject updateDeliveryAddress(UpdateAddressDTO dto) {
        Object[] args = {dto};
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "UserService", "updateAddress",
                args);
    }

    /**
     * 添加收货地址
     *
     * @param dto
     * @return
     */
    public JSONObject insertDeliveryAddress(AddAddressDTO dto) {
        Object[] args = {dto};
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "UserService", "addAddress",
                args);
    }

    /**
     * 删除收货地址
     *
     * @param userId    会员id
     * @param addressId 地址id
     * @return
     */
    public JSONObject deleteDeliveryAddressById(Long userId, Long addressId) {
        DeleteAddressByIdDTO dto = new DeleteAddressByIdDTO();
        dto.setUserId(userId);
        dto.setAddressId(addressId);
        Object[] args = {dto};
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "UserService", "deleteAddressById",
                args);
    }

    /**
     * 获取会员积分
     *
     * @param phoneNumber 手机号
     * @return
     */
    public BigDecimal getMemberPoint(String phoneNumber) {
        // The service takes a list of argument rows. Here it gets a single row, which is a
        // one-element array holding the phone number.
        Object[] args = {Collections.singletonList(new String[]{phoneNumber})};
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocorvc",
                "AccountBalanceService", "queryPointSavingByMember", args);
        // A null reply, a non-zero code and an empty data array all give zero, so a failed call
        // looks the same as a zero balance.
        if (result == null || result.getInteger("code") != 0) {
            return BigDecimal.ZERO;
        }
        JSONArray dataArray = result.getJSONArray("data");
        if (dataArray == null || dataArray.size() <= 0) {
            return BigDecimal.ZERO;
        }
        // Only the first row's availableBalance is returned, and any further rows are ignored.
        return dataArray.getJSONObject(0).getBigDecimal("availableBalance");
    }

    /**
     * 获取会员金额
     *
     * @param phoneNumber 手机号
     * @return
     */
    public BigDecimal getAccountBalance(String phoneNumber) {
        // Same request shape and reply handling as getMemberPoint(String), but against the
        // amount-saving method instead of the point-saving one.
        Object[] args = {Collections.singletonList(new String[]{phoneNumber})};
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocorvc",
                "AccountBalanceService", "queryAmountSavingByMember", args);
        if (result == null || result.getInteger("code") != 0) {
            return BigDecimal.ZERO;
        }
        JSONArray dataArray = result.getJSONArray("data");
        if (dataArray == null || dataArray.size() <= 0) {
            return BigDecimal.ZERO;
        }
        return dataArray.getJSONObject(0).getBigDecimal("availableBalance");
    }

    /**
     * 获取会员卡信息
     *
     * @param memberId 会员id
     * @return
     */
    public JSONObject getMemberCardInfo(long memberId) {
        // memberId is boxed into a one-element Object array inside a single-row list. The reply is
        // returned unchecked, so a null reply comes back as null.
        Object[] args = {Collections.singletonList(new Object[]{memberId})};
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "AccountService",
                "queryAccountByMember", args);
        return result;
    }

    /**
     * 修改会员信息
     *
     * @return
     */
    public JSONObject updateMemberInfo(UpdateUserByIdDTO dto) {
        Object[] args = {dto};
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "UserService", "updateUserById",
                args);
    }

    /**
     * 查询会员信息
     *
     * @param memberId 会员id
     * @return
     */
    public JSONObject getMemberInfoById(long memberId) {
        QueryUserByIdDTO dto = new QueryUserByIdDTO();
        dto.setUserId(memberId);
        Object[] args = {dto};
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "UserService", "queryUserById",
                args);
    }

    /**
     * 查询卡券列表
     *
     * @param dataJson 参数
     * @return
     */
    public JSONObject getCouponList(JSONObject dataJson) {
        // The caller's JSON is forwarded untouched, with no keys added or checked here.
        Object[] args = {dataJson};
        return (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocgcm", "TicketInfoService",
                "queryTicketInfoList", args);
    }

    /**
     * 获取会员积分
     *
     * @param memberId 会员id
     * @return
     */
    public BigDecimal getMemberPoint(String memberId, Long pointTypeId) {
        // The total starts at zero, so a null reply or a failed code returns zero.
        BigDecimal memberPoint = BigDecimal.ZERO;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("memberId", memberId);
        // A null or non-positive type id leaves the filter out of the request, so the points of
        // every type returned are added up.
        if(pointTypeId != null && pointTypeId > 0){
            List<Long> pointTypeIdList = new ArrayList<>();
            pointTypeIdList.add(pointTypeId);
            jsonObject.put("pointTypeIdList", pointTypeIdList);
        }
        logger.info("getMemberPoint 获取会员积分 参数："+jsonObject);
        Object[] args = {jsonObject};
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocric",
                "PointRightsService", "queryPointSavingByMemberId", args);
        logger.info("getMemberPoint 获取会员积分 返回值 result："+result);
        if (result != null) {
            // The code is read as a string here. fastjson's getString turns a numeric 0 into "0",
            // so both forms count as success.
            if ("0".equals(result.getString("code"))) {
                // Each row of data is bound to a PointSavingVO and its availableQty is added to
                // the total. For example, rows holding 30 and 12 give 42.
                List<PointSavingVO> pointDetailVOList = JSON.parseArray(result.getJSONArray("data").toJSONString(), PointSavingVO.class);
                for (PointSavingVO vo : pointDetailVOList) {
                    memberPoint = memberPoint.add(BigDecimal.valueOf(vo.getAvailableQty()));
                }
            } else {
                // On a non-zero code, the service message is logged and the running total, still
                // zero, is returned.
                logger.info("会员id" + memberId + " 获取不到会员积分原因：" + result.getString("message"));
            }
        }
        logger.info("getMemberPoint 获取会员积分 返回值 memberPoint："+memberPoint);
        return memberPoint;
    }

    /**
     * 根据名称获取积分类型ID
     *
     * @return
     */
    public Long queryPointTypeId() {
        String entityName = "ocdbd_mpointtype";
        String select = "id,name";
        // The empty filter array loads every point-type row. The match on the name literal then
        // happens in memory, and the first row whose name matches supplies the id.
        DynamicObjectCollection pointTypeList = QueryServiceHelper.query(entityName, select, new QFilter[]{});
        DynamicObject dynamicObject = pointTypeList.stream().filter(pointType -> pointType.getString("name").equals("线上门店积分类型")).findFirst().orElse(null);
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        // No row has the name, so null is returned. The helper maps it to 0.
        return null;
    }

    /**
     * 根据积分规则业务事件ID查询名称
     *
     * @param id 积分规则业务事件ID
     */
    public String queryPointBizTypeNameById(long id) {
        String entityName = "ocdbd_mpointbiztype";
        String select = "id,name";
        QFilter filter = new QFilter("id", "=", id);
        // Fetches at most one business-type row by id. The method returns null when no row
        // matches.
        DynamicObject pointBizType = QueryServiceHelper.queryOne(entityName, select, filter.toArray());
        if (pointBizType != null) {
            return pointBizType.getString("name");
        }
        return null;
    }

    /**
     * 查询会员积分明细
     *
     * @param memberId 会员id
     * @return
     */
    public JSONObject queryPointList(long memberId, int pageIndex, int pageSize, Long pointTypeId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("memberId", memberId);
        // Sends one less than the caller's page number: page 1 goes out as 0, and page 3 as 2.
        jsonObject.put("pageIndex", pageIndex - 1);
        jsonObject.put("pageSize", pageSize);
        if(pointTypeId != null && pointTypeId > 0){
            List<Long> pointTypeIdList = new ArrayList<>();
            pointTypeIdList.add(pointTypeId);
            jsonObject.put("pointTypeIdList", pointTypeIdList);
        }
        jsonObject.put("pointStatusList", null);
        Object[] args = {jsonObject};
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocric", "PointRightsService",
                "queryPointDetailByMemberId", args);
        return result;
    }

    /**
     * 获取会员指定积分类型的可用积分
     */
    public BigDecimal getRightsRuleService(String memberId, String pointTypeId) {
        // Unlike getMemberPoint(String, Long), this always sends the type filter, even when the id
        // is null. It also returns only the first row's availableBalance instead of adding up
        // availableQty.
        JSONObject jsonObject = new JSONObject();
        List<String> pointTypeIdList = new ArrayList<>();
        pointTypeIdList.add(pointTypeId);
        jsonObject.put("memberId", memberId);
        jsonObject.put("pointTypeIdList", pointTypeIdList);
        Object[] args = {jsonObject};
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocric",
                "PointRightsService", "queryPointSavingByMemberId", args);
        // A null reply, a non-zero code or empty data each give zero, as in the phone-number
        // lookups.
        if (result == null || result.getInteger("code") != 0) {
            return BigDecimal.ZERO;
        }
        JSONArray dataArray = result.getJSONArray("data");
        if (dataArray == null || dataArray.size() <= 0) {
            return BigDecimal.ZERO;
        }
        return dataArray.getJSONObject(0).getBigDecimal("availableBalance");
    }

    /**
     * 消费返积分
     *
     * @return
     */
    public JSONObject pointReward(long orgId, long channelId, long memberId, BigDecimal realTotalAmount, String srcNo) {
        // Maps the arguments onto the reward DTO: orgId becomes the using org, memberId the vip
        // id, realTotalAmount the value, and srcNo the source number.
        PointRewardDTO dto = new PointRewardDTO();
        dto.setUseOrgId(orgId);
        dto.setChannelId(channelId);
        // The business type number is the same on every call from here.
        dto.setBizTypeNum("SysPointBizType-009");
        // bizTime is the server's current time when the call is made, formatted to the second.
        dto.setBizTime(DateFormatUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
        dto.setValue(realTotalAmount);
        dto.setVipId(memberId);
        dto.setSrcNO(srcNo);
        Object[] args = {dto};
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd",
                "RightsRuleService", "pointReward", args);
        return result;
    }

    /**
     * 获取微信用户openId
     */
    public JSONObject queryWechatUserById(String appId, long memberId) {
        QueryWechatOpenIdDTO dto = new QueryWechatOpenIdDTO();
        dto.setUserId(memberId);
        dto.setAppId(appId);
        // The openId lookup goes through UserHelper rather than a dispatched service call.
        return UserHelper.queryWechatOpenId(dto);
    }

    /**
     * 获取微信用户信息
     */
    public JSONObject queryWechatUserInfo(String appId, long memberId) {
        QueryWechatUserByIdDTO dto = new QueryWechatUserByIdDTO();
        dto.setUserId(memberId);
        dto.setAppId(appId);
        // Like the openId lookup, this is delegated to UserHelper with the user id and app id set
        // on the DTO.
        return UserHelper.queryWechatUserById(dto);
    }
}
