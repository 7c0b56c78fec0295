/*
 * Reads and updates logistics rows held in the logisticsinfo entry of audited delivery orders
 * (ocococ_deliveryorder). Orders are found by their entry's corebillentryid, matched either to one
 * given id or to the salesorderdelivery ids reached from a goods entry row of another bill. Loads
 * select only the property names of the logisticsinfo entry type. setLogisticsInfo copies fields
 * from a source object into a new or existing row and saves the whole order.
 */
package kd.occ.ocpos.business.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 物流信息Helper
 */
public class LogisticsInfoHelper {

    /**
     * 根据配送单ID，从云仓发货单获取物流信息是否有值
     *
     * @param deliveryEntryId
     * @return
     */
    public static boolean haveLogisticsInfo(long deliveryEntryId) {
        // True when the matched order has at least one logistics row.
        DynamicObjectCollection logisticsData = getLogisticsData(deliveryEntryId);
        return !CollectionUtils.isEmpty(logisticsData);
    }

    /**
     * 根据配送单ID，从云仓发货单获取物流信息
     *
     * 获取到的数据可能存在多条，单取第一条
     * 弃用，请使用 public static DynamicObject getLogisticsInfo(Object logisticsInfoId)
     *
     * @param deliveryEntryId
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getLogisticsInfo(long deliveryEntryId) {
        DynamicObjectCollection logisticsData = getLogisticsData(deliveryEntryId);
        if (!CollectionUtils.isEmpty(logisticsData)) {
            // Only the first row is returned, even when several exist.
            return logisticsData.get(0);
        }
        return null;
    }

    /**
     * 根据物流信息id，从云仓发货单获取物流信息
     *
     * @param logisticsInfoId
     * @return
     */
    public static DynamicObject getLogisticsInfo(Object logisticsInfoId) {
        ORM orm = ORM.create();
        DynamicObjectType entityType = (DynamicObjectType) orm.getDataEntityType("ocococ_deliveryorder.logisticsinfo");
        // Loads the row directly by id through the entry's own entity type, without loading its
        // order.
        return BusinessDataServiceHelper.loadSingle(logisticsInfoId, entityType);
    }

    public static DynamicObjectCollection getLogisticsData(long deliveryEntryId) {
        DynamicObject deliveryOrder = getDeliveryOrder(deliveryEntryId);
        return DynamicObjectUtils.getDynamicObjectCollection(deliveryOrder,
                "logisticsinfo");
    }

    /**
     * Returns the first logistics row of each audited delivery order reached from goods entry
     * entryId of entity entityId. Orders with no rows are skipped, so the list can be shorter than
     * the orders found. It is empty, not null, when nothing matches.
     */
    public static List<DynamicObject> getLogisticsInfo(long entryId,String entityId) {
        DynamicObject[] deliveryOrders = getDeliveryOrders(entryId,entityId);
        if (deliveryOrders != null && deliveryOrders.length > 0) {
            List<DynamicObject> logisticsInfo = new ArrayList<>();
            for (DynamicObject deliveryOrder : deliveryOrders) {
                DynamicObjectCollection logisticsData = DynamicObjectUtils.getDynamicObjectCollection(deliveryOrder, "logisticsinfo");
                if(!CollectionUtils.isEmpty(logisticsData)){
                    logisticsInfo.add(logisticsData.get(0));
                }
            }
            return logisticsInfo;

        }
        return new ArrayList<>();
    }

    public static void setLogisticsInfo(DynamicObject data, boolean isNew) {
        // subentryid in data selects the delivery order, and lastbillentryid selects the row to
        // update when isNew is false.
        long deliveryEntryId = DynamicObjectUtils.getLong(data, "subentryid");
        DynamicObject deliveryOrder = getDeliveryOrder(deliveryEntryId);
        DynamicObjectCollection logisticsData = DynamicObjectUtils.getDynamicObjectCollection(deliveryOrder, "logisticsinfo");
        if (logisticsData == null) {
            return;
        }
        DynamicObject logisticsInfo;
        if (isNew) {
            logisticsInfo = logisticsData.addNew();
        } else {
            long logisticsInfoId = DynamicObjectUtils.getLong(data, "lastbillentryid");
            logisticsInfo = logisticsData.stream()
                    .filter(x -> DynamicObjectUtils.getPkValue(x) == logisticsInfoId)
                    .findFirst()
                    .orElse(null);
            // An update whose row id is not in the order stops here without saving.
            if (logisticsInfo == null) {
                return;
            }
        }
        DataEntityPropertyCollection properties = logisticsInfo.getDataEntityType().getProperties();
        // Copies each property of the row type that data also contains. Properties missing from
        // data keep their current values.
        for (IDataEntityProperty property : properties) {
            String key = property.getName();
            if  (DynamicObjectUtils.contain(data, key)) {
                if (StringUtils.equals(key, "drivertel")) {
                    String phone = data.getString(key);
                    // Phone numbers get a +86- prefix unless they already contain it; for example,
                    // 123 becomes +86-123 while +86-123 is kept. Blank values are stored as given.
                    if (StringUtils.isNotBlank(phone) && !phone.contains("+86-")) {
                        logisticsInfo.set(key, "+86-" + phone);
                    } else {
                        logisticsInfo.set(key, phone);
                    }
                } else {
                    logisticsInfo.set(key, data.get(key));
                }
            }
        }
        // Saves the whole order so the added or changed row is persisted.
        SaveServiceHelper.save(new DynamicObject[]{ deliveryOrder });
    }

    private static DynamicObject getDeliveryOrder(long deliveryEntryId) {
        QFilter filter = new QFilter("entryentity.corebillentryid", "=", deliveryEntryId);
        filter.and("billstatus", "=", StatusEnum.AUDIT.getValue());
        IDataEntityType entityType = ORM.create().getDataEntityType("ocococ_deliveryorder.logisticsinfo");
        List<String> selectFields = entityType.getProperties().stream()
                .map(IMetadata::getName)
                .collect(Collectors.toList());
        // Property names containing _id are dropped from the select list before loading.
        selectFields.removeIf(x -> x.contains("_id"));
        DynamicObject deliveryOrder = BusinessDataServiceHelper.loadSingle("ocococ_deliveryorder",
                StringUtils.join(selectFields.toArray(), ','),
                filter.toArray());
        return deliveryOrder;
    }

    private static DynamicObject[] getDeliveryOrders(long entryId,String entityId) {
        QFilter filter = new QFilter("goodsentryentity.id", "=", entryId);
        DynamicObjectCollection deliveryData = QueryServiceHelper.query(entityId,
                "goodsentryentity.salesorderdelivery.id", filter.toArray());
        // Collects every salesorderdelivery id linked to the goods entry row. These become the
        // corebillentryid values of the in filter below.
        List<Long> deliveryEntryIds = deliveryData.stream()
                .map(x -> DynamicObjectUtils.getLong(x, "goodsentryentity.salesorderdelivery.id"))
                .collect(Collectors.toList());

        QFilter billFilter = new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue());
        billFilter.and("entryentity.corebillentryid", "in", deliveryEntryIds);
        IDataEntityType entityType = ORM.create().getDataEntityType("ocococ_deliveryorder.logisticsinfo");
        List<String> selectFields = entityType.getProperties().stream()
                .map(IMetadata::getName)
                .collect(Collectors.toList());
        selectFields.removeIf(x -> x.contains("_id"));
        DynamicObject[] deliveryOrders = BusinessDataServiceHelper.load("ocococ_deliveryorder",
                StringUtils.join(selectFields.toArray(), ','),
                billFilter.toArray());
        return deliveryOrders;
    }
}
