/*
 * Reads promotion records of entity ocdbd_market_promote through QueryServiceHelper.
 * getAllPromotionList uses the filter from getPromotionListFilter, so it returns only enabled
 * promotions that are running at the current server time. getContentById loads one record by id,
 * with the description columns added. Both return null, not an empty collection, when no row
 * matches.
 */
package kd.occ.ocpos.business.promotion;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;

public class PromotionProcessor {

    /**
     * 查询促销列表
     *
     * @return
     */
    protected DynamicObjectCollection getAllPromotionList() {
        QFilter qFilter = getPromotionListFilter();
        DynamicObjectCollection promotionListCollection = QueryServiceHelper.query(
            "ocdbd_market_promote",
            "id,name,starttime,endtime,comment,subjectpic",
            new QFilter[] {qFilter});
        if (promotionListCollection != null && promotionListCollection.size() > 0) {
            return promotionListCollection;
        }
        return null;
    }

    /**
     * 根据id获取指定促销单
     *
     * @param id
     * @return
     */
    protected DynamicObject getContentById(String id) {
        // The id must be a decimal number, because Long.valueOf throws NumberFormatException for
        // anything else, null included.
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(id));
        DynamicObjectCollection promotionListCollection = QueryServiceHelper.query(
            "ocdbd_market_promote",
            "id,name,starttime,endtime,comment, description,description_tag, subjectpic",
            new QFilter[] {qFilter});
        if (promotionListCollection != null && promotionListCollection.size() > 0) {
            // Only the first row is returned, so callers always get a single promotion object.
            return promotionListCollection.get(0);
        }
        return null;
    }

    /**
     * 构造促销单查询过滤条件
     *
     * @return
     */
    protected QFilter getPromotionListFilter() {
        Date currentTime = TimeServiceHelper.now();
        QFilter filter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // Both time bounds are strict, so a promotion whose start or end equals the current time
        // exactly is left out.
        filter.and("starttime", "<", currentTime);
        filter.and("endtime", ">", currentTime);
        return filter;
    }

}
