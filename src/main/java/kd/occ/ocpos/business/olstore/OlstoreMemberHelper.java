/*
 * Static entry points for online-store member operations. Each public method forwards to one
 * shared OlstoreMemberProcessor and returns its result, mostly the service reply unchanged. Only
 * two methods add logic here. queryDefaultDeliveryAddress chooses one address from the list
 * fetched through getDeliveryAddressList, and queryPointTypeId turns a missing id into 0. The
 * processor has no instance fields, so the shared instance carries no state from one call to the
 * next.
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.occ.ocbase.common.pojo.dto.member.user.AddAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryAddressByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateUserByIdDTO;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class OlstoreMemberHelper {
    /**
     * Built once when the class loads and used by every static method below.
     */
    private static final OlstoreMemberProcessor processer = new OlstoreMemberProcessor();

    /**
     * Gives the id of the address type whose name equals the delivery-address literal, or 0 when
     * the service call fails or no type matches.
     */
    public static long queryAddressTypeList() {
        return processer.queryAddressTypeList();
    }

    /**
     * 获取收货地址列表
     *
     * @param memberId 会员id
     * @return 地址
     */
    public static JSONObject getDeliveryAddressList(long memberId) {
        return processer.getDeliveryAddressList(memberId);
    }

    /**
     * 地址列表中查询默认地址
     *
     * @param memberId
     * @return
     */
    public static JSONObject queryDefaultDeliveryAddress(long memberId) {
        JSONObject deliveryAddressResult = getDeliveryAddressList(memberId);
        // A null reply or a non-zero code means the list could not be read, so no address is
        // chosen.
        if (deliveryAddressResult == null || deliveryAddressResult.getInteger("code") != 0) {
            return null;
        }

        JSONArray dataList = deliveryAddressResult.getJSONArray("data");
        // An empty list leaves nothing to fall back on, so null is returned as well.
        if (dataList == null || dataList.size() == 0) {
            return null;
        }

        // Scans in list order and returns the first entry flagged defaultAddress, so the earliest
        // one wins when several are flagged.
        for (int i = 0; i < dataList.size(); i++) {
            JSONObject data = dataList.getJSONObject(i);
            if (data.getBoolean("defaultAddress")) {
                return data;
            }
        }
        // When no entry is flagged, the first address stands in as the default. For example, three
        // addresses that all have defaultAddress false yield the one at index 0.
        return dataList.getJSONObject(0);
    }

    public static JSONObject getChannelConsultant(Long channelId) {
        return processer.getChannelConsultant(channelId);
    }

    public static JSONObject getDeliveryAddressById(long addressId) {
        return processer.getDeliveryAddressById(addressId);
    }

    public static JSONObject getDeliveryAddressByIdDTO(QueryAddressByIdDTO dto) {
        return processer.getDeliveryAddressByIdDTO(dto);
    }

    /**
     * 更新用户
     *
     * @param memberId 会员id
     * @param channelId 渠道id
     * @param developerId 导购id
     * @return
     */
    public static JSONObject updateUserById(long memberId, long channelId, long developerId) {
        return processer.updateUserById(memberId, channelId, developerId);
    }

    /**
     * 更新收货地址
     *
     * @return
     */
    public static JSONObject updateDeliveryAddress(UpdateAddressDTO dto) {
        return processer.updateDeliveryAddress(dto);
    }

    /**
     * 查询默认收货地址
     *
     * @param addressId
     * @return
     */
    public static JSONObject queryDefaultAddressByUserId(long addressId) {
        // The argument is passed on as the user id of the query, so callers pass a member id here.
        return processer.queryDefaultAddressByUserId(addressId);
    }

    /**
     * 添加收货地址
     *
     * @return
     */
    public static JSONObject insertDeliveryAddress(AddAddressDTO dto) {
        return processer.insertDeliveryAddress(dto);
    }

    /**
     * 删除收货地址
     *
     * @param userId
     * @param addressId
     * @return
     */
    public static JSONObject deleteDeliveryAddressById(Long userId, Long addressId) {
        return processer.deleteDeliveryAddressById(userId, addressId);
    }

    /**
     * 获取会员所有积分
     *
     * @param memberId    会员id
     * @param pointTypeId 积分类型
     * @return
     */
    public static BigDecimal getMemberPoint(String memberId, Long pointTypeId) {
        // Adds up the available quantity over every point type the service returns for the member,
        // or over only the given type when pointTypeId is positive.
        return processer.getMemberPoint(memberId, pointTypeId);
    }

    /**
     * 根据手机号获取积分
     *
     * @return
     */
    public static BigDecimal getMemberPoint(String phoneNumber) {
        // Reads the first row's availableBalance from the point-saving service, keyed by phone
        // number. It gives zero on any failure.
        return processer.getMemberPoint(phoneNumber);
    }

    /**
     * 根据名称获取积分类型ID，未找到时返回0
     *
     * @return
     */
    public static long queryPointTypeId() {
        // The processor returns null when no point type has the matching name. Here that becomes
        // 0, so callers test for 0 rather than null.
        Long pointTypeId = processer.queryPointTypeId();
        return pointTypeId != null ? pointTypeId : 0L;
    }

    /**
     * 获取会员充值金额
     *
     * @return
     */
    public static BigDecimal getAccountBalance(String phoneNumber) {
        // Same handling as the phone-number point lookup, but against the amount-saving method.
        return processer.getAccountBalance(phoneNumber);
    }

    /**
     * 获取会员卡信息
     *
     * @param memberId
     * @return
     */
    public static JSONObject getMemberCardInfo(long memberId) {
        return processer.getMemberCardInfo(memberId);
    }

    /**
     * 修改会员信息
     *
     * @return
     */
    public static JSONObject updateMemberInfo(UpdateUserByIdDTO dto) {
        return processer.updateMemberInfo(dto);
    }


    /**
     * 查询会员积分明细
     *
     * @param memberId 会员id
     * @return
     */
    public static JSONObject queryPointList(long memberId, int pageIndex, int pageSize, Long pointTypeId) {
        // pageIndex counts from 1 here. The processor sends one less to the service.
        return processer.queryPointList(memberId, pageIndex, pageSize, pointTypeId);
    }

    /**
     * 查询会员信息
     *
     * @param memberId 会员id
     * @return
     */
    public static JSONObject getMemberInfoById(long memberId) {
        return processer.getMemberInfoById(memberId);
    }

    /**
     * 查询卡券列表
     *
     * @param dataJson 参数
     * @return
     */
    public static JSONObject getCouponList(JSONObject dataJson) {
        return processer.getCouponList(dataJson);
    }

    /**
     * 消费返积分
     *
     * @return
     */
    public static JSONObject pointReward(long orgId, long channelId, long memberId, BigDecimal realTotalAmount, String srcNo) {
        return processer.pointReward(orgId, channelId, memberId, realTotalAmount, srcNo);
    }

    /**
     * 根据积分规则业务事件ID查询名称
     *
     * @param id 积分规则业务事件ID
     */
    public static String queryPointBizTypeNameById(long id) {
        return processer.queryPointBizTypeNameById(id);
    }

    public static JSONObject queryWechatUserById(String appId, long memberId) {
        return processer.queryWechatUserById(appId, memberId);
    }

    public static JSONObject queryWechatUserInfo(String appId, long memberId) {
        return processer.queryWechatUserInfo(appId, memberId);
    }
}
