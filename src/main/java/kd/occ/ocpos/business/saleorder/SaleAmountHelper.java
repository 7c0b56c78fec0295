/*
 * Static helpers that keep the amount fields of a POS sale line consistent and check user edits to
 * them. After a quantity or amount change, line values are recomputed by the sale, return and
 * conversion amount helpers. Results come back as a field-to-value map, which setData copies onto
 * the entry. The edit checks cover deposit, final payment, manual discount and balance deductions.
 * Each returns an empty string when the value is accepted, or a message to show. Other helpers
 * resolve gift prices, exchange pay amounts, remaining amounts to pay and leftover reserve
 * deposits. No state is kept between calls.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ORMUtil;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.CloseStatusEnum;
import kd.occ.ocpos.common.enums.SaleStatusEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds no instance state; callers use the static methods directly and never need an instance.
 */
@SdkDeprecated
public class SaleAmountHelper {

    /**
     * Used only by the price-service gift price lookup, to log the request and the response as
     * JSON.
     */
    private static final Log LOG = LogFactory.getLog(SaleAmountHelper.class);

    public SaleAmountHelper() {
    }

    /**
     * Does nothing unless the bill type is CVTSALE. A conversion line with no source bill, or with
     * notconfirm set, is recomputed from its own saleqty with share amounts cleared. Any other
     * conversion line takes its amounts from the matching entry of the source sale order, scaled
     * to the current saleqty.
     */
    public static void updateCvtAmountFieldsByQty(DynamicObject dataEntity, long billTypeId, DynamicObject entryEntity) {
        if (billTypeId == BillTypeEnum.CVTSALE.getId()) {
            long srcBillId = DynamicObjectUtils.getLong(dataEntity, "sourcebillid");
            boolean isNotConfirm = DynamicObjectUtils.getBoolean(dataEntity, "notconfirm");
            // A source bill id of 0 means the line has no source to copy amounts from.
            if (srcBillId == 0L || isNotConfirm) {
                BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(entryEntity, "saleqty");
                Map<String,BigDecimal> resultMap = SaleOrderAmountHelper.getRecalculateLineAmountMap(entryEntity,"saleqty", saleQty, true);
                setData(resultMap, entryEntity);
                // Header share amounts are reallocated only when the entity type name ends with
                // ocpos_saleorder; other bill forms reuse this path without that step.
                if(StringUtils.endsWith(dataEntity.getDataEntityType().getName(), "ocpos_saleorder")){
                    SaleOrderAmountHelper.recalculateShareAmount(dataEntity);
                }
                // Returning here keeps the source-based recomputation below from overwriting the
                // values just set.
                return;
            }

            Map<String, BigDecimal> result = getData(dataEntity, billTypeId, entryEntity, srcBillId);
            setData(result, entryEntity);
        }
    }

    /**
     * General recompute after fieldKey on the line changes to value. basebilltype may hold a
     * DynamicObject, a Long or a String. Any other type leaves the id at 0, which matches neither
     * special case, so share amounts are cleared.
     */
    public static void updateSaleAmountFields(DynamicObject dataEntity, DynamicObject entryEntity, String fieldKey, BigDecimal value) {

        Object billType = DynamicObjectUtils.get(dataEntity, "basebilltype");
        long billTypeId = 0L;
        if (billType instanceof DynamicObject) {
            billTypeId = DynamicObjectUtils.getPkValue((DynamicObject) billType);
        } else if (billType instanceof Long) {
            billTypeId = CommonUtil.formatObejctToLong(billType);
        } else if (billType instanceof String) {
            billTypeId = CommonUtil.formatStringToLong((String) billType);
        }
        // Ordinary bills clear line share amounts when an amount field changes.
        boolean isClearShareAmt = true;
        //换货类型非2的换货单、已确认的转销单不清空分摊金额
        if (billTypeId == BillTypeEnum.CHANGE.getId()) {
            String changeType = DynamicObjectUtils.getString(dataEntity, "changeitemtype");
            if (!StringUtils.equals(changeType, "2")) {
                isClearShareAmt = false;
            }
        } else if (billTypeId == BillTypeEnum.CVTSALE.getId()) {
            // Shares are kept when notconfirm is false and cleared when it is true.
            boolean isConfirm = DynamicObjectUtils.getBoolean(dataEntity, "notconfirm");
            if (!isConfirm) {
                isClearShareAmt = false;
            }
        }
        Map<String,BigDecimal> resultMap = SaleOrderAmountHelper.getRecalculateLineAmountMap(entryEntity, fieldKey, value,
                isClearShareAmt);
        setData(resultMap, entryEntity);
        // Same suffix check as in the conversion path: header shares are reallocated only on sale
        // order entities.
        if(StringUtils.endsWith(dataEntity.getDataEntityType().getName(), "ocpos_saleorder")){
            SaleOrderAmountHelper.recalculateShareAmount(dataEntity);
        }
    }

    /**
     * A return line linked to a source bill copies its amounts from the source entry in proportion
     * to saleqty. An unlinked line is recomputed from saleqty through the return amount helper.
     */
    public static void updateReturnAmountFieldsByQty(DynamicObject dataEntity, long billTypeId, DynamicObject entryEntity) {
        long srcBillId = DynamicObjectUtils.getLong(dataEntity, "sourcebillid");

        if (srcBillId != 0L) {
            Map<String, BigDecimal> result = getData(dataEntity, billTypeId, entryEntity, srcBillId);
            setData(result, entryEntity);
        } else {
            BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(entryEntity, "saleqty");
            updateReturnAmountFields(dataEntity, entryEntity, billTypeId, "saleqty", saleQty);
        }
    }

    /**
     * The header's business organisation and sale branch ids are passed to the return helper,
     * which computes the line map for the changed key and value.
     */
    public static void updateReturnAmountFields(DynamicObject dataEntity, DynamicObject entryEntity, long billTypeId, String key, BigDecimal value) {

        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        Map<String, BigDecimal> result = SaleReturnAmountHelper.getLineAmountMap(entryEntity, orgId, branchId, key, value);
        setData(result, entryEntity);

    }

    /**
     * Copies only keys that exist as properties of the entry's type, so helpers may return extra
     * keys without a failed set. Values are written in the map's iteration order.
     */
    public static void setData(Map<String, BigDecimal> result, DynamicObject entryEntity) {

        // An empty map leaves the entry unchanged.
        if (!CollectionUtils.isEmpty(result)) {
            DynamicObjectType entryType = entryEntity.getDynamicObjectType();
            Iterator<Map.Entry<String, BigDecimal>> iterator = result.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, BigDecimal> entry = iterator.next();
                String key = entry.getKey();
                if (entryType.getProperties().containsKey(key)) {
                    entryEntity.set(key, entry.getValue());
                }
            }

        }
    }

    /**
     * Loads the whole source sale order by id. Return and change-return rows go to the return
     * helper with the org and branch ids. Other CVTSALE rows go to the conversion helper. If the
     * source cannot be loaded, or the row is neither kind, the method returns null.
     */
    private static Map<String, BigDecimal> getData(DynamicObject dataEntity, long billTypeId, DynamicObject entryEntity, long srcBillId) {
        DynamicObject srcDataEntity = BusinessDataServiceHelper.loadSingle(srcBillId, "ocpos_saleorder");

        if (srcDataEntity != null) {
            long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
            long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
            long srcEntryId = DynamicObjectUtils.getLong(entryEntity, "srcbillentryid");
            BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(entryEntity, "saleqty");

            // The return check runs first, so a change-bill row that counts as a return uses the
            // return helper whatever the bill type.
            boolean isChangeReturnOrReturn = CommonUtils.isChangeReturnOrReturn(dataEntity, entryEntity);
            if (isChangeReturnOrReturn) {
                return SaleReturnAmountHelper.getLineAmountMapBySaleQty(srcDataEntity, srcEntryId, orgId, branchId, saleQty);
            } else if (billTypeId == BillTypeEnum.CVTSALE.getId()) {
                return SaleConvertAmountHelper.getLineAmountMapBySaleQty(srcDataEntity, srcEntryId, saleQty);
            }
        }

        return null;
    }

    /**
     * 对余款总额的校验
     *
     * @return 空串-能修改 其他-不能修改的提示
     */
    public static String checkBalAmount(DynamicObject itemEntry, String fieldKey, BigDecimal fieldValue) {
        // The value being edited replaces the stored one for its field. The balance is then amount
        // minus the three deductions. Example: amount 100, notincome 10, std 20, ticket edited to
        // 80 gives balance -10. The tip then shows 70, the largest value the edited field can
        // take. Any other fieldKey is checked against stored values only.
        String tip = "";

        BigDecimal amount = itemEntry.getBigDecimal("amount");
        BigDecimal notincomedisamount = itemEntry.getBigDecimal("notincomedisamount");
        BigDecimal stddiscountamount = itemEntry.getBigDecimal("stddiscountamount");
        BigDecimal ticketshareamount = itemEntry.getBigDecimal("ticketshareamount");
        switch (fieldKey) {
            case "notincomedisamount":
                notincomedisamount = fieldValue;
                break;
            case "stddiscountamount":
                stddiscountamount = fieldValue;
                break;
            case "ticketshareamount":
                ticketshareamount = fieldValue;
                break;
            default:
                break;
        }

        // Return rows may carry negative balances, so they never produce a tip here.
        boolean isReturnRow = CommonUtils.isChangeReturnOrReturn(itemEntry.getParent(), itemEntry);
        BigDecimal balamount = amount.subtract(notincomedisamount).subtract(stddiscountamount).subtract(ticketshareamount);
        if (!isReturnRow && balamount.compareTo(BigDecimal.ZERO) < 0) {
            // The currency format uses the JVM default locale.
            NumberFormat currency = NumberFormat.getCurrencyInstance();
            tip = String.format("输入金额不能超过 %s，请重新输入。", currency.format(balamount.add(fieldValue)));
        }
        return tip;
    }

    /**
     * 订金字段变了，校验金额是否合理
     */
    public static String depositChanged(IFormView view, DynamicObject dataEntity, DynamicObject entryItem, String fieldKey, BigDecimal fieldValue) {
        // Only book rows are checked. The payable base is balamount minus manualdiscount. When the
        // base is 0, the method returns an empty string without any check.
        String tip = "";

        boolean isBook = entryItem.getBoolean("isbook");
        //非订购行不能改订金
        if (!isBook) {
            return tip;
        }

        BigDecimal deposit = fieldValue;
        BigDecimal balamount = DynamicObjectUtil.getBigDecimal(entryItem, "balamount");
        BigDecimal manualdiscount = entryItem.getBigDecimal("manualdiscount");

        BigDecimal mustBalamount = balamount.subtract(manualdiscount);

        // Skipping a zero base avoids dividing by zero in the percentage below.
        if (mustBalamount.compareTo(BigDecimal.ZERO) != 0) {
            // The percentage is rounded to 2 places HALF_UP; for example, a deposit of 30 on a
            // base of 120 gives 25.00.
            BigDecimal depositScale = deposit.multiply(BigDecimal.valueOf(100)).divide(mustBalamount, 2, RoundingMode.HALF_UP);
            // A deposit larger than the base is rejected before the book policy helper is
            // consulted.
            if (deposit.compareTo(mustBalamount) > 0) {
                NumberFormat currency = NumberFormat.getCurrencyInstance();
                tip = String.format("订金不能超过 %s (实价金额-手工优惠额)，请重新输入。", currency.format(mustBalamount));
                return tip;
            }
            // The book policy helper gets the base and the derived percentage, and its message,
            // possibly empty, is returned as is.
            tip = SaleOrderBookPolicyHelper.depositScaleAboutFieldChanged(view, dataEntity, entryItem, fieldKey, mustBalamount, depositScale);
        }
        return tip;
    }

    /**
     * 订金比例变了，更新金额，校验金额是否合理
     */
    public static String depositScaleChanged(IFormView view, DynamicObject dataEntity, DynamicObject entryItem, String fieldKey, BigDecimal fieldValue) {
        // Works the reverse of depositChanged: the deposit is derived from the percentage instead.
        // With no division there is no zero-base guard, so a base of 0 still reaches the policy
        // helper.
        String tip = "";
        boolean isBook = entryItem.getBoolean("isbook");
        //非订购行不能改订金
        if (!isBook) {
            return tip;
        }

        BigDecimal depositScale = fieldValue;
        BigDecimal balamount = DynamicObjectUtil.getBigDecimal(entryItem, "balamount");
        BigDecimal manualdiscount = entryItem.getBigDecimal("manualdiscount");
        BigDecimal mustBalamount = balamount.subtract(manualdiscount);

        // Example: base 200 and percentage 150 give a deposit of 300.00, which exceeds the base
        // and fails the check below.
        BigDecimal deposit = mustBalamount.multiply(depositScale).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        if (deposit.compareTo(mustBalamount) > 0) {
            String saleOption = DynamicObjectUtils.getString(entryItem, "saleoption");
            // Rows with saleoption "0" may exceed 100 percent; isReturnRowData treats that option
            // as a return row on change bills.
            if (!StringUtils.equals(saleOption, "0")) {
                tip = "订金比例不能超过100，请重新输入。";
                return tip;
            }
        }
        tip = SaleOrderBookPolicyHelper.depositScaleAboutFieldChanged(view, dataEntity, entryItem, fieldKey, mustBalamount, depositScale);
        return tip;
    }

    /**
     * 尾款字段变了，校验金额是否合理
     */
    public static String finalPaymentChanged(IFormView view, DynamicObject dataEntity, DynamicObject entryItem, String fieldKey, BigDecimal fieldValue) {
        // Only non-book rows are checked. The unreceived final payment is the new value minus what
        // was already received. The line receivable is balamount minus manual discount, deposit
        // and that unreceived part. Sale rows may not go below zero and return rows may not go
        // above it.
        String tip = "";
        boolean isBook = entryItem.getBoolean("isbook");
        //订购行不能改尾款
        if (isBook) {
            return tip;
        }

        BigDecimal finalpayment = fieldValue;
        BigDecimal receivedfinalpayment = entryItem.getBigDecimal("receivedfinalpayment");
        BigDecimal norecefinalamount = finalpayment.subtract(receivedfinalpayment);
        BigDecimal balamount = DynamicObjectUtil.getBigDecimal(entryItem, "balamount");
        BigDecimal manualdiscount = entryItem.getBigDecimal("manualdiscount");
        BigDecimal deposit = entryItem.getBigDecimal("deposit");
        // Example: balamount 100, manual 10, deposit 20, received 0 and final payment 80 give -10.
        // The tip then shows 70, the most the final payment can be.
        BigDecimal linereceivableamount = balamount.subtract(manualdiscount).subtract(deposit).subtract(norecefinalamount);

        BigDecimal finalpaymentScale = BigDecimal.ZERO;
        BigDecimal mustBalamount = balamount.subtract(manualdiscount);

        boolean isReturnRow = CommonUtils.isChangeReturnOrReturn(dataEntity, entryItem);
        //尾款+以收订金>原币金额
        if (!isReturnRow && linereceivableamount.compareTo(BigDecimal.ZERO) < 0 || isReturnRow && linereceivableamount.compareTo(BigDecimal.ZERO) > 0) {
            NumberFormat currency = NumberFormat.getCurrencyInstance();
            tip = String.format("输入金额不能超过 %s，请重新输入。", currency.format(linereceivableamount.add(norecefinalamount)));
            return tip;
        }
        BigDecimal oneHundred = new BigDecimal(100);
        // The percentage is the final payment over the base. With a zero base, any non-zero final
        // payment counts as 100 and a zero one stays 0.
        if (mustBalamount.compareTo(BigDecimal.ZERO) != 0) {
            finalpaymentScale = finalpayment.multiply(oneHundred).divide(mustBalamount, 2, RoundingMode.HALF_UP);
        } else if (finalpayment.compareTo(BigDecimal.ZERO) != 0) {
            finalpaymentScale = oneHundred;
        }

        // Absolute values are compared so negative return-row amounts are measured by size.
        if (fieldValue.abs().compareTo(mustBalamount.abs()) > 0) {
            NumberFormat currency = NumberFormat.getCurrencyInstance();
            tip = String.format("订金不能超过 %s (实价金额-手工优惠额)，请重新输入。", currency.format(mustBalamount));
            return tip;
        }

        // Return rows skip the balance policy helper and get an empty tip.
        if (!isReturnRow)
            tip = SaleOrderBalancePolicyHelper.finalpaymentScaleAboutFieldChanged(view, dataEntity, entryItem, fieldKey, mustBalamount, finalpaymentScale);
        return tip;
    }

    /**
     * 尾款比例变了，更新金额，校验金额是否合理
     */
    public static String finalPaymentScaleChanged(IFormView view, DynamicObject dataEntity, DynamicObject entryItem, String fieldKey, BigDecimal fieldValue) {

        // Derives the final payment from the percentage, rounded to 2 places. It is used only to
        // test the line receivable; the policy helper gets the base and the percentage. Example:
        // balamount 100, manual 0, deposit 30, received 0 and percentage 80 give a final payment
        // of 80. The receivable is then -10, which is rejected unless saleoption is "0".
        String tip = "";
        boolean isBook = entryItem.getBoolean("isbook");
        //订购行不能改尾款
        if (isBook) {
            return tip;
        }

        BigDecimal finalpaymentScale = fieldValue;
        BigDecimal receivedfinalpayment = entryItem.getBigDecimal("receivedfinalpayment");
        BigDecimal balamount = DynamicObjectUtil.getBigDecimal(entryItem, "balamount");
        BigDecimal manualdiscount = entryItem.getBigDecimal("manualdiscount");
        BigDecimal deposit = entryItem.getBigDecimal("deposit");
        BigDecimal mustBalamount = balamount.subtract(manualdiscount);
        BigDecimal finalpayment = mustBalamount.multiply(finalpaymentScale).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
        BigDecimal norecefinalamount = finalpayment.subtract(receivedfinalpayment);

        BigDecimal linereceivableamount = balamount.subtract(manualdiscount).subtract(deposit).subtract(norecefinalamount);
        boolean isReturnRow = CommonUtils.isChangeReturnOrReturn(dataEntity, entryItem);
        if (!isReturnRow && linereceivableamount.compareTo(BigDecimal.ZERO) < 0) {
            String saleOption = DynamicObjectUtils.getString(entryItem, "saleoption");
            if (!StringUtils.equals(saleOption, "0")) {
                tip = "尾款比例不能超过 100，请重新输入。";
                return tip;
            }
        }
        // As in finalPaymentChanged, return rows get neither the over-100 check nor the policy
        // helper.
        if (!isReturnRow)
            tip = SaleOrderBalancePolicyHelper.finalpaymentScaleAboutFieldChanged(view, dataEntity, entryItem, fieldKey, mustBalamount, finalpaymentScale);
        return tip;
    }

    /**
     * 手工优惠额变了，校验金额是否合理
     */
    public static String manualDiscountChanged(DynamicObject dataEntity, DynamicObject itemEntry, String fieldKey, BigDecimal fieldValue) {
        // Uses the stored deposit and unreceived final payment with the new manual discount.
        // Example: balamount 100, deposit 30, unreceived 50 and discount 30 give -10, so the tip
        // shows 20 as the largest allowed discount. The sign rule per row kind matches
        // finalPaymentChanged.
        String tip = "";
        BigDecimal balamount = itemEntry.getBigDecimal("balamount");

        BigDecimal manualdiscount = fieldValue;
        BigDecimal deposit = itemEntry.getBigDecimal("deposit");
        BigDecimal norecefinalamount = itemEntry.getBigDecimal("norecefinalamount");

        BigDecimal linereceivableamount = balamount.subtract(manualdiscount).subtract(deposit).subtract(norecefinalamount);
        boolean isReturnRow = CommonUtils.isChangeReturnOrReturn(dataEntity, itemEntry);
        //尾款+以收订金>原币金额
        if (!isReturnRow && linereceivableamount.compareTo(BigDecimal.ZERO) < 0 || isReturnRow && linereceivableamount.compareTo(BigDecimal.ZERO) > 0) {
            NumberFormat currency = NumberFormat.getCurrencyInstance();
            tip = String.format("输入金额不能超过 %s，请重新输入。", currency.format(linereceivableamount.add(manualdiscount)));
        }
        return tip;
    }

    /**
     * Builds a price request from one row-like object, either the header or a promotion goods
     * entry. Quantity, unit, sale attribute, auxiliary attribute and stock type are read from that
     * object. Owner, policy price and item assist attribute are sent as 0, and the business type
     * is a fixed id.
     */
    private static PriceFetchParam buildPriceParam(DynamicObject dataEntity, Date bizDate, long branchId, long saleOrgId, long currencyId, long goodsId) {
        PriceFetchParam params = new PriceFetchParam();
        //货主
        params.setOwnerId(0);

        // The sale branch is passed as the customer of the price request.
        params.setSaleorgId(saleOrgId);
        //客户
        params.setCustomerId(branchId);
        //终端政策价格
        params.setPolicyPriceId(0);
        //币种Id
        params.setCurrencyId(currencyId);
        // 单据日期
        params.setOrderDate(bizDate);
        // 数量
        params.setQty(DynamicObjectUtils.getBigDecimal(dataEntity, "saleqty"));
        // 商品Id
        params.setItemId(goodsId);
        // 计价单位
        params.setUnitId(DynamicObjectUtils.getPkValue(dataEntity, "unit"));
        // 销售属性
        params.setItemSaleAttr(DynamicObjectUtils.getPkValue(dataEntity, "saleattr"));
        // 商品辅助属性
        params.setItemAssistattrId(0);
        // 物料辅助属性
        params.setMaterialAssistattrId(DynamicObjectUtils.getPkValue(dataEntity, "auxattrid"));
        // 库存类型
        params.setStoreTypeId(DynamicObjectUtils.getPkValue(dataEntity, "channelstocktypeid"));
        // 业务类型
        params.setBusinessType(1027317068355108864L);
        return params;
    }

    /**
     * Calls the item price service once and returns only the policy price from its result; request
     * and response are both logged.
     */
    public static BigDecimal getGiftPrice(DynamicObject dataEntity, Date bizDate, long branchId, long saleOrgId, long currencyId, long goodsId) {
        PriceFetchParam params = buildPriceParam(dataEntity, bizDate, branchId, saleOrgId, currencyId, goodsId);
        LOG.info("渠道价格政策传参：" + JSONObject.toJSONString(params));
        PriceFetchResult result = PriceServiceUtil.getItemPrice(params);
        LOG.info("渠道价格政策返参：" + JSONObject.toJSONString(result));
        return result.getPolicyPrice();
    }

    /**
     * Reads the org, branch, currency and date from the header. The goods and barcode come from
     * goodsEntry for promotion rows, otherwise from the header. A system parameter per org and
     * branch then picks the source. "0" uses the price service, "1" uses retailprice from item
     * sale content, and any other value uses sellingprice.
     */
    public static BigDecimal getGiftPrice(DynamicObject dataEntity, DynamicObject goodsEntry, boolean isPromote) {
        // 组织
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        // 门店
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        // 币种
        long currencyId = DynamicObjectUtils.getPkValue(dataEntity, "currencyid");
        // 业务日期
        Date bizDate = DynamicObjectUtils.getDate(dataEntity, "bizdate");
        // 商品Id、条码Id
        long goodsId;
        long barcodeId;
        if (isPromote) {
            goodsId = DynamicObjectUtils.getPkValue(goodsEntry, "goodsid");
            barcodeId = DynamicObjectUtils.getPkValue(goodsEntry, "barcode");
        } else {
            goodsId = DynamicObjectUtils.getPkValue(dataEntity, "goodsid");
            barcodeId = DynamicObjectUtils.getPkValue(dataEntity, "barcode");
        }

        // The mode must not be null, since a switch on a null String throws NullPointerException.
        String giftPriceSourceMode = SystemParamUtil.getGiftPriceSourceMode(bizOrgId, branchId);
        BigDecimal giftPrice;
        switch (giftPriceSourceMode) {
            case "0":
                // The sale org is needed only for the price-service path; it comes from the
                // branch's default channel authorization.
                long saleOrgId = getSaleOrgId(branchId);
                if (isPromote) {
                    // For promotion rows the goods entry is passed on, so quantity, unit and
                    // attributes in the request come from that entry.
                    giftPrice = getGiftPrice(goodsEntry, bizDate, branchId, saleOrgId, currencyId, goodsId);
                } else {
                    giftPrice = getGiftPrice(dataEntity, bizDate, branchId, saleOrgId, currencyId, goodsId);
                }
                break;
            case "1":
                giftPrice = getGiftPrice(barcodeId, branchId,
                        currencyId, goodsId, "retailprice");

                break;
            default:
                giftPrice = getGiftPrice(barcodeId, branchId,
                        currencyId, goodsId, "sellingprice");
                break;
        }

        return giftPrice;

    }

    /**
     * Queries one item sale content row matching channel, currency, item and barcode. Both price
     * columns are selected, and the one named by priceKey is returned.
     */
    private static BigDecimal getGiftPrice(long barcodeId, long branchId, long currencyId, long goodsId, String priceKey) {
        QFilter filter = new QFilter("channelid", "=", branchId);
        filter.and("currencyid", "=", currencyId);
        filter.and("itemid", "=", goodsId);
        filter.and("barcodeid", "=", barcodeId);
        String selectFields = ORMUtil.appendFieldsToStr(new String[]{"retailprice", "sellingprice"});
        DynamicObject saleContent = QueryServiceHelper.queryOne("ocdbd_itemsalecontent",
                selectFields, filter.toArray());
        BigDecimal giftPrice = DynamicObjectUtils.getBigDecimal(saleContent, priceKey);
        return giftPrice;
    }

    /**
     * Finds the enabled, default channel authorization whose order channel is the branch, and
     * returns its sale org id.
     */
    public static long getSaleOrgId(long branchId) {
        QFilter filter = F7Utils.getEnableFilter();
        filter.and("isdefault", "=", true);
        filter.and("orderchannel", "=", branchId);
        DynamicObject channelAuthorize = QueryServiceHelper.queryOne("ocdbd_channel_authorize",
                "saleorg", filter.toArray());
        return DynamicObjectUtils.getLong(channelAuthorize, "saleorg");
    }

    /**
     * Sums linereceivableamount separately for return rows (saleoption "0") and for other rows.
     * The equal-value amount is subtracted from the return sum. If sale plus that difference is
     * positive, the exchange pay amount becomes the negated difference; otherwise it stays the
     * sale sum. Example: sale 300, returns -200, equal value -150 gives a difference of -50 and a
     * total of 250, so the result is 50.
     */
    public static void updateExchangePayAmount(DynamicObject dataEntity, BigDecimal equalValuePayAmount) {
        // 换货时售货付款金额
        BigDecimal exchangePayAmount = BigDecimal.ZERO;
        // 换货时退货付款金额
        BigDecimal retExchangePayAmount = BigDecimal.ZERO;
        DynamicObjectCollection goodsEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        for (DynamicObject entryItem : goodsEntity) {
            if (StringUtils.equals(entryItem.getString("saleoption"), "0")) {
                retExchangePayAmount = entryItem.getBigDecimal("linereceivableamount").add(retExchangePayAmount);
            } else {
                exchangePayAmount = entryItem.getBigDecimal("linereceivableamount").add(exchangePayAmount);
            }
        }

        // 退货等值差
        BigDecimal retRowPayAmountSum = retExchangePayAmount.subtract(equalValuePayAmount);
        // 需支付
        BigDecimal retPayAmount = exchangePayAmount.add(retRowPayAmountSum);
        if (retPayAmount.compareTo(BigDecimal.ZERO) > 0) {
            exchangePayAmount = retRowPayAmountSum.negate();
        }

        dataEntity.set("exchangepayamount", exchangePayAmount);
    }

    /**
     * A row counts as a return when the bill type is RETURN, or when it is CHANGE and saleoption
     * is "0". The bill type id is resolved the same way as in updateSaleAmountFields.
     */
    public static boolean isReturnRowData(DynamicObject dataEntity) {
        // 单据类型
        Object billType = DynamicObjectUtils.get(dataEntity, "basebilltype");
        long billTypeId = 0L;
        if (billType instanceof DynamicObject) {
            billTypeId = DynamicObjectUtils.getPkValue((DynamicObject) billType);
        } else if (billType instanceof Long) {
            billTypeId = CommonUtil.formatObejctToLong(billType);
        } else if (billType instanceof String) {
            billTypeId = CommonUtil.formatStringToLong((String) billType);
        }

        //是否退货
        String saleOption = DynamicObjectUtils.getString(dataEntity, "saleoption");

        boolean isReturnRow = billTypeId == BillTypeEnum.RETURN.getId()
                || billTypeId == BillTypeEnum.CHANGE.getId() && StringUtils.equals(saleOption, "0");
        return isReturnRow;
    }

    /**
     * 根据支付明细，计算剩余需付金额
     *
     * @param receivableAmount 应收金额
     * @param payRecords       支付明细
     */
    public static BigDecimal calculateSalePayNeedPayAmount(BigDecimal receivableAmount, DynamicObjectCollection payRecords) {
        // Deposit, customer compensation and equal-value payments are left out of the paid sum,
        // and the rest is subtracted from the receivable. Example: receivable 500 with a 200 cash
        // record and a 100 deposit record leaves 300. With no records the receivable is returned
        // unchanged.
        BigDecimal showAmountSum = BigDecimal.ZERO;
        if (!CollectionUtils.isEmpty(payRecords)) {
            for (DynamicObject payRecord : payRecords) {
                long payWayId = DynamicObjectUtils.getPkValue(payRecord, "payway");
                if (payWayId != PaymentModeEnum.deposit.getKey()
                        && payWayId != PaymentModeEnum.CustomerCompensation.getKey()
                        && payWayId != PaymentModeEnum.EqualValuePay.getKey()) {
                    BigDecimal showAmount = payRecord.getBigDecimal("showamount");
                    showAmountSum = showAmountSum.add(showAmount);
                }
            }
        }
        return receivableAmount.subtract(showAmountSum);
    }

    /**
     * 获取订购单中预存订金金额
     */
    public static BigDecimal getBookPreStoreAmount(long branchId, long vipId, long sourceBillId) {
        // Matches only a confirmed, unclosed reserve order with bill status C, sale status S and a
        // positive deposit, for the given id, branch and member. The leftover is deposit minus
        // paid deposit minus the absolute sale amount. Example: 500, 200 and -100 give 200. When
        // no order matches the result is 0.
        BigDecimal diffdepositamount = BigDecimal.ZERO;
        String selectFields = "depositamount,depositpayamount,saleamount";
        QFilter filter = new QFilter("id", "=", sourceBillId);
        filter.and("salebranchid.id", "=", branchId);
        filter.and("basebilltype.id", "=", BillTypeEnum.RESERVE.getId());
        filter.and("member.id", "=", vipId);
        filter.and("notconfirm", "=", Boolean.TRUE);
        filter.and("depositamount", ">", 0);
        filter.and("closestatus", "=", CloseStatusEnum.UNCLOSE.getValue());
        filter.and("salestatus", "=", SaleStatusEnum.STATUS_S.getValue());
        filter.and("billstatus", "=", EnumBillStatus.C.toString());
        DynamicObject bookPreStoreDo = QueryServiceHelper.queryOne("ocpos_saleorder", selectFields, filter.toArray());
        if (bookPreStoreDo != null) {
            // 预存信息：订金总额-已支付订金总额-已售货的商品的订金金额
            BigDecimal depositamount = DynamicObjectUtils.getBigDecimal(bookPreStoreDo, "depositamount");
            BigDecimal depositpayamount = DynamicObjectUtils.getBigDecimal(bookPreStoreDo, "depositpayamount");
            BigDecimal saleamount = DynamicObjectUtils.getBigDecimal(bookPreStoreDo, "saleamount");
            diffdepositamount = depositamount.subtract(depositpayamount).subtract(saleamount.abs());
        }
        return diffdepositamount;
    }
}
