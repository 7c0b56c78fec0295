/*
 * Maintains store fund bills, covering both payment bills ("ocpos_payment") and receipt bills
 * ("ocpos_receipt"). queryNoBusinessAmount totals the no-business amounts for one store, date and
 * pay type in a single currency. updateReceiptList, and the deprecated updatePaymentList, walk a
 * store's bills in date order from a given date. They carry each bill's today balance into the
 * next bill's before balance and refresh adjust amounts from QueryFundsHelper. On audit,
 * handlerAdjustmentBill first checks every adjustment row, then writes each transfer into the
 * matching payment or receipt bill. Because all checks run before any rewrite, a failed check
 * saves nothing.
 */
package kd.occ.ocpos.business.fundhelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocdbd.business.helper.pos.QueryFundsHelper;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.sdk.annotation.SdkDeprecated;

public class AutoPaymentBillHelper {

    /**
     * 查询客户未做业务的金额
     *
     * @param payStoreId     店铺
     * @param paymentDate    时间
     * @param payTypeId      收款方式
     * @param currency       币别
     * @return 客户未做业务的金额，没有时返回0
     */
    public static BigDecimal queryNoBusinessAmount(long payStoreId, Date paymentDate, Long payTypeId, long currency) {
        // The total starts at zero, so when no entries match, zero is returned.
        BigDecimal noBusinessAmount = BigDecimal.ZERO;
        //查询对应日期的客户未做业务
        QFilter qFilter = new QFilter("branch", "=", payStoreId);
        qFilter.and("nobusinessentry.paydate", "=", paymentDate);
        qFilter.and("nobusinessentry.paytype", "=", payTypeId);
        // 客户未做业务金额需要转换为同一单位
        DynamicObjectCollection noBusinessBills = QueryServiceHelper.query("ocpos_nobusiness", "nobusinessentry" +
                ".payamount,nobusinessentry.paycurrency", qFilter.toArray());
        if (!CollectionUtils.isEmpty(noBusinessBills)) {
            for (DynamicObject noBusinessBill : noBusinessBills) {
                BigDecimal tempAmount = DynamicObjectUtil.getBigDecimal(noBusinessBill, "nobusinessentry.payamount");
                long currencyId = DynamicObjectUtil.getLong(noBusinessBill, "nobusinessentry.paycurrency");
                BigDecimal rate = BigDecimal.ONE;
                // A conversion happens only when a target currency is given, differs from the
                // entry currency, and the entry currency is known; otherwise the rate stays 1.
                // Example: an entry of 100 at rate 0.14 adds 14. If the rate lookup returns 0, the
                // rate falls back to 1 and 100 is added unconverted.
                if (currency != 0 && currency != currencyId && currencyId != 0) {
                    rate = CommonUtils.getCurrencyRate(currencyId, currency);
                    if (rate.compareTo(BigDecimal.ZERO) == 0) {
                        rate = BigDecimal.ONE;
                    }
                }
                noBusinessAmount = noBusinessAmount.add(tempAmount.multiply(rate));
            }
        }
        return noBusinessAmount;
    }

    /**
     * 更新payment单据相关信息(已作废)
     */
    @SdkDeprecated
    public static void updatePaymentList(long payStoreId, Date paymentDate) {
        // Loads the store's bills dated on or after paymentDate, sorted by paydate; the earliest
        // bill is the base and is left unchanged.
        QFilter filter = new QFilter("paystore", "=", payStoreId);
        filter.and("paydate", ">=", paymentDate);
        Set<String> selectorSet = EntityMetadataCache.getDataEntityType("ocpos_payment").getAllFields().keySet();
        DynamicObject[] paymentArray = BusinessDataServiceHelper.load("ocpos_payment", String.join(",", selectorSet), filter.toArray()
                , "paydate");
        // i is the index of the current bill, so paymentArray[i - 1] is the bill just before it in
        // date order.
        int i = 0;
        for (DynamicObject payment : paymentArray) {
            if (i == 0) {
                i++;
                continue;
            }
            DynamicObject lastPayment = paymentArray[i - 1];
            DynamicObjectCollection lastPaymentEntry = lastPayment.getDynamicObjectCollection("paymententry");
            // The previous bill's entries are keyed by the pay type id as a string; when a pay
            // type repeats, the last entry wins.
            Map<String, DynamicObject> lastPaymentMap = new HashMap<>(lastPaymentEntry.size());
            for (DynamicObject lastEntry : lastPaymentEntry) {
                String payType = String.valueOf(lastEntry.getDynamicObject("paytype").getPkValue());
                lastPaymentMap.put(payType, lastEntry);
            }

            DynamicObjectCollection paymentEntry = payment.getDynamicObjectCollection("paymententry");
            for (DynamicObject entry : paymentEntry) {
                DynamicObject payTypeEntity = entry.getDynamicObject("paytype");
                Date date = entry.getDate("paymentdate");
                String payType = String.valueOf(entry.getDynamicObject("paytype").getPkValue());
                DynamicObject lastEntryRow = lastPaymentMap.get(payType);
                // A pay type missing from the previous bill keeps its amounts unchanged.
                if (lastEntryRow == null) {
                    continue;
                }
                BigDecimal beforeAmount = entry.getBigDecimal("beforebalapayamt");
                BigDecimal newBeforeAmount = lastEntryRow.getBigDecimal("todaybalapayamt");
                BigDecimal adjustAmount = QueryFundsHelper.getAdjustAmount(payStoreId,
                        DynamicObjectUtils.getPkValue(payTypeEntity), date);
                BigDecimal lastAdjustAmount = entry.getBigDecimal("guestabjamt");
                // beforeAmount and lastAdjustAmount were read before these sets because the
                // formula below needs the old values.
                entry.set("beforebalapayamt", newBeforeAmount);
                // The formula replaces the old before balance and old adjustment with the new
                // ones: today + newBefore - oldBefore + newAdjust - oldAdjust. Example: 500 + 250
                // - 200 + 30 - 10 = 570.
                BigDecimal todayAmount = entry.getBigDecimal("todaybalapayamt").add(newBeforeAmount).subtract(beforeAmount)
                        .add(adjustAmount).subtract(lastAdjustAmount);
                entry.set("todaybalapayamt", todayAmount);
                entry.set("guestabjamt", adjustAmount);
            }
            i++;
        }
        // Saves every loaded bill in one call, including the unchanged first bill.
        SaveServiceHelper.update(paymentArray);
    }

    /**
     * 更新receipt单据相关变量
     */
    public static void updateReceiptList(List<Long> storeId, Date receiptDate) {
        // Each store's receipt bills are loaded, recalculated and saved separately.
        for (Long id : storeId) {
            //所有单据
            DynamicObject[] receiptEntity = getReceiptEntity(receiptDate, id);
            int i = 0;
            for (DynamicObject entity : receiptEntity) {
                // The earliest bill has no previous bill, so only its adjust amounts are refreshed
                // and its before balance is kept.
                if (i == 0) {
                    DynamicObjectCollection receiptEntry = entity.getDynamicObjectCollection("receiptentry");
                    // A receipt bill holds entries for several stores, so only this store's
                    // entries are recalculated.
                    List<DynamicObject> todayEntry = receiptEntry.stream().filter(entryRow -> DynamicObjectUtils.getPkValue(entryRow.getDynamicObject("store")) == id).collect(Collectors.toList());
                    for (DynamicObject entry : todayEntry) {
                        updateRelatedAmount(id, entry);
                    }
                    i++;
                    continue;
                }

                // The previous bill in date order supplies this store's closing balances, keyed by
                // pay type.
                DynamicObject lastEntity = receiptEntity[i - 1];
                DynamicObjectCollection lastPaymentEntry = lastEntity.getDynamicObjectCollection("receiptentry");
                List<DynamicObject> lastEntry = lastPaymentEntry.stream().filter(entryRow -> DynamicObjectUtils.getPkValue(entryRow.getDynamicObject("store")) == id).collect(Collectors.toList());
                Map<String, DynamicObject> lastPaymentMap = new HashMap<>(lastPaymentEntry.size());
                for (DynamicObject row : lastEntry) {
                    String payType = String.valueOf(row.getDynamicObject("paytype").getPkValue());
                    lastPaymentMap.put(payType, row);
                }

                DynamicObjectCollection receiptEntry = entity.getDynamicObjectCollection("receiptentry");
                List<DynamicObject> todayEntry = receiptEntry.stream().filter(entryRow -> DynamicObjectUtils.getPkValue(entryRow.getDynamicObject("store")) == id).collect(Collectors.toList());
                for (DynamicObject entry : todayEntry) {
                    DynamicObject payTypeEntity = entry.getDynamicObject("paytype");
                    Date date = entry.getDate("receiptdate");
                    String payType = String.valueOf(payTypeEntity.getPkValue());
                    DynamicObject lastEntryRow = lastPaymentMap.get(payType);
                    if (lastEntryRow == null) {
                        continue;
                    }
                    // Applies the same replacement formula as for payment bills. The old before
                    // balance and old adjust amount are read before they are overwritten. Example:
                    // today 400, old before 100, new before 120, old adjust 0, new adjust 15 gives
                    // 400 + 120 - 100 + 15 - 0 = 435.
                    BigDecimal beforeAmount = entry.getBigDecimal("beforebalanceamount");
                    BigDecimal newBeforeAmount = lastEntryRow.getBigDecimal("todaybalanceamount");
                    BigDecimal lastAdjustAmount = entry.getBigDecimal("adjustamount");
                    BigDecimal adjustAmount = QueryFundsHelper.getAdjustAmount(id,
                            DynamicObjectUtils.getPkValue(payTypeEntity), date);
                    entry.set("adjustamount", adjustAmount);
                    entry.set("beforebalanceamount", newBeforeAmount);
                    BigDecimal todayAmount = entry.getBigDecimal("todaybalanceamount").add(newBeforeAmount)
                            .subtract(beforeAmount)
                            .add(adjustAmount).subtract(lastAdjustAmount);
                    entry.set("todaybalanceamount", todayAmount);
                }
                i++;
            }
            // Saves every loaded bill of this store, including the first bill.
            SaveServiceHelper.update(receiptEntity);
        }
    }

    /**
     * Swaps the stored adjust amount for a fresh one from QueryFundsHelper and moves the today
     * balance by the difference. Example: today 300, old adjust 20, new adjust 50 gives 330.
     */
    private static void updateRelatedAmount(Long id, DynamicObject entry) {
        DynamicObject payTypeEntity = entry.getDynamicObject("paytype");
        Date date = entry.getDate("receiptdate");
        BigDecimal lastAdjustAmount = entry.getBigDecimal("adjustamount");
        BigDecimal adjustAmount = QueryFundsHelper.getAdjustAmount(id,
                DynamicObjectUtils.getPkValue(payTypeEntity), date);
        entry.set("adjustamount", adjustAmount);
        BigDecimal todayAmount = entry.getBigDecimal("todaybalanceamount")
                .add(adjustAmount).subtract(lastAdjustAmount);
        entry.set("todaybalanceamount", todayAmount);
    }

    /**
     * Loads, with all fields, the receipt bills that have an entry for this store on or after the
     * date, sorted by entry receipt date.
     */
    private static DynamicObject[] getReceiptEntity(Date receiptDate, Long id) {
        QFilter filter = new QFilter("receiptentry" + ".store", "=", id);
        filter.and("receiptentry.receiptdate", ">=", receiptDate);
        Set<String> selectorSet = EntityMetadataCache.getDataEntityType("ocpos_receipt").getAllFields().keySet();
        DynamicObject[] paymentArray = BusinessDataServiceHelper.load("ocpos_receipt", String.join(",", selectorSet), filter.toArray(), "receiptentry.receiptdate");
        return paymentArray;
    }


    /**
     * 处理调整单相关单据
     */
    public static void handlerAdjustmentBill(String operateKey, DynamicObjectCollection adjustEntry, IFormView view) {
        // Only the "audit" operation does anything; any other key leaves all bills untouched.
        if ("audit".equals(operateKey)) {
            //调整明细序号
            int index = 1;
            //判断是否存在缴款业务单据
            for (DynamicObject adjustInfo : adjustEntry) {
                long store = DynamicObjectUtil.getPkValue(adjustInfo, "store");
                DynamicObject outPayType = DynamicObjectUtil.getDynamicObject(adjustInfo, "outpaytype");
                DynamicObject inPayType = DynamicObjectUtil.getDynamicObject(adjustInfo, "inpaytype");
                DynamicObjectUtil.getBigDecimal(adjustInfo, "outamount");
                Date adjustDate = adjustInfo.getDate("adjustdate");
                // Both pay types are checked. A failure throws before the second loop runs, so no
                // bill is rewritten.
                hasPaymentBill(store, outPayType, adjustDate, index, view);
                hasPaymentBill(store, inPayType, adjustDate, index, view);
                index++;
            }
            //重写缴款单或收款单内容
            for (DynamicObject adjustInfo : adjustEntry) {
                long store = DynamicObjectUtil.getPkValue(adjustInfo, "store");
                DynamicObject outPayType = DynamicObjectUtil.getDynamicObject(adjustInfo, "outpaytype");
                DynamicObject inPayType = DynamicObjectUtil.getDynamicObject(adjustInfo, "inpaytype");
                BigDecimal outAmount = DynamicObjectUtil.getBigDecimal(adjustInfo, "outamount");
                Date adjustDate = adjustInfo.getDate("adjustdate");
                //out金额使用负数同一更新
                overWriteAdjustAmount(store, outPayType, adjustDate, outAmount.negate());
                //in金额实际更新，使用正数
                overWriteAdjustAmount(store, inPayType, adjustDate, outAmount);
            }
        }
    }

    /**
     * 需缴款的收款方式判断是否有相应缴款单
     */
    private static void hasPaymentBill(long store, DynamicObject payType, Date adjustDate, int index, IFormView view) {
        // Pay types not flagged isneedpay need no payment bill. When a payment bill is missing, a
        // tip is shown on the view and the exception then aborts the audit.
        boolean isNeedPay = payType.getBoolean("isneedpay");
        if (isNeedPay) {
            DynamicObject paymentBill = getPaymentBill(store, payType, adjustDate);
            if (paymentBill == null) {
                String msg = "还没有做缴款，无法进行调整，请先处理缴款业务";
                NotificationUtil.showDefaultTipNotify("调整明细第" + index + "行收款方式类型" + payType.getString("name") + msg, view);
                throw new KDBizException("自定义异常");
            }
        }
    }

    /**
     * 处理重写逻辑
     */
    private static void overWriteAdjustAmount(long store, DynamicObject payType, Date adjustDate, BigDecimal amount) {
        // A pay type flagged isneedpay is adjusted on its payment bill; any other pay type is
        // adjusted on its receipt bill.
        boolean isNeedPay = payType.getBoolean("isneedpay");
        if (isNeedPay) {
            overWritePayment(store, payType, adjustDate, amount);
        } else {
            overWriteReceipt(store, payType, adjustDate, amount);
        }
    }

    /**
     * 重写缴款单的方法
     */
    private static void overWritePayment(long store, DynamicObject payType, Date adjustDate, BigDecimal amount) {
        // For each entry with the matching pay type, a row is added to its paymentstring
        // sub-entry. guestabjamt is set to the sum of all stringamount rows, including the new
        // one, and the today payable amount is then recomputed. Example: existing rows of 50 and
        // -20 plus a new 100 give 130.
        DynamicObject paymentBill = getPaymentBill(store, payType, adjustDate);
        DynamicObjectCollection paymentEntry = paymentBill.getDynamicObjectCollection("paymententry");
        if (!CollectionUtils.isEmpty(paymentEntry)) {
            for (DynamicObject paymentInfo : paymentEntry) {
                if (payType.getPkValue().equals(paymentInfo.getDynamicObject("paytype").getPkValue())) {
                    //追加对应的绑定内容
                    DynamicObjectCollection paymentString = paymentInfo.getDynamicObjectCollection("paymentstring");
                    DynamicObject tempInfo = paymentString.addNew();
                    tempInfo.set("stringpaytype", payType);
                    tempInfo.set("stringamount", amount);
                    BigDecimal stringSum = BigDecimal.ZERO;
                    for (DynamicObject stringInfo : paymentString) {
                        stringSum = stringSum.add(DynamicObjectUtil.getBigDecimal(stringInfo, "stringamount"));
                    }
                    paymentInfo.set("guestabjamt", stringSum);
                    //更新当日可缴款金额
                    BigDecimal todayBalancePayAmount = QueryFundsHelper.queryTodayBalancePayAmount(paymentInfo);
                    paymentInfo.set("todaybalapayamt", todayBalancePayAmount);
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{paymentBill});
    }

    /**
     * 重写收款单的方法
     */
    private static void overWriteReceipt(long store, DynamicObject payType, Date adjustDate, BigDecimal amount) {
        DynamicObject bill = getReceivedBill(store, payType, adjustDate);
        // When no receipt bill exists for the store, pay type and date, nothing is written for
        // this side of the adjustment.
        if (bill == null) {
            return;
        }
        DynamicObjectCollection paymentEntry = bill.getDynamicObjectCollection("receiptentry");
        if (!CollectionUtils.isEmpty(paymentEntry)) {
            for (DynamicObject paymentInfo : paymentEntry) {
                // Both pay type and store must match, because one receipt bill holds entries for
                // several stores.
                if (payType.getPkValue().equals(paymentInfo.getDynamicObject("paytype").getPkValue())
                        && store == DynamicObjectUtils.getPkValue(paymentInfo.getDynamicObject("store"))) {
                    BigDecimal adjustAmount = paymentInfo.getBigDecimal("adjustamount");
                    // The amount is added on top of the existing adjust amount, whereas
                    // updateReceiptList replaces it with the queried value.
                    paymentInfo.set("adjustamount", adjustAmount.add(amount));
                    //更新当日余额
                    updateTodayBalanceAmount(paymentInfo);
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * 获取对应的缴款单
     */
    private static DynamicObject getPaymentBill(long store, DynamicObject payType, Date adjustDate) {
        // Finds the bill by store, pay type and exact payment date; loadSingle returns a single
        // bill.
        QFilter qFilter = new QFilter("paystore", "=", store);
        qFilter.and("paymententry.paytype", "=", DynamicObjectUtils.getPkValue(payType));
        qFilter.and("paymententry.paymentdate", "=", adjustDate);
        return BusinessDataServiceHelper.loadSingle("ocpos_payment", getBillField("ocpos_payment"), qFilter.toArray());
    }

    /**
     * 获取对应的收款单
     */
    private static DynamicObject getReceivedBill(long store, DynamicObject payType, Date adjustDate) {
        QFilter qFilter = new QFilter("receiptentry.store", "=", store);
        qFilter.and("receiptentry.paytype", "=", payType.getPkValue());
        qFilter.and("receiptentry.receiptdate", "=", adjustDate);
        return BusinessDataServiceHelper.loadSingle("ocpos_receipt", getBillField("ocpos_receipt"), qFilter.toArray());
    }

    /**
     * 更新收款明细当日结存金额
     */
    private static void updateTodayBalanceAmount(DynamicObject receiptEntry) {
        BigDecimal beforebalanceamount = receiptEntry.getBigDecimal("beforebalanceamount");
        BigDecimal receivableamount = receiptEntry.getBigDecimal("receivableamount");
        BigDecimal unreceivableamount = receiptEntry.getBigDecimal("unreceivableamount");
        BigDecimal receiptamount = receiptEntry.getBigDecimal("receiptamount");
        BigDecimal serviceamount = receiptEntry.getBigDecimal("serviceamount");
        BigDecimal shouldreturnamount = receiptEntry.getBigDecimal("shouldreturnamount");
        BigDecimal adjustamount = receiptEntry.getBigDecimal("adjustamount");
        //当日结存金额=收款抹零金额+前期结转金额+应收金额-服务费-应交金额-实收金额+调整金额
        BigDecimal todaybalanceamount = unreceivableamount.add(beforebalanceamount)
                .add(receivableamount)
                .subtract(serviceamount)
                .subtract(shouldreturnamount)
                .subtract(receiptamount)
                .add(adjustamount);
        receiptEntry.set("todaybalanceamount", todaybalanceamount);
    }

    private static String getBillField(String billName) {
        // Joins every field name of the entity with commas, so the load returns all fields of the
        // bill.
        Set<String> field = EntityMetadataCache.getDataEntityType(billName).getAllFields().keySet();
        return String.join(",", field);
    }
}
