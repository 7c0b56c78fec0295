/*
 * Turns sale-order and retail-order records into Invoice objects for an invoice cloud service, and
 * calls that service over HTTP. getInvoiceToken gets the access token, which the create, query and
 * invalidate calls each add to their URL. buildInvoiceInfo builds an issue invoice and
 * buildRedInvoiceInfo builds an offsetting one. checkInvoiceInfo can validate either result, and
 * getCreateInvoiceResult submits it. buildReverseInvoiceInfo and getReverseInvoiceResult void an
 * issued invoice, and getInvoiceInfo queries one. The create, query and invalidate request bodies
 * are AES-encrypted with the caller's key. The builders write invoiceamount and redinvoiceamount
 * back onto the order objects passed in, and this class does not save them.
 */
package kd.occ.ocpos.business.invoice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocdbd.common.util.WebUtil;
import kd.occ.ocpos.business.retailorder.RetailOrderHelper;
import kd.occ.ocpos.common.util.AESUtil;
import kd.occ.ocpos.common.util.CloneUtil;
import kd.occ.ocpos.common.util.MD5Util;
import kd.occ.ocpos.common.vo.Invoice;
import kd.occ.ocpos.common.vo.InvoiceGoodDetail;
import kd.occ.ocpos.common.vo.InvoiceResult;

public class InvoiceCloudService {

    private static Log logger = LogFactory.getLog(InvoiceCloudService.class);

    /**
     * Endpoint paths, each appended to the caller-supplied invoiceCloudUrl base. The create, query
     * and invalidate paths also get ?access_token= followed by the token.
     */
    public static final String INVCLOUD_TOKEN_URL = "/base/oauth/token";
    public static final String CREATEINVO_URL = "/m5/bill/invoice/create";
    public static final  String QUERYINVOICE_URL = "/m7/bill/invoice/code/query";
    public static final String REVERSEINVOICE_URL = "/m5/bill/invoice/code/invalid";

    /**
     * Keys read from the service's JSON responses: errcode is compared with SUCCESS, description
     * carries the message text and data holds the payload of a successful call.
     */
    public static final String RETURNCODE = "errcode";
    public static final String RETURNMESSAGE = "description";
    public static final String RETURNDATA = "data";
    /**
     * access_token is read from the token response; client_id, sign and timestamp are the keys of
     * the token request.
     */
    public static final String TOKEN ="access_token";
    public static final String CLIENDID = "client_id";
    public static final String SECRET = "client_secret";
    public static final String SIGN = "sign";
    // md5编码格式
    private static final String CODETYPE_MD5 = "utf-8";

    /**
     * Success value of errcode; any other value, including a missing one, is treated as failure
     * because equalsIgnoreCase(null) is false.
     */
    public static final String SUCCESS ="0000";
    public static final String TIMESTAMP = "timestamp";
    private static final String NAME = "name";

    /**
     * Field names read from the retail order entry row and the goods record to fill each item's
     * unit and spec model.
     */
    private static final String UNIT = "baseunitid";
    private static final String MODELNUM = "modelnum";

    /**
     * openquotype value that selects the personal buyer fields; any other value, including null,
     * takes the enterprise branch.
     */
    private static final String PERSONAL_INVOICETYPE = "1";


    // ==========将单据数据转换为发票云的实体Invoice=============================================
    public static Invoice buildInvoiceInfo(DynamicObject saleOrder,DynamicObject retailOrder,String invoiceCloudType){

        // 构建发票信息
        Invoice invoiceInfo = new Invoice();
        // Builds an issue invoice: buyer data comes from the sale order, items and amounts from
        // the retail order's entry rows, and the invoiced amount is written back onto the sale
        // order.
        Boolean isPersonalInvoice =  PERSONAL_INVOICETYPE.equalsIgnoreCase(saleOrder.getString("openquotype"));
        // 判断是个人还是企业。
        if(isPersonalInvoice){
            invoiceInfo.setBuyerName(saleOrder.getString("name"));
            invoiceInfo.setMobileNumber(saleOrder.getString("phonenumber"));
            invoiceInfo.setBuyerEmail(saleOrder.getString("email"));
        }
        else {
            // Enterprise invoices also carry landline, address, tax number and bank account;
            // personal ones leave these unset.
            invoiceInfo.setBuyerName(saleOrder.getString("enterprisename"));
            invoiceInfo.setMobileNumber(saleOrder.getString("enterprisephone"));
            invoiceInfo.setBuyerEmail(saleOrder.getString("enterpriseemail"));
            invoiceInfo.setTelephoneNumber(saleOrder.getString("enterprisetel"));
            invoiceInfo.setAddress(saleOrder.getString("enterpriseaddr"));
            invoiceInfo.setBuyerTaxNo(saleOrder.getString("taxnumber"));
            invoiceInfo.setBuyerAccount(saleOrder.getString("bankaccount"));
        }
        invoiceInfo.setSerialNo(saleOrder.getString("billno"));
        invoiceInfo.setType(invoiceCloudType);
        // saler must be set on the sale order; its operatorname becomes the drawer, which
        // checkInvoiceInfo requires to be non-empty.
        invoiceInfo.setDrawer(saleOrder.getDynamicObject("saler").getString("operatorname"));

        // 默认为含税
        invoiceInfo.setTaxFlag("1");
        // 默认不是清单-明细
        invoiceInfo.setInventoryFlag("0");
        // 默认不填写清单项目名称
        invoiceInfo.setInventoryProjectName("");
        // Reviewer, remark and payee are sent as empty strings rather than null.
        invoiceInfo.setReviewer("");
        invoiceInfo.setRemark("");
        invoiceInfo.setPayee("");

        // 读取明细
        DynamicObjectCollection goodsList = retailOrder.getDynamicObjectCollection("entryentity");
        // Stays null when the retail order has no entry rows; then no amounts are set either and
        // the Invoice carries only header fields.
        List<InvoiceGoodDetail> itemList = null;
        BigDecimal taxRate = BigDecimal.ZERO;
        if (goodsList.size() > 0) {
            DynamicObject unit = new DynamicObject();
            DynamicObject goods = new DynamicObject();
            DynamicObject taxclasscode = new DynamicObject();
            List<Long> taxClassCodeList = new ArrayList<>(goodsList.size());
            BigDecimal noinvoiceamount = retailOrder.getBigDecimal("noinvoiceamount");//不开票金额
            BigDecimal totalamount = retailOrder.getBigDecimal("totalamount");//折前金额
            BigDecimal discountamount = retailOrder.getBigDecimal("discountamount");//折让金额
            BigDecimal totalrealamount = retailOrder.getBigDecimal("totalrealamount");//发生实际金额
            BigDecimal totalaxamount = retailOrder.getBigDecimal("totaltaxamount");//总税额
            // 本次开票金额
            BigDecimal invoiceAmount = totalamount.subtract(noinvoiceamount).subtract(discountamount);
            // Invoiced amount is the pre-discount total less the excluded and discount amounts,
            // e.g. 120 − 10 − 10 = 100. Header tax starts as the order's total tax; when part of
            // the order is excluded it restarts at zero and is rebuilt from each row's
            // invoiced-part tax in the loop.
            BigDecimal invoiceTaxAmount = totalaxamount;
            if(noinvoiceamount.compareTo(BigDecimal.ZERO) > 0){
                invoiceTaxAmount = BigDecimal.ZERO;
            }
            // 累计不开票金额
            BigDecimal sumRowNoInvoiceAmt = BigDecimal.ZERO;
            itemList = new ArrayList<>(goodsList.size());

            //组装发票明细
            for (int i = 0; i < goodsList.size(); i++) {
                InvoiceGoodDetail item = new InvoiceGoodDetail();
                // 默认是 按单价折扣
                item.setDiscountType("0");
                BigDecimal amount = ((DynamicObject) goodsList.get(i)).getBigDecimal("amount");
                BigDecimal balamount = ((DynamicObject) goodsList.get(i)).getBigDecimal("balamount");
                // Row discount is the list amount minus the amount after discount, e.g. amount 113
                // and balamount 100 give 13; a negative value means the row sells above its list
                // amount.
                BigDecimal rowDiscountAmt = amount.subtract(balamount);
                BigDecimal priceandtax = ((DynamicObject) goodsList.get(i)).getBigDecimal("priceandtax");
                BigDecimal qty = ((DynamicObject) goodsList.get(i)).getBigDecimal("qty");
                // The entry rate is a percentage; moving the point two places turns 13 into 0.13
                // for the tax formulas and for the item.
                taxRate = ((DynamicObject) goodsList.get(i)).getBigDecimal("taxrate").movePointLeft(2);
                BigDecimal taxamount = ((DynamicObject) goodsList.get(i)).getBigDecimal("taxamount");
                // Tax placed on the item line; it stays the entry's own tax unless a positive
                // discount makes it recomputed from the full amount.
                BigDecimal rowTaxAmt = taxamount;
                // 行上 不开票金额
                BigDecimal rowNoInvoiceAmt = BigDecimal.ZERO;
                // 行上 开票部分的税额
                BigDecimal rowNoInvoiceTaxAmt = taxamount;
                // 如果 有 不开票金额， 则按比例分摊到各行上
                if(noinvoiceamount.compareTo(BigDecimal.ZERO) > 0){
                    // Non-last rows take a share proportional to balamount over totalrealamount;
                    // the last row takes what remains, so the shares add up to noinvoiceamount
                    // exactly despite rounding. Example: 10 to exclude, total 100, rows of 60 and
                    // 40: row one gets 0.600000 × 10 = 6.00, row two 10 − 6.00 = 4.00.
                    if(i + 1 < goodsList.size()){
                        // 行上的占比费率
                        BigDecimal rowAmtRate = balamount.divide(totalrealamount,6,BigDecimal.ROUND_HALF_EVEN);
                        // 该行分摊的不开票金额
                        rowNoInvoiceAmt = rowAmtRate.multiply(noinvoiceamount).setScale(2,BigDecimal.ROUND_HALF_EVEN);
                        // 累计不开票金额
                        sumRowNoInvoiceAmt = sumRowNoInvoiceAmt.add(rowNoInvoiceAmt);
                    }
                    else {
                        rowNoInvoiceAmt = noinvoiceamount.subtract(sumRowNoInvoiceAmt);
                    }
                    // The excluded share is treated as extra discount on the row, so it shows on
                    // the discount line. The tax of what is still invoiced, (amount −
                    // rowDiscountAmt) / (1 + rate) × rate at two decimals, is then added to the
                    // header tax.
                    rowDiscountAmt = rowDiscountAmt.add(rowNoInvoiceAmt);
                    // 该行开票部分的税额
                    rowNoInvoiceTaxAmt = (amount.subtract(rowDiscountAmt)).divide(taxRate.add(BigDecimal.ONE),6,BigDecimal.ROUND_HALF_EVEN).multiply(taxRate).setScale(2,BigDecimal.ROUND_HALF_EVEN);
                    // 累计发票税额
                    invoiceTaxAmount = invoiceTaxAmount.add(rowNoInvoiceTaxAmt);
                }

                // A negative discount is dropped: the item is sold at balamount with unit price
                // balamount / qty at six decimals, and no discount line follows. A positive
                // discount keeps the list amount on the item, recomputes its tax from that amount
                // (113 at 0.13 gives 113 / 1.13 × 0.13 = 13.00) and marks it as whole-price
                // discount.
                if(rowDiscountAmt.compareTo(BigDecimal.ZERO) < 0){
                    amount = balamount;
                    priceandtax = amount.divide(qty,6,BigDecimal.ROUND_HALF_EVEN);
                }
                else if(rowDiscountAmt.compareTo(BigDecimal.ZERO) > 0){
                    // 原金额的税额
                    rowTaxAmt = amount.divide(taxRate.add(BigDecimal.ONE),10,BigDecimal.ROUND_HALF_EVEN).multiply(taxRate).setScale(2,BigDecimal.ROUND_HALF_EVEN);
                    // 如果有折扣的情况下， 折扣方式，按总价折扣
                    item.setDiscountType("2");
                }

                // goodsid and the unit are dereferenced without checks, so every entry row must
                // have both set.
                goods = ((DynamicObject) goodsList.get(i)).getDynamicObject("goodsid");
                item.setGoodsName(goods.getString(NAME));
                unit = ((DynamicObject) goodsList.get(i)).getDynamicObject(UNIT);
                item.setUnit(unit.getString(NAME));
                item.setSpecModel(goods.getString(MODELNUM));
                item.setNum(qty);
                // For a discounted row the unit price and amount stay undiscounted; the reduction
                // is carried by the separate discount line added below.
                item.setUnitPrice(priceandtax);
                item.setDetailAmount(amount);
                item.setTaxRate(taxRate);
                item.setTaxAmount(rowTaxAmt);

                // 商品码，在后续编码后， 为19位。
                taxclasscode = goods.getDynamicObject("taxclasscodeid");
                // Goods without a tax class keep the detail's default tax class id, which is still
                // added to the lookup list.
                if (taxclasscode != null) {
                    item.setTaxClassCodeId(taxclasscode.getLong("Id"));
                }
                // Ids are collected in row order so setItemGoodsTaxCode can fetch all merge codes
                // with one query after the loop.
                taxClassCodeList.add(item.getTaxClassCodeId());
                item.setPreferentialPolicy("0");
                item.setVatException("");
                // Zero-rate items are flagged "3" and others get an empty flag; preferential
                // policy "0" and an empty VAT exception are fixed for each item.
                if(taxRate.compareTo(BigDecimal.ZERO) == 0){
                    item.setZeroTaxRateFlag("3");
                }
                else {
                    item.setZeroTaxRateFlag("");
                }
                itemList.add(item);

                if(rowDiscountAmt.compareTo(BigDecimal.ZERO) > 0){
                    // The discount line is a deep clone of the finished item, so it shares name,
                    // unit, rate and tax class id; being in itemList, it also receives its goods
                    // code later.
                    InvoiceGoodDetail discountItem = (InvoiceGoodDetail)CloneUtil.deepClone(item);
                    discountItem.setDiscountType("1");
                    //折扣行的价格，应该是折扣额除以数量
                    discountItem.setUnitPrice(rowDiscountAmt.divide(qty,6,BigDecimal.ROUND_HALF_EVEN));
                    // 折扣数量取反
                    discountItem.setNum(qty.negate());
                    // 折扣额取反
                    discountItem.setDetailAmount(rowDiscountAmt.negate());
                    // 折让的税额
                    BigDecimal rowRateTaxAmt = rowTaxAmt.subtract(rowNoInvoiceTaxAmt);
                    // 折让行取反
                    discountItem.setTaxAmount(rowRateTaxAmt.negate());
                    // Discount tax is the item tax minus the invoiced-part tax; with nothing
                    // excluded, rowNoInvoiceTaxAmt is still the entry's taxamount, e.g. 13.00 −
                    // 11.50 gives −1.50 on the discount line.
                    itemList.add(discountItem);
                }
            }
            // 设置发票的价格税额信息
            invoiceInfo.setTaxAmount(invoiceAmount);
            // Invoice keeps the tax-inclusive total in taxAmount, the tax in totalTaxAmount and
            // the amount without tax in amount; getCreateInvoiceResult sends them as totalAmount,
            // totalTaxAmount and invoiceAmount.
            invoiceInfo.setTotalTaxAmount(invoiceTaxAmount);
            // 不含税金额，折扣是折在明细项里的，所以不计算折扣。
            invoiceInfo.setAmount(invoiceAmount.subtract(invoiceTaxAmount));

            // 设置商品编码
            setItemGoodsTaxCode(taxClassCodeList, itemList);

            // The red and reverse builders read invoiceamount from the source order they receive
            // to know how much can be offset.
            saleOrder.set("invoiceamount",invoiceAmount);
        }

        invoiceInfo.setItemList(itemList);
        return invoiceInfo;
    }


    // ==========将单据数据转换为发票云的实体Invoice=============================================
    public static Invoice buildRedInvoiceInfo(DynamicObject saleOrder,DynamicObject sourceSaleOrder, DynamicObject retailOrder,String invoiceCloudType){

        // 构建发票信息
        Invoice invoiceInfo = new Invoice();
        // Builds an offsetting invoice. Buyer and header fields are filled as in buildInvoiceInfo.
        // Amounts come from the retail order's received amount, capped by what the source order
        // has not yet offset, and the offset total is then raised on the source order.
        Boolean isPersonalInvoice =  PERSONAL_INVOICETYPE.equalsIgnoreCase(saleOrder.getString("openquotype"));
        // 判断是个人还是企业。
        if(isPersonalInvoice){
            invoiceInfo.setBuyerName(saleOrder.getString("name"));
            invoiceInfo.setMobileNumber(saleOrder.getString("phonenumber"));
            invoiceInfo.setBuyerEmail(saleOrder.getString("email"));
        }
        else {
            invoiceInfo.setBuyerName(saleOrder.getString("enterprisename"));
            invoiceInfo.setMobileNumber(saleOrder.getString("enterprisephone"));
            invoiceInfo.setBuyerEmail(saleOrder.getString("enterpriseemail"));
            invoiceInfo.setTelephoneNumber(saleOrder.getString("enterprisetel"));
            invoiceInfo.setAddress(saleOrder.getString("enterpriseaddr"));
            invoiceInfo.setBuyerTaxNo(saleOrder.getString("taxnumber"));
            invoiceInfo.setBuyerAccount(saleOrder.getString("bankaccount"));
        }
        invoiceInfo.setSerialNo(saleOrder.getString("billno"));
        invoiceInfo.setType(invoiceCloudType);
        invoiceInfo.setDrawer(saleOrder.getDynamicObject("saler").getString("operatorname"));

        // 取原零售单的发票代码和号码
        if("1".equalsIgnoreCase(invoiceCloudType)){
            DynamicObjectCollection itemList = sourceSaleOrder.getDynamicObjectCollection("goodsentryentity");
            if(itemList.size() > 0){
                String retailOrderNo = "";
                for (DynamicObject item:itemList) {
                    if(!item.getBoolean("isbook")){
                        retailOrderNo = item.getString("lastbillno");
                        break;
                    }
                }

                // The helper's result is used only for its key; the full record with its invoice
                // entries is loaded separately by primary key.
                DynamicObject queryOrder = RetailOrderHelper.getRetailOrderByBillNo(retailOrderNo);
                DynamicObject srcRetailOrder = BusinessDataServiceHelper.loadSingle(queryOrder.getPkValue(), "ocococ_retailbill");
                DynamicObjectCollection invoiceList = srcRetailOrder.getDynamicObjectCollection("finvoiceentity");
                // With no invoice entry on that retail order the original code and number stay
                // unset.
                if(invoiceList.size() >0){
                    invoiceInfo.setOriginalInvoiceCode(invoiceList.get(0).getString("code"));
                    invoiceInfo.setOriginalInvoiceNo(invoiceList.get(0).getString("number"));
                }
            }
        }

        // 默认为含税
        invoiceInfo.setTaxFlag("1");
        // 默认不是清单-明细
        invoiceInfo.setInventoryFlag("0");
        // 默认不填写清单项目名称
        invoiceInfo.setInventoryProjectName("");
        invoiceInfo.setReviewer("");
        invoiceInfo.setRemark("");
        invoiceInfo.setPayee("");

        // 读取明细
        DynamicObjectCollection goodsList = retailOrder.getDynamicObjectCollection("entryentity");
        List<InvoiceGoodDetail> itemList = null;
        BigDecimal taxRate = BigDecimal.ZERO;
        if (goodsList.size() > 0) {
            DynamicObject unit = new DynamicObject();
            DynamicObject goods = new DynamicObject();
            DynamicObject taxclasscode = new DynamicObject();
            List<Long> taxClassCodeList = new ArrayList<>(goodsList.size());
            BigDecimal noinvoiceamount = retailOrder.getBigDecimal("noinvoiceamount");//不开票金额
            BigDecimal receamount = retailOrder.getBigDecimal("receamount");
            BigDecimal ignoredecimalamt = retailOrder.getBigDecimal("ignoredecimalamt");//抹零金额
            BigDecimal totaltaxamount = retailOrder.getBigDecimal("totaltaxamount");//单据总税额
            // 本次开票金额
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            BigDecimal invoiceTaxAmount = BigDecimal.ZERO;
            // 红冲的发票金额 = 实收金额 - 不开票金额，
            invoiceAmount = receamount.subtract(noinvoiceamount);
            // The source order's invoiced amount minus what it has already offset is how much can
            // still be offset.
            BigDecimal hasinvoiceAmount = sourceSaleOrder.getBigDecimal("invoiceamount");
            BigDecimal hasredinvoiceAmount = sourceSaleOrder.getBigDecimal("redinvoiceamount");
            // 获取之前可计算的发票金额
            BigDecimal subInvoiceAmt = hasinvoiceAmount.subtract(hasredinvoiceAmount);

            // 如果 如果可开发票金额  > 0 ， 并且 红冲发票金额  大于 可开金额， 则需要重新计算， 发票金额赋值为负值。
            if(subInvoiceAmt.compareTo(BigDecimal.ZERO) > 0 && invoiceAmount.abs().compareTo(subInvoiceAmt) > 0){
                // When something remains and the requested amount is larger in magnitude, the
                // amount is capped at the remainder, made negative, and the excess becomes the new
                // excluded amount. Example: receamount −100, excluded 0, invoiced 80, offset 0:
                // remainder 80, |−100| > 80, so invoiceAmount = −80 and noinvoiceamount = −100 −
                // (−80) = −20.
                invoiceAmount = subInvoiceAmt.negate();
                // 重置不开票金额， 当发票金额小于 发票金额字段值时， 需要填写不开票金额
                noinvoiceamount = receamount.subtract(invoiceAmount);

            }
            // 当 不开票金额 等于 抹零金额时， 则不需要分摊计算
            if(noinvoiceamount.compareTo(ignoredecimalamt) == 0){
                // Apart from the rounding write-off nothing is excluded, so entry amounts and
                // taxes are used unchanged and the order's total tax becomes the header tax.
                // Otherwise the header tax starts at zero and is summed row by row.
                invoiceTaxAmount = totaltaxamount;
            }

            // 累计实收金额
            int row = 0;
            BigDecimal sumRowRealAmount = BigDecimal.ZERO;
            itemList = new ArrayList<>(goodsList.size());

            //组装发票明细
            for (int i = 0; i < goodsList.size(); i++) {
                InvoiceGoodDetail item = new InvoiceGoodDetail();
                // 默认是 按单价折扣
                item.setDiscountType("0");

                goods = ((DynamicObject) goodsList.get(i)).getDynamicObject("goodsid");
                item.setGoodsName(goods.getString(NAME));
                unit = ((DynamicObject) goodsList.get(i)).getDynamicObject(UNIT);
                item.setUnit(unit.getString(NAME));
                item.setSpecModel(goods.getString(MODELNUM));
                BigDecimal qty = ((DynamicObject) goodsList.get(i)).getBigDecimal("qty");
                // A zero quantity becomes −1, so the divisions by qty below cannot divide by zero
                // and the item reads as one returned unit.
                if(qty.compareTo(BigDecimal.ZERO) == 0){
                    qty = BigDecimal.ONE.negate();
                }
                item.setNum(qty);
                taxRate = ((DynamicObject) goodsList.get(i)).getBigDecimal("taxrate").movePointLeft(2);
                item.setTaxRate(taxRate);


                // In the direct case the item amount is the entry's balamount, the unit price is
                // balamount / qty at six decimals and the tax is the entry's own taxamount.
                if(noinvoiceamount.compareTo(ignoredecimalamt) == 0){
                    BigDecimal realamount = ((DynamicObject) goodsList.get(i)).getBigDecimal("balamount");
                    BigDecimal realprice = realamount.divide(qty,6,BigDecimal.ROUND_HALF_EVEN);
                    BigDecimal taxamount = ((DynamicObject) goodsList.get(i)).getBigDecimal("taxamount");

                    item.setUnitPrice(realprice);
                    item.setDetailAmount(realamount);
                    item.setTaxAmount(taxamount);

                }
                else  {
                    // In the allocation case each non-last row gets invoiceAmount × balamount /
                    // receamount (ratio at ten decimals, result at two) and tax share / (1 + rate)
                    // × rate. Example: −80 over rows of −60 and −40 with receamount −100 gives
                    // −48.00, taxed at 0.13 as −48 / 1.13 × 0.13 = −5.52.
                    if(i + 1 < goodsList.size()) {
                        BigDecimal balamount = ((DynamicObject) goodsList.get(i)).getBigDecimal("balamount");
                        // With a zero receamount a non-last row is skipped entirely: it adds no
                        // item, no tax class id and no amount, and the last row carries the whole
                        // invoiceAmount.
                        if(receamount.compareTo(BigDecimal.ZERO) == 0){
                            continue;
                        }
                        // 行合计实收占比部分，
                        BigDecimal rowAmtRate = balamount.divide(receamount,10,BigDecimal.ROUND_HALF_EVEN);
                        // 该行的分摊后开票金额，
                        BigDecimal rowRealAmount = invoiceAmount.multiply(rowAmtRate).setScale(2,BigDecimal.ROUND_HALF_EVEN);
                        // 计算出行价稅合计的稅额
                        BigDecimal rowRateTaxAmt = rowRealAmount.divide(taxRate.add(BigDecimal.ONE),10,BigDecimal.ROUND_HALF_EVEN).multiply(taxRate).setScale(2,BigDecimal.ROUND_HALF_EVEN);
                        // Unit prices in the allocation case are rounded to two decimals, unlike
                        // the six used in the direct case.
                        item.setUnitPrice(rowRealAmount.divide(qty,2,BigDecimal.ROUND_HALF_EVEN));
                        item.setDetailAmount(rowRealAmount);
                        item.setTaxAmount(rowRateTaxAmt);

                        // 累计计算实收金额
                        sumRowRealAmount = sumRowRealAmount.add(rowRealAmount);
                        // 累计计算发票税额
                        invoiceTaxAmount = invoiceTaxAmount.add(rowRateTaxAmt);
                    }
                    else {
                        // The last row takes invoiceAmount minus the earlier shares, e.g. −80 −
                        // (−48) = −32.00, so the items add up to the header amount whatever
                        // rounding the earlier rows had.
                        BigDecimal lastRowShareAmt = invoiceAmount.subtract(sumRowRealAmount);
                        item.setUnitPrice(lastRowShareAmt.divide(qty,2,BigDecimal.ROUND_HALF_EVEN));
                        item.setDetailAmount(lastRowShareAmt);
                        // 最后一行 , 计算出行价稅合计的稅额
                        BigDecimal LastRowTaxAmt = lastRowShareAmt.divide(taxRate.add(BigDecimal.ONE),10,BigDecimal.ROUND_HALF_EVEN).multiply(taxRate).setScale(2,BigDecimal.ROUND_HALF_EVEN);
                        item.setTaxAmount(LastRowTaxAmt);
                        invoiceTaxAmount = invoiceTaxAmount.add(LastRowTaxAmt);
                    }
                }

                // 商品码，在后续编码后， 为19位。
                taxclasscode = goods.getDynamicObject("taxclasscodeid");
                if (taxclasscode != null) {
                    item.setTaxClassCodeId(taxclasscode.getLong("Id"));
                }
                taxClassCodeList.add(item.getTaxClassCodeId());
                item.setPreferentialPolicy("0");
                item.setVatException("");
                if(taxRate.compareTo(BigDecimal.ZERO) == 0){
                    item.setZeroTaxRateFlag("3");
                }
                else {
                    item.setZeroTaxRateFlag("");
                }
                itemList.add(item);
            }
            // Amount without tax is the invoice amount minus the summed tax, so with a negative
            // invoice amount all three header totals come out negative or zero.
            invoiceInfo.setAmount(invoiceAmount.subtract(invoiceTaxAmount));
            invoiceInfo.setTaxAmount(invoiceAmount);
            invoiceInfo.setTotalTaxAmount(invoiceTaxAmount);

            // 设置商品编码
            setItemGoodsTaxCode(taxClassCodeList, itemList);

            // Adds the absolute offset amount to the source order's running offset total, so a
            // later call sees a smaller remainder; with 80 invoiced and 80 now offset nothing is
            // left.
            sourceSaleOrder.set("redinvoiceamount", sourceSaleOrder.getBigDecimal("redinvoiceamount").add(invoiceAmount.abs()));
        }

        invoiceInfo.setItemList(itemList);
        return invoiceInfo;
    }


    /**
     * Sets each detail's goods code to the mergecode of its tax class, found by one query on
     * er_taxclasscode over all collected ids. Details whose id the query does not return get a
     * null code; if it returns no rows, codes are left as they were. checkInvoiceInfo later
     * demands a 19-character code.
     */
    private static void setItemGoodsTaxCode(List<Long> taxClassCodeList, List<InvoiceGoodDetail> itemList){
        DynamicObjectCollection  invoiceGoods;
        ORM orm = ORM.create();
        //构建查询条件
        QFilter filter = new QFilter("Id", "in", taxClassCodeList);
        invoiceGoods = orm.query("er_taxclasscode","Id,mergecode", filter.toArray());
        if(invoiceGoods.size() > 0){
            Map<Long,String> map = new HashMap<>(invoiceGoods.size());
            invoiceGoods.forEach(result ->{
                // Map from tax class id to merge code; the value returned by put is not used.
                String s = map.put(result.getLong("Id"),result.getString("mergecode"));
            });
            for (InvoiceGoodDetail detail:itemList) {
                // Discount lines carry their item's tax class id, so they get the same code.
                detail.setGoodsCode(map.get(detail.getTaxClassCodeId()));
            }
        }
    }


    /**
     * 获取发票的Token
     * @param clientId  id
     * @param appSecret 密钥
     * @param timestamp 时间戳
     * @param invoiceCloudUrl Url
     * @return Token
     */
    public static String getInvoiceToken(String clientId, String appSecret,long timestamp, String invoiceCloudUrl) throws Exception {
        // 发票云签名sign
        String sign = MD5Util.MD5Encode(clientId + appSecret + timestamp, CODETYPE_MD5);

        // The signature is MD5 over clientId, appSecret and timestamp concatenated in that order,
        // as UTF-8. The request posts only client id, signature and timestamp, not the secret
        // itself.
        JSONObject postParams = new JSONObject();
        postParams.put(CLIENDID, clientId);
        postParams.put(SIGN, sign);
        postParams.put(TIMESTAMP, timestamp);

        JSONObject returnMsg = JSONObject.parseObject(WebUtil.httpClientPost(invoiceCloudUrl + INVCLOUD_TOKEN_URL, "POST", postParams.toString()));
        // A null parse result means no usable response body. Both that and a non-success errcode
        // are raised as checked exceptions, whereas the other service calls return a failed
        // InvoiceResult.
        if(returnMsg == null){
            throw new Exception("获取token请求发送失败。");
        }
        if (SUCCESS.equalsIgnoreCase(returnMsg.getString(RETURNCODE))) {
            return returnMsg.getString(TOKEN);
        } else {
            throw new Exception("获取token失败，原因："+ returnMsg.getString(RETURNMESSAGE));
        }
    }

    /**
     * Serializes the invoice to the create-request JSON, encrypts it with aesKey and posts it with
     * the token in the query string. The result holds success, the service's description and, on
     * success, the new code and number together with the token.
     */
    public static InvoiceResult getCreateInvoiceResult(String token,String aesKey,Invoice invoiceInfo,String invoiceCloudUrl){

        InvoiceResult result = new InvoiceResult();
        // 获取发票URL
        String getInvoiceUrl = invoiceCloudUrl + CREATEINVO_URL + "?access_token=" + token;
        // 调用发票接口的操作
        JSONObject invoiceJson = new JSONObject();
        invoiceJson.put("serialNo",invoiceInfo.getSerialNo());
        invoiceJson.put("taxFlag",invoiceInfo.getTaxFlag());
        invoiceJson.put("inventoryFlag",invoiceInfo.getInventoryFlag());
        invoiceJson.put("inventoryProjectName",invoiceInfo.getInventoryProjectName());
        invoiceJson.put("buyerFixedTelephone",invoiceInfo.getTelephoneNumber());
        invoiceJson.put("buyerAddress",invoiceInfo.getAddress());
        invoiceJson.put("buyerName",invoiceInfo.getBuyerName());
        invoiceJson.put("buyerTaxNo",invoiceInfo.getBuyerTaxNo());
        invoiceJson.put("buyerAccount",invoiceInfo.getBuyerAccount());
        //手机号在开票时如果是以+86字符开头的手机号，需要手工去除掉,
        String mobileNumber =  invoiceInfo.getMobileNumber();
        // Numbers longer than 11 characters are treated as carrying a three-character prefix such
        // as +86; it is cut off and hyphens are removed, so "+86" followed by 11 digits leaves the
        // 11 digits.
        if(mobileNumber.length() >11){
            mobileNumber = mobileNumber.substring(3).replace("-","");
        }

        invoiceJson.put("buyerMobilePhone",mobileNumber);
        invoiceJson.put("buyerEmail",invoiceInfo.getBuyerEmail());
        // Amounts go out as plain strings without trailing zeros, e.g. 100.00 becomes "100" and
        // 12.50 becomes "12.5".
        invoiceJson.put("invoiceAmount",invoiceInfo.getAmount().stripTrailingZeros().toPlainString());
        invoiceJson.put("totalAmount",invoiceInfo.getTaxAmount().stripTrailingZeros().toPlainString());
        invoiceJson.put("totalTaxAmount",invoiceInfo.getTotalTaxAmount().stripTrailingZeros().toPlainString());
        invoiceJson.put("type",invoiceInfo.getType());
        invoiceJson.put("drawer",invoiceInfo.getDrawer());
        invoiceJson.put("reviewer",invoiceInfo.getReviewer());
        invoiceJson.put("payee",invoiceInfo.getPayee());
        invoiceJson.put("originalInvoiceCode",invoiceInfo.getOriginalInvoiceCode());
        invoiceJson.put("originalInvoiceNo",invoiceInfo.getOriginalInvoiceNo());
        invoiceJson.put("remark",invoiceInfo.getRemark());
        // The items are serialized by fastjson from the InvoiceGoodDetail objects' own properties.
        invoiceJson.put("items",invoiceInfo.getItemList());

        try {
            // 参数加密
            String data = AESUtil.encrypt(invoiceJson.toString(),aesKey);
            // 发送加密
            JSONObject createResult = JSONObject.parseObject(WebUtil.httpClientPost(getInvoiceUrl, "POST", data));
            // A null or empty response body is reported as a failed result without an exception.
            if(createResult == null){
                return  new InvoiceResult(false,"调用发票云生成发票接口失败。");
            }

            // 取得发送结果
            boolean isSuccess =  SUCCESS.equalsIgnoreCase(createResult.getString(RETURNCODE));
            result.setSuccess(isSuccess);
            // The service description is copied whether or not the call succeeded.
            result.setErrorMessage(createResult.getString(RETURNMESSAGE));
            // 获取返回的数据
            if(isSuccess){

                // 获取返回结果中的data信息
                JSONObject invoiceResult = createResult.getJSONObject(RETURNDATA);
                Invoice invoice = new Invoice();
                invoice.setInvoiceCode(invoiceResult.getString("invoiceCode"));
                invoice.setInvoiceNo(invoiceResult.getString("invoiceNo"));
                result.setToken(token);
                result.setInvoiceInfo(invoice);
            }
            else {
                // On a non-success code the full request JSON, before encryption, is logged at
                // info level.
                logger.info("开票失败，发票内容：" +JSONObject.toJSONString(invoiceJson));
            }
        }catch (Exception e){
            // Encryption, transport and parsing errors, and a success reply without a data object,
            // all end here as a failed result with a fixed message.
            logger.info("发票生成请求发送失败：" +e.getMessage());
            return new InvoiceResult(false,"发票生成请求发送失败。");
        }
        return result;
    }

    /**
     * Queries an issued invoice by code and number. On success it copies date, buyer name, tax
     * number, account, address, code, number and the amount without tax into a new Invoice.
     */
    public static InvoiceResult getInvoiceInfo(String token,String aesKey,String invoiceCode,String invoiceNo,String invoiceCloudUrl){
        // 获取发票URL
        String getInvoiceUrl = invoiceCloudUrl + QUERYINVOICE_URL + "?access_token=" + token;
        // 调用发票接口的操作
        JSONObject invoiceMap = new JSONObject();
        invoiceMap.put("invoiceCode",invoiceCode);
        invoiceMap.put("invoiceNo",invoiceNo);

        try {
            // 参数加密
            String requestData = AESUtil.encrypt(invoiceMap.toString(),aesKey);
            // 发送加密
            JSONObject result = JSONObject.parseObject(WebUtil.httpClientPost(getInvoiceUrl, "POST", requestData));
            if(result == null){
                return new InvoiceResult(false, "发送获取发票信息请求失败。");
            }
            boolean isSuccess =  SUCCESS.equalsIgnoreCase(result.getString(RETURNCODE));
            InvoiceResult invoiceResult = new InvoiceResult();
            invoiceResult.setSuccess(isSuccess);
            if(isSuccess) {
                JSONObject queryInvoice = result.getJSONObject(RETURNDATA);
                Invoice invoiceInfo = new Invoice();
                invoiceInfo.setDataTime(queryInvoice.getDate("invoiceDate"));
                invoiceInfo.setBuyerName(queryInvoice.getString("buyerName"));
                invoiceInfo.setAmount(queryInvoice.getBigDecimal("invoiceAmount"));
                invoiceInfo.setInvoiceNo(queryInvoice.getString("invoiceNo"));
                invoiceInfo.setInvoiceCode(queryInvoice.getString("invoiceCode"));
                invoiceInfo.setBuyerTaxNo(queryInvoice.getString("buyerTaxNo"));
                invoiceInfo.setBuyerAccount(queryInvoice.getString("buyerAccount"));
                invoiceInfo.setAddress(queryInvoice.getString("buyerAddress"));
                invoiceResult.setInvoiceInfo(invoiceInfo);
            }
            else {
                // The error message is set only on failure, after a fixed prefix; on success it is
                // left unset.
                invoiceResult.setErrorMessage("查询发票信息失败，失败原因是：" + result.getString(RETURNMESSAGE));
            }
           return invoiceResult;
        }catch (Exception e){
            // Any exception becomes a failed result with a fixed message; the exception text is
            // neither logged nor returned.
            return new InvoiceResult(false, "调用查询发票API失败。");
        }
    }


    /**
     * Returns the message of the first rule the invoice breaks, in the order written, or an empty
     * string when every rule passes. Amount rules reject only exact zero, so the negative totals
     * of an offsetting invoice pass.
     */
    public static  String checkInvoiceInfo(Invoice invoiceInfo){

        if(invoiceInfo == null){
            return "发票信息传输有误，请确认。";
        }
        if(StringUtil.isEmpty(invoiceInfo.getTaxFlag())){
            return "含税标记不能为空。";
        }
        if(StringUtil.isEmpty(invoiceInfo.getBuyerName())){
            return "购买方名称不能为空。";
        }
        // compareTo ignores scale, so 0.00 counts as zero as well.
        if(BigDecimal.ZERO.compareTo(invoiceInfo.getAmount()) == 0){
            return "金额合计(不含税)不能为0。";
        }
        if(BigDecimal.ZERO.compareTo(invoiceInfo.getTaxAmount()) == 0){
            return "价税合计不能为0";
        }
        if(StringUtil.isEmpty(invoiceInfo.getType())){
            return "开票类型不能为空";
        }
        if(StringUtil.isEmpty(invoiceInfo.getDrawer())){
            return "开票人不能为空";
        }

        List<InvoiceGoodDetail> itemList = invoiceInfo.getItemList();
        if(CollectionUtils.isEmpty(itemList)){
            return "发票明细不能为空";
        }

        // 都为明细 ，不支持清单
        for (InvoiceGoodDetail item:itemList) {
            if(StringUtil.isEmpty(item.getDiscountType())){
                return "折扣类型不能为空。";
            }
            // Every detail, discount lines included, needs a non-zero amount; a zero tax rate is
            // allowed, a negative one is not.
            if(BigDecimal.ZERO.compareTo(item.getDetailAmount()) == 0){
                return "商品总价不能为0。";
            }
            if(BigDecimal.ZERO.compareTo(item.getTaxRate()) > 0){
                return "商品税率不能小于0。";
            }
            // The goods code set by setItemGoodsTaxCode must be exactly 19 characters long.
            if(StringUtil.isEmpty(item.getGoodsCode()) || item.getGoodsCode().length() != 19){
                return "商品编码不能为空，且长度必须为19位。";
            }
        }
        return "";
    }

    /**
     * Finds the invoice to void for the sale order. The first goods entry of the source order not
     * marked isbook names the retail order, whose first invoice entry gives the code and number. A
     * missing step throws with the sale order's sourcebillno in the message.
     */
    public static Invoice buildReverseInvoiceInfo(DynamicObject saleOrder,DynamicObject sourceSaleOrder) throws Exception {

        DynamicObjectCollection itemList = sourceSaleOrder.getDynamicObjectCollection("goodsentryentity");
        if(itemList.size() > 0){
            String retailOrderNo = "";
            for (DynamicObject item:itemList) {
                if(!item.getBoolean("isbook")){
                    retailOrderNo = item.getString("lastbillno");
                    break;
                }
            }

            // An empty number covers both a blank lastbillno and every entry being marked isbook.
            if(StringUtils.isEmpty(retailOrderNo)){
                throw new Exception(String.format("单据编号为%s的零售开单找不到对应的零售单，无法开发票，请先下推生成零售单。",saleOrder.getString("sourcebillno")));
            }

            DynamicObject queryOrder = RetailOrderHelper.getRetailOrderByBillNo(retailOrderNo);
            DynamicObject retailOrder = BusinessDataServiceHelper.loadSingle(queryOrder.getPkValue(), "ocococ_retailbill");
            DynamicObjectCollection invoiceList = retailOrder.getDynamicObjectCollection("finvoiceentity");
            String invoiceCode = null;
            String invoiceNo= null;
            // The source order's whole invoiced amount is added to its offset total as soon as an
            // invoice entry exists, before the code and number are checked below.
            if(invoiceList.size() >0) {
                invoiceCode = invoiceList.get(0).getString("code");
                invoiceNo = invoiceList.get(0).getString("number");
                // 可被冲红的发票金额
                BigDecimal invoiceamount = sourceSaleOrder.getBigDecimal("invoiceamount");
                // 累加到 红冲字段中
                sourceSaleOrder.set("redinvoiceamount", sourceSaleOrder.getBigDecimal("redinvoiceamount").add(invoiceamount.abs()));
            }

            // Either value missing, including no invoice entry at all, stops the void with an
            // exception.
            if(invoiceCode == null || invoiceNo == null){
                throw new Exception(String.format("单据编号为%s的零售开单对应的零售单开票失败，无法红冲发票。",saleOrder.getString("sourcebillno")));
            }

            // Only code and number are set, which is all getReverseInvoiceResult sends.
            Invoice invoiceInfo = new Invoice();
            invoiceInfo.setInvoiceCode(invoiceCode);
            invoiceInfo.setInvoiceNo(invoiceNo);
            return invoiceInfo;
        }
        else {
            throw new Exception(String.format("单据编号为%s的零售开单对应的零售单商品信息有误，无法红冲发票。",saleOrder.getString("sourcebillno")));
        }
    }


    /**
     * Posts the encrypted code and number to the invalidate endpoint. Success flag and description
     * come from the response, plus code, number and token on success. Null bodies and exceptions
     * give a failed result with a fixed message, and nothing is logged.
     */
    public static InvoiceResult getReverseInvoiceResult(String token,String aesKey,Invoice invoiceInfo,String invoiceCloudUrl){

        InvoiceResult reverseResult = new InvoiceResult();
        // 获取发票URL
        String getInvoiceUrl = invoiceCloudUrl + REVERSEINVOICE_URL + "?access_token=" + token;

        // 调用发票接口的操作
        JSONObject invoiceMap = new JSONObject();
        invoiceMap.put("invoiceCode",invoiceInfo.getInvoiceCode());
        invoiceMap.put("invoiceNo",invoiceInfo.getInvoiceNo());

        try {
            // 参数加密
            String requestData = AESUtil.encrypt(invoiceMap.toString(),aesKey);
            // 发送加密
            JSONObject result = JSONObject.parseObject(WebUtil.httpClientPost(getInvoiceUrl, "POST", requestData));
            if(result == null){
                return new InvoiceResult(false, "调用红冲发票接口失败。");
            }
            boolean isSuccess =  SUCCESS.equalsIgnoreCase(result.getString(RETURNCODE));
            reverseResult.setSuccess(isSuccess);
            reverseResult.setErrorMessage(result.getString(RETURNMESSAGE));
            // 获取返回的数据
            if(isSuccess){

                // 获取返回结果中的data信息
                JSONObject invoiceResult = result.getJSONObject(RETURNDATA);
                Invoice invoice = new Invoice();
                invoice.setInvoiceCode(invoiceResult.getString("invoiceCode"));
                invoice.setInvoiceNo(invoiceResult.getString("invoiceNo"));
                reverseResult.setToken(token);
                reverseResult.setInvoiceInfo(invoice);
            }
        }
        catch (Exception e){
            return new InvoiceResult(false, "红冲发票请求发送失败。");
        }
        return reverseResult;
    }
}
