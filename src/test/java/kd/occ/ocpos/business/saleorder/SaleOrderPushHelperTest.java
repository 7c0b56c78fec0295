/*
 * Exercises SaleOrderPushHelper on bills loaded from bills.json into DataStore. It covers pushing
 * audited sale orders and change bills on to retail, order, sale-order and return bills, and
 * pushing and submitting returns or changes from counter lines. It also covers copying a change
 * bill's payments to the bills it made, building mirrored change rows, and renumbering gift,
 * ticket and point rows after a push or merge. Most tests re-read rows from DataStore after the
 * call, so they check what was saved. The last test chains a push with VisualiZationHelper's
 * status update to show statuses flowing back to the change bill.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.business.inventory.VisualiZationHelper;

/**
 * Sale order 300 (SO-1: row 310 sold with deliveries 311 and 312, row 320 a gift; retail bill 800 and
 * order bill 850 are there before), change bill 500 (CH-1: row 510 taken back, 30 to pay, payments 50 and
 * -20) that made sale order 301 and return 400.
 */
class SaleOrderPushHelperTest extends StoreTest {

    /**
     * Delivery status ids; they are compared with deliverystatus_id values and used to look up
     * ococic_deliverstatus records.
     */
    private static final long WAIT = 1026065142993238016L;

    private static final long SIGNED = 1026079657449208832L;

    private static final long RETURNED = 1026080127278495744L;

    @BeforeEach
    void loadBills() {
        load("saleorder/push/bills.json");
    }

    /**
     * Reads the order again on every call, so a test sees what a push stored rather than an
     * earlier in-memory copy.
     */
    private static DynamicObject order() {
        return DataStore.find("ocpos_saleorder", 300L);
    }

    /**
     * compareTo ignores scale, so "-1" matches -1.00, where assertEquals on BigDecimal would not.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    // --- pushes when a bill is audited

    @Test
    void auditedSaleOrderPushesAnAuditedRetailBill() {
        JSONObject result = SaleOrderPushHelper.billAutoPushSaleOrderAudit(order(), "ocpos_saleorder");
        assertEquals("true", result.getString("status"), result.getString("msg"));
        // Index 1 is the newly pushed retail bill, since bill 800 was already there. The order
        // bill count stays at the existing 850 because no row is booked.
        assertEquals("C", DataStore.rows("ocococ_retailbill").get(1).getString("billstatus"));
        assertEquals(1, DataStore.rows("ocococ_orderbill").size());
    }

    @Test
    void saleOrderWithBookedAndSoldRowsPushesBothBills() {
        DynamicObject order = order();
        // With only the first row booked, the merge type is "2" and both bills are pushed: two of
        // each, counting the existing ones.
        order.getDynamicObjectCollection("goodsentryentity").get(0).set("isbook", true);
        assertEquals("2", SaleOrderPushHelper.getMergeBillType(order));
        JSONObject result = SaleOrderPushHelper.billAutoPushSaleOrderAudit(order, "ocpos_saleorder");
        assertEquals("true", result.getString("status"), result.getString("msg"));
        assertEquals(2, DataStore.rows("ocococ_retailbill").size());
        assertEquals(2, DataStore.rows("ocococ_orderbill").size());
    }

    @Test
    void mergeTypeFollowsTheBookedRows() {
        DynamicObject order = order();
        // "1" while no row is booked, "0" once every row is; the mixed case gives "2", as the test
        // above shows.
        assertEquals("1", SaleOrderPushHelper.getMergeBillType(order));
        order.getDynamicObjectCollection("goodsentryentity").forEach(row -> row.set("isbook", true));
        assertEquals("0", SaleOrderPushHelper.getMergeBillType(order));
    }

    private static List<String> saleOptions(DynamicObject bill) {
        List<String> options = new ArrayList<>();
        bill.getDynamicObjectCollection("goodsentryentity").forEach(row -> options.add(row.getString("saleoption")));
        return options;
    }

    @Test
    void auditedChangeBillPushesAnAuditedSaleOrderOfItsSaleRowsAndReturnOfItsReturnRows() {
        DynamicObject change = DataStore.find("ocpos_salechange", 500L);
        // The extra row with saleoption "1" gives the change a sale row to push; it is saved so
        // the stored bill holds it too.
        change.getDynamicObjectCollection("goodsentryentity").addNew().set("saleoption", "1");
        DataStore.save(change);
        JSONObject result = SaleOrderPushHelper.billAutoPushSaleOrderAudit(change, "ocpos_salechange");
        assertEquals("true", result.getString("status"), result.getString("msg"));
        // Index 2 follows orders 300 and 301 from the data; return index 1 follows return 400.
        DynamicObject order = DataStore.rows("ocpos_saleorder").get(2);
        DynamicObject back = DataStore.rows("ocpos_saleorder_return").get(1);
        assertEquals("C", order.getString("billstatus"));
        assertEquals(Collections.singletonList("1"), saleOptions(order));
        assertEquals("CH-1", back.getString("sourcebillno"));
        assertEquals("C", back.getString("billstatus"));
        assertEquals(Collections.singletonList("0"), saleOptions(back));
    }

    @Test
    void failedOrUnknownPushesAreReported() {
        DynamicObject order = order();
        // Bill type 1004 is refused with a fixed message; next, an entity key the helper has no
        // branch for yields a message naming that key.
        order.set("basebilltype", 1004L);
        DataStore.save(order);
        JSONObject result = SaleOrderPushHelper.billAutoPushSaleOrderAudit(order, "ocpos_saleorder");
        assertEquals("false", result.getString("status"));
        assertEquals("门店导购单不用下推", result.getString("msg"));
        result = SaleOrderPushHelper.billAutoPushSaleOrderAudit(order, "ocpos_store");
        assertEquals("false", result.getString("status"));
        assertEquals("单据标识：ocpos_store自动下推并审核功能未实现。", result.getString("msg"));
    }

    // --- returns and changes asked for at the counter

    private static Map<String, Object> line(long entryId, long deliveryId, String changeQty) {
        // Builds one counter line in the shape the helper reads. It holds the source entry id, the
        // delivery row id under subentryid, bill type 1001, and a signed change quantity, which is
        // negative for a return.
        Map<String, Object> line = new HashMap<>();
        line.put("entryid", entryId);
        line.put("subentryid", deliveryId);
        line.put("basebilltypeid", 1001L);
        line.put("changeqty", new BigDecimal(changeQty));
        return line;
    }

    private static JSONObject pushReturn(List<Map<String, Object>> lines) {
        // false means only the given lines are pushed; the call further down passes true with null
        // lines to push the whole bill.
        return SaleOrderPushHelper.autoPushAndSubmit(order(), false, lines, new JSONObject(), "ocpos_saleorder_return");
    }

    @Test
    void returnOfTheChosenDeliveryIsSavedAndSubmitted() {
        JSONObject result = pushReturn(Collections.singletonList(line(310L, 311L, "-1")));
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(Boolean.TRUE, result.get("isSubmit"));
        // On success the error is an empty string rather than missing.
        assertEquals("", result.getString("error"));
        DynamicObject bill = DataStore.find("ocpos_saleorder_return", result.get("billId"));
        // Status "B" shows the bill was saved and submitted but not audited.
        assertEquals("B", bill.getString("billstatus"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("goodsentryentity");
        assertEquals(1, rows.size());
        assertEquals(311L, rows.get(0).getDynamicObjectCollection("salesorderdelivery").get(0).getLong("srcdeliveryentryid"));
        assertEquals(1, rows.get(0).getDynamicObjectCollection("salesorderdelivery").size());
        // the return takes the drawn quantities, the change likewise
        assertAmount("-1", rows.get(0).getBigDecimal("saleqty"));
        assertAmount("-1", rows.get(0).getDynamicObjectCollection("salesorderdelivery").get(0).getBigDecimal("deliversaleqty"));
        result = SaleOrderPushHelper.autoPushAndSubmit(order(), false, Collections.singletonList(line(310L, 312L, "-1")),
                new JSONObject(), "ocpos_salechange");
        DynamicObject change = DataStore.find("ocpos_salechange", result.get("billId")).getDynamicObjectCollection("goodsentryentity").get(0);
        assertAmount("-1", change.getBigDecimal("saleqty"));
        assertAmount("-1", change.getDynamicObjectCollection("salesorderdelivery").get(0).getBigDecimal("deliversaleqty"));
        // what was drawn for the push is cleared afterwards: a whole-bill push takes the lines as they are
        assertAmount("0", order().getDynamicObjectCollection("goodsentryentity").get(0).getBigDecimal("drawqty"));
        // The two single-unit pushes above do not reduce this one: row 310 comes out at -3.
        result = SaleOrderPushHelper.autoPushAndSubmit(order(), true, null, new JSONObject(), "ocpos_saleorder_return");
        assertAmount("-3", DataStore.find("ocpos_saleorder_return", result.get("billId"))
                .getDynamicObjectCollection("goodsentryentity").get(0).getBigDecimal("saleqty"));
    }

    @Test
    void returnWithoutGoodsOrOfMissingRowsFails() {
        // An empty line list fails before anything is saved.
        JSONObject result = pushReturn(Collections.emptyList());
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("未选择商品。", result.getString("error"));
        result = pushReturn(Collections.singletonList(line(399L, 0L, "-1")));
        assertEquals(Boolean.FALSE, result.get("success"));
        // A failed save reports billId 0 and an error naming the source bill number and the
        // missing row.
        assertEquals(0L, result.get("billId"));
        assertEquals("保存失败:源单SO-1的分录行399不存在。", result.getString("error"));
    }

    @Test
    void changeBillPaymentGoesToTheSaleOrderAndReturnItMade() {
        // Change 500 owes 30 and has payments 50 and -20. Sale order 301 gets settlement 27 for 30
        // first, then the 50, so its total is 30 + 50 = 80. Return 400 gets -30 and a total of
        // -50.
        SaleOrderPushHelper.updateChangeBillTargartFinEntity(DataStore.find("ocpos_salechange", 500L));
        DynamicObject order = DataStore.find("ocpos_saleorder", 301L);
        DynamicObjectCollection payments = order.getDynamicObjectCollection("finentity");
        assertEquals(2, payments.size());
        assertEquals(27L, payments.get(0).getLong("setllementid_id"));
        assertAmount("30", payments.get(0).getBigDecimal("settleamount"));
        assertAmount("50", payments.get(1).getBigDecimal("settleamount"));
        assertAmount("80", order.getBigDecimal("totalrealamount"));
        assertEquals("S", order.getString("salestatus"));
        DynamicObject back = DataStore.find("ocpos_saleorder_return", 400L);
        assertAmount("-30", back.getDynamicObjectCollection("finentity").get(0).getBigDecimal("settleamount"));
        assertAmount("-50", back.getBigDecimal("totalrealamount"));
        // Gift rows of the return get gift return type "B".
        assertEquals("B", back.getDynamicObjectCollection("goodsendentity").get(0).getString("giftrettype"));
        List<DynamicObject> flows = DataStore.rows("ocdbd_paymentflow");
        // The two payment flows written are marked "1" and then "0".
        assertEquals("1", flows.get(0).getString("payoption"));
        assertEquals("0", flows.get(1).getString("payoption"));
    }

    @Test
    void changeRowsAreMirroredAsSaleRowsWithTheirDeliveryAndExpress() {
        DynamicObject change = DataStore.find("ocpos_salechange", 500L);
        // The parameters arrive as JSON: change type "1", make-up mode, order source, self-pickup
        // flag false, express number "SF1" and comment "x".
        SaleOrderPushHelper.pushChangeBillCreateNewGoodsEntity(change, JSONObject.parseObject("{\"changeitemtype\":\"1\","
                + "\"makeupbalancemode\":\"1\",\"ordersource\":\"D\",\"isselfpickup\":false,\"expressno\":\"SF1\",\"comment\":\"x\"}"));
        DynamicObjectCollection rows = change.getDynamicObjectCollection("goodsentryentity");
        assertEquals("1", change.getString("changeitemtype"));
        // Row 510, which was taken back, gets a delivery row: express SF1, marked for delivery
        // because self-pickup is false, comment "cx", stock type 63 and status RETURNED.
        DynamicObject back = rows.get(0).getDynamicObjectCollection("salesorderdelivery").get(0);
        assertEquals("SF1", back.getString("expressno"));
        assertTrue(back.getBoolean("deliverisdelivery"));
        assertEquals("cx", back.getString("comment"));
        assertEquals(63L, back.getLong("deliverystocktype"));
        assertEquals(RETURNED, back.getLong("deliverystatus_id"));
        // The mirrored sale row at index 1 sells 2, all 2 available to return, with stock type 64
        // and status WAIT.
        assertEquals("1", rows.get(1).getString("saleoption"));
        assertAmount("2", rows.get(1).getBigDecimal("saleqty"));
        DynamicObject sold = rows.get(1).getDynamicObjectCollection("salesorderdelivery").get(0);
        assertAmount("2", sold.getBigDecimal("deliveryavareturnqty"));
        assertEquals(64L, sold.getLong("deliverystocktype"));
        assertEquals(WAIT, sold.getLong("deliverystatus_id"));
    }

    @Test
    void otherChangeTypesAddOneBlankSaleRow() {
        DynamicObject change = DataStore.find("ocpos_salechange", 500L);
        // Any other change type adds one sale row with quantity 0 after row 510, making two rows.
        SaleOrderPushHelper.pushChangeBillCreateNewGoodsEntity(change, JSONObject.parseObject("{\"changeitemtype\":\"2\"}"));
        DynamicObject row = change.getDynamicObjectCollection("goodsentryentity").get(1);
        assertEquals("1", row.getString("saleoption"));
        assertAmount("0", row.getBigDecimal("saleqty"));
        assertEquals(2, change.getDynamicObjectCollection("goodsentryentity").size());
    }

    // --- goods numbers of gifts, tickets and points after a push or a merge

    private static DynamicObject pushedReturn(long billTypeId) {
        // Builds an unsaved return of the given bill type with original goods numbers. Sold row 1
        // was originally 3. Its promotion points at original goods 4 and was executed on "3,5".
        // Gift row 2 was originally 4. Two gift-send rows both come from original send 7 on goods
        // "3", and one point row is on goods "5,3".
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder_return");
        bill.set("basebilltype", billTypeId);
        DynamicObject sold = bill.getDynamicObjectCollection("goodsentryentity").addNew();
        sold.set("seq", 1);
        sold.set("inisrcseq", 3);
        DynamicObject promote = sold.getDynamicObjectCollection("salesorderpromote").addNew();
        promote.set("srcpromotegoodsseq", "4");
        promote.set("iniexegoodsseq", "3,5");
        DynamicObject gift = bill.getDynamicObjectCollection("goodsentryentity").addNew();
        gift.set("seq", 2);
        gift.set("inisrcseq", 4);
        gift.set("ispresent", true);
        gift.set("gifttype", "3");
        for (int i = 0; i < 2; i++) {
            DynamicObject send = bill.getDynamicObjectCollection("goodsendentity").addNew();
            send.set("seq", i + 1);
            send.set("inisendseq", 7);
            send.set("inisendgoodsseq", "3");
        }
        bill.getDynamicObjectCollection("sendintegralentity").addNew().set("inipointgoodsseq", "5,3");
        return bill;
    }

    @Test
    void pushedRowsReferToTheNewGoodsSeqs() {
        DynamicObject bill = pushedReturn(1010L);
        SaleOrderPushHelper.afterPushUpdateSendTicketPointEntitys(bill, bill.getDynamicObjectCollection("goodsentryentity"));
        DynamicObject promote = bill.getDynamicObjectCollection("goodsentryentity").get(0)
                .getDynamicObjectCollection("salesorderpromote").get(0);
        // "3,5" becomes "1" because 3 maps to row 1 and 5 has no row in the bill. Promotion goods
        // 4 maps to row 2.
        assertEquals("1", promote.getString("exegoodsseq"));
        assertEquals(2, promote.getInt("promotegoodsseq"));
        // the second gift row of the same original gift is dropped
        assertEquals(1, bill.getDynamicObjectCollection("goodsendentity").size());
        assertEquals("1", bill.getDynamicObjectCollection("goodsendentity").get(0).getString("sendgoodsseq"));
        // Point goods "5,3" likewise keeps only 3, renumbered to "1".
        assertEquals("1", bill.getDynamicObjectCollection("sendintegralentity").get(0).getString("insgoodsseq"));
    }

    @Test
    void guideBillsAreNotRenumbered() {
        // For bill type 1002 nothing is renumbered: both send rows stay and the point row's goods
        // seq stays empty.
        DynamicObject bill = pushedReturn(1002L);
        SaleOrderPushHelper.afterPushUpdateSendTicketPointEntitys(bill, bill.getDynamicObjectCollection("goodsentryentity"));
        assertEquals(2, bill.getDynamicObjectCollection("goodsendentity").size());
        assertEquals("", bill.getDynamicObjectCollection("sendintegralentity").get(0).getString("insgoodsseq"));
    }

    @Test
    void mergedGuideBillRenumbersEachSourceBillsGiftsAndDropsItsSources() {
        // Merges two source bills, X and Y, each with a sold row and a gift row, giving goods rows
        // 1 to 4. Each source's send and ticket rows refer to its own goods "1". That maps to row
        // 1 for X and row 3 for Y, as the assertions show.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");
        bill.set("basebilltype", 1002L);
        bill.set("sourcebillid", 300L);
        for (String source : new String[]{"X", "Y"}) {
            DynamicObject sold = bill.getDynamicObjectCollection("goodsentryentity").addNew();
            sold.set("entrysrcbillno", source);
            sold.set("srcseq", 1);
            DynamicObject gift = bill.getDynamicObjectCollection("goodsentryentity").addNew();
            gift.set("entrysrcbillno", source);
            gift.set("ispresent", true);
            bill.getDynamicObjectCollection("goodsendentity").addNew().set("inisendgoodsseq", "1");
            bill.getDynamicObjectCollection("ticketsendentity").addNew().set("initicketgoodsseq", "1");
        }
        SaleOrderPushHelper.mergeSendTicketPointEntitys(bill);
        DynamicObjectCollection sends = bill.getDynamicObjectCollection("goodsendentity");
        assertEquals("1", sends.get(0).getString("sendgoodsseq"));
        assertEquals("3", sends.get(1).getString("sendgoodsseq"));
        assertEquals("3", bill.getDynamicObjectCollection("ticketsendentity").get(1).getString("goodsseq"));
        assertEquals(2, bill.getDynamicObjectCollection("goodsentryentity").get(3).getInt("promoteseq"));
        // After the merge the source bill id, the rows' srcseq and the initial goods numbers are
        // cleared.
        assertEquals(0L, bill.getLong("sourcebillid"));
        assertEquals(0, bill.getDynamicObjectCollection("goodsentryentity").get(2).getInt("srcseq"));
        assertEquals("", sends.get(1).getString("inisendgoodsseq"));
    }

    private static List<Object> deliveryIds(DynamicObject bill) {
        // Collects the pk of every delivery row, in goods-row order, as VisualiZationHelper takes
        // them.
        List<Object> ids = new ArrayList<>();
        bill.getDynamicObjectCollection("goodsentryentity")
                .forEach(row -> row.getDynamicObjectCollection("salesorderdelivery").forEach(d -> ids.add(d.getPkValue())));
        return ids;
    }

    @Test
    void saleOrderAndReturnPushedFromAnUnsettledChangePassTheirStatusesBackAndAreNotPushedOn() {
        DynamicObject change = DataStore.find("ocpos_salechange", 500L);
        // A receivable of 10 on an unsettled change keeps the bills it pushes from going on; the
        // added sale row waits in WAIT status.
        change.set("receivableamount", BigDecimal.TEN);
        DynamicObject sold = change.getDynamicObjectCollection("goodsentryentity").addNew();
        sold.set("saleoption", "1");
        sold.getDynamicObjectCollection("salesorderdelivery").addNew().set("deliverystatus", WAIT);
        DataStore.save(change);
        SaleOrderPushHelper.billAutoPushSaleOrderAudit(change, "ocpos_salechange");
        DynamicObject order = DataStore.rows("ocpos_saleorder").get(2);
        DynamicObject back = DataStore.rows("ocpos_saleorder_return").get(1);
        // the order's rows signed, as the step before has them
        order.getDynamicObjectCollection("goodsentryentity").forEach(row ->
                row.getDynamicObjectCollection("salesorderdelivery").forEach(d -> d.set("deliverystatus", SIGNED)));
        DataStore.save(order);
        // Passing the signed and returned status records with each pushed bill's delivery ids
        // updates those bills and, through them, the change bill re-read below.
        VisualiZationHelper.updateSaleOrderStatusAndChange(DataStore.find("ococic_deliverstatus", SIGNED),
                deliveryIds(order), "ocpos_saleorder");
        VisualiZationHelper.updateSaleOrderStatusAndChange(DataStore.find("ococic_deliverstatus", RETURNED),
                deliveryIds(back), "ocpos_saleorder_return");
        change = DataStore.find("ocpos_salechange", 500L);
        assertEquals("D", change.getString("orderstatus"));
        DynamicObjectCollection rows = change.getDynamicObjectCollection("goodsentryentity");
        assertEquals(RETURNED, rows.get(0).getDynamicObjectCollection("salesorderdelivery").get(0).getLong("deliverystatus_id"));
        assertEquals(SIGNED, rows.get(1).getDynamicObjectCollection("salesorderdelivery").get(0).getLong("deliverystatus_id"));
        String held = "零售换货 CH-1：应收金额 > 0、未结算，不生成零售单、预订单";
        // Both pushed bills get the same refusal text naming change CH-1, so neither is pushed on
        // to retail or order bills.
        assertEquals(held, SaleOrderPushHelper.checkSaleOrderAllowPushOcocBill(
                DataStore.find("ocpos_saleorder_return", back.getPkValue())));
        assertEquals(held, SaleOrderPushHelper.checkSaleOrderAllowPushOcocBill(
                DataStore.find("ocpos_saleorder", order.getPkValue())));
    }
}
