/*
 * Builds QFilters that limit the sale order's pickers. The sale-content filters first select the
 * enabled content rows of one branch and currency. They then collect one field from those rows,
 * skipping zeros and duplicates, and wrap the ids in an "id in" filter on the picker's own entity.
 * The two public variants differ only in how the field name is given, and the content is queried
 * afresh on every call.
 */
package kd.occ.ocpos.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.F7Utils;

/**
 * Filters of the sale order's pickers (F7 lists): the branch's warehouses and the goods and
 * barcodes in the branch's sale content ({@code ocdbd_itemsalecontent}, one enabled row per
 * channel, currency, item and barcode).
 */
public class F7Util {

    private static final String SALE_CONTENT = "ocdbd_itemsalecontent";

    /** Audited, enabled channel warehouses ({@code ococic_warehouse}) owned by the branch. */
    public static QFilter getStockIdFilter(DynamicObject branch) {
        QFilter filter = F7Utils.getCommonStatusFilter();
        filter.and("ownerchannelid", "=", DynamicObjectUtil.getPkValue(branch));
        return filter;
    }

    /** Barcode ids of the goods in the branch's sale content for the currency, in content order. */
    public static List<Long> getBarCodeIdListByGoodsId(long branchId, long currencyId, long goodsId) {
        QFilter filter = getSaleContentRowFilter(branchId, currencyId);
        filter.and("itemid", "=", goodsId);
        // Copied into a list for the return type; the set has already removed repeats and kept the
        // query order.
        return new ArrayList<>(getSaleContentValues(filter, "barcodeid"));
    }

    /**
     * Limits a list to the ids a sale-content field holds for the branch and currency; the field is
     * named as "ocdbd_itemsalecontent.&lt;field&gt;", e.g. "ocdbd_itemsalecontent.itemid" for the
     * goods list.
     */
    public static QFilter getF7SaleContentFilter(long branchId, long currencyId, String contentField) {
        // Everything after the last dot is the field, so "ocdbd_itemsalecontent.itemid" gives
        // "itemid". A name with no dot is taken whole, since lastIndexOf gives -1.
        String field = contentField.substring(contentField.lastIndexOf('.') + 1);
        return new QFilter("id", "in", getSaleContentValues(getSaleContentRowFilter(branchId, currencyId), field));
    }

    /**
     * Limits a list to the ids a sale-content column holds for the branch and currency; the column
     * is named as stored, the field key with the "f" prefix, e.g. "fbarcodeid" for the barcode
     * list.
     */
    public static QFilter getSaleContentFilter(long branchId, long currencyId, String contentColumn) {
        // Only one leading "f" is removed, so "fbarcodeid" gives "barcodeid". A name without it is
        // used as it is.
        String field = contentColumn.startsWith("f") ? contentColumn.substring(1) : contentColumn;
        return new QFilter("id", "in", getSaleContentValues(getSaleContentRowFilter(branchId, currencyId), field));
    }

    private static QFilter getSaleContentRowFilter(long branchId, long currencyId) {
        QFilter filter = F7Utils.getEnableFilter();
        // The results of and() are not kept, so the code relies on it extending this filter in
        // place.
        filter.and("channelid", "=", branchId);
        filter.and("currencyid", "=", currencyId);
        return filter;
    }

    private static Set<Long> getSaleContentValues(QFilter filter, String field) {
        // A linked set drops the repeats that come from several content rows per item and keeps
        // first-seen order.
        Set<Long> values = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(SALE_CONTENT, field, filter.toArray())) {
            long value = row.getLong(field);
            // Zero stands for an unset reference on a row and is left out of the ids.
            if (value != 0L) {
                values.add(value);
            }
        }
        return values;
    }
}
