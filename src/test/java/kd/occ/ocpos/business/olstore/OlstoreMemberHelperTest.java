/*
 * Checks the member helper against the members fixture, which is reloaded before each test. It
 * covers delivery addresses (add, list, default, read and delete), member info updates, the store
 * consultant and the member card. It also covers points and balance, point-list paging, purchase
 * point rewards, point business type names, WeChat binding and coupons. Most calls answer a
 * JSONObject with "code" (0 when it worked, 1 for an unknown member or app) and "data", which the
 * tests read. addresses and setDefault are shortcuts for listing addresses and flagging one for
 * member 1001.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.DataStore;
import kd.occ.ocbase.common.pojo.dto.member.user.AddAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryAddressByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateUserByIdDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.AddressVO;
import kd.occ.ocpos.business.StoreTest;

/**
 * Member 1001 (phone 13800000001) has addresses 11 and 12 (12 the default, district 900), 100
 * points of type 31 and 50 of the online store type 32, 88.5 stored value, card CARD1001 and a
 * WeChat user under app wx1; member 1002 has nothing. Store 500's consultant is user 10.
 */
class OlstoreMemberHelperTest extends StoreTest {

    @BeforeEach
    void loadMembers() {
        load("olstore/member/members.json");
    }

    private static JSONArray addresses(long memberId) {
        // Unwraps the "data" array of the list answer.
        return OlstoreMemberHelper.getDeliveryAddressList(memberId).getJSONArray("data");
    }

    private static void setDefault(long addressId, boolean isDefault) {
        // Sets only owner, address and default flag, which is enough to move the default between
        // addresses 11 and 12.
        UpdateAddressDTO dto = new UpdateAddressDTO();
        dto.setUserId(1001L);
        dto.setAddressId(addressId);
        dto.setDefaultAddress(isDefault);
        OlstoreMemberHelper.updateDeliveryAddress(dto);
    }

    @Test
    void addedAddressIsListedForTheMember() {
        AddAddressDTO dto = new AddAddressDTO();
        dto.setUserId(1002L);
        dto.setAddressTypeId(OlstoreMemberHelper.queryAddressTypeList());
        dto.setName("李四");
        dto.setDistrictId(900L);
        dto.setAddress("三号路");
        // A code of 0 marks a successful insert.
        assertEquals(0, OlstoreMemberHelper.insertDeliveryAddress(dto).getIntValue("code"));

        JSONArray list = addresses(1002L);
        assertEquals(1, list.size());
        assertEquals("三号路", list.getJSONObject(0).getString("address"));
        assertEquals(2L, list.getJSONObject(0).getLongValue("addressTypeId"));
    }

    @Test
    void addressTypeIsTheOneNamedForDelivery() {
        assertEquals(2L, OlstoreMemberHelper.queryAddressTypeList());
        // Once type 2 is gone the lookup answers 0L, not null, so the DTO would carry 0.
        DataStore.delete("ocdbd_addresstype", 2L);
        assertEquals(0L, OlstoreMemberHelper.queryAddressTypeList());
    }

    @Test
    void defaultDeliveryAddressIsTheFlaggedOneElseTheFirst() {
        // Address 12 is flagged as the default in the fixture.
        assertEquals(12L, OlstoreMemberHelper.queryDefaultDeliveryAddress(1001L).getLongValue("id"));
        setDefault(11L, true);
        // Address 11 is returned, not 12, so flagging 11 must have cleared the flag on 12.
        assertEquals(11L, OlstoreMemberHelper.queryDefaultDeliveryAddress(1001L).getLongValue("id"));
        setDefault(11L, false);
        // With no address flagged any more, the first address (11) is returned.
        assertEquals(11L, OlstoreMemberHelper.queryDefaultDeliveryAddress(1001L).getLongValue("id"));
    }

    @Test
    void noDefaultDeliveryAddressWithoutAddressesOrMember() {
        // Both a member without addresses and an unknown member give null.
        assertNull(OlstoreMemberHelper.queryDefaultDeliveryAddress(1002L));
        assertNull(OlstoreMemberHelper.queryDefaultDeliveryAddress(9999L));
    }

    @Test
    void addressIsReadByItsIdAlone() {
        // Only the address id is needed; no member id is checked.
        assertEquals("一号路", OlstoreMemberHelper.getDeliveryAddressById(11L).getJSONObject("data").getString("address"));
    }

    @Test
    void addressIsReadByMemberAndId() {
        QueryAddressByIdDTO dto = new QueryAddressByIdDTO();
        dto.setUserId(1001L);
        dto.setAddressId(12L);
        assertEquals("二号路", OlstoreMemberHelper.getDeliveryAddressByIdDTO(dto).getJSONObject("data").getString("address"));
    }

    @Test
    void defaultAddressByUserIdIsOnlyTheDefaultAndWhole() {
        JSONObject answer = OlstoreMemberHelper.queryDefaultAddressByUserId(1001L);
        List<?> data = (List<?>) answer.get("data");
        assertEquals(1, data.size());
        assertEquals(900L, ((AddressVO) data.get(0)).getDistrictId());
        JSONObject address = JSON.parseObject(answer.toJSONString()).getJSONArray("data").getJSONObject(0);
        assertEquals("二号路", address.getString("address"));
        assertEquals(12L, address.getLongValue("id"));
        assertTrue(address.getBoolean("defaultAddress"));
    }

    @Test
    void deletedAddressLeavesTheList() {
        // Deletion takes the member id and the address id and answers code 0.
        assertEquals(0, OlstoreMemberHelper.deleteDeliveryAddressById(1001L, 12L).getIntValue("code"));
        assertEquals(1, addresses(1001L).size());
        assertEquals(11L, addresses(1001L).getJSONObject(0).getLongValue("id"));
    }

    @Test
    void updateUserSetsChannelAndDeveloper() {
        // The arguments are member, store (saved as channel) and developer user.
        OlstoreMemberHelper.updateUserById(1002L, 500L, 10L);
        JSONObject user = OlstoreMemberHelper.getMemberInfoById(1002L).getJSONObject("data");
        assertEquals(500L, user.getLongValue("channel"));
        assertEquals(10L, user.getLongValue("developer"));
    }

    @Test
    void updateMemberInfoSendsTheGivenFields() {
        UpdateUserByIdDTO dto = new UpdateUserByIdDTO();
        dto.setUserId(1001L);
        dto.setDeveloperId(12L);
        // Only the developer is set. Channel 500 from the fixture survives, so fields left unset
        // in the DTO do not overwrite stored values.
        OlstoreMemberHelper.updateMemberInfo(dto);
        JSONObject user = OlstoreMemberHelper.getMemberInfoById(1001L).getJSONObject("data");
        assertEquals(12L, user.getLongValue("developer"));
        assertEquals(500L, user.getLongValue("channel"));
    }

    @Test
    void memberInfoOfAnUnknownMemberFails() {
        assertEquals("张三", OlstoreMemberHelper.getMemberInfoById(1001L).getJSONObject("data").getString("name"));
        // An unknown member gives code 1 instead of an exception.
        assertEquals(1, OlstoreMemberHelper.getMemberInfoById(9999L).getIntValue("code"));
    }

    @Test
    void channelConsultantIsTheStoresUser() {
        // The consultant answer carries the store's user in "sysuser".
        assertEquals(10L, OlstoreMemberHelper.getChannelConsultant(500L).getJSONObject("data").getLongValue("sysuser"));
    }

    @Test
    void memberCardIsTheMembersAccount() {
        JSONArray cards = OlstoreMemberHelper.getMemberCardInfo(1001L).getJSONArray("data");
        assertEquals(1, cards.size());
        assertEquals("CARD1001", cards.getJSONObject(0).getString("number"));
    }

    @Test
    void memberPointsSumAllTypesUnlessOneIsGiven() {
        // Both null and 0L mean all types, giving 100 + 50 = 150. Type 32 gives 50 alone, and an
        // unknown member gives ZERO.
        assertEquals(0, new BigDecimal(150).compareTo(OlstoreMemberHelper.getMemberPoint("1001", null)));
        assertEquals(0, new BigDecimal(150).compareTo(OlstoreMemberHelper.getMemberPoint("1001", 0L)));
        assertEquals(0, new BigDecimal(50).compareTo(OlstoreMemberHelper.getMemberPoint("1001", 32L)));
        assertEquals(0, BigDecimal.ZERO.compareTo(OlstoreMemberHelper.getMemberPoint("9999", null)));
    }

    @Test
    void pointsAndBalanceByPhoneFallBackToZero() {
        // The lookups by phone give 150 points and 88.5 balance, and ZERO for a phone with no
        // member.
        assertEquals(0, new BigDecimal(150).compareTo(OlstoreMemberHelper.getMemberPoint("13800000001")));
        assertEquals(0, new BigDecimal("88.5").compareTo(OlstoreMemberHelper.getAccountBalance("13800000001")));
        assertEquals(0, BigDecimal.ZERO.compareTo(OlstoreMemberHelper.getMemberPoint("13900000000")));
        assertEquals(0, BigDecimal.ZERO.compareTo(OlstoreMemberHelper.getAccountBalance("13900000000")));
    }

    @Test
    void pointTypeIsTheOnlineStoreOneElseZero() {
        // Type 32 is the online store point type; after it is deleted the lookup answers 0L rather
        // than null.
        assertEquals(32L, OlstoreMemberHelper.queryPointTypeId());
        DataStore.delete("ocdbd_mpointtype", 32L);
        assertEquals(0L, OlstoreMemberHelper.queryPointTypeId());
    }

    @Test
    void pointListPagesFromOneAndFiltersByType() {
        // The arguments are member, one-based page, size and type. The total counts every record
        // (2) while the page holds one: 54 on page 1 and 53 on page 2.
        JSONObject first = OlstoreMemberHelper.queryPointList(1001L, 1, 1, null);
        assertEquals(2, first.getIntValue("total"));
        assertEquals(54L, first.getJSONArray("data").getJSONObject(0).getLongValue("id"));
        assertEquals(53L, OlstoreMemberHelper.queryPointList(1001L, 2, 1, 0L).getJSONArray("data").getJSONObject(0).getLongValue("id"));
        // Type 0 means all types, while type 31 narrows the total to one record.
        assertEquals(1, OlstoreMemberHelper.queryPointList(1001L, 1, 10, 31L).getIntValue("total"));
    }

    @Test
    void purchaseRewardsPointsByTheConsumptionRule() {
        // A purchase of 125 on order "SO1" at store 500 raises member 1001's type-32 points from
        // 50 to 62, a reward of 12.
        JSONObject result = OlstoreMemberHelper.pointReward(100L, 500L, 1001L, new BigDecimal(125), "SO1");
        assertEquals(0, result.getIntValue("code"));
        assertEquals(0, new BigDecimal(62).compareTo(OlstoreMemberHelper.getMemberPoint("1001", 32L)));
    }

    @Test
    void pointBizTypeNameByIdOrNull() {
        // An unknown business type id (49) gives null.
        assertEquals("消费返积分", OlstoreMemberHelper.queryPointBizTypeNameById(41L));
        assertNull(OlstoreMemberHelper.queryPointBizTypeNameById(49L));
    }

    @Test
    void wechatOpenIdAndUserOfTheMemberUnderTheApp() {
        // queryWechatUserById puts the bare openid string in "data", while queryWechatUserInfo
        // returns an object holding "openid". An app with no binding (wx2) gives code 1.
        assertEquals("open-1001", OlstoreMemberHelper.queryWechatUserById("wx1", 1001L).getString("data"));
        assertEquals("open-1001", OlstoreMemberHelper.queryWechatUserInfo("wx1", 1001L).getJSONObject("data").getString("openid"));
        assertEquals(1, OlstoreMemberHelper.queryWechatUserById("wx2", 1001L).getIntValue("code"));
    }

    @Test
    void couponListIsTheMembersTickets() {
        // The filter keys are "vipid" and "ticketstatus"; only the member's ticket in status "P"
        // matches.
        JSONObject condition = new JSONObject();
        condition.put("vipid", 1001L);
        condition.put("ticketstatus", "P");
        // Coupon answers nest a "total" and a "rows" array inside "data".
        JSONObject data = OlstoreMemberHelper.getCouponList(condition).getJSONObject("data");
        assertEquals(1, data.getIntValue("total"));
        assertEquals("T001", data.getJSONArray("rows").getJSONObject(0).getString("number"));
    }
}
