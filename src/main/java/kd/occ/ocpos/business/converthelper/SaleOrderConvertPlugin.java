/*
 * After retail sale orders are pushed into retail bills or order bills, validates each target bill
 * against its first source row. When that row carries a merge-bill flag, it rewrites the payment
 * entries so that their local-currency amounts add up to the header's real total.
 * afterBuildQueryParemeter adds the four source fields that afterCreateLink and checkIsNeedPush
 * later read through getFldProperties, so the two must stay in step. For flags other than "2",
 * only local settlement amounts are set, plus the uninvoiced amount on retail bills. For "2",
 * amounts are reapportioned by each entry's share, and order bills lose their rounding-off
 * entries.
 */
package kd.occ.ocpos.business.converthelper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.exception.KDBizException;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocpos.business.saleorder.SaleOrderPushHelper;
import kd.occ.ocpos.common.util.CalculateUtil;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * @description: 零售开单下推零售单、订单插件
 */
public class SaleOrderConvertPlugin extends AbstractConvertPlugIn {

    public final static String F_isinvoice = "isinvoice";
    public final static String F_totalrealamount = "totalrealamount";
    public final static String F_exchangerate = "exchangerate";
    public final static String F_noinvoiceamount = "noinvoiceamount";
    public final static String E_ffinentity = "ffinentity";
    public final static String EF_settleamount = "settleamount";
    public final static String EF_locsettleamount = "locsettleamount";
    public final static String EF_settleid = "settleid";
    public final static String EF_rate = "rate";
    public final static String F_priceprecision = "priceprecision";
    public final static String F_ignoredecimalamt = "ignoredecimalamt";

    /**
     * The source rows carry only queried fields; the ismergebill, basebilltype, srcbiztype and
     * sourcebillid lookups below depend on these additions.
     */
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        e.addSrcField("ismergebill");
        e.addSrcField("basebilltype");
        e.addSrcField("srcbiztype");
        e.addSrcField("sourcebillid");
    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] billDataEntitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject ococBill = billDataEntity.getDataEntity();
            // ConvertSource holds the source rows this target bill was built from. Only the first
            // is read, so for a merged bill the first row's flags decide for the whole bill.
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            if (srcRows == null || srcRows.size() == 0) {
                // A missing or empty source list aborts the whole conversion with an exception
                // rather than skipping this bill.
                throw new KDBizException("零售开单下推失败：未获取源单行数据。");
            }
            DynamicObject srcRow = srcRows.get(0);

            //检查是否允许下推
            String msg = checkIsNeedPush(e, ococBill, srcRow);
            if(StringUtils.isNotEmpty(msg)){
                throw new KDBizException(msg);
            }

            //获取订单合并单据标志
            Object isMergeBillObj = ((DynamicProperty) e.getFldProperties().get("ismergebill")).getValue(srcRow);
            // A null flag becomes an empty string, so bills without the flag skip all settlement
            // recalculation below.
            String ismergebill = CommonUtil.formatStringToEmpty(isMergeBillObj);

            //如果合并单据标志不为空，需要处理结算信息问题
            if(!StringUtils.isEmpty(ismergebill)) {
                //表头本币精度
                DynamicObject locurrency = DynamicObjectUtil.getDynamicObject(ococBill,"locurrencyid");
                // When the local or settlement currency is missing, the precision falls back to 2
                // decimals.
                int locPrecision = locurrency != null ? DynamicObjectUtil.getInt(locurrency,"priceprecision") : 2;
                DynamicObject currency = DynamicObjectUtil.getDynamicObject(ococBill,"currencyid");
                //表头结算币别精度
                int stcPrecision = currency != null ? DynamicObjectUtil.getInt(currency,"priceprecision") : 2;
                //表头实付总额(本币)
                BigDecimal exchangeRate = ococBill.getBigDecimal(F_exchangerate);
                // Real total times the header exchange rate, at local precision. For example,
                // 100.00 at rate 6.5 gives 650.00.
                BigDecimal totalrealLocAmount = CalculateUtil.setPrecision(ococBill.getBigDecimal(F_totalrealamount).multiply(exchangeRate),locPrecision);
                //支付金额分录
                DynamicObjectCollection finEntrys = ococBill.getDynamicObjectCollection(E_ffinentity);
                //结算币别总金额(本币)
                BigDecimal sumSettleLocAmount = finEntrys.stream().map(x -> CalculateUtil.setPrecision(x.getBigDecimal(EF_settleamount).multiply(x.getBigDecimal(EF_rate)),locPrecision)).reduce(BigDecimal.ZERO, BigDecimal::add);
                // row counts entries from 1, so the entry at position finRow is the last one.
                int row = 0;
                int finRow = finEntrys.getRowCount();
                String billName = this.getTgtMainType().getName();
                BigDecimal sumRowAmt = BigDecimal.ZERO;
                BigDecimal sumRowLocAmt = BigDecimal.ZERO;
                BigDecimal sumnoinvoiceamount = BigDecimal.ZERO;
                if(!ismergebill.equals("2")){
                    //处理结算币别本币金额
                    for (DynamicObject entry : finEntrys) {
                        row++;
                        // Every entry except the last gets settleamount times rate. The last gets
                        // the header local total minus the earlier rows, so the rows sum exactly
                        // to totalrealLocAmount. Example at rate 1 and precision 2: entries 33.333
                        // and 66.667 with a total of 100.00 give 33.33, then 100.00 − 33.33 =
                        // 66.67.
                        if(row < finRow) {
                            BigDecimal rate = entry.getBigDecimal(EF_rate);
                            BigDecimal rowSettleLocAmt = CalculateUtil.setPrecision(entry.getBigDecimal(EF_settleamount).multiply(rate),locPrecision);
                            sumRowLocAmt = sumRowLocAmt.add(rowSettleLocAmt);
                            entry.set(EF_locsettleamount, rowSettleLocAmt);
                            // A non-last entry whose local amount is zero skips the invoice check,
                            // so its settlement amount is not added to the uninvoiced sum.
                            if(BigDecimal.ZERO.compareTo(rowSettleLocAmt) == 0) {
                                continue;
                            }
                        }else {
                            entry.set(EF_locsettleamount, totalrealLocAmount.subtract(sumRowLocAmt));
                        }
                        // Only entries whose settlement type has isinvoice false count toward the
                        // uninvoiced amount, and only when the target is a retail bill.
                        if (!entry.getDynamicObject(EF_settleid).getBoolean(F_isinvoice) && billName.equals("ocococ_retailbill")) {
                            //计算表头未开票金额(只汇总零售单)
                            sumnoinvoiceamount = sumnoinvoiceamount.add(entry.getBigDecimal(EF_settleamount));
                        }
                    }
                    if(billName.equals("ocococ_retailbill")) {//主表未开票金额
                        ococBill.set(F_noinvoiceamount, sumnoinvoiceamount);
                    }
                }else {
                    //抹零支付方式
                    long ignoreDecimalPayModeId = PaymentModeEnum.getKey("ignoredecimal");
                    //抹零金额
                    BigDecimal ignoreDecimalAmt = BigDecimal.ZERO;
                    BigDecimal ignoreDecimalLocAmt = BigDecimal.ZERO;
                    //如果是零售单，需要均摊抹零金额
                    if(billName.equals("ocococ_retailbill")) {
                        ignoreDecimalAmt = ococBill.getBigDecimal(F_ignoredecimalamt);
                        if(ignoreDecimalAmt.compareTo(BigDecimal.ZERO) != 0) {//零售单
                            // The header rounding-off amount is converted to local currency only
                            // on retail bills with a non-zero ignoredecimalamt. On order bills it
                            // stays zero.
                            ignoreDecimalLocAmt = CalculateUtil.setPrecision(ignoreDecimalAmt.multiply(exchangeRate),locPrecision);
                        }
                    }
                    sumRowLocAmt = BigDecimal.ZERO;
                    if(BigDecimal.ZERO.compareTo(ignoreDecimalLocAmt) != 0) {
                        // The rounding-off amount comes out of the base before shares are
                        // computed. For example, a base of 650.00 with 6.50 of rounding-off
                        // becomes 643.50.
                        sumSettleLocAmount = sumSettleLocAmount.subtract(ignoreDecimalLocAmt);
                    }
                    row=0;
                    //处理结算币别金额
                    DynamicObjectCollection newFinEntrys = new DynamicObjectCollection();
                    for (DynamicObject entry : finEntrys) {
                        row++;
                        BigDecimal rate = entry.getBigDecimal(EF_rate);
                        BigDecimal settleAmount = entry.getBigDecimal(EF_settleamount);
                        BigDecimal settleLocAmount = CalculateUtil.setPrecision(entry.getBigDecimal(EF_settleamount).multiply(rate),locPrecision);
                        // Entries with a zero rate are skipped untouched, and a zero base skips
                        // every entry. On order bills these entries never reach newFinEntrys, so
                        // they disappear when the entries are replaced.
                        if(rate.compareTo(BigDecimal.ZERO) == 0 || sumSettleLocAmount.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        // In this branch, non-invoice entries of both bill types are summed before
                        // their amounts are rewritten, so the original settlement amounts are
                        // used. Only retail bills store the result.
                        if (!entry.getDynamicObject(EF_settleid).getBoolean(F_isinvoice)) {
                            //计算表头未开票金额
                            sumnoinvoiceamount = sumnoinvoiceamount.add(entry.getBigDecimal(EF_settleamount));
                        }
                        //支付金额比例
                        BigDecimal rowAmtRate = CalculateUtil.divideSetScale(settleLocAmount,sumSettleLocAmount,10);
                        if(billName.equals("ocococ_retailbill")) {
                            if(entry.getDynamicObject(EF_settleid).getLong("id") == ignoreDecimalPayModeId) {
                                //抹零比例分录更新金额
                                entry.set(EF_locsettleamount, ignoreDecimalLocAmt);
                                continue;
                            }else {
                                //除过抹零后比例
                                BigDecimal orderLocAmount = sumSettleLocAmount.subtract(totalrealLocAmount);
                                if(row < finRow) {
                                    BigDecimal rowRetailAmt = settleAmount.subtract(CalculateUtil.divideSetScale(orderLocAmount.multiply(rowAmtRate),rate,stcPrecision));
                                    BigDecimal rowRetailLocAmt = settleLocAmount.subtract(CalculateUtil.setPrecision(orderLocAmount.multiply(rowAmtRate),locPrecision));
                                    sumRowAmt = sumRowAmt.add(rowRetailAmt);
                                    sumRowLocAmt = sumRowLocAmt.add(rowRetailLocAmt);
                                    //零售单更新分录金额
                                    entry.set(EF_settleamount, rowRetailAmt);
                                    entry.set(EF_locsettleamount, rowRetailLocAmt);
                                }else {
                                    // The last entry absorbs the rounding remainder in local
                                    // currency. Its settlement amount is that remainder divided by
                                    // its rate at settlement precision.
                                    entry.set(EF_settleamount, CalculateUtil.divideSetScale(totalrealLocAmount.subtract(sumRowLocAmt),rate,stcPrecision));
                                    entry.set(EF_locsettleamount, totalrealLocAmount.subtract(sumRowLocAmt));
                                }
                            }
                        }else if(billName.equals("ocococ_orderbill")) {
                            // Rounding-off entries are dropped from order bills: they are skipped
                            // here and never collected for the rebuilt entry list.
                            if(entry.getDynamicObject(EF_settleid).getLong("id") == ignoreDecimalPayModeId) { //过滤抹零
                                continue;
                            }
                            if(row < finRow) {
                                // Order entries get their share of the header local total
                                // directly. For example, 600.00 × 0.5 gives a local amount of
                                // 300.00, and the settlement amount is 300.00 divided by the
                                // entry's rate.
                                BigDecimal rowOrderAmt = CalculateUtil.divideSetScale(totalrealLocAmount.multiply(rowAmtRate),rate,stcPrecision);
                                BigDecimal rowOrderLocAmt = CalculateUtil.setPrecision(totalrealLocAmount.multiply(rowAmtRate),locPrecision);
                                sumRowAmt = sumRowAmt.add(rowOrderAmt);
                                sumRowLocAmt = sumRowLocAmt.add(rowOrderLocAmt);
                                //订单更新分录金额
                                entry.set(EF_settleamount, rowOrderAmt);
                                entry.set(EF_locsettleamount, rowOrderLocAmt);
                            }else {
                                entry.set(EF_settleamount, CalculateUtil.divideSetScale(totalrealLocAmount.subtract(sumRowLocAmt),rate,stcPrecision));
                                entry.set(EF_locsettleamount, totalrealLocAmount.subtract(sumRowLocAmt));
                            }
                            // Only entries that reach this point are kept when the order's payment
                            // entries are replaced after the loop.
                            newFinEntrys.add(entry);

                        }
                    }

                    if(billName.equals("ocococ_retailbill")) { //主表未开票金额
                        ococBill.set(F_noinvoiceamount, sumnoinvoiceamount);
                    }else if(billName.equals("ocococ_orderbill")) {//订单不包含抹零
                        // The order's payment entries are cleared and refilled with only the kept
                        // entries; order bills get no uninvoiced amount here.
                        finEntrys.clear();
                        if(newFinEntrys.size() > 0){
                            finEntrys.addAll(newFinEntrys);
                        }
                    }
                }
            }

        }
    }

    /**
     * Reads the source bill type, source business type and source bill id from the source row,
     * using the fields added in afterBuildQueryParemeter. It formats them to long or string and
     * returns the helper's message, where an empty message means the push is allowed.
     */
    private String checkIsNeedPush(AfterCreateLinkEventArgs e, DynamicObject ococBill, DynamicObject srcRow) {
        //获取下推源单据
        Object billType=((DynamicProperty) e.getFldProperties().get("basebilltype")).getValue(srcRow);
        Object srcBizTypeObj=((DynamicProperty) e.getFldProperties().get("srcbiztype")).getValue(srcRow);
        Object sourceBillIdObj=((DynamicProperty) e.getFldProperties().get("sourcebillid")).getValue(srcRow);
        long billTypeId = CommonUtil.formatObejctToLong(billType);
        //源单业务类型
        String srcBizType = CommonUtil.formatStringToEmpty(srcBizTypeObj);
        long sourceBillId = CommonUtil.formatObejctToLong(sourceBillIdObj);
        String msg = SaleOrderPushHelper.checkSaleOrderAllowPushOcocBill(billTypeId,srcBizType,sourceBillId);
        return msg;
    }
}
