/*
 * Tests SaleOrderHelper's return-side logic against the bills in orders.json. The areas covered
 * are recording refunds after settlement, refunds with no payment window, tracing refunds back to
 * the original payments, return-rule discount amounts, and taking back the points and tickets that
 * the sold goods were given with. Most tests read return 20 and its original order 2, call one
 * helper, then read the rows back from DataStore to check what was saved. Point and coupon return
 * modes live on store parameter row 700, and tests that depend on them set both through
 * returnModes before calling the helper. Paid flags on the two pay-trade helpers are reset after
 * every test.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.payhelper.FinPayTradeHelper;
import kd.occ.ocbase.business.payhelper.PayTradeHelper;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocric.servicehelper.remote.PointRightsService;

class SaleOrderHelperReturnTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        // Every test starts from this same set of bills, payment flows, tickets and point
        // balances.
        load("saleorder/helper/orders.json");
    }

    @AfterEach
    void unpaid() {
        // A scan-payment test sets the fin flag to paid, so both flags are cleared here to keep
        // later refunds from seeing a paid state.
        PayTradeHelper.setPaid(false);
        FinPayTradeHelper.setPaid(false);
    }

    private static void returnModes(String pointMode, String couponMode) {
        // Both modes are written and saved together; passing "" leaves that mode empty, which the
        // tests use for the mode they don't exercise.
        DynamicObject params = DataStore.find("ocpos_store_sysparam", 700L);
        params.set("pointreturnmode", pointMode);
        params.set("cashcouponreturnmode", couponMode);
        SaveServiceHelper.save(new DynamicObject[]{params});
    }

    private static DynamicObject initialOrder() {
        // The source order that return 20 points back to; the send rows and goods lines checked
        // after a return live here.
        return DataStore.find("ocpos_saleorder", 2L);
    }

    private static DynamicObject saleReturn() {
        return BusinessDataServiceHelper.loadSingle(20L, "ocpos_saleorder_return");
    }

    private static BigDecimal amount(String value) {
        return new BigDecimal(value);
    }

    /**
     * Builds a payment record for a pay way in currency 1, stamped with the current time; a
     * negative amount means a refund.
     */
    private static PaymentRecord record(long payWayId, String value) {
        PaymentRecord record = new PaymentRecord();
        record.setPayWay(DataStore.find("ocdbd_paymode", payWayId));
        record.setAmount(amount(value));
        record.setPayCurrency(DataStore.find("bd_currency", 1L));
        record.setPaytime(TimeServiceHelper.now());
        return record;
    }

    @Test
    void refundingInCashRecordsTheRefundRowAndClosesTheReturn() {
        // A -70 cash refund on pay way 3 covers the whole -70 the return owes, so nothing is left
        // to pay and the return is closed.
        SaleOrderHelper.saveRefundRecordAfterSettleOp(saleReturn(), Collections.singletonList(record(3L, "-70")),
                new HashMap<>());

        DynamicObject saved = DataStore.find("ocpos_saleorder_return", 20L);
        DynamicObject fin = saved.getDynamicObjectCollection("finentity").get(0);
        assertEquals(0, amount("-70").compareTo(fin.getBigDecimal("settleamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(saved.getBigDecimal("stillneedtopay")));
        assertEquals("S", saved.getString("salestatus"));
        assertEquals("I", saved.getString("orderstatus"));
        // The test expects the saved return to carry cash receiver 10 after the refund.
        assertEquals(10L, saved.getDynamicObject("cashreceiver").getPkValue());
        // Exactly one payment flow row with pay option "0" must be written for the single refund
        // record.
        assertEquals(1, DataStore.rows("ocdbd_paymentflow").stream()
                .filter(f -> "0".equals(f.getString("payoption"))).count());
    }

    @Test
    void aRefundTheGatewayRefusesStopsTheReturnBeforeItIsSaved() {
        PaymentRecord record = record(2L, "-40");
        // An external order number sends the refund through the payment gateway instead of booking
        // it locally.
        record.setOrderNo("ALI1");

        KDBizException error = assertThrows(KDBizException.class, () -> SaleOrderHelper
                .saveRefundRecordAfterSettleOp(saleReturn(), Collections.singletonList(record), new HashMap<>()));

        // The message names the return bill RT1 and the external order ALI1; the return must not
        // reach sale status S because the exception comes before the save.
        assertEquals("零售单号RT1外部订单号:ALI1支付方式支付宝退款失败", error.getMessage());
        assertNotEquals("S", DataStore.find("ocpos_saleorder_return", 20L).getString("salestatus"));
    }

    @Test
    void aTicketPaymentRefundedWholeGivesTheTicketBackAndMoreThanItsRestIsRefused() {
        DynamicObject ticket = DataStore.find("ocdbd_ticketinfo", 600L);
        // The ticket is put in status C first, so a whole refund can be seen moving it back to P.
        ticket.set("ticketstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{ticket});
        // A -30 refund is more than the ticket has left, so it is refused with the card number in
        // the message; a null discount-handle map is accepted.
        PaymentRecord tooMuch = record(5L, "-30");
        tooMuch.setCardNo("TK600");
        tooMuch.setPayFlowId(903L);
        assertEquals("券号[TK600]退款余额不足。", assertThrows(KDBizException.class, () -> SaleOrderHelper
                .saveRefundRecordAfterSettleOp(saleReturn(), Collections.singletonList(tooMuch), null)).getMessage());

        // A -20 refund, the ticket's whole remaining amount, succeeds and closes the return.
        PaymentRecord whole = record(5L, "-20");
        whole.setCardNo("TK600");
        whole.setPayFlowId(903L);
        SaleOrderHelper.saveRefundRecordAfterSettleOp(saleReturn(), Collections.singletonList(whole), null);

        assertEquals("P", DataStore.find("ocdbd_ticketinfo", 600L).getString("ticketstatus"));
        assertEquals("S", DataStore.find("ocpos_saleorder_return", 20L).getString("salestatus"));
    }

    @Test
    void noWindowRefundTakesTheSourcePaymentsInTurnUpToTheReturnAmount() {
        DynamicObject flow = DataStore.find("ocdbd_paymentflow", 900L);
        // Marks -30 as already refunded on payment flow 900, so that payment can only give back
        // what is left of it.
        flow.set("refundamount", amount("-30"));
        SaveServiceHelper.save(new DynamicObject[]{flow});
        SaleOrderHelper.saveNoWindowRefund(saleReturn());

        DynamicObject saved = DataStore.find("ocpos_saleorder_return", 20L);
        DynamicObjectCollection fin = saved.getDynamicObjectCollection("finentity");
        // The two refunds, -30 and -40, add up to the return's -70; the test expects one fin row
        // per source payment used.
        assertEquals(2, fin.size());
        // the first cash payment gives what it has left after the -30 refunded before
        assertEquals(0, amount("-30").compareTo(fin.get(0).getBigDecimal("settleamount")));
        // the wiped amount is never refunded, the second cash payment gives the rest
        assertEquals(0, amount("-40").compareTo(fin.get(1).getBigDecimal("settleamount")));
        assertEquals("S", saved.getString("salestatus"));
    }

    @Test
    void noWindowRefundNeedsASourceBillWithPayments() {
        DynamicObject saleReturn = saleReturn();
        // The checks run in this order: a source bill id with no payment flows gives the first
        // message, and a null id gives the second.
        saleReturn.set("sourcebillid", 1L);
        assertEquals("无源单支付流水！", assertThrows(KDBizException.class,
                () -> SaleOrderHelper.saveNoWindowRefund(saleReturn)).getMessage());
        saleReturn.set("sourcebillid", null);
        assertEquals("无源单ID！", assertThrows(KDBizException.class,
                () -> SaleOrderHelper.saveNoWindowRefund(saleReturn)).getMessage());
    }

    @Test
    void linkedRefundGoesBackToTheOriginalPaymentsInTheirOrder() {
        DynamicObject sourceFin = saleReturn().getDynamicObjectCollection("finentity").addNew();
        // A source settlement of 100 must be split back over the original payments: -60 on pay way
        // 3 into the return-pay rows and 40 into the electronic list, together making the 100.
        sourceFin.set("stmamount", amount("100"));
        // The non-electronic rows go to this collection, and electronic refunds go into the map
        // list with their settle amount and external order number.
        DynamicObjectCollection noElectric = saleReturn().getDynamicObjectCollection("finentity");
        List<Map<String, Object>> electric = new ArrayList<>();
        DynamicObjectCollection returnPays = saleReturn().getDynamicObjectCollection("returnpayentry");

        SaleOrderHelper.getOriginPayType(saleReturn(), sourceFin, noElectric, electric, returnPays);

        assertEquals(1, returnPays.size());
        assertEquals(3L, returnPays.get(0).getDynamicObject("returnpayway").getPkValue());
        assertEquals(0, amount("-60").compareTo(returnPays.get(0).getBigDecimal("hasreturnamount")));
        assertEquals(1, noElectric.size());
        assertEquals(1, electric.size());
        assertEquals(0, amount("40").compareTo((BigDecimal) electric.get(0).get("settleamount")));
        assertEquals("ALI1", electric.get(0).get("orderno"));
    }

    @Test
    void aReturnTakesBackThePointsAndTicketsItsGoodsWereGivenWith() {
        // Point mode "0" with coupon mode "1"; an empty gift discount type is passed through the
        // discount-handle map.
        returnModes("0", "1");
        Map<String, String> discountHandle = new HashMap<>();
        discountHandle.put("giftdiscounttype", "");

        SaleOrderHelper.saveRefundRecordAfterSettleOp(saleReturn(), Collections.singletonList(record(3L, "-70")),
                discountHandle);

        // Member 300 starts with 80 points of type 400, and taking back the 50 given leaves 30.
        assertEquals(30L, PointRightsService.available(300L, 400L));
        DynamicObject ticket = DataStore.find("ocdbd_ticketinfo", 610L);
        assertEquals("N", ticket.getString("ticketstatus"));
        // The taken-back ticket ends in status N and no longer points to a member.
        assertNull(ticket.getDynamicObject("vipid"));
        DynamicObject initial = initialOrder();
        assertEquals("R", initial.getDynamicObjectCollection("sendintegralentity").get(0).getString("pointrettype"));
        assertEquals("R", initial.getDynamicObjectCollection("ticketsendentity").get(0).getString("ticketrettype"));
        DynamicObject line = initial.getDynamicObjectCollection("goodsentryentity").get(0);
        // The original line records -5 of point value and -20 of coupon value as returned.
        assertEquals(0, amount("-5").compareTo(line.getBigDecimal("adretintegraldistamount")));
        assertEquals(0, amount("-20").compareTo(line.getBigDecimal("adretcoupondiscamount")));
    }

    @Test
    void aCouponKeptByValueDeductionIsBookedOnTheReturnAndMarkedOnTheSource() {
        Map<String, String> discountHandle = new HashMap<>();
        // Ticket discount type "1" keeps the coupon and deducts its value of 10 on the return line
        // instead.
        discountHandle.put("ticketdiscounttype", "1");

        SaleOrderHelper.saveRefundRecordAfterSettleOp(saleReturn(), Collections.singletonList(record(3L, "-70")),
                discountHandle);

        DynamicObject returnLine = DataStore.find("ocpos_saleorder_return", 20L)
                .getDynamicObjectCollection("goodsentryentity").get(0);
        assertEquals(0, amount("10").compareTo(returnLine.getBigDecimal("discountvalueded")));
        DynamicObject initial = initialOrder();
        DynamicObject line = initial.getDynamicObjectCollection("goodsentryentity").get(0);
        assertEquals(0, amount("10").compareTo(line.getBigDecimal("adretcoupondiscamount")));
        // The original line records the 10 as returned coupon value, and its shared discount total
        // is expected to be 36.
        assertEquals(0, amount("36").compareTo(line.getBigDecimal("sumsharediscount")));
        assertEquals("V", initial.getDynamicObjectCollection("ticketsendentity").get(0).getString("ticketrettype"));
        // the ticket itself stays with the member
        assertEquals("P", DataStore.find("ocdbd_ticketinfo", 610L).getString("ticketstatus"));
    }

    @Test
    void returnRuleAmountsFollowTheReturnModesAndChargeTheGiftNotGivenBack() {
        // Point mode "3" with coupon mode "2"; the result map echoes both modes next to the
        // amounts.
        returnModes("3", "2");

        Map<String, Object> amounts = SaleOrderHelper.getReturnRuleDiscountAmount(saleReturn(), false);

        assertEquals(0, amount("10").compareTo((BigDecimal) amounts.get("coupondiscount")));
        assertEquals(0, amount("6").compareTo((BigDecimal) amounts.get("integraldistamount")));
        // The gift that is not given back is charged at -20, and the same amount is kept per
        // promotion seq under key "1" in the gift value map.
        assertEquals(0, amount("-20").compareTo((BigDecimal) amounts.get("giftdiscountamount")));
        assertEquals(0, amount("-70").compareTo((BigDecimal) amounts.get("receivableamount")));
        assertEquals("3", amounts.get("pointreturnmode"));
        assertEquals("2", amounts.get("cashcouponreturnmode"));
        assertEquals(0, amount("-20").compareTo(((Map<String, BigDecimal>) amounts.get("giftvalue")).get("1")));
    }

    @Test
    void aCancelOrderReturnChargesBackNoPointsWhoseSendIsNotYetExecuted() {
        returnModes("0", "");
        // Spends 50 of the member's points first; because the send row is marked not executed, a
        // return of biz type Q takes back no points.
        PointRightsService.change(300L, 400L, 0L, -50L, TimeServiceHelper.now(), new JSONObject());
        DynamicObject initial = initialOrder();
        initial.getDynamicObjectCollection("sendintegralentity").get(0).set("insisexecute", false);
        SaveServiceHelper.save(new DynamicObject[]{initial});
        DynamicObject saleReturn = saleReturn();
        saleReturn.set("biztype", "Q");

        Map<String, Object> amounts = SaleOrderHelper.getReturnRuleDiscountAmount(saleReturn, false);

        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) amounts.get("integraldistamount")));
    }

    @Test
    void noReturnRuleAmountsForAnUnconfirmedReturnOrOneWithoutOriginalOrder() {
        DynamicObject saleReturn = saleReturn();
        saleReturn.set("notconfirm", true);
        // Three cases give null: an unconfirmed return, a return with initial bill id 0, and a
        // change call on a return whose lines do not have change item type 2.
        assertNull(SaleOrderHelper.getReturnRuleDiscountAmount(saleReturn, false));
        saleReturn.set("notconfirm", false);
        saleReturn.set("initialbillid", 0L);
        assertNull(SaleOrderHelper.getReturnRuleDiscountAmount(saleReturn, false));
        // a change only counts when its change item type is 2
        assertNull(SaleOrderHelper.getReturnRuleDiscountAmount(saleReturn(), true));
    }

    @Test
    void theGiftDiscountIsChargedByReturnedQuantityUnlessTheGiftComesBackToo() {
        DynamicObject saleReturn = saleReturn();
        // Setting mustretqty to 4 charges -10 for the gift, and the same -10 is stored under
        // promotion seq "1" in the map passed in.
        saleReturn.getDynamicObjectCollection("goodsentryentity").get(0).set("mustretqty", amount("4"));
        Map<String, BigDecimal> giftValues = new HashMap<>();
        List<DynamicObject> sources = Collections.singletonList(initialOrder());

        assertEquals(0, amount("-10").compareTo(SaleOrderHelper.getGiftDiscountAmount(saleReturn, sources, giftValues, false)));
        assertEquals(0, amount("-10").compareTo(giftValues.get("1")));

        // A gift line of type "2" for promotion seq 1 comes back with the goods, so no gift
        // discount is charged.
        DynamicObject gift = saleReturn.getDynamicObjectCollection("goodsentryentity").addNew();
        gift.set("seq", 2);
        gift.set("gifttype", "2");
        gift.set("promoteseq", 1);
        gift.set("saleqty", amount("1"));
        assertEquals(0, BigDecimal.ZERO.compareTo(SaleOrderHelper.getGiftDiscountAmount(saleReturn, sources, new HashMap<>(), false)));
    }

    @Test
    void discountAmountsAddUpOverTheLinesAndAChangeCountsOnlyItsReturnedLines() {
        DynamicObject saleReturn = saleReturn();
        // A plain return sums coupondiscount over its lines to 10; as a change, a line with sale
        // option "1" does not count, which gives 0.
        assertEquals(0, amount("10").compareTo(SaleOrderHelper.getDiscountAmount(saleReturn, "coupondiscount", false)));
        saleReturn.getDynamicObjectCollection("goodsentryentity").get(0).set("saleoption", "1");
        assertEquals(0, BigDecimal.ZERO.compareTo(SaleOrderHelper.getDiscountAmount(saleReturn, "coupondiscount", true)));
    }

    @Test
    void sumAmountCountsEachListedSeqAndIgnoresUnknownOnes() {
        DynamicObjectCollection lines = initialOrder().getDynamicObjectCollection("goodsentryentity");

        assertEquals(0, amount("160").compareTo(SaleOrderHelper.getSumAmount(new String[]{"1", "2", "1", "9"}, lines, "balamount")));
    }

    @Test
    void underFixedRulesAReturnIsRefusedOnceTheTicketItsGoodsGaveIsUsed() {
        // Coupon mode "0" with an empty point mode; msg is shared so the second check's message
        // can be read after the first check passed.
        returnModes("", "0");
        StringBuilder msg = new StringBuilder();
        assertTrue(SaleOrderHelper.checkTicketStatus(saleReturn(), msg));

        DynamicObject ticket = DataStore.find("ocdbd_ticketinfo", 610L);
        ticket.set("ticketstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{ticket});

        assertFalse(SaleOrderHelper.checkTicketStatus(saleReturn(), msg));
        assertEquals("赠送的优惠券已被核销使用，请选择优惠处理！", msg.toString());
    }

    @Test
    void underFixedRulesTwoTicketTypesOfOnePromotionOnALineCountApart() {
        returnModes("", "0");
        save("ocdbd_ticketstype", "id", 501L);
        DynamicObject initial = initialOrder();
        for (long type : new long[]{500L, 501L}) {
            DynamicObject promotion = initial.getDynamicObjectCollection("goodsentryentity").get(0)
                    .getDynamicObjectCollection("salesorderpromote").addNew();
            promotion.set("promotionactid", 77L);
            promotion.set("coupontype", type);
            promotion.set("promotsaleqty", 1);
            promotion.set("exegoodsseq", "1");
            promotion.set("promoteexebillid", 2L);
            // Each type gets a ticket given by order 2: type 500 unused (P) and type 501 used (C).
            save("ocdbd_ticketinfo", "tickettypeid", type, "giftbillid", 2L, "ticketstatus", type == 500L ? "P" : "C");
        }
        SaveServiceHelper.save(new DynamicObject[]{initial});
        DynamicObject saleReturn = saleReturn();
        // The return line carries promotion 77, which links it to both promotion rows on the
        // original line.
        saleReturn.getDynamicObjectCollection("goodsentryentity").get(0).getDynamicObjectCollection("salesorderpromote")
                .addNew().set("promotionactid", 77L);

        // the used ticket of the second type refuses the return
        assertFalse(SaleOrderHelper.checkTicketStatus(saleReturn, new StringBuilder()));
    }

    @Test
    void underFixedRulesAReturnIsRefusedWhenTheMemberHasSpentThePointsGiven() {
        // Point mode "0"; the check passes while the member still holds the 80 points of type 400.
        returnModes("0", "");
        assertTrue(SaleOrderHelper.checkPointBalance(saleReturn(), new StringBuilder()));

        // After 50 points are spent, 30 are left, which is less than the 50 to take back, so the
        // check fails with a message naming the member and the point type.
        PointRightsService.change(300L, 400L, 0L, -50L, TimeServiceHelper.now(), new JSONObject());
        StringBuilder msg = new StringBuilder();

        assertFalse(SaleOrderHelper.checkPointBalance(saleReturn(), msg));
        assertEquals("会员：【张三】,积分类型:【消费积分】,积分余额不足。", msg.toString());
    }

    @Test
    void pointBalanceCheckNamesTheMembersShortOfARequestedType() {
        Map<Long, Map<Long, BigDecimal>> wanted = new HashMap<>();
        // Requesting 90 of type 400 is more than member 300's 80 points, so the result maps the
        // member to a message; 80 fits and gives an empty map.
        wanted.put(300L, Collections.singletonMap(400L, amount("90")));

        assertEquals("积分类型:【消费积分】,积分余额不足。", SaleOrderHelper.checkVipPointBalance(wanted).get(300L));
        wanted.put(300L, Collections.singletonMap(400L, amount("80")));
        assertTrue(SaleOrderHelper.checkVipPointBalance(wanted).isEmpty());
    }

    @Test
    void deductingPointsTakesTheGivenPointsBackOnlyUnderTheMatchingReturnModes() {
        DynamicObject initial = initialOrder();
        List<DynamicObject> sent = new ArrayList<>();
        // Point mode "2" takes nothing back, so the balance stays at 80.
        returnModes("2", "");
        SaleOrderHelper.deductPoint("ocpos_saleorder_return", saleReturn(), initial,
                Collections.singletonList(initial), sent, new ArrayList<>());
        assertEquals(80L, PointRightsService.available(300L, 400L));

        // Point mode "1" takes back the 50 given, adds one row to the sent list, and marks the
        // send row R.
        returnModes("1", "");
        SaleOrderHelper.deductPoint("ocpos_saleorder_return", saleReturn(), initial,
                Collections.singletonList(initial), sent, new ArrayList<>());

        assertEquals(30L, PointRightsService.available(300L, 400L));
        assertEquals(1, sent.size());
        assertEquals("R", initial.getDynamicObjectCollection("sendintegralentity").get(0).getString("pointrettype"));
    }

    @Test
    void sentTicketsAreTakenBackOnlyUnderTheRecycleOrFixedRulesModes() {
        DynamicObject initial = initialOrder();
        // Coupon mode "2" leaves the given ticket with the member.
        returnModes("", "2");
        SaleOrderHelper.updateSendTicketStatus("ocpos_saleorder_return", saleReturn(), initial,
                Collections.singletonList(initial), new ArrayList<>(), new ArrayList<>());
        assertEquals("P", DataStore.find("ocdbd_ticketinfo", 610L).getString("ticketstatus"));

        // Coupon mode "0" takes the ticket back to status N and marks the send row R.
        returnModes("", "0");
        SaleOrderHelper.updateSendTicketStatus("ocpos_saleorder_return", saleReturn(), initial,
                Collections.singletonList(initial), new ArrayList<>(), new ArrayList<>());

        assertEquals("N", DataStore.find("ocdbd_ticketinfo", 610L).getString("ticketstatus"));
        assertEquals("R", initial.getDynamicObjectCollection("ticketsendentity").get(0).getString("ticketrettype"));
    }

    @Test
    void returnedPointValueIsSharedByBalanceUpToEachLinesPointDiscount() {
        DynamicObject initial = initialOrder();
        DynamicObjectCollection lines = initial.getDynamicObjectCollection("goodsentryentity");

        // Returning 10 of point value over seqs "1,2" splits it -6 and -4, in the 60:40 ratio the
        // lines share.
        SaleOrderHelper.updateRetIntegralDiscountAmount(initial, 1L, 1L, amount("10"), "1,2");

        assertEquals(0, amount("-6").compareTo(lines.get(0).getBigDecimal("adretintegraldistamount")));
        assertEquals(0, amount("-4").compareTo(lines.get(1).getBigDecimal("adretintegraldistamount")));
        assertEquals(0, amount("40").compareTo(lines.get(0).getBigDecimal("sumsharediscount")));
        // a further share that would pass the line's point discount is not taken
        SaleOrderHelper.updateRetIntegralDiscountAmount(initial, 1L, 1L, amount("10"), "1,2");
        assertEquals(0, amount("-6").compareTo(lines.get(0).getBigDecimal("adretintegraldistamount")));
    }

    @Test
    void returnTypesOfTheSentRowsFollowTheDiscountTypeAndSkipExecutedTicketsUnderT() {
        DynamicObject saleReturn = saleReturn();
        DynamicObject line = saleReturn.getDynamicObjectCollection("goodsentryentity").get(0);

        // For goods seq "1" with discount type "1" the send row's return type is V, both in the
        // returned map keyed by row seq and on the return's own send row.
        Map<Integer, Object> types = SaleOrderHelper.getWriteBillSeqReturnTypeMap(saleReturn, initialOrder(), line,
                "ticketsendentity", "goodsseq", "1", "ticketrettype", false, "1");
        assertEquals("V", types.get(1));
        assertEquals("V", saleReturn.getDynamicObjectCollection("ticketsendentity").get(0).getString("ticketrettype"));

        DynamicObject other = saleReturn();
        // Goods seq "9" matches no send row, so nothing is written and the map is empty.
        assertTrue(SaleOrderHelper.getWriteBillSeqReturnTypeMap(other, initialOrder(),
                other.getDynamicObjectCollection("goodsentryentity").get(0), "ticketsendentity", "goodsseq", "9",
                "ticketrettype", false, "1").isEmpty());
    }

    @Test
    void deliveriesAreFoundByTheirDetailIds() {
        // Delivery detail id 2011 finds one row of order SO2, which is delivered and has sign
        // status B.
        DynamicObjectCollection rows = SaleOrderHelper.queryDelivery(Collections.singletonList(2011L));

        assertEquals(1, rows.size());
        assertEquals("SO2", rows.get(0).getString("billno"));
        assertTrue(rows.get(0).getBoolean("goodsentryentity.salesorderdelivery.deliverisdelivery"));
        assertEquals("B", rows.get(0).getString("goodsentryentity.salesorderdelivery.signstatus"));
    }

    @Test
    void returnDeliveriesAreFoundByTheirDetailIds() {
        // Return delivery detail id 2021 finds return RT1, with 2 to return.
        DynamicObjectCollection rows = SaleOrderHelper.queryReturnDelivery(Collections.singletonList(2021L));

        assertEquals(1, rows.size());
        assertEquals("RT1", rows.get(0).getString("billno"));
        assertEquals(0, amount("2").compareTo(rows.get(0).getBigDecimal("goodsentryentity.mustretqty")));
    }

    @Test
    void aReturnedPromotionTakesTheSeqOfItsReturnedGiftLineOrNone() {
        // A new, unsaved return built in memory; only its initial bill id and promotion rows
        // matter here.
        DynamicObject saleReturn = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder_return");
        saleReturn.set("initialbillid", 99L);
        DynamicObjectCollection lines = saleReturn.getDynamicObjectCollection("goodsentryentity");
        DynamicObject promotion = lines.addNew().getDynamicObjectCollection("salesorderpromote").addNew();
        promotion.set("promotionactid", 77L);
        promotion.set("promotegoodsid", 801L);
        promotion.set("promotegoodsseq", 5);
        // an original order that is not found changes nothing
        SaleOrderHelper.refreshRetGoodsSeq(saleReturn, "ocpos_saleorder_return");
        assertEquals(5, promotion.getInt("promotegoodsseq"));
        saleReturn.set("initialbillid", 3L);
        SaleOrderHelper.refreshRetGoodsSeq(saleReturn, "ocpos_saleorder_return");
        // Once order 3 is found but the return has no gift line for goods 801, the promotion's
        // goods seq is reset to 0.
        assertEquals(0, promotion.getInt("promotegoodsseq"));

        // A present line of gift type "3" for promotion seq 1 and goods 801 gives its seq 3 to the
        // promotion.
        DynamicObject gift = lines.addNew();
        gift.set("seq", 3);
        gift.set("ispresent", true);
        gift.set("gifttype", "3");
        gift.set("promoteseq", 1);
        gift.set("goodsid", 801L);
        SaleOrderHelper.refreshRetGoodsSeq(saleReturn, "ocpos_saleorder_return");

        assertEquals(3, promotion.getInt("promotegoodsseq"));
    }

    @Test
    void aRefundRecomputesWhatIsStillToPayAndCompensationCountsNothing() {
        DynamicObject saleReturn = saleReturn();
        DynamicObjectCollection fin = saleReturn.getDynamicObjectCollection("finentity");

        // Pay way 8 adds nothing to what has been paid, so -70 is still owed; the -70 cash refund
        // after it brings the amount owed to 0.
        SaleOrderHelper.updateSaleOrderAfterRefund(saleReturn, fin.addNew(), record(8L, "-20"), null);
        assertEquals(0, amount("-70").compareTo(saleReturn.getBigDecimal("stillneedtopay")));
        SaleOrderHelper.updateSaleOrderAfterRefund(saleReturn, fin.addNew(), record(3L, "-70"), null);

        assertEquals(0, amount("-70").compareTo(saleReturn.getBigDecimal("totalrealamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(saleReturn.getBigDecimal("stillneedtopay")));
        // A record in currency 1 gets exchange rate 1 on its fin row.
        assertEquals(0, BigDecimal.ONE.compareTo(fin.get(0).getBigDecimal("exchangerate")));
        // Each of the two records writes its own payment flow with pay option "0".
        assertEquals(2, DataStore.rows("ocdbd_paymentflow").stream().filter(f -> "0".equals(f.getString("payoption"))).count());
    }

    @Test
    void aScanPaymentRefundedWholeOnItsDayIsCancelledOtherwiseRefunded() {
        // With the fin pay-trade flag set to paid, both scan refunds on flow 900 report success.
        FinPayTradeHelper.setPaid(true);
        PaymentRecord whole = record(11L, "-60");
        whole.setPayFlowId(900L);
        whole.setOrderNo("UMS1");
        PaymentRecord part = record(11L, "-30");
        part.setPayFlowId(900L);
        part.setOrderNo("UMS1");

        // Refunding the whole -60 of the payment is done as a cancel and gives no pay response; a
        // part of -30 is refunded, with the order number UMS1 in the response and the record's pay
        // status set to A.
        JSONObject cancelled = SaleOrderHelper.callUnifyElecSettle(saleReturn(), whole, "0");
        JSONObject refunded = SaleOrderHelper.callUnifyElecSettle(saleReturn(), part, "0");

        assertTrue(cancelled.getBoolean("success"));
        assertNull(cancelled.get("payResponse"));
        assertTrue(refunded.getBoolean("success"));
        assertEquals("UMS1", refunded.getJSONObject("payResponse").getString("outNo"));
        assertEquals("A", part.getPayStatus());
    }
}
