/*
 * Tests OlstoreTicketHelper on the members and tickets described in the class comment. Ticket life
 * cycle calls (pay, refund, gift, distribute, receive, activate) are checked by reading the stored
 * ticket records back through DataStore. paid builds the invitation 85 ticket types that
 * afterTicketPaySuccess expects and returns its result, from which bill() reads the sale bill, so
 * the sale, agent and recycle tests build on it. usable narrows getMemberTicketInfo to tickets 71
 * to 73 at store 500 for member 1001, and goodsRule edits the goods rule rows of type 62 so the
 * matching tests can change which goods ticket 72 fits.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Member 1001 holds usable tickets T001 (71, type 61: all goods, every store), T002 (72, type 62:
 * goods 2101 at store 500), T003 (73, type 63: store 501), T004 (74, type 64: not online) and T005
 * (75) waiting for activation by invitation 85 (two type 61 tickets for 100, activated from 100).
 * Scheme 81 hands out one type 61 ticket in every store, scheme 82 only at store 501. Class 302 is
 * under class 301.
 */
class OlstoreTicketHelperTest extends StoreTest {

    /**
     * Loads members and tickets before every test, so edits made by one test start from the
     * fixture again in the next.
     */
    @BeforeEach
    void loadTickets() {
        load("olstore/member/members.json");
        load("olstore/member/tickets.json");
    }

    /**
     * Reads the current status letter of a stored ticket.
     */
    private static String status(long ticketId) {
        return DataStore.find("ocdbd_ticketinfo", ticketId).getString("ticketstatus");
    }

    /**
     * Pays one ticket number against sale bill SO1; the bill number is written to the ticket as
     * consumebillno.
     */
    private static JSONObject pay(String number) {
        JSONObject request = new JSONObject();
        request.put("numbers", Collections.singletonList(number));
        request.put("consumebillno", "SO1");
        request.put("entityname", "ocpos_saleorder");
        return OlstoreTicketHelper.ticketInfoPay(request);
    }

    /**
     * Saves through SaveServiceHelper, so later helper queries see the changed field.
     */
    private static void set(String entity, long id, String field, Object value) {
        DynamicObject record = DataStore.find(entity, id);
        record.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static void goodsRule(String type, String field, long id) {
        goodsRule(0, type, field, id);
    }

    /** Sets a goods rule row of type 62; an index past the last row adds one. */
    private static void goodsRule(int index, String type, String field, long id) {
        DynamicObject ticketType = DataStore.find("ocdbd_ticketstype", 62L);
        DynamicObjectCollection rows = ticketType.getDynamicObjectCollection("tictgoodsentry");
        // An index equal to the row count appends, so goodsRule(1, ...) on a one-row entry adds a
        // second row.
        DynamicObject row = index < rows.size() ? rows.get(index) : rows.addNew();
        row.set("type", type);
        row.set(field, id);
        SaveServiceHelper.save(new DynamicObject[]{ticketType});
    }

    private static DynamicObject goods(long goodsId, long goodsClass, long brand) {
        DynamicObject goods = BusinessDataServiceHelper.newDynamicObject("ocpos_olgoods");
        goods.set("goodsid", goodsId);
        goods.set("goodsclass", goodsClass);
        goods.set("brand", brand);
        return goods;
    }

    private static List<Long> usable(DynamicObject goods, String numberFilter) {
        // Restricts the query to tickets 71, 72 and 73, so the offline and waiting tickets never
        // appear.
        QFilter filter = new QFilter("id", "in", Arrays.asList(71L, 72L, 73L));
        return OlstoreTicketHelper.getMemberTicketInfo(filter, Collections.singletonList(goods), 500L, 1001L, numberFilter);
    }

    private static JSONObject paid(String suMemberId, int qty) {
        return paid(suMemberId, qty, 0);
    }

    /** Pays 100 for qty type 61 tickets (amount 100) and, when typeAmount is not 0, a type 62 one of that amount. */
    private static JSONObject paid(String suMemberId, int qty, int typeAmount) {
        // Reads invitation 85's ticket type rows; only the first row's qty is overridden, and its
        // amount stays 100.
        DynamicObjectCollection types = QueryServiceHelper.query("ocdpm_olinvitation", "tickettypeentry.tickettypeid as id,"
                + "tickettypeentry.qty as qty, tickettypeentry.amount as amount", new QFilter("id", "=", 85L).toArray());
        types.get(0).set("qty", qty);
        if (typeAmount != 0) {
            DynamicObject type = types.addNew();
            type.set("id", 62L);
            type.set("qty", 1);
            type.set("amount", typeAmount);
        }
        JSONObject param = new JSONObject();
        // The amount paid is always 100, shared among the tickets in proportion to their type
        // amounts.
        param.put("totalrealamount", "100");
        param.put("customerId", 500L);
        param.put("olinvitationId", 85L);
        param.put("memberId", 1001L);
        param.put("suMemberId", suMemberId);
        return OlstoreTicketHelper.afterTicketPaySuccess(param, types);
    }

    private static DynamicObject bill(JSONObject result) {
        return DataStore.find("ocgcm_ticketpublish", result.getLong("billId"));
    }

    @Test
    void ticketListAndDetailOfTheMember() {
        JSONObject request = new JSONObject();
        request.put("vipid", 1001L);
        request.put("ticketstatus", "W");
        // Only T005 waits with status W, so the member's W list has one ticket.
        assertEquals(1, OlstoreTicketHelper.queryTicketInfoList(request).getJSONObject("data").getIntValue("total"));
        request.put("number", "T002");
        assertEquals(62L, OlstoreTicketHelper.queryTicketInfoDetail(request).getJSONObject("data").getLongValue("ticketTypeID"));
    }

    @Test
    void paidTicketIsUsedAndASecondPayFails() {
        // The first pay sets T001 to C and records SO1; a second pay of the same number fails
        // because the ticket is no longer usable.
        assertTrue(pay("T001").getBooleanValue("success"));
        assertEquals("C", status(71L));
        assertEquals("SO1", DataStore.find("ocdbd_ticketinfo", 71L).getString("consumebillno"));
        assertFalse(pay("T001").getBooleanValue("success"));
    }

    @Test
    void refundGivesAPaidTicketBack() {
        pay("T001");
        JSONObject request = new JSONObject();
        request.put("numbers", Collections.singletonList("T001"));
        // Refund returns the used ticket to status P.
        assertTrue(OlstoreTicketHelper.ticketInfoRefund(request).getBooleanValue("success"));
        assertEquals("P", status(71L));
    }

    @Test
    void giftHandsTheTicketToAnotherMember() {
        JSONObject request = new JSONObject();
        request.put("number", "T001");
        request.put("vipid", 1001L);
        request.put("receivervipid", 1002L);
        assertTrue(OlstoreTicketHelper.ticketInfoGift(request).getBooleanValue("success"));
        // The gift moves the ticket's owner to member 1002.
        assertEquals(1002L, DataStore.find("ocdbd_ticketinfo", 71L).getLong("vipid_id"));
    }

    @Test
    void distributeAndPublishSellsNewTicketsToTheMember() {
        JSONObject request = new JSONObject();
        request.put("tickettypeid", 61L);
        request.put("qty", 1);
        request.put("vipid", 1002L);
        request.put("branchid", 500L);
        // Selling one type 61 ticket to member 1002 at store 500 yields a ticket already usable,
        // with status P.
        JSONObject data = OlstoreTicketHelper.distributeAndPublish(request).getJSONObject("data");
        assertEquals(1002L, data.getJSONArray("tickets").getJSONObject(0).getLongValue("vipid"));
        assertEquals("P", data.getJSONArray("tickets").getJSONObject(0).getString("ticketstatus"));
    }

    @Test
    void invitationOffersItsTicketTypes() {
        JSONObject request = new JSONObject();
        request.put("olinvitateid", 85L);
        DynamicObject[] types = OlstoreTicketHelper.queryFromOnlineInvitation(request);
        assertEquals(1, types.length);
        // Invitation 85 offers only ticket type 61.
        assertEquals(61L, types[0].getPkValue());
    }

    @Test
    void storeTicketsAreThoseOfOnlineTypesForAllOrThisStore() {
        // Store 500 sees 71 (every store) and 72 (store 500); store 501 sees 71 and 73; 74 is
        // never listed because its type is not online.
        assertEquals(new HashSet<>(Arrays.asList(71L, 72L)),
                OlstoreTicketHelper.getTicketInfoByBranchId(500L, "P", 1001L).keySet());
        assertEquals(new HashSet<>(Arrays.asList(71L, 73L)),
                OlstoreTicketHelper.getTicketInfoByBranchId(501L, "P", 1001L).keySet());
    }

    @Test
    void receiveListPagesFromOneAndShowsTheStoresSchemes() {
        // Pages start at one: page 1 of size 1 holds scheme 81, the only scheme for store 500, and
        // page 2 is empty.
        JSONObject data = OlstoreTicketHelper.queryReceiveTicketList(1001L, 500L, 1, 1).getJSONObject("data");
        assertEquals(1, data.getIntValue("total"));
        assertEquals(81L, data.getJSONArray("rows").getJSONObject(0).getLongValue("id"));
        assertTrue(OlstoreTicketHelper.queryReceiveTicketList(1001L, 500L, 2, 1).getJSONObject("data").getJSONArray("rows").isEmpty());
    }

    @Test
    void receivedTicketIsOutstandingOnceOnly() {
        // Before receiving, member 1002 has no ticket of scheme 81 and the id lookup gives 0;
        // afterwards the id equals the received ticket's, and a second receive fails.
        assertFalse(OlstoreTicketHelper.isHasOutstandingTicket(81L, 1002L));
        assertEquals(0L, OlstoreTicketHelper.getTicketInfoIdByschemeId(81L, 1002L));
        JSONObject received = OlstoreTicketHelper.receiveTicket(1002L, 81L, 500L);
        assertTrue(received.getBooleanValue("success"));
        assertTrue(OlstoreTicketHelper.isHasOutstandingTicket(81L, 1002L));
        assertEquals(received.getJSONArray("data").getJSONObject(0).getLongValue("id"),
                OlstoreTicketHelper.getTicketInfoIdByschemeId(81L, 1002L));
        assertTrue(OlstoreTicketHelper.queryReceiveTicketDetail(81L, 1002L).getJSONObject("data").getBooleanValue("received"));
        assertFalse(OlstoreTicketHelper.receiveTicket(1002L, 81L, 500L).getBooleanValue("success"));
    }

    @Test
    void giftListIsTheGoodsOfTheTicketsType() {
        // Ticket 72's type lists one goods row, so the total is 1.
        JSONObject data = OlstoreTicketHelper.queryGiftListForTicket(72L, 500L, 0, 10).getJSONObject("data");
        assertEquals(1, data.getIntValue("total"));
        assertEquals("矿泉水", data.getJSONArray("rows").getJSONObject(0).getString("itemname"));
    }

    @Test
    void saleOrderActivatesTheMembersWaitingTickets() {
        // Sale order 90 activates T005 (75), which moves from waiting to P.
        assertEquals(Collections.singletonList(75L), OlstoreTicketHelper.activateByPosSaleOrder(90L).getJSONArray("data"));
        assertEquals("P", status(75L));
    }

    @Test
    void paidInvitationMakesAndSellsTheTicketsInSharesOfTheirTypesAmounts() {
        // Two type 61 tickets at type amount 100 share the 100 paid: 100 × 100 / 200 = 50 each,
        // and the new tickets wait with status W.
        JSONObject result = paid(null, 2);
        DynamicObject bill = bill(result);
        // Bill type used when suMemberId is null.
        assertEquals("1150524802763761664", bill.getString("billtypeid"));
        DynamicObjectCollection lines = bill.getDynamicObjectCollection("entryentity");
        assertEquals(2, lines.size());
        assertEquals(0, new BigDecimal(50).compareTo(lines.get(0).getBigDecimal("realsaleamount")));
        assertEquals(1001L, lines.get(1).getLong("vipid_id"));
        assertEquals(0, new BigDecimal(100).compareTo(bill.getDynamicObjectCollection("payentry").get(0).getBigDecimal("payamount")));
        assertEquals("W", status(result.getLongValue("ticketInfoId")));
        // Adding a type 62 ticket of amount 25 gives a total of 125: type 61 gets 100 × 100 / 125
        // = 80 and type 62 gets 100 × 25 / 125 = 20.
        for (DynamicObject line : bill(paid(null, 1, 25)).getDynamicObjectCollection("entryentity")) {
            assertEquals(0, new BigDecimal(line.getLong("tickettypeid_id") == 62L ? 20 : 80)
                    .compareTo(line.getBigDecimal("realsaleamount")));
        }
    }

    @Test
    void agentSaleGoesToTheOtherMemberUnderTheAgentBillType() {
        // With suMemberId "1002" the bill, its lines and the tickets go to member 1002, under a
        // different bill type.
        DynamicObject bill = bill(paid("1002", 3));
        assertEquals("1150528958178174976", bill.getString("billtypeid"));
        DynamicObject line = bill.getDynamicObjectCollection("entryentity").get(2);
        assertEquals(1002L, line.getLong("vipid_id"));
        assertEquals(1002L, DataStore.find("ocdbd_ticketinfo", line.getLong("ticketid_id")).getLong("vipid_id"));
        // Three equal shares of 100 round to 33.33, 33.33 and 33.34: the last line takes the
        // remainder, 100 − 66.66.
        assertEquals(0, new BigDecimal("33.34").compareTo(line.getBigDecimal("realsaleamount")));
    }

    @Test
    void failedTicketMakingSellsNothing() {
        // Without type 61 no ticket can be made, so the result is empty and no sale bill is saved.
        DataStore.delete("ocdbd_ticketstype", 61L);
        assertTrue(paid(null, 1).isEmpty());
        assertEquals(0, DataStore.rows("ocgcm_ticketpublish").size());
    }

    @Test
    void saleBillsAreListedReadAndRecycled() {
        // The member's order list starts with the new bill, which has no recovered ticket until
        // recycleTicketOrder succeeds.
        long billId = paid(null, 1).getLongValue("billId");
        JSONObject request = new JSONObject();
        request.put("vipid", 1001L);
        assertEquals(billId, OlstoreTicketHelper.queryTicketOrderList(request)[0].getPkValue());
        DynamicObjectCollection lines = OlstoreTicketHelper.queryTicketOrderDetail(billId).getDynamicObjectCollection("entryentity");
        assertFalse(OlstoreTicketHelper.isHaveRecoveryTicket(lines));
        request.put("id", billId);
        assertTrue(OlstoreTicketHelper.recycleTicketOrder(request).getBooleanValue("success"));
        assertTrue(OlstoreTicketHelper.isHaveRecoveryTicket(OlstoreTicketHelper.queryTicketOrderDetail(billId).getDynamicObjectCollection("entryentity")));
    }

    @Test
    void cancelTicketIsAUsedOneOfTheBill() {
        long billId = paid(null, 1).getLongValue("billId");
        DynamicObjectCollection lines = OlstoreTicketHelper.queryTicketOrderDetail(billId).getDynamicObjectCollection("entryentity");
        assertFalse(OlstoreTicketHelper.isHaveCancelTicket(lines));
        set("ocdbd_ticketinfo", lines.get(0).getLong("ticketid_id"), "ticketstatus", "C");
        assertTrue(OlstoreTicketHelper.isHaveCancelTicket(OlstoreTicketHelper.queryTicketOrderDetail(billId).getDynamicObjectCollection("entryentity")));
    }

    @Test
    void memberTicketsUsableInTheStoreForTheGoods() {
        // Goods 2101 at store 500 fit both the all-goods ticket 71 and the goods ticket 72; goods
        // 2102 fits only 71.
        assertEquals(Arrays.asList(71L, 72L), usable(goods(2101L, 0L, 0L), "T"));
        assertEquals(Collections.singletonList(71L), usable(goods(2102L, 0L, 0L), "T"));
    }

    @Test
    void anotherMembersTicketIsSkippedOnlyWithANumberFilter() {
        set("ocdbd_ticketinfo", 72L, "vipid", 1002L);
        // With the "T" number filter, ticket 72 of member 1002 is skipped; with an empty filter it
        // is listed for member 1001.
        assertEquals(Collections.singletonList(71L), usable(goods(2101L, 0L, 0L), "T"));
        assertEquals(Arrays.asList(71L, 72L), usable(goods(2101L, 0L, 0L), ""));
    }

    @Test
    void publishStoreTicketNeedsThePublishingStore() {
        set("ocdbd_ticketstype", 63L, "controlmethod", "1");
        set("ocdbd_ticketstype", 63L, "isallgoods", true);
        assertEquals(Collections.singletonList(71L), usable(goods(2102L, 0L, 0L), "T"));
        set("ocdbd_ticketinfo", 73L, "publishbranchid", 500L);
        assertEquals(Arrays.asList(71L, 73L), usable(goods(2102L, 0L, 0L), "T"));
    }

    @Test
    void classAndBrandTicketsNeedGoodsOfThemAndSubClassesCount() {
        // A type "2" row for class 301 matches goods of its subclass 302, but not goods without a
        // class.
        goodsRule("2", "goodsclassify", 301L);
        assertEquals(Arrays.asList(71L, 72L), usable(goods(2102L, 302L, 0L), "T"));
        assertEquals(Collections.singletonList(71L), usable(goods(2102L, 0L, 0L), "T"));
        // Row 0 still holds class 301; type "3" with brand 401 matches on the brand alone.
        goodsRule("3", "brand", 401L);
        assertEquals(Arrays.asList(71L, 72L), usable(goods(2102L, 0L, 401L), "T"));
        // Type "5" on the same row now needs both class 301 (or a subclass) and brand 401: brand
        // alone fails, class 302 with brand 401 passes.
        goodsRule("5", "brand", 401L);
        assertEquals(Collections.singletonList(71L), usable(goods(2102L, 0L, 401L), "T"));
        assertEquals(Arrays.asList(71L, 72L), usable(goods(2102L, 302L, 401L), "T"));
        // Type "4" with brand 401 rejects even the goods that have class 302 and brand 401.
        goodsRule("4", "brand", 401L);
        assertEquals(Collections.singletonList(71L), usable(goods(2102L, 302L, 401L), "T"));
    }

    @Test
    void eachClassRuleRowMatchesOnlyItsOwnClassAndItsSubClasses() {
        // Row 0 is type 5 with class 301 and brand 402, and row 1 is type 2 with class 303; goods
        // of class 302 without a brand fit neither row.
        goodsRule("5", "goodsclassify", 301L);
        goodsRule("5", "brand", 402L);
        goodsRule(1, "2", "goodsclassify", 303L);
        assertEquals(Collections.singletonList(71L), usable(goods(2102L, 302L, 0L), "T"));
    }

    @Test
    void ticketMatchingTheGoodsByTwoRulesIsListedOnce() {
        // Goods 2101 fits row 0 by goods and the added row 1 by brand 401, yet ticket 72 appears
        // once.
        goodsRule(1, "3", "brand", 401L);
        assertEquals(Arrays.asList(71L, 72L), usable(goods(2101L, 0L, 401L), "T"));
    }

    @Test
    void saleAttrAndStockTypeListsNeedOneIdOnSomeGoods() {
        DynamicObject goods = goods(2101L, 302L, 0L);
        goods.set("saleattr", 9L);
        goods.set("channelstocktypeid", 5L);
        List<DynamicObject> list = Collections.singletonList(goods);
        // A null or empty list puts no limit on the goods; a non-empty list needs the goods' sale
        // attribute or stock type to be in it, so 9 and 5 pass while 7 and 6 fail.
        assertTrue(OlstoreTicketHelper.isMatchSaleAttrOrInvType(null, Collections.emptyList(), list));
        assertTrue(OlstoreTicketHelper.isMatchSaleAttrOrInvType(Arrays.asList(7L, 9L), Arrays.asList(5L), list));
        assertFalse(OlstoreTicketHelper.isMatchSaleAttrOrInvType(Arrays.asList(7L), null, list));
        assertFalse(OlstoreTicketHelper.isMatchSaleAttrOrInvType(null, Arrays.asList(6L), list));
        // isMatchGoodsClass passes with {301, 302} but not with {301} alone, so this call does not
        // expand 301 to its subclass 302; an empty set also fails.
        assertTrue(OlstoreTicketHelper.isMatchGoodsClass(new HashSet<>(Arrays.asList(301L, 302L)), list));
        assertFalse(OlstoreTicketHelper.isMatchGoodsClass(new HashSet<>(Arrays.asList(301L)), list));
        assertFalse(OlstoreTicketHelper.isMatchGoodsClass(new HashSet<>(), list));
    }

    @Test
    void goodsRuleLimitedToASaleAttrTakesOnlyGoodsOfThatAttr() {
        // A type "1" rule for sale attribute 7 lets ticket 72 apply only to goods whose sale
        // attribute is 7.
        goodsRule("1", "saleattr", 7L);
        DynamicObject goods = goods(2101L, 302L, 0L);
        goods.set("saleattr", 9L);
        assertEquals(Collections.singletonList(71L), usable(goods, "T"));
        goods.set("saleattr", 7L);
        assertEquals(Arrays.asList(71L, 72L), usable(goods, "T"));
    }

    @Test
    void inventoryTypeOfATicketIsItsTypesAssignedOne() {
        // Ticket 72 is of type 62, whose assigned stock type is 65.
        assertEquals(65L, OlstoreTicketHelper.getInventoryTypeByTicket(72L));
    }
}
