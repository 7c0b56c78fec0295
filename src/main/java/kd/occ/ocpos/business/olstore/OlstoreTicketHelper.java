/*
 * Static entry point for ticket operations. Most methods pass their arguments unchanged to one
 * shared OlstoreTicketProcessor and return its result. The rest do their own work.
 * getMemberTicketInfo queries ticket rows flattened with their type's store entries and
 * goods-scope entries. It keeps a ticket id when a row passes the store rule and one goods rule
 * against the order's goods, using isMatchGoodsClass and isMatchSaleAttrOrInvType for the class
 * and sale-attribute checks. Two helpers scan a collection for a ticket status, and
 * getInventoryTypeByTicket reads the inventory type assigned by a ticket's type.
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.ItemClassNodeUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class OlstoreTicketHelper {

    protected static Log logger = LogFactory.getLog(OlstoreTicketHelper.class);
    /**
     * Created once when the class loads and used by every forwarding method, so all callers go
     * through the same processor instance.
     */
    private static final OlstoreTicketProcessor processer = new OlstoreTicketProcessor();

    /**
     * Each forwarding method like this one adds no checks or conversion; the processor's result or
     * exception reaches the caller as is.
     */
    public static JSONObject queryTicketInfoList(JSONObject jsonObject) {
        return processer.queryTicketInfoList(jsonObject);
    }
    public static JSONObject queryTicketInfoDetail(JSONObject jsonObject) {
        return processer.queryTicketInfoDetail(jsonObject);
    }
    public static JSONObject ticketInfoGift(JSONObject jsonObject) {
        return processer.ticketInfoGift(jsonObject);
    }
    public static JSONObject ticketInfoPay(JSONObject jsonObject) {
        return processer.ticketInfoPay(jsonObject);
    }
    public static JSONObject ticketInfoRefund(JSONObject jsonObject) {
        return processer.ticketInfoRefund(jsonObject);
    }


    public static JSONObject distributeAndPublish(JSONObject jsonObject) {
        return processer.distributeAndPublish(jsonObject);
    }

    public static DynamicObject[] queryFromOnlineInvitation(JSONObject jsonObject) {
        return processer.queryFromOnlineInvitation(jsonObject);
    }

    public static DynamicObject[] queryTicketOrderList(JSONObject jsonObject) {
        return processer.queryTicketOrderList(jsonObject);
    }


    public static Map<Object,DynamicObject> getTicketInfoByBranchId(long branchId,String ticketStatus,long memberId) {
        return processer.getTicketInfoByBranchId(branchId,ticketStatus,memberId);
    }

    public static DynamicObject queryTicketOrderDetail(long id) {
        return processer.queryTicketOrderDetail(id);
    }

    public static JSONObject recycleTicketOrder(JSONObject jsonObject) {
        return processer.recycleTicketOrder(jsonObject);
    }

    /**
     * Stops at the first row whose ticket status equals the CHECKED name and returns true; an
     * empty collection returns false.
     */
    public static boolean isHaveCancelTicket(DynamicObjectCollection ticketInfoList) {
        for (DynamicObject ticketInfo : ticketInfoList) {
            String ticketStatus = ticketInfo.getString("ticketid.ticketstatus");
            if (TicketStatusEnum.CHECKED.getName().equals(ticketStatus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as above but for the RECOVERY status name; an empty collection returns false.
     */
    public static boolean isHaveRecoveryTicket(DynamicObjectCollection ticketInfoList) {
        for (DynamicObject ticketInfo : ticketInfoList) {
            String ticketStatus = ticketInfo.getString("ticketid.ticketstatus");
            if (TicketStatusEnum.RECOVERY.getName().equals(ticketStatus)) {
                return true;
            }
        }
        return false;
    }

    public static JSONObject buildTicketInfo(HashMap hashMap) {
        return processer.buildTicketInfo(hashMap);
    }

    public static JSONObject publish(JSONObject jsonObject) {
        return processer.publish(jsonObject);
    }

    public static JSONObject queryReceiveTicketList(long vipID, long branchId, int pageIndex, int pageSize) {
        return processer.queryReceiveTicketList(vipID, branchId, pageIndex, pageSize);
    }

    public static JSONObject queryReceiveTicketDetail(long schemeID, long vipID) {
        return processer.queryReceiveTicketDetail(schemeID, vipID);
    }

    public static JSONObject receiveTicket(long vipID,long schemeID,long branchId) {
        return processer.receiveTicket(vipID, schemeID, branchId);
    }
    public static JSONObject queryGiftListForTicket(long ticketId,long branchid,int pageIndex,int pageSize) {
        return processer.queryGiftListForTicket(ticketId,branchid,pageIndex,pageSize);
    }

    public static JSONObject activateByPosSaleOrder(long saleOrderId) {
        return processer.activateByPosSaleOrder(saleOrderId);
    }

    public static Boolean isHasOutstandingTicket(long schemeId, long vipID) {
        return processer.isHasOutstandingTicket(schemeId, vipID);

    }

    public static long getTicketInfoIdByschemeId(long schemeId, long vipID) {
        return processer.getTicketInfoIdByschemeId(schemeId, vipID);
    }


    public static JSONObject afterTicketPaySuccess(JSONObject paramJson, DynamicObjectCollection ticketTypes) {
        return processer.afterTicketPaySuccess(paramJson, ticketTypes);
    }

    /**
     * The query flattens each ticket type's tree entries and goods entries, so one ticket can
     * yield several rows. Each row is judged on its own, and the ticket id is added at most once,
     * however many of its rows pass. The result keeps the order in which tickets first pass.
     */
    public static List<Long> getMemberTicketInfo(QFilter filters, List<DynamicObject> lstGoods, long branchId, long memberId, String numberFilter) {
        // 定义最终结果
        List<Long> lstTickets = new ArrayList<>(0);
        // 过滤显示可用的会员礼券
        DynamicObjectCollection ticketColl = QueryServiceHelper.query("ocdbd_ticketinfo",
                "id,tickettypeid.isallgoods as isallgoods,tickettypeid.controlmethod as controlmethod," +
                        "publishbranchid,tickettypeid.treeentryentity.isapply as isapply,tickettypeid.treeentryentity.branch as branch," +
                        "tickettypeid.tictgoodsentry.type as type,tickettypeid.tictgoodsentry.goods as goods," +
                        "tickettypeid.tictgoodsentry.itemlabel as itemlabel,tickettypeid.tictgoodsentry.goodsclassify as goodsclassify," +
                        "tickettypeid.tictgoodsentry.brand as brand,tickettypeid.tictgoodsentry.saleattr as saleattr,vipid",
                filters.toArray());
        logger.info("订单确认礼券过滤 分类id：" + ticketColl.size());

        // 如果个人商品券没有 直接返回
        if (ticketColl == null || ticketColl.size() == 0) {
            return lstTickets;
        }
        // 礼券中分类ID集合
        List<Object> lstGoodsClassifyId = ticketColl.stream().filter(x ->
                        StringUtils.equals(DynamicObjectUtils.getString(x,"type"),"2") ||
                                (StringUtils.equals(DynamicObjectUtils.getString(x,"type"),"5") &&
                                        DynamicObjectUtils.getLong(x,"goodsclassify") > 0))
                .map(x -> DynamicObjectUtils.getLong(x,"goodsclassify"))
                .distinct().collect(Collectors.toList());

        logger.info("订单确认商品过滤 分类id：" + lstGoodsClassifyId.toString());

        logger.info("订单确认商品过滤 子分类id：" + lstGoodsClassifyId.toString());
        for (DynamicObject ticket : ticketColl) {
            // The member check runs only when numberFilter is non-empty. A row with vipid 0 is not
            // bound to a member and passes. With memberId 7, a row with vipid 9 is skipped, while
            // a row with vipid 7 or 0 goes on to the store check.
            if (StringUtils.isNotEmpty(numberFilter)) {
                // 判断是否属于该会员
                long vipIdTicket = DynamicObjectUtils.getLong(ticket,"vipid");
                if (vipIdTicket != 0 && vipIdTicket != memberId) {
                    continue;
                }
            }
            // 是否适用门店
            long ticketId = DynamicObjectUtils.getLong(ticket, "id");
            boolean isAllGoods = DynamicObjectUtil.getBoolean(ticket, "isallgoods");
            String ctrlMethod = DynamicObjectUtil.getString(ticket, "controlmethod");
            long applyBranchId = DynamicObjectUtil.getLong(ticket, "branch");
            boolean isApply = DynamicObjectUtil.getBoolean(ticket, "isapply");
            long publishBranchId = DynamicObjectUtil.getLong(ticket, "publishbranchid");

            // Control method "0" allows every store, "1" allows only the store that published the
            // ticket, and "2" allows only the branch on this row when its isapply flag is set. For
            // example, with ctrlMethod "2" and branchId 100, a row for branch 100 with isapply
            // true passes. A row for branch 200 is skipped, but another row of the same ticket may
            // still pass.
            boolean applyAll = StringUtils.equals(ctrlMethod, "0");
            boolean applyPublishStore = StringUtils.equals(ctrlMethod, "1") && publishBranchId == branchId;
            boolean applyStore = StringUtils.equals(ctrlMethod, "2") && applyBranchId == branchId && isApply;
            // 不适用门店
            if (!applyAll && !applyPublishStore && !applyStore) {
                continue;
            }

            /*********** 以下都适用门店情况 判断商品是否符合条件 *********************/
            if (isAllGoods) {
                // Tickets valid for all goods skip every goods, sale-attribute and inventory-type
                // check. The contains test stops the duplicate rows of one ticket from adding its
                // id twice.
                if (!lstTickets.contains(ticketId)) {
                    lstTickets.add(ticketId);
                }
                continue;
            }
            String  goodsType = DynamicObjectUtils.getString(ticket,"type");
            /*** 1:指定商品 2：指定分类  3：指定品牌  5：品牌+分类***/
            long itemId =DynamicObjectUtils.getLong(ticket,"itemlabel");
            long goodsClassid =DynamicObjectUtils.getLong(ticket,"goodsclassify");
            // The row's own classification and its child classes, so goods in a sub-class also match.
            Set<Object> classIds= ItemClassNodeUtil.queryChildItemClass(new HashSet(Collections.singletonList(goodsClassid)));
            long brandid =DynamicObjectUtils.getLong(ticket,"brand");
            List<Long> saleAttrIds= new ArrayList<>(0);
            long saleAttrId = DynamicObjectUtils.getLong(ticket,"saleattr");
            // A saleattr of 0 leaves the list empty, so the later sale-attribute check does not
            // filter this row.
            if (saleAttrId > 0) {
                saleAttrIds.add(saleAttrId);
            }
            // This list stays empty here, so the inventory-type half of isMatchSaleAttrOrInvType
            // never rejects a row in this method.
            List<Long> invTypeIds = new ArrayList<>(0);
            // Each case uses continue to drop the current row and break to go on to the
            // sale-attribute check. The default case drops rows of any other goods type, such as
            // "4".
            switch (goodsType) {
                case "1":
                    long goodsId = DynamicObjectUtils.getLong(ticket, "goods");
                    // Type "1" keeps the row only if some order goods has a goodsid equal to the
                    // row's goods.
                    if (lstGoods.stream().noneMatch(x ->DynamicObjectUtils.getPkValue(x,"goodsid")== goodsId)) {
                        continue;
                    }
                    break;
                case "2":
                    // Type "2" needs at least one order goods whose class is the row's class or
                    // one of its child classes.
                    if (!isMatchGoodsClass(classIds, lstGoods)) {
                        logger.info("订单确认商品过滤 子分类id：" + classIds);
                        continue;
                    }
                    break;
                case "3":
                    // Type "3" keeps the row only if some order goods has the row's brand.
                    if (lstGoods.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x,"brand") == brandid)) {
                        continue;
                    }
                    break;
                case "5":
                    // Type "5" needs both a class match and a brand match, but different goods may
                    // satisfy each. For example, goods A in the class and goods B of the brand
                    // together let the row pass.
                    boolean isMatchClass = isMatchGoodsClass(classIds, lstGoods);
                    boolean isMatchBrand = lstGoods.stream().anyMatch(x -> DynamicObjectUtils.getPkValue(x,"brand") == brandid);
                    if (!isMatchClass || !isMatchBrand) {
                        continue;
                    }
                    break;
                default:
                    continue;
            }

            // Runs only for rows that passed the goods-type switch, as a further filter.
            if (!isMatchSaleAttrOrInvType(saleAttrIds, invTypeIds, lstGoods)){
                continue;
            }
            // 加入可用礼券集合
            if (!lstTickets.contains(ticketId)) {
                lstTickets.add(ticketId);
            }
        }

        return lstTickets;
    }

    /**
     * 是否满足销售属性或渠道库存过滤
     * @param saleAttrIds
     * @param invTypeIds
     * @param lstGoods
     * @return
     */
    public static boolean isMatchSaleAttrOrInvType(List<Long> saleAttrIds, List<Long> invTypeIds, List<DynamicObject> lstGoods) {
        // Each non-empty id list needs at least one id that some goods carries. A null or empty
        // list adds no condition, so two empty lists return true. For example, with saleAttrIds
        // [5] and goods with saleattr 3 and 5, cnt becomes 1. The check passes, and the empty
        // inventory list then gives true.
        int cnt = 0;
        if (saleAttrIds != null && saleAttrIds.size() > 0) {
            for (Long saleAttrId : saleAttrIds) {
                if (lstGoods.stream().anyMatch(x ->DynamicObjectUtils.getPkValue(x,"saleattr") == saleAttrId.longValue())) {
                    cnt++;
                }
            }
            if (cnt == 0) {
                return false;
            }
        }
        // The counter is reset so that sale-attribute matches cannot satisfy the inventory-type
        // condition.
        cnt = 0;
        if (invTypeIds != null && invTypeIds.size() > 0) {
            for (Long invTypeId : invTypeIds) {
                // Compares each id against the goods' channelstocktypeid value, in the same way as
                // the sale-attribute loop above.
                if (lstGoods.stream().anyMatch(x ->DynamicObjectUtils.getPkValue(x,"channelstocktypeid") == invTypeId.longValue())) {
                    cnt++;
                }
            }
            if (cnt <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null or empty class set returns false, because no class can match. Otherwise it returns
     * true when at least one goods' goodsclass is in the set. The loop still visits every goods
     * and logs each one, even after the first match.
     */
    public static boolean isMatchGoodsClass(Set<Object> classIds, List<DynamicObject> lstGoods) {
        if (classIds == null || classIds.size() == 0) {
            return false;
        }
        Long doGoodsClass;
        // 从商品列表中取得符合条件的分类数量
        int cnt = 0;
        for (DynamicObject doGoods : lstGoods) {
            doGoodsClass = DynamicObjectUtils.getLong(doGoods,"goodsclass");
            logger.info("订单确认商品过滤 分类doGoodsClass："+doGoodsClass+", classIds:"+classIds );
            if (doGoodsClass != null && classIds.contains(doGoodsClass)) {
                cnt++;
            }
        }
        logger.info("订单确认商品过滤 分类cnt："+cnt );
        return cnt != 0;
    }

    /**
     * Loads the whole ticket record by id and reads the assigned inventory type's id through the
     * ticket type reference.
     */
    public static Long getInventoryTypeByTicket(long ticketId) {
        DynamicObject ticket = BusinessDataServiceHelper.loadSingle(ticketId,"ocdbd_ticketinfo");
        return ticket.getLong("tickettypeid.assigninvtype.id");
    }

}
