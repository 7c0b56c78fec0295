/*
 * Builds, saves and changes retail sale orders, and the return and exchange bills pushed from
 * them, through the BOS business-data, query and save services. addSaleOrder fills one new order
 * entity in a fixed order: header, goods lines with delivery sub-rows and gift lines, promotion
 * rows, then settlement totals. It then saves the order, occupies and reserves stock, and saves
 * again. The other public methods load an existing bill by id, test its status letters, and then
 * push a follow-up bill, run an unsubmit operation, or set orderstatus to "Q" and update. Query
 * helpers build QFilter chains for member order lists and for the chain from order to outbound
 * bill. Bad parameters throw KDBizException, while business refusals come back as a map or
 * JSONObject with "success" and "error" keys.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.PromotionEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.commonhelper.CurrencyHelper;
import kd.occ.ocpos.business.promotion.OlstorePromotionHelper;
import kd.occ.ocpos.business.push.AutoPushHelper;
import kd.occ.ocpos.common.entity.InvoiceInfoEntity;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.enums.CloseStatusEnum;
import kd.occ.ocpos.common.enums.OrderStatusEnum;
import kd.occ.ocpos.common.enums.ReceiveTypeEnum;
import kd.occ.ocpos.common.enums.ReturnOrderStatusEnum;
import kd.occ.ocpos.common.enums.SaleStatusEnum;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 零售订单服务层
 */
@SdkDeprecated
public class SaleOrderDBHelper {
    /**
     * 排序字段
     */
    private static final String KEY_ORDER = "id desc";

    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(SaleOrderDBHelper.class);

    /***
     * 销售下单
     * @param dataMap
     * @return
     */
    public static Map<String, Object> addSaleOrder(Map<String, Object> dataMap) {
        // sqs_start_time is reset after each timing log, so each "下单耗时统计" line reports only the
        // time since the previous checkpoint: building, first save, oversale occupancy,
        // reservation, and the final update.
        long sqs_start_time = System.currentTimeMillis();
        // 返回值
        Map<String, Object> resultMap = new HashMap<>(10);
        // Org and branch ids are converted with CommonUtil.formatObejctToLong. The pair keys every
        // system-parameter lookup below: default saler, default stock type, default customer,
        // currency table and the bill-number rule.
        long saleOrgId = CommonUtil.formatObejctToLong(dataMap.get("orgid"));
        long branchId = CommonUtil.formatObejctToLong(dataMap.get("salebranchid"));
        // 销售员
        long salerId = CommonUtil.formatObejctToLong(dataMap.get("saler"));
        // A saler of 0 means none was supplied, so the branch's online-store default saler is
        // used. The resulting id becomes the header saler, creator, modifier and auditor, and the
        // saler of every goods line.
        if (salerId == 0) {
            salerId = SystemParamUtil.getOnlineStoreDefaultSaler(saleOrgId, branchId);
        }
        // 新建零售单对象
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");
        // Order matters here. setPromoteInfo walks goodsentryentity to build promotiongoodseq, so
        // the goods and gift lines must exist before it runs. setSettleInfo runs after
        // setBillHeader and overwrites the raw sumamount, sumdiscount and sumbalamount values with
        // BigDecimal values.
        setBillHeader(dataEntity, dataMap, saleOrgId, branchId, salerId);
        // 商品明细
        setGoodsEntry(dataEntity, dataMap, saleOrgId, branchId, salerId);
        // 促销
        setPromoteInfo(dataMap, dataEntity);
        // 结算信息
        setSettleInfo(dataMap, dataEntity);

        // 补充网店满减判断
        OlstorePromotionHelper.fillOlstorePromotion(dataEntity);
        // This first checkpoint covers building the whole entity, including the online-store
        // full-reduction fill done just above.
        log.info("下单耗时统计1 " + (System.currentTimeMillis() - sqs_start_time) + " 毫秒。");
        sqs_start_time = System.currentTimeMillis();
        // 保存
        Object[] objectIds = SaveServiceHelper.save(new DynamicObject[] {dataEntity});
        log.info("下单耗时统计2 " + (System.currentTimeMillis() - sqs_start_time) + " 毫秒。");
        sqs_start_time = System.currentTimeMillis();
        // Save returns the new primary keys. A null or empty array counts as a failed save, and
        // then no stock step, status change or creator change is attempted.
        if (objectIds != null && objectIds.length > 0) {
            resultMap.put("success", Boolean.TRUE);
            // Exactly one entity was saved, so objectIds[0] is its id. The in-memory entity is
            // also returned under billOrder, with the bill number that setBillHeader took from the
            // code rule.
            resultMap.put("billId", objectIds[0]);
            resultMap.put("billNo", dataEntity.getString("billno"));
            resultMap.put("billOrder", dataEntity);
            resultMap.put("createTime", TimeServiceHelper.now());
            // Runs only after the first save succeeds. The update that follows persists whatever
            // setDeliveryBillId changes before any stock call is made.
            SaleOrderDeliveryInfoHelper.setDeliveryBillId(dataEntity, "ocpos_saleorder");
            SaveServiceHelper.update(dataEntity);
            // 占用+预留锁库存
            JSONObject overResult = SaleOrderInventoryHelper.overSaleOccupancy(dataEntity);
            log.info("下单耗时统计3  " + (System.currentTimeMillis() - sqs_start_time) + " 毫秒。");
            sqs_start_time = System.currentTimeMillis();
            if (!overResult.getBooleanValue("success")) {
                resultMap.put("success", Boolean.FALSE);
                resultMap.put("error", overResult.getString("errormsg"));
                dataEntity.set("orderstatus", "Q");
            } else {
                // The returned JSON is read the same way as the occupancy result: a false success
                // flag carries its reason in errormsg.
                JSONObject releaseResult = SaleOrderInventoryHelper.reserveOccupancy(dataEntity);
                if (!releaseResult.getBooleanValue("success")) {
                    resultMap.put("success", Boolean.FALSE);
                    resultMap.put("error", releaseResult.getString("errormsg"));
                    dataEntity.set("orderstatus", "Q");
                } else {
                    // billstatus leaves the draft value set by setBillHeader only when both stock
                    // stages succeed. After a failure it stays draft and orderstatus is "Q".
                    dataEntity.set("billstatus", "B");
                }
                log.info("下单耗时统计4  " + (System.currentTimeMillis() - sqs_start_time) + " 毫秒。");
                sqs_start_time = System.currentTimeMillis();
            }
            // 创建人改为销售员对应的系统用户
            long sysUserId = getSysUserByOperator(salerId);
            dataEntity.set("creator", sysUserId);
            dataEntity.set("creator_id", sysUserId);
            SaveServiceHelper.update(dataEntity);
        } else {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("error", "数据保存失败。");
        }
        log.info("下单耗时统计5 " + (System.currentTimeMillis() - sqs_start_time) + " 毫秒。");
        return resultMap;
    }

    private static long getSysUserByOperator(long operator) {
        // Only the sysuser field of the ocdbd_channeluser row whose id equals the saler id is
        // read.
        QFilter userFilter = new QFilter("id", "=", operator);
        DynamicObject channelUserInfo = QueryServiceHelper.queryOne("ocdbd_channeluser", "sysuser", new QFilter[] {userFilter});
        return DynamicObjectUtil.getLong(channelUserInfo, "sysuser");
    }

    private static void setSettleInfo(Map<String, Object> dataMap, DynamicObject dataEntity) {
        // Each amount goes through CommonUtil.formatObjectToDecimal, so the header ends up with
        // decimal values whatever type dataMap held.
        BigDecimal sumAmount = CommonUtil.formatObjectToDecimal(dataMap.get("sumamount"));
        dataEntity.set("sumamount", sumAmount);
        BigDecimal sumDiscount = CommonUtil.formatObjectToDecimal(dataMap.get("sumdiscount"));
        dataEntity.set("sumdiscount", sumDiscount);
        BigDecimal sumBalAmount = CommonUtil.formatObjectToDecimal(dataMap.get("sumbalamount"));
        dataEntity.set("sumbalamount", sumBalAmount);
        // Paid and deposit amounts start at zero. paySaleOrder later sets totalrealamount to the
        // sum of its settlement rows.
        dataEntity.set("totalrealamount", BigDecimal.ZERO);
        dataEntity.set("depositamount", BigDecimal.ZERO);
        // receivableamount is read from the same sumbalamount key, so the two header fields always
        // start equal.
        BigDecimal receivableAmount = CommonUtil.formatObjectToDecimal(dataMap.get("sumbalamount"));
        dataEntity.set("receivableamount", receivableAmount);
        dataEntity.set("endpayamount", BigDecimal.ZERO);
        dataEntity.set("depositpayamount", BigDecimal.ZERO);
        // The ticket number is stored as a long id in payticketinfo.
        dataEntity.set("payticketinfo", CommonUtil.formatObejctToLong(dataMap.get("ticketnumber")));
    }

    private static void setGoodsEntry(DynamicObject dataEntity, Map<String, Object> dataMap, long saleOrgId, long branchId, long salerId) {
        // 默认库存类型
        Object deliveryStockType = SystemParamUtil.getSaleOrderDefInvType(saleOrgId, branchId);
        if (deliveryStockType == null) {
            throw new KDBizException("请配置默认库存类型");
        }
        // 默认仓库
        DynamicObject warehouse = SaleOrderReturnRuleHelper.getDefaultWarehouse(branchId);
        // 商品明细
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
        // itemList is cast without checks. A missing list makes the for loop throw, and an empty
        // list adds no lines.
        List<Map<String, Object>> itemList = (List)dataMap.get("itemList");
        // Every delivery row starts with the SALE_WAIT_DELIVERY status and the fixed stock-status
        // id in invStatusId. The same stock-status id is also set as the goods line's
        // channelstockstatusid.
        long deliveryStatusId = DeliveryStatus.SALE_WAIT_DELIVERY;
        long invStatusId = 691928582720825344L;
        // index is the seq of the next paid line, and gift lines take the numbers right after
        // their parent. For example, item 1 with two gifts gets seq 1, its gifts get 2 and 3, and
        // the next item gets 4.
        int index = 1;
        for (Map<String, Object> item : itemList) {
            DynamicObject goodsEntry = entryEntity.addNew();
            // 物料
            Object materialId = item.get("materielid");
            // goodsinfo is used without a null check. It must carry material.taxrate and
            // enableserial for every item.
            DynamicObject goodsInfo = (DynamicObject)item.get("goodsinfo");
            Object invTypeId = item.get("invtypeid");
            // A line without its own stock type falls back to the branch default. The chosen value
            // is used both for channelstocktypeid and for each delivery row's deliverystocktype.
            if (invTypeId == null) {
                invTypeId = deliveryStockType;
            }
            Object barcode = item.get("barcode");
            Object goodsId = item.get("goodsid");
            Object invOrgId = item.get("stockOrgId");
            Object warehouseId = item.get("warehouseId");
            Object unitId = item.get("unit");
            Object baseUnitId = item.get("baseunit");
            goodsEntry.set("goodsid", goodsId);
            goodsEntry.set("materielid", materialId);
            Object deliverGoodsClassId = item.get("delivergoodsclass");
            goodsEntry.set("operationmodel", item.get("operationmodel"));
            goodsEntry.set("barcode", barcode);
            goodsEntry.set("taxrateid", goodsInfo.get("material.taxrate"));
            goodsEntry.set("auxattrid", item.get("auxattrid"));
            goodsEntry.set("channelstockstatusid", invStatusId);
            goodsEntry.set("brand", item.get("brand"));
            // qty, retailprice and discountprice are parsed from toString into BigDecimal. A
            // missing key throws NullPointerException and a non-numeric value throws
            // NumberFormatException, ending the build.
            BigDecimal qty = new BigDecimal(item.get("qty").toString());
            BigDecimal retailPrice = new BigDecimal(item.get("retailprice").toString());
            BigDecimal discountPrice = new BigDecimal(item.get("discountprice").toString());
            goodsEntry.set("seq", index);
            goodsEntry.set("goodssaler", salerId);
            goodsEntry.set("baseunit", baseUnitId);
            goodsEntry.set("unit", unitId);
            // The stock unit equals the sale unit, and the base, sale and stock quantities all get
            // the same qty, so no unit conversion is done. mustretqty starts at the full qty, and
            // checkReturnRule rejects a line once it is no longer positive.
            goodsEntry.set("stockunit", unitId);
            goodsEntry.set("baseunitqty", qty);
            goodsEntry.set("saleqty", qty);
            goodsEntry.set("stockunitqty", qty);
            goodsEntry.set("mustretqty", qty);
            goodsEntry.set("retailprice", retailPrice);
            goodsEntry.set("discountprice", discountPrice);
            // The line amount is discountprice times qty, rounded half-up to 2 decimals. For
            // example, 19.995 × 3 = 59.985 becomes 59.99. The same value is used for realamount
            // and linereceivableamount.
            BigDecimal balamount = discountPrice.multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP);
            goodsEntry.set("balamount", balamount);
            goodsEntry.set("realprice", discountPrice);
            goodsEntry.set("realamount", balamount);
            goodsEntry.set("linereceivableamount", balamount);
            goodsEntry.set("goodsclass", deliverGoodsClassId);
            goodsEntry.set("discountrate", item.get("discountrate"));
            Object isNegativeSell = item.get("isnegativesell");
            goodsEntry.set("isnegativesell", isNegativeSell);
            goodsEntry.set("oversalepolicyid", item.get("oversalepolicyid"));
            goodsEntry.set("oversalepolicyentryid", item.get("oversalepolicyentryid"));
            goodsEntry.set("ispresent", item.get("ispresent"));
            goodsEntry.set("channelstocktypeid", invTypeId);
            // The self-pickup flag is read once per item. It picks the delivery mode and sets
            // isselfpickup and deliverisdelivery, which are always opposite to each other.
            boolean isSelfPickUp = CommonUtil.formatObjectToBoolean(item.get("isselfpickup"));
            // 订单开启序列号
            if (goodsInfo.getBoolean("enableserial")) {
                for (int i = 0; i < qty.intValue(); i++) {
                    DynamicObjectCollection deliveryEntity = goodsEntry.getDynamicObjectCollection("salesorderdelivery");
                    DynamicObject deliveryEntry = deliveryEntity.addNew();
                    deliveryEntry.set("delivergoodsid", goodsId);
                    deliveryEntry.set("deliverymaterial", materialId);
                    deliveryEntry.set("deliverbarcodeid", barcode);
                    deliveryEntry.set("deliverunitid", unitId);
                    deliveryEntry.set("deliversaleqty", 1);
                    deliveryEntry.set("deliverystockunit", unitId);
                    deliveryEntry.set("deliverystockunitqty", 1);
                    deliveryEntry.set("deliverybaseunit", baseUnitId);
                    deliveryEntry.set("deliverybaseunitqty", 1);
                    deliveryEntry.set("brandid", item.get("brand"));
                    deliveryEntry.set("deliveryavareturnqty", 1);
                    deliveryEntry.set("deliverstockid", warehouse);
                    deliveryEntry.set("districtid", dataMap.get("districtid"));
                    deliveryEntry.set("address", item.get("fulladdress"));
                    deliveryEntry.set("delivergoodsclass", deliverGoodsClassId);
                    deliveryEntry.set("inventoryorgid", invOrgId);
                    deliveryEntry.set("erpstockid", warehouseId);
                    deliveryEntry.set("deliverystockstatus", invStatusId);
                    // Keeper and owner are both typed as bos_org and point at the item's stock
                    // org.
                    deliveryEntry.set("deliverykeepertype", "bos_org");
                    deliveryEntry.set("deliverykeeper", invOrgId);
                    deliveryEntry.set("deliveryownertype", "bos_org");
                    deliveryEntry.set("deliveryowner", invOrgId);
                    deliveryEntry.set("consignee", item.get("consignee"));
                    deliveryEntry.set("deliverphonenumber", item.get("deliverphonenumber"));
                    deliveryEntry.set("deliverystatus", deliveryStatusId);
                    deliveryEntry.set("fulladdress", item.get("fulladdress"));
                    deliveryEntry.set("deliverdeliverybranchid", branchId);
                    deliveryEntry.set("isselfpickup", Boolean.valueOf(isSelfPickUp));
                    deliveryEntry.set("deliverisdelivery", Boolean.valueOf(!isSelfPickUp));
                    deliveryEntry.set("deliveryisnegativesell", isNegativeSell);

                    // 配送方式
                    if (isSelfPickUp) {
                        deliveryEntry.set("deliverymode", Long.valueOf(926601071999218688L));
                    } else {
                        deliveryEntry.set("deliverymode", item.get("distributionModeId"));
                    }
                    // 自提时间
                    Object selfPickTime = item.get("selfpickuptime");
                    if (selfPickTime != null) {
                        deliveryEntry.set("selfpickuptime", selfPickTime);
                    }
                    // 预约安装时间
                    Object installTime = item.get("deliverinstalltime");
                    if (installTime != null) {
                        deliveryEntry.set("deliverinstalltime", installTime);
                    }
                    // 预约交货时间
                    Object deliveryTime = item.get("deliverdeliverytime");
                    if (deliveryTime != null) {
                        deliveryEntry.set("deliverdeliverytime", deliveryTime);
                    }
                    deliveryEntry.set("deliverystocktype", invTypeId);
                }
            } else {
                // 细单
                DynamicObjectCollection deliveryEntity = goodsEntry.getDynamicObjectCollection("salesorderdelivery");
                DynamicObject deliveryEntry = deliveryEntity.addNew();
                deliveryEntry.set("delivergoodsid", goodsId);
                deliveryEntry.set("deliverymaterial", materialId);
                deliveryEntry.set("deliverbarcodeid", barcode);
                deliveryEntry.set("deliverunitid", unitId);
                deliveryEntry.set("deliversaleqty", qty);
                deliveryEntry.set("deliverystockunit", unitId);
                deliveryEntry.set("deliverystockunitqty", qty);
                deliveryEntry.set("deliverybaseunit", baseUnitId);
                deliveryEntry.set("deliverybaseunitqty", qty);
                deliveryEntry.set("brandid", item.get("brand"));
                deliveryEntry.set("deliveryavareturnqty", qty);
                deliveryEntry.set("deliverstockid", warehouse);
                deliveryEntry.set("districtid", dataMap.get("districtid"));
                deliveryEntry.set("address", item.get("fulladdress"));
                deliveryEntry.set("delivergoodsclass", deliverGoodsClassId);
                deliveryEntry.set("inventoryorgid", invOrgId);
                deliveryEntry.set("erpstockid", warehouseId);
                deliveryEntry.set("deliverystockstatus", invStatusId);
                deliveryEntry.set("deliverykeepertype", "bos_org");
                deliveryEntry.set("deliverykeeper", invOrgId);
                deliveryEntry.set("deliveryownertype", "bos_org");
                deliveryEntry.set("deliveryowner", invOrgId);
                deliveryEntry.set("consignee", item.get("consignee"));
                deliveryEntry.set("deliverphonenumber", item.get("deliverphonenumber"));
                deliveryEntry.set("deliverystatus", deliveryStatusId);
                deliveryEntry.set("fulladdress", item.get("fulladdress"));
                deliveryEntry.set("deliverdeliverybranchid", branchId);
                deliveryEntry.set("isselfpickup", Boolean.valueOf(isSelfPickUp));
                deliveryEntry.set("deliverisdelivery", Boolean.valueOf(!isSelfPickUp));
                deliveryEntry.set("deliveryisnegativesell", isNegativeSell);
                // Same delivery-mode rule as the serial branch: the fixed pickup mode for
                // self-pickup, otherwise the item's distributionModeId.
                if (isSelfPickUp) {
                    deliveryEntry.set("deliverymode", Long.valueOf(926601071999218688L));
                } else {
                    deliveryEntry.set("deliverymode", item.get("distributionModeId"));
                }
                // 自提时间
                Object selfPickTime = item.get("selfpickuptime");
                if (selfPickTime != null) {
                    deliveryEntry.set("selfpickuptime", selfPickTime);
                }
                // 预约安装时间
                Object installTime = item.get("deliverinstalltime");
                if (installTime != null) {
                    deliveryEntry.set("deliverinstalltime", installTime);
                }
                // 预约交货时间
                Object deliveryTime = item.get("deliverdeliverytime");
                if (deliveryTime != null) {
                    deliveryEntry.set("deliverdeliverytime", deliveryTime);
                }
                deliveryEntry.set("deliverystocktype", invTypeId);
            }
            // 客户信息
            dataEntity.set("customername", item.get("consignee"));
            dataEntity.set("customerphone", item.get("deliverphonenumber"));
            dataEntity.set("customeraddress", item.get("fulladdress"));
            // 行政区域
            dataEntity.set("admindivisionid", dataMap.get("districtid"));
            // 存在赠品明细
            if (item.get("giftList") != null) {
                addGiftEntry((List)item.get("giftList"), goodsEntry, index);
                // 将赠品也需要在下单明细 添加行
                addGiftToSaleOrder((List)item.get("giftList"), entryEntity, goodsEntry);
                index += ((List)item.get("giftList")).size();
            }
            index++;
        }
    }

    private static void addGiftToSaleOrder(List<? extends Map<String, Object>> giftList, DynamicObjectCollection entryEntity, DynamicObject goodsEntry) {
        for (Map<String, Object> giftMap : giftList) {
            // The gift line is appended after its parent, and its seq is the collection size after
            // adding. This matches the index arithmetic in setGoodsEntry, as long as lines are
            // only ever appended.
            DynamicObject newDyo = entryEntity.addNew();
            Object goodsId = giftMap.get("itemid");
            newDyo.set("goodsid", goodsId);
            // Gift lines set only saleqty. Base and stock quantities, prices and amounts are left
            // at their defaults, so gifts add nothing to the line amounts.
            long materialId = CommonUtil.formatObejctToLong(giftMap.get("materialid"));
            DynamicObject goodsInfo = (DynamicObject)giftMap.get("goodsinfo");
            newDyo.set("materielid", Long.valueOf(materialId));
            Object barcodeId = giftMap.get("barcode");
            newDyo.set("barcode", barcodeId);
            newDyo.set("seq", Integer.valueOf(entryEntity.size()));
            newDyo.set("taxrateid", goodsInfo.get("material.taxrate"));
            Object unit = giftMap.get("unitid");
            newDyo.set("unit", unit);
            // The ispresent flag makes setPromoteInfo skip this line when listing promotion goods
            // seq numbers.
            newDyo.set("ispresent", Boolean.valueOf(true));
            BigDecimal qty = CommonUtil.formatObjectToDecimal(giftMap.get("qty"));
            newDyo.set("saleqty", qty);
            // The gift gets one delivery row per delivery row of its parent, each with the full
            // gift qty. A serial-numbered parent with qty 3 therefore gives a gift with qty 1
            // three rows of quantity 1.
            DynamicObjectCollection salesOrderDelivery = goodsEntry.getDynamicObjectCollection("salesorderdelivery");
            for (DynamicObject salesOrderDeliveryRow : salesOrderDelivery) {
                DynamicObjectCollection newDyoDynamicObjectCollection = newDyo.getDynamicObjectCollection("salesorderdelivery");
                DynamicObject newDyoDynamicObject = newDyoDynamicObjectCollection.addNew();
                newDyoDynamicObject.set("delivergoodsid", goodsId);
                newDyoDynamicObject.set("deliverymaterial", Long.valueOf(materialId));
                newDyoDynamicObject.set("deliverbarcodeid", barcodeId);
                newDyoDynamicObject.set("deliverunitid", unit);
                newDyoDynamicObject.set("deliversaleqty", qty);
                newDyoDynamicObject.set("deliverystockunit", unit);
                newDyoDynamicObject.set("deliverystockunitqty", qty);
                // The gift's unitid is used as sale, stock and base unit alike.
                newDyoDynamicObject.set("deliverybaseunit", unit);
                newDyoDynamicObject.set("deliverybaseunitqty", qty);
                newDyoDynamicObject.set("deliveryavareturnqty", qty);
                // Location, keeper, owner, status, pickup, mode and time fields are copied from
                // the parent's row, so the gift follows its parent's shipping.
                newDyoDynamicObject.set("deliverstockid", salesOrderDeliveryRow.get("deliverstockid"));
                newDyoDynamicObject.set("districtid", salesOrderDeliveryRow.get("districtid"));
                newDyoDynamicObject.set("address", salesOrderDeliveryRow.get("address"));
                newDyoDynamicObject.set("inventoryorgid", salesOrderDeliveryRow.get("inventoryorgid"));
                newDyoDynamicObject.set("erpstockid", salesOrderDeliveryRow.get("erpstockid"));
                newDyoDynamicObject.set("deliverystockstatus", salesOrderDeliveryRow.get("deliverystockstatus"));
                newDyoDynamicObject.set("deliverykeepertype", "bos_org");
                newDyoDynamicObject.set("deliverykeeper", salesOrderDeliveryRow.get("deliverykeeper"));
                newDyoDynamicObject.set("deliveryownertype", "bos_org");
                newDyoDynamicObject.set("deliveryowner", salesOrderDeliveryRow.get("deliveryowner"));
                newDyoDynamicObject.set("consignee", salesOrderDeliveryRow.get("consignee"));
                newDyoDynamicObject.set("deliverphonenumber", salesOrderDeliveryRow.get("deliverphonenumber"));
                newDyoDynamicObject.set("deliverystatus", salesOrderDeliveryRow.get("deliverystatus"));
                newDyoDynamicObject.set("fulladdress", salesOrderDeliveryRow.get("fulladdress"));
                newDyoDynamicObject.set("deliverdeliverybranchid", salesOrderDeliveryRow.get("deliverdeliverybranchid"));
                newDyoDynamicObject.set("isselfpickup", salesOrderDeliveryRow.get("isselfpickup"));
                newDyoDynamicObject.set("deliverisdelivery", salesOrderDeliveryRow.get("deliverisdelivery"));
                newDyoDynamicObject.set("deliveryisnegativesell", salesOrderDeliveryRow.get("deliveryisnegativesell"));
                newDyoDynamicObject.set("deliverymode", salesOrderDeliveryRow.get("deliverymode"));
                newDyoDynamicObject.set("selfpickuptime", salesOrderDeliveryRow.get("selfpickuptime"));
                newDyoDynamicObject.set("deliverinstalltime", salesOrderDeliveryRow.get("deliverinstalltime"));
                newDyoDynamicObject.set("deliverdeliverytime", salesOrderDeliveryRow.get("deliverdeliverytime"));
                // Only the stock type comes from the gift itself (inventorytype) and not from the
                // parent row.
                newDyoDynamicObject.set("deliverystocktype", giftMap.get("inventorytype"));
            }
        }
    }

    private static void setBillHeader(DynamicObject dataEntity, Map<String, Object> dataMap, long saleOrgId, long branchId, long salerId) {
        // New orders start as draft. addSaleOrder moves billstatus to "B" only after both stock
        // stages succeed.
        dataEntity.set("billstatus", StatusEnum.DRAFT.getValue());
        dataEntity.set("bizdate", DateUtil.getDateFormat(DateUtil.getDateFormat(TimeServiceHelper.now())));
        dataEntity.set("salebranchid", Long.valueOf(branchId));
        dataEntity.set("bizorgid", Long.valueOf(saleOrgId));
        // 会员
        long memberId = CommonUtil.formatObejctToLong(dataMap.get("member"));
        dataEntity.set("member", Long.valueOf(memberId));
        // Bill type and receive type are loaded as full objects from their enum ids, which costs
        // one load each per order.
        dataEntity.set("basebilltype", BusinessDataServiceHelper.loadSingle(Long.valueOf(BillTypeEnum.RETAIL.getId()), "bos_billtype"));
        dataEntity.set("biztype", BizTypeEnum.SALEBILL.getValue());
        dataEntity.set("receivingtype",
                BusinessDataServiceHelper.loadSingle(Long.valueOf(ReceiveTypeEnum.GENERALCOLLECTION.getValue()), "ocdbd_receivetype"));
        dataEntity.set("salestatus", SaleStatusEnum.STATUS_A.getValue());
        dataEntity.set("saler", Long.valueOf(salerId));
        // 客户
        Object defaultCustomer = SystemParamUtil.getDefaultCustomer(saleOrgId, branchId);
        if (defaultCustomer == null) {
            throw new KDBizException("请配置默认开单客户");
        }
        dataEntity.set("customerid", defaultCustomer);
        // Transaction and local currency are both fixed to id 1 with exchange rate ONE. Only the
        // exchange-rate table comes from the org, and a map without exchangeRateTableID throws on
        // longValue().
        dataEntity.set("currencyid", Long.valueOf(1L));
        dataEntity.set("locurrencyid", Long.valueOf(1L));
        Map<String, Long> currencyAndExRateMap = CurrencyHelper.getCurrencyAndExRateTable(saleOrgId);
        long exchangeRateTableId = currencyAndExRateMap.get("exchangeRateTableID").longValue();
        dataEntity.set("exratetable", Long.valueOf(exchangeRateTableId));
        dataEntity.set("financeexchangerate", BigDecimal.ONE);
        // orderstatus "H" together with the initial salestatus is the only state cancelSaleOrder
        // accepts. addSaleOrder changes orderstatus to "Q" when stock fails.
        dataEntity.set("orderstatus", "H");
        dataEntity.set("collectmode", "01");
        // All user fields start as the saler id. After a successful save, addSaleOrder replaces
        // creator with the saler's linked system user.
        dataEntity.set("creator", Long.valueOf(salerId));
        dataEntity.set("modifier", Long.valueOf(salerId));
        dataEntity.set("auditor", Long.valueOf(salerId));
        dataEntity.set("createtime", TimeServiceHelper.now());
        dataEntity.set("salestarttime", TimeServiceHelper.now());
        dataEntity.set("modifytime", TimeServiceHelper.now());
        // 价税合计
        dataEntity.set("sumamount", dataMap.get("sumamount"));
        // 优惠总额
        dataEntity.set("sumdiscount", dataMap.get("sumdiscount"));
        // 实收金额合计
        dataEntity.set("sumbalamount", dataMap.get("sumbalamount"));
        // The order starts unclosed. checkReturnRule refuses returns once closestatus is "B".
        dataEntity.set("closestatus", CloseStatusEnum.UNCLOSE.getValue());
        dataEntity.set("ismergebill", "1");
        // This value is replaced by the request's districtid for each item in setGoodsEntry, so it
        // is kept only when itemList is empty.
        dataEntity.set("admindivisionid", Integer.valueOf(0));
        dataEntity.set("terminaltype", "L");
        // A missing or empty order source defaults to "E".
        Object orderSource = dataMap.get("ordersource");
        if (ObjectUtils.isEmpty(orderSource)) {
            orderSource = "E";
        }
        dataEntity.set("ordersource", orderSource);
        // The bill number is requested last, after every header field above is set, with the org
        // id as a string. Any field the code rule reads is therefore already filled.
        String billNo = CodeRuleServiceHelper.getNumber("ocpos_saleorder", dataEntity, String.valueOf(saleOrgId));
        dataEntity.set("billno", billNo);
        // 开票状态
        dataEntity.set("invoicestatus", "A");
    }

    /**
     * 增加赠品信息
     *
     * @param giftList
     * @param goodsEntry
     * @param exeGoodsSeq
     */
    private static void addGiftEntry(List<? extends Map<String, Object>> giftList, DynamicObject goodsEntry, int exeGoodsSeq) {
        // Each gift adds one promotion row on the paying line. The gift map's ids, quantity and
        // promotion data are copied unconverted, and exegoodsseq points back at the paying line's
        // seq.
        for (Map<String, Object> giftData : giftList) {
            DynamicObjectCollection salesOrderPromote = goodsEntry.getDynamicObjectCollection("salesorderpromote");
            DynamicObject promoteEntryRow = salesOrderPromote.addNew();
            promoteEntryRow.set("promotegoodsid", giftData.get("itemid"));
            promoteEntryRow.set("promotsaleqty", giftData.get("qty"));
            promoteEntryRow.set("promotiontypeid", giftData.get("typeid"));
            promoteEntryRow.set("promotionactid", giftData.get("promotionid"));
            promoteEntryRow.set("promotionactnum", giftData.get("promotionbillno"));
            promoteEntryRow.set("promotionactname", giftData.get("actname"));
            promoteEntryRow.set("exegoodsseq", Integer.valueOf(exeGoodsSeq));
            promoteEntryRow.set("exepromotetype", giftData.get("itemgroup"));
        }
    }

    /**
     * 促销信息
     *
     * @param dataMap
     * @param dataEntity
     */
    private static void setPromoteInfo(Map<String, Object> dataMap, DynamicObject dataEntity) {
        // Without a promoteList key no promotion rows are added. The key with a null value would
        // throw when the loop starts.
        if (!dataMap.containsKey("promoteList")) {
            return;
        }
        DynamicObjectCollection promotionEntity = dataEntity.getDynamicObjectCollection("promotionentity");
        List promoteList = (List)dataMap.get("promoteList");
        List itemList = (List)dataMap.get("itemList");
        for (Iterator iterator = promoteList.iterator(); iterator.hasNext(); ) {
            Map<String, Object> promote = (Map)iterator.next();
            DynamicObject dyo = promotionEntity.addNew();
            // promotionid, promoteruleid and priority are parsed from toString, so a missing or
            // non-numeric value throws and aborts the order build.
            Long promotionId = Long.parseLong(promote.get("promotionid").toString());
            long promoteRuleId = Long.parseLong(promote.get("promoteruleid").toString());
            int priority = Integer.parseInt(promote.get("priority").toString());
            List<String> itemIdList = (List)promote.get("itemidlist");
            // Each promotion is loaded separately from ocdpm_promote and used without a null
            // check. Its type decides whether the row is executed.
            DynamicObject promotion = BusinessDataServiceHelper.loadSingle(promotionId, "ocdpm_promote");
            // 线上赠品促销在没有赠品时也插入促销明细，但不执行
            DynamicObject promotionType = promotion.getDynamicObject("promotetypeid");
            // An online gift promotion gets execute=false only when the first item of itemList has
            // no giftList, and only that first item is checked. If item 0 carries gifts, the row
            // is marked executable even when later items do not.
            if (PromotionEnum.onlineGiftPromotion().contains(promotionType.getString("number"))
                    && !CollectionUtils.isEmpty(itemList) && ((Map)itemList.get(0)).get("giftList") == null) {
                dyo.set("execute", Boolean.valueOf(false));
            } else {
                dyo.set("execute", Boolean.valueOf(true));
            }
            dyo.set("priority", Integer.valueOf(priority));
            dyo.set("promotionid", promotion.getString("id"));
            dyo.set("promotionnum", promotion.getString("billno"));
            dyo.set("promotionname", promotion.getString("billname"));
            dyo.set("promotiontheme", promotion.getString("promotetheme"));
            dyo.set("promotiontype", promotion.getDynamicObject("promotetypeid"));
            dyo.set("promotionaction", promotion.getDynamicObject("promotionsid"));
            dyo.set("effectiondate", promotion.getDate("startdate"));
            dyo.set("invaliddate", promotion.getDate("enddate"));
            dyo.set("applymember", promotion.getString("membergroup"));
            dyo.set("promoteruleid", Long.toString(promoteRuleId));
            // These goods lines include the gift lines added by setGoodsEntry, so positions here
            // match the seq values written there.
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
            StringBuilder sb = new StringBuilder();
            // index counts every line, gift lines included, but only paid lines whose goodsid is
            // in itemidlist are recorded. For lines [A, gift, B] with itemidlist {A, B}, the
            // result is "1,3".
            int index = 1;
            for (DynamicObject item : entryEntity) {
                String itemId = String.valueOf(DynamicObjectUtils.getPkValue(item, "goodsid"));
                boolean isPresent = item.getBoolean("ispresent");
                if (!isPresent && itemIdList.contains(itemId)) {
                    sb.append(index).append(',');
                }
                index++;
            }
            // The trailing comma is dropped. When no line matches, promotiongoodseq is set to an
            // empty string.
            if (sb.length() != 0) {
                dyo.set("promotiongoodseq", sb.deleteCharAt(sb.length() - 1).toString());
            } else {
                dyo.set("promotiongoodseq", sb.toString());
            }
        }
    }

    /**
     * 门店端退货 门店同步销售退货单
     *
     * @param saleOrder
     * @param customParamJson
     * @param isWholeBillPush
     * @param lstData
     * @return
     */
    public static JSONObject addSaleReturn(DynamicObject saleOrder, JSONObject customParamJson, boolean isWholeBillPush,
                                           List<Map<String, Object>> lstData) {
        // Returns are created by pushing this order to ocpos_saleorder_return and submitting it.
        // On failure, the helper's error is kept but prefixed, and the helper's JSON is returned
        // otherwise unchanged.
        JSONObject jsonResult = SaleOrderPushHelper.autoPushAndSubmit(saleOrder, isWholeBillPush, lstData, customParamJson,
                "ocpos_saleorder_return");
        if (!jsonResult.getBoolean("success")) {
            jsonResult.put("success", Boolean.valueOf(false));
            jsonResult.put("error", "退款失败，原因：" + jsonResult.getString("error"));
        }
        return jsonResult;
    }

    /**
     * 门店前端 退货申请校验
     *
     * @param saleOrder
     * @param isWholeBillPush
     * @param lstEntryIds
     * @return
     */
    public static JSONObject checkReturnRule(DynamicObject saleOrder, boolean isWholeBillPush, List<Long> lstEntryIds) {
        // The checks run in a fixed order, and the first failure returns at once with success
        // false. Later checks, including rule matching, are not reached.
        JSONObject jsonResult = new JSONObject();
        // A partial return needs at least one entry id. A whole-bill return ignores lstEntryIds.
        if (!isWholeBillPush && CollectionUtils.isEmpty(lstEntryIds)) {
            jsonResult.put("success", Boolean.valueOf(false));
            jsonResult.put("error", "申请失败，原因：商品选择失败。");
            return jsonResult;
        }
        // 关闭状态
        String closeStatus = saleOrder.getString("closestatus");
        // closestatus "B" is rejected as closed. unSubmitSaleReturn and unSubmitSaleChange set the
        // same value on their own bills.
        if ("B".equals(closeStatus)) {
            jsonResult.put("success", Boolean.valueOf(false));
            jsonResult.put("error", "申请失败，原因：订单已关闭。");
            return jsonResult;
        }
        // 订单状态
        String orderStatus = saleOrder.getString("orderstatus");
        // "Q" is rejected as cancelled. It is the value set by cancelSaleOrder and by addSaleOrder
        // when stock fails.
        if ("Q".equals(orderStatus)) {
            jsonResult.put("success", Boolean.valueOf(false));
            jsonResult.put("error", "申请失败，原因：订单已取消。");
            return jsonResult;
        }
        long sourceBillId = saleOrder.getLong("sourcebillid");
        // An order with a source bill must pass checkRelatedBillUnAudit, and that check's message
        // becomes the error text.
        if (sourceBillId > 0L) {
            JSONObject relatedJson = SaleOrderCheckHelper.checkRelatedBillUnAudit(sourceBillId, 0L);
            if (!relatedJson.getBoolean("success")) {
                jsonResult.put("success", Boolean.valueOf(false));
                jsonResult.put("error", "申请失败，原因：" + relatedJson.getString("message"));
                return jsonResult;
            }
        }
        Map<String, Object> ruleResult;
        // A whole-bill return matches return rules against the whole order. A partial return
        // matches them only against the selected lines gathered below.
        if (isWholeBillPush) {
            ruleResult = SaleOrderReturnRuleHelper.matchRedReturnRuleBySaleOrder(saleOrder, "deliverystatus");
        } else {
            log.info("checkReturnRule_lstEntryIds:" + lstEntryIds);
            DynamicObjectCollection goodsEntryMatch = new DynamicObjectCollection();
            DynamicObjectCollection goodsEntryEntity = saleOrder.getDynamicObjectCollection("goodsentryentity");
            // Selected ids that match no line are ignored. If none match, an empty collection is
            // passed to rule matching.
            for (DynamicObject goodsEntry : goodsEntryEntity) {
                long entryId = CommonUtil.formatObejctToLong(goodsEntry.getPkValue());
                if (lstEntryIds.contains(Long.valueOf(entryId))) {
                    String rowCloseStatus = goodsEntry.getString("rowclosestatus");
                    BigDecimal mustRetQty = goodsEntry.getBigDecimal("mustretqty");
                    // One selected line that is closed ("B") or has mustretqty at or below zero
                    // stops the whole request, and the error names that line's goods.
                    if ("B".equals(rowCloseStatus) || mustRetQty.compareTo(BigDecimal.ZERO) <= 0) {
                        DynamicObject goods = goodsEntry.getDynamicObject("goodsid");
                        jsonResult.put("success", Boolean.valueOf(false));
                        jsonResult.put("error", String.format("申请失败，原因：%s 已退完。", new Object[] {goods.getString("name")}));
                        return jsonResult;
                    }
                    goodsEntryMatch.add(goodsEntry);
                }
            }
            ruleResult = SaleOrderReturnRuleHelper.matchReturnRuleByEntry(goodsEntryMatch, "deliverystatus");
        }
        // A null or empty rule result counts as success. Only an explicit false success fails, and
        // then its msg is copied into the error.
        if (!CollectionUtils.isEmpty(ruleResult) && !CommonUtil.formatObjectToBoolean(ruleResult.get("success"))) {
            jsonResult.put("success", Boolean.valueOf(false));
            jsonResult.put("error", "申请失败，原因：" + ruleResult.get("msg"));
            log.info("checkReturnRule_ruleResult:" + ruleResult);
        } else {
            jsonResult.put("success", Boolean.valueOf(true));
            jsonResult.put("error", "");
        }
        return jsonResult;
    }

    public static JSONObject addSaleChange(DynamicObject saleOrder, JSONObject customParamJson, boolean isWholeBillPush,
                                           List<Map<String, Object>> lstData) {
        // Exchanges use the same push-and-submit path as returns, targeting ocpos_salechange, with
        // a failure prefix of their own.
        JSONObject jsonResult = SaleOrderPushHelper.autoPushAndSubmit(saleOrder, isWholeBillPush, lstData, customParamJson,
                "ocpos_salechange");
        if (!jsonResult.getBoolean("success")) {
            jsonResult.put("success", Boolean.valueOf(false));
            jsonResult.put("error", "换货失败，原因：" + jsonResult.getString("error"));
        }
        return jsonResult;
    }

    public static JSONObject unSubmitSaleChange(long billId) {
        JSONObject jsonResult = new JSONObject();
        boolean issuccess = false;
        String error = "";
        try {
            // The bill is read from cache first and from the database only on a miss. If both
            // miss, the error is set and success stays false.
            DynamicObject saleChange = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(billId), "ocpos_salechange");
            if (saleChange == null) {
                saleChange = BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), "ocpos_salechange");
                if (saleChange == null) {
                    error = "撤销失败，原因：换货单号不存在。";
                }
            }
            if (saleChange != null) {
                // Refused bills keep success false. Otherwise billstatus "B" runs the unsubmit
                // operation, "A" succeeds without any operation, and any other status is refused.
                boolean isAllowUnSubmit = isAllowSaleChangeUnSubmit(saleChange);
                if (!isAllowUnSubmit) {
                    error = "取消失败，原因：零售退货单不满足撤销条件。";
                }
                String billStatus = saleChange.getString("billstatus");
                if (!isAllowUnSubmit) {
                    issuccess = false;
                } else if ("B".equals(billStatus)) {
                    OperationResult operationResult = SaveServiceHelper.saveOperate("unsubmit", "ocpos_salechange",
                            new DynamicObject[] {saleChange}, OperateOption.create());
                    if (operationResult.isSuccess()) {
                        issuccess = true;
                    } else {
                        issuccess = false;
                        error = "撤销失败，原因：" + operationResult.getMessage();
                        log.info("unSubmitSaleReturn_operationResult:" + operationResult.getAllErrorOrValidateInfo());
                    }
                } else if ("A".equals(billStatus)) {
                    issuccess = true;
                } else {
                    issuccess = false;
                    error = "取消失败，原因：单据状态不合法。";
                }
            }
            // On success the exchange bill is closed ("B") and its orderstatus set to "Q" in one
            // update. Any exception is caught, and its message becomes the error.
            if (issuccess) {
                saleChange.set("closestatus", "B");
                saleChange.set("orderstatus", "Q");
                SaveServiceHelper.update(saleChange);
            }
        } catch (Exception e) {
            issuccess = false;
            error = "撤销失败，原因：" + e.getMessage();
            log.info("unSubmitSaleReturn_Exception:" + error);
        }

        jsonResult.put("success", Boolean.valueOf(issuccess));
        jsonResult.put("error", error);
        return jsonResult;
    }

    public static boolean isAllowSaleChangeUnSubmit(DynamicObject saleChange) {
        String billStatus = saleChange.getString("billstatus");
        String saleStatus = saleChange.getString("salestatus");
        // Undo is blocked when billstatus is "C" or salestatus is "S". paySaleOrder sets
        // salestatus "S" once payments cover the order.
        return !("C".equals(billStatus) || "S".equals(saleStatus));
    }

    public static boolean paySaleOrder(Map<String, Object> dataMap) {
        Object billId = dataMap.get("billId");
        // A missing billId or unknown order throws instead of returning false.
        if (billId == null) {
            throw new KDBizException("参数错误！");
        }
        DynamicObject orderObj = BusinessDataServiceHelper.loadSingle(billId, "ocpos_saleorder");
        if (orderObj == null) {
            throw new KDBizException("单号不存在！");
        }
        String orderStatus = orderObj.getString("orderstatus");
        // Orders with orderstatus "Q" cannot be paid.
        if ("Q".equals(orderStatus)) {
            throw new KDBizException("订单已取消！");
        }
        DynamicObjectCollection finEntity = orderObj.getDynamicObjectCollection("finentity");
        // A null fin entry collection is the only path that returns false, and nothing is saved
        // then.
        if (finEntity == null) {
            return false;
        }
        List<Map<String, Object>> paymentList = (List)dataMap.get("paymentList");
        // At least one payment is required.
        if (paymentList == null || paymentList.isEmpty()) {
            throw new KDBizException("无支付信息！");
        }
        // Each payment appends a fin row whose seq is the collection size after adding, so
        // numbering continues after earlier payments. Currency and exchange rate are fixed at 1,
        // and a missing orderNo or cardno is stored as an empty string.
        for (Map<String, Object> payment : paymentList) {
            DynamicObject entry = finEntity.addNew();
            Object amount = payment.get("settleAmount");
            entry.set("seq", Integer.valueOf(finEntity.size()));
            entry.set("setllementid", payment.get("settleId"));
            entry.set("settlecurrid", Integer.valueOf(1));
            entry.set("exchangerate", Integer.valueOf(1));
            entry.set("settleamount", amount);
            entry.set("stmamount", amount);
            entry.set("orderno", payment.get("orderNo") == null ? "" : payment.get("orderNo"));
            entry.set("cardno", payment.get("cardno") == null ? "" : payment.get("cardno"));
            entry.set("paytime", TimeServiceHelper.now());
        }
        // The total covers every fin row, earlier payments included, so partial payments add up.
        // For example, with sumbalamount 100, an earlier row of 60 and a new one of 40 sum to 100.
        BigDecimal sumSettleAmt = BigDecimal.ZERO;
        if (!finEntity.isEmpty()) {
            sumSettleAmt = finEntity.stream().map(x -> x.getBigDecimal("settleamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        orderObj.set("totalrealamount", sumSettleAmt);
        // 判断付款是否结清
        BigDecimal sumBalAmount = orderObj.getBigDecimal("sumbalamount");
        // Reaching or exceeding sumbalamount sets salestatus to "S"; a lower total leaves
        // salestatus as it was. totalrealamount is updated either way.
        if (sumSettleAmt.compareTo(sumBalAmount) >= 0) {
            orderObj.set("salestatus", "S");
        }
        SaveServiceHelper.save(new DynamicObject[] {orderObj});
        return true;
    }

    /**
     * 零售开单状态查询
     *
     * @param billId
     * @return
     */
    public static Map<String, Object> querySaleOrderStatus(long billId) {
        Map<String, Object> retailMap = new HashMap<>();
        // Ids at or below zero throw. Only orderstatus and salestatus are queried, and a missing
        // row throws instead of returning an empty map.
        if (billId <= 0L) {
            throw new KDBizException("参数错误！");
        }
        String selectFields = "orderstatus,salestatus";
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(billId));
        DynamicObject orderObj = QueryServiceHelper.queryOne("ocpos_saleorder", selectFields, qFilter.toArray());
        if (orderObj == null) {
            throw new KDBizException("零售开单不存在！");
        }
        String orderStatus = orderObj.getString("orderstatus");
        String saleStatus = orderObj.getString("salestatus");
        retailMap.put("orderstatus", orderStatus);
        retailMap.put("salestatus", saleStatus);
        return retailMap;
    }

    /**
     * 零售订单详情
     *
     * @param billId
     * @return
     */
    public static DynamicObject querySaleOrderInfo(long billId) {
        // Same id guard as the status query, but the full order is loaded.
        if (billId <= 0L) {
            throw new KDBizException("参数错误！");
        }
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), "ocpos_saleorder");
    }

    private static String[] getOrderDetailSelectFields() {
        // The detail field list mixes header fields, goods-line fields prefixed with
        // goodsentryentity, and delivery-row fields, some of which appear both prefixed and bare.
        return new String[] {"Id", "billno", "billcomment", "createtime", "ordersource", "orderstatus", "salestatus", "totalrealamount",
                "currencyid", "salebranchid", "closestatus", "finentity", "sourcebillid", "finentity.paytime", "goodsentryentity.goodsid",
                "goodsentryentity.saleqty", "goodsentryentity.unit", "goodsentryentity.discountprice", "goodsentryentity.balamount",
                "goodsentryentity.linereceivableamount", "goodsentryentity.linerefundamount", "goodsentryentity.mustretqty",
                "goodsentryentity.rowclosestatus", "goodsentryentity.retqty", "goodsentryentity.ispresent",
                "goodsentryentity.selfpickuptime", "salesorderdelivery.receivedate", "salesorderdelivery.deliverphonenumber",
                "salesorderdelivery.consignee", "salesorderdelivery.fulladdress", "salesorderdelivery", "delivergoodsid",
                "deliverbarcodeid", "deliveryserialnumber", "deliverystockstatus", "isselfpickup", "deliverisdelivery", "deliverymode",
                "deliverystatus", "signstatus", "receivabledate", "sumbalamount", "receivableamount", "closestatus", "billstatus",
                "billtype", "basebilltype", "invoicestatus", "id"};
    }

    /**
     * 零售退货单详情
     *
     * @param billId
     * @return
     */
    public static DynamicObject queryReturnSaleOrderInfo(long billId) {
        // Same id guard, applied to a return bill.
        if (billId <= 0L) {
            throw new KDBizException("参数错误！");
        }
        DynamicObject saleReturn = BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), "ocpos_saleorder_return");
        return saleReturn;
    }

    public static DynamicObject[] querySaleOrderList(Map<String, Object> dataMap) {
        // 查询单据类型
        String entityName = "ocpos_saleorder";
        Object pageIndexObj = dataMap.get("pageIndex");
        Object pageSizeObj = dataMap.get("pageSize");
        // Both paging keys are required. They are parsed from their string form, so non-numeric
        // values throw NumberFormatException.
        if (pageIndexObj == null || pageSizeObj == null) {
            throw new KDBizException("分页参数错误！");
        }
        int pageIndex = Integer.parseInt(String.valueOf(pageIndexObj));
        int pageSize = Integer.parseInt(String.valueOf(pageSizeObj));
        String orderStatus = (String)dataMap.get("orderStatus");
        // The member, date and goods-name conditions are built first, and the status and bill-type
        // conditions are ANDed onto them.
        QFilter saleOrderFilter = commonQFilter(dataMap);
        saleOrderFilter = buildSaleOrderQFilter(orderStatus, saleOrderFilter);
        String selectFields = StringUtils.join(getSelectFields(), ',');
        // Status "D" or "F" switches the query to the return entity and adds srcbillbiztype. Every
        // other status reads orders and adds receivedate.
        if (!("D".equals(orderStatus) || "F".equals(orderStatus))) {
            selectFields = selectFields + ",receivedate";
        } else {
            entityName = "ocpos_saleorder_return";
            selectFields = selectFields + "," + "srcbillbiztype";
        }
        DynamicObject[] saleOrders;
        QFilter[] filters = saleOrderFilter.toArray();
        // A positive pageSize loads one page, newest id first. A zero or negative pageSize loads
        // every match in the same order.
        if (pageSize > 0) {
            saleOrders = BusinessDataServiceHelper.load(entityName, selectFields, filters, "id desc", pageIndex, pageSize);
        } else {
            saleOrders = BusinessDataServiceHelper.load(entityName, selectFields, filters, "id desc");
        }
        return saleOrders;
    }

    private static QFilter buildSaleOrderQFilter(String orderStatus, QFilter qFilter) {
        // 屏蔽储值的数据
        QFilter filter = new QFilter("basebilltype", "!=", BillTypeEnum.STORE.getId());
        // 屏蔽储值预约单
        filter.and("basebilltype", "!=", Long.valueOf(BillTypeEnum.RESERVE.getId()));
        // A null status is mapped to "" because a Java switch on a null String throws
        // NullPointerException. An unknown status keeps only the exclusions.
        switch (orderStatus == null ? "" : orderStatus) {
            case "A":
                filter.and("orderstatus", "=", OrderStatusEnum.TO_BE_PAID.getValue());
                break;
            case "B":
                filter.and("orderstatus", "=", OrderStatusEnum.NOT_DELIVERED.getValue());
                break;
            case "C":
                // Status "C" matches either of two order statuses through a nested OR.
                QFilter filter1 = new QFilter("orderstatus", "=", OrderStatusEnum.TO_BE_DELIVERED.getValue());
                filter1.or("orderstatus", "=", OrderStatusEnum.PARTIAL_DELIVERY.getValue());
                filter.and(filter1);
                break;
            case "D":
                // For "D" and "F" the filter is rebuilt on the return bill type, dropping the
                // exclusions. "D" also limits orderstatus to the refunding and not-picked-up
                // values.
                filter = new QFilter("basebilltype", "=", BillTypeEnum.RETURN.getId());
                filter.and("orderstatus", "in",
                        new String[] {ReturnOrderStatusEnum.REFUNDING.getValue(), ReturnOrderStatusEnum.NOT_PICK_UP.getValue()});
                break;
            case "F":
                filter = new QFilter("basebilltype", "=", BillTypeEnum.RETURN.getId());
                break;
            default:
                break;
        }
        // The status filter is ANDed onto the caller's filter, and that combined filter object is
        // returned.
        return qFilter.and(filter);
    }

    private static QFilter commonQFilter(Map<String, Object> dataMap) {
        Object member = dataMap.get("member");
        // A member is required. Every list query is scoped to one member.
        if (member == null) {
            throw new KDBizException("参数错误！");
        }
        Date startTime = null, endTime = null;
        Object startTimeObj = dataMap.get("startTime");
        // A given start or end time must parse as yyyy-MM-dd, or the call throws. A missing one
        // leaves that side of the range open.
        if (startTimeObj != null) {
            startTime = validDate(String.valueOf(startTimeObj));
            if (startTime == null) {
                throw new KDBizException("时间格式错误！");
            }
        }
        Object endTimeObj = dataMap.get("endTime");
        if (endTimeObj != null) {
            endTime = validDate(String.valueOf(endTimeObj));
            if (endTime == null) {
                throw new KDBizException("时间格式错误！");
            }
        }
        // A start after the end throws. Equal dates are accepted.
        if (startTime != null && endTime != null && startTime.compareTo(endTime) > 0) {
            throw new KDBizException("时间范围错误！");
        }
        QFilter qFilter = new QFilter("member", "=", member);
        if (startTime != null) {
            qFilter.and("bizdate", ">=", startTime);
        }
        if (endTime != null) {
            qFilter.and("bizdate", "<=", endTime);
        }
        Object goodsName = dataMap.get("goodsName");
        // The goods name is matched as a substring, with % on both sides, against the goods names
        // of the order lines.
        if (StringUtils.isNotBlank(goodsName)) {
            qFilter.and("goodsentryentity.goodsid.name", "like", "%" + goodsName + "%");
        }
        return qFilter;
    }

    public static JSONObject cancelSaleOrder(long billId) {
        JSONObject jsonResult = new JSONObject();
        boolean isSuccess = false;
        String error = "";
        try {
            String selectFields = "salestatus,orderstatus,billstatus";
            // Only three fields are loaded, from cache first and then from the database. A missing
            // order returns a failure at once.
            DynamicObject saleOrder = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(billId), "ocpos_saleorder", selectFields);
            if (saleOrder == null) {
                saleOrder = BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), "ocpos_saleorder", selectFields);
                if (saleOrder == null) {
                    error = "取消失败，原因：单号不存在。";
                    jsonResult.put("success", Boolean.valueOf(false));
                    jsonResult.put("error", error);
                    return jsonResult;
                }
            }
            if (saleOrder != null) {
                // 已审核不允许取消
                String billStatus = saleOrder.getString("billstatus");
                // Audited orders ("C") are never cancelled. Note the error text for this case.
                if (StringUtils.equalsIgnoreCase(billStatus, "C")) {
                    error = "取消取消失败，原因：单据状态已审核。";
                    jsonResult.put("success", Boolean.valueOf(false));
                    jsonResult.put("error", error);
                    return jsonResult;
                }
                // 已提审，释放占用
                if (StringUtils.equalsIgnoreCase(billStatus, "B") && "A".equals(saleOrder.getString("salestatus"))
                        && "H".equals(saleOrder.getString("orderstatus"))) {
                    long start = System.currentTimeMillis();
                    JSONObject overResult = SaleOrderInventoryHelper.overSaleRelease(saleOrder);
                    log.info("取消下单耗时统计3  " + (System.currentTimeMillis() - start) + " 毫秒。");
                    start = System.currentTimeMillis();
                    if (!overResult.getBooleanValue("success")) {
                        log.info("小程序单号%s负卖释放失败，原因%s", new Object[] {DynamicObjectUtils.getString(saleOrder, "billno"),
                                overResult.getString("errormsg")});
                    }
                    JSONObject releaseResult = SaleOrderInventoryHelper.reserveRemove(saleOrder);
                    if (!releaseResult.getBooleanValue("success")) {
                        log.info("小程序单号%s预留释放失败，原因%s",
                                new Object[] {DynamicObjectUtils.getString(saleOrder, "billno"), releaseResult.getString("errormsg")});
                    }
                    log.info("取消下单耗时统计4  " + (System.currentTimeMillis() - start) + " 毫秒。");
                }
                // Only salestatus "A" with orderstatus "H" can be cancelled. An order already at
                // "Q", such as one whose stock step failed, is refused here.
                String saleStatus = saleOrder.getString("salestatus");
                String orderStatus = saleOrder.getString("orderstatus");
                if ("A".equals(saleStatus) && "H".equals(orderStatus)) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                    error = "取消失败，原因：订单无法取消。";
                }
            }
            if (isSuccess) {
                // orderstatus "Q" is the value checkReturnRule and paySaleOrder treat as
                // cancelled. Only this field is changed and updated.
                saleOrder.set("orderstatus", "Q");
                SaveServiceHelper.update(saleOrder);
            }
        } catch (Exception e) {
            isSuccess = false;
            error = "取消失败，原因：" + e.getMessage();
            log.info("cancelSaleOrder_Exception:" + error);
        }

        jsonResult.put("success", Boolean.valueOf(isSuccess));
        jsonResult.put("error", error);
        return jsonResult;
    }

    public static JSONObject unSubmitSaleReturn(long billId) {
        JSONObject jsonResult = new JSONObject();
        boolean issuccess = false;
        String error = "";
        try {
            // Follows the same load, check, unsubmit and close sequence as unSubmitSaleChange, but
            // on the return entity and with the return-specific rule.
            DynamicObject saleReturn = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(billId), "ocpos_saleorder_return");
            if (saleReturn == null) {
                saleReturn = BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), "ocpos_saleorder_return");
                if (saleReturn == null) {
                    error = "撤销失败，原因：退货单号不存在。";
                }
            }
            if (saleReturn != null) {
                // The checks follow the same pattern as for exchanges: refused bills stay failed,
                // "B" is unsubmitted, "A" succeeds directly, and other statuses fail.
                boolean isAllowUnSubmit = isAllowSaleReturnUnSubmit(saleReturn);
                if (!isAllowUnSubmit) {
                    error = "取消失败，原因：零售退货单不满足撤销条件。";
                }
                String billStatus = saleReturn.getString("billstatus");
                if (!isAllowUnSubmit) {
                    issuccess = false;
                } else if ("B".equals(billStatus)) {
                    OperationResult operationResult = SaveServiceHelper.saveOperate("unsubmit", "ocpos_saleorder_return",
                            new DynamicObject[] {saleReturn}, OperateOption.create());
                    if (operationResult.isSuccess()) {
                        issuccess = true;
                    } else {
                        issuccess = false;
                        error = "撤销失败，原因：" + operationResult.getMessage();
                        log.info("unSubmitSaleReturn_operationResult:" + operationResult.getAllErrorOrValidateInfo());
                    }
                } else if ("A".equals(billStatus)) {
                    issuccess = true;
                } else {
                    issuccess = false;
                    error = "取消失败，原因：单据状态不合法。";
                }
            }
            // A successful undo closes the return and sets orderstatus "Q" in one update. Any
            // exception becomes the error text.
            if (issuccess) {
                saleReturn.set("closestatus", "B");
                saleReturn.set("orderstatus", "Q");
                SaveServiceHelper.update(saleReturn);
            }
        } catch (Exception e) {
            issuccess = false;
            error = "撤销失败，原因：" + e.getMessage();
            log.info("unSubmitSaleReturn_Exception:" + error);
        }

        jsonResult.put("success", Boolean.valueOf(issuccess));
        jsonResult.put("error", error);
        return jsonResult;
    }

    /**
     * 是否允许撤销零售退货单
     *
     * @param saleReturn
     * @return
     */
    public static boolean isAllowSaleReturnUnSubmit(DynamicObject saleReturn) {
        String billStatus = saleReturn.getString("billstatus");
        String saleStatus = saleReturn.getString("salestatus");
        String orderStatus = saleReturn.getString("orderstatus");
        // The checks run in order. Audited or settled bills are refused, orderstatus "E" is
        // allowed outright, and any status other than "G" is refused.
        if ("C".equals(billStatus) || "S".equals(saleStatus)) {
            return false;
        }
        if ("E".equals(orderStatus)) {
            return true;
        }
        if (!"G".equals(orderStatus)) {
            return false;
        }
        long sourceBillId = saleReturn.getLong("sourcebillid");
        // A "G" return without a source order is allowed without further checks.
        if (sourceBillId <= 0L) {
            return true;
        }
        String srcBillBizType = saleReturn.getString("srcbillbiztype");
        // contains tests whether srcBillBizType is a substring of "ACDEF". Any one of those
        // letters, or a run such as "CD", refuses the undo.
        if (StringUtils.contains("ACDEF", srcBillBizType)) {
            return false;
        }
        // The source delivery-row ids referenced by every delivery row of the return are collected
        // here for the check against the source order.
        List<Long> srcDeliveryPkIds = new ArrayList<>();
        DynamicObjectCollection goodsEntryEntity = saleReturn.getDynamicObjectCollection("goodsentryentity");
        if (CollectionUtils.isEmpty(goodsEntryEntity)) {
            return true;
        }
        for (DynamicObject goodsEntryRow : goodsEntryEntity) {
            DynamicObjectCollection salesOrderDelivery = goodsEntryRow.getDynamicObjectCollection("salesorderdelivery");
            for (DynamicObject delivery : salesOrderDelivery) {
                long srcDeliveryEntryId = delivery.getLong("srcdeliveryentryid");
                srcDeliveryPkIds.add(Long.valueOf(srcDeliveryEntryId));
            }
        }
        // The source order is loaded in full and used without a null check. An order without goods
        // lines allows the undo.
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceBillId), "ocpos_saleorder");
        // 如果下单单据商品信息为空
        DynamicObjectCollection srcGoodsEntryEntity = sourceBill.getDynamicObjectCollection("goodsentryentity");
        if (CollectionUtils.isEmpty(srcGoodsEntryEntity)) {
            return true;
        }
        for (DynamicObject srcGoodsEntry : srcGoodsEntryEntity) {
            DynamicObjectCollection srcSalesOrderDelivery = srcGoodsEntry.getDynamicObjectCollection("salesorderdelivery");
            for (DynamicObject srcDelivery : srcSalesOrderDelivery) {
                if (srcDeliveryPkIds.contains(DynamicObjectUtils.getPkValue(srcDelivery))) {
                    DynamicObject deliveryStatus = srcDelivery.getDynamicObject("deliverystatus");
                    // A single referenced source delivery row with no status, or with the fixed
                    // status id, refuses the undo. If none match, the undo is allowed.
                    if (deliveryStatus == null || DynamicObjectUtils.getPkValue(deliveryStatus) == 1078251594119816192L) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 申请开票
     *
     * @param dataEntity
     * @param invoiceInfo
     * @return
     */
    public static String applyInvoiceInfo(DynamicObject dataEntity, InvoiceInfoEntity invoiceInfo) {
        // Empty invoice data returns a message without saving or pushing. Otherwise the invoice
        // fields and apply time are saved before the push.
        if (ObjectUtils.isEmpty(invoiceInfo)) {
            return "开票信息为空。";
        } else {
            dataEntity.set("openquotype", invoiceInfo.getOpenquotype());
            dataEntity.set("name", invoiceInfo.getName());
            dataEntity.set("phonenumber", invoiceInfo.getPhonenumber());
            dataEntity.set("invoicetype", invoiceInfo.getInvoicetype());
            dataEntity.set("email", invoiceInfo.getEmail());
            dataEntity.set("enterprisename", invoiceInfo.getEnterprisename());
            dataEntity.set("taxnumber", invoiceInfo.getTaxnumber());
            dataEntity.set("enterpriseaddr", invoiceInfo.getEnterpriseaddr());
            dataEntity.set("enterprisetel", invoiceInfo.getEnterprisetel());
            dataEntity.set("bank", invoiceInfo.getBank());
            dataEntity.set("bankaccount", invoiceInfo.getBankaccount());
            dataEntity.set("enterprisephone", invoiceInfo.getEnterprisephone());
            dataEntity.set("enterpriseemail", invoiceInfo.getEnterpriseemail());
            dataEntity.set("invoiceapplytime", TimeServiceHelper.now());
            SaveServiceHelper.update(dataEntity);
        }
        String error = "";
        // The order is pushed to sim_original_bill and audited. A null result or a successful
        // operation returns an empty string.
        OperationResult operationResult = AutoPushHelper.autoPushBill(DynamicObjectUtil.getPkValue(dataEntity), "ocpos_saleorder", "sim_original_bill",
                "audit");
        if (operationResult != null && !operationResult.isSuccess()) {
            error = "开票失败，原因：" + operationResult.getMessage();
            log.info("applyInvoiceInfo_operationResult:" + operationResult.getAllErrorOrValidateInfo());
            // On failure, the returned text is the prefixed message followed by the full error and
            // validation info, which is also logged.
            return error + operationResult.getAllErrorOrValidateInfo();
        }
        return error;
    }

    /**
     * 查询开票信息
     *
     * @param dataEntity
     * @return
     */
    public static Map<String, Object> queryInvoiceInfo(DynamicObject dataEntity) {
        DynamicObjectCollection invoiceEntity = dataEntity.getDynamicObjectCollection("invoiceentity");
        // Returns null when there is no invoice row. Only the first invoice row is read.
        if (invoiceEntity == null || invoiceEntity.size() == 0) {
            return null;
        }
        DynamicObject invoiceEntry = (DynamicObject)invoiceEntity.get(0);
        Map<String, Object> invoiceInfoMap = new HashMap<>(10);
        invoiceInfoMap.put("entryinvoicetype", invoiceEntry.getString("entryinvoicetype"));
        invoiceInfoMap.put("entryinvoicedatetime", invoiceEntry.getDate("entryinvoicedatetime"));
        invoiceInfoMap.put("entryinvoicetitle", invoiceEntry.getString("entryinvoicetitle"));
        invoiceInfoMap.put("entryinvoiceamount", invoiceEntry.getBigDecimal("entryinvoiceamount"));
        invoiceInfoMap.put("entryinvoicenumber", invoiceEntry.getString("entryinvoicenumber"));
        invoiceInfoMap.put("entryinvoicecode", invoiceEntry.getString("entryinvoicecode"));
        invoiceInfoMap.put("entrycompanytaxno", invoiceEntry.getString("entrycompanytaxno"));
        invoiceInfoMap.put("entrybankcardno", invoiceEntry.getString("entrybankcardno"));
        invoiceInfoMap.put("entrycustomeraddr", invoiceEntry.getString("entrycustomeraddr"));
        invoiceInfoMap.put("entryinvoicepdfurl", invoiceEntry.getString("entryinvoicepdfurl"));
        return invoiceInfoMap;
    }

    /**
     * 订单列表查询使用的字段
     *
     * @return
     */
    private static String[] getSelectFields() {
        // Field list for querySaleOrderList. That method appends receivedate for orders, or
        // srcbillbiztype for returns, depending on the status.
        return new String[] {"Id", "billno", "orderstatus", "salestatus", "totalrealamount", "currencyid", "salebranchid",
                "closestatus", "goodsentryentity.goodsid", "goodsentryentity.saleqty", "goodsentryentity.unit", "goodsentryentity.discountprice",
                "goodsentryentity.balamount", "goodsentryentity.linereceivableamount", "goodsentryentity.linerefundamount",
                "goodsentryentity.mustretqty", "goodsentryentity.rowclosestatus", "goodsentryentity.retqty", "salesorderdelivery",
                "delivergoodsid", "deliverbarcodeid", "deliveryserialnumber", "deliverystockstatus", "isselfpickup", "deliverisdelivery",
                "deliverymode", "deliverystatus", "signstatus", "receivabledate", "sumbalamount", "receivableamount",
                "closestatus", "billstatus", "billtype", "basebilltype", "invoicestatus", "id"};
    }

    private static Date validDate(String str) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe.
        // Non-lenient parsing rejects out-of-range values such as a 13th month. Parse failure
        // returns null, and a valid prefix followed by extra characters still parses.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date convertDate;
        try {
            format.setLenient(false);
            convertDate = format.parse(str);
        } catch (ParseException e) {
            convertDate = null;
        }
        return convertDate;
    }

    /***
     * 查询未全部签收的零售订单列表
     * @param orgList
     * @param branchList
     * @return
     */
    public static DynamicObjectCollection getOrderList(List<Long> orgList, List<Long> branchList) {
        // Selects audited orders in the given orgs and branches that have at least one delivery
        // row with signstatus 'B'. Only the id and branch are returned.
        QFilter qFilter = new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue());
        // 订单组织
        qFilter.and("bizorgid", "in", orgList);
        // 门店
        qFilter.and("salebranchid", "in", branchList);
        qFilter.and("goodsentryentity.salesorderdelivery.signstatus", "=", Character.valueOf('B'));
        return QueryServiceHelper.query("ocpos_saleorder", "id,salebranchid", new QFilter[] {qFilter});
    }

    /***
     * 查询零售开票列表
     * @param orderIdList
     * @return
     */
    public static DynamicObjectCollection getRetailBillList(List<Long> orderIdList) {
        // Each of the next three queries filters one source-id field against the ids passed in.
        // Feeding one result's ids into the next walks from order to retail bill, then delivery
        // order, then outbound bill.
        QFilter qFilter = new QFilter("entryentity.sourcebillid", "in", orderIdList);
        return QueryServiceHelper.query("ocococ_retailbill", "id,entryentity.sourcebillid", new QFilter[] {qFilter});
    }

    /***
     * 查询发货清单列表
     * @param retailBillIdList
     * @return
     */
    public static DynamicObjectCollection getDeliveryOrderList(List<Long> retailBillIdList) {
        QFilter qFilter = new QFilter("entryentity.srcbilleid", "in", retailBillIdList);
        return QueryServiceHelper.query("ocococ_deliveryorder", "id,entryentity.srcbilleid", new QFilter[] {qFilter});
    }

    /***
     * 查询销售出库列表
     * @param deliveryOrderIdList
     * @return
     */
    public static DynamicObjectCollection getsalOutBillList(List<Long> deliveryOrderIdList) {
        QFilter qFilter = new QFilter("billentry.srcbillid", "in", deliveryOrderIdList);
        // The last step in that chain also returns auditdate for each outbound bill.
        return QueryServiceHelper.query("im_saloutbill", "id,billentry.srcbillid,auditdate",
                new QFilter[] {qFilter});
    }

    /***
     * 查询门店系统参数列表
     * @return
     */
    public static DynamicObjectCollection getSysParamList() {
        // Only parameter rows with both a branch and an org set are returned, each with its
        // auto-receive flag and delivery-day setting.
        QFilter qFilter = new QFilter("branch", "!=", 0L);
        qFilter.and("org", "!=", Long.valueOf(0L));
        return QueryServiceHelper.query("ocpos_store_sysparam", "id,org,branch,isautoreceive,deliveryday",
                new QFilter[] {qFilter});
    }

    /***
     * 按单据ID批量加载单据
     * @param entityname
     * @param billIdList
     * @return
     */
    public static DynamicObject[] LoadBillArray(String entityname, List<Long> billIdList) {
        // The entity type is resolved from the ORM by name, and all given ids are loaded with the
        // full type of that entity.
        DynamicObjectType saleOrderType = (DynamicObjectType)ORM.create().getDataEntityType(entityname);
        return BusinessDataServiceHelper.load(billIdList.toArray(), saleOrderType);
    }
}
