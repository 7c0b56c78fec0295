// Stand-in for the host platform's base data service, read from the store: a company's accounting
// info (bos_org.basecurrency / bos_org.exratetable), base data queries, unit conversions
// (bd_measureunitconv) and exchange rates (bd_exrate_tree).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryRunner;

public class BaseDataServiceHelper {

    /**
     * The base currency and exchange-rate table of a company, under the keys "baseCurrencyID" and
     * "exchangeRateTableID"; empty when the company has no base currency.
     */
    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        Map<String, Long> info = new HashMap<>(2);
        DynamicObject company = companyId == null ? null : DataStore.raw("bos_org", companyId);
        if (company == null) {
            return info;
        }
        long currencyId = DynamicObject.toLong(QueryRunner.read(company, "basecurrency"));
        if (currencyId == 0L) {
            return info;
        }
        info.put("baseCurrencyID", currencyId);
        info.put("exchangeRateTableID", DynamicObject.toLong(QueryRunner.read(company, "exratetable")));
        return info;
    }

    /**
     * Rows of base data that pass the filter, with the selected fields. The org id would limit the
     * rows to those the org may use; the store keeps no such control, so every row is given.
     */
    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter,
                                                        String selectFields) {
        QFilter[] filters = filter == null ? null : new QFilter[]{filter};
        return QueryRunner.query(entityName, selectFields, filters, null, 0, 0);
    }

    /**
     * The conversion from one unit to another: the row for the material, else a row without a
     * material. Null when there is none. Fields numerator and denominator (1 src = numerator /
     * denominator des).
     */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter filter = new QFilter("srcunit", "=", srcUnitId);
        filter.and("desunit", "=", desUnitId);
        DynamicObject general = null;
        for (DynamicObject row : QueryRunner.records("bd_measureunitconv", new QFilter[]{filter}, null, 0)) {
            long material = DynamicObject.toLong(QueryRunner.read(row, "material"));
            if (materialId != null && material == materialId) {
                return DataStore.find("bd_measureunitconv", row.getPkValue());
            }
            if (material == 0L && general == null) {
                general = row;
            }
        }
        return general == null ? null : DataStore.find("bd_measureunitconv", general.getPkValue());
    }

    /**
     * The rate from one currency to another in a rate table on a date: excval of the latest
     * bd_exrate_tree row (orgcur = src, cur = target) in force on that date, else indirectexrate of
     * the latest reverse row. Null when neither exists.
     */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurId, Long tarCurId, Date date) {
        DynamicObject direct = latestRate(exRateTableId, srcCurId, tarCurId, date);
        if (direct != null) {
            return direct.getBigDecimal("excval");
        }
        DynamicObject reverse = latestRate(exRateTableId, tarCurId, srcCurId, date);
        return reverse == null ? null : reverse.getBigDecimal("indirectexrate");
    }

    private static DynamicObject latestRate(Long tableId, Long orgCurId, Long curId, Date date) {
        QFilter filter = new QFilter("exctable", "=", tableId);
        filter.and("orgcur", "=", orgCurId);
        filter.and("cur", "=", curId);
        if (date != null) {
            filter.and("effectdate", "<=", date);
        }
        List<DynamicObject> rows = QueryRunner.records("bd_exrate_tree", new QFilter[]{filter}, "effectdate desc", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
