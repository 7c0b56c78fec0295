/*
 * Looks up the logistics details for one delivery row. It loads the delivery orders whose entries
 * hold the given corebillentryid and returns the first logistics row of the first order. It
 * returns null when no order matches or that order has no logistics rows.
 */
package kd.occ.ocpos.business.inventory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class VisualiZationListColumnsHelper {

    /**
     * 根据交付明细获取物流信息
     *
     * @param deleveryId
     * @return
     */
    public static DynamicObject getLogisticsInfo(Object deleveryId) {
        QFilter qFilter = new QFilter("entryentity.corebillentryid", "=", deleveryId);
        DynamicObject[] deliveryOrders = BusinessDataServiceHelper.load("ocococ_deliveryorder",
                getFileds(), qFilter.toArray());
        // Only the first loaded order is read; if several orders hold the id, the rest are
        // ignored.
        if (deliveryOrders.length == 0 || deliveryOrders[0] == null) {
            return null;
        }
        DynamicObjectCollection logistics = deliveryOrders[0].getDynamicObjectCollection("logisticsinfo");
        if (!CollectionUtils.isEmpty(logistics)) {
            return logistics.get(0);
        } else {
            return null;
        }
    }

    private static String getFileds() {
        return String.join(
                ",",
                "logisticsinfo",
                "arrivaldate",
                "logisticcomp",
                "logisticsbill",
                "driver",
                "drivertel",
                "carno",
                "lsc_signstatus",
                "infodescription",
                "deliveryallstatus",
                "signallstatus",
                "entryentity",
                "deliverystatus",
                "receivingdate",
                "signstatus"
        );
    }
}
