/*
 * Tests SaleOrderHelper's payment paths on order 1 (bill SO1) and related bills from the helper
 * fixture: settling from settle-form pay records, per-record tickets and credit, electronic and
 * online payment callbacks, voucher redemption, initial data, invoicing and refund audit. The paid
 * flags on PayTradeHelper and FinPayTradeHelper decide whether the gateway reports success; a test
 * sets them, and the after-each hook clears them so later tests see unpaid. payRecords builds
 * settle-form rows and record builds PaymentRecord objects, both in currency 1. Results are read
 * back from DataStore.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.payhelper.FinPayTradeHelper;
import kd.occ.ocbase.business.payhelper.PayTradeHelper;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocric.servicehelper.remote.PointRightsService;

class SaleOrderHelperPayTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        load("saleorder/helper/orders.json");
    }

    @AfterEach
    void unpaid() {
        FinPayTradeHelper.setPaid(false);
        PayTradeHelper.setPaid(false);
    }

    private static DynamicObject order() {
        // Loads the stored order as a new object. Tests that need the state saved by the helper
        // read it back with DataStore.find.
        return BusinessDataServiceHelper.loadSingle(1L, "ocpos_saleorder");
    }

    private static List<DynamicObject> flowsOfOrder() {
        // Filters every payment flow by billid 1, so counts cover only flows saved for this order.
        return DataStore.rows("ocdbd_paymentflow").stream().filter(f -> f.getLong("billid") == 1L)
                .collect(Collectors.toList());
    }

    private static DynamicObject payMode(long id) {
        return DataStore.find("ocdbd_paymode", id);
    }

    private static BigDecimal amount(String value) {
        return new BigDecimal(value);
    }

    /** Pay records as the settle form hands them over: pay way and shown amount. */
    private static DynamicObjectCollection payRecords(Object... payWayAndAmount) {
        // The rows belong to a fresh ocpos_settle bill's payentry, the shape the settle form hands
        // over. Arguments come in pairs of pay-mode id (must be a Long) and amount, and the amount
        // goes through toString so either text or a number works.
        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("ocpos_settle")
                .getDynamicObjectCollection("payentry");
        for (int i = 0; i < payWayAndAmount.length; i += 2) {
            DynamicObject row = rows.addNew();
            row.set("payway", payMode((Long) payWayAndAmount[i]));
            row.set("showamount", amount(payWayAndAmount[i + 1].toString()));
            row.set("paycurrency", DataStore.find("bd_currency", 1L));
        }
        return rows;
    }

    private static PaymentRecord record(long payWayId, String value) {
        PaymentRecord record = new PaymentRecord();
        record.setPayWay(payMode(payWayId));
        record.setAmount(amount(value));
        record.setPayCurrency(DataStore.find("bd_currency", 1L));
        return record;
    }

    @Test
    void settlingInCashRecordsTheFinanceRowAndFinishesTheSale() {
        // Cash (pay way 3) for 100 covers the whole 100 due, so nothing is left to pay. The sale
        // becomes status S, one finance row and one payment flow are saved, and the cash receiver
        // is user 10.
        SaleOrderHelper.savePayRecordAfterSettleOp(order(), payRecords(3L, "100"), new HashMap<>());

        DynamicObject saved = DataStore.find("ocpos_saleorder", 1L);
        DynamicObject fin = saved.getDynamicObjectCollection("finentity").get(0);
        assertEquals(3L, fin.getDynamicObject("setllementid").getPkValue());
        assertEquals(0, amount("100").compareTo(fin.getBigDecimal("settleamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(saved.getBigDecimal("stillneedtopay")));
        assertEquals(0, amount("100").compareTo(saved.getBigDecimal("totalrealamount")));
        assertEquals("S", saved.getString("salestatus"));
        assertEquals("A", saved.getString("orderstatus"));
        assertEquals(10L, saved.getDynamicObject("cashreceiver").getPkValue());
        assertEquals(1, flowsOfOrder().size());
    }

    @Test
    void aWipedAmountIsSharedOverTheLinesByBalanceTheLastLineTakingTheRest() {
        // Pay way 6 with 0.30 becomes ignoredecimalamt. The asserted 59.82 and 39.88 add up to
        // 99.70, the 100 due less 0.30, and 29.91 is 59.82 over a quantity of 2. assertEquals on
        // BigDecimal uses equals, so these must also have scale 2.
        SaleOrderHelper.savePayRecordAfterSettleOp(order(), payRecords(3L, "99.70", 6L, "0.30"), null);

        DynamicObject saved = DataStore.find("ocpos_saleorder", 1L);
        assertEquals(0, amount("0.30").compareTo(saved.getBigDecimal("ignoredecimalamt")));
        DynamicObjectCollection lines = saved.getDynamicObjectCollection("goodsentryentity");
        assertEquals(amount("59.82"), lines.get(0).getBigDecimal("realamount"));
        assertEquals(amount("29.91"), lines.get(0).getBigDecimal("realprice"));
        assertEquals(amount("39.88"), lines.get(1).getBigDecimal("realamount"));
    }

    @Test
    void paymentByTicketUsesTheTicketAndAnUnusableTicketStopsThePayment() {
        // Ticket pay way 5 on card TK600 with ticket type 500 and ticket 600.
        DynamicObject payRecord = payRecords(5L, "20").get(0);
        payRecord.set("cardno", "TK600");
        payRecord.set("paytickettypeid", 500L);
        payRecord.set("payticketinfoid", 600L);
        PaymentRecord record = record(5L, "20");

        SaleOrderHelper.setEachPaymentRecord(order(), record, payRecord);

        assertEquals("TK600", record.getCardNo());
        assertEquals(500L, record.getTicketType().getPkValue());
        assertEquals("C", DataStore.find("ocdbd_ticketinfo", 600L).getString("ticketstatus"));
        // Ticket 600 is now in status C, so using it a second time throws KDBizException.
        assertThrows(KDBizException.class,
                () -> SaleOrderHelper.setEachPaymentRecord(order(), record(5L, "20"), payRecord));
    }

    @Test
    void payWayTypeIsTheFirstOfThePayWayOrTheOneTheAuthCodeNames() {
        // Pay way 2 gives its first type, and pay way 3 has none, so it returns null. For pay way
        // 11 the auth code decides: one code gives the same type as pay way 10, and "999" falls
        // back to the type pay way 2 gives.
        assertEquals(960797923925358592L, SaleOrderHelper.getPayWayType(payMode(2L)).getPkValue());
        // the finance pay way always takes the WeChat type
        assertEquals(960797054941170688L, SaleOrderHelper.getPayWayType(payMode(10L)).getPkValue());
        assertNull(SaleOrderHelper.getPayWayType(payMode(3L)));
        assertEquals(960797054941170688L, SaleOrderHelper.getPayWayType(payMode(11L), "134567890123456789").getPkValue());
        assertEquals(960797923925358592L, SaleOrderHelper.getPayWayType(payMode(11L), "999").getPkValue());
    }

    @Test
    void customerCompensationIsRecordedButNotCountedAsPaid() {
        DynamicObject order = order();
        // Pay way 8 with flow id 101: the finance row records 30, but stillneedtopay stays 100 and
        // totalrealamount stays 0.
        PaymentRecord record = record(8L, "30");
        record.setPayFlowId(101L);

        SaleOrderHelper.updateSaleOrderAfterPayment(order, order.getDynamicObjectCollection("finentity").addNew(), record, null);

        assertEquals(0, amount("30").compareTo(order.getDynamicObjectCollection("finentity").get(0).getBigDecimal("settleamount")));
        assertEquals(0, amount("100").compareTo(order.getBigDecimal("stillneedtopay")));
        assertEquals(0, BigDecimal.ZERO.compareTo(order.getBigDecimal("totalrealamount")));
        // flow id 101 saves no payment flow
        assertTrue(flowsOfOrder().isEmpty());
    }

    @Test
    void electronicPaymentTakenByTheGatewayUpdatesTheRecord() {
        // With the gateway reporting paid, the record gets pay status A and its order number is
        // replaced by the bill number SO1, which also comes back as outTradeNo. No flow is saved
        // on this path.
        PayTradeHelper.setPaid(true);
        PaymentRecord record = record(2L, "100");
        record.setOrderNo("281234567890");

        JSONObject result = SaleOrderHelper.callUnifyElecSettle(order(), record, "1");

        assertTrue(result.getBoolean("success"));
        assertEquals("A", record.getPayStatus());
        assertEquals("SO1", record.getOrderNo());
        assertEquals("SO1", result.getString("outTradeNo"));
        assertTrue(flowsOfOrder().isEmpty());
    }

    @Test
    void unpaidElectronicPaymentSavesAFailedFlowAndLeavesTheRecord() {
        // The paid flags are clear, so pay way 10 fails. A flow with status B is saved under the
        // record's own order number, and the record's pay status stays null.
        PaymentRecord record = record(10L, "100");
        record.setOrderNo("131234567890");

        JSONObject result = SaleOrderHelper.callUnifyElecSettle(order(), record, "1");

        assertFalse(result.getBoolean("success"));
        assertNull(record.getPayStatus());
        DynamicObject flow = flowsOfOrder().get(0);
        assertEquals("B", flow.getString("paystatus"));
        assertEquals("131234567890", flow.getString("orderno"));
        assertTrue(result.getString("errorMsg").startsWith(":"));
    }

    @Test
    void onlinePaymentAddsAFinanceRowPerPaymentAndAuditsTheOrder() {
        DynamicObject order = order();
        // Bill status B plus voucher 600: buildKDPaySuccessParam gives a finance line of 80 and a
        // voucher line for the remaining 20. Together they bring totalrealamount to 100, two
        // finance rows, audit status C and auditor 10.
        order.set("billstatus", "B");
        order.set("payticketinfo", DataStore.find("ocdbd_ticketinfo", 600L));
        List<JSONObject> params = SaleOrderHelper.buildKDPaySuccessParam(order, amount("80"), "OUT1", "T1");

        SaleOrderHelper.afterPaySuccess(order, params, "1");

        DynamicObject saved = DataStore.find("ocpos_saleorder", 1L);
        DynamicObjectCollection fin = saved.getDynamicObjectCollection("finentity");
        assertEquals(2, fin.size());
        assertEquals("OUT1", fin.get(0).getString("orderno"));
        assertEquals("TK600", fin.get(1).getString("cardno"));
        assertEquals(0, amount("100").compareTo(saved.getBigDecimal("totalrealamount")));
        assertEquals("C", saved.getString("billstatus"));
        assertEquals("S", saved.getString("salestatus"));
        assertEquals(10L, saved.getLong("auditor"));
    }

    @Test
    void aVoucherKeptByIdOnTheStoredOrderPaysTheRestAndIsUsed() {
        DynamicObject stored = order();
        // the program keeps the voucher's id (SaleOrderDBHelper.setSettleInfo)
        stored.set("payticketinfo", 600L);
        SaveServiceHelper.save(new DynamicObject[]{stored});
        DynamicObject order = order();

        // 85 paid online, with the voucher paying the rest (100 − 85 = 15). This works because the
        // reloaded order holds the voucher only as an id, and afterPaySuccessOperate then marks
        // ticket 600 used.
        SaleOrderHelper.afterPaySuccess(order, SaleOrderHelper.buildKDPaySuccessParam(order, amount("85"), "OUT1", "T1"), "1");
        SaleOrderHelper.afterPaySuccessOperate(order, amount("85"));

        assertEquals(0, amount("100").compareTo(DataStore.find("ocpos_saleorder", 1L).getBigDecimal("totalrealamount")));
        assertEquals("C", DataStore.find("ocdbd_ticketinfo", 600L).getString("ticketstatus"));
    }

    @Test
    void aCardAlreadyOnTheOrderIsNotPaidTwice() {
        DynamicObject order = order();
        // A finance row with card TK600 already exists, so the incoming payment on that card adds
        // no second row.
        order.getDynamicObjectCollection("finentity").addNew().set("cardno", "TK600");
        JSONObject params = new JSONObject();
        params.put("payWay", payMode(12L));
        params.put("amount", amount("20"));
        params.put("cardNo", "TK600");

        SaleOrderHelper.afterPaySuccess(order, Collections.singletonList(params), "1");

        assertEquals(1, DataStore.find("ocpos_saleorder", 1L).getDynamicObjectCollection("finentity").size());
    }

    @Test
    void kdPayParamsHoldTheFinancePaymentAndTheVoucherForTheRest() {
        DynamicObject order = order();
        order.set("payticketinfo", DataStore.find("ocdbd_ticketinfo", 600L));

        // Paying 80 gives two lines: finance pay way 10 with bank exchange number T1, then voucher
        // pay way 12 for 100 − 80 = 20 with ticket type 500.
        List<JSONObject> params = SaleOrderHelper.buildKDPaySuccessParam(order, amount("80"), "OUT1", "T1");

        assertEquals(2, params.size());
        assertEquals(10L, ((DynamicObject) params.get(0).get("payWay")).getPkValue());
        assertEquals(960797054941170688L, ((DynamicObject) params.get(0).get("payWayType")).getPkValue());
        assertEquals("T1", params.get(0).getString("bankExchangeNo"));
        assertEquals(12L, ((DynamicObject) params.get(1).get("payWay")).getPkValue());
        assertEquals(0, amount("20").compareTo(params.get(1).getBigDecimal("amount")));
        assertEquals(500L, ((DynamicObject) params.get(1).get("ticketType")).getPkValue());
        // without a trade number only the voucher line is built
        assertEquals(1, SaleOrderHelper.buildKDPaySuccessParam(order, amount("80"), "", "T1").size());
    }

    @Test
    void afterAnOnlinePaymentTheVoucherIsUsedAndThePointsRewarded() {
        DynamicObject order = order();
        order.set("payticketinfo", DataStore.find("ocdbd_ticketinfo", 600L));

        // Marks voucher 600 used and rewards points, after which PointRightsService.available
        // reports 90 for 300 and 400.
        SaleOrderHelper.afterPaySuccessOperate(order, amount("100"));

        assertEquals("C", DataStore.find("ocdbd_ticketinfo", 600L).getString("ticketstatus"));
        assertEquals(90L, PointRightsService.available(300L, 400L));
    }

    @Test
    void voucherPaymentRedeemsTheOrdersVoucherAndNothingWithoutOne() {
        DynamicObject order = order();
        // Without a voucher on the order there is nothing to redeem, so the call returns null
        // instead of a result.
        assertNull(SaleOrderHelper.ticketInfoPay(order, 300L));

        order.set("payticketinfo", DataStore.find("ocdbd_ticketinfo", 600L));
        // With voucher 600 the call succeeds, and the ticket records status C and consumer bill
        // SO1.
        JSONObject result = SaleOrderHelper.ticketInfoPay(order, 300L);

        assertTrue(result.getBoolean("success"));
        DynamicObject ticket = DataStore.find("ocdbd_ticketinfo", 600L);
        assertEquals("C", ticket.getString("ticketstatus"));
        assertEquals("SO1", ticket.getString("consumebillno"));
    }

    @Test
    void initDataSetsTheStoreDefaultsAndLeavesOneEmptyGoodsRow() {
        // Store 200 supplies org 100 and customer 710, and the member set beforehand is cleared.
        // Two numbered goods rows are added so the test can show initData leaves one.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");
        bill.set("salebranchid", DataStore.find("ocdbd_channel", 200L));
        bill.set("member", 300L);
        bill.getDynamicObjectCollection("goodsentryentity").addNew().set("seq", 1);
        bill.getDynamicObjectCollection("goodsentryentity").addNew().set("seq", 2);
        DataModel model = new DataModel(bill);

        SaleOrderHelper.initData(model);

        assertEquals(100L, bill.getDynamicObject("bizorgid").getPkValue());
        assertEquals("R", bill.getString("terminaltype"));
        assertEquals(710L, bill.getLong("customerid"));
        assertEquals(10L, bill.getDynamicObject("creator").getPkValue());
        assertEquals(10L, bill.getLong("cashier"));
        assertEquals(1L, bill.getDynamicObject("currencyid").getPkValue());
        assertNull(bill.getDynamicObject("member"));
        assertEquals(1, bill.getDynamicObjectCollection("goodsentryentity").size());
    }

    @Test
    void aSaleReturnIsInvoicedRedAgainstItsSourceAndASaleBlue() {
        // Source order 2 has red invoices equal to its invoiced 100, so return 20 gets the
        // fully-reversed message instead of a new red invoice.
        DynamicObject source = DataStore.find("ocpos_saleorder", 2L);
        source.set("invoiceamount", amount("100"));
        source.set("redinvoiceamount", amount("100"));
        SaveServiceHelper.save(new DynamicObject[]{source});
        DynamicObject saleReturn = BusinessDataServiceHelper.loadSingle(20L, "ocpos_saleorder_return");

        assertEquals("发票已全部冲红。", SaleOrderHelper.createSaleOrderInvoice(saleReturn, 890L));

        DynamicObject sale = order();
        // Business type A with a saler that has an operator name; the refusal message starts with
        // the invoice API failure text.
        sale.set("biztype", "A");
        DynamicObject saler = new DynamicObject();
        saler.set("operatorname", "收银员");
        sale.set("saler", saler);
        // a blue invoice of a retail bill without lines is refused by the invoice check
        assertTrue(SaleOrderHelper.createSaleOrderInvoice(sale, 890L).startsWith("调用发票云API失败"));
    }

    @Test
    void aUsedTicketOnTheOrderStopsTheSettlementWithNothingSaved() {
        // Ticket 600 is already in status C and is listed in useticketentity, so settlement
        // throws. salestatus stays "" and no flow is saved, which shows the check runs before
        // anything is written.
        DynamicObject used = DataStore.find("ocdbd_ticketinfo", 600L);
        used.set("ticketstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{used});
        DynamicObject order = order();
        order.getDynamicObjectCollection("useticketentity").addNew().set("utticket", 600L);

        assertThrows(KDBizException.class,
                () -> SaleOrderHelper.savePayRecordAfterSettleOp(order, payRecords(3L, "100"), new HashMap<>()));

        assertEquals("", DataStore.find("ocpos_saleorder", 1L).getString("salestatus"));
        assertTrue(flowsOfOrder().isEmpty());
    }

    @Test
    void aCreditCollectionNeedsACreditAccountOnEveryReceivableRow() {
        // A final bill of base type 1007 with a receivable row that has no credit account. The
        // message names the row by its seq, 1.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder_final");
        bill.set("basebilltype", 1007L);
        bill.set("salebranchid", DataStore.find("ocdbd_channel", 200L));
        bill.getDynamicObjectCollection("arentryentity").addNew().set("seq", 1);

        assertEquals("应收明细第1行,信用账户为空。", assertThrows(KDBizException.class,
                () -> SaleOrderHelper.savePayRecordAfterSettleOp(bill, payRecords(3L, "100"), null)).getMessage());
    }

    @Test
    void aCreditPaymentDrawsOnTheCreditAccountUpToItsLimit() {
        // Credit pay way 4 on account 950: the record gets the account and a positive credit flow
        // id, usedamount rises by 80, and debitopr becomes user 10.
        DynamicObject payRecord = payRecords(4L, "80").get(0);
        payRecord.set("creditaccountid", 950L);
        PaymentRecord record = record(4L, "80");
        DynamicObject order = order();

        SaleOrderHelper.setEachPaymentRecord(order, record, payRecord);

        assertEquals(950L, record.getCreditAccountId());
        assertTrue(record.getCreditFlowId() > 0L);
        assertEquals(0, amount("80").compareTo(DataStore.find("ocdbd_credit_accountinfo", 950L).getBigDecimal("usedamount")));
        assertEquals(10L, order.getDynamicObject("debitopr").getPkValue());
        // A second draw of 80 on the same account throws KDBizException.
        assertThrows(KDBizException.class, () -> SaleOrderHelper.setEachPaymentRecord(order(), record(4L, "80"), payRecord));
    }

    @Test
    void anOnlineRefundAuditsTheReturnAsRefunded() {
        DynamicObject saleReturn = BusinessDataServiceHelper.loadSingle(20L, "ocpos_saleorder_return");
        saleReturn.set("billstatus", "B");
        JSONObject params = new JSONObject();
        params.put("payWay", payMode(3L));
        params.put("amount", amount("-70"));

        SaleOrderHelper.afterPaySuccess(saleReturn, Collections.singletonList(params), "0");

        DynamicObject saved = DataStore.find("ocpos_saleorder_return", 20L);
        assertEquals("C", saved.getString("billstatus"));
        assertEquals("I", saved.getString("orderstatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo(saved.getBigDecimal("stillneedtopay")));
    }
}
