/*
 * Checks stock for a sales order's delivery lines and fills those lines with defaults.
 * saleOrderInventoryAvaiable is the entry point. For any bill type but return, it builds a
 * one-item request from the header, the goods row (parentIndex) and the delivery row (index), and
 * sends it to the shared inventory service's matchDistributionWarehouse. It checks the first
 * result's status, then spreads the requested delivery quantity over the returned warehouse
 * details, reusing the current delivery row and appending new ones. checkRepeatSaleQty reduces
 * each warehouse's available quantity by what other delivery rows already claim. The public
 * setters fill goods and delivery rows from the goods, branch and member.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.F7Util;
import kd.occ.ocpos.common.util.JsonUtil;

/**
 * 销售订单配送信息库存处理类
 */
public class SaleOrderDeliveryInventoryHelper{
    /**
     * Records the request and response JSON of each inventory call.
     */
    private static Log logger = LogFactory.getLog(SaleOrderDeliveryInventoryHelper.class,"ocpos");

    /**
     * 下单可用库存
     * @param view
     * @param goods
     * @param parentIndex
     * @param index
     */
    public static void saleOrderInventoryAvaiable(IFormView view, DynamicObject goods, int parentIndex, int index){
        IDataModel model = view.getModel();
        // Return bills are identified by the primary key of the header bill type and skip both the
        // stock query and the write-back.
        DynamicObject billType = (DynamicObject) model.getValue("basebilltype");
        long billTypeId = DynamicObjectUtils.getPkValue(billType);
        if(billTypeId == BillTypeEnum.RETURN.getId()){
            //退货单不再执行后面的逻辑
            return;
        }
        // Null when checkInventory raised a tip, in which case writeBackInventoryData changes
        // nothing.
        List<JSONObject> inventoryDetailInfoList=getInventoryAvaiable(view,model,goods,parentIndex,index);
        writeBackInventoryData(goods,inventoryDetailInfoList,view,model,parentIndex,index);
    }

    /**
     * 下单获取可用库存
     * @param model
     * @param goods
     * @param parentIndex
     * @param index
     * @return
     */
    private static List<JSONObject> getInventoryAvaiable(IFormView view,IDataModel model, DynamicObject goods,
                                                         int parentIndex, int index){
        // Stays null on the tip path so the caller's write-back is skipped.
        List<JSONObject> inventoryDetailInfoList=null;
            //1、构造参数
        List<JSONObject> jsonParams = buildInventoryParam(model, goods, parentIndex, index);
            //2、调用库存共享服务，返回可用库存清单
        logger.info("开单库存传参："+JsonUtil.toJson(jsonParams));
        // The request list is passed as the single argument, and the service's result is cast to a
        // list of JSON objects.
        List<JSONObject> inventoryAvaliableList = (List<JSONObject>) DispatchServiceHelper.invokeBizService("occ", "ococic", "SharedInventoryService", "matchDistributionWarehouse", new Object[]{jsonParams});
        logger.info("开单库存返参："+JsonUtil.toJson(inventoryAvaliableList));
        // A non-empty tip means the result is empty or has a blocking status, so the detail list
        // is never read.
        String tip = checkInventory(goods,inventoryAvaliableList);
        if (StringUtils.isNotEmpty(tip)) {
            NotificationUtil.showDefaultTipNotify(tip, view);
            // Resets the delivery row's quantity to 1 after the tip so the unavailable amount is
            // not kept.
            model.setValue("deliversaleqty", 1, index);
            return inventoryDetailInfoList;
        }
            // Only the first response element is read, and only its "invdetailinfolist" entry; if
            // that key is absent the method returns null.
            for (Map.Entry<String, Object> inventorySet : inventoryAvaliableList.get(0).entrySet()) {
                if("invdetailinfolist".equals(inventorySet.getKey())){
                    inventoryDetailInfoList=(List<JSONObject>)inventorySet.getValue();
                    break;
                }
            }
        return inventoryDetailInfoList;
    }

    /**构造参数
     * @param model
     * @param goods 销售商品的动态对象
     * @param parentIndex 商品行
     * @param index 商品配送信息行
     * @return
     */
    private static List<JSONObject> buildInventoryParam(IDataModel model,DynamicObject goods, int parentIndex, int index){
        // Branch and sales org are dereferenced without null checks, so both header fields must be
        // filled; the optional row fields below are added only when present.
        DynamicObject branch= (DynamicObject) model.getValue("salebranchid");
        DynamicObject org= (DynamicObject) model.getValue("bizorgid");
        long adminDivisionId = CommonUtil.formatObejctToLong(model.getValue("admindivisionid"));
        DynamicObject auxPty= (DynamicObject) model.getValue("auxattrid",parentIndex);
        DynamicObject unit= (DynamicObject) model.getValue("unit",parentIndex);
        // The quantity comes from the delivery row, while unit, base quantity, stock org,
        // warehouse and distribution mode come from the goods row.
        BigDecimal deliverysaleQty= (BigDecimal) model.getValue("deliversaleqty",index);
        BigDecimal baseunitQty=(BigDecimal)model.getValue("baseunitqty",parentIndex);
        DynamicObject baseUnit= (DynamicObject) model.getValue("baseunit",parentIndex);
        DynamicObject stockOrg = (DynamicObject) model.getValue("inventoryorg",parentIndex);
        DynamicObject warehouse=(DynamicObject)model.getValue("erpstock",parentIndex);
        DynamicObject distributionmode=(DynamicObject)model.getValue("distributionmode",parentIndex);
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("saleOrgId", org.getLong("id"));
        jsonObject.put("saleChannelID", branch.getLong("id"));
        jsonObject.put("itemId", goods.getLong("id"));
        jsonObject.put("materialId",goods.getLong("material.id"));
        if(auxPty!=null){
            jsonObject.put("auxPtyID",auxPty.getLong("id"));
        }
        if(unit!=null){
            jsonObject.put("unitId",unit.getLong("id"));
        }
        jsonObject.put("unitQty",deliverysaleQty);
        if(baseUnit!=null){
            jsonObject.put("baseUnitID",baseUnit.getLong("id"));
        }
        jsonObject.put("baseUnitQty",baseunitQty);
        if(stockOrg!=null){
            jsonObject.put("stockOrgId",stockOrg.getLong("id"));
        }
        if(warehouse!=null){
            jsonObject.put("warehouseId",warehouse.getLong("id"));
        }
        if(distributionmode!=null){
            jsonObject.put("distributionModeId",distributionmode.getLong("id"));
        }
        jsonObject.put("adminDivisionId",adminDivisionId);
        // The delivery row index is sent as customerKey to tag this request item.
        jsonObject.put("customerKey",index);
        // Always a single-element list, matching the one goods/delivery pair being checked.
        List<JSONObject> jsonParams=new ArrayList<>();
        jsonParams.add(jsonObject);
        return jsonParams;
    }

    /**
     * 回写库存返参信息
     * @param goods 商品
     * @param inventoryDetailInfoList 库存明细信息
     * @param view
     * @param model
     * @param parentIndex 商品行
     * @param index 商品配送行
     */
    private static void writeBackInventoryData(DynamicObject goods,List<JSONObject> inventoryDetailInfoList, IFormView view, IDataModel model, int parentIndex, int index){
        // A null or empty detail list leaves the delivery rows unchanged.
        if(inventoryDetailInfoList!=null && inventoryDetailInfoList.size()>0){
            // Reads the goods row from the data entity so rows appended to its delivery collection
            // become part of the bill.
            DynamicObject goodsEntity = (DynamicObject)model.getDataEntity(true).getDynamicObjectCollection("goodsentryentity").get(parentIndex);
            DynamicObjectCollection deliveryEntityList = goodsEntity.getDynamicObjectCollection("salesorderdelivery");
            DynamicObject unit=goods.getDynamicObject("saleunit");
            // Quantity still to be allocated; it shrinks as each warehouse detail takes its share.
            BigDecimal deliversaleqty = (BigDecimal)model.getValue("deliversaleqty",index);
            String warehouseid=null;
            BigDecimal availableQty=null;
            DynamicObject delivery=null;
            JSONObject jsonObject = null;
            // Details are consumed in the order the service returns them; the first fills the
            // existing delivery row at index, and each later one appends a new row.
            for(int i=0;i<inventoryDetailInfoList.size();i++){
                jsonObject=inventoryDetailInfoList.get(i);
                warehouseid=jsonObject.getString("warehouseid");
                availableQty=jsonObject.getBigDecimal("availablebaseqty");
                // Checked before any row is added, so allocating the full quantity stops the loop
                // without creating extra rows.
                if(deliversaleqty.compareTo(BigDecimal.ZERO) <= 0){
                    break;
                }
                if(i>0){
                    delivery= deliveryEntityList.addNew();
                    // New rows receive goods-derived defaults (quantity 1, status, stock) before
                    // the allocated quantity overwrites the quantity.
                    setDeliveryInfo(delivery,model,goods,parentIndex,index);
                }else{
                    delivery = (DynamicObject) deliveryEntityList.get(index);
                }

                // Available quantity of this mode/org/warehouse after subtracting what other
                // delivery rows already hold.
                BigDecimal surplusQty = checkRepeatSaleQty(deliveryEntityList, model, jsonObject, availableQty, index);

                // A warehouse whose stock is fully claimed by other rows contributes nothing.
                if(surplusQty.signum() == 0){
                    continue;
                }

                // Example: request 5, first detail with 3 left, second with 10: the first row
                // takes 3 leaving 2, a new row takes 2 leaving 0, and the next pass breaks.
                BigDecimal takeQty = surplusQty.min(deliversaleqty);
                deliversaleqty=deliversaleqty.subtract(takeQty);
                delivery.set("deliversaleqty",takeQty);
                view.updateView("deliversaleqty",index);

                // The warehouse id from the detail is looked up in bd_warehouse; the tip check and
                // all reference fields below run only when it is found.
                QFilter[] filters = new QFilter[] { new QFilter("id", "=", warehouseid) };
                DynamicObject warehouse = QueryServiceHelper.queryOne("bd_warehouse", "id,name,entryentity.location.id", filters);
                if(null!=warehouse){
                    // When this holds, for example on a negative available quantity, the tip names
                    // the warehouse, the available amount and the sales unit, the quantity resets
                    // to 1, and allocation stops.
                    if(availableQty.subtract(deliversaleqty).compareTo(BigDecimal.ZERO)<0&&deliversaleqty.subtract(availableQty).compareTo(BigDecimal.ZERO)<0||availableQty.signum()<0){
                        NotificationUtil.showDefaultTipNotify("当前"+warehouse.getString("name")+"库存可用数量"+availableQty+unit.getString("name")+",请重新输入销售数量",view);
                        model.setValue("deliversaleqty", 1, index);
                        return;
                    }
                    // The warehouse's entry location, if positive, becomes the delivery row's ERP
                    // stock position.
                    if(warehouse.get("entryentity.location.id")!=null) {
                        if (warehouse.getLong("entryentity.location.id")>0L) {
                            DynamicObject deliveryPosition = BusinessDataServiceHelper.loadSingle(warehouse.get("entryentity.location.id"), "bd_location");
                            delivery.set("erpstockpositionid", deliveryPosition);
                            view.updateView("erpstockpositionid", index);
                        }
                    }
                    // A positive channelwarehouseid in the detail sets the delivery stock from
                    // ococic_warehouse.
                    if(jsonObject.getLong("channelwarehouseid")!=null){
                        if(jsonObject.getLong("channelwarehouseid")>0L){
                            DynamicObject deliveryStock = BusinessDataServiceHelper.loadSingle(jsonObject.getLong("channelwarehouseid"),"ococic_warehouse");
                            delivery.set("deliverstockid", deliveryStock);
                            view.updateView("deliverstockid", index);
                        }
                    }
                    // A positive stockorgid in the detail sets the delivery row's inventory org
                    // from bos_org.
                    if(jsonObject.getLong("stockorgid")!=null){
                        if(jsonObject.getLong("stockorgid")>0L){
                            DynamicObject inventoryOrg = (DynamicObject) BusinessDataServiceHelper.loadSingle(jsonObject.getString("stockorgid"),"bos_org");
                            delivery.set("inventoryorgid", inventoryOrg);
                            view.updateView("inventoryorgid", index);
                        }
                    }
                    // The distribution mode is loaded from the detail without a presence check,
                    // unlike the fields above.
                    DynamicObject mode = (DynamicObject) BusinessDataServiceHelper.loadSingle((Long) jsonObject.getLong("distributionmodeid"), "ocdbd_distributionmode");
                    delivery.set("deliverymode", mode);
                    view.updateView("deliverymode", index);

                    // Finally stores the warehouse from the detail as the row's ERP stock.
                    delivery.set("erpstockid",  BusinessDataServiceHelper.loadSingle(warehouseid, "bd_warehouse"));
                    view.updateView("erpstockid", index);
                }
            }
        }
    }

    /**
     * 校验库存
     * @param goods
     * @param inventoryAvaliableList
     * @return
     */
    private static String checkInventory(DynamicObject goods,List<JSONObject> inventoryAvaliableList){
        // Returns null when the result can be used, otherwise the tip to show.
        String goodName = goods.getString("name");
        String tip=null;
        // A null or empty result, or status "2" on the first element, gives the store
        // stock-shortage tip.
        if(inventoryAvaliableList==null||inventoryAvaliableList.size()==0||
                (StringUtils.isNotEmpty(inventoryAvaliableList.get(0).getString("invstatus")) && "2".equals(inventoryAvaliableList.get(0).getString("invstatus")))){
          tip =  "该商品"+goodName+"门店库存不足，请选择预订、或查询中心仓是否有库存";
        }else if(StringUtils.isNotEmpty(inventoryAvaliableList.get(0).getString("invstatus")) && "3".equals(inventoryAvaliableList.get(0).getString("invstatus"))){
            tip = "该商品"+goodName+"为配送，普通商品，请先维护库存共享规则";
        }
        return tip;
    }

    /**
     * 设置配送行信息
     * @param deliveryItem
     * @param goods
     * @param index
     */
    public static void setDeliveryInfo(DynamicObject deliveryItem,IDataModel model,DynamicObject goods,int index,int deliveryIndex) {
        // index selects the goods row that supplies barcode, mode, position, class and brand;
        // deliveryIndex only sets the row's sequence.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject branch = DynamicObjectUtils.getDynamicObject(dataEntity,"salebranchid");
        DynamicObject member = DynamicObjectUtils.getDynamicObject(dataEntity,"member");
        DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"goodsentryentity");
        DynamicObject barCode = DynamicObjectUtils.getDynamicObject((DynamicObject) entryEntity.get(index), "barcode");
        DynamicObject distributionMode = DynamicObjectUtils.getDynamicObject((DynamicObject) entryEntity.get(index), "distributionmode");
        DynamicObject erpStockPosition = DynamicObjectUtils.getDynamicObject((DynamicObject) entryEntity.get(index), "erpstockposition");
        DynamicObject goodClass = DynamicObjectUtils.getDynamicObject((DynamicObject) entryEntity.get(index), "goodsclass");
        DynamicObject brand = DynamicObjectUtils.getDynamicObject((DynamicObject) entryEntity.get(index), "brand");
        // seq is 1-based, so deliveryIndex 0 gives seq 1.
        deliveryItem.set("seq", deliveryIndex + 1);
        // Without goods, no goods-derived field, status or stock is set, but barcode and member
        // data are still filled.
        if(goods!=null){
            DynamicObject unit=goods.getDynamicObject("saleunit");
            if(unit!=null){
                deliveryItem.set("deliverunitid",unit);
            }
            deliveryItem.set("delivergoodsid", goods);
            deliveryItem.set("deliversaleqty", 1);
            deliveryItem.set("brandid", brand);
            deliveryItem.set("delivergoodsclass", goodClass);
            deliveryItem.set("deliverisdelivery", goods.getBoolean("isdelivery"));
            deliveryItem.set("deliverymode", distributionMode);
            deliveryItem.set("deliverisinstall", goods.getBoolean("isinstall"));
            deliveryItem.set("deliverdeliverybranchid", branch);
            // Every delivery row filled with goods starts in the SALE_WAIT_DELIVERY status.
            DynamicObject deliveryStatus = BusinessDataServiceHelper.loadSingle(DeliveryStatus.SALE_WAIT_DELIVERY,"ococic_deliverstatus");
            deliveryItem.set("deliverystatus", deliveryStatus);

            // Takes one delivery-enabled channel warehouse allowed for the branch; the field may
            // be set to null if none matches.
            QFilter filter = F7Util.getStockIdFilter(branch);
            filter.and("isdelivery", "=", true);
            DynamicObject stock = BusinessDataServiceHelper.loadSingle("ococic_warehouse","id",filter.toArray());
            deliveryItem.set("deliverstockid", stock);
            if (stock != null) {
                // The stock position is looked up only for a found warehouse, by its id.
                QFilter stockPositionFilter = new QFilter("warehouseid", "=",  stock.getLong("id"));
                DynamicObject stockPosition = BusinessDataServiceHelper.loadSingle("ococic_location","Id,warehouseid",stockPositionFilter.toArray());
                deliveryItem.set("stockpositionid",  stockPosition);
            }
            // Set only when the goods row has one, so a null does not overwrite the field.
            if(erpStockPosition!=null){
                deliveryItem.set("erpstockpositionid", erpStockPosition);
            }
        }

        if(barCode!=null){
            deliveryItem.set("deliverbarcodeid", barCode);
        }

        // Consignee, phone and address are derived only when the bill has a member.
        if(member != null){
            deliveryItem.set("consignee", member.getString("name"));
            String memberPhone=(String)member.getString("mobile");
            // Keeps only the text after the first '-', so "86-12345" becomes "12345"; numbers
            // without '-' are kept as they are.
            if (memberPhone != null && memberPhone.contains("-")) {
                memberPhone = memberPhone.substring(memberPhone.indexOf('-') + 1);
            }
            deliveryItem.set("deliverphonenumber", memberPhone);
            // The address text comes from the header, with null formatted to empty, and the
            // district from the header's admindivisionid.
            String address = CommonUtil.formatStringToEmpty(model.getValue("customeraddress"));
            String adminDivisionId = DynamicObjectUtils.getString(dataEntity, "admindivisionid");
            upadateDeliveryAddress(deliveryItem,adminDivisionId,address);
        }
    }

    /**
     * 更新配送地址
     * @param deliveryItem
     * @param adminDivisionId
     * @param address
     */
    public static void upadateDeliveryAddress(DynamicObject deliveryItem, String adminDivisionId,String address){
        // District and address are always written, even when the division id is blank.
        deliveryItem.set("districtid",adminDivisionId);
        deliveryItem.set("address",address);
        // The full address is rebuilt only for a non-blank division id other than "0"; otherwise
        // any existing fulladdress is left untouched.
        if (StringUtils.isNotBlank(adminDivisionId) && !StringUtils.equals(adminDivisionId,"0")){
            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingle(adminDivisionId,"bd_admindivision");
            String fullName = DynamicObjectUtils.getString(adminDivision,"fullname");
            String fullAddress = "";
            if (StringUtils.isNotBlank(fullName)){
                // Removes underscores from the division's full name and appends the address, so
                // "A_B" plus "Rd 1" becomes "ABRd 1".
                fullAddress = fullName.replaceAll("_","") + address;
            }
            // An empty full name clears fulladdress instead of storing just the address.
            if (fullAddress.length() > 0){
                deliveryItem.set("fulladdress", fullAddress);
            }else {
                deliveryItem.set("fulladdress", null);
            }
        }
    }

    /**
     * 根据商品设置供应商、安装、配送及默认配送方式
     * @param model
     * @param entryItem
     * @param goods
     */
    public static void setDefaultDeliveryInfoByGoods(IDataModel model,DynamicObject entryItem, DynamicObject goods){
        // The supplier is copied only for operation model "0"; other models leave the row's
        // supplier as it is.
        String operationModel = DynamicObjectUtils.getString(goods,"operationmodel");
        if (StringUtils.equals(operationModel,"0")){ //经营模式为0时带出供应商
            DynamicObject supplier =  DynamicObjectUtils.getDynamicObject(goods,"supplerid");
            entryItem.set("supplier",supplier);
        }
        // The install and delivery flags are always copied, and the delivery flag then picks the
        // default mode below.
        boolean isInstall = DynamicObjectUtils.getBoolean(goods,"isinstall");
        entryItem.set("isinstall",isInstall);
        boolean isDelivery = DynamicObjectUtils.getBoolean(goods,"isdelivery");
        entryItem.set("isdelivery",isDelivery);
        setDefaultOperationmodel(model,entryItem, goods,isDelivery);
    }

    /**
     * 根据经营模式和是否配送设置默认配送方式
     * @param model
     * @param entryItem
     * @param goods
     * @param isdelivery
     */
    private static void setDefaultOperationmodel(IDataModel model, DynamicObject entryItem,DynamicObject goods, boolean isdelivery) {
        // Null goods leaves the row unchanged.
        if(goods==null){
            return;
        }
        String operationmodel = DynamicObjectUtils.getString(goods,"operationmodel");
        DynamicObject branch = (DynamicObject) model.getValue("salebranchid");
        // The branch's default delivery stock is used only in the delivery-with-model-"1" case.
        DynamicObject stockId = CommonUtils.getDefaultDeliveryStock(branch);
        // 配送方式主键
        if(isdelivery && StringUtils.equals(operationmodel,"0")){
            entryItem.set("distributionmode", 926600963786061824L);
        }else if(isdelivery && StringUtils.equals(operationmodel,"1")){
            entryItem.set("distributionmode", 926596489101228032L);
            entryItem.set("stockid", stockId);
        }else if(!isdelivery&&StringUtils.equals(operationmodel,"0")){
            entryItem.set("distributionmode",926601157210585088L);
        }else if(!isdelivery&&StringUtils.equals(operationmodel,"1")){
            entryItem.set("distributionmode",926601071999218688L);
        }
    }

    /**
     * 设置默认值
     * @param view
     * @param entryItem
     * @param goods
     * @param index
     */
    public static void setDefaultDeliveryInfo(IFormView view, DynamicObject entryItem, DynamicObject goods, int index){
        // Replaces all delivery rows of the goods row with one default row (seq 1) and refreshes
        // the grid.
        DynamicObjectCollection deliveryEntry = entryItem.getDynamicObjectCollection("salesorderdelivery");
        deliveryEntry.clear();
        DynamicObject deliveryItem = deliveryEntry.addNew();
        setDeliveryInfo(deliveryItem, view.getModel(), goods, index,0);
        view.updateView("salesorderdelivery");
    }

    /**
     * 库存重复控制
     * @param deliveryEntityList
     * @param model
     * @param jsonObject
     * @param availableQty
     * @param index
     */
    private static BigDecimal checkRepeatSaleQty(DynamicObjectCollection deliveryEntityList, IDataModel model, JSONObject jsonObject, BigDecimal availableQty, int index){
        // Starts from the service's available quantity and subtracts the quantities of other rows
        // that draw on the same source.
        BigDecimal surplusQty = availableQty;

        // A source is identified by distribution mode, stock org and warehouse joined with '_'; a
        // missing value becomes "null" in the key.
        String repeatKey = String.format("%s_%s_%s", jsonObject.getString("distributionmodeid"), jsonObject.getString("stockorgid"),jsonObject.getString("warehouseid"));

        for(int i=0;i<deliveryEntityList.size();i++) {
            DynamicObject delivery = (DynamicObject) deliveryEntityList.get(i);
            // The row being allocated is skipped so its own old quantity is not counted against
            // itself.
            if(i != index) {
                String deliveryKey = String.format("%s_%s_%s", delivery.getString("deliverymode.id"), delivery.getString("inventoryorgid.id"), delivery.getString("erpstockid.id"));
                if (repeatKey.equals(deliveryKey)) {
                    // The result never drops below zero: with 10 available and other rows holding
                    // 4 and 8, 10 becomes 6, then 8 exceeds 6 so it becomes 0.
                    if(delivery.getBigDecimal("deliversaleqty").compareTo(surplusQty) > 0){
                        surplusQty = BigDecimal.ZERO;
                    }else{
                        surplusQty = surplusQty.subtract(delivery.getBigDecimal("deliversaleqty"));
                    }
                }
            }
        }
        return surplusQty;
    }
}
