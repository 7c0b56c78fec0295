// Replacement for the suite's ocbase PaymentFlowHelper: writes and reads the payment flow records (ocdbd_paymentflow) of bills in the store.
package kd.occ.ocbase.business.payhelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;

/**
 * Payment flows, entity {@value #ENTITY}: one record per payment ("payoption" "1") or refund
 * ("0") of a bill, with its pay way ("settlement"), amount ("settleamount"), status ("paystatus",
 * "A" = done) and what the pay way needs (card, credit account, gateway order number). A done
 * refund of a flow (payflowid) adds its amount to that flow's "refundamount", so refunds, kept
 * negative, sum up there; "isallrefund" is set once settleamount + refundamount reaches zero.
 */
public class PaymentFlowHelper {

    public static final String ENTITY = "ocdbd_paymentflow";

    private static final String PAY = "1";

    private static final String REFUND = "0";

    private static final String DONE = "A";

    /** Saves one flow from the given field values. */
    public static void insertPaymentFlow(Map<String, Object> paymentMap) {
        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        paymentMap.forEach(flow::set);
        SaveServiceHelper.save(new DynamicObject[]{flow});
    }

    /**
     * Saves the flow of a payment record as a payment ("1") or a refund ("0"); a record without a
     * status counts as done ("A"). Extra field values in data, when given, are set on the flow too.
     * A done refund is also added to the refunded amount of the flow it refunds.
     */
    public static void saveAllPaymentFlow(PaymentRecord record, String payOption, Map<String, Object> data) {
        String payStatus = record.getPayStatus() == null || record.getPayStatus().isEmpty() ? DONE : record.getPayStatus();
        BigDecimal amount = record.getAmount() == null ? BigDecimal.ZERO : record.getAmount();
        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        flow.set("billid", record.getBillId());
        flow.set("billno", record.getBillNo());
        flow.set("sourcebillid", record.getSourcebillId());
        flow.set("payflowid", record.getPayFlowId());
        flow.set("saleorg", record.getSaleorg());
        flow.set("branch", record.getBranch());
        flow.set("settlement", record.getPayWay());
        flow.set("paywaytype", record.getPayWayType());
        flow.set("currency", record.getPayCurrency());
        flow.set("settleamount", amount);
        flow.set("refundamount", BigDecimal.ZERO);
        flow.set("isallrefund", Boolean.FALSE);
        flow.set("wipeamount", record.getWipeAmount());
        flow.set("paytime", record.getPaytime());
        flow.set("payoption", payOption);
        flow.set("paystatus", payStatus);
        flow.set("orderno", record.getOrderNo());
        flow.set("bankexchangeno", record.getBankExchangeNo());
        flow.set("cardno", record.getCardNo());
        flow.set("creditaccountid", record.getCreditAccountId());
        flow.set("creditflowid", record.getCreditFlowId());
        flow.set("tickettype", record.getTicketType());
        flow.set("ticketinfo", record.getTicketInfo());
        flow.set("errormsg", record.getErrorMsg());
        if (data != null) {
            data.forEach(flow::set);
        }
        SaveServiceHelper.save(new DynamicObject[]{flow});

        if (REFUND.equals(payOption) && DONE.equals(payStatus) && record.getPayFlowId() > 0L) {
            DynamicObject paidFlow = BusinessDataServiceHelper.loadSingle(record.getPayFlowId(), ENTITY);
            if (paidFlow != null) {
                BigDecimal refunded = paidFlow.getBigDecimal("refundamount").add(amount);
                paidFlow.set("refundamount", refunded);
                paidFlow.set("isallrefund", paidFlow.getBigDecimal("settleamount").add(refunded).signum() <= 0);
                SaveServiceHelper.save(new DynamicObject[]{paidFlow});
            }
        }
    }

    /**
     * The done payment flows of a bill that are not wholly refunded yet, oldest first: what a
     * red-letter return of the bill can still refund.
     */
    public static DynamicObject[] getRedRefundFlow(long billId) {
        QFilter filter = new QFilter("billid", "=", billId);
        filter.and(new QFilter("payoption", "=", PAY));
        filter.and(new QFilter("paystatus", "=", DONE));
        List<DynamicObject> flows = new ArrayList<>();
        for (DynamicObject flow : BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{filter}, "id")) {
            if (!flow.getBoolean("isallrefund")) {
                flows.add(flow);
            }
        }
        return flows.toArray(new DynamicObject[0]);
    }

    /**
     * Adds an amount settled on a credit receivable to the settled amount ("alrsettleamount") of
     * the bill's done credit payment flow on that credit account.
     */
    public static void updateRecCreditAmount(long creditAccountId, long billId, BigDecimal amount) {
        QFilter filter = new QFilter("billid", "=", billId);
        filter.and(new QFilter("creditaccountid", "=", creditAccountId));
        filter.and(new QFilter("payoption", "=", PAY));
        filter.and(new QFilter("paystatus", "=", DONE));
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(ENTITY, "id,alrsettleamount", new QFilter[]{filter});
        if (flow == null) {
            return;
        }
        flow.set("alrsettleamount", flow.getBigDecimal("alrsettleamount").add(amount));
        SaveServiceHelper.save(new DynamicObject[]{flow});
    }
}
