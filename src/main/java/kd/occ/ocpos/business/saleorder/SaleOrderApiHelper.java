/*
 * Serves an external API for retail sales orders and delivery orders: a flattened list query plus
 * several single-bill updates. queryAsFlatten turns a request map into a QFilter through
 * queryData, loads the rows, and convert2API reshapes them into a JSON object with a count and row
 * array. The update methods each look a bill up by id or bill number and stop early with a message
 * if a lookup fails. They then either set the fields themselves and save, or pass to
 * SaleOrderWriteBackHelper. Each update returns an empty string on success and a message
 * otherwise, so callers must check the text rather than catch exceptions.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocpos.common.util.CommonUtil;

public class SaleOrderApiHelper {

    private static Log log = LogFactory.getLog(SaleOrderApiHelper.class);

    /**
     * Keys of the query request map: queryData reads SELECT, FILTER, ORDERBY and PAGESIZE, while
     * COUNT and ROWS are the keys of the JSON object that convert2API builds.
     */
    public static final String SELECT = "select";
    public static final String ORDERBY = "orderby";
    public static final String FORMAT = "fmt";
    public static final String FILTER = "filter";
    public static final String UNPAGE = "unpage";
    public static final String PAGE = "page";
    public static final String PAGESIZE = "pagesize";
    public static final String USERPERM = "userperm";
    public static final String ROWS = "rows";
    public static final String COUNT = "count";
    public static final String TOTALPAGE = "totalpage";
    public static final String CURPAGESIZE = "curpagesize";

    private static boolean isUnPage = false;

    /**
     * Maps the two-letter operator codes used in the filter string to QFilter comparison
     * operators. For example "lq" becomes "<=" and "cs" becomes "like". Codes are matched after
     * lower-casing, so "BQ" works like "bq".
     */
    private static final Map<String, String> CPMAP = new HashMap<String, String>();

    static {
        CPMAP.put("eq", "=");
        CPMAP.put("lt", "<");
        CPMAP.put("lq", "<=");
        CPMAP.put("bt", ">");
        CPMAP.put("bq", ">=");
        CPMAP.put("in", "in");
        CPMAP.put("nq", "<>");
        CPMAP.put("cs", "like");
    }

    /***
     * 扁平化数据查询
     */
    public static JSONObject queryAsFlatten(Map<String, Object> queryParams, String entityNumber) {
        // Returns null rather than an empty object when nothing matches, so callers must
        // null-check the result.
        DynamicObjectCollection businessDatas = queryData(queryParams, entityNumber);
        //3.数据转换
        JSONObject resDatas = null;
        if (businessDatas != null && businessDatas.size() > 0) {
            resDatas = convert2API(businessDatas);
        }
        return resDatas;
    }

    /**
     * 查询列表
     */
    private static DynamicObjectCollection queryData(Map<String, Object> queryParams, String entityNumber) {
        DynamicObjectCollection businessDatas = null;
        // The select, orderby and pagesize entries must be present in the map, since toString() is
        // called on them directly; only filter is optional.
        String selectstr = queryParams.get(SELECT).toString();
        QFilter qFilter = null;
        Object filterobject = queryParams.get(FILTER);
        if (filterobject != null) {
            String filterparam = filterobject.toString().trim();
            // Collapses every run of whitespace into one space so the later split(" ", 3) sees
            // exactly one separator between field, operator and value.
            Pattern p = Pattern.compile("\\s+");
            Matcher m = p.matcher(filterparam);
            filterparam = m.replaceAll(" ");
            String splitstr = " and ";
            if (filterparam.toLowerCase().contains(splitstr)) {
                // Splits on " and " without regard to case. Each clause is then cut into at most
                // three parts, so the value part may itself contain spaces. For example "name  CS
                // abc and qty bq 5" gives QFilter("name", "like", "abc") with ("qty", ">=", "5")
                // ANDed onto it. Each clause must have at least three tokens and an operator code
                // present in CPMAP.
                String[] filtersgroup = filterparam.split("(?i)" + splitstr);
                for (String filters : filtersgroup) {
                    String[] spchars = filters.split(" ", 3);
                    if (qFilter == null) {
                        qFilter = new QFilter(spchars[0], CPMAP.get(spchars[1].toLowerCase()), spchars[2]);
                    } else {
                        qFilter.and(spchars[0], CPMAP.get(spchars[1].toLowerCase()), spchars[2]);
                    }
                }
            } else {
                String[] spchars = filterparam.split(" ", 3);
                qFilter = new QFilter(spchars[0], CPMAP.get(spchars[1].toLowerCase()), spchars[2]);
            }
        }
        String orderbystr = queryParams.get(ORDERBY).toString();
        String pagesizestr = queryParams.get(PAGESIZE).toString();
        int pagesize = CommonUtil.formatObjectToInt(pagesizestr);
        // A positive page size runs a row query capped at that many rows. Zero or less loads every
        // matching business object in full instead. The loaded array is then copied into a new
        // collection so both branches return the same type.
        if (pagesize > 0) {
            businessDatas = QueryServiceHelper.query(entityNumber, selectstr,
                qFilter == null ? null : qFilter.toArray(), orderbystr, pagesize);
        } else {
            Object[] objects = Arrays.stream(BusinessDataServiceHelper.load(entityNumber, selectstr,
                qFilter == null ? null : qFilter.toArray(), orderbystr)).toArray();
            businessDatas = new DynamicObjectCollection();
            CollectionUtils.mergeArrayIntoCollection(objects, businessDatas);
        }
        return businessDatas;
    }

    /**
     * DO -> API
     */
    private static JSONObject convert2API(DynamicObjectCollection source) {
        JSONObject result = new JSONObject();
        if (CollectionUtils.isEmpty(source)) {
            return result;
        }
        int rows = source.size();
        // 序列化成字符串
        String sourceSerialize = DynamicObjectSerializeUtil.serialize(source.toArray(), source.getDynamicObjectType());
        // 逐行解析，并去掉类型信息字段_Type_
        JSONArray sourceArray = JSONArray.parseArray(sourceSerialize);
        JSONArray resArray = new JSONArray();
        JSONObject rowData = new JSONObject();
        for (int i = 0; i < sourceArray.size(); i++) {
            // Each row is parsed again as its own JSONObject so that the serializer's "_Type_"
            // marker can be removed before the row is added to the result.
            rowData = JSONObject.parseObject(sourceArray.getString(i));
            if (rowData.containsKey("_Type_")) {
                rowData = rowData.fluentRemove("_Type_");
            }
            resArray.add(rowData);
        }
        // count is the number of source objects, taken before serialization, and matches the size
        // of rows.
        result.put(COUNT, rows);
        result.put(ROWS, resArray);
        return result;
    }

    /**
     * 更新零售开单配送明细的配送时间和地址信息
     */
    public static String updateSaleOrderDelivery(Map<String, Object> queryParams, String entityNumber) {
        String msg = "";
        // billid, goodsentryid and deliverydetailid must be present and parse as long values. A
        // missing key or non-numeric text throws before any lookup is made.
        long billId = Long.parseLong(queryParams.get("billid").toString());
        long goodsEntryId = Long.parseLong(queryParams.get("goodsentryid").toString());
        long deliveryEntryId = Long.parseLong(queryParams.get("deliverydetailid").toString());
        Object deliverdeliverytime = queryParams.get("deliverdeliverytime");
        Object deliverinstalltime = queryParams.get("deliverinstalltime");
        Object countyid = queryParams.get("countyid");
        Object address = queryParams.get("address");
        Object fulladdress = queryParams.get("fulladdress");

        // Walks bill, then goods entry, then delivery sub-entry, matching each entry's primary key
        // against the request id. The first level that is missing or empty decides the returned
        // message, and nothing is saved in that case.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityNumber);
        if (bill != null) {
            DynamicObjectCollection billGoodsEntity = bill.getDynamicObjectCollection("goodsentryentity");
            if(billGoodsEntity != null && billGoodsEntity.size() !=0){
                DynamicObject goods = billGoodsEntity.stream().filter(a -> Long.parseLong(a.getPkValue().toString()) == goodsEntryId).findFirst().orElse(null);
                if (goods != null) {
                    DynamicObjectCollection deliveryEntity = goods.getDynamicObjectCollection("salesorderdelivery");
                    if(deliveryEntity != null && deliveryEntity.size() != 0){
                        DynamicObject delivery = deliveryEntity.stream().filter(a -> Long.parseLong(a.getPkValue().toString()) == deliveryEntryId).findFirst().orElse(null);
                        if (delivery != null) {
                            // Only fields present in the request are overwritten, so a partial
                            // request leaves the other delivery values as they were. Note that
                            // countyid is written to the districtid property.
                            if(deliverdeliverytime != null){
                                delivery.set("deliverdeliverytime", DateUtil.getDateFormat(deliverdeliverytime.toString()));
                            }
                            if(deliverinstalltime != null){
                                delivery.set("deliverinstalltime", DateUtil.getDateFormat(deliverinstalltime.toString()));
                            }
                            if(countyid !=null){
                                delivery.set("districtid", countyid);
                            }
                            if(address != null){
                                delivery.set("address",address);
                            }
                            if(fulladdress != null){
                                delivery.set("fulladdress",fulladdress);
                            }
                            // Saves the whole loaded bill, which carries the changed sub-entry
                            // inside it.
                            SaveServiceHelper.update(bill);
                        } else {
                            msg = "配送明细不存在";
                        }
                    }else{
                        msg = "配送明细不存在";
                    }
                }else{
                    msg = "商品明细不存在";
                }
            }else{
                msg = "商品明细不存在";
            }
        }else{
            msg = "订单不存在";
        }
        return msg;
    }

    /**
     * 更新零售开单及关联订单的配送状态
     *
     * @param paramsJson      参数，包含零售开单单号、配送状态编码
     * @param entityNumber    零售开单标识
     */
    public static String updateSaleOrderRelatedDeliveryStatus(JSONObject paramsJson, String entityNumber) {
        String msg = "";
        String billno = paramsJson.getString("billno");
        String deliveryStatusNumber = paramsJson.getString("deliverystatus");

        String selectProperties = "salesorderdelivery.deliverystatus";
        // The sales order is looked up by bill number, loading only the delivery status of its
        // delivery sub-entries.
        QFilter filter = new QFilter("billno", QCP.equals, billno);
        // 零售开单
        DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(entityNumber, selectProperties, filter.toArray());
        if(saleOrder == null){
            msg = "零售开单单号不存在。";
            return msg;
        }

        QFilter filter2 = new QFilter("number", QCP.equals, deliveryStatusNumber);
        // 配送状态编码
        DynamicObject deliveryStatus = BusinessDataServiceHelper.loadSingle("ococic_deliverstatus", "", filter2.toArray());
        if(deliveryStatus == null){
            msg = "发货状态编码不存在。";
            return msg;
        }

        // Any exception from the write-back helper is caught and its message returned, so a
        // failure there surfaces as a non-empty string rather than a thrown error.
        try {
            // 更新零售开单及关联订单的配送状态
            SaleOrderWriteBackHelper.updateSaleOrderAndOtherDeliveryStatus(saleOrder, null, deliveryStatus);
        } catch (Exception e) {
            msg = e.getMessage();
        }

        return msg;
    }

    /**
     * 更新发货单的配送状态
     *
     * @param paramsJson      参数，包含发货单单号、配送状态编码
     * @param entityNumber    发货单标识
     */
    public static String updateDeliveryOrderDeliveryStatus(JSONObject paramsJson, String entityNumber) {
        String msg = "";
        String billno = paramsJson.getString("billno");
        String deliveryStatusNumber = paramsJson.getString("deliverystatus");

        // Loads only the header status and the entry status fields, which are the only properties
        // this method changes.
        String selectProperties = "deliveryallstatus,entryentity.deliverystatus";
        QFilter filter = new QFilter("billno", QCP.equals, billno);
        // 发货单
        DynamicObject deliveryOrder = BusinessDataServiceHelper.loadSingle(entityNumber, selectProperties, filter.toArray());
        if(deliveryOrder == null){
            msg = "发货单单号不存在。";
            return msg;
        }

        QFilter filter2 = new QFilter("number", QCP.equals, deliveryStatusNumber);
        // 配送状态编码
        DynamicObject deliveryStatus = BusinessDataServiceHelper.loadSingle("ococic_deliverstatus", "", filter2.toArray());
        if(deliveryStatus == null){
            msg = "发货状态编码不存在。";
            return msg;
        }

        try {
            // 更新发货单表头及分录的配送状态
            deliveryOrder.set("deliveryallstatus", deliveryStatus);
            DynamicObjectCollection entryEntity = deliveryOrder.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                entry.set("deliverystatus", deliveryStatus);
            }
            SaveServiceHelper.update(deliveryOrder);
        } catch (Exception e) {
            msg = e.getMessage();
        }

        return msg;
    }

    /**
     * 更新发货单及关联订单的配送状态
     *
     * @param paramsJson      参数，包含发货单单号、配送状态编码、配送明细ID
     * @param entityNumber    发货单标识
     */
    public static String updateDeliveryOrderAndOtherDeliveryStatus(JSONObject paramsJson, String entityNumber) {
        String msg = "";
        // billno and deliverystatus are read with get().toString() outside the try block, so a
        // missing key throws instead of returning a message.
        String billno = paramsJson.get("billno").toString();
        String deliveryStatusNumber = paramsJson.get("deliverystatus").toString();
        JSONArray deliveryIdsArray = paramsJson.getJSONArray("deliveryids");
        // Round-trips the deliveryids array through a JSON string to obtain a typed List<Long>.
        // For example [101, "102"] becomes the list 101, 102.
        String deliveryIdsStr = JSONObject.toJSONString(deliveryIdsArray);
        List<Long> deliveryIds = JSONObject.parseArray(deliveryIdsStr, Long.class);

        // Besides the statuses, the sign status, receive date and source-bill link fields of each
        // entry are loaded along with the order.
        String selectProperties = "deliveryallstatus,signallstatus,entryentity.deliverystatus,entryentity.signstatus,entryentity.receivedate,entryentity.srcbillentryid,entryentity.srcbilleid,entryentity.srcbillentity";
        QFilter filter = new QFilter("billno", QCP.equals, billno);
        // 发货单
        DynamicObject deliveryOrder = BusinessDataServiceHelper.loadSingle(entityNumber, selectProperties, filter.toArray());
        if(deliveryOrder == null){
            msg = "发货单单号不存在。";
            return msg;
        }

        QFilter filter2 = new QFilter("number", QCP.equals, deliveryStatusNumber);
        // 配送状态编码
        DynamicObject deliveryStatus = BusinessDataServiceHelper.loadSingle("ococic_deliverstatus", "", filter2.toArray());
        if(deliveryStatus == null){
            msg = "发货状态编码不存在。";
            return msg;
        }

        try {
            // 更新发货单及关联订单的配送状态
            SaleOrderWriteBackHelper.updateDeliveryOrderAndOtherDeliveryStatus(deliveryOrder, deliveryIds, deliveryStatus);
        } catch (Exception e) {
            msg = e.getMessage();
        }

        return msg;
    }

    /**
     * 零售开单新增发票信息
     *
     * @param paramsJson      参数，包含零售开单单号及发票信息
     * @param entityNumber    零售开单标识
     */
    public static String addSaleOrderInvoiceEntry(JSONObject paramsJson, String entityNumber) {
        String msg = "";
        String billno = paramsJson.getString("billno");
        // Every invoice field is read as optional, but invoicenumber and invoicecode are used in
        // equals() calls below, so both must be present.
        String invoicetype = paramsJson.getString("invoicetype");
        Date invoicedatetime = paramsJson.getDate("invoicedatetime");
        String invoicetitle = paramsJson.getString("invoicetitle");
        BigDecimal invoiceamount = paramsJson.getBigDecimal("invoiceamount");
        String invoicenumber = paramsJson.getString("invoicenumber");
        String invoicecode = paramsJson.getString("invoicecode");
        String companytaxno = paramsJson.getString("companytaxno");
        String bankcardno = paramsJson.getString("bankcardno");
        String customeraddr = paramsJson.getString("customeraddr");
        String invoicepdfurl = paramsJson.getString("invoicepdfurl");

        String selectProperties = "invoicestatus,billno,invoiceentity.entryinvoicetype," +
                "invoiceentity.entryinvoicedatetime,invoiceentity.entryinvoicetitle," +
                "invoiceentity.entryinvoiceamount,invoiceentity.entryinvoicenumber," +
                "invoiceentity.entryinvoicecode,invoiceentity.entrycompanytaxno," +
                "invoiceentity.entrybankcardno,invoiceentity.entrycustomeraddr," +
                "invoiceentity.entryinvoicepdfurl";
        QFilter filter = new QFilter("billno", QCP.equals, billno);
        // 零售开单
        DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(entityNumber, selectProperties, filter.toArray());
        if(saleOrder == null){
            msg = String.format("零售开单单号：%s 不存在。", billno);
            return msg;
        }

        // 发票号码与发票代码都相同的视为重复发票，不再新增
        boolean isRepeatInvoice = false;
        DynamicObjectCollection invoiceEntity = saleOrder.getDynamicObjectCollection("invoiceentity");
        // An invoice counts as a duplicate only when both its number and code match an existing
        // entry. A same number with a different code is added as a new entry.
        for (DynamicObject invoiceEntry : invoiceEntity) {
            String entryInvoiceNumber = invoiceEntry.getString("entryinvoicenumber");
            String entryInvoiceCode = invoiceEntry.getString("entryinvoicecode");
            if (invoicenumber.equals(entryInvoiceNumber) && invoicecode.equals(entryInvoiceCode)) {
                isRepeatInvoice = true;
                break;
            }
        }
        if(!isRepeatInvoice) {
            // addNew() appends the row to the loaded invoice collection, so the save below
            // persists it with the order.
            DynamicObject newInvoiceEntry = invoiceEntity.addNew();
            newInvoiceEntry.set("entryinvoicetype", invoicetype);
            newInvoiceEntry.set("entryinvoicedatetime", invoicedatetime);
            newInvoiceEntry.set("entryinvoicetitle", invoicetitle);
            newInvoiceEntry.set("entryinvoiceamount", invoiceamount);
            newInvoiceEntry.set("entryinvoicenumber", invoicenumber);
            newInvoiceEntry.set("entryinvoicecode", invoicecode);
            newInvoiceEntry.set("entrycompanytaxno", companytaxno);
            newInvoiceEntry.set("entrybankcardno", bankcardno);
            newInvoiceEntry.set("entrycustomeraddr", customeraddr);
            newInvoiceEntry.set("entryinvoicepdfurl", invoicepdfurl);
        }
        // The status is set to "C" and the order saved even when the invoice was a duplicate, so a
        // repeated call still returns an empty message.
        saleOrder.set("invoicestatus","C");
        SaveServiceHelper.save(new DynamicObject[]{saleOrder});
        return msg;
    }

}
