// Replacement for the suite's ocdbd QueryFundsHelper: store fund figures from the store's records: the day's adjustment of a pay type at a store (audited adjustment bills), and a payment entry's payable balance.
package kd.occ.ocdbd.business.helper.pos;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryFundsHelper {

    /**
     * Adjustment bills, entity {@value #ADJUST_ENTITY}: each line of entry "adjustentry" moves
     * "outamount" on "adjustdate" at "store" from pay type "outpaytype" to pay type "inpaytype".
     */
    public static final String ADJUST_ENTITY = "ocpos_adjustment";

    private static final String AUDITED = "C";

    /**
     * The net adjustment of a pay type at a store on a date, over the audited adjustment bills:
     * the amounts moved into the pay type less the amounts moved out of it.
     */
    public static BigDecimal getAdjustAmount(long storeId, long payTypeId, Date date) {
        return sumMoved(storeId, "adjustentry.inpaytype", payTypeId, date)
                .subtract(sumMoved(storeId, "adjustentry.outpaytype", payTypeId, date));
    }

    private static BigDecimal sumMoved(long storeId, String payTypePath, long payTypeId, Date date) {
        QFilter filter = new QFilter("billstatus", "=", AUDITED);
        filter.and(new QFilter("adjustentry.store", "=", storeId));
        filter.and(new QFilter("adjustentry.adjustdate", "=", date));
        filter.and(new QFilter(payTypePath, "=", payTypeId));
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(ADJUST_ENTITY, "adjustentry.outamount as amount",
                new QFilter[]{filter})) {
            sum = sum.add(row.getBigDecimal("amount"));
        }
        return sum;
    }

    /**
     * The payable balance of a payment bill's entry line for the day: the balance carried in
     * ("beforebalapayamt") plus the day's amount to pay in ("shouldpayamt") plus the adjustment
     * ("guestabjamt") less the amount paid in ("payamt").
     */
    public static BigDecimal queryTodayBalancePayAmount(DynamicObject paymentEntry) {
        return paymentEntry.getBigDecimal("beforebalapayamt")
                .add(paymentEntry.getBigDecimal("shouldpayamt"))
                .add(paymentEntry.getBigDecimal("guestabjamt"))
                .subtract(paymentEntry.getBigDecimal("payamt"));
    }
}
