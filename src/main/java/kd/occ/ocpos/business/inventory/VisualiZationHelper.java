/*
 * Writes logistics and sign status changes from delivery rows back onto the bills that hold them:
 * retail sale and return orders, their linked change orders, retail orders and delivery orders.
 * The updating methods build a QFilter on the row ids and load the bills with only the fields they
 * need. They then change the matching rows, set a header status where every row agrees, and save
 * the loaded bills in one batch. checkOrderDelivery only reads. Delivery-order loads share the
 * field list from getFileds, and getAllSubEntryIdFormSingle widens a list of row ids to every row
 * of the delivery orders that hold them.
 */
package kd.occ.ocpos.business.inventory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.saleorder.SaleOrderWriteBackHelper;

/**
 * 物料可视。
 *
 */
public class VisualiZationHelper {

    /**
     * 更新零售销售单
     */
    public static void updataSaleOrderValue(String entityName,List<Object> subEntryIds,String key,Object value) {

        /**
         * 根据交付明细id过滤零售销售单
         */
        if(StringUtils.equals(key,"signstatus") && StringUtils.equals(entityName,"ocpos_saleorder_return")){
            // Return orders take no sign status here, so a signstatus change on
            // ocpos_saleorder_return loads and saves nothing.
            return;
        }
        QFilter qFilter = new QFilter("goodsentryentity.salesorderdelivery.id", "in", subEntryIds);
        // The field list includes key so the set below writes a loaded property, and it includes
        // entrysrcbillno so the linked change orders can be found by bill number.
        DynamicObject[] saleOrders = BusinessDataServiceHelper.load(entityName,
                "salestatus,orderstatus,salesorderdelivery," + key +"," + "goodsentryentity" + "," + "entrysrcbillno",
                qFilter.toArray());
        // Holds the non-blank source bill numbers of goods entries that own at least one updated
        // delivery row; a set keeps each number once, however many rows match.
        Set<String> srcBillNoList = new HashSet<>(0);
        for (DynamicObject saleOrder : saleOrders) {
            DynamicObjectCollection goodsEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");;
            if(goodsEntryEntity == null){
                return ;
            }
            for (DynamicObject goodsEntry : goodsEntryEntity) {
                DynamicObjectCollection salesOrderDelivery = goodsEntry.getDynamicObjectCollection("salesorderdelivery");
                for (DynamicObject delivery : salesOrderDelivery) {
                    // Only rows whose own primary key is in subEntryIds change, and other delivery
                    // rows of the same order keep their values. For example, with ids [5] and an
                    // entry holding rows 5 and 6, only row 5 is set and that entry's source bill
                    // number is collected.
                    if (subEntryIds.contains(delivery.getPkValue())) {
                        delivery.set(key, value);
                        String entrySrcBillNo= DynamicObjectUtils.getString(goodsEntry,"entrysrcbillno");
                        if(StringUtils.isNotBlank(entrySrcBillNo)){
                            srcBillNoList.add(entrySrcBillNo);
                        }
                    }

                }
            }

        }

        // Delivery status changes are mirrored onto the change orders whose billno is one of the
        // collected source bill numbers.
        if(StringUtils.equals(key, "deliverystatus")){
            updateSaleOrderChange(entityName,srcBillNoList,value);
        }

        if("deliverystatus".equals(key)){
            // Runs after the rows are set so the all-rows check sees the new status; value must
            // then be a DynamicObject, because the check casts it.
            checkSaleOrderDelivery(saleOrders, value);
        }

        /**
         * 执行保存
         */
        SaveServiceHelper.update(saleOrders);
    }

    /**
     * Pushes a delivery status onto the change orders named in saleOrderNos. It touches only goods
     * entries on the side that matches entryName: saleoption "1" for ocpos_saleorder and "0" for
     * ocpos_saleorder_return. Every delivery row of a matching entry is set, not just the ids that
     * changed in the caller, and these change orders are saved here, apart from the caller's save.
     */
    private static void updateSaleOrderChange(String entryName,Set<String> saleOrderNos,Object value) {
        String srcSaleOption="";
        if(StringUtils.equals(entryName,"ocpos_saleorder")){
            srcSaleOption="1";

        }else if(StringUtils.equals(entryName,"ocpos_saleorder_return")){
            srcSaleOption="0";

        }
        QFilter qFilter = new QFilter("billno", "in", saleOrderNos);
        DynamicObject[] changeSaleOrders =  BusinessDataServiceHelper.load("ocpos_salechange",
                "saleoption,salesorderdelivery,deliverystatus,goodsentryentity",
                qFilter.toArray());
        if(changeSaleOrders.length!=0){
            for (DynamicObject changeSaleOrder : changeSaleOrders) {
                DynamicObjectCollection goodsEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(changeSaleOrder, "goodsentryentity");;
                if(goodsEntryEntity == null){
                    return ;
                }
                for (DynamicObject goodsEntry : goodsEntryEntity) {
                    String saleOption=DynamicObjectUtils.getString(goodsEntry,"saleoption");;
                    // Compares the entry's saleoption text with the side chosen above; for a
                    // return order, only entries marked "0" change.
                    if(StringUtils.equals(saleOption,srcSaleOption)){
                        DynamicObjectCollection salesOrderDelivery = goodsEntry.getDynamicObjectCollection("salesorderdelivery");
                        for (DynamicObject delivery : salesOrderDelivery) {
                            delivery.set("deliverystatus", value);
                        }
                    }

                }

            }
        }
        /**
         * 执行保存
         */
        SaveServiceHelper.update(changeSaleOrders);
    }

    /**
     * 判断销售订单 如果 交付明细的所有物流状态都与传入状态一致 则按该状态更新当前零售单据状态
     * @param saleOrders
     */
    private static void checkSaleOrderDelivery(DynamicObject[] saleOrders,Object value) {
        for (DynamicObject saleOrder : saleOrders) {
            // Starts true and becomes false once any delivery row of the order differs, so an
            // order whose entries all have empty delivery collections still counts as matching.
            boolean isEqual = true;
            DynamicObjectCollection goodsEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,"goodsentryentity");
            if(goodsEntryEntity == null){
                return ;
            }
            for (DynamicObject goodsEntry : goodsEntryEntity) {
                DynamicObjectCollection salesOrderDelivery = DynamicObjectUtils.getDynamicObjectCollection(goodsEntry,"salesorderdelivery");
                if(CollectionUtils.isEmpty(salesOrderDelivery)){
                    continue ;
                }
                for (DynamicObject delivery : salesOrderDelivery) {
                    Object pkValue = DynamicObjectUtils.getPkValue(DynamicObjectUtils.getDynamicObject(delivery, "deliverystatus"));
                    // Rows are compared by the primary key of their status, through a null-safe
                    // equality, not by object identity.
                    if (!ObjectUtils.nullSafeEquals(DynamicObjectUtils.getPkValue((DynamicObject) value), pkValue)) {
                        isEqual = false;
                    }
                }
            }

            // The header status follows the shared status. SALE_SIGNED gives orderstatus D.
            // RETURN_HAVE_PICK gives D when salestatus is S in either case and G otherwise. Any
            // other status leaves orderstatus unchanged. For example, all rows at RETURN_HAVE_PICK
            // with salestatus "s" yields D.
            if (isEqual && DeliveryStatus.SALE_SIGNED.equals(DynamicObjectUtils.getPkValue((DynamicObject) value))) {
                saleOrder.set("orderstatus","D");
            }else if (isEqual && DeliveryStatus.RETURN_HAVE_PICK.equals(DynamicObjectUtils.getPkValue((DynamicObject) value))) {
                String saleStatus = DynamicObjectUtils.getString(saleOrder, "salestatus");
                if(StringUtils.equalsIgnoreCase(saleStatus,"S")){
                    saleOrder.set("orderstatus", "D");
                }else{
                    saleOrder.set("orderstatus", "G");
                }
            }
        }
    }

    /**
     * 更新零售订单
     * @param subEntryIds
     */
    public static void updataRetailOrderStatus(List<Object> subEntryIds,String key ,Object value) {
        /**
         * 根据出库单明细id过滤零售订单
         */
        QFilter qFilter = new QFilter("entryentity.ribilldelivery.srcdeliveryentryid", "in", subEntryIds);
        // Retail orders are matched through srcdeliveryentryid, the source delivery row id stored
        // on each ribilldelivery row, not through their own row keys.
        DynamicObject[] retailOrders = BusinessDataServiceHelper.load("ocococ_retailbill",
                getRetailOrderFileds(), qFilter.toArray());
        for (DynamicObject retailOrder : retailOrders) {
            DynamicObjectCollection goodsEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(retailOrder, "entryentity");
            if(goodsEntryEntity == null){
                return ;
            }
            for (DynamicObject goodsEntry : goodsEntryEntity) {
                DynamicObjectCollection salesOrderDelivery = DynamicObjectUtils.getDynamicObjectCollection(goodsEntry, "ribilldelivery");
                if(salesOrderDelivery == null){
                    return ;
                }
                for (DynamicObject delivery : salesOrderDelivery) {
                    // Only rows whose srcdeliveryentryid is in subEntryIds take the new value; the
                    // other rows keep theirs.
                    if(subEntryIds.contains(DynamicObjectUtils.get(delivery, "srcdeliveryentryid"))){
                        delivery.set(key, value);
                    }
                }
            }
        }
        // Runs after the rows are set so the header check sees the new values.
        if("deliverystatus".equals(key)){
            checkRetailOrderDelivery(retailOrders, value);
        }

        /**
         * 执行保存
         */
        SaveServiceHelper.update(retailOrders);
    }

    /**
     * 判断零售订单 如果 交付明细的所有物流状态都为销售出库 则更新当前零售单据状态
     * @param retailOrders
     */
    private static void checkRetailOrderDelivery(DynamicObject[] retailOrders,Object value) {
        for (DynamicObject retailOrder : retailOrders) {
            // Stays true unless some ribilldelivery row of the order has a status key different
            // from value's; entries with no delivery rows are skipped.
            boolean isEqual = true;
            DynamicObjectCollection goodsEntryEntity = retailOrder.getDynamicObjectCollection("entryentity");
            for (DynamicObject goodsEntry : goodsEntryEntity) {
                DynamicObjectCollection salesOrderDelivery = DynamicObjectUtils.getDynamicObjectCollection(goodsEntry,"ribilldelivery");
                if(CollectionUtils.isEmpty(salesOrderDelivery)){
                    continue ;
                }
                for (DynamicObject delivery : salesOrderDelivery) {
                    DynamicObject deliveryDyo = DynamicObjectUtils.getDynamicObject(delivery, "deliverystatus");
                    Object pkValue = DynamicObjectUtils.getPkValue(deliveryDyo);
                    if (!((DynamicObject) value).getPkValue().equals(pkValue)) {
                        isEqual = false;
                    }
                }
            }

            // Only SALE_OUTBOUND shared by every row moves the order to D; other statuses leave
            // orderstatus as it is.
            if (isEqual && DeliveryStatus.SALE_OUTBOUND.equals(DynamicObjectUtils.getPkValue((DynamicObject) value))) {
                retailOrder.set("orderstatus","D");
            }
        }
    }


    /**
     * 更新物流状态
     * @param subEntryIds
     * @param deliveryStatus
     */
    public static void updataDeliveryOrderStatus(List<Object> subEntryIds, DynamicObject deliveryStatus) {
        // Delivery-order rows are matched through corebillentryid, the id of the linked bill row,
        // which is why getFileds lists it.
        QFilter qFilter = new QFilter("entryentity.corebillentryid", "in", subEntryIds);
        DynamicObject[] deliveryOrders = BusinessDataServiceHelper.load("ocococ_deliveryorder",
                getFileds(), qFilter.toArray());
        for (DynamicObject deliveryOrder : deliveryOrders) {
            DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(deliveryOrder, "entryentity");
            if(entryEntity == null){
                return ;
            }
            for (DynamicObject entry : entryEntity) {
                if(subEntryIds.contains(DynamicObjectUtils.get(entry, "corebillentryid"))){
                    // Stores the status object itself in the reference field. Rows not in
                    // subEntryIds keep their own status, and the header check below counts them
                    // too.
                    entry.set("deliverystatus", deliveryStatus);
                }
            }
            // The header takes the status once all of its rows hold it.
            if(entryEntity.stream().allMatch(entry -> DynamicObjectUtils.getPkValue(entry, "deliverystatus") == DynamicObjectUtils.getPkValue(deliveryStatus))){
                deliveryOrder.set("deliveryallstatus", deliveryStatus);
            }

        }
        /**
         * 执行保存
         */
        SaveServiceHelper.update(deliveryOrders);
    }

    /**
     * Sets the sign status on the entry rows in subEntryIds; once all rows of an order hold it, on
     * the order and its logistics rows too. signStatus must not be null, since equals is called on it.
     */
    public static void updataSignStatus(List<Object> subEntryIds,String signStatus) {
        QFilter qFilter = new QFilter("entryentity.corebillentryid", "in", subEntryIds);
        DynamicObject[] deliveryOrders = BusinessDataServiceHelper.load("ocococ_deliveryorder",
                getFileds(), qFilter.toArray());
        for (DynamicObject deliveryOrder : deliveryOrders) {
            DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(deliveryOrder, "entryentity");
            if(entryEntity == null){
              return ;
            }
            for (DynamicObject entry : entryEntity) {
                if(subEntryIds.contains(DynamicObjectUtils.get(entry, "corebillentryid"))){
                    entry.set("signstatus", signStatus);
                }
            }
            // A single row still holding another status leaves the header and logistics rows of
            // this order unchanged, and the loop moves to the next order. For example, with rows
            // at D, D and B and signStatus D, the header stays as it was.
            if(entryEntity.stream().anyMatch(entry -> !signStatus.equals(entry.getString("signstatus")))){
                continue ;
            }
            // Reached only when every row holds signStatus, so the header and each logistics row's
            // lsc_signstatus are set together.
            deliveryOrder.set("signallstatus", signStatus);
            DynamicObjectCollection logisticsInfo = DynamicObjectUtils.getDynamicObjectCollection(deliveryOrder, "logisticsinfo");
            if(logisticsInfo == null){
              continue ;
            }
            for (DynamicObject entry : logisticsInfo) {
                entry.set("lsc_signstatus", signStatus);
                // 签收完成时记录收货日期
                if(signStatus.equals("D")){
                    entry.set("receivingdate", TimeServiceHelper.now());
                }
            }

        }
        // One batch save covers every loaded order, including those whose header was left
        // unchanged.
        SaveServiceHelper.update(deliveryOrders);
    }

    /**
     * Replaces the logistics rows of each delivery order holding any of subEntryIds with one row
     * copied from returnData, and resets its sign status to B. Every matched order gets the same
     * values.
     */
    public static void updataReturnDataToDeliveryOrder(List<Object> subEntryIds, DynamicObject returnData) {
        QFilter qFilter = new QFilter("entryentity.corebillentryid", "in", subEntryIds);
        DynamicObject[] deliveryOrders = BusinessDataServiceHelper.load("ocococ_deliveryorder",
                getFileds(), qFilter.toArray());
        for (DynamicObject deliveryOrder : deliveryOrders) {
            DynamicObjectCollection logiSticsInfoEntity = deliveryOrder.getDynamicObjectCollection("logisticsinfo");
            // Clearing first drops the earlier logistics rows instead of keeping them beside the
            // new one.
            logiSticsInfoEntity.clear();

            // The new row is built from the collection's own row type so it carries the
            // logisticsinfo fields.
            DynamicObject logiSticsInfo = new DynamicObject(logiSticsInfoEntity.getDynamicObjectType());
            logiSticsInfo.set("arrivaldate", DynamicObjectUtils.getDate(returnData, "arrivaldate"));
            // returnData calls this field logisticscompany, while the delivery order calls it
            // logisticcomp.
            logiSticsInfo.set("logisticcomp", DynamicObjectUtils.getDynamicObject(returnData, "logisticscompany"));
            logiSticsInfo.set("logisticsbill", DynamicObjectUtils.get(returnData, "logisticsbill"));
            logiSticsInfo.set("driver", DynamicObjectUtils.get(returnData, "driver"));
            logiSticsInfo.set("drivertel", DynamicObjectUtils.get(returnData, "drivertel"));
            logiSticsInfo.set("carno", DynamicObjectUtils.get(returnData, "carno"));
            logiSticsInfo.set("lsc_signstatus", "B");
            logiSticsInfo.set("infodescription", DynamicObjectUtils.get(returnData, "infodescription"));
            logiSticsInfoEntity.add(logiSticsInfo);
        }

        /**
         * 执行保存
         */
        SaveServiceHelper.save(deliveryOrders);
    }

    /**
     * 检查销售单 交付明细 是否包含指定物流状态的数据
     * @param selectedRowCollection
     * @param entityName
     * @param deliveryStatusId
     */
    public static boolean checkOrderDelivery(ListSelectedRowCollection selectedRowCollection, String entityName, String deliveryStatusId) {
        // Becomes true when at least one selected delivery row has the given status and is never
        // reset to false, so the result means any row, not all rows.
        boolean isAllow = false;

        // The sub-entry keys of the selected list rows are the delivery-row ids; distinct drops
        // repeats when the same row is selected more than once.
        List<Object> saleOrderSubEntryIds = selectedRowCollection.stream().map(ListSelectedRow::getSubEntryPrimaryKeyValue).distinct().collect(Collectors.toList());

        QFilter qFilter = new QFilter("goodsentryentity.salesorderdelivery.id", "in", saleOrderSubEntryIds);
        DynamicObject[] saleOrders = BusinessDataServiceHelper.load(entityName, "salesorderdelivery,deliverystatus," + "goodsentryentity", qFilter.toArray());
        for (DynamicObject saleOrder : saleOrders) {
            DynamicObjectCollection goodsEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
            for (DynamicObject goodsEntry : goodsEntryEntity) {
                DynamicObjectCollection salesOrderDelivery = DynamicObjectUtils.getDynamicObjectCollection(goodsEntry,"salesorderdelivery");
                for (DynamicObject delivery : salesOrderDelivery) {
                    if(saleOrderSubEntryIds.contains(delivery.getPkValue())) {
                        DynamicObject deliveryStatus = DynamicObjectUtils.getDynamicObject(delivery, "deliverystatus");
                        // Compares as text because deliveryStatusId is a string while the key may
                        // be another type.
                        if(deliveryStatus.getPkValue().toString().equals(deliveryStatusId)){
                            isAllow = true;
                        }
                    }
                }
            }
        }
        return isAllow;
    }

    /**
     * Field list for every delivery-order load in this class. Any field set or read on a loaded
     * order appears here, for example corebillentryid for row matching and receivingdate for the
     * sign date.
     */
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
                "signstatus",
                "corebillentryid"
        );
    }

    /**
     * Field list for retail-order loads; updataRetailOrderStatus writes key onto ribilldelivery
     * rows loaded with only these fields, such as deliverystatus or signstatus.
     */
    private static String getRetailOrderFileds() {
        return String.join(
                ",",
                "entryentity",
                "ribilldelivery",
                "deliverystatus",
                "signstatus",
                "srcdeliveryentryid",
                "orderstatus"
        );
    }

    /**
     * 根据来源明细id获取所有明细id
     * @param entityNumber
     * @param subEntryIds
     * @return
     */
    public static List<Object> getAllSubEntryIdFormSingle(String entityNumber, List<Object> subEntryIds) {


        // Result list; it stays empty when no delivery order holds any of the given ids.
        List<Object> allSubEntryIds = new ArrayList<>();
        QFilter qFilter = new QFilter("entryentity.corebillentryid", "in", subEntryIds);
        DynamicObject[] deliveryOrders = BusinessDataServiceHelper.load("ocococ_deliveryorder",
                getFileds(), qFilter.toArray());
        if(deliveryOrders == null || deliveryOrders.length == 0){
            return allSubEntryIds;
        }
        for (DynamicObject deliveryOrder : deliveryOrders) {
            DynamicObjectCollection entryEntity = deliveryOrder.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryEntityRow : entryEntity) {
                // Takes every row of each matched order, not just the given ones, so one id widens
                // to its siblings. Given [11] and an order with rows 11, 12 and 13, all three are
                // added.
                allSubEntryIds.add(entryEntityRow.get("corebillentryid"));
            }
        }

        /* 销售单中应退货数量为0的交付明细不参与 */
        if(StringUtils.equals(entityNumber, "ocpos_saleorder")){
            // For sale orders, the query finds the delivery rows under goods entries whose
            // mustretqty is zero. Continuing the example, if row 13 sits under such an entry, the
            // result is [11, 12].
            QFilter qFilter1 = new QFilter("goodsentryentity.salesorderdelivery.id", "in", allSubEntryIds);
            qFilter1.and("goodsentryentity.mustretqty", "=", BigDecimal.ZERO);
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(entityNumber,
                    "goodsentryentity.salesorderdelivery", qFilter1.toArray());
            if(!CollectionUtils.isEmpty(dynamicObjectCollection)){
                List<Object> removeEntryIds = dynamicObjectCollection.stream()
                        .map(s -> s.get("goodsentryentity.salesorderdelivery"))
                        .collect(Collectors.toList());
                // removeAll drops every occurrence of each returned id and leaves ids without a
                // match in place.
                allSubEntryIds.removeAll(removeEntryIds);
            }
        }

        return allSubEntryIds;
    }

    /**
     * Recomputes the header orderstatus of each sale or return order holding any of
     * saleOrderSubEntryIds. For orders whose source business type is H, it also updates the source
     * change order. A sale order passes both orderstatus and deliveryStatus, the latter on
     * saleoption 1 entries; a return order passes only deliveryStatus, on saleoption 0 entries.
     */
    public static void updateSaleOrderStatusAndChange(DynamicObject deliveryStatus,List<Object> saleOrderSubEntryIds,String entityName){

        QFilter fFilter = new QFilter("goodsentryentity.salesorderdelivery.id","in",saleOrderSubEntryIds);

        DynamicObject[] saleOrderArray= null;
        // The two bill types keep the source business type in different fields, srcbiztype and
        // srcbillbiztype, so each is loaded with its own field list; saleOrderArray stays null for
        // any other entityName.
        if (StringUtils.equals(entityName, "ocpos_saleorder")){
            saleOrderArray=BusinessDataServiceHelper.load(entityName,"orderstatus,sourcebillid,goodsentryentity,srcbiztype,saleoption,salesorderdelivery,"
                    + "deliverystatus", fFilter.toArray());

        }else if(StringUtils.equals(entityName, "ocpos_saleorder_return")){
            saleOrderArray=BusinessDataServiceHelper.load(entityName,"orderstatus,sourcebillid,goodsentryentity,srcbillbiztype,saleoption,salesorderdelivery,"
                    + "deliverystatus", fFilter.toArray());
        }


        if(!ArrayUtils.isEmpty(saleOrderArray)){
            String srcBizType;
            for(DynamicObject saleOrder : saleOrderArray){
                // The status comes from SaleOrderWriteBackHelper and is written to the order and,
                // for sale orders, to its change order.
                String orderStatus= SaleOrderWriteBackHelper.getSaleOrderOrderStatus(saleOrder);

                saleOrder.set("orderstatus",orderStatus);
                srcBizType="";
                if(StringUtils.equals(entityName,"ocpos_saleorder")){
                    srcBizType= saleOrder.getString("srcbiztype");
                }else if(StringUtils.equals(entityName, "ocpos_saleorder_return")){
                    srcBizType= saleOrder.getString("srcbillbiztype");
                }

                if(StringUtils.equals(srcBizType,"H")){
                    // The change order is the order's source bill, found by sourcebillid; fFilter
                    // is reused here because the first filter is no longer needed.
                    fFilter=new QFilter("id","=", saleOrder.get("sourcebillid"));
                    DynamicObject changeSaleOrder= BusinessDataServiceHelper.loadSingle("ocpos_salechange",
                            "orderstatus,goodsentryentity,salesorderdelivery,saleoption,deliverystatus",fFilter.toArray());
                    if(changeSaleOrder!=null) {
                        if (StringUtils.equals(entityName, "ocpos_saleorder")) {
                            changeSaleOrder.set("orderstatus", orderStatus);
                            DynamicObjectCollection GoodEntry=changeSaleOrder.getDynamicObjectCollection("goodsentryentity");
                            if (!CollectionUtils.isEmpty(GoodEntry)){
                                for (DynamicObject goodEntity :GoodEntry) {
                                    if(StringUtils.equals(goodEntity.getString("saleoption"),"1")){

                                        DynamicObjectCollection salesOrderDelivery= goodEntity.getDynamicObjectCollection("salesorderdelivery");
                                        for (DynamicObject salesOrderDeliveryEntity:salesOrderDelivery) {
                                            salesOrderDeliveryEntity.set("deliverystatus",deliveryStatus);
                                        }
                                    }
                                }

                            }
                        } else if (StringUtils.equals(entityName, "ocpos_saleorder_return")) {
                            DynamicObjectCollection GoodEntry=changeSaleOrder.getDynamicObjectCollection("goodsentryentity");
                            if(!CollectionUtils.isEmpty(GoodEntry)){
                                for (DynamicObject goodEntity :GoodEntry) {
                                    if(StringUtils.equals(goodEntity.getString("saleoption"),"0")){

                                        DynamicObjectCollection salesOrderDelivery= goodEntity.getDynamicObjectCollection("salesorderdelivery");
                                        for (DynamicObject salesOrderDeliveryEntity:salesOrderDelivery) {
                                            salesOrderDeliveryEntity.set("deliverystatus",deliveryStatus);
                                        }
                                    }
                                }

                            }
                        }
                        // Each change order is saved on its own inside the loop, while the sale
                        // orders are saved in one batch afterwards.
                        SaveServiceHelper.update(changeSaleOrder);
                    }
                }


            }
            SaveServiceHelper.update(saleOrderArray);
        }
    }

}
