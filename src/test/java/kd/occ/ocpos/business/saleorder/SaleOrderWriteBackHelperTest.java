/*
 * Exercises SaleOrderWriteBackHelper, which writes values from a sale order, its returns, changes
 * and converted sales back onto related bills. It writes delivery and sign statuses along sale
 * order 300, retail bill 800 and delivery order 900; it derives the order status; it updates
 * returned, resold and gift quantities and final amounts on source rows; and it shares returned
 * gift amounts over goods rows. Bills are reloaded before every test. The helpers order(), row()
 * and delivery() read a fresh copy from DataStore, so most assertions see only what the helper
 * saved, not the object that was passed in.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Sale order 300 (SO-1): row 310 (seq 1, 20 receivable, sold through retail row 810) delivered by 311 (2,
 * serial 950, on retail delivery 811 and delivery order row 910) and 312 (1); gift row 320 (seq 2, one still
 * to return) delivered by 321 and given for goods 1 at 9.995 by gift row 330; credit pay 100 with 60 settled.
 * Sale order 301 was converted from it (one of three pieces of goods 1).
 */
class SaleOrderWriteBackHelperTest extends StoreTest {

    /**
     * Ids of ococic_deliverstatus records, loaded through status(). Deliveries the helper leaves
     * alone keep WAIT in the bills resource.
     */
    private static final long WAIT = 1026065142993238016L;

    /**
     * Given to the deliveries of a row marked isbook, and passed on to the deposit delivery of
     * that row's order bill.
     */
    private static final long BOOKED = 1112809419290298368L;

    /**
     * Set on signed deliveries. A self-pickup delivery gets it when the order source is not "D".
     */
    private static final long SIGNED = 1026079657449208832L;

    /**
     * On its own in orderStatusOf this status leaves the order's own status unchanged.
     */
    private static final long RETURNED = 1026080127278495744L;

    /**
     * Delivery 311 gets this once both of its two units have gone to sales; the partly resold 312
     * gets a different id.
     */
    private static final long RESELL = 1255632633941997568L;

    @BeforeEach
    void loadBills() {
        load("saleorder/push/bills.json");
    }

    /**
     * Reloads every call, so changes made to an earlier copy without saving are not seen.
     */
    private static DynamicObject order() {
        return DataStore.find("ocpos_saleorder", 300L);
    }

    /**
     * Indexes are zero-based. Row 0 is goods row 310 (seq 1) and row 1 is gift row 320 (seq 2).
     */
    private static DynamicObject row(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("goodsentryentity").get(row);
    }

    /**
     * delivery(order, 0, 0) is 311, delivery(order, 0, 1) is 312 and delivery(order, 1, 0) is 321.
     */
    private static DynamicObject delivery(DynamicObject bill, int row, int delivery) {
        return row(bill, row).getDynamicObjectCollection("salesorderdelivery").get(delivery);
    }

    /**
     * The first delivery of the first row of retail bill 800, which is delivery 811, the copy of
     * sale delivery 311.
     */
    private static DynamicObject retailDelivery() {
        return DataStore.find("ocococ_retailbill", 800L).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("ribilldelivery").get(0);
    }

    private static DynamicObject status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ococic_deliverstatus");
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "10" matches 10.00 and "-2" matches -2.000.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    // --- delivery statuses along the sale order, its retail bill and delivery order

    @Test
    void signedDeliveryIsWrittenToTheRetailBillAndDeliveryOrder() {
        // Keys are delivery entry ids. Only 311 is named, so 312 must keep its status.
        Map<Long, DynamicObject> statuses = new HashMap<>();
        statuses.put(311L, status(SIGNED));
        SaleOrderWriteBackHelper.updateSaleOrderAndOtherDeliveryStatus(order(), statuses, null);
        DynamicObject order = order();
        assertEquals(SIGNED, delivery(order, 0, 0).getLong("deliverystatus"));
        assertEquals("D", delivery(order, 0, 0).getString("signstatus"));
        assertNotNull(delivery(order, 0, 0).getDate("receivedate"));
        assertEquals(WAIT, delivery(order, 0, 1).getLong("deliverystatus"));
        // signed and waiting rows make a part delivered order
        assertEquals("C", order.getString("orderstatus"));
        assertEquals(SIGNED, retailDelivery().getLong("deliverystatus"));
        assertEquals("D", retailDelivery().getString("signstatus"));
        assertEquals("C", DataStore.find("ocococ_retailbill", 800L).getString("orderstatus"));
        // Row 910 of the delivery order is linked to retail delivery 811. Its header status and
        // sign status follow the row.
        DynamicObject deliveryOrder = DataStore.find("ocococ_deliveryorder", 900L);
        assertEquals(SIGNED, deliveryOrder.getDynamicObjectCollection("entryentity").get(0).getLong("deliverystatus"));
        assertEquals(SIGNED, deliveryOrder.getLong("deliveryallstatus"));
        assertEquals("D", deliveryOrder.getString("signallstatus"));
    }

    @Test
    void statusesAreDerivedFromBookingAndPickup() {
        DynamicObject order = order();
        row(order, 0).set("isbook", true);
        // lastbillid points row 310 at order bill 850, where the booked status must also land.
        row(order, 0).set("lastbillid", 850L);
        delivery(order, 1, 0).set("isselfpickup", true);
        // Marks delivery 321 as self-pickup. The deliverymode value is used only as it stands.
        delivery(order, 1, 0).set("deliverymode", 926601071999218688L);
        // The one-argument overload works out each status from the order's own rows, with no map.
        SaleOrderWriteBackHelper.updateSaleOrderAndOtherDeliveryStatus(order);
        order = order();
        assertEquals(BOOKED, delivery(order, 0, 1).getLong("deliverystatus"));
        // The booked status reaches the deposit delivery on the first row of order bill 850.
        assertEquals(BOOKED, DataStore.find("ocococ_orderbill", 850L).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("depositdelivery").get(0).getLong("deliverystatus"));
        assertEquals(SIGNED, delivery(order, 1, 0).getLong("deliverystatus"));
        assertEquals("D", delivery(order, 1, 0).getString("signstatus"));
        // The same self-pickup delivery with order source "D" stays WAIT, so the derivation
        // depends on the source. Here only the in-memory copy is changed before the call.
        order.set("ordersource", "D");
        SaleOrderWriteBackHelper.updateSaleOrderAndOtherDeliveryStatus(order);
        assertEquals(WAIT, delivery(order(), 1, 0).getLong("deliverystatus"));
    }

    /**
     * Builds an unsaved bill whose status is "X". It has a taken-back first row with a WAIT
     * delivery, and a second row holding one delivery per given status id.
     */
    private static String orderStatusOf(long... statusIds) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");
        // "X" only shows whether the derived status leaves the bill's own value in place.
        bill.set("orderstatus", "X");
        DynamicObject takenBack = bill.getDynamicObjectCollection("goodsentryentity").addNew();
        // Marked taken back (saleoption "0"). Its WAIT delivery must be ignored, or every case
        // would see a waiting row.
        takenBack.set("saleoption", "0");
        takenBack.getDynamicObjectCollection("salesorderdelivery").addNew().set("deliverystatus", status(WAIT));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("goodsentryentity").addNew()
                .getDynamicObjectCollection("salesorderdelivery");
        for (long statusId : statusIds) {
            // The status objects carry only an id, so the order status is judged by the ids alone.
            DynamicObject status = BusinessDataServiceHelper.newDynamicObject("ococic_deliverstatus");
            status.set("id", statusId);
            rows.addNew().set("deliverystatus", status);
        }
        return SaleOrderWriteBackHelper.getSaleOrderOrderStatus(bill);
    }

    @Test
    void orderStatusIsTakenFromTheFirstGroupOfDeliveryStatuses() {
        // BOOKED alone gives "A". Adding a WAIT delivery gives "C", the same part-delivered code
        // as signed plus waiting in the first test.
        assertEquals("A", orderStatusOf(BOOKED));
        assertEquals("C", orderStatusOf(WAIT, BOOKED));
        // SIGNED gives "B" or "E" depending on the status beside it, and "D" when it stands alone.
        assertEquals("B", orderStatusOf(1026078976696892416L, SIGNED));
        assertEquals("E", orderStatusOf(1052882173696474112L, SIGNED));
        assertEquals("D", orderStatusOf(SIGNED));
        // SIGNED followed by this id gives "B", while the id alone gives "D". The mix of statuses
        // decides, not each status by itself.
        assertEquals("B", orderStatusOf(SIGNED, 1078251594119816192L));
        assertEquals("D", orderStatusOf(1078251594119816192L));
        // rows taken back do not count, and other statuses keep the order's own
        assertEquals("X", orderStatusOf(RETURNED));
    }

    @Test
    void convertedSaleTakesUpItsExpectedFinalAndResellsTheSourceDeliveries() {
        DynamicObject order = order();
        // All 2 units of 311 and half of the one unit of 312 are marked as sold on. The order is
        // saved so the helper sees these quantities.
        delivery(order, 0, 0).set("deliverytosalesqty", new BigDecimal("2"));
        delivery(order, 0, 1).set("deliverytosalesqty", new BigDecimal("0.5"));
        DataStore.save(order);
        DynamicObject converted = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");
        // An unsaved converted sale (biztype "C") whose source bill is order 300.
        converted.set("biztype", "C");
        converted.set("sourcebillid", 300L);
        DynamicObject row = converted.getDynamicObjectCollection("goodsentryentity").addNew();
        // 30 received plus 70 not received: after the call the full 100 must count as received.
        row.set("receexpectfinalamount", new BigDecimal("30"));
        row.set("noreceexpectfinalamount", new BigDecimal("70"));
        SaleOrderWriteBackHelper.updateSaleCvtDeliveryStatus(converted, new HashMap<>());
        assertAmount("100", row.getBigDecimal("receexpectfinalamount"));
        assertAmount("0", row.getBigDecimal("noreceexpectfinalamount"));
        // 311 was wholly resold and gets RESELL. 312 was resold in part and gets another status.
        // Gift delivery 321 had nothing resold and stays WAIT.
        assertEquals(RESELL, delivery(order(), 0, 0).getLong("deliverystatus"));
        assertEquals(1255632844445726720L, delivery(order(), 0, 1).getLong("deliverystatus"));
        assertEquals(WAIT, delivery(order(), 1, 0).getLong("deliverystatus"));
    }

    @Test
    void changeDeliveriesTakeTheGivenStatus() {
        // Only delivery 511 of sale change 500 is listed, and it takes RETURNED, which is then
        // saved.
        SaleOrderWriteBackHelper.updateSaleChangeDeliveryStatus(DataStore.find("ocpos_salechange", 500L),
                Collections.singletonList(511L), status(RETURNED));
        assertEquals(RETURNED, delivery(DataStore.find("ocpos_salechange", 500L), 0, 0).getLong("deliverystatus"));
    }

    @Test
    void deliveryOrderStatusGoesBackThroughTheRetailBillToTheSaleOrder() {
        // Signing row 910 goes back through retail delivery 811 to sale delivery 311. Both orders
        // become "C" because 312 is still waiting.
        SaleOrderWriteBackHelper.updateDeliveryOrderAndOtherDeliveryStatus(DataStore.find("ocococ_deliveryorder", 900L),
                Collections.singletonList(910L), status(SIGNED));
        DynamicObject deliveryOrder = DataStore.find("ocococ_deliveryorder", 900L);
        assertEquals(SIGNED, deliveryOrder.getLong("deliveryallstatus"));
        assertEquals("D", deliveryOrder.getDynamicObjectCollection("entryentity").get(0).getString("signstatus"));
        assertEquals(SIGNED, retailDelivery().getLong("deliverystatus"));
        assertEquals(SIGNED, delivery(order(), 0, 0).getLong("deliverystatus"));
        assertEquals("D", delivery(order(), 0, 0).getString("signstatus"));
        assertEquals("C", order().getString("orderstatus"));
        assertEquals("C", DataStore.find("ocococ_retailbill", 800L).getString("orderstatus"));
    }

    @Test
    void orderStatusIsSetOnTheOrderAndItsRetailBill() {
        // With a null second argument the status "B" is still written to the order and to retail
        // bill 800.
        SaleOrderWriteBackHelper.updateSaleOrderAndOtherOrderStatus(order(), null, "B");
        assertEquals("B", order().getString("orderstatus"));
        assertEquals("B", DataStore.find("ocococ_retailbill", 800L).getString("orderstatus"));
    }

    @Test
    void signingADeliverySignsItsRowsOnTheRetailBillAndDeliveryOrder() {
        // delivery 312 is on retail delivery 812, shipped as row 911 of delivery order 900
        DataStore.loadJson("""
                {"ocococ_retailbill": [{"id": 800, "entryentity": [{"id": 810, "ribilldelivery": [{"id": 811,
                    "srcdeliveryentryid": 311, "lastbillid": 900}, {"id": 812, "srcdeliveryentryid": 312, "lastbillid": 900}]}]}],
                 "ocococ_deliveryorder": [{"id": 900, "entryentity": [{"id": 910, "srcbillentryid": 811},
                    {"id": 911, "srcbillentryid": 812}]}]}""");
        // Signing 311 signs only its linked retail delivery 811 and delivery order row 910. 312,
        // 812 and 911 stay unsigned.
        SaleOrderWriteBackHelper.updateSaleOrderAndOtherSignStatus(order(), Collections.singletonList(311L), "D");
        assertEquals("D", delivery(order(), 0, 0).getString("signstatus"));
        assertEquals("", delivery(order(), 0, 1).getString("signstatus"));
        assertEquals("D", retailDelivery().getString("signstatus"));
        DynamicObjectCollection retailRows = DataStore.find("ocococ_retailbill", 800L).getDynamicObjectCollection("entryentity")
                .get(0).getDynamicObjectCollection("ribilldelivery");
        assertEquals("", retailRows.get(1).getString("signstatus"));
        DynamicObject deliveryOrder = DataStore.find("ocococ_deliveryorder", 900L);
        assertEquals("D", deliveryOrder.getDynamicObjectCollection("entryentity").get(0).getString("signstatus"));
        assertEquals("", deliveryOrder.getDynamicObjectCollection("entryentity").get(1).getString("signstatus"));
        // The header sign status stays empty while row 911 is unsigned. It becomes "D" only once
        // the second call signs 312 and so 911.
        assertEquals("", deliveryOrder.getString("signallstatus"));
        SaleOrderWriteBackHelper.updateSaleOrderAndOtherSignStatus(order(), Collections.singletonList(312L), "D");
        assertEquals("D", DataStore.find("ocococ_deliveryorder", 900L).getString("signallstatus"));
    }

    @Test
    void serialNumbersOfTheDeliveriesTakeTheStatus() {
        // Serial 950 is linked through delivery 311, and it takes the status passed in.
        SaleOrderWriteBackHelper.updateSnMainFile(order(), "A");
        assertEquals("A", DataStore.find("bd_snmainfile", 950L).getString("snstatus"));
    }

    // --- quantities and amounts written back to the source order

    @Test
    void eachReturnLowersWhatCanStillBeReturned() {
        // The map holds delivery id to returned quantity, with returns as negative numbers. 311
        // delivered 2, so returning 1 leaves 1 still returnable.
        SaleOrderWriteBackHelper.updateSaleOrderReturnQty(order(), Collections.singletonMap(311L, new BigDecimal("-1")));
        assertAmount("-1", delivery(order(), 0, 0).getBigDecimal("deliveryreturnqty"));
        assertAmount("1", delivery(order(), 0, 0).getBigDecimal("deliveryavareturnqty"));
        // a second return counts on top of the first; other deliveries keep theirs
        SaleOrderWriteBackHelper.updateSaleOrderReturnQty(order(), Collections.singletonMap(311L, new BigDecimal("-1")));
        // The second return adds to the first: -1 + -1 = -2, which leaves 2 - 2 = 0 returnable.
        assertAmount("-2", delivery(order(), 0, 0).getBigDecimal("deliveryreturnqty"));
        assertAmount("0", delivery(order(), 0, 0).getBigDecimal("deliveryavareturnqty"));
        assertAmount("1", delivery(order(), 0, 1).getBigDecimal("deliveryavareturnqty"));
    }

    @Test
    void quantityConvertedToSaleLowersWhatCanStillBeReturned() {
        // Delivery 312 delivered 1. Selling that 1 on leaves 0 that can still be returned.
        SaleOrderWriteBackHelper.updateSaleOrderToSaleQty(order(), Collections.singletonMap(312L, BigDecimal.ONE));
        assertAmount("1", delivery(order(), 0, 1).getBigDecimal("deliverytosalesqty"));
        assertAmount("0", delivery(order(), 0, 1).getBigDecimal("deliveryavareturnqty"));
    }

    /**
     * Builds an unsaved return with a gift row sourced from gift row 320 and a plain row sourced
     * from goods row 310. The plain row lets the tests check that only gift rows are counted.
     */
    private static DynamicObject giftReturn(String saleQty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder_return");
        DynamicObject gift = bill.getDynamicObjectCollection("goodsentryentity").addNew();
        gift.set("ispresent", true);
        gift.set("srcbillentryid", 320L);
        gift.set("saleqty", new BigDecimal(saleQty));
        bill.getDynamicObjectCollection("goodsentryentity").addNew().set("srcbillentryid", 310L);
        return bill;
    }

    @Test
    void submittedGiftReturnIsCountedOnTheSourceGiftRowAndUnsubmitTakesItBack() {
        // The last argument submits (true) or takes back (false). The second argument decides
        // where the quantity lands: with 1010 it goes to retqty, and row 320's one still-to-return
        // drops from 1 to 0.
        SaleOrderWriteBackHelper.updateSrcGiftQty(giftReturn("-1"), 1010L, true);
        assertAmount("0", row(order(), 1).getBigDecimal("mustretqty"));
        assertAmount("-1", row(order(), 1).getBigDecimal("retqty"));
        assertAmount("0", row(order(), 0).getBigDecimal("retqty"));
        SaleOrderWriteBackHelper.updateSrcGiftQty(giftReturn("-1"), 1010L, false);
        // Running the same return with false restores mustretqty 1 and retqty 0.
        assertAmount("1", row(order(), 1).getBigDecimal("mustretqty"));
        assertAmount("0", row(order(), 1).getBigDecimal("retqty"));
    }

    @Test
    void convertedSaleCountsItsGiftsAsConvertedAndChangeSaleRowsAreLeftOut() {
        // With 1006 the quantity 1 goes to tosalesqty instead of retqty.
        SaleOrderWriteBackHelper.updateSrcGiftQty(giftReturn("1"), 1006L, true);
        assertAmount("1", row(order(), 1).getBigDecimal("tosalesqty"));
        assertAmount("0", row(order(), 1).getBigDecimal("retqty"));
        DynamicObject change = giftReturn("1");
        row(change, 0).set("saleoption", "1");
        // A saleoption "1" row with 1011 changes nothing. mustretqty and tosalesqty keep the
        // values left by the previous call.
        SaleOrderWriteBackHelper.updateSrcGiftQty(change, 1011L, true);
        assertAmount("0", row(order(), 1).getBigDecimal("mustretqty"));
        assertAmount("1", row(order(), 1).getBigDecimal("tosalesqty"));
    }

    @Test
    void guideBillMarksItsSourceGiftRowsPushedDown() {
        // Only gift row 320, the source of the gift line, is marked pushed down. Goods row 310 is
        // not.
        SaleOrderWriteBackHelper.updateGuideSrcGiftQty(giftReturn("1"), true);
        assertEquals(true, row(order(), 1).getBoolean("ispushdown"));
        assertEquals(false, row(order(), 0).getBoolean("ispushdown"));
    }

    @Test
    void receivableIsAddedToTheFinalAmountOfTheRetailRow() {
        SaleOrderWriteBackHelper.updateSrcBillPushOrderFinal(order());
        // Row 310's receivable of 20 is added to retail row 810, giving 50 + 20 = 70.
        assertAmount("70", DataStore.find("ocococ_retailbill", 800L).getDynamicObjectCollection("entryentity").get(0)
                .getBigDecimal("recfinalamount"));
        DynamicObject empty = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");
        // A bill with no goods rows is rejected with a KDBizException before anything is written.
        KDBizException error = assertThrows(KDBizException.class,
                () -> SaleOrderWriteBackHelper.updateSrcBillPushOrderFinal(empty));
        assertEquals("商品明细不能为空！", error.getMessage());
    }

    @Test
    void eachRowGoesToItsOwnSourceBillPastAMissingOne() {
        DynamicObject order = order();
        row(order, 0).set("isbook", true);
        // Booked row 310 is sent to entry 860 of order bill 850 and not to the retail bill. Row
        // 320 points at bill 999, which does not exist.
        row(order, 0).set("srclastbillid", 850L);
        row(order, 0).set("srclastentryid", 860L);
        row(order, 1).set("srclastbillid", 999L);
        row(order, 1).set("srclastentryid", 1L);
        DynamicObject plain = order.getDynamicObjectCollection("goodsentryentity").addNew();
        plain.set("linereceivableamount", new BigDecimal("5"));
        plain.set("srclastbillid", 800L);
        plain.set("srclastentryid", 810L);
        // The missing bill 999 must not stop the rows after it.
        SaleOrderWriteBackHelper.updateSrcBillPushOrderFinal(order);
        assertAmount("20", DataStore.find("ocococ_orderbill", 850L).getDynamicObjectCollection("entryentity").get(0)
                .getBigDecimal("recfinalamount"));
        // Order bill 850 receives 20 from row 310. Retail row 810 receives only the new row's 5,
        // giving 50 + 5 = 55.
        assertAmount("55", DataStore.find("ocococ_retailbill", 800L).getDynamicObjectCollection("entryentity").get(0)
                .getBigDecimal("recfinalamount"));
    }

    @Test
    void refundIsAddedToTheRefundedFinalAmountOfTheRetailRow() {
        DynamicObject back = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder_return");
        // a first row on a bill that is gone does not stop the next
        DynamicObject gone = back.getDynamicObjectCollection("goodsentryentity").addNew();
        gone.set("linereceivableamount", new BigDecimal("-5"));
        gone.set("srclastbillid", 999L);
        gone.set("srclastentryid", 1L);
        DynamicObject row = back.getDynamicObjectCollection("goodsentryentity").addNew();
        row.set("linereceivableamount", new BigDecimal("-20"));
        row.set("srclastbillid", 800L);
        row.set("srclastentryid", 810L);
        // The -20 receivable of the second row lands as 20 on refundfinalamount. The first row's
        // bill 999 is skipped.
        SaleOrderWriteBackHelper.updateSrcBillPushOrderRefundFinal(back);
        assertAmount("20", DataStore.find("ocococ_retailbill", 800L).getDynamicObjectCollection("entryentity").get(0)
                .getBigDecimal("refundfinalamount"));
    }

    @Test
    void paymentsAreCopiedToTheRetailBill() {
        SaleOrderWriteBackHelper.addOrderBillFinEntry(order());
        DynamicObject retail = DataStore.find("ocococ_retailbill", 800L);
        // The retail bill's salestatus becomes "S", and its first ffinentity payment copies settle
        // id 4 and the 100 as both settled and local amounts.
        assertEquals("S", retail.getString("salestatus"));
        DynamicObject payment = retail.getDynamicObjectCollection("ffinentity").get(0);
        assertEquals(4L, payment.getLong("settleid"));
        assertAmount("100", payment.getBigDecimal("settleamount"));
        assertAmount("100", payment.getBigDecimal("locsettleamount"));
    }

    @Test
    void returnedCreditPayIsOwedAgain() {
        // Of credit pay 100, 60 was settled and 40 was owed. Returning 10 records retsettleamount
        // 10 and raises the owed amount to 40 + 10 = 50.
        SaleOrderWriteBackHelper.updateSaleOrderFinCreditPay(300L, 0L, BigDecimal.TEN);
        DynamicObject payment = order().getDynamicObjectCollection("finentity").get(0);
        assertAmount("10", payment.getBigDecimal("retsettleamount"));
        assertAmount("50", payment.getBigDecimal("notsettleamount"));
    }

    // --- returned gifts shared over the goods they were given for

    private static void returnGift(String giftType) {
        DynamicObject back = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder_return");
        // The return points at initial order 300, and its one gift row is keyed by 2, the seq of
        // gift row 320.
        back.set("initialbillid", 300L);
        back.set("biztype", "R");
        DynamicObject gift = back.getDynamicObjectCollection("goodsentryentity").addNew();
        gift.set("ispresent", true);
        gift.set("gifttype", giftType);
        gift.set("saleqty", BigDecimal.ONE);
        SaleOrderWriteBackHelper.updateSaleOrderRetSendEntry(back, Collections.singletonMap(2, gift), BigDecimal.ONE,
                "adretgiftdiscamount");
    }

    @Test
    void returnedGiftIsSharedOverItsGoodsAndTheirConvertedSales() {
        // Gift type "1" uses the gift price from row 330, which is 9.995 for goods 1.
        returnGift("1");
        // one gift at 9.995 is 10.00
        assertAmount("10", row(order(), 0).getBigDecimal("adretgiftdiscamount"));
        // 9.995 rounds to 10.00, and the same amount appears in row 310's sumsharediscount.
        assertAmount("10", row(order(), 0).getBigDecimal("sumsharediscount"));
        // sale 301 converted one piece of the three
        DynamicObject converted = row(DataStore.find("ocpos_saleorder", 301L), 0);
        // Sale 301 converted one of three pieces, so it gets 10 / 3 = 3.33.
        assertAmount("3.33", converted.getBigDecimal("adretgiftdiscamount"));
    }

    @Test
    void returnedPromotionGiftTakesThePromotionsPrice() {
        DynamicObject order = order();
        DynamicObject promotion = row(order, 0).getDynamicObjectCollection("salesorderpromote").addNew();
        promotion.set("promotegoodsseq", 2);
        promotion.set("promotegiftprice", new BigDecimal("4.5"));
        // This promotion row on row 310 gives gift seq 2 a price of 4.5 for goods seq 1. It is
        // saved so that returnGift, which reloads, can see it.
        promotion.set("exegoodsseq", "1");
        DataStore.save(order);
        returnGift("3");
        // Gift type "3" takes the promotion price 4.5 instead of 9.995.
        assertAmount("4.5", row(order(), 0).getBigDecimal("adretgiftdiscamount"));
    }

    @Test
    void sharedAmountLeavesTheRestToTheLastRow() {
        // Three unsaved rows with seq 1 to 3 and a balance of 1 each, so the total balance is 3.
        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder")
                .getDynamicObjectCollection("goodsentryentity");
        for (int seq = 1; seq <= 3; seq++) {
            DynamicObject row = rows.addNew();
            row.set("seq", seq);
            row.set("balamount", BigDecimal.ONE);
        }
        Map<Integer, BigDecimal> synced = new HashMap<>();
        // Shares 10 over a total balance of 3. Rows 1 and 2 get 10 × 1 / 3 = 3.33 each. The last
        // row gets the rest, 10 - 6.66 = 3.34. The synced map records shares by seq.
        SaleOrderWriteBackHelper.updateShareRetBalamount(rows, synced, new BigDecimal("3"), BigDecimal.TEN, "adretgiftdiscamount");
        assertAmount("3.33", rows.get(0).getBigDecimal("adretgiftdiscamount"));
        assertAmount("3.33", synced.get(2));
        assertAmount("3.34", rows.get(2).getBigDecimal("adretgiftdiscamount"));
    }

    @Test
    void initialBillValuesAreAddedOrCoveredBySeq() {
        DynamicObject order = order();
        row(order, 0).set("manualdiscount", BigDecimal.TEN);
        // The map is keyed by row seq. With add false, -2 is set on row 310, and its
        // sumsharediscount becomes manual discount 10 + (-2) = 8.
        SaleOrderWriteBackHelper.updateIniSouceBillSendValue(order, Collections.singletonMap(1, new BigDecimal("-2")),
                "goodsentryentity", "adretgiftdiscamount", false, null, false);
        assertAmount("-2", row(order, 0).getBigDecimal("adretgiftdiscamount"));
        assertAmount("8", row(order, 0).getBigDecimal("sumsharediscount"));
        DynamicObject ticket = order.getDynamicObjectCollection("ticketsendentity").addNew();
        ticket.set("seq", 1);
        // Ticket row seq 1 is marked executed.
        ticket.set("tisexecute", true);
        SaleOrderWriteBackHelper.updateIniSouceBillSendValue(order, Collections.singletonMap(1, "T"),
                "ticketsendentity", "ticketrettype", true, null, false);
        // Writing "T" leaves ticketrettype empty, while the next call with "F" stores "F".
        assertEquals("", ticket.getString("ticketrettype"));
        SaleOrderWriteBackHelper.updateIniSouceBillSendValue(order, Collections.singletonMap(1, "F"),
                "ticketsendentity", "ticketrettype", true, null, false);
        assertEquals("F", ticket.getString("ticketrettype"));
    }

    @Test
    void convertedBillsAreFoundThroughTheTrackerAndTakeTheValues() {
        // Null is returned when the boolean is true and when both ids are 0. With false, sale 301
        // is found as the one converted bill.
        assertNull(SaleOrderWriteBackHelper.getLinkDownCvtBills(300L, 301L, true));
        assertNull(SaleOrderWriteBackHelper.getLinkDownCvtBills(0L, 0L, false));
        DynamicObject[] converted = SaleOrderWriteBackHelper.getLinkDownCvtBills(300L, 301L, false);
        assertEquals(1, converted.length);
        SaleOrderWriteBackHelper.updateLinkDownCvtBillSendValue(converted, Collections.singletonMap(1, "5"),
                "goodsentryentity", "adretgiftdiscamount", false, null, false);
        // The value "5" keyed by seq 1 lands on the converted bill's row with seq 1.
        assertAmount("5", row(converted[0], 0).getBigDecimal("adretgiftdiscamount"));
    }

    /**
     * An unsaved order with one goods row for each given seq. Calling it with no seqs gives a bill
     * with no rows.
     */
    private static DynamicObject bill(int... seqs) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");
        for (int seq : seqs) {
            bill.getDynamicObjectCollection("goodsentryentity").addNew().set("seq", seq);
        }
        return bill;
    }

    private static DynamicObject promotion(DynamicObject goodsRow, String giftPrice) {
        DynamicObject promotion = goodsRow.getDynamicObjectCollection("salesorderpromote").addNew();
        promotion.set("promotionactid", 7L);
        promotion.set("promotegiftprice", new BigDecimal(giftPrice));
        return promotion;
    }

    @Test
    void promotionValuesPassGoodsRowsAndBillsWithoutThem() {
        // The changed promotion row hangs on a throwaway row whose srcseq 1 points it at the
        // source row with seq 1.
        DynamicObject given = row(bill(0), 0);
        given.set("srcseq", 1);
        Map<Integer, Object> values = Collections.singletonMap(1, promotion(given, "4.5"));
        // goods row 310 of the initial order has no promotion rows, row 320 has one
        DynamicObject order = order();
        DynamicObject initial = promotion(row(order, 1), "1");
        SaleOrderWriteBackHelper.updateIniSouceBillSendValue(order, values, "salesorderpromote", "promotegiftprice",
                true, given, true);
        // Row 310 has no promotion rows and is passed over. The promotion row on row 320 takes
        // 4.5.
        assertAmount("4.5", initial.getBigDecimal("promotegiftprice"));
        // converted bills without goods rows, without the source's row, without promotion rows, then one with
        DynamicObject converted = bill(1);
        DynamicObject cvt = promotion(row(converted, 0), "1");
        // The loop must get past a bill with no rows, a bill with only seq 2, and a seq 1 row with
        // no promotion rows, and still update the last bill.
        SaleOrderWriteBackHelper.updateLinkDownCvtBillSendValue(new DynamicObject[]{bill(), bill(2), bill(1), converted},
                values, "salesorderpromote", "promotegiftprice", true, given, true);
        assertAmount("4.5", cvt.getBigDecimal("promotegiftprice"));
    }

    @Test
    void giftsOfClosedGoodsAreClosed() {
        // Closing goods seq 1 closes gift row 320, which was given for it, with "B". Row 310
        // itself is left empty.
        SaleOrderWriteBackHelper.updateSourceBillGiftCloseStatus(order(), Collections.singletonList(1), "B");
        assertEquals("B", row(order(), 1).getString("rowclosestatus"));
        assertEquals("", row(order(), 0).getString("rowclosestatus"));
    }
}
