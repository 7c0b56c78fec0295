// Replacement for the suite's ocbase PriceServiceUtil: an item's price from the price policies in the store.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;

/**
 * A price policy (ocdbd_pricepolicy) is for a sale org and currency, optionally one customer
 * channel and a date range (begindate, enddate, each optional); its entryentity rows give an item's
 * price, optionally per unit. The range holds its first and its last day.
 */
public class PriceServiceUtil {

    /**
     * The policy price of the item: from an entry of the item in the param's unit (or one with no
     * unit) of a policy of the sale org and currency that covers the order date and is for the
     * customer (or for no customer). A customer's policy wins over a general one, a row of the
     * unit over one without. The price is ZERO when no policy matches.
     */
    public static PriceFetchResult getItemPrice(PriceFetchParam param) {
        QFilter filter = new QFilter("saleorg", "=", param.getSaleorgId());
        filter.and("currency", "=", param.getCurrencyId());
        filter.and("entryentity.item", "=", param.getItemId());
        DynamicObject best = null;
        int bestRank = -1;
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_pricepolicy",
                "customer,begindate,enddate,entryentity.unit as unit,entryentity.price as price", filter.toArray())) {
            long customer = row.getLong("customer");
            long unit = row.getLong("unit");
            if (customer != 0L && customer != param.getCustomerId()
                    || unit != 0L && unit != param.getUnitId()
                    || !covers(row, param.getOrderDate())) {
                continue;
            }
            int rank = (customer != 0L ? 2 : 0) + (unit != 0L ? 1 : 0);
            if (rank > bestRank) {
                best = row;
                bestRank = rank;
            }
        }
        PriceFetchResult result = new PriceFetchResult();
        result.setPolicyPrice(best == null ? BigDecimal.ZERO : best.getBigDecimal("price"));
        return result;
    }

    private static boolean covers(DynamicObject policy, Date date) {
        if (date == null) {
            return true;
        }
        Date begin = policy.getDate("begindate");
        Date end = policy.getDate("enddate");
        return (begin == null || !date.before(begin)) && (end == null || !DateUtil.formatDate(date).after(end));
    }
}
