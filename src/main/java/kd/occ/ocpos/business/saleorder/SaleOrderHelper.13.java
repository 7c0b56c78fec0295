package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.OptionDirectEnum;
import kd.occ.ocbase.common.enums.TicketFlowOperTypeEnum;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdbd.business.helper.ticket.TicketsInfoHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Activates invitation tickets from a retail order and reverts them when a retail return brings
 * the kept amount under the activation amount.
 */
@SdkDeprecated
public class SaleOrderHelper {
    private static Log logger = LogFactory.getLog(SaleOrderHelper.class);

    /**
     * SEND is the status used for an activated ticket; unActivateTicket looks for this status
     * together with the order id set here.
     */
    private static void updatePosSaleOrder(DynamicObject ticketInfoDyn, DynamicObject posSaleOrderDyn) {
        ticketInfoDyn.set("ticketstatus", TicketStatusEnum.SEND.getName());
        ticketInfoDyn.set("activateposorderid", posSaleOrderDyn.getPkValue());
        ticketInfoDyn.set("activateposorderno", posSaleOrderDyn.getString("billno"));

        // 零售订单上增加 是否激活抵用券 标识
        posSaleOrderDyn.set("isactivateticket", true);
    }

    /**
     * 零售退货 反激活卡券
     * 
     * @param saleReturn
     */
    public static void unActivateTicket(DynamicObject saleReturn) {
        // A return with no goods lines changes nothing.
        DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleReturn, "goodsentryentity");
        if (CollectionUtils.isEmpty(docGoodsEntry))
            return;

        try {
            Set<Long> lstSrcBillId = new HashSet<>(0);

            for (DynamicObject doGoodsEntry : docGoodsEntry) {
                // Gift lines are left out. The Set collapses several lines from the same source
                // order into one id.
                if (DynamicObjectUtils.getBoolean(doGoodsEntry, "ispresent")) // 过滤赠品
                    continue;

                long entrySrcBillId = DynamicObjectUtils.getLong(doGoodsEntry, "entrysrcbillid");
                lstSrcBillId.add(entrySrcBillId);
            }

            // 查找零售订单 是否激活抵用券 非赠品
            QFilter filter = new QFilter("Id", "in", lstSrcBillId.toArray()); // 原始单据字段
            filter.and("isactivateticket", "=", true);
            filter.and("goodsentryentity.ispresent", "=", false);
            filter.and("goodsentryentity.isbook", "=", false);

            // 只查找非赠品的
            DynamicObjectCollection docSrcBill = QueryServiceHelper.query("ocpos_saleorder", "Id,isactivateticket,goodsentryentity.goodsid as goodsid,goodsentryentity.Id as srcbillentryid," + "goodsentryentity.linereceivableamount as linereceivableamount," + "goodsentryentity.linerefundamount as linerefundamount", filter.toArray()); // 筛选已激活的零售订单

            if (docSrcBill == null || docSrcBill.size() == 0)
                return;

            // The id set is reused for the orders that actually matched.
            lstSrcBillId.clear();
            List<DynamicObject> lstUpdateTicket = new ArrayList<>(0);
            for (DynamicObject x : docSrcBill) { // 查找赠送状态的卡券
                lstSrcBillId.add(DynamicObjectUtils.getLong(x, "Id"));
            }
            // These are tickets from an invitation that are in SEND status and were activated by
            // one of these orders.
            QFilter ticketFilter = new QFilter("olinvitateid", ">", 0L);
            ticketFilter.and("ticketstatus", "=", TicketStatusEnum.SEND.getName());
            ticketFilter.and("activateposorderid", "in", lstSrcBillId.toArray());
            DynamicObject[] ticketInfoDynArr = BusinessDataServiceHelper.load("ocdbd_ticketinfo", "id,number,name,vipid,auditdate,ticketstatus,tickettypeid," + "olinvitateid,activateposorderid,activateposorderno", ticketFilter.toArray()); // 筛选已激活的卡券

            // The query yields one row per goods line, so rows are grouped by order id to handle
            // each order once.
            Map<Long, List<DynamicObject>> mapSrcBill = docSrcBill.stream().collect(Collectors.groupingBy(g -> DynamicObjectUtils.getLong(g, "Id")));
            // 处理卡券
            for (Map.Entry<Long, List<DynamicObject>> entry : mapSrcBill.entrySet()) {
                long id = entry.getKey();
                List<DynamicObject> posItemDynArr = entry.getValue();
                List<DynamicObject> lstTicket = Arrays.stream(ticketInfoDynArr).filter(x -> DynamicObjectUtils.getLong(x, "activateposorderid") == id).collect(Collectors.toList());
                // An order with no activated ticket is skipped.
                if (lstTicket.size() == 0 || posItemDynArr.size() == 0)
                    continue;

                for (DynamicObject ticketInfoDyn : lstTicket) {
                    DynamicObject olInvitationDyn = ticketInfoDyn.getDynamicObject("olinvitateid");
                    // A ticket without an invitation is never reverted.
                    if (olInvitationDyn == null)
                        continue;
                    boolean isApplyAllItem = olInvitationDyn.getBoolean("isallgoods");// 全部商品
                    BigDecimal activateAmount = DynamicObjectUtils.getBigDecimal(olInvitationDyn, "activateamount");// 激活金额
                                                                                                                    // 用于判断实收金额
                                                                                                                    // 是否>=激活金额...
                    if (isApplyAllItem) { // 全部商品
                        BigDecimal totalRealAmount = BigDecimal.ZERO;
                        for (DynamicObject posItemDynRow : posItemDynArr) {
                            if (DynamicObjectUtils.getBoolean(posItemDynRow, "isbook")) { // 跳过预订商品
                                continue;
                            }

                            BigDecimal lineReceivableAmount = posItemDynRow.getBigDecimal("linereceivableamount");
                            // 减去实际退货金额
                            long entryId = DynamicObjectUtils.getLong(posItemDynRow, "srcbillentryid");
                            // The return line is matched to the order line through srcbillentryid.
                            // Its amount is taken as absolute, so the sign on the return line does
                            // not matter. For example, 100 receivable minus 30 returned leaves 70.
                            DynamicObject doGoodsEntry = docGoodsEntry.stream().filter(x -> DynamicObjectUtils.getLong(x, "srcbillentryid") == entryId).findFirst().orElse(null);
                            if (doGoodsEntry != null) {
                                BigDecimal retLineReceivableAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "linereceivableamount").abs();
                                lineReceivableAmount = lineReceivableAmount.subtract(retLineReceivableAmount);
                            } else {
                                BigDecimal lineRefundAmount = DynamicObjectUtils.getBigDecimal(posItemDynRow, "linerefundamount").abs();
                                lineReceivableAmount = lineReceivableAmount.subtract(lineRefundAmount);
                            }

                            totalRealAmount = totalRealAmount.add(lineReceivableAmount);
                        }

                        // The ticket stays activated while the amount kept after returns still
                        // reaches the threshold. For example, with an activation amount of 200 and
                        // 150 left, the ticket is reverted.
                        if (totalRealAmount.compareTo(activateAmount) >= 0) { // 实收金额>=激活金额
                            continue;
                        }
                    } else {
                        // itemAmountMap 里的 Key 是商品，Value 是满足抵用券的商品总金额
                        long ticketTypeID = DynamicObjectUtils.getPkValue(ticketInfoDyn, "tickettypeid");
                        DynamicObjectCollection ticketTypeDynArr = DynamicObjectUtils.getDynamicObjectCollection(olInvitationDyn, "tickettypeentry");
                        // The ticket type row is found by the ticket's type id. If no row matches,
                        // the ticket is left unchanged.
                        DynamicObject ticketTypeRowDyn = ticketTypeDynArr.stream().filter(item -> DynamicObjectUtils.getPkValue(item, "tickettypeid") == ticketTypeID).findFirst().orElse(null);
                        if (ticketTypeRowDyn == null)
                            continue;

                        DynamicObjectCollection itemDynArr = DynamicObjectUtils.getDynamicObjectCollection(ticketTypeRowDyn, "usecondentryentity");
                        Map<Long, BigDecimal> itemAmountMap = new HashMap<>(0);
                        for (DynamicObject posItemDynRow : posItemDynArr) {
                            if (DynamicObjectUtils.getBoolean(posItemDynRow, "isbook")) { // 跳过预订商品
                                continue;
                            }

                            long itemID = DynamicObjectUtils.getPkValue(posItemDynRow, "goodsid");
                            BigDecimal lineReceivableAmount = posItemDynRow.getBigDecimal("linereceivableamount");
                            // 减去实际退货金额
                            long entryId = DynamicObjectUtils.getLong(posItemDynRow, "srcbillentryid");
                            DynamicObject doGoodsEntry = docGoodsEntry.stream().filter(x -> DynamicObjectUtils.getLong(x, "srcbillentryid") == entryId).findFirst().orElse(null);
                            if (doGoodsEntry != null) {
                                BigDecimal retLineReceivableAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "linereceivableamount").abs();
                                lineReceivableAmount = lineReceivableAmount.subtract(retLineReceivableAmount);
                            } else {
                                BigDecimal lineRefundAmount = DynamicObjectUtils.getBigDecimal(posItemDynRow, "linerefundamount").abs();
                                lineReceivableAmount = lineReceivableAmount.subtract(lineRefundAmount);
                            }
                            itemAmountMap.put(itemID, lineReceivableAmount);
                        }

                        BigDecimal totalAmount = BigDecimal.ZERO;// 总金额
                        for (DynamicObject itemDyn : itemDynArr) {
                            // Only goods listed in the ticket type's use conditions count. A
                            // listed goods missing from the order adds nothing.
                            BigDecimal itemAmount = itemAmountMap.get(DynamicObjectUtils.getPkValue(itemDyn, "goods"));
                            totalAmount = itemAmount == null ? totalAmount : totalAmount.add(itemAmount);
                        }
                        if (totalAmount.compareTo(activateAmount) >= 0) { // 实收金额>=激活金额
                            continue;
                        }
                    }
                    // The ticket goes back to the state activateTicket searches for: waiting
                    // status and order id 0. A later qualifying order can then activate it again.
                    ticketInfoDyn.set("ticketstatus", TicketStatusEnum.WAIT_ACTIVATE.getName());
                    ticketInfoDyn.set("activateposorderid", 0L);
                    ticketInfoDyn.set("activateposorderno", ""); // 恢复为待激活
                    lstUpdateTicket.add(ticketInfoDyn);
                }
            }

            if (lstUpdateTicket.size() > 0) {
                for (DynamicObject ticketInfoDyn : lstUpdateTicket) {
                    // The return's bill number is put on the ticket only while the action flow is
                    // written, so the flow records the return. It is cleared again before the
                    // batch save, so the saved ticket keeps no order number.
                    ticketInfoDyn.set("activateposorderno", DynamicObjectUtils.getString(saleReturn, "billno"));
                    TicketsInfoHelper.saveActivateTicketActionFlow(ticketInfoDyn, saleReturn, OptionDirectEnum.OPTIONDIRECT_NEG, TicketFlowOperTypeEnum.TICKET_ACTIVATE, "gcm_ticketactivate");
                    ticketInfoDyn.set("activateposorderno", "");
                }

                // All reverted tickets are saved in one batch after their flows are written.
                SaveServiceHelper.save(lstUpdateTicket.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            logger.error("零售退货单单号：" + DynamicObjectUtils.getString(saleReturn, "billno") + "礼券反激活失败", e);
        }
    }

    public static void activateTicket(DynamicObject saleOrder) {
        String srcBizType = DynamicObjectUtils.getString(saleOrder, "srcbiztype");
        // Skips only when the order is already flagged as activated and its source business type
        // is "H". An already flagged order of any other type is still checked for a ticket.
        if (DynamicObjectUtils.getBoolean(saleOrder, "isactivateticket") && StringUtils.equals(srcBizType, "H"))
            return;

        // 卡券场景下，激活抵用券
        long vipId = DynamicObjectUtils.getPkValue(saleOrder, "member");
        Date saleEndTime = DynamicObjectUtils.getDate(saleOrder, "saleendtime");

        // 查找待激活的卡券
        QFilter ticketFilter = new QFilter("olinvitateid", ">", 0L);
        ticketFilter.and("activateposorderid", "=", 0L); // 没被激活的
        ticketFilter.and("vipid", "=", vipId);
        // Only tickets audited before the order's sale end time qualify.
        ticketFilter.and("auditdate", "<", saleEndTime); // 审核时间需小于零售订单的销售结束时间
        ticketFilter.and("ticketstatus", "=", TicketStatusEnum.WAIT_ACTIVATE.getName());
        DynamicObject[] ticketInfoDynArr = BusinessDataServiceHelper.load("ocdbd_ticketinfo", "id,number,name,vipid,auditdate,ticketstatus,tickettypeid," + "olinvitateid,activateposorderid,activateposorderno", ticketFilter.toArray());

        // 不满足条件时 continue 跳到下一张卡券，激活一张后使用 return 结束
        for (DynamicObject ticketInfoDyn : ticketInfoDynArr) {
            DynamicObject olInvitationDyn = ticketInfoDyn.getDynamicObject("olinvitateid");
            if (olInvitationDyn == null)
                continue;
            boolean isApplyAllItem = olInvitationDyn.getBoolean("isallgoods");// 全部商品
            BigDecimal activateAmount = DynamicObjectUtils.getBigDecimal(olInvitationDyn, "activateamount");// 激活金额
                                                                                                            // 用于判断实收金额
                                                                                                            // 是否>=激活金额...
            DynamicObjectCollection posItemDynArr = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");

            // This total of non-booked lines is used only when the ticket applies to all goods.
            BigDecimal totalRealAmount = BigDecimal.ZERO;// 实收金额
            for (DynamicObject posItemDynRow : posItemDynArr) {
                if (DynamicObjectUtils.getBoolean(posItemDynRow, "isbook")) { // 跳过预订商品
                    continue;
                }

                BigDecimal lineReceivableAmount = posItemDynRow.getBigDecimal("linereceivableamount");
                totalRealAmount = totalRealAmount.add(lineReceivableAmount);
            }

            if (isApplyAllItem) { // 全部商品
                if (totalRealAmount.compareTo(activateAmount) < 0) { // 实收金额 小于 激活金额
                    continue;
                }
            } else {
                // itemAmountMap 里的 Key 是商品，Value 是满足抵用券的商品总金额
                long ticketTypeID = DynamicObjectUtils.getPkValue(ticketInfoDyn, "tickettypeid");
                DynamicObjectCollection ticketTypeDynArr = DynamicObjectUtils.getDynamicObjectCollection(olInvitationDyn, "tickettypeentry");
                DynamicObject ticketTypeRowDyn = ticketTypeDynArr.stream().filter(x -> DynamicObjectUtils.getPkValue(x, "tickettypeid") == ticketTypeID).findFirst().orElse(null);
                if (ticketTypeRowDyn == null)
                    continue;

                DynamicObjectCollection itemDynArr = DynamicObjectUtils.getDynamicObjectCollection(ticketTypeRowDyn, "usecondentryentity");
                posItemDynArr = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");

                Map<Long, BigDecimal> itemAmountMap = new HashMap<>(0);
                for (DynamicObject posItemDynRow : posItemDynArr) {
                    if (DynamicObjectUtils.getBoolean(posItemDynRow, "isbook")) { // 跳过预订商品
                        continue;
                    }

                    long itemID = DynamicObjectUtils.getPkValue(posItemDynRow, "goodsid");
                    BigDecimal lineReceivableAmount = posItemDynRow.getBigDecimal("linereceivableamount");
                    itemAmountMap.put(itemID, lineReceivableAmount);
                }

                BigDecimal totalAmount = BigDecimal.ZERO;// 总金额
                for (DynamicObject itemDyn : itemDynArr) {
                    BigDecimal itemAmount = itemAmountMap.get(DynamicObjectUtils.getPkValue(itemDyn, "goods"));
                    totalAmount = itemAmount == null ? totalAmount : totalAmount.add(itemAmount);
                }
                if (totalAmount.compareTo(activateAmount) < 0) { // 实收金额 小于 激活金额
                    continue;
                }
            }

            updatePosSaleOrder(ticketInfoDyn, saleOrder);
            // The ticket is saved before its action flow is written. Only the ticket is saved
            // here; the order's isactivateticket flag is set on the passed object and left for the
            // caller.
            SaveServiceHelper.save(new DynamicObject[] { ticketInfoDyn });
            TicketsInfoHelper.saveActivateTicketActionFlow(ticketInfoDyn, saleOrder, OptionDirectEnum.OPTIONDIRECT_RIGHT, TicketFlowOperTypeEnum.TICKET_ACTIVATE, "gcm_ticketactivate");
            return;
        }
    }
}
