/*
 * Drives SaleOrderDBHelper against the sale orders, returns and changes that load puts in place
 * before each test. It covers building online orders into lines, delivery rows, gift lines and
 * over-sale occupation, and checking return rules. It also covers recording payments, querying
 * statuses, details, member lists and invoices, and cancelling orders. Further cases push, submit
 * and withdraw returns and changes, apply invoice info, and follow unsigned orders to their
 * downstream bills. Small builders turn arguments into the maps the helper reads, and refusal,
 * cancel and returnCheck reduce each outcome to the message string the assertions compare.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.entity.InvoiceInfoEntity;
import kd.occ.ocpos.common.util.DateUtil;

/**
 * Org 100 and store 300 default to stock type 40, customer 60 and saler 50 (user 10); the store's
 * default warehouse is 96; over-sale policy 90 lets goods 900 be sold short. Member 7 has orders
 * 500 (a booking, audited and paid; line 5001 with a shipped, unsigned delivery row 50011 and
 * returned line 5002 signed), 502 (to be paid 5600, one invoice, from 500), 503 (cancelled) and 504
 * (stored value); returns 601 (submitted, refunding, from 500's row 50011), 602 (saved) and 603 (audited);
 * changes 650 (submitted), 651 (audited) and 652 (saved).
 */
class SaleOrderDBHelperTest extends StoreTest {

    private static final long WAIT = 1026065142993238016L;

    /**
     * Runs before every test, so each test begins from the orders, returns and changes described
     * above, whatever an earlier test saved.
     */
    @BeforeEach
    void loadOrders() {
        load("saleorder/db/orders.json");
    }

    /** An online order item: qty of goods 900 at 2800 (list 3000), delivered by mode 81. */
    private static Map<String, Object> item(int qty, boolean serial) {
        // A bare goodsinfo object carrying only a tax rate and the serial flag; with enableserial
        // true, addSaleOrder splits the line into one delivery row per unit.
        DynamicObject goodsInfo = new DynamicObject(new DynamicObjectType("goodsinfo"));
        goodsInfo.set("material.taxrate", 13L);
        goodsInfo.set("enableserial", serial);
        Map<String, Object> item = new HashMap<>();
        item.put("goodsid", 900L);
        item.put("goodsinfo", goodsInfo);
        item.put("qty", qty);
        // Prices go in as strings; qty 2 at 2800 gives the 5600.00 line amount, which matches the
        // fixed sumbalamount of onlineOrder.
        item.put("retailprice", "3000");
        item.put("discountprice", "2800");
        item.put("distributionModeId", 81L);
        item.put("consignee", "王五");
        item.put("fulladdress", "南京市玄武区1号");
        return item;
    }

    /**
     * Every order uses org ORG_ID, store 300 and member 7, and declares sumbalamount 5600 whatever
     * items it holds, so order totals only agree with a single two-unit item.
     */
    @SafeVarargs
    private static Map<String, Object> onlineOrder(Map<String, Object>... items) {
        Map<String, Object> order = new HashMap<>();
        order.put("orgid", ORG_ID);
        order.put("salebranchid", 300L);
        order.put("member", 7L);
        order.put("sumbalamount", new BigDecimal(5600));
        // Items go into a resizable ArrayList rather than the fixed-size view of Arrays.asList, so
        // code receiving the map may add or remove entries.
        order.put("itemList", new ArrayList<>(Arrays.asList(items)));
        return order;
    }

    /**
     * Fails the test unless the call throws KDBizException, and hands back its message for an
     * exact comparison.
     */
    private static String refusal(Executable call) {
        return assertThrows(KDBizException.class, call).getMessage();
    }

    /**
     * Delivery rows hang under each goods line, so the line index selects which line's rows are
     * read.
     */
    private static DynamicObjectCollection deliveries(DynamicObject order, int line) {
        return order.getDynamicObjectCollection("goodsentryentity").get(line).getDynamicObjectCollection("salesorderdelivery");
    }

    @Test
    void anOnlineOrderIsSavedSubmittedWithItsLinesAndDeliveryRows() {
        Map<String, Object> item = item(2, false);
        item.put("unit", 11L);
        item.put("baseunit", 12L);
        // The result map reports success, billId, billNo and the built billOrder; the bill is
        // re-read through DataStore to prove it was stored.
        Map<String, Object> result = SaleOrderDBHelper.addSaleOrder(onlineOrder(item));
        assertEquals(true, result.get("success"));
        DynamicObject order = DataStore.find("ocpos_saleorder", result.get("billId"));
        assertEquals(result.get("billNo"), order.getString("billno"));
        // The new order is submitted (B) with order status H, the same status order 502 shows
        // while waiting for payment.
        assertEquals("B", order.getString("billstatus"));
        assertEquals("H", order.getString("orderstatus"));
        assertEquals("E", order.getString("ordersource"));
        assertEquals(1001L, order.getDynamicObject("basebilltype").getPkValue());
        // Customer 60 and saler 50 come from the store defaults because the input names neither;
        // the creator is the current user 10.
        assertEquals(60L, order.getLong("customerid"));
        assertEquals(50L, order.getLong("saler"));
        assertEquals(10L, order.getLong("creator_id"));
        // assertEquals on BigDecimal also compares scale: the order keeps 5600 as passed, while
        // the line amount 2 × 2800 carries two decimals as 5600.00.
        assertEquals(new BigDecimal(5600), order.getBigDecimal("receivableamount"));
        DynamicObject line = order.getDynamicObjectCollection("goodsentryentity").get(0);
        assertEquals(new BigDecimal("5600.00"), line.getBigDecimal("balamount"));
        assertEquals(40L, line.getLong("channelstocktypeid"));
        // A non-serial item of qty 2 yields one delivery row holding the whole quantity.
        DynamicObject row = deliveries(order, 0).get(0);
        assertEquals(new BigDecimal(2), row.getBigDecimal("deliversaleqty"));
        assertEquals(81L, row.getDynamicObject("deliverymode").getPkValue());
        // No warehouse is given, so the row takes the store's default warehouse 96.
        assertEquals(96L, row.getDynamicObject("deliverstockid").getPkValue());
        assertEquals(WAIT, row.getDynamicObject("deliverystatus").getPkValue());
        assertEquals(order.getPkValue(), row.getLong("billid"));
        // The item's unit and base unit are copied onto the delivery row under different key
        // names.
        assertEquals(11L, row.getLong("deliverunitid"));
        assertEquals(12L, row.getLong("deliverybaseunit"));
        // The item's consignee becomes the order's customername.
        assertEquals("王五", order.getString("customername"));
    }

    @Test
    void serialGoodsGetOneDeliveryRowPerUnitAndSelfPickupItsMode() {
        // Serial goods at qty 2 give two rows of qty 1 each; isselfpickup "1" swaps mode 81 for
        // the id asserted below and clears deliverisdelivery.
        Map<String, Object> item = item(2, true);
        item.put("isselfpickup", "1");
        DynamicObject order = (DynamicObject) SaleOrderDBHelper.addSaleOrder(onlineOrder(item)).get("billOrder");
        DynamicObjectCollection rows = deliveries(order, 0);
        assertEquals(2, rows.size());
        assertEquals(BigDecimal.ONE, rows.get(1).getBigDecimal("deliversaleqty"));
        assertEquals(926601071999218688L, rows.get(1).getDynamicObject("deliverymode").getPkValue());
        assertTrue(rows.get(1).getBoolean("isselfpickup"));
        assertFalse(rows.get(1).getBoolean("deliverisdelivery"));
    }

    @Test
    void giftsAreRecordedOnTheLineAndAddedAsGiftLinesDeliveredAlike() {
        Map<String, Object> gift = new HashMap<>();
        gift.put("itemid", 901L);
        gift.put("qty", 1);
        gift.put("promotionid", 77L);
        gift.put("actname", "买冰箱送冰柜");
        // The gift borrows an item's goodsinfo, so it shares the tax rate 13 and a serial flag of
        // false.
        gift.put("goodsinfo", item(1, false).get("goodsinfo"));
        gift.put("inventorytype", 41L);
        Map<String, Object> item = item(2, false);
        item.put("giftList", Arrays.asList(gift));
        DynamicObject order = (DynamicObject) SaleOrderDBHelper.addSaleOrder(onlineOrder(item, item(1, false))).get("billOrder");

        // The buying line records the gift as a promote row holding goods 901, the activity name
        // and exegoodsseq 1, which is the seq of the buying line.
        DynamicObject promote = order.getDynamicObjectCollection("goodsentryentity").get(0).getDynamicObjectCollection("salesorderpromote").get(0);
        assertEquals(901L, promote.getLong("promotegoodsid"));
        assertEquals("买冰箱送冰柜", promote.getString("promotionactname"));
        assertEquals(1, promote.getInt("exegoodsseq"));
        // The gift is inserted as its own line right after the line that earned it, so the second
        // bought item moves from seq 2 to seq 3.
        DynamicObject giftLine = order.getDynamicObjectCollection("goodsentryentity").get(1);
        assertEquals(901L, giftLine.getDynamicObject("goodsid").getPkValue());
        assertTrue(giftLine.getBoolean("ispresent"));
        assertEquals(2, giftLine.getInt("seq"));
        assertEquals(3, order.getDynamicObjectCollection("goodsentryentity").get(2).getInt("seq"));
        // The gift's delivery row inherits the buying item's mode 81 but uses the gift's own
        // inventorytype 41 as its stock type.
        DynamicObject row = deliveries(order, 1).get(0);
        assertEquals(BigDecimal.ONE, row.getBigDecimal("deliversaleqty"));
        assertEquals(81L, row.getDynamicObject("deliverymode").getPkValue());
        assertEquals(41L, row.getDynamicObject("deliverystocktype").getPkValue());
    }

    @Test
    void twoGiftsOfOneLineGetLineNumbersOfTheirOwn() {
        Map<String, Object> gift = new HashMap<>();
        gift.put("itemid", 901L);
        gift.put("qty", 1);
        gift.put("goodsinfo", item(1, false).get("goodsinfo"));
        Map<String, Object> item = item(2, false);
        // The same gift map listed twice still yields two separate gift lines, each with its own
        // seq.
        item.put("giftList", Arrays.asList(gift, gift));
        DynamicObject order = (DynamicObject) SaleOrderDBHelper.addSaleOrder(onlineOrder(item, item(1, false))).get("billOrder");

        // Seqs run 1 to 4 without gaps or repeats: the buying line, its two gifts, then the second
        // item.
        assertEquals(Arrays.asList(1, 2, 3, 4), order.getDynamicObjectCollection("goodsentryentity").stream()
                .map(x -> x.getInt("seq")).collect(Collectors.toList()));
    }

    @Test
    void aFailedOverSaleOccupationCancelsTheSavedOrder() {
        Map<String, Object> item = item(1, false);
        // Policy 99 does not exist, so the over-sale occupation made after saving fails.
        item.put("oversalepolicyid", 99L);
        Map<String, Object> result = SaleOrderDBHelper.addSaleOrder(onlineOrder(item));
        assertEquals(false, result.get("success"));
        // The order is saved before the occupation is attempted, so the error quotes its bill
        // number and the result still returns billId.
        assertEquals("单号" + result.get("billNo") + "负卖占用失败，原因：负卖政策99不存在。", result.get("error"));
        DynamicObject order = DataStore.find("ocpos_saleorder", result.get("billId"));
        // The saved order is cancelled (Q) and put back to billstatus A instead of being deleted.
        assertEquals("Q", order.getString("orderstatus"));
        assertEquals("A", order.getString("billstatus"));
    }

    @Test
    void anOrderNeedsTheDefaultStockTypeAndCustomer() {
        // Store parameters row 1 holds the default stock type and default customer that
        // addSaleOrder reads.
        DynamicObject params = DataStore.find("ocpos_store_sysparam", 1L);
        params.set("saleorderdefinvtype", null);
        DataStore.save(params);
        assertEquals("请配置默认库存类型", refusal(() -> SaleOrderDBHelper.addSaleOrder(onlineOrder(item(1, false)))));
        params.set("defaultcustomer", null);
        DataStore.save(params);
        // With both defaults cleared, the customer message comes back, so the customer check runs
        // before the stock type check.
        assertEquals("请配置默认开单客户", refusal(() -> SaleOrderDBHelper.addSaleOrder(onlineOrder(item(1, false)))));
        // Both refusals come before any save: no order numbered with the OCPOS prefix is stored.
        assertTrue(DataStore.rows("ocpos_saleorder").stream().noneMatch(o -> o.getString("billno").startsWith("OCPOS")));
    }

    private static DynamicObject order(long id) {
        return DataStore.find("ocpos_saleorder", id);
    }

    /**
     * Only the error text is returned; with whole true the listed entry ids are not needed, and
     * the test passes none.
     */
    private static String returnCheck(DynamicObject order, boolean whole, Long... entryIds) {
        return SaleOrderDBHelper.checkReturnRule(order, whole, Arrays.asList(entryIds)).getString("error");
    }

    @Test
    void aReturnOfLinesWhoseDeliveryRowsTheRulesAllowMayBeApplied() {
        DynamicObject order = order(500L);
        // The status change stays on the in-memory order and is never saved, so checkReturnRule
        // judges the object it is given.
        deliveries(order, 0).get(0).set("deliverystatus", WAIT);
        assertEquals(true, SaleOrderDBHelper.checkReturnRule(order, false, Arrays.asList(5001L)).get("success"));
        // Success is reported with an empty error string, not a null one.
        assertEquals("", returnCheck(order, false, 5001L));
    }

    @Test
    void aReturnIsRefusedWithTheReasonsOfTheReturnRules() {
        assertEquals("申请失败，原因：配送模式为：送货，发货状态为：已发货，不允许进行退货操作，请先更新发货状态，再进行退货操作。"
                + "配送模式为：送货，发货状态为：已签收，未匹配退货规则，请先维护退货规则。", returnCheck(order(500L), true));
    }

    @Test
    void aReturnIsRefusedWithoutLinesForAReturnedLineOrAnOpenRelatedBill() {
        // A partial return with no entry ids is refused before any rule is checked.
        assertEquals("申请失败，原因：商品选择失败。", returnCheck(order(500L), false));
        assertEquals("申请失败，原因：冰柜 已退完。", returnCheck(order(500L), false, 5001L, 5002L));
        // An unfinished related bill blocks any return of order 502; the message names the bill
        // type and number.
        assertEquals("申请失败，原因：请先处理完关联单据：零售退货单 RT-601", returnCheck(order(502L), true));
    }

    @Test
    void aClosedOrCancelledOrderCannotBeReturned() {
        assertEquals("申请失败，原因：订单已取消。", returnCheck(order(503L), true));
        DynamicObject closed = order(500L);
        // Only the in-memory copy is closed; the closed check reads closestatus B.
        closed.set("closestatus", "B");
        assertEquals("申请失败，原因：订单已关闭。", returnCheck(closed, true));
    }

    private static Map<String, Object> payment(Object billId, Object... settleIdAndAmount) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("billId", billId);
        List<Map<String, Object>> payments = new ArrayList<>();
        // Arguments come in id/amount pairs; amounts pass through toString so ints work, and
        // orderNo uses the pair's start index, giving P0, P2, and so on.
        for (int i = 0; i < settleIdAndAmount.length; i += 2) {
            Map<String, Object> payment = new HashMap<>();
            payment.put("settleId", settleIdAndAmount[i]);
            payment.put("settleAmount", new BigDecimal(settleIdAndAmount[i + 1].toString()));
            payment.put("orderNo", "P" + i);
            payments.add(payment);
        }
        dataMap.put("paymentList", payments);
        return dataMap;
    }

    @Test
    void paymentsAreAddedAndTheOrderIsPaidWhenTheyCoverIt() {
        // 1000 + 4000 = 5000 is short of 502's 5600, so salestatus stays A while totalrealamount
        // adds up the payments.
        assertTrue(SaleOrderDBHelper.paySaleOrder(payment(502L, 5L, 1000, 3L, 4000)));
        assertEquals("A", order(502L).getString("salestatus"));
        assertEquals(new BigDecimal(5000), order(502L).getBigDecimal("totalrealamount"));

        // A further 600 brings the total to 5600 and marks the order S.
        assertTrue(SaleOrderDBHelper.paySaleOrder(payment(502L, 3L, 600)));
        DynamicObject order = order(502L);
        assertEquals("S", order.getString("salestatus"));
        assertEquals(new BigDecimal(5600), order.getBigDecimal("totalrealamount"));
        DynamicObjectCollection payments = order.getDynamicObjectCollection("finentity");
        // Payment rows are appended across calls: the third row gets seq 3, the first keeps
        // settlement 5, and the new row's orderNo is P0 because it was pair 0 of its own call.
        assertEquals(3, payments.get(2).getInt("seq"));
        assertEquals(5L, payments.get(0).getDynamicObject("setllementid").getPkValue());
        assertEquals("P0", payments.get(2).getString("orderno"));
    }

    @Test
    void aPaymentNeedsAnExistingOpenOrderAndPayments() {
        // Checks run in order: missing bill id, unknown bill, cancelled order, then an empty
        // payment list.
        assertEquals("参数错误！", refusal(() -> SaleOrderDBHelper.paySaleOrder(payment(null, 3L, 1))));
        assertEquals("单号不存在！", refusal(() -> SaleOrderDBHelper.paySaleOrder(payment(509L, 3L, 1))));
        assertEquals("订单已取消！", refusal(() -> SaleOrderDBHelper.paySaleOrder(payment(503L, 3L, 1))));
        assertEquals("无支付信息！", refusal(() -> SaleOrderDBHelper.paySaleOrder(payment(502L))));
    }

    @Test
    void anOrdersStatusesAndDetailsAreQueriedById() {
        // The status query returns a map keyed by orderstatus and salestatus.
        Map<String, Object> status = SaleOrderDBHelper.querySaleOrderStatus(502L);
        assertEquals("H", status.get("orderstatus"));
        assertEquals("A", status.get("salestatus"));
        assertEquals("SO-500", SaleOrderDBHelper.querySaleOrderInfo(500L).getString("billno"));
        assertEquals("RT-601", SaleOrderDBHelper.queryReturnSaleOrderInfo(601L).getString("billno"));
        assertEquals("零售开单不存在！", refusal(() -> SaleOrderDBHelper.querySaleOrderStatus(509L)));
        // Ids of 0 or below are rejected as parameter errors before any lookup, while 509 passes
        // that check and is reported as not found.
        assertEquals("参数错误！", refusal(() -> SaleOrderDBHelper.querySaleOrderStatus(0L)));
        assertEquals("参数错误！", refusal(() -> SaleOrderDBHelper.querySaleOrderInfo(0L)));
        assertEquals("参数错误！", refusal(() -> SaleOrderDBHelper.queryReturnSaleOrderInfo(-1L)));
    }

    /**
     * Builds the list query for member 7; an orderStatus, date bound or goodsName left null or
     * empty does not narrow the list.
     */
    private static List<String> list(String orderStatus, String start, String end, int pageIndex, int pageSize, String goods) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("member", 7L);
        dataMap.put("orderStatus", orderStatus);
        dataMap.put("startTime", start);
        dataMap.put("endTime", end);
        dataMap.put("pageIndex", pageIndex);
        dataMap.put("pageSize", pageSize);
        dataMap.put("goodsName", goods);
        List<String> billNos = new ArrayList<>();
        for (DynamicObject bill : SaleOrderDBHelper.querySaleOrderList(dataMap)) {
            billNos.add(bill.getString("billno"));
        }
        return billNos;
    }

    @Test
    void theMembersOrdersAreListedNewestFirstWithoutStoredValueBills() {
        // Member 7's orders come newest first; stored-value order 504 and the returns are left out
        // of the unfiltered list.
        assertEquals(Arrays.asList("SO-503", "SO-502", "SO-500"), list("", "2024-03-01", "2024-03-31", 0, 0, null));
    }

    @Test
    void theListIsNarrowedByStatusTimeAndGoodsAndPaged() {
        // Status A gives the order awaiting payment and status C gives 500, while D lists returns
        // 603 and 601 and F lists all three returns.
        assertEquals(Arrays.asList("SO-502"), list("A", "2024-03-01", "2024-03-31", 0, 0, null));
        assertEquals(Arrays.asList("SO-500"), list("C", "2024-03-01", "2024-03-31", 0, 0, null));
        assertEquals(Arrays.asList("RT-603", "RT-601"), list("D", "2024-03-01", "2024-03-31", 0, 0, null));
        assertEquals(Arrays.asList("RT-603", "RT-602", "RT-601"), list("F", "2024-03-01", "2024-03-31", 0, 0, null));
        // A start of March 5 drops 500, and an end of March 4 keeps only 500, so 500 is dated on
        // or before the 4th and the others on or after the 5th.
        assertEquals(Arrays.asList("SO-503", "SO-502"), list("", "2024-03-05", "2024-03-31", 0, 0, null));
        assertEquals(Arrays.asList("SO-503", "SO-502", "SO-500"), list("", null, null, 0, 0, null));
        assertEquals(Arrays.asList("SO-503", "SO-502", "SO-500"), list(null, null, null, 0, 0, null));
        assertEquals(Arrays.asList("SO-500"), list("", null, "2024-03-04", 0, 0, null));
        // The goods-name filter keeps only the order with a line of that goods.
        assertEquals(Arrays.asList("SO-500"), list("", "2024-03-01", "2024-03-31", 0, 0, "冰箱"));
        // pageSize 0 returns every match; pageSize 2 on page 0 keeps the two newest.
        assertEquals(Arrays.asList("SO-503", "SO-502"), list("", "2024-03-01", "2024-03-31", 0, 2, null));
    }

    @Test
    void theListNeedsPagingAMemberAndAValidTimeRange() {
        Map<String, Object> dataMap = new HashMap<>();
        // An empty map fails on paging first, so pageIndex and pageSize are checked before member
        // and status.
        assertEquals("分页参数错误！", refusal(() -> SaleOrderDBHelper.querySaleOrderList(dataMap)));
        dataMap.put("pageIndex", 0);
        dataMap.put("pageSize", 0);
        dataMap.put("orderStatus", "");
        // Paging and status present but no member gives the general parameter error.
        assertEquals("参数错误！", refusal(() -> SaleOrderDBHelper.querySaleOrderList(dataMap)));
        // February 30 is rejected, so dates are parsed strictly in the yyyy-MM-dd pattern, and the
        // slash form fails too.
        assertEquals("时间格式错误！", refusal(() -> list("", "2024-02-30", null, 0, 0, null)));
        assertEquals("时间格式错误！", refusal(() -> list("", null, "2024/03/01", 0, 0, null)));
        // A start after the end is refused even when both dates are valid.
        assertEquals("时间范围错误！", refusal(() -> list("", "2024-03-02", "2024-03-01", 0, 0, null)));
    }

    private static String cancel(long billId) {
        // An empty string means the cancel succeeded.
        return SaleOrderDBHelper.cancelSaleOrder(billId).getString("error");
    }

    @Test
    void anOrderToBePaidIsCancelled() {
        assertEquals(true, SaleOrderDBHelper.cancelSaleOrder(502L).get("success"));
        assertEquals("Q", order(502L).getString("orderstatus"));
    }

    @Test
    void cancellingASubmittedOrderReleasesItsOverSaleOccupation() {
        Map<String, Object> item = item(1, false);
        // Policy 90 with entry 9001 exists, so saving the order records one over-sale occupation
        // row.
        item.put("oversalepolicyid", 90L);
        item.put("oversalepolicyentryid", 9001L);
        Object billId = SaleOrderDBHelper.addSaleOrder(onlineOrder(item)).get("billId");
        assertEquals(1, DataStore.rows("ococic_oversaleoccupy").size());
        DynamicObject paid = order((Long) billId);
        // A paid order cannot be cancelled, and the refused cancel leaves the occupation in place.
        paid.set("salestatus", "S");
        DataStore.save(paid);
        assertEquals("取消失败，原因：订单无法取消。", cancel((Long) billId));
        assertEquals(1, DataStore.rows("ococic_oversaleoccupy").size());
        paid.set("salestatus", "A");
        DataStore.save(paid);

        // Once salestatus is back to A the cancel succeeds, removes the occupation row and marks
        // the order Q.
        assertEquals("", cancel((Long) billId));
        assertTrue(DataStore.rows("ococic_oversaleoccupy").isEmpty());
        assertEquals("Q", order((Long) billId).getString("orderstatus"));
    }

    @Test
    void auditedPaidCancelledOrMissingOrdersAreNotCancelled() {
        // Audited order 500 is refused on its bill status, while cancelled 503 and paid orders
        // share the cannot-cancel message.
        assertEquals("取消取消失败，原因：单据状态已审核。", cancel(500L));
        assertEquals("取消失败，原因：订单无法取消。", cancel(503L));
        assertEquals("取消失败，原因：单号不存在。", cancel(509L));
        DynamicObject paid = order(502L);
        paid.set("salestatus", "S");
        DataStore.save(paid);
        assertEquals("取消失败，原因：订单无法取消。", cancel(502L));
        // The refused cancel leaves the order status at H.
        assertEquals("H", order(502L).getString("orderstatus"));
    }

    private static DynamicObject bill(String entity, long id) {
        return DataStore.find(entity, id);
    }

    /** A return of order 500's line 5001 as addSaleReturn pushes and submits it, then refunding as 601 is. */
    private static DynamicObject pushedReturn() {
        JSONObject result = SaleOrderDBHelper.addSaleReturn(order(500L), new JSONObject(), false,
                Arrays.asList(Map.of("entryid", 5001L, "changeqty", BigDecimal.ONE.negate())));
        DynamicObject ret = bill("ocpos_saleorder_return", (Long) result.get("billId"));
        ret.set("orderstatus", "G");
        DataStore.save(ret);
        return ret;
    }

    @Test
    void aReturnPushedFromABookingMayBeWithdrawnWhileRefunding() {
        DynamicObject ret = pushedReturn();
        // The return copies its source order's business type, here B from order 500.
        assertEquals("B", ret.getString("srcbillbiztype"));
        assertTrue(SaleOrderDBHelper.isAllowSaleReturnUnSubmit(ret));
    }

    @Test
    void aSubmittedReturnIsWithdrawnClosedAndCancelled() {
        long id = (Long) pushedReturn().getPkValue();
        // Withdrawing writes to the store: the re-read return is back to billstatus A, closed (B)
        // and cancelled (Q).
        assertEquals(true, SaleOrderDBHelper.unSubmitSaleReturn(id).get("success"));
        DynamicObject ret = DataStore.find("ocpos_saleorder_return", id);
        assertEquals("A", ret.getString("billstatus"));
        assertEquals("B", ret.getString("closestatus"));
        assertEquals("Q", ret.getString("orderstatus"));
    }

    @Test
    void aSavedReturnIsOnlyClosedAndAnAuditedOrMissingOneIsRefused() {
        DynamicObject saved = bill("ocpos_saleorder_return", 602L);
        // Saved return 602 with orderstatus E is withdrawn with an empty error, which leaves it
        // cancelled.
        saved.set("orderstatus", "E");
        DataStore.save(saved);
        assertEquals("", SaleOrderDBHelper.unSubmitSaleReturn(602L).getString("error"));
        assertEquals("Q", bill("ocpos_saleorder_return", 602L).getString("orderstatus"));
        // Audited return 603 is refused and keeps orderstatus E; an unknown id gets a not-found
        // message.
        assertEquals("取消失败，原因：零售退货单不满足撤销条件。", SaleOrderDBHelper.unSubmitSaleReturn(603L).getString("error"));
        assertEquals("E", bill("ocpos_saleorder_return", 603L).getString("orderstatus"));
        assertEquals("撤销失败，原因：退货单号不存在。", SaleOrderDBHelper.unSubmitSaleReturn(609L).getString("error"));
    }

    @Test
    void aRefundingReturnMayBeWithdrawnUnlessASourceRowOfItIsSignedOrWithoutStatus() {
        DynamicObject ret = pushedReturn();
        // A delivery row pointing at source row 50021 blocks withdrawal, since each source
        // delivery row's status is looked up on the source order.
        DynamicObject row = ret.getDynamicObjectCollection("goodsentryentity").get(0).getDynamicObjectCollection("salesorderdelivery").addNew();
        row.set("srcdeliveryentryid", 50021L);
        assertFalse(SaleOrderDBHelper.isAllowSaleReturnUnSubmit(ret));
        row.set("srcdeliveryentryid", 50011L);
        DynamicObject source = order(500L);
        // Source row 50011 with no status, saved to the store, blocks withdrawal as well.
        deliveries(source, 0).get(0).set("deliverystatus", null);
        DataStore.save(source);
        assertFalse(SaleOrderDBHelper.isAllowSaleReturnUnSubmit(ret));
        // With sourcebillid cleared, no source rows are looked up and the same return is allowed.
        ret.set("sourcebillid", null);
        assertTrue(SaleOrderDBHelper.isAllowSaleReturnUnSubmit(ret));
    }

    @Test
    void aReturnOfARetailSaleMayNotBeWithdrawn() {
        DynamicObject order = order(500L);
        // Source business type A carries into the pushed return, and such a return is refused on
        // withdrawal.
        order.set("biztype", "A");
        DataStore.save(order);
        long id = (Long) pushedReturn().getPkValue();
        assertEquals("取消失败，原因：零售退货单不满足撤销条件。", SaleOrderDBHelper.unSubmitSaleReturn(id).getString("error"));
    }

    @Test
    void onlyUnsettledUnauditedReturnsAwaitingPickupOrRefundMayBeWithdrawn() {
        // Audited 603 is refused, and 602 is refused with its loaded orderstatus but allowed once
        // it is E, until salestatus S marks it settled.
        assertFalse(SaleOrderDBHelper.isAllowSaleReturnUnSubmit(bill("ocpos_saleorder_return", 603L)));
        DynamicObject ret = bill("ocpos_saleorder_return", 602L);
        assertFalse(SaleOrderDBHelper.isAllowSaleReturnUnSubmit(ret));
        ret.set("orderstatus", "E");
        assertTrue(SaleOrderDBHelper.isAllowSaleReturnUnSubmit(ret));
        ret.set("salestatus", "S");
        assertFalse(SaleOrderDBHelper.isAllowSaleReturnUnSubmit(ret));
    }

    @Test
    void aSubmittedOrSavedChangeIsWithdrawnClosedAndCancelled() {
        // A submitted change and a saved change are both withdrawn; the re-read bill is A, closed
        // B and cancelled Q.
        assertEquals(true, SaleOrderDBHelper.unSubmitSaleChange(650L).get("success"));
        DynamicObject change = bill("ocpos_salechange", 650L);
        assertEquals("A", change.getString("billstatus"));
        assertEquals("B", change.getString("closestatus"));
        assertEquals("Q", change.getString("orderstatus"));
        assertEquals(true, SaleOrderDBHelper.unSubmitSaleChange(652L).get("success"));
        assertEquals("Q", bill("ocpos_salechange", 652L).getString("orderstatus"));
    }

    @Test
    void anAuditedSettledOrMissingChangeIsNotWithdrawn() {
        // Audited change 651 is refused and stays C, and an unknown change id gets a not-found
        // message.
        assertEquals("取消失败，原因：零售退货单不满足撤销条件。", SaleOrderDBHelper.unSubmitSaleChange(651L).getString("error"));
        assertEquals("C", bill("ocpos_salechange", 651L).getString("billstatus"));
        assertEquals("撤销失败，原因：换货单号不存在。", SaleOrderDBHelper.unSubmitSaleChange(659L).getString("error"));
        DynamicObject settled = bill("ocpos_salechange", 652L);
        settled.set("salestatus", "S");
        // A settled change is not withdrawable, while submitted 650 as loaded is.
        assertFalse(SaleOrderDBHelper.isAllowSaleChangeUnSubmit(settled));
        assertTrue(SaleOrderDBHelper.isAllowSaleChangeUnSubmit(bill("ocpos_salechange", 650L)));
    }

    @Test
    void anInvoiceApplicationIsKeptOnTheOrderAndPushedToAnAuditedOriginalBill() {
        InvoiceInfoEntity info = new InvoiceInfoEntity();
        info.setOpenquotype("1");
        info.setEnterprisename("南京某公司");
        info.setTaxnumber("91320000");
        DynamicObject order = order(500L);
        // A sim_saler record for the org must exist before an invoice application can be pushed;
        // without one the push fails.
        save("sim_saler", "org", ORG_ID, "salername", "华东公司");
        // Success returns an empty string after storing the invoice fields on order 500 and saving
        // an original bill.
        assertEquals("", SaleOrderDBHelper.applyInvoiceInfo(order, info));

        DynamicObject stored = order(500L);
        assertEquals("南京某公司", stored.getString("enterprisename"));
        assertEquals("91320000", stored.getString("taxnumber"));
        assertTrue(stored.getDate("invoiceapplytime") != null);
        DynamicObject original = DataStore.rows("sim_original_bill").get(0);
        // The pushed original bill ends audited (C).
        assertEquals("C", original.getString("billstatus"));
        // Null info is refused before any push, so exactly one original bill remains.
        assertEquals("开票信息为空。", SaleOrderDBHelper.applyInvoiceInfo(order, null));
        assertEquals(1, DataStore.rows("sim_original_bill").size());
    }

    @Test
    void anInvoiceApplicationTheOriginalBillRefusesIsTold() {
        // With no seller record for org 100, the push's reason is appended after the failure
        // prefix, and no original bill is kept.
        String error = SaleOrderDBHelper.applyInvoiceInfo(order(500L), new InvoiceInfoEntity());
        assertTrue(error.startsWith("开票失败，原因："));
        assertTrue(error.contains("组织100没有销方开票信息。"));
        assertTrue(DataStore.rows("sim_original_bill").isEmpty());
    }

    @Test
    void theOrdersFirstInvoiceIsQueried() {
        Map<String, Object> invoice = SaleOrderDBHelper.queryInvoiceInfo(order(502L));
        // Order 502's first invoice entry is returned as a map; order 500 has none, so the result
        // is null.
        assertEquals("N7", invoice.get("entryinvoicenumber"));
        assertEquals(new BigDecimal(5600), invoice.get("entryinvoiceamount"));
        assertEquals(null, SaleOrderDBHelper.queryInvoiceInfo(order(500L)));
    }

    /**
     * Reads a Long field from each row; the key may be a dotted path such as
     * entryentity.sourcebillid.
     */
    private static List<Long> ids(DynamicObjectCollection rows, String key) {
        List<Long> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.getLong(key)));
        return ids;
    }

    @Test
    void unsignedOrdersLeadToTheirRetailBillsDeliveryOrdersAndSaleOutBills() {
        // Only unsigned orders of the listed org and stores come back, here 500 with its store.
        DynamicObjectCollection orders = SaleOrderDBHelper.getOrderList(Arrays.asList(ORG_ID), Arrays.asList(300L, 301L));
        assertEquals(Arrays.asList(500L), ids(orders, "id"));
        assertEquals(300L, orders.get(0).getLong("salebranchid"));
        // Each step feeds the ids of one level into the next: orders to retail bills (through
        // their entry source), retail bills to delivery orders 720, and delivery orders to
        // sale-out bills 740 with their audit date.
        DynamicObjectCollection retailBills = SaleOrderDBHelper.getRetailBillList(ids(orders, "id"));
        assertEquals(Arrays.asList(500L), ids(retailBills, "entryentity.sourcebillid"));
        DynamicObjectCollection deliveryOrders = SaleOrderDBHelper.getDeliveryOrderList(ids(retailBills, "id"));
        assertEquals(Arrays.asList(720L), ids(deliveryOrders, "id"));
        DynamicObjectCollection outBills = SaleOrderDBHelper.getsalOutBillList(ids(deliveryOrders, "id"));
        assertEquals(Arrays.asList(740L), ids(outBills, "id"));
        assertEquals(DateUtil.stringToDateformat("2024-03-10"), outBills.get(0).getDate("auditdate"));
        // Store 301 alone has no such orders, so the list is empty.
        assertTrue(SaleOrderDBHelper.getOrderList(Arrays.asList(ORG_ID), Arrays.asList(301L)).isEmpty());
    }

    @Test
    void storeParametersAndBillsById() {
        // Saves a second store parameter row with isautoreceive set before the query runs.
        save("ocpos_store_sysparam", "org", ORG_ID, "isautoreceive", true);
        DynamicObjectCollection params = SaleOrderDBHelper.getSysParamList();
        // The query yields a single row, carrying deliveryday 7 and branch 300.
        assertEquals(1, params.size());
        assertEquals(7, params.get(0).getInt("deliveryday"));
        assertEquals(300L, params.get(0).getLong("branch"));
        // Missing id 509 is dropped, and the remaining bills follow the order of the id list, so
        // 500 comes second.
        DynamicObject[] bills = SaleOrderDBHelper.LoadBillArray("ocpos_saleorder", Arrays.asList(502L, 509L, 500L));
        assertEquals(2, bills.length);
        assertEquals("SO-500", bills[1].getString("billno"));
    }

    /** An online order of 2 of goods 900 for 5600, paid in full. */
    private static DynamicObject paidOrder() {
        // Creates a two-unit order of 5600 and pays it in one payment through settlement 3, which
        // marks it S.
        long id = (Long) SaleOrderDBHelper.addSaleOrder(onlineOrder(item(2, false))).get("billId");
        assertTrue(SaleOrderDBHelper.paySaleOrder(payment(id, 3L, 5600)));
        return order(id);
    }

    @Test
    void aWholeOrderReturnIsPushedAndSubmittedWithTheRowsNegated() {
        DynamicObject order = paidOrder();
        JSONObject result = SaleOrderDBHelper.addSaleReturn(order, new JSONObject(), true, null);
        // On failure the assertion message shows the helper's error text.
        assertEquals(true, result.get("success"), result.getString("error"));
        DynamicObject ret = bill("ocpos_saleorder_return", (Long) result.get("billId"));
        assertEquals("B", ret.getString("billstatus"));
        assertEquals(order.getPkValue(), ret.getLong("sourcebillid"));
        DynamicObject line = ret.getDynamicObjectCollection("goodsentryentity").get(0);
        assertEquals(order.getDynamicObjectCollection("goodsentryentity").get(0).getPkValue(), line.getLong("srcbillentryid"));
        // Quantities and amounts are negated copies of the source line; compareTo ignores scale,
        // unlike assertEquals.
        assertEquals(0, new BigDecimal(-2).compareTo(line.getBigDecimal("saleqty")));
        assertEquals(0, new BigDecimal(-5600).compareTo(line.getBigDecimal("balamount")));
        assertEquals(0, new BigDecimal(-2).compareTo(deliveries(ret, 0).get(0).getBigDecimal("deliversaleqty")));
        assertEquals(0, new BigDecimal(-5600).compareTo(ret.getBigDecimal("receivableamount")));
        // a new bill, neither paid nor settled
        assertTrue(ret.getDynamicObjectCollection("finentity").isEmpty());
        assertEquals(0, BigDecimal.ZERO.compareTo(ret.getBigDecimal("totalrealamount")));
        assertEquals("", ret.getString("salestatus"));
    }

    @Test
    void aWholeOrderChangeIsPushedAndSubmittedUnsettledSoItMayBeWithdrawn() {
        // changeitemtype "1" is passed as the change options; whole true selects every line of the
        // paid order.
        JSONObject result = SaleOrderDBHelper.addSaleChange(paidOrder(),
                JSONObject.parseObject("{\"changeitemtype\":\"1\"}"), true, null);
        assertEquals(true, result.get("success"), result.getString("error"));
        long id = (Long) result.get("billId");
        assertEquals("B", bill("ocpos_salechange", id).getString("billstatus"));
        // The change is submitted unsettled, so withdrawal succeeds right away.
        assertEquals(true, SaleOrderDBHelper.unSubmitSaleChange(id).get("success"));
        // the pushed row is the change's return row; the sale row mirrors it
        DynamicObject change = bill("ocpos_salechange", id);
        SaleOrderPushHelper.pushChangeBillCreateNewGoodsEntity(change, JSONObject.parseObject("{\"changeitemtype\":\"1\"}"));
        DynamicObjectCollection rows = change.getDynamicObjectCollection("goodsentryentity");
        assertEquals("0", rows.get(0).getString("saleoption"));
        assertEquals("1", rows.get(1).getString("saleoption"));
        // Run on the withdrawn change, the push adds a sale row (saleoption 1) after the pushed
        // return row (saleoption 0), with a positive 5600 against the paid amount.
        assertEquals(0, new BigDecimal(5600).compareTo(rows.get(1).getBigDecimal("balamount")));
    }

    @Test
    void aReturnOrChangeWithoutGoodsIsRefused() {
        // An empty entry list for a partial return, or a null one for a change, is refused with a
        // no-goods message, even with null options.
        assertEquals("退款失败，原因：未选择商品。", SaleOrderDBHelper.addSaleReturn(order(500L), null, false, new ArrayList<>()).getString("error"));
        assertEquals("换货失败，原因：未选择商品。", SaleOrderDBHelper.addSaleChange(order(500L), null, false, null).getString("error"));
    }
}
