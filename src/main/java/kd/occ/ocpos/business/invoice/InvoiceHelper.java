/*
 * Issues electronic invoices through the invoice cloud for retail sale orders. reCreateInvoice
 * loads a sale order and rejects orders whose openquotype is "0" or whose business type is
 * SALEORDER. It then finds the linked retail bill through the first non-booked goods line, checks
 * that an amount remains to invoice and hands off to createInvoice. createInvoice resolves the
 * cloud config, issues a blue invoice or, for returns, a red invoice or a reversal of the
 * original, then saves the sale order, queries the invoice back and records it on the retail bill.
 * The cloud helpers each fetch a token and make one service call, turning exceptions into failed
 * InvoiceResult objects.
 */
package kd.occ.ocpos.business.invoice;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.business.retailorder.RetailOrderHelper;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.vo.Invoice;
import kd.occ.ocpos.common.vo.InvoiceConfig;
import kd.occ.ocpos.common.vo.InvoiceResult;

/**
 *@Description：发票云开票帮助类
 */
public class InvoiceHelper {

    /**
     * 重新开具电子发票.
     * 
     * @param saleOrderId 零售开单单据id.
     */
    public static String reCreateInvoice(Object saleOrderId) {
        // 1.获取销售单数据包.
        DynamicObject saleOrder =
                BusinessDataServiceHelper.loadSingle(saleOrderId, "ocpos_saleorder");
        
        // 2.根据零售开单单据的开票类型判断是否为“不开票”，若是则返回提示“单据编号为XXX的零售开单的开票信息为“不开票”，无需开发票”.
        String needInvoice = saleOrder.getString("openquotype");
        // The openquotype check ignores case; a match returns the message with the bill number and
        // no cloud call is made.
        if ("0".equalsIgnoreCase(needInvoice)) {
            return String.format("单据编号为%s的零售开单的开票信息为“不开票”，无需开发票。", saleOrder.getString("billno"));
        }
        // 3.根据零售开单单据的业务类型判断是否为“预定开单”，若是则返回提示“单据编号为XXX的零售开单业务类型为“预订开单”，无需开发票”.
        String billType = saleOrder.getString("biztype");
        // The invoice type sent to the cloud starts as "0" (blue) and becomes "1" (red) only for
        // BizTypeEnum.SALERETURN; the SALEORDER business type returns before any invoicing.
        String invoiceCloudType = "0"; // 发票云上的发票类型,蓝票
        if (billType.equalsIgnoreCase(BizTypeEnum.SALEORDER.getValue())) {
            return String.format("单据编号为%s的零售开单业务类型为“预订开单”，无需开发票。", saleOrder.getString("billno"));
        }
        else if (billType.equalsIgnoreCase(BizTypeEnum.SALERETURN.getValue())) {
            invoiceCloudType = "1"; // 发票云上的发票类型,红票.
        }

        // 4.获取销售单下方分录信息.
        DynamicObjectCollection itemList = saleOrder.getDynamicObjectCollection("goodsentryentity");
        Object retailOrderId = null;
        // 5.循环分录信息,精确到行,获取非预定开单行,并读取关联零售单单号.
        if (itemList.size() > 0) {
            String retailOrderNo = ""; 
            // 6.循环到非预订的分录行后退出，获取该行的下游单据号.
            for (DynamicObject item : itemList) {
                if (!item.getBoolean("isbook")) {
                    retailOrderNo = item.getString("lastbillno");
                    break;
                }
            }
            // 7.若取不到下游单据号，则返回提示.
            if (StringUtils.isEmpty(retailOrderNo)) {
                return String.format("单据编号为%s的零售开单找不到对应的零售单，无法开发票，请先下推生成零售单。", saleOrder.getString("billno"));
            }

            DynamicObject retailOrder = RetailOrderHelper.getRetailOrderByBillNo(retailOrderNo);
            retailOrderId = retailOrder.getPkValue();
        }
        if (retailOrderId == null) {
            return String.format("单据编号为%s的零售开单未下推生成零售单，请先下推。",
                    saleOrder.getString("billno"));
        }

        // 8.获取零售单数据包,判断无开票金额=实收金额+尾差金额,若是,返回提示;非是,直接开票.
        DynamicObject retailOrder =
                BusinessDataServiceHelper.loadSingle(retailOrderId, "ocococ_retailbill");
        BigDecimal noinvoiceamount = retailOrder.getBigDecimal("noinvoiceamount");
        BigDecimal totalrealamount = retailOrder.getBigDecimal("totalrealamount");
        BigDecimal ignoredecimalamt = retailOrder.getBigDecimal("ignoredecimalamt");

        // compareTo ignores scale, so 100.00 equals 100.0. Example: noinvoiceamount 100,
        // totalrealamount 99.5 and ignoredecimalamt 0.5 give 100 against 100, so nothing is left
        // to invoice and the zero-amount message is returned.
        if (noinvoiceamount.compareTo(totalrealamount.add(ignoredecimalamt)) == 0) {
            return "开票金额不能为0。";
        }
        return createInvoice(saleOrder, retailOrder, invoiceCloudType);
    }

    /**
     * Returns "" on success and a user-facing message otherwise; invoiceCloudType "1" selects the
     * red path and any other value the blue path.
     */
    public static String createInvoice(DynamicObject saleOrder, DynamicObject retailOrder,
            String invoiceCloudType) {
        // 获取发票云配置信息.
        DynamicObject org = saleOrder.getDynamicObject("bizorgid");
        DynamicObject branch = saleOrder.getDynamicObject("salebranchid");
        InvoiceConfig invoiceCfg =
                InvoiceCloudCfgHelper.getInvoiceConfig(org.getPkValue(), branch.getPkValue());
        if (invoiceCfg == null) { // 判断是否有配置发票云配置
            return "请先配置发票云配置。";
        }
        else if (StringUtil.isEmpty(invoiceCfg.getInvoiceCloudUrl())) {// 发票云地址
            return "请先配置发票云地址。";
        }
        // 获取发票信息
        String clientId = invoiceCfg.getClientId();
        String appSecret = invoiceCfg.getClientSecret();
        String aesKey = invoiceCfg.getAesKey();
        InvoiceResult invoiceResult = new InvoiceResult();
        Invoice invoiceInfo = new Invoice();
        // 如果是销售退单，开发票需要红冲原发票信息
        if ("1".equalsIgnoreCase(invoiceCloudType)) {
            // The whole red path, including loading the source sale order from sourcebillid, sits
            // in one try, so any exception comes back as a message instead of propagating.
            try {
                DynamicObject sourceBill = saleOrder.getDynamicObject("sourcebillid");
                Object sourceBillId = sourceBill.getPkValue();
                DynamicObject sourceSaleOrder =
                        BusinessDataServiceHelper.loadSingle(sourceBillId, "ocpos_saleorder");
                BigDecimal hasinvoiceAmount = sourceSaleOrder.getBigDecimal("invoiceamount"); // 已经开票金额
                BigDecimal hasredinvoiceAmount =
                        sourceSaleOrder.getBigDecimal("redinvoiceamount"); // 已经生成红票的金额
                // Amount still reversible on the original order: invoiced 200 with 150 already red
                // leaves 50, while 200 and 200 leave 0 and the method stops.
                BigDecimal subInvoiceAmt = hasinvoiceAmount.subtract(hasredinvoiceAmount);

                if (subInvoiceAmt.compareTo(BigDecimal.ZERO) <= 0) {
                    return "发票已全部冲红。";
                }
                BigDecimal noinvoiceamount = retailOrder.getBigDecimal("noinvoiceamount");
                BigDecimal ignoredecimalamt = retailOrder.getBigDecimal("ignoredecimalamt");
                // 零售单无开票金额不小于尾差时开具红票，否则冲红原发票。
                if (noinvoiceamount.compareTo(ignoredecimalamt) >= 0) {
                    invoiceInfo = InvoiceCloudService.buildRedInvoiceInfo(saleOrder, sourceSaleOrder,
                            retailOrder, invoiceCloudType);
                    invoiceResult = InvoiceHelper.createInvoiceByInvoiceCloud(clientId, appSecret, aesKey, invoiceInfo,
                            invoiceCfg.getInvoiceCloudUrl());

                }
                else {
                    invoiceInfo = InvoiceCloudService.buildReverseInvoiceInfo(saleOrder, sourceSaleOrder);
                    invoiceResult = InvoiceHelper.reverseInvoiceByInvoiceCloud(clientId, appSecret, aesKey, invoiceInfo,
                            invoiceCfg.getInvoiceCloudUrl());
                }
                // The source order is written back only after a successful cloud call, so a failed
                // call leaves its stored state untouched.
                if (invoiceResult.isSuccess()) {
                    SaveServiceHelper.update(sourceSaleOrder);
                }
            } catch (Exception e) {
                return "构造红冲发票信息失败，原因是：" + e.getMessage();
            }
        }
        else {
            invoiceInfo = InvoiceCloudService.buildInvoiceInfo(saleOrder, retailOrder, invoiceCloudType);
            // 调用API开票
            invoiceResult = InvoiceHelper.createInvoiceByInvoiceCloud(clientId, appSecret, aesKey, invoiceInfo,
                    invoiceCfg.getInvoiceCloudUrl());
        }
        // Both branches above assign invoiceResult before this point or return early, so the check
        // always sees a real cloud result.
        if (!invoiceResult.isSuccess()) {
            return "调用发票云API失败，原因是：" + invoiceResult.getErrorMessage();
        }

        // 只有成功调用API才需将相关单据保存相关信息.
        SaveServiceHelper.update(saleOrder);
        // 在创建成功开票之后，需要结合发票号码和发票代码到发票云查询开票结果.
        String isotoken = invoiceResult.getToken();
        String invoiceCode = invoiceResult.getInvoiceInfo().getInvoiceCode();
        String invoiceNo = invoiceResult.getInvoiceInfo().getInvoiceNo();
        InvoiceResult queryResult = InvoiceHelper.queryInvoiceByInvoiceCloud(isotoken, aesKey, invoiceCode,
                invoiceNo, invoiceCfg.getInvoiceCloudUrl());
        if (!queryResult.isSuccess()) {
            return queryResult.getErrorMessage();
        }
        // 获取查询结果Invoice
        Invoice queryInvoice = queryResult.getInvoiceInfo();

        // 把查询到的发票信息保存到零售单中。
        String invoiceType = saleOrder.getString("openquotype");// 发票打印类型
        // The queried invoice, not the create response, is what gets recorded on the retail bill,
        // together with the order's openquotype.
        RetailOrderHelper.createRetailOrderInvoiceInfo(retailOrder, invoiceType, queryInvoice);

        // An empty string tells the caller the invoice was issued, queried and recorded.
        return "";
    }

    /**
     * Requests a fresh token stamped with the current time in milliseconds, then makes one reverse
     * call; any exception becomes a failed result carrying its message.
     */
    private static InvoiceResult reverseInvoiceByInvoiceCloud(String clientId, String appSecret,
            String aesKey, Invoice invoiceInfo, String invoiceCloudUrl) {
        try {
            String token = InvoiceCloudService.getInvoiceToken(clientId, appSecret, System.currentTimeMillis(),
                    invoiceCloudUrl);
            return InvoiceCloudService.getReverseInvoiceResult(token, aesKey, invoiceInfo, invoiceCloudUrl);
        } catch (Exception e) {
            return new InvoiceResult(false, e.getMessage());
        }
    }

    /**
     * checkInvoiceInfo runs before any network call; a non-empty message returns a failed result
     * without requesting a token. On exception the invoice remark is appended to the error
     * message.
     */
    public static InvoiceResult createInvoiceByInvoiceCloud(String clientId, String appSecret,
            String aesKey, Invoice invoiceInfo, String invoiceCloudUrl) {
        // 检查发票内容
        String checkResult = InvoiceCloudService.checkInvoiceInfo(invoiceInfo);
        if (StringUtil.isNotEmpty(checkResult)) {
            return new InvoiceResult(false, checkResult);
        }
        try {
            String token = InvoiceCloudService.getInvoiceToken(clientId, appSecret, System.currentTimeMillis(),
                    invoiceCloudUrl);
            return InvoiceCloudService.getCreateInvoiceResult(token, aesKey, invoiceInfo, invoiceCloudUrl);
        } catch (Exception e) {
            return new InvoiceResult(false, e.getMessage() + invoiceInfo.getRemark());
        }
    }

    /**
     * This overload takes client credentials and obtains its own token before querying; like the
     * token overload, it refuses an empty invoice code or number.
     */
    public static InvoiceResult queryInvoiceByInvoiceCloud(String clientId, String appSecret,
            String aesKey, String invoiceCode, String invoiceNo, String invoiceCloudUrl) {
        if ((StringUtil.isEmpty(invoiceCode)) || (StringUtil.isEmpty(invoiceNo))) {
            return new InvoiceResult(false, "发票号码和发票代号不能为空。");
        }
        try {
            String token = InvoiceCloudService.getInvoiceToken(clientId, appSecret, System.currentTimeMillis(),
                    invoiceCloudUrl);
            return InvoiceCloudService.getInvoiceInfo(token, aesKey, invoiceCode, invoiceNo, invoiceCloudUrl);
        } catch (Exception e) {
            return new InvoiceResult(false, e.getMessage());
        }
    }

    public static InvoiceResult queryInvoiceByInvoiceCloud(String token, String aesKey, String invoiceCode,
            String invoiceNo, String invoiceCloudUrl) {
        // The token overload also rejects an empty cloud URL, though it reports the same
        // code-and-number message.
        if ((StringUtil.isEmpty(invoiceCode)) || (StringUtil.isEmpty(invoiceNo))
                || (StringUtil.isEmpty(invoiceCloudUrl)))
            return new InvoiceResult(false, "发票号码和发票代号不能为空。");
        try {
            return InvoiceCloudService.getInvoiceInfo(token, aesKey, invoiceCode, invoiceNo, invoiceCloudUrl);
        } catch (Exception e) {
            return new InvoiceResult(false, e.getMessage());
        }
    }
}
