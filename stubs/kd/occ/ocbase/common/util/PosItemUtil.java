// Replacement for the suite's ocbase PosItemUtil: POS class standard, item class, labelled items, sale contents.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PosItemUtil {

    /** applyplatform of the class standard applied to the POS (the online store's is "2"). */
    private static final String POS_PLATFORM = "1";

    /**
     * The class standard applied to the POS: classstandardid of the ocdbd_classstandardapply
     * record for the POS platform; null when there is none.
     */
    public static DynamicObject getClassStandardApply() {
        DynamicObject apply = BusinessDataServiceHelper.loadSingle("ocdbd_classstandardapply", "classstandardid",
                new QFilter("applyplatform", "=", POS_PLATFORM).toArray());
        return apply == null ? null : apply.getDynamicObject("classstandardid");
    }

    /**
     * The item's class (mdr_item_class) under the POS class standard, or under its first class
     * row when no standard is applied; null for a null item or one without such a class.
     */
    public static DynamicObject queryItemClass(DynamicObject item) {
        if (item == null) {
            return null;
        }
        DynamicObject standard = getClassStandardApply();
        for (DynamicObject row : item.getDynamicObjectCollection("itemclassentity")) {
            if (standard == null
                    || DynamicObjectUtils.getPkValue(row, "classstandardid") == DynamicObjectUtils.getPkValue(standard)) {
                return row.getDynamicObject("goodsclasssid");
            }
        }
        return null;
    }

    /** The ids (Long) of the items listed in the entries of the given item labels (ocdbd_item_label). */
    public static Set<Object> queryItemsIdsByItemLabel(Set<?> labelIds) {
        Set<Object> itemIds = new LinkedHashSet<>();
        QFilter filter = new QFilter("id", "in", labelIds);
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_item_label", "entryentity.item as item",
                filter.toArray())) {
            if (row.getLong("item") != 0L) {
                itemIds.add(row.getLong("item"));
            }
        }
        return itemIds;
    }

    /**
     * The branch's sale contents (ocdbd_itemsalecontent) in the currency whose item number, item
     * name or barcode number contains the search text (any, when it is blank). Gives "itemid": the
     * set of item ids (Long), and "ocdbd_itemsalecontent": one object per content (id, itemid,
     * barcodeid, retailprice, sellingprice); an empty object when nothing matches.
     */
    public static JSONObject getSaleContents(long branchId, long currencyId, String searchKey) {
        QFilter filter = new QFilter("channelid", "=", branchId);
        filter.and("currencyid", "=", currencyId);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        if (searchKey != null && !searchKey.trim().isEmpty()) {
            String like = "%" + searchKey.trim() + "%";
            QFilter search = new QFilter("itemid.number", "like", like);
            search.or("itemid.name", "like", like);
            search.or("barcodeid.number", "like", like);
            filters.add(search);
        }
        JSONObject result = new JSONObject();
        Set<Long> itemIds = new LinkedHashSet<>();
        Set<JSONObject> contents = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("ocdbd_itemsalecontent",
                "id,itemid,barcodeid,retailprice,sellingprice", filters.toArray(new QFilter[0]))) {
            itemIds.add(row.getLong("itemid"));
            JSONObject content = new JSONObject();
            content.put("id", row.getLong("id"));
            content.put("itemid", row.getLong("itemid"));
            content.put("barcodeid", row.getLong("barcodeid"));
            content.put("retailprice", row.getBigDecimal("retailprice"));
            content.put("sellingprice", row.getBigDecimal("sellingprice"));
            contents.add(content);
        }
        if (!contents.isEmpty()) {
            result.put("itemid", itemIds);
            result.put("ocdbd_itemsalecontent", contents);
        }
        return result;
    }
}
