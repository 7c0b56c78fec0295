/*
 * Recomputes the activitystatus of every enabled online-store activity by comparing its start and
 * end times with the current time, then saves all loaded records in one update.
 */
package kd.occ.ocpos.business.olstore;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.common.enums.ActivityTypeEnum;

/**
 * 更改订购活动状态
 */
public class OlsActivityStatusHelper {
    public static void updateActivityStatus() {
        // 根据开始、结束时间与当前时间比较，更新已启用订购活动的状态：未开始为无效、进行中为有效、已结束为停用
        Date nowTime = new Date();
        QFilter qFilter = new QFilter("enable", "=", "1");
        DynamicObject[] bills = BusinessDataServiceHelper.load("ocpos_olsactivitycfg", "starttime,endtime,activitystatus", qFilter.toArray());
        for(DynamicObject bill:bills){
            Date startTime = bill.getDate("starttime");
            Date endTime = bill.getDate("endtime");
            // A record missing either time keeps its status, but it is still saved with the rest.
            if (startTime != null && endTime != null) {
                // Before the start gives invalid, strictly between start and end gives enable, and
                // after the end gives disable. A time exactly equal to the start or the end
                // matches no branch, so the status is left unchanged.
                if (nowTime.compareTo(startTime) < 0) {
                    bill.set("activitystatus", ActivityTypeEnum.getValue("invalid"));

                } else if (nowTime.compareTo(startTime) > 0 && nowTime.compareTo(endTime) < 0) {
                    bill.set("activitystatus", ActivityTypeEnum.getValue("enable"));
                } else if (nowTime.compareTo(endTime) > 0) {
                    bill.set("activitystatus", ActivityTypeEnum.getValue("disable"));
                }
            }
        }
        SaveServiceHelper.update(bills);
    }
}
