/*
 * Helpers that keep serial-number master records in step with sales documents. They collect the
 * serial ids referenced by an order's goods rows or their delivery sub-rows, set the status on
 * those serial records, and write movement-track records. buildParam flattens a bill header plus
 * one delivery row into a JSONObject whose keys are the ones createSnMoveTrack reads, so the track
 * path is buildParam for each delivery row, then updateSnMoveTrack on the list.
 * updateDeliveryOrder separately stamps a supply serial's number onto matching retail-bill and
 * delivery-order rows. No state is kept between calls; each method loads and saves through the
 * platform service helpers.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class SnServiceHelper {
    /**
     * Loads the bd_snmainfile records for the given ids in one call, writes the same status into
     * snstatus on each, then saves them all in one call; when nothing loads, nothing is saved.
     */
    public static void updateSnStatus(List<Long> snMainFileIds, String status) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("bd_snmainfile");
        DynamicObject[] snFiles = BusinessDataServiceHelper.load(snMainFileIds.toArray(), type);
        if (snFiles == null || snFiles.length <= 0) {
            return;
        }
        for (DynamicObject snFile : snFiles) {
            // 更新序列号状态
            snFile.set("snstatus", status);
        }
        SaveServiceHelper.save(snFiles);
    }

    /**
     * Null or empty input returns before any entity is built, so the save operation never runs on
     * an empty array.
     */
    public static void updateSnMoveTrack(List<JSONObject> params) {
        if (CollectionUtils.isEmpty(params)) {
            return;
        }

        List<DynamicObject> snMoveTrack = createSnMoveTrack(params);
        // Goes through the named save operation of bd_snmovetrack, unlike updateSnStatus, which
        // saves directly; the option argument is null.
        OperationServiceHelper.executeOperate("save", "bd_snmovetrack", snMoveTrack.toArray(new DynamicObject[0]), null);
    }

    /**
     * Builds one new, unsaved bd_snmovetrack entity per JSONObject, in input order, reading the
     * keys that buildParam writes; fastjson's getLongValue yields 0 for a missing key, so an
     * absent supplier or location is written as 0 rather than null.
     */
    public static List<DynamicObject> createSnMoveTrack(List<JSONObject> params) {
        List<DynamicObject> entities = new ArrayList<>(0);
        for (JSONObject param : params) {
            DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bd_snmovetrack");
            // The key "Id" is capitalised here and in buildParam; the two must stay identical or
            // billid is written as 0.
            entity.set("billid", param.getLongValue("Id"));
            entity.set("biztime", param.getDate("bizdate"));
            entity.set("billno", param.getString("billno"));
            entity.set("billstatus", param.getString("billstatus"));
            //审核时间
            entity.set("auditdate", param.getDate("auditdate"));
            //单据类型
            entity.set("billtype", param.getString("basebilltype"));
            //客户
            entity.set("customer", param.getLongValue("customerid"));
            //序列号
            entity.set("snmainfile", param.getLongValue("snmainfile"));
            // The key names below must match those written in buildParam, for example erpstockid
            // feeds warehouse and erpstockpositionid feeds location.
            entity.set("supplier", param.getLongValue("supplier"));
            entity.set("org", param.getLongValue("inventoryorgid"));
            entity.set("warehouse", param.getLongValue("erpstockid"));
            entity.set("location", param.getLongValue("erpstockpositionid"));
            entities.add(entity);
        }
        return entities;
    }

    /**
     * Walks goodsentryentity and each row's salesorderdelivery sub-rows, collecting serial ids at
     * the delivery level; goods rows without sub-rows are skipped, as are ids not above 0.
     */
    public static List<Long> getLockSnMainFileIdsFromDr(DynamicObject dataEntity) {
        List<Long> lockSnMainFileIds = new ArrayList<>();

        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (!CollectionUtils.isEmpty(entryEntities)) {
            for (DynamicObject entryEntity : entryEntities) {
                DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
                if (CollectionUtils.isEmpty(deliveryEntities)) {
                    continue;
                }

                for (DynamicObject deliveryEntity : deliveryEntities) {
                    long snMainFileId = DynamicObjectUtils.getPkValue(deliveryEntity, "snmainfile");
                    if (snMainFileId > 0) {
                        lockSnMainFileIds.add(snMainFileId);
                    }
                }
            }
        }

        // distinct keeps the first-seen order while dropping repeats, e.g. sub-rows with ids 5, 7,
        // 5 give [5, 7].
        return lockSnMainFileIds.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Same walk as getLockSnMainFileIdsFromDr, but reads snmainfile directly on each goods row
     * instead of on delivery sub-rows.
     */
    public static List<Long> getLockSnMainFileIdsFromSend(DynamicObject dataEntity) {
        List<Long> lockSnMainFileIds = new ArrayList<>();

        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (!CollectionUtils.isEmpty(entryEntities)) {
            for (DynamicObject entryEntity : entryEntities) {
                long snMainFileId = DynamicObjectUtils.getPkValue(entryEntity, "snmainfile");
                if (snMainFileId > 0) {
                    lockSnMainFileIds.add(snMainFileId);
                }
            }
        }

        return lockSnMainFileIds.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Flattens header fields (id, dates, number, status, customer) and one delivery row (serial,
     * inventory org, stock, position) into the key set that createSnMoveTrack consumes; supplierId
     * is taken as an argument because neither object supplies it here.
     */
    public static JSONObject buildParam(DynamicObject dataEntity, long supplierId, DynamicObject deliveryEntity) {
        JSONObject param = new JSONObject();

        long billId = DynamicObjectUtils.getPkValue(dataEntity);
        param.put("Id", billId);

        Date bizDate = DynamicObjectUtils.getDate(dataEntity, "bizdate");
        param.put("bizdate", bizDate);

        String billNo = DynamicObjectUtils.getString(dataEntity, "billno");
        param.put("billno", billNo);

        String billStatus = DynamicObjectUtils.getString(dataEntity, "billstatus");
        param.put("billstatus", billStatus);

        //审核时间
        Date auditDate = DynamicObjectUtils.getDate(dataEntity, "auditdate");
        param.put("auditdate", auditDate);
        //单据类型
        String billType = dataEntity.getDataEntityType().getName();
        param.put("basebilltype", billType);
        //客户
        long customerId = DynamicObjectUtils.getPkValue(dataEntity, "customerid");
        param.put("customerid", customerId);
        //序列号
        long snMainFileId = DynamicObjectUtils.getPkValue(deliveryEntity, "snmainfile");
        param.put("snmainfile", snMainFileId);
        //库存组织
        long invOrgId = DynamicObjectUtils.getPkValue(deliveryEntity, "inventoryorgid");
        param.put("inventoryorgid", invOrgId);
        //仓库
        long stockId = DynamicObjectUtils.getPkValue(deliveryEntity, "erpstockid");
        param.put("erpstockid", stockId);
        //仓位
        long locationId = DynamicObjectUtils.getPkValue(deliveryEntity, "erpstockpositionid");
        param.put("erpstockpositionid", locationId);
        //供应商
        param.put("supplier", supplierId);
        return param;
    }



    /**
     * Writes the supply serial's number into two places keyed by the same delivery entry id: the
     * matching ribilldelivery rows of the first retail bill found, and the matching rows of the
     * first delivery order found, where the serial is also put into a subentryentity row. Rows
     * match only when deliveryEntryPkValue equals the Long read from the row, so the key has to be
     * passed as a Long.
     */
    public static void updateDeliveryOrder(Object deliveryEntryPkValue, DynamicObject supplySerial) {
        if (supplySerial == null || deliveryEntryPkValue == null) {
            return;
        }
        {
            QFilter qFilter = new QFilter("entryentity.ribilldelivery.srcdeliveryentryid", "=", deliveryEntryPkValue);
            // loadSingle with a filter loads only the listed fields; the bill is saved after the
            // row loop, whether or not any row matched.
            DynamicObject retailbill = BusinessDataServiceHelper.loadSingle("ocococ_retailbill", "entryentity,srcdeliveryentryid,ribilldelivery,deliveryserialnumber", qFilter.toArray());
            if (retailbill != null) {
                DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(retailbill, "entryentity");
                if (!CollectionUtils.isEmpty(entryEntity)) {
                    for (DynamicObject entryEntityRow : entryEntity) {
                        DynamicObjectCollection riBillDelivery = entryEntityRow.getDynamicObjectCollection("ribilldelivery");
                        if (!CollectionUtils.isEmpty(riBillDelivery)) {
                            for (DynamicObject riBillDeliveryRow : riBillDelivery) {
                                if (deliveryEntryPkValue.equals(riBillDeliveryRow.getLong("srcdeliveryentryid"))) {
                                    riBillDeliveryRow.set("deliveryserialnumber", supplySerial.getString("number"));
                                }
                            }
                        }
                    }
                }
                SaveServiceHelper.update(retailbill);
            }
        }
        {
            QFilter fFilter = new QFilter("entryentity.corebillentryid", "=", deliveryEntryPkValue);
            // Only the id is fetched by filter, then the full delivery order is loaded by that id
            // so its sub-entries can be edited and saved.
            DynamicObject deliveryOrderId = BusinessDataServiceHelper.loadSingle("ocococ_deliveryorder", "id", fFilter.toArray());
            if (deliveryOrderId == null) {
                // With no delivery order found the method ends here; the retail bill above has
                // already been saved.
                return;
            }
            DynamicObject deliveryOrder = BusinessDataServiceHelper.loadSingle(deliveryOrderId.getLong("id"), "ocococ_deliveryorder");
            if (deliveryOrder != null) {
                DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(deliveryOrder, "entryentity");
                if (!CollectionUtils.isEmpty(entryEntity)) {
                    for (DynamicObject entryEntityRow : entryEntity) {
                        if (deliveryEntryPkValue.equals(entryEntityRow.getLong("corebillentryid"))) {
                            entryEntityRow.set("deliveryserialnumber", supplySerial.getString("number"));
                            DynamicObjectCollection subEntryEntity = entryEntityRow.getDynamicObjectCollection("subentryentity");
                            // A single sub-row with an empty supplyserialnumber is reused;
                            // otherwise a new sub-row is appended, so an entry whose only sub-row
                            // already has a number ends up with two sub-rows.
                            if (subEntryEntity.size() == 1 && (subEntryEntity.get(0).getString("supplyserialnumber").isEmpty())) {
                                DynamicObject subEntryEntityRow = subEntryEntity.get(0);
                                subEntryEntityRow.set("scmserialid", supplySerial);
                                subEntryEntityRow.set("supplyserialnumber", supplySerial.getString("number"));
                            } else {
                                DynamicObject newRow = new DynamicObject(subEntryEntity.getDynamicObjectType());
                                newRow.set("scmserialid", supplySerial);
                                newRow.set("supplyserialnumber", supplySerial.getString("number"));
                                subEntryEntity.add(newRow);
                            }
                        }
                    }
                }
            }
            SaveServiceHelper.update(deliveryOrder);
        }
    }

}
