/*
 * Static helpers for the sale order form, with no shared state between calls. Some query the data
 * store directly for exchange rates, payment flows, warehouses, locations and sale content prices.
 * The amount updaters share one path: SaleOrderAmountHelper.getRecalculateLineAmountMap computes a
 * map of amounts for the row, and setFrom copies back only the keys each caller names, so a key
 * missing from the map leaves the row's old value. updateReceivableAmount sums the stored
 * linereceivableamount of every row, so the bill total is only as current as the rows it adds up.
 */
package kd.occ.ocpos.common.saleorder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocpos.business.saleorder.SaleAmountHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderAmountHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.F7Util;

/**
 * Shared steps of the sale order: services, rates, default warehouses and the amounts of a goods
 * row (entry {@code goodsentryentity}).
 */
public class CommonUtils {

    /**
     * Calls a service of another application with the one parameter and gives its result as a JSON
     * object (null when the service returns nothing).
     */
    public static JSONObject doService(String cloudId, String appId, String serviceName, String methodName,
                                       Object param) {
        // The single parameter is wrapped in an Object array, because invokeBizService takes the
        // method's arguments as an array.
        Object result = DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName,
                new Object[]{param});
        // Normalises the result: null and JSONObject pass through, a String is parsed as JSON
        // text, and anything else is converted by JSON.toJSON and cast.
        if (result == null || result instanceof JSONObject) {
            return (JSONObject) result;
        }
        if (result instanceof String) {
            return JSON.parseObject((String) result);
        }
        return (JSONObject) JSON.toJSON(result);
    }

    /**
     * Rate converting an amount in the first currency into the second, from the latest rate in
     * force ({@code bd_exrate_tree}); the reverse rate's indirect rate when there is no direct one,
     * 1 for the same currency and 0 when there is none.
     */
    public static BigDecimal getCurrencyRate(long srcCurrencyId, long targetCurrencyId) {
        // Same-currency short cut with no query; for any other pair the direct rate is tried
        // first, then the reverse pair.
        if (srcCurrencyId == targetCurrencyId) {
            return BigDecimal.ONE;
        }
        Date now = TimeServiceHelper.now();
        QFilter filter = new QFilter("orgcur", "=", srcCurrencyId);
        filter.and("cur", "=", targetCurrencyId);
        // Only rates already in force count; sorting by effectdate descending with a limit of 1
        // takes the newest of them.
        filter.and("effectdate", "<=", now);
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate_tree", "excval", filter.toArray(),
                "effectdate desc", 1);
        if (!rates.isEmpty()) {
            return rates.get(0).getBigDecimal("excval");
        }
        // No direct rate, so the reverse pair (target to source) is queried, reading its
        // indirectexrate column instead of excval.
        QFilter reverse = new QFilter("orgcur", "=", targetCurrencyId);
        reverse.and("cur", "=", srcCurrencyId);
        reverse.and("effectdate", "<=", now);
        rates = QueryServiceHelper.query("bd_exrate_tree", "indirectexrate", reverse.toArray(),
                "effectdate desc", 1);
        // Zero rather than null when neither direction has a rate, so a caller that multiplies
        // gets 0 instead of a NullPointerException.
        return rates.isEmpty() ? BigDecimal.ZERO : rates.get(0).getBigDecimal("indirectexrate");
    }

    /**
     * Whether a refund is for the whole amount settled by the payment flow
     * ({@code ocdbd_paymentflow}); false when the flow is not found.
     */
    public static boolean checkReturnEqualPayAmount(BigDecimal refundAmount, String payFlowId) {
        // The id text is converted to a long before the lookup; queryOne returns the one
        // settleamount row, or null.
        DynamicObject payFlow = QueryServiceHelper.queryOne("ocdbd_paymentflow", "settleamount",
                new QFilter("id", "=", CommonUtil.formatStringToLong(payFlowId)).toArray());
        // Either input missing means no match, not an exception.
        if (payFlow == null || refundAmount == null) {
            return false;
        }
        // Absolute values are compared with compareTo, so sign and scale are ignored: a refund of
        // -100.00 against a settled 100 returns true.
        return refundAmount.abs().compareTo(payFlow.getBigDecimal("settleamount").abs()) == 0;
    }

    /**
     * Whether the bill on the form takes no stock, so its stock check is passed: return bills and
     * stored-value bills.
     */
    public static boolean checkOrderType(IDataModel model) {
        // basebilltype is read as a long id and compared with 1010 (RETURN) and 1004 (STORE); any
        // other type, CHANGE included, returns false.
        long billTypeId = CommonUtil.formatObejctToLong(model.getValue("basebilltype"));
        return billTypeId == BillTypeEnum.RETURN.getId() || billTypeId == BillTypeEnum.STORE.getId();
    }

    /** The branch's delivery warehouse (audited, enabled, marked for delivery); null when none. */
    public static DynamicObject getDefaultDeliveryStock(DynamicObject branch) {
        if (branch == null) {
            return null;
        }
        // Starts from the branch's own warehouse filter and narrows it to delivery warehouses;
        // only the id field is loaded.
        QFilter filter = F7Util.getStockIdFilter(branch);
        filter.and("isdelivery", "=", Boolean.TRUE);
        return BusinessDataServiceHelper.loadSingle("ococic_warehouse", "id", filter.toArray());
    }

    /** A location ({@code ococic_location}) of the warehouse; null when it has none. */
    public static DynamicObject getStockPositionByStockId(DynamicObject stock) {
        if (stock == null) {
            return null;
        }
        // Locations are matched on the warehouse's primary key, loading only id and warehouseid.
        QFilter filter = new QFilter("warehouseid", "=", DynamicObjectUtil.getPkValue(stock));
        return BusinessDataServiceHelper.loadSingle("ococic_location", "id,warehouseid", filter.toArray());
    }

    /** The saler's department (its {@code dpt}); null without a saler. */
    public static Object getDeptObj(DynamicObject saler) {
        return DynamicObjectUtil.get(saler, "dpt");
    }

    /**
     * Whether the row goes back to stock: the bill is a return, or a change whose row is a return
     * row (sale option "0").
     */
    public static boolean isChangeReturnOrReturn(DynamicObject dataEntity, DynamicObject entryEntity) {
        long billTypeId = CommonUtil.formatObejctToLong(DynamicObjectUtil.get(dataEntity, "basebilltype"));
        // && binds tighter than ||, so this reads RETURN or (CHANGE and sale option "0"): every
        // row of a return bill counts, but on a change bill only its return rows do.
        return billTypeId == BillTypeEnum.RETURN.getId()
                || billTypeId == BillTypeEnum.CHANGE.getId()
                && "0".equals(DynamicObjectUtil.getString(entryEntity, "saleoption"));
    }

    /**
     * Sets the row's retail price: the channel price policy's price when the bill uses price
     * policies, else the retail price of the goods and barcode in the branch's sale content.
     */
    public static void setRetailPrice(IFormView view, DynamicObject entryEntity, long goodsId, long barCodeId,
                                      int index, boolean isEnablePricePolicy) {
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        // The bill header supplies branch and currency for both price sources below.
        long branchId = DynamicObjectUtil.getPkValue(dataEntity, "salebranchid");
        long currencyId = DynamicObjectUtil.getPkValue(dataEntity, "currencyid");
        BigDecimal retailPrice;
        if (isEnablePricePolicy) {
            Date bizDate = dataEntity == null ? null : dataEntity.getDate("bizdate");
            // Price policy path: the helper is given the business date, the branch, the sale org
            // found for that branch, the currency and the goods.
            long saleOrgId = SaleAmountHelper.getSaleOrgId(branchId);
            retailPrice = SaleAmountHelper.getGiftPrice(entryEntity, bizDate, branchId, saleOrgId, currencyId, goodsId);
        } else {
            // Without price policies, the price comes from the sale content row matching the
            // branch as channel, the currency, the goods and the barcode; queryOne gives one row
            // or null.
            QFilter filter = new QFilter("channelid", "=", branchId);
            filter.and("currencyid", "=", currencyId);
            filter.and("itemid", "=", goodsId);
            filter.and("barcodeid", "=", barCodeId);
            DynamicObject saleContent = QueryServiceHelper.queryOne("ocdbd_itemsalecontent", "retailprice",
                    filter.toArray());
            retailPrice = DynamicObjectUtil.getBigDecimal(saleContent, "retailprice");
        }
        // When neither source gives a price, zero is stored, so this method never writes a null
        // retail price.
        entryEntity.set("retailprice", retailPrice == null ? BigDecimal.ZERO : retailPrice);
        // Only the retailprice cell of this row index is refreshed on the form; the row's other
        // amounts are not recomputed here (updateBalPriceAndAmount does that).
        view.updateView("retailprice", index);
    }

    /**
     * Recomputes the row's amount (retail price x quantity), balance amount, price and rates after
     * its retail price changed, keeping its discounts.
     */
    public static void updateBalPriceAndAmount(DynamicObject entryEntity) {
        // The row's current saleqty is passed as the changed value, so the helper recomputes as if
        // the quantity had been re-entered, and setData writes its map back to the row.
        BigDecimal saleQty = DynamicObjectUtil.getBigDecimal(entryEntity, "saleqty");
        SaleAmountHelper.setData(
                SaleOrderAmountHelper.getRecalculateLineAmountMap(entryEntity, "saleqty", saleQty, false),
                entryEntity);
    }

    /** Recomputes the deposit scale of a booked row from its deposit and balance. */
    public static void updateDepositscale(DynamicObject entryEntity) {
        BigDecimal deposit = DynamicObjectUtil.getBigDecimal(entryEntity, "deposit");
        // Recomputes with deposit as the changed field but copies back only depositscale; every
        // other value in the map is dropped.
        setFrom(SaleOrderAmountHelper.getRecalculateLineAmountMap(entryEntity, "deposit", deposit, false),
                entryEntity, "depositscale");
    }

    /**
     * Recomputes the row's receivable amount (the deposit of a booked row, else the balance less
     * manual discount, deposit and unpaid final payment) and the bill's receivable amount, the sum
     * of its rows'.
     */
    public static void updateReceivableAmount(IDataModel model, DynamicObject entryEntity) {
        // Called with no changed field name; only linereceivableamount is copied from the
        // resulting map.
        setFrom(SaleOrderAmountHelper.getRecalculateLineAmountMap(entryEntity, "", BigDecimal.ZERO, false),
                entryEntity, "linereceivableamount");
        DynamicObject dataEntity = model.getDataEntity(true);
        // Adds the stored linereceivableamount of every row, so rows not recomputed here count
        // with their old value; for example, rows of 50 and 30 give 80.
        BigDecimal receivableAmount = BigDecimal.ZERO;
        for (DynamicObject row : dataEntity.getDynamicObjectCollection("goodsentryentity")) {
            receivableAmount = receivableAmount.add(DynamicObjectUtil.getBigDecimal(row, "linereceivableamount"));
        }
        // The total is written through model.setValue, whereas the row fields above are set on the
        // entries directly.
        model.setValue("receivableamount", receivableAmount);
    }

    /**
     * Recomputes the final amount expected of the row (balance less manual discount, deposit and
     * final amount received for a booked row, zero otherwise) and its unpaid part.
     */
    public static void updateExpectFinalAmount(DynamicObject entryEntity) {
        // One recalculation feeds both copies, so expectfinalamount and its unpaid part come from
        // the same figures.
        Map<String, BigDecimal> amounts =
                SaleOrderAmountHelper.getRecalculateLineAmountMap(entryEntity, "", BigDecimal.ZERO, false);
        setFrom(amounts, entryEntity, "expectfinalamount");
        setFrom(amounts, entryEntity, "noreceexpectfinalamount");
    }

    /** Copies one amount of the recalculation to the row; gift rows get none. */
    private static void setFrom(Map<String, BigDecimal> amounts, DynamicObject entryEntity, String key) {
        // The containsKey guard means that when the map has no such key, as for gift rows, the row
        // keeps its old value instead of being set to null.
        if (amounts.containsKey(key)) {
            entryEntity.set(key, amounts.get(key));
        }
    }
}
