// Replacement for the suite's ocdbd ItemSaleContentService: an item's (or SPU's, or barcode's) sale contents in a channel, with their prices, from the store.
package kd.occ.ocdbd.servicehelper.remote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryRunner;

/**
 * Sale contents are records of the entity the caller names (ocdbd_itemsalecontent): channelid,
 * itemid (ocdbd_iteminfo), barcodeid (ocdbd_item_barcode), name, memberprice, retailprice,
 * onlineprice, sellingprice, enable. An SPU (ocdbd_spu) lists its items in
 * "entryentity_specmap" (itemid, auxptyid). Replies are {"code": "0000", "msg": "success",
 * "data": [...]}, or code "1" with the reason as msg. A row of data: itemid, spuid, barcodeid,
 * name, the four prices, the lowest and highest member, online and retail price of all rows
 * (min/max...), and the appended fields: appendFieldStr is a JSON map of field path (on the sale
 * content) to the key it is answered under.
 */
public class ItemSaleContentService {

    /** The sale contents of the item, or of the SPU's items when spuId is not "0". */
    public static JSONObject queryItemDetail(String entity, String customerId, String spuId, String itemId,
                                             String appendFieldStr) {
        List<Long> itemIds = new ArrayList<>();
        long spu = RemoteSupport.toLong(spuId);
        if (spu != 0L) {
            DynamicObject spuRecord = RemoteSupport.load("ocdbd_spu", spu);
            if (spuRecord == null) {
                return fail(String.format("SPU%s不存在", spuId));
            }
            for (DynamicObject row : spuRecord.getDynamicObjectCollection("entryentity_specmap")) {
                itemIds.add(RemoteSupport.id(row, "itemid"));
            }
        } else {
            long item = RemoteSupport.toLong(itemId);
            if (RemoteSupport.load("ocdbd_iteminfo", item) == null) {
                return fail(String.format("商品%s不存在", itemId));
            }
            itemIds.add(item);
        }
        return reply(entity, customerId, new QFilter("itemid", "in", itemIds), appendFieldStr);
    }

    /** The sale contents of the items. */
    public static JSONObject queryItemListByItemIds(String entity, String customerId, String[] itemIds,
                                                    String appendFieldStr) {
        List<Long> ids = new ArrayList<>();
        for (String itemId : itemIds) {
            ids.add(RemoteSupport.toLong(itemId));
        }
        return reply(entity, customerId, new QFilter("itemid", "in", ids), appendFieldStr);
    }

    /** The sale contents of the barcode (its number or id). */
    public static JSONObject queryItemDetailByBarcode(String entity, String customerId, String spuId, String barcode,
                                                      String appendFieldStr) {
        DynamicObject[] barcodes = RemoteSupport.list("ocdbd_item_barcode", new QFilter("number", "=", barcode));
        long barcodeId = barcodes.length > 0 ? RemoteSupport.toLong(barcodes[0].getPkValue())
                : barcode.matches("\\d+") && RemoteSupport.load("ocdbd_item_barcode", RemoteSupport.toLong(barcode)) != null
                ? RemoteSupport.toLong(barcode) : 0L;
        if (barcodeId == 0L) {
            return fail(String.format("条码%s不存在", barcode));
        }
        return reply(entity, customerId, new QFilter("barcodeid", "=", barcodeId), appendFieldStr);
    }

    private static JSONObject reply(String entity, String customerId, QFilter filter, String appendFieldStr) {
        filter.and("channelid", "=", RemoteSupport.toLong(customerId));
        filter.and("enable", "=", "1");
        Map<String, Object> appends = appendFieldStr == null || appendFieldStr.trim().isEmpty()
                ? new JSONObject() : JSON.parseObject(appendFieldStr);
        List<JSONObject> rows = new ArrayList<>();
        for (DynamicObject content : RemoteSupport.list(entity, filter)) {
            JSONObject row = new JSONObject();
            long itemId = RemoteSupport.id(content, "itemid");
            row.put("itemid", itemId);
            row.put("spuid", spuOf(itemId));
            row.put("barcodeid", RemoteSupport.id(content, "barcodeid"));
            row.put("name", content.getString("name"));
            for (String price : new String[]{"memberprice", "retailprice", "onlineprice", "sellingprice"}) {
                row.put(price, content.getBigDecimal(price));
            }
            for (Map.Entry<String, Object> append : appends.entrySet()) {
                row.put(String.valueOf(append.getValue()), QueryRunner.read(content, append.getKey()));
            }
            rows.add(row);
        }
        for (String price : new String[]{"memberprice", "onlineprice", "retailprice"}) {
            BigDecimal min = null;
            BigDecimal max = null;
            for (JSONObject row : rows) {
                BigDecimal value = row.getBigDecimal(price);
                min = min == null || value.compareTo(min) < 0 ? value : min;
                max = max == null || value.compareTo(max) > 0 ? value : max;
            }
            for (JSONObject row : rows) {
                row.put("min" + price, min);
                row.put("max" + price, max);
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("code", "0000");
        reply.put("msg", "success");
        reply.put("data", new JSONArray(new ArrayList<>(rows)));
        return reply;
    }

    /** The SPU listing the item; 0 when none does. */
    private static long spuOf(long itemId) {
        Set<Long> spus = new LinkedHashSet<>();
        for (DynamicObject spu : RemoteSupport.list("ocdbd_spu", new QFilter("entryentity_specmap.itemid", "=", itemId))) {
            spus.add(RemoteSupport.toLong(spu.getPkValue()));
        }
        return spus.isEmpty() ? 0L : spus.iterator().next();
    }

    private static JSONObject fail(String message) {
        JSONObject reply = new JSONObject();
        reply.put("code", "1");
        reply.put("msg", message);
        reply.put("data", new JSONArray());
        return reply;
    }
}
