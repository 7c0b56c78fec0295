/*
 * Builds the filter that selects gift sets of promote type A with active status B that are visible
 * to a branch, uses it to list gift sets, and looks up one gift set by id.
 */
package kd.occ.ocpos.business.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.F7Utils;
import kd.sdk.annotation.SdkDeprecated;

public  class PosGiftSetHelper  {



    @SdkDeprecated
    public static DynamicObjectCollection getPosGiftSetList(long branchid,int pageIndex,int pageSize)  {
        QFilter[] qFilters = getGiftSetFliter(branchid);
        String selectFields="id,name,schemeimg";
        // The query returns every matching row with id, name and image; pageIndex and pageSize
        // take no part in it.
        return QueryServiceHelper.query("ocdbd_giftset",selectFields,qFilters);
    }
    public static QFilter[] getGiftSetFliter(long branchid) {
        QFilter filter= F7Utils.getCommonStatusFilter();
        filter.and("activestatus", "=", "B");
        filter.and("promotetype", "=", "A");
        QFilter filter11 = new QFilter("controlmethod", "=", "0");
        QFilter filter21 = new QFilter("storesetting", "=","1");
        filter21.and("branchid","=",branchid);
        QFilter filter31 = new QFilter("branchentry.branch", "=",branchid);
        filter31.and("branchentry.isapply", "=", Boolean.TRUE);
        // A gift set matches when it passes the common status and type checks and any one of three
        // cases: control method 0, store setting 1 with this branch as branchid, or an applied
        // branch entry for this branch.
        return filter.and(filter11.or(filter21).or(filter31)).toArray();
    }
    @SdkDeprecated
    public static DynamicObject getGiftDetailByGiftId(long giftId)  {
        return BusinessDataServiceHelper.loadSingle((Object)giftId, "ocdbd_giftset");
    }

}
