/*
 * Finds the picture of an online-store activity configuration that applies to a given store and
 * item. getActivityPic first resolves the item's class, then builds the combined filter in
 * getQfilter, then reads the picture column of the matching ocpos_olsactivitycfg records.
 * getQfilter starts with its own query for configurations whose item list names the item or its
 * class, so that the "not listed" groups can exclude them. If there are several matches, the first
 * row's picture is used. If there are none, or the store or item is null, an empty string is
 * returned.
 */
package kd.occ.ocpos.business.olstore;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.PosItemUtil;

public class OlsActivityCfyHelper {
    private static Log logger = LogFactory.getLog(OlsActivityCfyHelper.class);

    public static String getActivityPic(Long storeId, Long itemId) {
        String activityPic = "";
        // Stays null when the item has no class, and the filter is then built with a null class
        // id.
        Long itemClassId = null;
        if (!ObjectUtils.isEmpty(storeId) && !ObjectUtils.isEmpty(itemId)) {
            DynamicObject item = BusinessDataServiceHelper.loadSingle(itemId, "ocdbd_iteminfo");
            DynamicObject itemClass = PosItemUtil.queryItemClass(item);
            if(itemClass != null){
                itemClassId = (Long) itemClass.getPkValue();
            }
            QFilter qfilter = getQfilter(itemId, storeId, itemClassId);
            DynamicObjectCollection activityInfos = QueryServiceHelper.query("ocpos_olsactivitycfg", "picture", qfilter.toArray());
            // Several matches are logged and the first row's picture is used. No sort order is set
            // here.
            if (activityInfos.size() > 1) {
                logger.info("OlsActivityCfyHelper_info:" + activityInfos);
                activityPic = activityInfos.get(0).getString("picture");
            } else if (activityInfos.size() == 1) {
                activityPic = activityInfos.get(0).getString("picture");
            } else {
                // With no match, the empty rows are logged and the empty string is returned.
                logger.info("OlsActivityCfyHelper_error:" + activityInfos);
            }

            return activityPic;
        } else {
            logger.info("OlsActivityCfyHelper_error:storeId or itemId == null");
            return activityPic;
        }
    }


    /**
     * OR of six groups. Control method A applies to every store, B only to stores listed in
     * branchreeentryentity. Within each, itemselected 1 adds no item condition, 2 matches when no
     * listed row names this item or its class, and 3 when one does. Every group also
     * requires enable and activitystatus "1".
     */
    private static QFilter getQfilter(Long itemId,Long storeId, Long itemClassId){
        // 列出本商品或本分类的活动
        QFilter listFilter = new QFilter("itemlistentry.itemid", "=", itemId);
        listFilter.or("itemlistentry.itemclassid", "=", itemClassId);
        // Ids of every configuration that lists this item or its class, whatever its control
        // method, enable flag or status. The itemselected 2 groups below exclude these ids with
        // not in.
        List<Object> listedIds = QueryServiceHelper.queryPrimaryKeys("ocpos_olsactivitycfg", listFilter.toArray(), null, -1);
        // 企业级&商品
        QFilter qFilter1 = new QFilter("controlmethod", "=", "A");
        qFilter1.and("itemselected", "=", "1");
        qFilter1.and("enable", "=", "1");
        qFilter1.and("activitystatus", "=", "1");
        QFilter qFilter21 = new QFilter("controlmethod", "=", "A");
        qFilter21.and("itemselected", "=", "2");
        qFilter21.and("id", "not in", listedIds);
        qFilter21.and("enable", "=", "1");
        qFilter21.and("activitystatus", "=", "1");
        QFilter qFilter31 = new QFilter("controlmethod", "=", "A");
        qFilter31.and("itemselected", "=", "3");
        qFilter31.and("itemlistentry.itemid", "=", itemId);
        qFilter31.and("enable", "=", "1");
        qFilter31.and("activitystatus", "=", "1");
        QFilter qFilter32 = new QFilter("controlmethod", "=", "A");
        qFilter32.and("itemselected", "=", "3");
        qFilter32.and("itemlistentry.itemclassid", "=", itemClassId);
        qFilter32.and("enable", "=", "1");
        qFilter32.and("activitystatus", "=", "1");
        // Either branch is enough, so a configuration that lists only the item's class still
        // matches.
        QFilter qFilter3 = qFilter31.or(qFilter32);

        // 按渠道独立设置
        QFilter qFilter4 = new QFilter("controlmethod", "=", "B");
        // Under B, the store id must appear in the configuration's branch entry rows.
        qFilter4.and("branchreeentryentity.branchid", "=", storeId);
        qFilter4.and("itemselected", "=", "1");
        qFilter4.and("enable", "=", "1");
        qFilter4.and("activitystatus", "=", "1");
        QFilter qFilter51 = new QFilter("controlmethod", "=", "B");
        qFilter51.and("branchreeentryentity.branchid", "=", storeId);
        qFilter51.and("itemselected", "=", "2");
        qFilter51.and("id", "not in", listedIds);
        qFilter51.and("enable", "=", "1");
        qFilter51.and("activitystatus", "=", "1");
        QFilter qFilter61 = new QFilter("controlmethod", "=", "B");
        qFilter61.and("branchreeentryentity.branchid", "=", storeId);
        qFilter61.and("itemselected", "=", "3");
        qFilter61.and("itemlistentry.itemid", "=", itemId);
        qFilter61.and("enable", "=", "1");
        qFilter61.and("activitystatus", "=", "1");
        QFilter qFilter62 = new QFilter("controlmethod", "=", "B");
        qFilter62.and("branchreeentryentity.branchid", "=", storeId);
        qFilter62.and("itemselected", "=", "3");
        qFilter62.and("itemlistentry.itemclassid", "=", itemClassId);
        qFilter62.and("enable", "=", "1");
        qFilter62.and("activitystatus", "=", "1");
        QFilter qFilter6 = qFilter61.or(qFilter62);
        // Example: store 7 and item 100 of class 20, with a B configuration where itemselected is
        // 2, store 7 is listed and neither item 100 nor class 20 is listed. Its id is not in
        // listedIds, so qFilter51 matches it and its picture can be returned.
        return qFilter1.or(qFilter21).or(qFilter3).or(qFilter4).or(qFilter51).or(qFilter6);
    }
}
