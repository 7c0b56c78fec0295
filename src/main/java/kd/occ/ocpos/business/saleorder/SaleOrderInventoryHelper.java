/*
 * Supports the point-of-sale sales order form with stock work. When a goods row is entered, it
 * queries a shared-inventory service for that row. On a shortage it shows a tip and resets the
 * quantity; otherwise it rewrites the row's delivery lines, one per matched warehouse. It also
 * fills default delivery lines, the distribution mode and the branch default stock for a row. For
 * saved orders it calls remote services to occupy or release over-sale policy and to reserve or
 * release stock, and reports each outcome as a JSON object with success and errormsg. Reservation
 * results are written back in new transactions, either by batch SQL or by cloning delivery lines
 * and saving the bill.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocpos.business.commonhelper.UnitConvertHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.F7Util;
import kd.occ.ocpos.common.util.JsonUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 开单时候的库存校验,准备,直接设置
 *
 */
public class SaleOrderInventoryHelper {

    /**
     * Shared logger; the request and reply payloads of the inventory, over-sale and reservation
     * services are logged at info level so a failed call can be traced.
     */
    private static Log logger = LogFactory.getLog(SaleOrderInventoryHelper.class);

    /**
     * Entry point when a goods row changes on the form. Return-type bills and goods whose
     * operation model is "0" are skipped. Otherwise it queries inventory for row index and writes
     * the matched warehouses into that row's delivery lines. Both steps use the same index, so the
     * row must already exist in goodsentryentity.
     */
    public static void saleOrderInventoryAvaiable(IFormView view, DynamicObject goods, int index) {
        // The model is passed on to every later step, so all reads and writes below hit the form's
        // own data rather than a copy.
        IDataModel model = view.getModel();
        DynamicObject billType = (DynamicObject) model.getValue("basebilltype");
        long billTypeId = DynamicObjectUtils.getPkValue(billType);
        //退单不查询库存
        if (billTypeId == BillTypeEnum.RETURN.getId()) {
            return;
        }
        //如果是经销商,则不处理
        if (StringUtils.equals(DynamicObjectUtil.getString(goods, "operationmodel"), "0")) {
            return;
        }
        // A null list means the check failed and a tip was already shown; writeBackInventoryData
        // then returns at once without touching the delivery lines.
        List<JSONObject> inventoryDetailInfoList = getInventoryAvaiable(view, model, goods, index);
        writeBackInventoryData(goods, inventoryDetailInfoList, view, model, index);
    }

    /**
     * Sends a one-row request to matchDistributionWarehouse and validates the reply with
     * checkInventory. When no tip results, it returns the invdetailinfolist of the first reply
     * element. It returns null when a tip was raised, or when the first element has no such key.
     */
    private static List<JSONObject> getInventoryAvaiable(IFormView view, IDataModel model, DynamicObject goods, int index) {
        List<JSONObject> inventoryDetailInfoList = null;
        // The request holds only the row at index, so the reply is read from its first element
        // below.
        List<JSONObject> jsonParams = buildInventoryParam(model, goods, index);
        logger.info("开单库存传参：" + JsonUtil.toJson(jsonParams));
        // The reply is cast straight to a list of JSON objects; checkInventory accepts a null or
        // empty reply and turns it into the shortage tip.
        List<JSONObject> inventoryAvaliableList = (List<JSONObject>) DispatchServiceHelper
                .invokeBizService("occ", "ococic",
                        "SharedInventoryService", "matchDistributionWarehouse", new Object[]{jsonParams});
        logger.info("开单库存返参：" + JsonUtil.toJson(inventoryAvaliableList));
        //库存匹配错误：
        //获取库存校验产品信息
        String tip = checkInventory(model, goods, inventoryAvaliableList, index);
        // A non-empty tip covers both a shortage and missing sharing rules. The tip is shown, the
        // row quantity drops to 1, and null is returned so that no delivery lines are written.
        if (StringUtils.isNotEmpty(tip)) {
            //客户实时库存不足，业务全部判断为库存不足
            NotificationUtil.showDefaultTipNotify(tip, view);
            // Quantity 1 is the fallback value used after every failed stock check in this class.
            model.setValue("saleqty", 1, index);
            return inventoryDetailInfoList;
        }
        // Reaching this loop means checkInventory saw a non-empty reply, so get(0) exists; entries
        // are scanned for the invdetailinfolist key, and the first match ends the scan.
        for (Map.Entry<String, Object> inventorySet : inventoryAvaliableList.get(0).entrySet()) {
            if ("invdetailinfolist".equals(inventorySet.getKey())) {
                inventoryDetailInfoList = (List<JSONObject>) inventorySet.getValue();
                break;
            }
        }
        return inventoryDetailInfoList;
    }

    /**
     * @description: 构造库存校验参数
     * @param: model
     * @return: java.util.List<com.alibaba.fastjson.JSONObject>
     */
    private static List<JSONObject> buildInventoryParam(IDataModel model, DynamicObject goods, int index) {
        // Reads the header org, branch and division, plus the row's unit, quantities, auxiliary
        // property, inventory org, ERP warehouse and distribution mode. The sales branch and
        // business org are required here, because their ids are read without a check.
        DynamicObject branch = (DynamicObject) model.getValue("salebranchid");
        DynamicObject org = (DynamicObject) model.getValue("bizorgid");
        // The division id is turned into a long before it is sent, so the payload carries a number
        // in every case.
        long adminDivisionId = CommonUtil.formatObejctToLong(model.getValue("admindivisionid"));
        DynamicObject auxPty = (DynamicObject) model.getValue("auxattrid", index);
        DynamicObject unit = (DynamicObject) model.getValue("unit", index);
        BigDecimal saleQty = (BigDecimal) model.getValue("saleqty", index);
        BigDecimal baseunitQty = (BigDecimal) model.getValue("baseunitqty", index);
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", index);
        DynamicObject stockOrg = (DynamicObject) model.getValue("inventoryorg", index);
        DynamicObject warehouse = (DynamicObject) model.getValue("erpstock", index);
        DynamicObject distributionmode = (DynamicObject) model.getValue("distributionmode", index);
        JSONObject jsonObject = new JSONObject();
        // The item id comes from the goods itself, while the material id is read through its
        // material reference path.
        jsonObject.put("saleOrgId", org.getLong("id"));
        jsonObject.put("saleChannelID", branch.getLong("id"));
        jsonObject.put("itemId", goods.getLong("id"));
        jsonObject.put("materialId", goods.getLong("material.id"));
        //辅助属性
        if (auxPty != null) {
            jsonObject.put("auxPtyID", auxPty.getLong("id"));
        }
        if (unit != null) {
            jsonObject.put("unitId", unit.getLong("id"));
        }
        // Both the sale-unit quantity and the base-unit quantity are sent as they stand on the
        // row, so the service can compare them in either unit.
        jsonObject.put("unitQty", saleQty);
        if (baseUnit != null) {
            jsonObject.put("baseUnitID", baseUnit.getLong("id"));
        }
        jsonObject.put("baseUnitQty", baseunitQty);
        //库存组织
        if (stockOrg != null) {
            jsonObject.put("stockOrgId", stockOrg.getLong("id"));
        }
        //仓库
        if (warehouse != null) {
            jsonObject.put("warehouseId", warehouse.getLong("id"));
        }
        //配送模式
        if (distributionmode != null) {
            jsonObject.put("distributionModeId", distributionmode.getLong("id"));
        }
        jsonObject.put("adminDivisionId", adminDivisionId);
        //行号
        jsonObject.put("customerKey", index);
        // The request is always a single-element list, one entry for the row being edited.
        List<JSONObject> jsonParams = new ArrayList<>();
        jsonParams.add(jsonObject);
        return jsonParams;
    }

    /**
     * Rewrites the delivery lines of row index from the matched warehouse list. It keeps only the
     * seq 1 line, then walks the list. Each warehouse fills one line with warehouse, location,
     * channel warehouse, inventory org, quantities and delivery mode. Nothing changes when the
     * list is empty or the row has no delivery line.
     */
    private static void writeBackInventoryData(DynamicObject goods, List<JSONObject> inventoryDetailInfoList, IFormView view, IDataModel model, int index) {
        if (inventoryDetailInfoList == null || inventoryDetailInfoList.size() <= 0) {
            return;
        }
        DynamicObjectCollection entryData = model.getDataEntity(true).getDynamicObjectCollection("goodsentryentity");
        // The goods row is taken from the model's data entity, so every change below lands
        // directly on the form's data.
        DynamicObject goodEntry = (DynamicObject) entryData.get(index);
       DynamicObjectCollection deliverys = DynamicObjectUtil.getDynamicObjectCollection(goodEntry, "salesorderdelivery");
        if (deliverys.size() <= 0) {
            return;
        }
        // Delivery lines with seq above 1 are dropped, so the walk starts from a single seq 1
        // line; seq values are 1-based.
        deliverys.removeIf(x -> DynamicObjectUtil.getInt(x, "seq") > 1);
        DynamicObject goodsEntity = (DynamicObject) model.getDataEntity(true).getDynamicObjectCollection("goodsentryentity").get(index);
        DynamicObjectCollection deliveryEntityList = goodsEntity.getDynamicObjectCollection("salesorderdelivery");
        // The sale unit name is used only in the shortage messages below.
        DynamicObject unit = goods.getDynamicObject("saleunit");
        // saleQty starts as the row quantity and is reduced by each warehouse's availability as
        // the loop advances.
        BigDecimal saleQty = (BigDecimal) model.getValue("saleqty", index);
        // deliveryIndex counts the warehouses written so far and picks which delivery line the
        // next one fills.
        int deliveryIndex = 0;
        String warehouseid = null;
        BigDecimal availableQty = null;

        for (JSONObject jsonObject : inventoryDetailInfoList) {
            warehouseid = jsonObject.getString("warehouseid");
            availableQty = jsonObject.getBigDecimal("availableqty");
            DynamicObject delivery = null;
            if (deliveryIndex > 0 && deliveryEntityList.size() < inventoryDetailInfoList.size()) {
                delivery = deliveryEntityList.addNew();
                delivery.set("seq", deliveryIndex + 1);
                setDeliveryInfo(delivery, model, goods, index);
            } else {
                delivery = (DynamicObject) deliveryEntityList.get(deliveryIndex);
            }
            // Looks up the ERP warehouse with its location entries. An unknown id skips the
            // element without advancing deliveryIndex or reducing saleQty.
            DynamicObject warehouse = QueryServiceHelper.queryOne("bd_warehouse",
                    "id,name,entryentity.location.id", new QFilter[]{new QFilter("id", "=", warehouseid)});
            if (warehouse == null) {
                continue;
            }
            if (availableQty.subtract(saleQty).compareTo(BigDecimal.ZERO) < 0 && saleQty.subtract(availableQty).compareTo(BigDecimal.ZERO) < 0) {

                // Shows the warehouse name, its available quantity and the sale unit name, asking
                // the user to enter a new quantity.
                NotificationUtil.showDefaultTipNotify("当前" + warehouse.getString("name") + "库存可用数量" + availableQty + unit.getString("name")
                        + ",请重新输入销售数量", view);
                // Extra lines are trimmed back to seq 1 before the loop stops, so no partly filled
                // split stays on the row.
                deliveryEntityList.removeIf(x -> DynamicObjectUtil.getInt(x, "seq") > 1);
                //库存不足置销售数量为 1
                model.setValue("saleqty", 1, index);
                break;

            }
            //判断可用数量小于 0
            if(availableQty.signum() < 0 ){
                NotificationUtil.showDefaultTipNotify("当前" + warehouse.getString("name") + "库存可用数量" + availableQty + unit.getString("name")
                        + ",请重新输入销售数量", view);
                deliveryEntityList.removeIf(x -> DynamicObjectUtil.getInt(x, "seq") > 1);
                //库存不足置销售数量为 1
                model.setValue("saleqty", 1, index);
                break;
            }
            // The location of the warehouse entry becomes the ERP stock position only when its id
            // is positive.
            if (warehouse.get("entryentity.location.id") != null && warehouse.getLong("entryentity.location.id") > 0) {
                DynamicObject deliveryPosition = BusinessDataServiceHelper.loadSingle(warehouse.get("entryentity.location.id"), "bd_location");
                delivery.set("erpstockpositionid", deliveryPosition);
            }
            // The channel warehouse returned by the service fills the delivering stock, again only
            // when its id is positive.
            if (jsonObject.getLong("channelwarehouseid") != null && jsonObject.getLong("channelwarehouseid") > 0) {
                DynamicObject deliveryStock = BusinessDataServiceHelper.loadSingle(jsonObject.getLong("channelwarehouseid"), "ococic_warehouse");
                delivery.set("deliverstockid", deliveryStock);
            }
            if (jsonObject.getLong("stockorgid") != null && jsonObject.getLong("stockorgid") > 0) {
                // The inventory org is loaded by the string form of stockorgid from the org
                // entity.
                DynamicObject inventoryOrg = BusinessDataServiceHelper.loadSingle(jsonObject.getString("stockorgid"), "bos_org");
                delivery.set("inventoryorgid", inventoryOrg);
            }
            // The ERP warehouse is loaded again as a full object, because the query above returned
            // only selected fields.
            delivery.set("erpstockid", BusinessDataServiceHelper.loadSingle(warehouseid, "bd_warehouse"));
            //库存可用数量
            delivery.set("deliversaleqty", jsonObject.getBigDecimal("availablebaseqty"));
            //退货可用数量
            delivery.set("deliveryavareturnqty", jsonObject.getBigDecimal("availablebaseqty"));
            //配送方式
            DynamicObject mode = BusinessDataServiceHelper.loadSingle(jsonObject.getLong("distributionmodeid"), "ocdbd_distributionmode");
            // Both deliversaleqty and deliveryavareturnqty above take the element's
            // availablebaseqty, while the remaining quantity below uses availableqty.
            delivery.set("deliverymode", mode);
            // Remaining quantity shrinks by each warehouse's availability: a sale of 10 with 6
            // available in the first warehouse leaves 4 for the next comparison.
            saleQty = saleQty.subtract(availableQty);
            // Advances to the next delivery line only after a warehouse was fully written.
            deliveryIndex++;
        }
        // Refreshes the delivery grid so the rewritten lines show on the form.
        view.updateView("salesorderdelivery");
    }


    /**
     * Decides the tip from the first reply element. A null or empty reply, or invstatus "2",
     * yields the shortage tip and resets the row's delivery lines. invstatus "3" yields the
     * sharing-rule tip. Any other status returns null, which callers read as passed.
     */
    private static String checkInventory(IDataModel model, DynamicObject goods, List<JSONObject> inventoryAvaliableList, int index) {
        DynamicObject goodsEntity = (DynamicObject) model.getDataEntity(true).getDynamicObjectCollection("goodsentryentity").get(index);
        DynamicObjectCollection deliveryEntityList = goodsEntity.getDynamicObjectCollection("salesorderdelivery");
        String goodName = goods.getString("name");
        String tip = null;
        if (inventoryAvaliableList != null && inventoryAvaliableList.size() != 0 && !(
                StringUtils.isNotEmpty(inventoryAvaliableList.get(0).getString("invstatus")) && "2".equals(inventoryAvaliableList.get(0).getString("invstatus")))) {
            // Inside the passing branch, only status "3" still produces a tip; any other non-"2"
            // status leaves tip null.
            if (StringUtils.isNotEmpty(inventoryAvaliableList.get(0).getString("invstatus")) && "3".equals(inventoryAvaliableList.get(0).getString("invstatus"))) {
                tip = "该商品" + goodName + "为配送，普通商品，请先维护库存共享规则";
            }
        } else {
            //校验未通过,提示预订
            tip = "该商品" + goodName + "门店库存不足，请选择预订、或查询中心仓是否有库存";
            // When delivery lines exist, the first is reset to quantity 1 with no stock, and every
            // line with seq above 1 is removed.
            if (deliveryEntityList.size() > 0) {
                //匹配失败,赋予第一行初始值,其他的删除
                resetDelivery((DynamicObject) deliveryEntityList.get(0));
                deliveryEntityList.removeIf(x -> DynamicObjectUtil.getInt(x, "seq") > 1);
            }
        }
        return tip;
    }

    /**
     * Resets a line to quantity 1 and clears its delivering stock, stock position, ERP stock and
     * ERP stock position; other fields, such as the delivery mode, stay as they were.
     */
    private static void resetDelivery(DynamicObject delivery) {
        delivery.set("deliversaleqty", 1);

        delivery.set("deliverstockid", null);
        delivery.set("stockpositionid", null);
        delivery.set("erpstockid", null);
        delivery.set("erpstockpositionid", null);
    }

    /**
     * 默认赋值配送明细, 即系统带出
     *
     * @param model
     * @param goods
     */
    public static void setDeliveryInfo(DynamicObject deliveryItem, IDataModel model, DynamicObject goods, int index) {
        // Fills one delivery line with defaults from row index and the header. This covers goods,
        // unit, brand, class, quantity 1, return quantities, flags, the row's distribution mode,
        // branch, waiting status, delivery warehouse and location, ERP position, barcode and
        // member consignee details. Goods-dependent fields are set only for non-null goods;
        // barcode and member fields are set independently.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject branch = DynamicObjectUtils.getDynamicObject(dataEntity, "salebranchid");
        DynamicObject member = DynamicObjectUtils.getDynamicObject(dataEntity, "member");
        DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        // Barcode, distribution mode, ERP stock position, class and brand are read from the goods
        // row at index, so that row must exist.
        DynamicObject barCode = DynamicObjectUtils.getDynamicObject(entryEntity.get(index), "barcode");
        //取最新的配送方式
        DynamicObject distributionMode = DynamicObjectUtils.getDynamicObject(entryEntity.get(index), "distributionmode");
        DynamicObject erpStockPosition = DynamicObjectUtils.getDynamicObject(entryEntity.get(index), "erpstockposition");
        //商品类目与品牌
        DynamicObject goodClass = DynamicObjectUtils.getDynamicObject(entryEntity.get(index), "goodsclass");
        DynamicObject brand = DynamicObjectUtils.getDynamicObject(entryEntity.get(index), "brand");
        if (goods != null) {
            DynamicObject unit = goods.getDynamicObject("saleunit");
            if (unit != null) {
                // The sale unit is copied only when the goods has one; otherwise the line keeps
                // whatever unit it had.
                deliveryItem.set("deliverunitid", unit);
            }
            // The new line starts with quantity 1, returned quantity 0 and returnable quantity 1,
            // before any stock check narrows it.
            deliveryItem.set("delivergoodsid", goods);
            //销售数量
            deliveryItem.set("deliversaleqty", 1);
            //商品品牌
            deliveryItem.set("brandid", brand);
            //类目
            deliveryItem.set("delivergoodsclass", goodClass);
            //退货数量
            deliveryItem.set("deliveryreturnqty", 0);
            //可退数量
            deliveryItem.set("deliveryavareturnqty", 1);
            //是否配送
            deliveryItem.set("deliverisdelivery", goods.getBoolean("isdelivery"));
            //默认配送方式
            deliveryItem.set("deliverymode", distributionMode);
            //是否安装
            deliveryItem.set("deliverisinstall", goods.getBoolean("isinstall"));
            //配送门店
            deliveryItem.set("deliverdeliverybranchid", branch);

            //配送状态
            DynamicObject deliveryStatus = BusinessDataServiceHelper.loadSingle(DeliveryStatus.SALE_WAIT_DELIVERY, "ococic_deliverstatus");
            deliveryItem.set("deliverystatus", deliveryStatus);
            //发货仓库(发货仓库 与配送门店一样,取客户端默认仓库,配送方式取商品配送方式)
            QFilter filter = F7Util.getStockIdFilter(branch);
            filter.and("isdelivery", "=", Boolean.TRUE);
            // Only the id is loaded, which is enough to set the reference on the line.
            DynamicObject stock = BusinessDataServiceHelper.loadSingle("ococic_warehouse", "id", filter.toArray());
            deliveryItem.set("deliverstockid", stock);
            //发货仓仓位
            if (stock != null) {
                QFilter stockPositionFilter = new QFilter("warehouseid", "=", stock.getLong("id"));
                // The location is the one found for this warehouse id in the channel location
                // entity.
                DynamicObject stockPosition = BusinessDataServiceHelper.loadSingle("ococic_location", "Id,warehouseid", stockPositionFilter.toArray());
                deliveryItem.set("stockpositionid", stockPosition);
            }

            //erp配送仓仓位
            if (erpStockPosition != null) {
                // The ERP position is copied only when the row has one, so an existing value on
                // the line is not cleared.
                deliveryItem.set("erpstockpositionid", erpStockPosition);
            }
        }
        if (barCode != null) {
            // The barcode is copied even when goods is null.
            deliveryItem.set("deliverbarcodeid", barCode);
        }

        if (member != null) {
            // The member name becomes the consignee, and the phone and address below come from the
            // same member and header.
            deliveryItem.set("consignee", member.getString("name"));
            String memberPhone = member.getString("telephone");
            // Only the part after the first hyphen is kept, so a value like "xx-123456" is stored
            // as "123456".
            if (memberPhone.contains("-")) {
                memberPhone = memberPhone.substring(memberPhone.indexOf('-') + 1);
            }
            deliveryItem.set("deliverphonenumber", memberPhone);
            // The customer address is turned into an empty string when unset, so the full address
            // can be joined safely.
            String address = CommonUtil.formatStringToEmpty(model.getValue("customeraddress"));
            String adminDivisionId =  DynamicObjectUtils.getString(dataEntity, "admindivisionid");
            // The division and address are stored, and the full address is rebuilt through the
            // shared address routine.
            upadateDeliveryAddress(deliveryItem, adminDivisionId, address);
        }
    }


    /**
     * @description: 更新配送明细地址相关字段
     * @param: deliveryItem
     * @param: adminDivisionId
     * @param: address
     * @return: void
     */
    public static void upadateDeliveryAddress(DynamicObject deliveryItem, String adminDivisionId, String address) {
        // Always stores the division id and the raw address. fulladdress is rebuilt only for a
        // non-blank division id other than "0": the division fullname without underscores,
        // followed by the address. For example, fullname "A_B" and address "No.5" give "ABNo.5". A
        // blank fullname clears fulladdress; a blank or "0" division leaves it untouched.
        deliveryItem.set("districtid", adminDivisionId);
        deliveryItem.set("address", address);
        if (StringUtils.isNotBlank(adminDivisionId) && !StringUtils.equals(adminDivisionId, "0")) {
            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingle(adminDivisionId, "bd_admindivision");
            String fullName = DynamicObjectUtils.getString(adminDivision, "fullname");
            String fullAddress = "";
            if (StringUtils.isNotBlank(fullName)) {
                fullAddress = fullName.replaceAll("_", "") + address;
            }
            // An empty join means no usable fullname, so the field is set to null rather than to
            // an empty string.
            if (fullAddress.length() > 0) {
                deliveryItem.set("fulladdress", fullAddress);
            } else {
                deliveryItem.set("fulladdress", null);
            }
        }
    }

    public static void setDefaultDeliveryInfoByGoods(IDataModel model, DynamicObject entryItem, DynamicObject goods) {
        // Copies row defaults from goods. The supplier is copied only for operation model "0",
        // then the install and delivery flags. Finally setDefaultOperationmodel picks the
        // distribution mode from these values.
        String operationModel = DynamicObjectUtils.getString(goods, "operationmodel");
        if (StringUtils.equals(operationModel, "0")) {
            DynamicObject supplier = DynamicObjectUtils.getDynamicObject(goods, "supplerid");
            entryItem.set("supplier", supplier);
        }
        //是否安装字段
        boolean isInstall = DynamicObjectUtils.getBoolean(goods, "isinstall");
        entryItem.set("isinstall", isInstall);
        //是否配送字段
        boolean isDelivery = DynamicObjectUtils.getBoolean(goods, "isdelivery");
        // The delivery flag read here is passed on, so the mode choice follows the goods and not a
        // value already on the row.
        entryItem.set("isdelivery", isDelivery);


        setDefaultOperationmodel(model, entryItem, goods, isDelivery);
    }

    /**
     * Picks a fixed distribution mode id from the pair of delivery flag and operation model,
     * covering four combinations of models "0" and "1", and loads it into the row. An empty model
     * counts as "1" and is also written back onto the passed goods object. Any other model leaves
     * the id at 0 and sets whatever that lookup loads.
     */
    private static void setDefaultOperationmodel(IDataModel model, DynamicObject entryItem, DynamicObject goods, boolean isdelivery) {
        //按是否配送与操作模式设置默认配送方式

        String operationModel = DynamicObjectUtils.getString(goods, "operationmodel");
        if (StringUtils.isEmpty(operationModel)) {
            // 操作模式为空时，则默认“库存”
            operationModel = "1";
            // The default is written onto goods too, so later reads of its operation model in the
            // same flow see "1".
            goods.set("operationmodel", "1");
        }
        DynamicObject branch = (DynamicObject) model.getValue("salebranchid");

        long modeId = 0;
        if (isdelivery && StringUtils.equals(operationModel, "0")) {
            // 是配送 + 经销商
            modeId = 926600963786061824L;
        } else if (isdelivery && StringUtils.equals(operationModel, "1")) {
            // 是配送 + 库存
            modeId = 926596971228197888L;
            // Only the delivery-plus-stock case also sets the row's stock to the branch default
            // delivery stock.
            entryItem.set("stockid", CommonUtils.getDefaultDeliveryStock(branch));
        } else if (!isdelivery && StringUtils.equals(operationModel, "0")) {
            // 不是配送 + 经销商
            modeId = 926601157210585088L;
        } else if (!isdelivery && StringUtils.equals(operationModel, "1")) {
            // 不是配送 + 库存
            modeId = 926601071999218688L;
        }

        // The mode is loaded by the chosen id and set on the row, even when the id stayed 0.
        DynamicObject mode = BusinessDataServiceHelper.loadSingle(modeId, "ocdbd_distributionmode");
        entryItem.set("distributionmode", mode);
    }

    /**
     * 初始化行数据默认配送方式
     */
    public static void setDefaultDeliveryInfo(IFormView view, DynamicObject entryItem, DynamicObject goods, int index) {
        //退单销售订单不处理
        DynamicObject billType = (DynamicObject) view.getModel().getValue("basebilltype");
        // Initializes row index. Return bills are skipped, then goods defaults are applied. Unless
        // the chosen mode is one of three listed ids, the branch default stock is matched. On a
        // match failure it shows the message, sets the quantity to 1 and leaves the delivery lines
        // unchanged. Otherwise the lines are replaced by one seq 1 line that setDeliveryInfo
        // fills.
        long billTypeId = DynamicObjectUtils.getPkValue(billType);
        if (billTypeId == BillTypeEnum.RETURN.getId()) {
            return;
        }
        setDefaultDeliveryInfoByGoods(view.getModel(), entryItem, goods);
        // The mode set by setDefaultDeliveryInfoByGoods is read back through the model at index.
        DynamicObject mode = (DynamicObject) view.getModel().getValue("distributionmode", index);
        Long modeId = DynamicObjectUtils.getPkValue(mode);
        //配送方式不属于以下几种时匹配渠道默认仓库
        if (mode != null && 926596971228197888L != modeId.longValue() && 926600838443594752L != modeId.longValue()
                && 926600138543594753L != modeId.longValue()) {
            // Modes outside the three listed ids need a branch stock match before a delivery line
            // may be created.
            String errorMsg = null;
            errorMsg = matchBranchDefaultStock(view, index);
            if (StringUtils.isNotEmpty(errorMsg)) {
                //客户实时库存不足，业务全部判断为库存不足
                NotificationUtil.showDefaultTipNotify(errorMsg, view);
                //销售数量置 1
                view.getModel().setValue("saleqty", 1, index);
                return;
            }
        }
        DynamicObjectCollection deliveryEntry = entryItem.getDynamicObjectCollection("salesorderdelivery");
        //直接增加一行系统带出
        deliveryEntry.clear();
        DynamicObject deliveryItem = deliveryEntry.addNew();
        // seq is set by hand to 1, because later code keeps or trims lines by their seq value.
        deliveryItem.set("seq", 1);
        setDeliveryInfo(deliveryItem, view.getModel(), goods, index);
        view.updateView("salesorderdelivery");
    }


    /**
     * @description: 渠道未选仓库,匹配默认单据
     * @param: view
     * @param: index
     * @return: java.lang.String
     */
    public static String matchBranchDefaultStock(IFormView view, int index) {
        // Finds the branch warehouse for row index: the isdelivery one when the row has no stock,
        // otherwise the row's own stock within the branch filter. It returns a message when the
        // warehouse, ERP stock org or ERP warehouse is missing. Otherwise it sets the stock,
        // position, inventory org, ERP stock and first ERP location, refreshes those cells and
        // returns null.
        IDataModel model = view.getModel();
        DynamicObject branch = (DynamicObject) model.getValue("salebranchid");
        DynamicObject stock = (DynamicObject) model.getValue("stockid", index);
        QFilter filter = F7Util.getStockIdFilter(branch);
        //未选仓库 匹配默认,选择了仓库,按当前仓库来处理

        if (stock == null) {
            // With no stock chosen, the branch warehouse flagged isdelivery is used.
            filter.and("isdelivery", "=", Boolean.TRUE);
        } else {
            // A chosen stock must still pass the branch filter; if it does not belong to the
            // branch, nothing is found and a message is returned.
            filter.and("id", "=", DynamicObjectUtil.getPkValue(stock));
        }
        DynamicObject branchStock = QueryServiceHelper.queryOne("ococic_warehouse",
                "id,erpstockorgid,erpwarehouseid", filter.toArray());

        // The three checks run in order, so only the first missing item is reported; each message
        // names the branch.
        if (branchStock == null) {
            return "渠道" + branch.getString("name") + "默认发货仓库不存在,请先维护渠道默认发货仓库";
        }

        if (StringUtils.isEmpty(branchStock.getString("erpstockorgid"))) {
            return "渠道" + branch.getString("name") + "默认erp库存组织不存在,请先维护渠道erp库存组织";
        }
        if (StringUtils.isEmpty(branchStock.getString("erpwarehouseid"))) {
            return "渠道" + branch.getString("name") + "默认erp仓库不存在,请先维护渠道erp仓库";
        }
        // The stock position comes from the matched warehouse and may be null, which the next
        // lines pass through as an empty value.
        DynamicObject stockPosition = CommonUtils.getStockPositionByStockId(branchStock);

        // Values are set by their string ids, and each cell is then refreshed so the form shows
        // the match.
        model.setValue("stockid", branchStock.getString("id"), index);
        model.setValue("stockposition", stockPosition != null ? stockPosition.getString("id") : stockPosition, index);
        model.setValue("inventoryorg", branchStock.getString("erpstockorgid"), index);
        model.setValue("erpstock", branchStock.getString("erpwarehouseid"), index);
        view.updateView("stockid", index);
        view.updateView("stockposition", index);
        view.updateView("inventoryorg", index);
        view.updateView("erpstock", index);

        // The ERP warehouse is loaded in full to reach its location entries.
        DynamicObject warehouse = BusinessDataServiceHelper.loadSingle(branchStock.getString("erpwarehouseid"), "bd_warehouse");
        //绑定erp配送仓仓位默认值 (取erp仓库的第一个仓位)

        if (warehouse.get("entryentity") != null && warehouse.getDynamicObjectCollection("entryentity").size() > 0) {
            // Only the location of the first warehouse entry is used as the default ERP stock
            // position.
            DynamicObject deliveryPosition = BusinessDataServiceHelper.loadSingle(
                    ((DynamicObject) warehouse.getDynamicObjectCollection("entryentity").get(0)).get("location.id")
                    , "bd_location");

            if (deliveryPosition != null) {
                model.setValue("erpstockposition", deliveryPosition, index);
                view.updateView("erpstockposition", index);
            }
        }
        return null;
    }


    /**
     * @description: 送货明细库存查询
     * @param: view
     * @param: rowIndex
     * @param: parentRowIndex
     * @return: void
     */
    public static void deliveryInventory(IFormView view, int rowIndex, int parentRowIndex) {
        // Runs inventory for delivery line rowIndex of goods row parentRowIndex. It returns early
        // when inventoryCheck reports the row as exempt. Otherwise it refreshes the line's full
        // address and hands over to SaleOrderDeliveryInventoryHelper.
        DynamicObject goods = (DynamicObject) view.getModel().getValue("delivergoodsid", rowIndex);
        // A true result means no stock check is needed for this row.
        boolean checkSuccess = inventoryCheck(view.getModel(), parentRowIndex);
        if (checkSuccess) {
            return;
        }
        // The address is merged first, so the full address is up to date before the delivery
        // inventory query runs.
        mergeWholeAddress(view, rowIndex, parentRowIndex);
        SaleOrderDeliveryInventoryHelper.saleOrderInventoryAvaiable(view, goods, parentRowIndex, rowIndex);
    }

    /**
     * 是否进行库存校验,包含了:预订单
     * 进行库存校验的放行值
     *
     * @param model
     * @return
     */
    private static boolean inventoryCheck(IDataModel model, int index) {
        // Returns true, meaning skip, when the header branch is empty, the row is booked or the
        // goods operation model is "0". Otherwise the result of CommonUtils.checkOrderType
        // decides.
        DynamicObject branch = (DynamicObject) model.getValue("salebranchid");
        // isbook is read as a Boolean and unboxed, so the row field must hold a value.
        boolean isBook = (Boolean) model.getValue("isbook", index);
        DynamicObject goods = (DynamicObject) model.getValue("goodsid", index);
        String operationModel = DynamicObjectUtils.getString(goods, "operationmodel");
        if (branch == null
                || isBook
                || StringUtils.equals(operationModel, "0")) {
            return true;
        }
        return CommonUtils.checkOrderType(model);
    }


    /**
     * 合并地址信息
     *
     * @param view
     * @param rowIndex
     */
    public static void mergeWholeAddress(IFormView view, int rowIndex, int parentRowIndex) {
        // Rebuilds the full address of one delivery line from its own division and address fields,
        // then refreshes that cell.
        DynamicObject goodsEntity = (DynamicObject) view.getModel().getDataEntity(true)
                .getDynamicObjectCollection("goodsentryentity").get(parentRowIndex);
        DynamicObjectCollection deliveryEntityList = DynamicObjectUtils.getDynamicObjectCollection(goodsEntity, "salesorderdelivery");
        DynamicObject deliveryItem = deliveryEntityList.get(rowIndex);
        String adminDivisionId = DynamicObjectUtils.getString(deliveryItem, "districtid");
        String address = deliveryItem.getString("address");
        upadateDeliveryAddress(deliveryItem, adminDivisionId, address);

        view.updateView("fulladdress", rowIndex);
    }

    /**
     * @param dataEntity
     * @description: 负卖校验与占用
     * @return: com.alibaba.fastjson.JSONObject
     */
    @SdkDeprecated
    public static JSONObject overSaleOccupancy(DynamicObject dataEntity) {
        // Builds one occupancy request per goods row that carries an over-sale policy and sends
        // them together to OverSalePolicyService. Store bills and change type "3" pass at once.
        // Empty entries fail unless notconfirm is set. A non-empty reply counts as failure, and
        // its errormsg values are joined after a prefix with the bill number.
        JSONObject overResult = new JSONObject();
        List<JSONObject> params = new ArrayList<>();
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        if (billTypeId == BillTypeEnum.STORE.getId()) {
            overResult.put("success", true);
            overResult.put("errormsg", "");
            return overResult;
        }
        // 易耗品无负卖政策
        String srcChangeType = DynamicObjectUtils.getString(dataEntity, "srcchangeitemtype");
        if (StringUtils.equals(srcChangeType, "3")) {
            overResult.put("success", true);
            overResult.put("errormsg", "");
            return overResult;
        }
        long billId = DynamicObjectUtils.getPkValue(dataEntity);
        String billNo = DynamicObjectUtils.getString(dataEntity, "billno");
        boolean notConfirm = DynamicObjectUtils.getBoolean(dataEntity, "notconfirm");

        DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        // With notconfirm set and no entries, the loop sends nothing and the method ends in
        // success.
        if (CollectionUtils.isEmpty(entryEntity) && !notConfirm) {
            overResult.put("success", false);
            overResult.put("errormsg", String.format("单号%s商品明细为空，请维护商品明细。", billNo));
            return overResult;
        }
        for (DynamicObject entryRow : entryEntity) {
            long overSalePolicyId = DynamicObjectUtils.getLong(entryRow, "oversalepolicyid");
            // Rows without a positive policy id are left out of the request.
            if (overSalePolicyId > 0) {
                JSONObject param = getOccupanyParam(billId, billNo, entryRow);
                params.add(param);
            }
        }

        // The service is called only when at least one row has a policy.
        if (!CollectionUtils.isEmpty(params)) {
            List<JSONObject> results = (List<JSONObject>) DispatchServiceHelper.
                    invokeBizService("occ", "ococic", "OverSalePolicyService", "occupancyOverSalePolicy", new Object[]{params});
            logger.info("负卖返参：" + JSONObject.toJSONString(results));
            // Any returned element is treated as a failure, so an empty reply means all rows were
            // occupied.
            if (!CollectionUtils.isEmpty(results)) {
                overResult.put("success", false);
                StringBuilder sbMsg = new StringBuilder();
                for (JSONObject result : results) {
                    sbMsg.append(result.getString("errormsg"));
                }
                // The bill-number prefix is inserted at the front after all messages are appended.
                sbMsg.insert(0, String.format("单号%s负卖占用失败，原因：", billNo));
                overResult.put("errormsg", sbMsg.toString());
                return overResult;
            }
        }
        overResult.put("success", true);
        overResult.put("errormsg", "");
        return overResult;
    }

    /**
     * @description: 负卖校验与占用参数
     * @param: billId
     * @param: billNo
     * @param: entryEntity
     * @return: com.alibaba.fastjson.JSONObject
     */
    public static JSONObject getOccupanyParam(long billId, String billNo, DynamicObject entryEntity) {
        // Maps one goods row to the service's field names. qty and baseqty are also sent as
        // actualqty and actualbaseqty, and the row seq goes in customerKey.
        JSONObject param = new JSONObject();
        param.put("billid", billId);
        param.put("billno", billNo);
        param.put("billentityid", "ocpos_saleorder");
        long entryId = DynamicObjectUtils.getPkValue(entryEntity);
        param.put("billentryid", entryId);
        long overSalePolicyId = DynamicObjectUtils.getLong(entryEntity, "oversalepolicyid");
        param.put("policyid", overSalePolicyId);
        long overSalePolicyEntryId = DynamicObjectUtils.getLong(entryEntity, "oversalepolicyentryid");
        param.put("policyentryid", overSalePolicyEntryId);
        long goodsId = DynamicObjectUtils.getPkValue(entryEntity, "goodsid");
        param.put("itemid", goodsId);
        long itemClassId = DynamicObjectUtils.getPkValue(entryEntity, "goodsclass");
        param.put("itemclass", itemClassId);
        long brandId = DynamicObjectUtils.getPkValue(entryEntity, "brand");
        param.put("brand", brandId);
        long materialId = DynamicObjectUtils.getPkValue(entryEntity, "materielid");
        param.put("materialid", materialId);
        long auxPtyId = DynamicObjectUtils.getPkValue(entryEntity, "auxattrid");
        param.put("auxptyid", auxPtyId);
        BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(entryEntity, "saleqty");
        param.put("qty", saleQty);
        long unitId = DynamicObjectUtils.getPkValue(entryEntity, "unit");
        param.put("unitid", unitId);
        BigDecimal baseUnitQty = DynamicObjectUtils.getBigDecimal(entryEntity, "baseunitqty");
        param.put("baseqty", baseUnitQty);
        long baseUnitId = DynamicObjectUtils.getPkValue(entryEntity, "baseunit");
        param.put("baseunitid", baseUnitId);
        param.put("actualqty", saleQty);
        param.put("actualbaseqty", baseUnitQty);
        int seq = DynamicObjectUtils.getInt(entryEntity, "seq");
        param.put("customerKey", seq);
        return param;
    }

    /**
     * @description: 负卖释放
     * @param: dataEntity
     * @return: com.alibaba.fastjson.JSONObject
     */
    public static JSONObject overSaleRelease(DynamicObject dataEntity) {
        // Releases over-sale occupancy for the bill. Store bills pass, and empty entries fail
        // unless notconfirm is set. The ids of rows with a policy, without duplicates, are mapped
        // under the bill id and sent to releaseOverSalePolicy. Any exception becomes a failure
        // whose message holds the full stack trace.
        JSONObject overResult = new JSONObject();
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        if (billTypeId == BillTypeEnum.STORE.getId()) {
            overResult.put("success", true);
            overResult.put("errormsg", "");
            return overResult;
        }

        long billId = DynamicObjectUtils.getPkValue(dataEntity);
        String billNo = DynamicObjectUtils.getString(dataEntity, "billno");
        boolean notConfirm = DynamicObjectUtils.getBoolean(dataEntity, "notconfirm");

        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities) && !notConfirm) {
            overResult.put("success", false);
            overResult.put("errormsg", String.format("单号%s商品明细为空，请维护商品明细。", billNo));
            return overResult;
        }
        // The map holds a single key, the bill id, so its initial capacity is 1.
        Map<Long, List<Long>> map = new HashMap<>(1);
        List<Long> billEntryIds = entryEntities.stream()
                .filter(p -> DynamicObjectUtils.getLong(p, "oversalepolicyid") > 0)
                .map(DynamicObjectUtils::getPkValue)
                .distinct()
                .collect(Collectors.toList());
        map.put(billId, billEntryIds);
        // The map always has the bill id key here, even with an empty id list, so the service is
        // called every time this point is reached.
        if (!CollectionUtils.isEmpty(map)) {
            try {
                DispatchServiceHelper.invokeBizService("occ", "ococic", "OverSalePolicyService",
                        "releaseOverSalePolicy", new Object[]{"ocpos_saleorder", map});
            } catch (Exception ex) {
                overResult.put("success", false);
                // The full stack trace, not just the message, goes into errormsg.
                overResult.put("errormsg", String.format("单号%s负卖释放失败，原因：%s", billNo, ExceptionUtils.getStackTrace(ex)));
                return overResult;
            }
        }
        overResult.put("success", true);
        overResult.put("errormsg", "");
        return overResult;
    }

    /**
     * 预留数量预留设置,参数,中心仓的出库都设置上
     * 根据行数据生成对应的参数,调用中台服务
     *
     * @param dataEntity
     * @return
     */
    @SdkDeprecated
    public static JSONObject reserveOccupancy(DynamicObject dataEntity) {
        // 1. 是否满足预留占用条件
        JSONObject releaseResult = new JSONObject();
        // Reserves stock for the saved order when isCallReleaseOccupancy allows it. It loads the
        // bill through the reserved view, sends it to ReserveService.reserveByBills, parses the
        // reply array and passes element 0 to handleServiceResult. Any message, empty reply or
        // exception gives success false with the bill number; a skipped call counts as success.
        if (!isCallReleaseOccupancy(dataEntity)) {
            releaseResult.put("success", true);
            releaseResult.put("errormsg", "");
            return releaseResult;
        }
        // 2. 调用中台预留占用服务
        String billNo = DynamicObjectUtils.getString(dataEntity, "billno");
        long billId = DynamicObjectUtils.getPkValue(dataEntity);
        try {
            // The bill is loaded from storage by id, so unsaved changes on dataEntity are not part
            // of the request.
            DynamicObject reservedEntity = BusinessDataServiceHelper.loadSingle(billId, "ocpos_saleorder_reserved");
            DynamicObjectCollection deliveryEntity = DynamicObjectUtils.getDynamicObjectCollection(reservedEntity, "salesorderdelivery");
            // Nothing is sent when the reserved view has no delivery lines.
            if (CollectionUtils.isEmpty(deliveryEntity)) {
                releaseResult.put("success", false);
                releaseResult.put("errormsg", "配送明细为空");
                return releaseResult;
            }
            String returnData = (String) DispatchServiceHelper
                    .invokeBizService("mpscmm", "mscommon", "ReserveService", "reserveByBills",
                            new Object[]{Collections.singletonList(reservedEntity)});
            logger.info(String.format("单号%s预留占用返参：%s", billNo, returnData));
            // 3. 处理预留占用返回结果
            JSONArray results = JSON.parseArray(returnData);
            if (CollectionUtils.isEmpty(results)) {
                releaseResult.put("success", false);
                releaseResult.put("errormsg", String.format("单号%s预留异常, 原因：results为空", billNo));
                return releaseResult;
            }
            JSONObject result = (JSONObject) results.get(0);
            if (ObjectUtils.isEmpty(result)) {
                releaseResult.put("success", false);
                releaseResult.put("errormsg", String.format("单号%s预留异常, 原因：results(0)为空", billNo));
                return releaseResult;
            }
            // 4. 更新预留结果
            String resultMsg = handleServiceResult(dataEntity, result);
            // A non-empty message from the handler becomes the failure reason; null means the
            // reservation was written back.
            if (StringUtils.isNotEmpty(resultMsg)) {
                releaseResult.put("success", false);
                releaseResult.put("errormsg", String.format("单号%s预留异常, 原因：%s", billNo, resultMsg));
                return releaseResult;
            }
        } catch (Exception ex) {
            // An exception anywhere above, including in the write-back, is reported with only its
            // message.
            releaseResult.put("success", false);
            releaseResult.put("errormsg", String.format("单号%s预留失败, 原因：%s。", billNo, ex.getMessage()));
            return releaseResult;
        }
        releaseResult.put("success", true);
        releaseResult.put("errormsg", "");
        return releaseResult;
    }

    /**
     * @param dataEntity
     * @description: 是否调用预留设置, 取决于系统参数
     * @return: boolean
     */
    public static boolean isCallReleaseOccupancy(DynamicObject dataEntity) {
        // Returns true only when all of these hold: the bill is not a store bill, the change type
        // is not "3", the system parameter enables reservation for the org and branch, and a
        // delivery line has a non-zero billid with deliveryisreserve false. The first such line
        // ends the scan.
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        if (billTypeId == BillTypeEnum.STORE.getId()) {
            return false;
        }
        // 易耗品无预留
        String srcChangeType = DynamicObjectUtils.getString(dataEntity, "srcchangeitemtype");
        if (StringUtils.equals(srcChangeType, "3")) {
            return false;
        }

        // 根据系统参数判定
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        // The org and branch pair decides the system parameter, so the same bill type can behave
        // differently per branch.
        if (!SystemParamUtil.getIsReserved(orgId, branchId)) {
            return false;
        }

        // 配送明细存在且没有被预留过
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return false;
        }
        for (DynamicObject entryEntity : entryEntities) {
            DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
            if (CollectionUtils.isEmpty(deliveryEntities)) {
                continue;
            }
            for (DynamicObject deliveryEntity : deliveryEntities) {
                long billId = DynamicObjectUtils.getLong(deliveryEntity, "billid");
                boolean isReserve = DynamicObjectUtils.getBoolean(deliveryEntity, "deliveryisreserve");
                // A zero billid is read as a line without a saved bill id, and such lines never
                // trigger a call.
                if (billId != 0 && !isReserve) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * @param dataEntity
     * @param result
     * @description: 处理中台预留返回结果
     * @return: java.lang.String
     */
    private static String handleServiceResult(DynamicObject dataEntity, JSONObject result) {
        //reserveResultType 预留结果
        //Success成功
        //PartSuccess部分成功
        //FullSuccess全部成功
        //Failed完全失败
        //PoolSuccess预留池成功
        //QuotaPartSuccess全额成功但占有配额部分成功
        //QuotaFailed全额成功但占有配额失败
        String resultMsg = null;
        // Maps reserveResultType to a message; a null return means success. Failed passes errorMsg
        // through when it already contains the failure phrase, otherwise it gives a generic hint.
        // PartSuccess gives a not-enough message. FullSuccess writes the result back. Every other
        // type, including Success and the others listed above, is reported as unknown.
        String resultType = result.getString("reserveResultType");
        String errorMsg = null;
        String tip = "预留失败";
        switch (resultType) {
            case "Failed":
                errorMsg = result.getString("errorMsg");
                logger.info(String.format("单号%s预留结果失败：%s", DynamicObjectUtils.getString(dataEntity, "billno"), errorMsg));
                // Service messages that already carry the failure phrase are kept as they are; any
                // other failure is replaced by a hint to check the reservation settings or on-hand
                // stock.
                if (errorMsg.contains(tip)) {
                    resultMsg = errorMsg;
                } else {
                    resultMsg = "请检查预留设置或即时库存。";
                }
                break;
            case "PartSuccess":
                resultMsg = "不足不预留。";
                break;
            case "FullSuccess":
                resultMsg = updateReserveInfo(dataEntity, result);
                break;
            default:
                resultMsg = String.format("reserveResultType未知结果：%s", resultType);
                break;
        }
        return resultMsg;
    }

    /**
     * @param dataEntity
     * @param result
     * @description: 更新预留数量
     * @return: java.lang.String
     */
    private static String updateReserveInfo(DynamicObject dataEntity, JSONObject result) {
        // Walks entryResultList, and any row that is not FullSuccess fails the whole write. A row
        // with one batch becomes a six-value SQL row: flag, lot, inv id, base qty, qty, entry id.
        // A row with several batches becomes one five-value row per batch, without the flag. Empty
        // lists or a missing invInfo return a message before anything is written.
        JSONArray entryResults = result.getJSONArray("entryResultList");
        if (CollectionUtils.isEmpty(entryResults)) {
            return "返回参数entryResultList为空。";
        }
        boolean isSuccess = true;
        List<Object[]> recordParams = new ArrayList<>();
        List<Object[]> recordsParams = new ArrayList<>();
        for (Object item : entryResults) {
            JSONObject entryResult = (JSONObject) item;
            String resultType = entryResult.getString("reserveResultType");
            // 中台描述:若当前行需要多条批次锁库结果, 则还需要判断是否全部满足 stdInvResultList 中所有预留结果都是FullSuccess
            if (!StringUtils.equals(resultType, "FullSuccess")) {
                isSuccess = false;
                break;
            }
            JSONArray invResults = entryResult.getJSONArray("stdInvResultList");
            if (CollectionUtils.isEmpty(invResults)) {
                return "返回参数stdInvResultList为空。";
            }
            // The entry id is the delivery line key: it is the SQL key for single batches and the
            // grouping key for split batches.
            long entryId = entryResult.getLongValue("entryId");
            int size = invResults.size();
            if (size == 1) {
                JSONObject invResult = (JSONObject) invResults.get(0);
                JSONObject invInfo = invResult.getJSONObject("invInfo");
                if(ObjectUtils.isEmpty(invInfo)) {
                    return "返回参数invInfo为空。";
                }
                // The value order must match the SQL placeholders in updateDataByRecord, from
                // fisreserve through FDetailId.
                List<Object> values = new ArrayList<>(6);
                values.add(true);
                values.add(invInfo.getString("lotnum"));
                values.add(invInfo.getLongValue("id"));
                values.add(invResult.getBigDecimal("baseQty"));
                values.add(invResult.getBigDecimal("qty"));
                values.add(entryId);
                recordParams.add(values.toArray());
            } else {
                for (Object subItem : invResults) {
                    JSONObject invResult = (JSONObject) subItem;
                    JSONObject invInfo = invResult.getJSONObject("invInfo");
                    if(ObjectUtils.isEmpty(invInfo)) {
                        return "返回参数invInfo为空。";
                    }
                    // Positions 0 to 4 are what updateDeliveryData and the grouping in
                    // updateDataByRecords read: lot, inv id, base qty, qty, entry id.
                    List<Object> values = new ArrayList<>(5);
                    values.add(invInfo.getString("lotnum"));
                    values.add(invInfo.getLongValue("id"));
                    values.add(invResult.getBigDecimal("baseQty"));
                    values.add(invResult.getBigDecimal("qty"));
                    values.add(entryId);
                    recordsParams.add(values.toArray());
                }
            }

        }
        // A row that is not FullSuccess discards every parameter collected so far, so nothing is
        // written.
        if (!isSuccess) {
            return "reserveResultType不等于FullSuccess";
        }
        StringBuilder sbMsg = new StringBuilder();
        if (!CollectionUtils.isEmpty(recordParams)) {
            sbMsg.append(updateDataByRecord(recordParams));
        }
        if (!CollectionUtils.isEmpty(recordsParams)) {
            sbMsg.append(updateDataByRecords(dataEntity, recordsParams));
        }
        // Both writers return an empty string on success, so a fully successful run returns null.
        return sbMsg.length() == 0 ? null : sbMsg.toString();
    }

    /**
     * @param params
     * @description: 1批次, 直接更新数据库
     * @return: java.lang.String
     */
    private static String updateDataByRecord(List<Object[]> params) {
        // Batch-updates delivery lines by FDetailId on the drp route inside a new transaction. On
        // failure it marks the transaction for rollback, logs the SQL and parameters, and returns
        // a message instead of throwing.
        String updateSql = "";
        try (TXHandle handle = TX.requiresNew()){
            try {
                updateSql = "update t_ocpos_saleorderdr set fisreserve = ?, flotnum = ?, finvid = ?, freservebaseqty = ?, freserveqty = ? where FDetailId = ?";
                // One statement runs per parameter row; each row carries the six values in
                // placeholder order.
                DB.executeBatch(new DBRoute("drp"), updateSql, params);
            } catch (Exception ex) {
                handle.markRollback();
                logger.info("预留占用，更新失败：" + ex.getMessage());
                logger.info("预留占用，更新sql：" + updateSql + ",参数集：" + JSON.toJSONString(params));
                return "更新失败：" + ex.getMessage();
            }
        }
       return "";

    }

    /**
     * @param
     * @description: 多批次, 按对象方式更新
     * @return: java.lang.String
     */
    private static String updateDataByRecords(DynamicObject dateEntity, List<Object[]> params) {
        // Groups batch rows by entry id, at position 4. For each delivery line with results, it
        // marks the line reserved and fills it from the first batch. Each further batch fills a
        // clone of that line. The clones are appended to the goods row and the whole bill is saved
        // in a new transaction, so three batches leave the original plus two clones. Errors mark
        // rollback and return a message.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dateEntity, "goodsentryentity");
                if (CollectionUtils.isEmpty(entryEntities)) {
                    return "";
                }
                // Entry ids are turned into longs so they match the primary keys read from the
                // delivery lines.
                Map<Long, List<Object[]>> data = params.stream().collect(Collectors.groupingBy(x -> CommonUtil.formatObejctToLong(x[4])));
                if (CollectionUtils.isEmpty(data)) {
                    return "";
                }
                for (DynamicObject entryEntity : entryEntities) {
                    DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
                    if (CollectionUtils.isEmpty(deliveryEntities)) {
                        continue;
                    }
                    DynamicObjectType deliveryType = deliveryEntities.getDynamicObjectType();
                    List<DynamicObject> deliveryData = new ArrayList<>();
                    for (DynamicObject deliveryEntity : deliveryEntities) {
                        long detailId = DynamicObjectUtils.getPkValue(deliveryEntity);
                        List<Object[]> values = data.get(detailId);
                        if (CollectionUtils.isEmpty(values)) {
                            continue;
                        }
                        // The first batch overwrites the existing line, so the line keeps its
                        // identity for the first lot.
                        Object[] value = values.get(0);
                        deliveryEntity.set("deliveryisreserve", true);
                        updateDeliveryData(deliveryEntity, value);
                        int size = values.size();
                        if (size == 1) {
                            continue;
                        }
                        for (int i = 1; i < size; i++) {
                            value = values.get(i);
                            // Clones are collected in a separate list and added after the inner
                            // loop, so the collection is not changed while it is being iterated.
                            DynamicObject deliveryItem = (DynamicObject) new CloneUtils(false, true).clone(deliveryType, deliveryEntity);
                            updateDeliveryData(deliveryItem, value);
                            deliveryData.add(deliveryItem);
                        }
                    }
                    if (!CollectionUtils.isEmpty(deliveryData)) {
                        deliveryEntities.addAll(deliveryData);
                    }
                }
                // Saving the bill persists both the updated lines and the added clones in the same
                // transaction.
                SaveServiceHelper.save(new DynamicObject[]{dateEntity});
            } catch (Exception ex) {
                handle.markRollback();
                logger.info("预留占用，更新（拆分）失败：" + ex.getMessage());
                return "预留占用，更新（拆分）失败：" + ex.getMessage();
            }
        }
        return "";
    }

    /**
     * Applies one batch row. The lot and inv id are set first. The base quantity goes to both the
     * reserve-base and base fields, and the quantity to the reserve, sale and returnable fields.
     * Aux and stock unit quantities are then derived from the base quantity.
     */
    private static void updateDeliveryData(DynamicObject deliveryEntity, Object[] value) {
        deliveryEntity.set("deliverylotnum", value[0]);
        deliveryEntity.set("invid", value[1]);
        deliveryEntity.set("deliveryreservebaseqty", value[2]);
        deliveryEntity.set("deliverybaseunitqty", value[2]);
        deliveryEntity.set("deliveryreserveqty", value[3]);
        deliveryEntity.set("deliversaleqty", value[3]);
        deliveryEntity.set("deliveryavareturnqty", value[3]);
        // ---  设置其它数量
        updateDeliveryOtherQuantities(deliveryEntity, CommonUtil.formatObjectToDecimal(value[2]));
    }

    /**
     * @param deliveryEntity
     * @param baseUnitQty
     * @description: 辅助、库存数量单位
     * @return: void
     */
    private static void updateDeliveryOtherQuantities(DynamicObject deliveryEntity, BigDecimal baseUnitQty) {
        // Converts the base quantity into the line's aux and stock units with UnitConvertHelper,
        // skipping any unit whose id is 0. A stock conversion of zero falls back to the base
        // quantity, so a base of 5 with a zero result stores 5.
        long materialId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverymaterial");
        long baseUnitId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverybaseunit");
        DynamicObject auxUnit = DynamicObjectUtils.getDynamicObject(deliveryEntity, "deliveryauxunit");
        long auxUnitId = DynamicObjectUtils.getPkValue(auxUnit);
        if (auxUnitId != 0) {
            BigDecimal auxUnitQty = UnitConvertHelper.calculateDestQty(
                    baseUnitQty, materialId, baseUnitId, auxUnitId);
            deliveryEntity.set("deliveryauxunitqty", auxUnitQty);
        }
        DynamicObject stockUnit = DynamicObjectUtils.getDynamicObject(deliveryEntity, "deliverystockunit");
        long stockUnitId = DynamicObjectUtils.getPkValue(stockUnit);
        if (stockUnitId != 0) {
            BigDecimal stockUnitQty = UnitConvertHelper.calculateDestQty(
                    baseUnitQty, materialId, baseUnitId, stockUnitId);
            if (stockUnitQty.compareTo(BigDecimal.ZERO) == 0) {
                stockUnitQty = baseUnitQty;
            }
            deliveryEntity.set("deliverystockunitqty", stockUnitQty);
        }
    }

    /**
     * @param dataEntity
     * @description: 预留数量释放
     * @return: com.alibaba.fastjson.JSONObject
     */
    @SdkDeprecated
    public static JSONObject reserveRemove(DynamicObject dataEntity) {
        // 1. 获取预留释放参数
        JSONObject releaseResult = new JSONObject();
        // Releases reservations. It collects a reset row for each reserved delivery line; with
        // none, it returns success without any call. Otherwise it calls
        // ReserveService.reserveRemove with the bill id and a null second argument, then resets
        // the lines by SQL. An exception from either step is logged and returned as failure.
        List<Object[]> params = new ArrayList<>();
        getReleaseParams(dataEntity, params);
        if (CollectionUtils.isEmpty(params)) {
            releaseResult.put("success", true);
            releaseResult.put("errormsg", "");
            return releaseResult;
        }
        // 2. 调用中台预留释放服务
        try {

            Object billId = dataEntity.getPkValue();
            // The service call comes before the local reset, so the lines keep their reserved
            // flags if the remote release throws.
            DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "ReserveService", "reserveRemove",
                    new Object[]{billId, null});

            // 3. 更新预留信息
            updateReserveInfo(params);
        } catch (Exception ex) {
            String billNo = DynamicObjectUtils.getString(dataEntity, "billno");
            logger.info(String.format("单号%s预留释放失败, 原因：%s。", billNo, ex.getMessage()));
            releaseResult.put("success", false);
            releaseResult.put("errormsg", String.format("单号%s预留释放失败, 原因：%s。", billNo, ex.getMessage()));
            return releaseResult;
        }
        releaseResult.put("success", true);
        releaseResult.put("errormsg", "");
        return releaseResult;
    }

    /**
     * @param dataEntity
     * @description: 1. 仅考虑已经执行过预留功能的配送明细 2. 根据预留标识及序列号判定
     * @return: void
     */
    private static void getReleaseParams(DynamicObject dataEntity, List<Object[]> params) {
        // Adds one five-value row for each delivery line with deliveryisreserve true. The values
        // are: flag false, zero base and reserve quantities, the lot number or an empty string,
        // and the line's primary key. The order matches the placeholders of the SQL in
        // updateReserveInfo(List).
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }
        for (DynamicObject entryEntity : entryEntities) {
            DynamicObject materialInv = DynamicObjectUtils.getDynamicObject(entryEntity, "materialinv");
            // The serial setting of the row's material inventory decides whether the lot number is
            // kept or blanked for all of that row's lines.
            boolean isSerial = DynamicObjectUtils.getBoolean(materialInv, "enableserial");
            DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
            if (CollectionUtils.isEmpty(deliveryEntities)) {
                continue;
            }
            for (DynamicObject deliveryEntity : deliveryEntities) {
                // Lines never reserved are skipped, so only previously reserved lines are reset.
                boolean isReserve = DynamicObjectUtils.getBoolean(deliveryEntity, "deliveryisreserve");
                if (!isReserve) {
                    continue;
                }
                List<Object> values = new ArrayList<Object>(0);
                values.add(false);
                values.add(BigDecimal.ZERO);
                values.add(BigDecimal.ZERO);
                if (isSerial) {
                    values.add(DynamicObjectUtils.getString(deliveryEntity, "deliverylotnum"));
                } else {
                    values.add("");
                }
                values.add(deliveryEntity.getPkValue());
                params.add(values.toArray());
            }
        }
    }

    /**
     * @param params
     * @description: 根据条件 批量更新
     * @return: void
     */
    private static void updateReserveInfo(List<Object[]> params) {
        // Resets the lines by FDetailId in a new transaction on the drp route. The value order is:
        // fisreserve, freservebaseqty, freserveqty, flotnum, FDetailId. Unlike the write paths
        // above, it rethrows after marking rollback, so the catch in reserveRemove turns the error
        // into a failure result.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                String updateSql = "update t_ocpos_saleorderdr set fisreserve = ?, freservebaseqty = ?, " +
                        "freserveqty = ?, flotnum = ? where FDetailId = ?";
                DB.executeBatch(new DBRoute("drp"), updateSql, params);
            } catch (Throwable ex) {
                handle.markRollback();
                // Rethrowing hands the error to reserveRemove, which turns it into a failed result
                // object.
                throw ex;
            }
        }
    }
}
