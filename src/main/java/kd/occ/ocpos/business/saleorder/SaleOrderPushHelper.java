/*
 * Pushes point-of-sale sale documents into their downstream documents and repairs the row
 * cross-references that a push or merge leaves behind. billAutoPushSaleOrderAudit routes by source
 * entity. An exchange bill is pushed to both a sale order and a sale return. A sale order or sale
 * return is pushed to a retail bill, an order bill or both, depending on whether its goods rows
 * are booked. Each routine returns a JSON object with a "status" of "true" or "false" and an
 * accumulated "msg". The remaining methods rewrite comma-separated goods row numbers in the gift,
 * ticket and point sub-entries, and build reversed goods rows for exchange bills; the only static
 * field is the logger.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.push.AutoPushHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @operationIdm 销售单据下推公用类
 */
public class SaleOrderPushHelper {

    /**
     * Shared logger; it receives the caught push exceptions from the audit routines at info level,
     * plus the three elapsed-time lines written by autoPushAndSubmit.
     */
    private static final Log log = LogFactory.getLog(SaleOrderPushHelper.class);

    /**
     * @operation 单据自动下推并审核
     */
    public static JSONObject billAutoPushSaleOrderAudit(DynamicObject dataEntity, String sourceEntityNumber) {

        // Starts as an empty object so the default branch has something to fill; the two known
        // branches replace it with the object returned by the routine they call.
        JSONObject jsonObject = new JSONObject();
        // Switching on a String means a null sourceEntityNumber throws NullPointerException here,
        // so callers must pass a non-null entity key.
        switch (sourceEntityNumber) {
            // An exchange bill fans out into two target documents, and both of its pushes must
            // succeed for a "true" status.
            case "ocpos_salechange":
                jsonObject = billAutoPushSaleOrderChangeAudit(dataEntity, sourceEntityNumber);
                break;
            // A sale order and a sale return share one routine, which chooses its targets from the
            // booked flag on the goods rows rather than from the entity key.
            case "ocpos_saleorder":
            case "ocpos_saleorder_return":
                jsonObject = billAutoPushRetailOrderAudit(dataEntity, sourceEntityNumber);
                break;
            // Any other entity key performs no push at all and reports "false", with a message
            // naming the unsupported key, so callers can tell an unhandled source apart from a
            // failed push.
            default:
                jsonObject.put("status", "false");
                jsonObject.put("msg", String.format("单据标识：%s自动下推并审核功能未实现。", sourceEntityNumber));
        }
        return jsonObject;
    }

    /*
     *
     * @param  : DynamicObject dataEntity 换货单实体
     * @param  : String sourceEntityNumber 源单实体标识
     * @return : JSONObject 下推结果 status：true、false msg:下推失败信息
     * @description: 换货单审核时，自动下推零售开单、零售退货单
     */
    public static JSONObject billAutoPushSaleOrderChangeAudit(DynamicObject dataEntity, String sourceEntityNumber) {
        // The result carries only "status" and "msg"; no target bill ids are returned, so callers
        // needing them must look them up separately.
        JSONObject jsonResult = new JSONObject();
        // The same primary key drives both pushes below; each push reloads the source through
        // AutoPushHelper rather than using the in-memory entity.
        Object pkId = DynamicObjectUtils.getPkValue(dataEntity);

        // Each flag is set only by its own successful push, so a partial success (sale order
        // created, return not) still ends in status "false".
        boolean isSuccessSale = false;
        boolean isSuccessSaleReturn = false;
        // One builder collects text from both pushes in order, so the second push's errors are
        // appended directly after the first's.
        StringBuilder pushMsgBuilder = new StringBuilder();

        // A key other than the exchange bill skips both pushes, leaving both flags false and msg
        // empty, which yields status "false" with no message.
        if (StringUtils.equalsIgnoreCase(sourceEntityNumber, "ocpos_salechange")) {
            try {
                // First push: exchange bill to sale order, running the audit operation on the
                // created bill.
                OperationResult pushResult = AutoPushHelper.autoPushBill(pkId, sourceEntityNumber, "ocpos_saleorder", "audit");
                // A null result is recorded as a failure message containing the bill number; the
                // flag stays false so the overall status becomes "false".
                if (pushResult == null)
                    pushMsgBuilder.append(String.format("换货单%s下推零售开单失败:null", DynamicObjectUtils.getString(dataEntity, "billno")));
                else if (!pushResult.isSuccess()) {
                    // Each error or validation entry contributes title, then message, then a
                    // comma; for two entries "T1"/"m1" and "T2"/"m2" the builder reads
                    // "T1m1,T2m2,".
                    pushResult.getAllErrorOrValidateInfo().forEach(info -> pushMsgBuilder.append(info.getTitle()).append(info.getMessage()).append(','));
                    // The last comma in the builder is dropped, turning "T1m1,T2m2," into
                    // "T1m1,T2m2"; the search covers the whole shared builder, not only this
                    // push's part.
                    int lastComma = pushMsgBuilder.lastIndexOf(",");
                    if (lastComma >= 0)
                        pushMsgBuilder.deleteCharAt(lastComma);

                    // The summary message is used only when the shared builder is still empty,
                    // i.e. no detail entries and no earlier text from this call.
                    if (pushMsgBuilder.length() == 0)
                        pushMsgBuilder.append(pushResult.getMessage());
                } else {
                    // Only a non-null, successful result marks the sale order half as done.
                    isSuccessSale = true;
                }
            } catch (Exception e) {
                // The exception is swallowed so the return push below still runs; the bill number
                // and exception text go both to the log and to msg.
                String errmsg = String.format("换货单%s下推零售开单失败:%s", DynamicObjectUtils.getString(dataEntity, "billno"), e.getMessage());
                log.info(errmsg);
                pushMsgBuilder.append(errmsg);
            }

            // Second push: exchange bill to sale return; it runs whether or not the first push
            // succeeded, so one half can exist without the other.
            try {
                // Same handling pattern as the first push, only the target entity and message
                // wording differ.
                OperationResult pushResult = AutoPushHelper.autoPushBill(pkId, sourceEntityNumber, "ocpos_saleorder_return", "audit");
                if (pushResult == null)
                    pushMsgBuilder.append(String.format("换货单%s下推退货单失败:null", DynamicObjectUtils.getString(dataEntity, "billno")));
                else if (!pushResult.isSuccess()) {
                    pushResult.getAllErrorOrValidateInfo().forEach(info -> pushMsgBuilder.append(info.getTitle()).append(info.getMessage()).append(','));
                    int lastComma = pushMsgBuilder.lastIndexOf(",");
                    if (lastComma >= 0)
                        pushMsgBuilder.deleteCharAt(lastComma);

                    if (pushMsgBuilder.length() == 0)
                        pushMsgBuilder.append(pushResult.getMessage());
                } else {
                    // Only a non-null, successful result marks the return half as done.
                    isSuccessSaleReturn = true;
                }
            } catch (Exception e) {
                // A failure here is also swallowed; msg may then hold messages from both pushes
                // one after another.
                String errmsg = String.format("换货单%s下推退货单失败:%s", DynamicObjectUtils.getString(dataEntity, "billno"), e.getMessage());
                log.info(errmsg);
                pushMsgBuilder.append(errmsg);
            }
        }

        // Both halves are required; any failure, null result or exception in either push makes the
        // status "false".
        if (isSuccessSale && isSuccessSaleReturn) {
            jsonResult.put("status", "true");
        } else {
            jsonResult.put("status", "false");
        }
        // msg is set even on success and is normally empty then, since nothing is appended on the
        // success path.
        jsonResult.put("msg", pushMsgBuilder.toString());
        return jsonResult;
    }

    /*
     *
     * @param  : DynamicObject dataEntity 零售开单实体
     * @param  : String sourceEntityNumber 源单实体标识
     * @return : JSONObject 下推结果 status：true、false msg:下推失败信息
     * @description: 零售开单、零售退货单审核时，自动下推零售单、预订单
     */
    @SdkDeprecated
    public static JSONObject billAutoPushRetailOrderAudit(DynamicObject dataEntity, String sourceEntityNumber) {
        // Same result contract as the exchange routine: "status" "true"/"false" plus the
        // accumulated "msg".
        JSONObject jsonResult = new JSONObject();
        Object pkId = DynamicObjectUtils.getPkValue(dataEntity);

        // When only one target is pushed, its success sets both flags, so the final check reduces
        // to that single push.
        boolean isSuccessRetail = false;
        boolean isSuccessOrder = false;

        // A single builder collects messages from whichever pushes run in the chosen branch.
        StringBuilder pushMsgBuilder = new StringBuilder();

        // "1" means every goods row is a sale row (or there are none), "0" means every row is
        // booked, "2" means both kinds are present.
        String isMergeBill = getMergeBillType(dataEntity);
        // All rows sold: only the retail bill is needed, so its success alone completes the call.
        if (StringUtils.equalsIgnoreCase(isMergeBill, "1")) {
            try {
                // Push to the retail bill with the audit operation.
                OperationResult pushResult = AutoPushHelper.autoPushBill(pkId, sourceEntityNumber, "ocococ_retailbill", "audit");
                if (pushResult == null)
                    pushMsgBuilder.append(String.format("零售开单%s下推零售单失败:null", DynamicObjectUtils.getString(dataEntity, "billno")));
                else if (!pushResult.isSuccess()) {
                    pushResult.getAllErrorOrValidateInfo().forEach(info -> pushMsgBuilder.append(info.getTitle()).append(info.getMessage()).append(','));
                    int lastComma = pushMsgBuilder.lastIndexOf(",");
                    if (lastComma >= 0)
                        pushMsgBuilder.deleteCharAt(lastComma);

                    if (pushMsgBuilder.length() == 0)
                        pushMsgBuilder.append(pushResult.getMessage());
                } else {
                    // No order bill is needed in this branch, so the order flag is set together
                    // with the retail flag.
                    isSuccessRetail = true;
                    isSuccessOrder = true;
                }
            } catch (Exception e) {
                String errmsg = String.format("零售开单%s下推零售单失败:%s", DynamicObjectUtils.getString(dataEntity, "billno"), e.getMessage());
                log.info(errmsg);
                pushMsgBuilder.append(errmsg);
            }
        } else if (StringUtils.equalsIgnoreCase(isMergeBill, "0")) {

            try {
                // Push to the order bill with the audit operation.
                OperationResult pushResult = AutoPushHelper.autoPushBill(pkId, sourceEntityNumber, "ocococ_orderbill", "audit");
                if (pushResult == null)
                    pushMsgBuilder.append(String.format("零售开单%s下推预订单失败:null", DynamicObjectUtils.getString(dataEntity, "billno")));
                else if (!pushResult.isSuccess()) {
                    pushResult.getAllErrorOrValidateInfo().forEach(info -> pushMsgBuilder.append(info.getTitle()).append(info.getMessage()).append(','));
                    int lastComma = pushMsgBuilder.lastIndexOf(",");
                    if (lastComma >= 0)
                        pushMsgBuilder.deleteCharAt(lastComma);

                    if (pushMsgBuilder.length() == 0)
                        pushMsgBuilder.append(pushResult.getMessage());
                } else {
                    // No retail bill is needed here, so the retail flag is set together with the
                    // order flag.
                    isSuccessOrder = true;
                    isSuccessRetail = true;
                }
            } catch (Exception e) {
                String errmsg = String.format("零售开单%s下推预订单失败:%s", DynamicObjectUtils.getString(dataEntity, "billno"), e.getMessage());
                log.info(errmsg);
                pushMsgBuilder.append(errmsg);
            }
        } else {
            try {
                // Retail bill push for the sale rows of a mixed bill.
                OperationResult pushResult = AutoPushHelper.autoPushBill(pkId, sourceEntityNumber, "ocococ_retailbill", "audit");
                if (pushResult == null)
                    pushMsgBuilder.append(String.format("零售开单%s下推零售单失败:null", DynamicObjectUtils.getString(dataEntity, "billno")));
                else if (!pushResult.isSuccess()) {
                    pushResult.getAllErrorOrValidateInfo().forEach(info -> pushMsgBuilder.append(info.getTitle()).append(info.getMessage()).append(','));
                    int lastComma = pushMsgBuilder.lastIndexOf(",");
                    if (lastComma >= 0)
                        pushMsgBuilder.deleteCharAt(lastComma);

                    if (pushMsgBuilder.length() == 0)
                        pushMsgBuilder.append(pushResult.getMessage());
                } else {
                    // Sets only the retail flag; the order push below decides the other.
                    isSuccessRetail = true;
                }
            } catch (Exception e) {
                String errmsg = String.format("零售开单%s下推零售单失败:%s", DynamicObjectUtils.getString(dataEntity, "billno"), e.getMessage());
                log.info(errmsg);
                pushMsgBuilder.append(errmsg);
            }

            // Order bill push for the booked rows; it runs even if the retail push failed.
            try {
                OperationResult pushResult = AutoPushHelper.autoPushBill(pkId, sourceEntityNumber, "ocococ_orderbill", "audit");
                if (pushResult == null)
                    pushMsgBuilder.append(String.format("零售开单%s下推预订单失败:null", DynamicObjectUtils.getString(dataEntity, "billno")));
                else if (!pushResult.isSuccess()) {
                    pushMsgBuilder.append(pushResult.getMessage());
                    pushResult.getAllErrorOrValidateInfo().forEach(info -> pushMsgBuilder.append(info.getTitle()).append(info.getMessage()).append(','));
                    int lastComma = pushMsgBuilder.lastIndexOf(",");
                    if (lastComma >= 0)
                        pushMsgBuilder.deleteCharAt(lastComma);

                    if (pushMsgBuilder.length() == 0)
                        pushMsgBuilder.append(pushResult.getMessage());
                } else {
                    // Sets only the order flag, completing the pair required for status "true".
                    isSuccessOrder = true;
                }
            } catch (Exception e) {
                String errmsg = String.format("零售开单%s下推预订单失败:%s", DynamicObjectUtils.getString(dataEntity, "billno"), e.getMessage());
                log.info(errmsg);
                pushMsgBuilder.append(errmsg);
            }
        }

        // Both flags must be true; in the single-target branches one successful push already set
        // both.
        if (isSuccessRetail && isSuccessOrder) {
            jsonResult.put("status", "true");
        } else {
            jsonResult.put("status", "false");
        }
        jsonResult.put("msg", pushMsgBuilder.toString());
        return jsonResult;
    }

    /**
     * Classifies the goods rows by their booked flag. Example: rows with isbook true, false gives
     * "2"; true, true gives "0"; an empty collection leaves both flags false and keeps the default
     * "1".
     */
    public static String getMergeBillType(DynamicObject dataEntity) {
        String isMergeBillType = "1";
        boolean isSale = false;
        boolean isBook = false;
        // The booked flag is read from every row of the goods entry.
        DynamicObjectCollection goodsEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        for (DynamicObject entryItem : goodsEntity) {
            // Any booked row sets isBook; any other row sets isSale. Both flags only ever switch
            // on, so one row of each kind is enough for "2".
            if (DynamicObjectUtil.getBoolean(entryItem, "isbook")) isBook = true;
            else isSale = true;
        }

        // The mixed case is tested first, because both single-kind tests would also be true when
        // both flags are set.
        if (isBook && isSale)
            isMergeBillType = "2";
        else if (isBook)
            isMergeBillType = "0";
        else if (isSale)
            isMergeBillType = "1";

        return isMergeBillType;
    }

    /**
     * @param saleOrder            销售单实体
     * @param isWholeBillPush      是否整单下推
     * @param lstData              部分下推行数据
     * @param customParamJson      自定义参数
     * @param targetEntityId       目标单据Entity标识
     * @operation 销售单下推并提交目标单据
     */
    public static JSONObject autoPushAndSubmit(DynamicObject saleOrder,
                                               boolean isWholeBillPush,
                                               List<Map<String, Object>> lstData,
                                               JSONObject customParamJson,
                                               String targetEntityId) {
        // Result keys: "success" (Boolean), "billId" (first created id or 0L), "error" (text,
        // empty on full success) and, once the push succeeded, "isSubmit".
        JSONObject jsonResult = new JSONObject();

        // Start of the timing window for the first elapsed-time log line; it is reset after each
        // logged stage.
        long starttime = System.currentTimeMillis();

        // The source is fixed to the sale order; the entry key and delivery sub-entry key tell
        // SaleOrderDrawHelper where the selectable rows live.
        String sourceEntityId = "ocpos_saleorder";
        String sourceEntryKey = "goodsentryentity";
        String srcSubEntryKey = "salesorderdelivery";

        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntityId);
        pushArgs.setTargetEntityNumber(targetEntityId);
        // Asking for a conversion report makes per-bill fail messages available through
        // getBillReports when the push fails without a summary message.
        pushArgs.setBuildConvReport(true);

        /* 传入自定义参数 */
        if (customParamJson != null) {
            // Custom parameters travel to the conversion as one JSON string under the key
            // "customparam".
            pushArgs.addCustomParam("customparam", customParamJson.toJSONString());
        }

        // Builds the selected rows either from the whole bill or only from the rows described in
        // lstData, depending on isWholeBillPush.
        ListSelectedRowCollection selectedRows =
                SaleOrderDrawHelper.getAllListSelectedRow(saleOrder, isWholeBillPush, lstData, sourceEntryKey, srcSubEntryKey);
        // With nothing selected no push is attempted; the caller gets success false, billId 0L and
        // an error text.
        if (ObjectUtils.isEmpty(selectedRows)) {
            /*未选择商品行，则组织返回错误消息*/
            jsonResult.put("success", Boolean.FALSE);
            jsonResult.put("billId", 0L);
            jsonResult.put("error", "未选择商品。");
            return jsonResult;
        }
        // The selected rows are added to the push arguments only after the emptiness check.
        pushArgs.getSelectedRows().addAll(selectedRows);
        // Logs the elapsed milliseconds for selecting rows, then restarts the clock for the push
        // stage.
        log.info("申请零售换货单耗时统计4："+(System.currentTimeMillis()-starttime)+" 毫秒");
        starttime = System.currentTimeMillis();

        // Converts and saves the target bills in one call; nothing is submitted yet.
        ConvertOperationResult convertResult = ConvertServiceHelper.pushAndSave(pushArgs);

        log.info("申请零售换货单耗时统计5："+(System.currentTimeMillis()-starttime)+" 毫秒");
        //下推后将领用数量清零
        SaleOrderDrawHelper.setDrawQtyZero(saleOrder);
        starttime = System.currentTimeMillis();

        // Failure keeps "billId" at 0L and stops before any submit.
        if (!convertResult.isSuccess()) {
            // The summary message is preferred; per-bill report messages are used only when it is
            // empty.
            String errMessage = convertResult.getMessage();
            if (StringUtils.isEmpty(errMessage)) {
                StringBuilder errorMsg = new StringBuilder();
                List<SourceBillReport> billReports = convertResult.getBillReports();
                // Report fail messages are joined without any separator, in report order.
                for (SourceBillReport billReport : billReports) {
                    errorMsg.append(billReport.getFailMessage());
                }
                errMessage = errorMsg.toString();
            }
            jsonResult.put("success", Boolean.FALSE);
            jsonResult.put("billId", 0L);
            // The error text is prefixed with the save-failed wording so callers can tell a save
            // failure from a submit failure.
            jsonResult.put("error", "保存失败:" + errMessage);
            return jsonResult;
        }

        // All created ids are collected; billId reports only the first, while the submit below
        // covers all of them.
        Object[] targetBillIds = convertResult.getTargetBillIds().toArray();
        // success is TRUE once the save worked, even if the submit below fails; callers must also
        // check "isSubmit".
        jsonResult.put("success", Boolean.TRUE);
        jsonResult.put("billId", targetBillIds[0]);

        //提交目标单据
        String errMessage = "";

        // Runs the "submit" operation on every created target bill in one call with default
        // options.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetEntityId, targetBillIds, OperateOption.create());
        // Logs the elapsed milliseconds for the push result handling and submit.
        log.info("申请零售换货单耗时统计6："+(System.currentTimeMillis()-starttime)+" 毫秒");
        boolean isSubmit = submitResult.isSuccess();
        // Records whether the submit succeeded; on failure only "error" explains why, and the
        // saved bills remain.
        jsonResult.put("isSubmit", isSubmit);
        if (!isSubmit) {
            errMessage = "提交失败：" + submitResult.getMessage();
        }
        // "error" is overwritten here, ending as an empty string when the submit succeeded.
        jsonResult.put("error", errMessage);

        return jsonResult;
    }

    /**
     * Entry point after a push: builds the row-number maps from the goods rows, then remaps the
     * gift, ticket and point sub-entries unless the bill type is guide or group.
     */
    public static void afterPushUpdateSendTicketPointEntitys(DynamicObject dataEntity, DynamicObjectCollection entryEntity) {

        // The base bill type id decides whether the remapping below runs at all.
        DynamicObject baseBillType = DynamicObjectUtils.getDynamicObject(dataEntity, "basebilltype");
        long baseBillTypeId = DynamicObjectUtils.getPkValue(baseBillType);
        // The header field holding the source business type differs by entity: the sale order uses
        // "srcbiztype", any other entity "srcbillbiztype".
        String srcBizTypeFieldKey = "srcbillbiztype";
        String targetBillName = dataEntity.getDynamicObjectType().getName();
        if(targetBillName.equalsIgnoreCase("ocpos_saleorder")){
            srcBizTypeFieldKey = "srcbiztype";
        }
        String srcBizType = DynamicObjectUtils.getString(dataEntity, srcBizTypeFieldKey);

        // The maps are sized to the goods row count, since each goods row adds at most one entry
        // to one of them.
        int entitySize = entryEntity.size();
        Map<String, String> srcSeqRetSeqMap = new HashMap<>(entitySize);
        Map<String, DynamicObject> promoteSendSrcSeqGoodsEntryMap = new HashMap<>(entitySize);
        Map<Integer, DynamicObject> manualSendSrcSeqGoodsEntryMap = new HashMap<>(entitySize);
        // Fills the three maps in place; they are the only channel between getMapData and
        // updateSendTicketPointEntitys.
        SaleOrderPushHelper.getMapData(entryEntity, srcSeqRetSeqMap, promoteSendSrcSeqGoodsEntryMap, manualSendSrcSeqGoodsEntryMap);

        //导购出单、团购单禁止走以下逻辑
        if(baseBillTypeId != BillTypeEnum.GUIDE.getId() && baseBillTypeId != BillTypeEnum.GROUP.getId()) {
            // Guide and group bills skip the remapping; their maps are built but not used.
            updateSendTicketPointEntitys(dataEntity, entryEntity,
                    srcSeqRetSeqMap, promoteSendSrcSeqGoodsEntryMap, manualSendSrcSeqGoodsEntryMap, srcBizType);
        }
    }

    /**
     * Sorts goods rows into three lookups keyed by the source row number. Sale rows map source seq
     * to new seq as strings; gift rows of type "3" map source seq to the row; other gift rows map
     * their promoteseq to the row. Later rows with the same key overwrite earlier ones.
     */
    public static void getMapData(DynamicObjectCollection entryEntity, Map<String, String> srcSeqRetSeqMap,
        Map<String, DynamicObject> promoteSendSrcSeqGoodsEntryMap, Map<Integer, DynamicObject> manualSendSrcSeqGoodsEntryMap) {
        // 建立原销售单商品行号与新销售单商品行号对照表
        for (DynamicObject entryItem : entryEntity) {
            // The initial source seq takes priority; 0 means unset, so the row's srcseq is used
            // instead.
            int srcSeq = DynamicObjectUtils.getInt(entryItem, "inisrcseq");
            if (srcSeq == 0) srcSeq = entryItem.getInt("srcseq");
            // Gift rows never enter the seq map, so remapped goods-number lists only ever point to
            // sale rows.
            boolean isPresent = entryItem.getBoolean("ispresent");
            if (isPresent) {
                String giftType = entryItem.getString("gifttype");
                // Gift type "3" rows are found later through a promotion entry's source goods seq.
                if (StringUtils.equals(giftType, "3")) {
                    promoteSendSrcSeqGoodsEntryMap.put(String.valueOf(srcSeq), entryItem);
                } else {
                    // Other gift rows are found later through a send row's seq, which is matched
                    // against this promoteseq.
                    int srcPromoteSeq = entryItem.getInt("promoteseq");
                    manualSendSrcSeqGoodsEntryMap.put(srcPromoteSeq, entryItem);
                }
            } else {
                // Example: a sale row with inisrcseq 0, srcseq 3 and seq 1 adds "3" -> "1", so "3"
                // in a source list later becomes "1".
                String seq = entryItem.getString("seq");
                srcSeqRetSeqMap.put(String.valueOf(srcSeq), seq);
            }
        }
    }

    /**
     * Rewrites the goods row numbers stored in the promotion, gift, ticket and point sub-entries
     * using the maps from getMapData, drops rows that should not carry over, de-duplicates rows by
     * their initial seq, and for exchange rows of change type "2" on a non-return bill also clears
     * their link to the source.
     */
    public static void updateSendTicketPointEntitys(DynamicObject dataEntity, DynamicObjectCollection entryEntity,
                                                    Map<String, String> srcSeqRetSeqMap, Map<String, DynamicObject> promoteSendSrcSeqGoodsEntryMap,
                                                    Map<Integer, DynamicObject> manualSendSrcSeqGoodsEntryMap, String srcBizType) {

        // The return entity flips which sale option is deleted in the three sub-entries below.
        boolean isReturn = false;
        String targetBillName = dataEntity.getDynamicObjectType().getName();
        if(targetBillName.equalsIgnoreCase("ocpos_saleorder_return")){
            isReturn = true;
        }

        // The header source bill id is compared with each row's own source bill id below.
        long sourceBillId = DynamicObjectUtils.getLong(dataEntity, "sourcebillid");
        String srcChangeItemType = DynamicObjectUtils.getString(dataEntity, "srcchangeitemtype");
        boolean isSetEmptyByChangeItemType = false;
        long updateSourceBillId = 0;
        // Only a non-return bill whose source exchange used change type "2" has its source row
        // links cleared.
        if(!isReturn && StringUtils.equals(srcChangeItemType, "2")){//赠券换货单 零售开单，清空原单信息
            isSetEmptyByChangeItemType = true;
        }
        // 更新商品条目相关信息
        for (DynamicObject entryItem : entryEntity) {
            // The goods row's srcseq is zeroed before the gift check, so gift rows lose it too.
            if(isSetEmptyByChangeItemType){
                entryItem.set("srcseq", 0);
            }
            // Gift goods rows carry no promotion entries to remap and no source bill id to
            // consider here.
            boolean isPresent = entryItem.getBoolean("ispresent");
            if (isPresent) {
                continue;
            }
            // Each promotion entry gets its executing-goods list and gift row number rewritten
            // from the maps.
            DynamicObjectCollection salesOrderPromote = entryItem.getDynamicObjectCollection("salesorderpromote");
            if (!CollectionUtils.isEmpty(salesOrderPromote)) {
                for (DynamicObject promoteEntry : salesOrderPromote) {
                    String srcPromoteGoodsSeq = DynamicObjectUtils.getString(promoteEntry, "srcpromotegoodsseq");
                    // The gift row is looked up by the source gift goods seq; a missing key passes
                    // null on to the update.
                    DynamicObject goodsEntry = promoteSendSrcSeqGoodsEntryMap.get(srcPromoteGoodsSeq);
                    updatePromoteSendExeGoodsSeq(promoteEntry, srcSeqRetSeqMap, goodsEntry);
                }
            }
            // A row-level source bill id that is positive and differs from the header's is
            // remembered; when several rows differ, the last one wins.
            long entrySrcBillId = DynamicObjectUtils.getLong(entryItem, "entrysrcbillid");
            if(entrySrcBillId > 0L && entrySrcBillId != sourceBillId){
                updateSourceBillId = entrySrcBillId;
            }
        }

        // The header source bill id changes only when such a differing row id was found.
        if(updateSourceBillId > 0L){
            dataEntity.set("sourcebillid", updateSourceBillId);
        }

        // 更新商品赠品条目相关信息
        DynamicObjectCollection sendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsendentity");
        // Gift sub-entries: rows are dropped or renumbered, and their goods-number lists are
        // remapped.
        if (!CollectionUtils.isEmpty(sendEntity)) {
            // rowSeq renumbers surviving rows from 1 when source links are cleared.
            int rowSeq = 1;
            // deleteRow counts rows dropped so far, so that promoteseq values of later gift goods
            // rows can be pulled down by the same amount.
            int deleteRow = 0;
            List<Integer> iniSendSeqLst = new ArrayList<>(sendEntity.size());
            List<DynamicObject> deleteEntity = new ArrayList<>(sendEntity.size());
            // Rows to remove are only collected during the loop and removed afterwards, so the
            // collection is not changed while it is being iterated.
            for (DynamicObject sendEntry : sendEntity) {
                String giftSaleOption = DynamicObjectUtils.getString(sendEntry, "giftsaleoption");
                //零售开单时，要删除赠送买赠礼券行。退货单时，要删除可售行
                if(StringUtils.equalsIgnoreCase(srcBizType, BizTypeEnum.CHANGE.getValue()) &&
                        StringUtils.equals(srcChangeItemType, "2") &&
                    (!isReturn && "0".equals(giftSaleOption) || isReturn && "1".equals(giftSaleOption))) {
                    // Dropped when the source is an exchange of change type "2": sale option "0"
                    // rows on a non-return bill, or "1" rows on a return bill.
                    deleteRow++;
                    deleteEntity.add(sendEntry);
                } else {
                    // A positive initial send seq already seen marks a duplicate row, which is
                    // dropped; 0 is never treated as a duplicate.
                    int inisendseq = sendEntry.getInt("inisendseq");
                    if(inisendseq > 0 && iniSendSeqLst.contains(inisendseq)){
                        deleteEntity.add(sendEntry);
                        continue;
                    }
                    iniSendSeqLst.add(inisendseq);
                    // Rewrites the comma-separated goods numbers of this gift row through the seq
                    // map.
                    updateManualSendExeGoodsSeq(sendEntry, srcSeqRetSeqMap);
                    int seq = sendEntry.getInt("seq");
                    // The gift goods row whose promoteseq equals this send row's seq, if any.
                    DynamicObject goodsEntry = manualSendSrcSeqGoodsEntryMap.get(seq);
                    if (goodsEntry != null && deleteRow > 0) {
                        int promoteSeq = DynamicObjectUtils.getInt(goodsEntry, "promoteseq");
                        // Example: with two rows already dropped, a gift goods row with promoteseq
                        // 5 becomes 3, keeping it aligned with the compacted send rows.
                        goodsEntry.set("promoteseq", promoteSeq - deleteRow);
                    }
                    // When links are cleared, the initial values are blanked and seq is renumbered
                    // densely over the kept rows.
                    if(isSetEmptyByChangeItemType){
                        sendEntry.set("inisendseq", 0);
                        sendEntry.set("inisendgoodsseq", "");
                        sendEntry.set("seq", rowSeq++);
                    }
                }
            }
            // Removal happens once, after the loop, covering both option-based drops and
            // duplicates.
            if (!CollectionUtils.isEmpty(deleteEntity)) {
                sendEntity.removeAll(deleteEntity);
            }
        }

        // 更新礼品券券卡条目相关信息
        DynamicObjectCollection ticketSendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "ticketsendentity");
        // Ticket sub-entries follow the same drop, de-duplicate, remap and renumber rules as the
        // gift rows, but without the promoteseq shift.
        if (!CollectionUtils.isEmpty(ticketSendEntity)) {
            int rowSeq = 1;
            List<Integer> iniTicketSeqLst = new ArrayList<>(ticketSendEntity.size());
            List<DynamicObject> deleteTicketEntity = new ArrayList<>(ticketSendEntity.size());
            for (DynamicObject sendEntry : ticketSendEntity) {
                // The ticket sale option is compared with equals on the value itself, so it must
                // be non-null when the exchange condition is evaluated.
                String ticketSaleOption = DynamicObjectUtils.getString(sendEntry, "ticketsaleoption");
                //零售开单时，要删除赠送礼品券行。订单退货时，要删除可售行
                if(StringUtils.equalsIgnoreCase(srcBizType, BizTypeEnum.CHANGE.getValue()) &&
                        StringUtils.equals(srcChangeItemType, "2") &&
                        (!isReturn && ticketSaleOption.equals("0") || isReturn && ticketSaleOption.equals("1"))){
                    deleteTicketEntity.add(sendEntry);
                }else{
                    // A positive initial ticket seq seen before marks a duplicate row to drop.
                    int initicketseq = sendEntry.getInt("initicketseq");
                    if(initicketseq > 0 && iniTicketSeqLst.contains(initicketseq)){
                        deleteTicketEntity.add(sendEntry);
                        continue;
                    }
                    iniTicketSeqLst.add(initicketseq);
                    StringBuilder seqSb = new StringBuilder();
                    // The initial goods list is preferred; when empty, the current goods list is
                    // remapped instead.
                    String iniTicketGoodsSeq = sendEntry.getString("initicketgoodsseq");
                    if (StringUtils.isEmpty(iniTicketGoodsSeq)) {
                        iniTicketGoodsSeq = sendEntry.getString("goodsseq");
                    }
                    // Example: "1,3" with the map {"1"->"2", "3"->"5"} becomes "2,5"; numbers
                    // without a mapping are dropped, and if none map the field becomes empty.
                    String[] lstSendGoodsSeq = iniTicketGoodsSeq.split(",");
                    for (String goodsSeq : lstSendGoodsSeq) {
                        String newSeq = srcSeqRetSeqMap.get(goodsSeq);
                        if (newSeq != null) {
                            seqSb.append(newSeq).append(',');
                        }
                    }
                    // The trailing comma is cut with substring rather than stored.
                    if (seqSb.length() > 0) {
                        sendEntry.set("goodsseq", seqSb.substring(0, seqSb.length() - 1));
                    } else {
                        sendEntry.set("goodsseq", "");
                    }
                    // Clears the ticket row's link to its source and renumbers it densely.
                    if(isSetEmptyByChangeItemType){
                        sendEntry.set("initicketseq", 0);
                        sendEntry.set("initicketgoodsseq", "");
                        sendEntry.set("seq", rowSeq++);
                    }
                }
            }
            // Duplicate and option-dropped ticket rows are removed in one step after iteration.
            if (!CollectionUtils.isEmpty(deleteTicketEntity)) {
                ticketSendEntity.removeAll(deleteTicketEntity);
            }
        }

        // 更新商家积分条目相关信息
        DynamicObjectCollection pointSendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "sendintegralentity");
        // Point sub-entries repeat the ticket logic, using the "inipointseq", "inipointgoodsseq"
        // and "insgoodsseq" fields.
        if (!CollectionUtils.isEmpty(pointSendEntity)) {
            int rowSeq = 1;
            List<Integer> iniPointSeqLst = new ArrayList<>(pointSendEntity.size());
            List<DynamicObject> deletePointEntity = new ArrayList<>(pointSendEntity.size());
            for (DynamicObject sendEntry : pointSendEntity) {
                // The point sale option decides the drop exactly as for gifts and tickets: "0" on
                // a non-return bill, "1" on a return bill.
                String pointSaleOption = DynamicObjectUtils.getString(sendEntry, "pointsaleoption");
                //零售开单时，要删除赠送积分行。退货单时，要删除可售行
                if(StringUtils.equalsIgnoreCase(srcBizType, BizTypeEnum.CHANGE.getValue()) &&
                        StringUtils.equals(srcChangeItemType, "2") &&
                        (!isReturn && pointSaleOption.equals("0") || isReturn && pointSaleOption.equals("1"))){
                    deletePointEntity.add(sendEntry);
                }else{
                    // A repeated positive initial point seq marks a duplicate row to drop.
                    int inipointseq = sendEntry.getInt("inipointseq");
                    if(inipointseq > 0 && iniPointSeqLst.contains(inipointseq)){
                        deletePointEntity.add(sendEntry);
                        continue;
                    }
                    iniPointSeqLst.add(inipointseq);
                    StringBuilder seqSb = new StringBuilder();
                    // Falls back to the current goods list when the initial list is empty.
                    String iniPointGoodsSeq = sendEntry.getString("inipointgoodsseq");
                    if (StringUtils.isEmpty(iniPointGoodsSeq)) {
                        iniPointGoodsSeq = sendEntry.getString("insgoodsseq");
                    }
                    // Each source number is translated through the seq map; unmapped numbers are
                    // discarded.
                    String[] lstSendGoodsSeq = iniPointGoodsSeq.split(",");
                    for (String goodsSeq : lstSendGoodsSeq) {
                        String newSeq = srcSeqRetSeqMap.get(goodsSeq);
                        if (newSeq != null) {
                            seqSb.append(newSeq).append(',');
                        }
                    }
                    // Stores the joined list without its trailing comma, or an empty string when
                    // nothing mapped.
                    if (seqSb.length() > 0) {
                        sendEntry.set("insgoodsseq", seqSb.substring(0, seqSb.length() - 1));
                    } else {
                        sendEntry.set("insgoodsseq", "");
                    }
                    // Clears the point row's link to its source and renumbers it densely.
                    if(isSetEmptyByChangeItemType){
                        sendEntry.set("inipointseq", 0);
                        sendEntry.set("inipointgoodsseq", "");
                        sendEntry.set("seq", rowSeq++);
                    }
                }
            }
            // Drops the collected point rows after the loop.
            if (!CollectionUtils.isEmpty(deletePointEntity)) {
                pointSendEntity.removeAll(deletePointEntity);
            }
        }
    }

    /**
     * Translates a promotion entry's initial executing-goods list through the seq map. If at least
     * one number maps, the gift row's seq becomes the promotion goods seq; otherwise both fields
     * are reset.
     */
    private static void updatePromoteSendExeGoodsSeq(DynamicObject promoteEntry, Map<String, String> srcSeqRetSeqMap, DynamicObject goodsEntry) {
        StringBuilder seqSb = new StringBuilder();
        String iniExeGoodsSeq = DynamicObjectUtils.getString(promoteEntry, "iniexegoodsseq");
        // The initial list is split on commas; each piece must match a map key exactly, so a piece
        // with a space would not match.
        String[] lstExeGoodsSeq = iniExeGoodsSeq.split(",");
        for (String goodsSeq : lstExeGoodsSeq) {
            String newSeq = srcSeqRetSeqMap.get(goodsSeq);
            if (newSeq != null) {
                seqSb.append(newSeq).append(',');
            }
        }
        
        // The gift row's number is written only when some executing goods survived the mapping;
        // otherwise the promotion is detached with 0.
        if (seqSb.length() > 0) {
            promoteEntry.set("exegoodsseq", seqSb.substring(0, seqSb.length() - 1));
            promoteEntry.set("promotegoodsseq", DynamicObjectUtils.getInt(goodsEntry, "seq"));
        } else {
            promoteEntry.set("exegoodsseq", "");
            promoteEntry.set("promotegoodsseq", 0);
        }
    }

    /**
     * Same translation for a gift send row: the initial list is preferred, the current
     * "sendgoodsseq" is the fallback, and the result replaces "sendgoodsseq".
     */
    private static void updateManualSendExeGoodsSeq(DynamicObject sendEntry, Map<String, String> srcSeqRetSeqMap) {
        StringBuilder seqSb = new StringBuilder();
        String iniSendGoodsSeq = DynamicObjectUtils.getString(sendEntry, "inisendgoodsseq");
        if (StringUtils.isEmpty(iniSendGoodsSeq)) {
            iniSendGoodsSeq = sendEntry.getString("sendgoodsseq");
        }
        // Example: "2,4" with only "2"->"1" mapped yields "1".
        String[] lstSendGoodsSeq = iniSendGoodsSeq.split(",");
        for (String goodsSeq : lstSendGoodsSeq) {
            String newSeq = srcSeqRetSeqMap.get(goodsSeq);
            if (newSeq != null) {
                seqSb.append(newSeq).append(',');
            }
        }
        if (seqSb.length() > 0) {
            sendEntry.set("sendgoodsseq", seqSb.substring(0, seqSb.length() - 1));
        } else {
            sendEntry.set("sendgoodsseq", "");
        }
    }
    /**
     * Copies operator, time and amount data from an exchange bill onto the sale orders and sale
     * returns created from it, adds settlement entries and payment flow, runs gift handling for
     * change type "2", and when the receivable amount is positive pushes each target onward
     * through billAutoPushSaleOrderAudit.
     */
    @SdkDeprecated
    public static void updateChangeBillTargartFinEntity(DynamicObject dataEntity) {

        // Target bills are found through the business flow tracker by exchange bill id, grouped by
        // target entity key.
        long billId = DynamicObjectUtils.getPkValue(dataEntity);
        Map<String, HashSet<Long>> tgtBillMap = BFTrackerServiceHelper.findTargetBills("ocpos_salechange",
                new Long[] { billId });
        if (tgtBillMap != null && tgtBillMap.size() > 0) {
            DynamicObject[] saleOrderBills = null;
            DynamicObject[] saleReturnBills = null;
            // Sale orders are loaded with the full entity type so every field set below is
            // present.
            HashSet<Long> saleOrderIds = tgtBillMap.get("ocpos_saleorder");
            if (saleOrderIds != null && saleOrderIds.size() > 0) {
                DynamicObjectType billDt = (DynamicObjectType) ORM.create().getDataEntityType("ocpos_saleorder");
                saleOrderBills = BusinessDataServiceHelper.load(saleOrderIds.toArray(), billDt);
            }
            // Sale returns are loaded the same way with their own entity type.
            HashSet<Long> saleReturnIds = tgtBillMap.get("ocpos_saleorder_return");
            if (saleReturnIds != null && saleReturnIds.size() > 0) {
                DynamicObjectType billDt = (DynamicObjectType) ORM.create().getDataEntityType("ocpos_saleorder_return");
                saleReturnBills = BusinessDataServiceHelper.load(saleReturnIds.toArray(), billDt);
            }
            // Header values are read once from the exchange bill and copied unchanged onto every
            // target.
            DynamicObject returnopr = DynamicObjectUtils.getDynamicObject(dataEntity, "returnopr");
            DynamicObject cashreceiver = DynamicObjectUtils.getDynamicObject(dataEntity, "cashreceiver");
            DynamicObject debitopr = DynamicObjectUtils.getDynamicObject(dataEntity, "debitopr");
            DynamicObject giftopr = DynamicObjectUtils.getDynamicObject(dataEntity, "giftopr");
            DynamicObject changepriceopr = DynamicObjectUtils.getDynamicObject(dataEntity, "changepriceopr");
            DynamicObject discountopr = DynamicObjectUtils.getDynamicObject(dataEntity, "discountopr");
            Date saleStartTime = DynamicObjectUtils.getDate(dataEntity, "salestarttime");
            Date saleEndTime = DynamicObjectUtils.getDate(dataEntity, "saleendtime");
            // The exchange's change item type controls whether gift handling runs on the sale
            // orders.
            String changeItemType = DynamicObjectUtils.getString(dataEntity, "changeitemtype");
            BigDecimal receivableAmount = dataEntity.getBigDecimal("receivableamount");
            // The exchange pay amount is passed to each settlement entry builder.
            BigDecimal exchangePayAmount = dataEntity.getBigDecimal("exchangepayamount");

            if (saleOrderBills != null && saleOrderBills.length > 0) {
                for (DynamicObject saleOrderBill : saleOrderBills) {
                    saleOrderBill.set("returnopr", returnopr);
                    saleOrderBill.set("cashreceiver", cashreceiver);
                    saleOrderBill.set("debitopr", debitopr);
                    saleOrderBill.set("giftopr", giftopr);
                    saleOrderBill.set("changepriceopr", changepriceopr);
                    saleOrderBill.set("discountopr", discountopr);
                    saleOrderBill.set("salestarttime", saleStartTime);
                    saleOrderBill.set("saleendtime", saleEndTime);

                    // A sale order uses its stored order status, whereas sale returns compute
                    // theirs through SaleOrderWriteBackHelper below.
                    String orderStatus = DynamicObjectUtils.getString(saleOrderBill, "orderstatus");
                    SaleOrderWriteBackHelper.addSaleChangeFinEntityAndPaymentFlow(saleOrderBill, "ocpos_saleorder", exchangePayAmount, orderStatus);
                    //赠券换货时，执行赠送处理
                    if(StringUtils.equals(changeItemType, "2")) {
                        // For change type "2" the gift-send handling runs on each sale order,
                        // keyed by its own entity name.
                        SaleOrderHelper.doSendHandle(saleOrderBill.getDataEntityType().getName(), saleOrderBill);
                    }
                    // The onward push runs only for a positive receivable; the JSON result
                    // returned by the push is not read here.
                    if (receivableAmount.compareTo(BigDecimal.ZERO) > 0) {
                        SaleOrderPushHelper.billAutoPushSaleOrderAudit(saleOrderBill, "ocpos_saleorder");
                    }
                }
            }

            if (saleReturnBills != null && saleReturnBills.length > 0) {

                // Maps exchange gift row seq to its gift return type, so the matching rows on each
                // sale return can inherit it.
                Map<Integer, String> sendSeqRetTypeMap = new HashMap<>(0);
                DynamicObjectCollection goodsendentity = dataEntity.getDynamicObjectCollection("goodsendentity");
                if (!CollectionUtils.isEmpty(goodsendentity)) {
                    for (DynamicObject sendEntry : goodsendentity) {
                        // Only gift rows with sale option "0" take part.
                        String giftsaleoption = DynamicObjectUtils.getString(sendEntry, "giftsaleoption");
                        if (StringUtils.equals(giftsaleoption, "0")) {
                            int sendSeq = DynamicObjectUtils.getInt(sendEntry, "seq");
                            String giftRetType = DynamicObjectUtils.getString(sendEntry, "giftrettype");
                            // Rows with seq 0 or an empty return type are skipped, so they never
                            // overwrite a value on the return bill.
                            if (sendSeq > 0 && StringUtils.isNotEmpty(giftRetType)) {
                                sendSeqRetTypeMap.put(sendSeq, giftRetType);
                            }
                        }
                    }
                }

                for (DynamicObject saleReturnBill : saleReturnBills) {
                    saleReturnBill.set("returnopr", returnopr);
                    saleReturnBill.set("cashreceiver", cashreceiver);
                    saleReturnBill.set("debitopr", debitopr);
                    saleReturnBill.set("giftopr", giftopr);
                    saleReturnBill.set("changepriceopr", changepriceopr);
                    saleReturnBill.set("discountopr", discountopr);
                    saleReturnBill.set("salestarttime", saleStartTime);
                    saleReturnBill.set("saleendtime", saleEndTime);
                    // Return gift rows are matched to exchange gift rows purely by equal seq
                    // values.
                    if (sendSeqRetTypeMap.size() > 0) {
                        DynamicObjectCollection rtgoodsendentity = saleReturnBill.getDynamicObjectCollection("goodsendentity");
                        if (!CollectionUtils.isEmpty(rtgoodsendentity)) {
                            for (DynamicObject rtSendEntry : rtgoodsendentity) {
                                int rtSendSeq = DynamicObjectUtils.getInt(rtSendEntry, "seq");
                                String giftRetType = sendSeqRetTypeMap.get(rtSendSeq);
                                if (StringUtils.isNotEmpty(giftRetType)) {
                                    rtSendEntry.set("giftrettype", giftRetType);
                                }
                            }
                        }
                    }
                    // The order status for a return is computed by SaleOrderWriteBackHelper rather
                    // than read from the bill.
                    String orderStatus = SaleOrderWriteBackHelper.getSaleOrderOrderStatus(saleReturnBill);
                    SaleOrderWriteBackHelper.addSaleChangeFinEntityAndPaymentFlow(saleReturnBill, "ocpos_saleorder_return", exchangePayAmount, orderStatus);
                    // Same positive-receivable condition as for the sale orders before pushing
                    // onward.
                    if (receivableAmount.compareTo(BigDecimal.ZERO) > 0) {
                        SaleOrderPushHelper.billAutoPushSaleOrderAudit(saleReturnBill, "ocpos_saleorder_return");
                    }
                }
            }


        }
    }

    /**
     * After several source bills are merged into one, renumbers goods references per source bill.
     * Rows are grouped by consecutive runs of equal source bill number. Each sale row maps its
     * srcseq to its new position within its group, and gift rows get sequential promoteseq values
     * linked to their group. Gift, ticket and point rows are then matched by position to gift rows
     * to find the group used for their remapping.
     */
    public static void mergeSendTicketPointEntitys(DynamicObject dataEntity) {

        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
        // Without goods rows there is nothing to renumber, and source info is not cleared either.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }

        // goodsSeq counts every goods row, gift or not, so it equals the row's 1-based position.
        int goodsSeq = 1;
        int promoteSeq = 1;
        int groupSeq = 1;
        Map<Integer, Integer> srcGoodsSeqNewSeqMap = new HashMap<>(0);
        Map<Integer, Integer> promoteSeqGroupSeqMap = new HashMap<>(0);
        // Group number to that group's source seq -> new seq map.
        Map<Integer, Map<Integer,Integer>> groupSrcGoodsSeqNewSeqMap = new HashMap<>(0);

        String sourceBillNo = "";

        for (DynamicObject goodsEntry : entryEntity) {
            boolean isPresent = DynamicObjectUtils.getBoolean(goodsEntry, "ispresent");
            String entrySrcBillNo = DynamicObjectUtils.getString(goodsEntry, "entrysrcbillno");
            // The first non-empty source bill number starts group 1.
            if(StringUtils.isEmpty(sourceBillNo)){
                sourceBillNo = entrySrcBillNo;
            }

            // A change of source bill number starts a new group with a fresh map. Example: rows
            // from A, A, gift, B produce groups 1 and 2, with B's first row in group 2.
            if(!StringUtils.equals(sourceBillNo, entrySrcBillNo)){
                sourceBillNo = entrySrcBillNo;
                srcGoodsSeqNewSeqMap = new HashMap<>(0);
                groupSeq++;
            }

            // Gift goods rows are numbered 1, 2, 3 in order, and each number remembers the group
            // it appeared in.
            if (isPresent) {
                promoteSeqGroupSeqMap.put(promoteSeq, groupSeq);
                goodsEntry.set("promoteseq", promoteSeq++);
            } else {
                int srcSeq = DynamicObjectUtils.getInt(goodsEntry, "srcseq");
                // Example: A's rows with srcseq 1 and 2 at positions 1 and 2, then a gift at
                // position 3, then B's srcseq 1 at position 4 give group 1 {1:1, 2:2} and group 2
                // {1:4}.
                srcGoodsSeqNewSeqMap.put(srcSeq, goodsSeq);
            }
            if (srcGoodsSeqNewSeqMap.size() > 0) {
                // The map object itself is stored, so later additions to the same group are
                // visible without storing it again.
                groupSrcGoodsSeqNewSeqMap.put(groupSeq, srcGoodsSeqNewSeqMap);
            }
            goodsSeq++;
        }

        // If no sale rows exist there are no mappings; the method returns before remapping and
        // before clearSourceInfo.
        if (groupSrcGoodsSeqNewSeqMap.size() == 0) {
            return;
        }

        //商品赠券条目序号更新
        DynamicObjectCollection sendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsendentity");
        // The nth gift send row takes the group of the nth gift goods row; this positional match
        // assumes both lists are in the same order.
        if (!CollectionUtils.isEmpty(sendEntity)) {
            int sendSeq = 1;
            for (DynamicObject sendEntry : sendEntity) {
                StringBuilder seqSb = new StringBuilder();
                // A send row beyond the number of gift goods rows gets a null group and is left
                // untouched.
                Integer sendGroupSeq = promoteSeqGroupSeqMap.get(sendSeq++);
                Map<Integer,Integer> sendGoodsSeqSrcSeqMap = groupSrcGoodsSeqNewSeqMap.get(sendGroupSeq);
                if (sendGoodsSeqSrcSeqMap != null && sendGoodsSeqSrcSeqMap.size() > 0) {
                    String iniSendGoodsSeq = sendEntry.getString("inisendgoodsseq");
                    String[] lstSendGoodsSeq = iniSendGoodsSeq.split(",");
                    for (String sendGoodsSeq : lstSendGoodsSeq) {
                        // Pieces are parsed with CommonUtil.formatStringToInt before lookup
                        // because the group map uses Integer keys.
                        Integer newSeq = sendGoodsSeqSrcSeqMap.get(CommonUtil.formatStringToInt(sendGoodsSeq));
                        // Only positive mapped numbers are kept for gift rows.
                        if (newSeq != null && newSeq > 0) {
                            seqSb.append(newSeq).append(',');
                        }
                    }
                    // The remapped list replaces "sendgoodsseq"; an empty result clears it.
                    if (seqSb.length() > 0) {
                        sendEntry.set("sendgoodsseq", seqSb.substring(0, seqSb.length() - 1));
                    } else {
                        sendEntry.set("sendgoodsseq", "");
                    }
                }
            }
        }

        //商品券卡条目序号更新
        DynamicObjectCollection ticketSendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "ticketsendentity");
        // Ticket rows use the same positional group match, reading their initial goods list.
        if (!CollectionUtils.isEmpty(ticketSendEntity)) {
            int ticketSeq = 1;
            for (DynamicObject sendEntry : ticketSendEntity) {
                StringBuilder seqSb = new StringBuilder();
                Integer sendGroupSeq = promoteSeqGroupSeqMap.get(ticketSeq++);
                Map<Integer,Integer> sendGoodsSeqSrcSeqMap = groupSrcGoodsSeqNewSeqMap.get(sendGroupSeq);
                if (sendGoodsSeqSrcSeqMap != null && sendGoodsSeqSrcSeqMap.size() > 0) {
                    String iniTicketGoodsSeq = sendEntry.getString("initicketgoodsseq");
                    String[] lstSendGoodsSeq = iniTicketGoodsSeq.split(",");
                    for (String ticketGoodsSeq : lstSendGoodsSeq) {
                        // Unlike the gift rows, any non-null mapped number is kept here.
                        Integer newSeq = sendGoodsSeqSrcSeqMap.get(CommonUtil.formatStringToInt(ticketGoodsSeq));
                        if (newSeq != null) {
                            seqSb.append(newSeq).append(',');
                        }
                    }
                    if (seqSb.length() > 0) {
                        // The remapped list replaces "goodsseq".
                        sendEntry.set("goodsseq", seqSb.substring(0, seqSb.length() - 1));
                    } else {
                        sendEntry.set("goodsseq", "");
                    }
                }
            }
        }

        //商品积分条目序号更新
        DynamicObjectCollection pointSendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "sendintegralentity");
        // Point rows use the same positional group match.
        if (!CollectionUtils.isEmpty(pointSendEntity)) {
            int pointSeq = 1;
            for (DynamicObject sendEntry : pointSendEntity) {
                StringBuilder seqSb = new StringBuilder();
                Integer sendGroupSeq = promoteSeqGroupSeqMap.get(pointSeq++);
                Map<Integer,Integer> sendGoodsSeqSrcSeqMap = groupSrcGoodsSeqNewSeqMap.get(sendGroupSeq);
                if (sendGoodsSeqSrcSeqMap != null && sendGoodsSeqSrcSeqMap.size() > 0) {
                    String iniPointGoodsSeq = sendEntry.getString("inipointgoodsseq");
                    String[] lstSendGoodsSeq = iniPointGoodsSeq.split(",");
                    for (String pointGoodsSeq : lstSendGoodsSeq) {
                        Integer newSeq = sendGoodsSeqSrcSeqMap.get(CommonUtil.formatStringToInt(pointGoodsSeq));
                        if (newSeq != null) {
                            seqSb.append(newSeq).append(',');
                        }
                    }
                    if (seqSb.length() > 0) {
                        // The remapped list replaces "insgoodsseq".
                        sendEntry.set("insgoodsseq", seqSb.substring(0, seqSb.length() - 1));
                    } else {
                        sendEntry.set("insgoodsseq", "");
                    }
                }
            }
        }
        // For guide and group bills, the source links that the remapping relied on are cleared
        // last.
        clearSourceInfo(dataEntity);
    }

    /**
     * Only guide and group bill types are affected; for them the header, goods rows, promotion
     * entries and all three sub-entries lose their initial and source identifiers and sequence
     * numbers.
     */
    public static void clearSourceInfo(DynamicObject dataEntity) {

        DynamicObject baseBillType = DynamicObjectUtils.getDynamicObject(dataEntity, "basebilltype");
        long baseBillTypeId = DynamicObjectUtils.getPkValue(baseBillType);

        if(baseBillTypeId == BillTypeEnum.GUIDE.getId() || baseBillTypeId == BillTypeEnum.GROUP.getId()){
            // Header links to the initial and source bills are reset to 0.
            dataEntity.set("initialbillid", 0L);
            dataEntity.set("sourcebillid", 0L);

            //更新商品条目相关信息
            DynamicObjectCollection goodsEntryEntity =  dataEntity.getDynamicObjectCollection("goodsentryentity");
            if(!CollectionUtils.isEmpty(goodsEntryEntity)){
                for (DynamicObject goodsEntry : goodsEntryEntity) {
                    // Row-level source bill id and source seq are reset to 0 on every goods row.
                    goodsEntry.set("entrysrcbillid", 0L);
                    goodsEntry.set("srcseq", 0);
                    DynamicObjectCollection salesOrderPromote = goodsEntry.getDynamicObjectCollection("salesorderpromote");
                    // Promotion entries are iterated without an emptiness check, so each goods row
                    // is expected to expose a collection here.
                    for (DynamicObject promoteEntry : salesOrderPromote) {
                        promoteEntry.set("iniexegoodsseq", "");
                        promoteEntry.set("srcpromotegoodsseq", 0);
                    }
                }
            }

            //商品赠品条目相关信息
            DynamicObjectCollection sendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsendentity");
            if(!CollectionUtils.isEmpty(sendEntity)){
                for (DynamicObject sendEntry : sendEntity) {
                    // Gift rows lose their initial seq and initial goods list.
                    sendEntry.set("inisendseq", 0);
                    sendEntry.set("inisendgoodsseq", "");
                }
            }

            //礼品券券卡条目相关信息
            DynamicObjectCollection ticketSendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "ticketsendentity");
            if(!CollectionUtils.isEmpty(ticketSendEntity)){
                for (DynamicObject ticketSendEntry : ticketSendEntity) {
                    // Ticket rows lose their initial seq and initial goods list.
                    ticketSendEntry.set("initicketseq", 0);
                    ticketSendEntry.set("initicketgoodsseq", "");
                }
            }

            //商家积分条目相关信息
            DynamicObjectCollection pointSendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "sendintegralentity");
            if(!CollectionUtils.isEmpty(pointSendEntity)){
                for (DynamicObject pointSendEntry : pointSendEntity) {
                    // Point rows lose their initial seq and initial goods list.
                    pointSendEntry.set("inipointseq", 0);
                    pointSendEntry.set("inipointgoodsseq", "");
                }
            }
        }
    }

    //换货单根据原商品行生成新的商品行
    public static void pushChangeBillCreateNewGoodsEntity(DynamicObject dataEntity, JSONObject paramJson) {

        // With no goods rows the method returns before change type, balance mode, customer data or
        // delivery data are written.
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("goodsentryentity");
        if(CollectionUtils.isEmpty(entryEntities)){
            return;
        }

        // The business org id feeds the system parameter lookups in
        // setChangeBillDeliveryStatusStockType.
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        String changeItemType = paramJson.getString("changeitemtype");
        String makeUpBalanceMode = paramJson.getString("makeupbalancemode");
        // Both values from paramJson are written to the header before any rows are built.
        dataEntity.set("changeitemtype", changeItemType);
        //差额补退款方式赋值
        dataEntity.set("makeupbalancemode", makeUpBalanceMode);
        // New rows are collected first and appended after the loop, so the iteration over
        // entryEntities never sees them.
        List<DynamicObject> newGoodsEntity = new ArrayList<>(entryEntities.size());
        // 取新增的商品行中数据，进行一下复制
        for (DynamicObject entryEntity : entryEntities) {
            // The new row shares the original row's type, so it accepts the same fields and
            // sub-entries.
            DynamicObject newGoodsEntry = new DynamicObject(entryEntity.getDynamicObjectType());
            // Every new row is a sale row ("1"), and its salesperson comes from the header.
            newGoodsEntry.set("saleoption", "1");  // 可售
            newGoodsEntry.set("goodssaler", dataEntity.get("saler"));
            // Change types "1" and "3" produce one reversed copy for each original row.
            if (StringUtils.equals(changeItemType, "1") || StringUtils.equals(changeItemType, "3")) {
                copySaleRowEntity(newGoodsEntry, entryEntity, changeItemType);
                newGoodsEntity.add(newGoodsEntry);
            }
            // 其他换货类型只新增一行
            else {
                // Any other change type adds a single row that carries only stock type, source
                // entry id and the salesperson's department, then stops the loop.
                newGoodsEntry.set("channelstocktypeid", entryEntity.get("channelstocktypeid"));
                newGoodsEntry.set("srcbillentryid", entryEntity.get("srcbillentryid"));
                DynamicObject saler = DynamicObjectUtils.getDynamicObject(dataEntity, "saler");
                Object dpt = CommonUtils.getDeptObj(saler);
                newGoodsEntry.set("saledepartment", dpt);
                newGoodsEntity.add(newGoodsEntry);
                break;
            }
        }
        // The new rows are appended after all original rows.
        if (newGoodsEntity.size() > 0) {
            entryEntities.addAll(newGoodsEntity);
        }

        //设置电商订单入参
        setCustomerParam(dataEntity, entryEntities, paramJson);

        //设置交货状态、库存类型
        setChangeBillDeliveryStatusStockType(dataEntity, orgId, changeItemType, makeUpBalanceMode);
    }

    /**
     * Fills a new row from an original row: descriptive fields are copied, quantity and amount
     * fields are negated, delivery sub-rows are cloned with negated quantities, and the promotion
     * entries are rebuilt.
     */
    private static void copySaleRowEntity(DynamicObject newGoodsEntry, DynamicObject entryEntity, String changeType) {
        newGoodsEntry.set("goodsid", entryEntity.get("goodsid"));
        newGoodsEntry.set("materielid", entryEntity.get("materielid"));
        newGoodsEntry.set("materialinv", entryEntity.get("materialinv"));
        newGoodsEntry.set("barcode", entryEntity.get("barcode"));
        newGoodsEntry.set("goodsclass", entryEntity.get("goodsclass"));
        newGoodsEntry.set("brand", entryEntity.get("brand"));
        newGoodsEntry.set("auxattrid", entryEntity.get("auxattrid"));
        newGoodsEntry.set("unit", entryEntity.get("unit"));
        newGoodsEntry.set("baseunit", entryEntity.get("baseunit"));
        newGoodsEntry.set("auxunit", entryEntity.get("auxunit"));
        newGoodsEntry.set("stockunit", entryEntity.get("stockunit"));
        newGoodsEntry.set("retailprice", entryEntity.get("retailprice"));
        newGoodsEntry.set("realprice", entryEntity.get("realprice"));
        newGoodsEntry.set("discountprice", entryEntity.get("discountprice"));
        newGoodsEntry.set("discountrate", entryEntity.get("discountrate"));
        newGoodsEntry.set("discountreasonid", entryEntity.get("discountreasonid"));
        newGoodsEntry.set("taxrateid", entryEntity.get("taxrateid"));
        newGoodsEntry.set("taxrate", entryEntity.get("taxrate"));
        newGoodsEntry.set("iscontrolprice", entryEntity.get("iscontrolprice"));
        newGoodsEntry.set("pricetypename", entryEntity.get("pricetypename"));
        newGoodsEntry.set("goodssaler", entryEntity.get("goodssaler"));
        if (StringUtils.equals(changeType, "3")) {
            // The supplier is carried over only for change type "3".
            newGoodsEntry.set("supplier", entryEntity.get("supplier"));
        }
        newGoodsEntry.set("saledepartment", entryEntity.get("saledepartment"));
        newGoodsEntry.set("saleattr", entryEntity.get("saleattr"));
        newGoodsEntry.set("gifttype", entryEntity.get("gifttype"));
        // promoteseq, srcseq and inisrcseq are kept so the later row-number remapping can still
        // link this row to its source.
        newGoodsEntry.set("promoteseq", entryEntity.get("promoteseq"));
        newGoodsEntry.set("srcseq", entryEntity.get("srcseq"));
        newGoodsEntry.set("inisrcseq", entryEntity.get("inisrcseq"));
        BigDecimal saleQty = entryEntity.getBigDecimal("saleqty");
        BigDecimal auxUnitQty = entryEntity.getBigDecimal("auxunitqty");
        BigDecimal baseUnitQty = entryEntity.getBigDecimal("baseunitqty");
        BigDecimal stockUnitQty = entryEntity.getBigDecimal("stockunitqty");
        BigDecimal amount = entryEntity.getBigDecimal("amount");
        BigDecimal balAmount = entryEntity.getBigDecimal("balamount");
        BigDecimal realAmount = entryEntity.getBigDecimal("realamount");
        BigDecimal lineReceivableAmount = entryEntity.getBigDecimal("linereceivableamount");
        BigDecimal manualDiscount = entryEntity.getBigDecimal("manualdiscount");
        BigDecimal integralDistAmount = entryEntity.getBigDecimal("integraldistamount");
        BigDecimal promotionDiscount = entryEntity.getBigDecimal("promotiondiscount");
        BigDecimal couponDiscount = entryEntity.getBigDecimal("coupondiscount");
        BigDecimal giftDiscountAmount = entryEntity.getBigDecimal("giftdiscountamount");
        BigDecimal stdDiscountAmount = entryEntity.getBigDecimal("stddiscountamount");
        BigDecimal noTinComeDisAmount = entryEntity.getBigDecimal("notincomedisamount");
        BigDecimal ticketShareAmount = entryEntity.getBigDecimal("ticketshareamount");
        BigDecimal sumDiscountAmount = entryEntity.getBigDecimal("sumdiscountamount");
        BigDecimal sumShareDiscount = entryEntity.getBigDecimal("sumsharediscount");
        // 数字类型取反
        newGoodsEntry.set("saleqty", saleQty.negate());
        newGoodsEntry.set("auxunitqty", auxUnitQty.negate());
        newGoodsEntry.set("baseunitqty", baseUnitQty.negate());
        newGoodsEntry.set("stockunitqty", stockUnitQty.negate());
        newGoodsEntry.set("amount", amount.negate());
        newGoodsEntry.set("balamount", balAmount.negate());
        newGoodsEntry.set("realamount", realAmount.negate());
        newGoodsEntry.set("linereceivableamount", lineReceivableAmount.negate());
        newGoodsEntry.set("manualdiscount", manualDiscount.negate());
        newGoodsEntry.set("integraldistamount", integralDistAmount.negate());
        newGoodsEntry.set("promotiondiscount", promotionDiscount.negate());
        newGoodsEntry.set("coupondiscount", couponDiscount.negate());
        newGoodsEntry.set("giftdiscountamount", giftDiscountAmount.negate());
        newGoodsEntry.set("stddiscountamount", stdDiscountAmount.negate());
        newGoodsEntry.set("notincomedisamount", noTinComeDisAmount.negate());
        newGoodsEntry.set("ticketshareamount", ticketShareAmount.negate());
        newGoodsEntry.set("sumdiscountamount", sumDiscountAmount.negate());
        // Each quantity or amount read above must be non-null, since negate is called directly on
        // it.
        newGoodsEntry.set("sumsharediscount", sumShareDiscount.negate());
        newGoodsEntry.set("operationmodel", entryEntity.get("operationmodel"));

        newGoodsEntry.set("srcbillentryid", entryEntity.get("srcbillentryid"));

        // The gift flag is copied, and gift rows are additionally marked as a new gift of the
        // exchange.
        boolean isPresent = entryEntity.getBoolean("ispresent");
        newGoodsEntry.set("ispresent", isPresent);
        if(isPresent){
            newGoodsEntry.set("ischangenewgift", Boolean.TRUE);
        }
        List<DynamicObject> addDeliveryRows = new ArrayList<>();
        // Delivery sub-rows are created with the new row's own sub-entry type, not the original's.
        DynamicObjectCollection changeDeliveryEntry = newGoodsEntry.getDynamicObjectCollection("salesorderdelivery");
        DynamicObjectType deliveryEntryType = changeDeliveryEntry.getDynamicObjectType();
        DynamicObjectCollection deliveryEntity = entryEntity.getDynamicObjectCollection("salesorderdelivery");
        for (DynamicObject deliveryItem : deliveryEntity) {
            DynamicObject newDeliveryEntry = new DynamicObject(deliveryEntryType);
            // Delivery quantities are negated the same way as the row quantities.
            BigDecimal deliverySaleQty = deliveryItem.getBigDecimal("deliversaleqty");
            BigDecimal deliveryStockUnitQty = deliveryItem.getBigDecimal("deliverystockunitqty");
            BigDecimal deliveryAuxUnitQty = deliveryItem.getBigDecimal("deliveryauxunitqty");
            BigDecimal deliveryBaseUnitQty = deliveryItem.getBigDecimal("deliverybaseunitqty");
            newDeliveryEntry.set("deliversaleqty", deliverySaleQty.negate());
            newDeliveryEntry.set("deliverystockunitqty", deliveryStockUnitQty.negate());
            newDeliveryEntry.set("deliveryauxunitqty", deliveryAuxUnitQty.negate());
            newDeliveryEntry.set("deliverybaseunitqty", deliveryBaseUnitQty.negate());
            // 可退货数量
            newDeliveryEntry.set("deliveryavareturnqty", deliverySaleQty.negate());
            newDeliveryEntry.set("delivergoodsid", deliveryItem.get("delivergoodsid"));
            newDeliveryEntry.set("billid", deliveryItem.get("billid"));
            newDeliveryEntry.set("deliverymaterial", deliveryItem.get("deliverymaterial"));
            newDeliveryEntry.set("deliverbarcodeid", deliveryItem.get("deliverbarcodeid"));
            newDeliveryEntry.set("delivergoodsclass", deliveryItem.get("delivergoodsclass"));
            newDeliveryEntry.set("brandid", deliveryItem.get("brandid"));
            newDeliveryEntry.set("deliverunitid", deliveryItem.get("deliverunitid"));
            newDeliveryEntry.set("deliverystockunit", deliveryItem.get("deliverystockunit"));
            newDeliveryEntry.set("deliveryauxunit", deliveryItem.get("deliveryauxunit"));
            newDeliveryEntry.set("deliverybaseunit", deliveryItem.get("deliverybaseunit"));
            newDeliveryEntry.set("consignee", deliveryItem.get("consignee"));
            newDeliveryEntry.set("deliverphonenumber", deliveryItem.get("deliverphonenumber"));
            newDeliveryEntry.set("districtid", deliveryItem.get("districtid"));
            newDeliveryEntry.set("address", deliveryItem.get("address"));
            newDeliveryEntry.set("fulladdress", deliveryItem.get("fulladdress"));
            newDeliveryEntry.set("comment", deliveryItem.get("comment"));
            newDeliveryEntry.set("deliverisdelivery", deliveryItem.get("deliverisdelivery"));
            // Stock, keeper, owner and self-pickup fields are copied only for change type "3" or
            // for gift rows.
            if (StringUtils.equals(changeType, "3") || isPresent) {
                newDeliveryEntry.set("isselfpickup", deliveryItem.get("isselfpickup"));
                newDeliveryEntry.set("selfpickuptime", deliveryItem.get("selfpickuptime"));
                newDeliveryEntry.set("deliverymode", deliveryItem.get("deliverymode"));
                newDeliveryEntry.set("deliverdeliverytime", deliveryItem.get("deliverdeliverytime"));
                newDeliveryEntry.set("deliverisinstall", deliveryItem.get("deliverisinstall"));
                newDeliveryEntry.set("deliverinstalltime", deliveryItem.get("deliverinstalltime"));
                newDeliveryEntry.set("deliverdeliverybranchid", deliveryItem.get("deliverdeliverybranchid"));
                newDeliveryEntry.set("deliverstockid", deliveryItem.get("deliverstockid"));
                newDeliveryEntry.set("stockpositionid", deliveryItem.get("stockpositionid"));
                newDeliveryEntry.set("inventoryorgid", deliveryItem.get("inventoryorgid"));
                newDeliveryEntry.set("erpstockid", deliveryItem.get("erpstockid"));
                newDeliveryEntry.set("erpstockpositionid", deliveryItem.get("erpstockpositionid"));
                newDeliveryEntry.set("deliverykeepertype", deliveryItem.get("deliverykeepertype"));
                newDeliveryEntry.set("deliverykeeper", deliveryItem.get("deliverykeeper"));
                newDeliveryEntry.set("deliveryownertype", deliveryItem.get("deliveryownertype"));
                newDeliveryEntry.set("deliveryowner", deliveryItem.get("deliveryowner"));
                newDeliveryEntry.set("deliverystockstatus", deliveryItem.get("deliverystockstatus"));
                newDeliveryEntry.set("deliveryinventoryupdate", deliveryItem.get("deliveryinventoryupdate"));
                newDeliveryEntry.set("deliveryisreserve", deliveryItem.get("deliveryisreserve"));
                newDeliveryEntry.set("deliveryisnegativesell", deliveryItem.get("deliveryisnegativesell"));
            }
            if (StringUtils.equals(changeType, "3")) {
                // For change type "3" the delivery status is taken from the original's source
                // delivery status.
                newDeliveryEntry.set("deliverystatus", deliveryItem.get("srcdeliverystatus"));
            }
            // Stock type and source delivery entry id are copied in every case.
            newDeliveryEntry.set("deliverystocktype", deliveryItem.get("deliverystocktype"));
            newDeliveryEntry.set("srcdeliveryentryid", deliveryItem.get("srcdeliveryentryid"));
            addDeliveryRows.add(newDeliveryEntry);
        }
        // The cloned delivery rows are appended in one batch.
        if (!CollectionUtils.isEmpty(addDeliveryRows)) {
            changeDeliveryEntry.addAll(addDeliveryRows);
        }

        // Promotion entries are rebuilt last, after the row's other fields are set.
        changeTypeAddPromoteEntity(entryEntity, newGoodsEntry);
    }

    /*
     *
     * @param  : DynamicObject dataEntity 换货单实体
     * @param  : DynamicObjectCollection entryEntities 商品条目
     * @param  : JSONObject paramJson 自定义参数
     * @description: 创建电商订单退货要填入的字段值
     */
    public static void setCustomerParam(DynamicObject dataEntity, DynamicObjectCollection entryEntities, JSONObject paramJson) {
        // Only order sources "D" and "E" (case-insensitive) write anything; other values leave the
        // bill unchanged.
        String orderSource = paramJson.getString("ordersource");
        // 订单来源为D或E时，创建退货要带出订单快递信息
        if (StringUtils.equalsIgnoreCase(orderSource, "D") || StringUtils.equalsIgnoreCase(orderSource, "E")) {
            // The order source is copied to the header before the rows are updated.
            dataEntity.set("ordersource", orderSource);
            // 给退货行添加快递单号
            for (DynamicObject entryEntity : entryEntities) {
                // Only return rows (sale option "0") get the express and return data; the new rows
                // created with "1" are not touched.
                String saleOption = DynamicObjectUtils.getString(entryEntity, "saleoption");
                if (StringUtils.equals(saleOption, "0")) {
                    // isselfpickup is read as a Boolean and assigned to a primitive, so the key
                    // must be present when this branch runs.
                    boolean isSelfPickUp = paramJson.getBoolean("isselfpickup");
                    DynamicObjectCollection deliveryEntryEntity = entryEntity.getDynamicObjectCollection("salesorderdelivery");
                    for (DynamicObject deliveryEntry : deliveryEntryEntity) {
                        deliveryEntry.set("isselfpickup", isSelfPickUp);
                        // Self-pickup and delivery are set as opposites.
                        deliveryEntry.set("deliverisdelivery", !isSelfPickUp);
                        deliveryEntry.set("expressno", paramJson.getString("expressno"));
                        deliveryEntry.set("expresscomp", paramJson.getLong("expresscomp"));
                        deliveryEntry.set("deliverphonenumber", paramJson.getString("deliverphonenumber"));
                        deliveryEntry.set("districtid", paramJson.getLong("districtid"));
                        deliveryEntry.set("address", paramJson.getString("address"));
                        deliveryEntry.set("selfpickuptime", paramJson.getDate("selfpickuptime"));
                        deliveryEntry.set("returnreason", paramJson.getLong("returnreason"));
                        deliveryEntry.set("returntype", paramJson.getString("returntype"));
                        String comment = deliveryEntry.getString("comment");
                        // The comment from paramJson is appended to the row's existing comment,
                        // not written in its place.
                        deliveryEntry.set("comment", comment + paramJson.getString("comment"));
                    }
                }
            }
        }
    }

    private static void setChangeBillDeliveryStatusStockType(DynamicObject changeBill, long orgId, String changeItemType, String makeUpBalanceMode) {
        // The sales branch id, together with orgId, selects which system parameter values apply.
        long branchId = DynamicObjectUtils.getPkValue(changeBill, "salebranchid");

        // 是否根据退货规则控制
        boolean isCtrlWithReturnRule = SystemParamUtil.getIsCtrlWithReturnRule(orgId, branchId);
        // 换货不良品默认库存类型
        Object sysChangeDefInvType = SystemParamUtil.getChangeDefectDefInvType(orgId, branchId);
        // 零售开单默认库存类型
        Object sysSaleOrderDefInvType = SystemParamUtil.getSaleOrderDefInvType(orgId, branchId);

        // 初始化交货状态
        DynamicObject returnDeliveryStatus = null; // 差额补退款默认交货状态
        // Left null when a return rule controls returns, so return rows then keep whatever the
        // rule set.
        DynamicObject retRowDeliveryStatus = null; // 退货条目默认交货状态
        // Set only outside change type "3"; sale rows get the "wait for delivery" status.
        DynamicObject saleRowDeliverStatus = null; // 销售条目默认交货状态

        // Change type "3" loads one fixed delivery status record for return rows; the other two
        // statuses stay null.
        if (StringUtils.equals(changeItemType, "3")) {
            returnDeliveryStatus = BusinessDataServiceHelper.loadSingle(1026080809389766656L, "ococic_deliverstatus");
        } else {
            // Without return-rule control, return rows get their own fixed delivery status record.
            if (!isCtrlWithReturnRule)
                retRowDeliveryStatus = BusinessDataServiceHelper.loadSingle(1026080127278495744L, "ococic_deliverstatus");
            // Sale rows outside change type "3" start as waiting for delivery.
            saleRowDeliverStatus = BusinessDataServiceHelper.loadSingle(DeliveryStatus.SALE_WAIT_DELIVERY, "ococic_deliverstatus"); // 待发货
        }

        // 根据退货规则抓取退货单内容
        if (isCtrlWithReturnRule && !StringUtils.equals(changeItemType, "3") && isCtrlWithReturnRule) {
            // 走原销售单退货规则，匹配退货规则自动带出退货类型、交货状态、库存类型
            Map<String, Object> resultRuleMap = SaleOrderReturnRuleHelper.matchRedReturnRuleBySaleOrder(changeBill, "srcdeliverystatus");

            // 根据参数信息，填充数据
            if(!CollectionUtils.isEmpty(resultRuleMap) && CommonUtil.formatObjectToBoolean(resultRuleMap.get("success"))) {
                // The rule map is used only when the match reports "success" as true.
                Map<String, DynamicObject> returnRuleMap = (Map<String, DynamicObject>) resultRuleMap.get("returnrulemap");
                // 根据退货规则带出退货信息
                SaleOrderReturnRuleHelper.fillSaleReturnEntryByReturnRule(changeBill, returnRuleMap);
            }
        }

        // The loop applies defaults after any return-rule fill, so its assignments win over the
        // rule for the fields it sets.
        DynamicObjectCollection entryEntity = changeBill.getDynamicObjectCollection("goodsentryentity");
        for (DynamicObject entryEntry : entryEntity) {

            boolean isPresent = DynamicObjectUtils.getBoolean(entryEntry, "ispresent");
            // Gift goods rows keep their delivery data unchanged.
            if (isPresent) {
                continue;
            }

            String saleOption = DynamicObjectUtils.getString(entryEntry, "saleoption");
            DynamicObjectCollection deliveryEntity = entryEntry.getDynamicObjectCollection("salesorderdelivery");
            for (DynamicObject deliveryEntry : deliveryEntity) {
                if (StringUtils.equals(changeItemType, "3")) {
                    // For change type "3" and balance mode "0", every delivery row gets the defect
                    // default stock type.
                    if (StringUtils.equals(makeUpBalanceMode, "0"))
                        deliveryEntry.set("deliverystocktype", sysChangeDefInvType);
                    // For change type "3", return rows get the status loaded above.
                    if (StringUtils.equals(saleOption, "0"))
                        deliveryEntry.set("deliverystatus", returnDeliveryStatus);
                } else {
                    if (StringUtils.equals(saleOption, "0")) {
                        // Under return-rule control, return rows keep the values filled by the
                        // rule.
                        if (!isCtrlWithReturnRule) {
                            deliveryEntry.set("deliverystocktype", sysChangeDefInvType);
                            deliveryEntry.set("deliverystatus", retRowDeliveryStatus);
                        }
                    } else {
                        // Sale rows always receive the sale-order default stock type and the
                        // waiting-for-delivery status outside change type "3".
                        deliveryEntry.set("deliverystocktype", sysSaleOrderDefInvType);
                        deliveryEntry.set("deliverystatus", saleRowDeliverStatus);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the new row's promotion entries as copies of the original's, with a fresh id and
     * sequence number on each copy.
     */
    private static void changeTypeAddPromoteEntity(DynamicObject entryEntity, DynamicObject changeItem) {
        DynamicObjectCollection srcPromoteEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderpromote");
        // Nothing to copy: the new row's promotion entries are left as they are.
        if (CollectionUtils.isEmpty(srcPromoteEntities)) {
            return;
        }
        DynamicObjectCollection promoteEntities = DynamicObjectUtils.getDynamicObjectCollection(changeItem, "salesorderpromote");
        // A missing target collection means there is nowhere to copy to.
        if (promoteEntities == null) {
            return;
        }

        //先清空源单复制的数据
        promoteEntities.clear();
        //增加促销执行信息条目
        DataEntityPropertyCollection properties = promoteEntities.getDynamicObjectType().getProperties();

        // For each source entry a new target row is added before its fields are filled.
        for (DynamicObject srcPromoteEntity : srcPromoteEntities) {
            DynamicObject promoteEntity = promoteEntities.addNew();

            for (IDataEntityProperty property : properties) {
                String key = property.getName();
                switch (key) {
                    case "id":
                        // Id 0 lets the copy be stored as a new row instead of sharing the
                        // source's key.
                        promoteEntity.set(key, 0L);
                        break;
                    case "seq":
                        // seq takes the collection's row count at that moment, so it follows the
                        // order in which the rows were added.
                        promoteEntity.set(key, promoteEntities.getRowCount());
                        break;
                    default:
                        // Every other property is copied by name from the source entry.
                        promoteEntity.set(key, DynamicObjectUtils.get(srcPromoteEntity, key));
                        break;
                }
            }
        }
    }

    /**
     * @operationIdm 校验销售单是否允许下推零售单、预订单
     */
    public static String checkSaleOrderAllowPushOcocBill(DynamicObject dataEntity) {
        // Returns an empty string when the bill may be pushed to retail or order bills, otherwise
        // the reason.
        String srcBizType = "";
        String billName = dataEntity.getDynamicObjectType().getName();
        // A return stores its source business type in "srcbillbiztype"; any other entity uses
        // "srcbiztype".
        if(billName.equals("ocpos_saleorder_return")){
            srcBizType = DynamicObjectUtils.getString(dataEntity, "srcbillbiztype");
        }else{
            srcBizType = DynamicObjectUtils.getString(dataEntity, "srcbiztype");
        }
        DynamicObject billType = dataEntity.getDynamicObject("basebilltype");
        long billTypeId = DynamicObjectUtils.getPkValue(billType);
        long sourceBillId = DynamicObjectUtils.getLong(dataEntity, "sourcebillid");
        // Delegates to the id-based overload so callers that already hold the three values can
        // skip loading the bill.
        String msg =  checkSaleOrderAllowPushOcocBill(billTypeId,srcBizType,sourceBillId);
        return msg;
    }

    public static String checkSaleOrderAllowPushOcocBill(long billTypeId, String srcBizType, long sourceBillId) {
        String msg = "";

        // Store guide bills are refused outright.
        if (billTypeId == BillTypeEnum.STORE.getId()) {
            msg = "门店导购单不用下推";
        }// 门店导购单，不生成零售单、预订单
        else if (StringUtils.equalsIgnoreCase(srcBizType, "H") && sourceBillId > 0) {   // 换货单，未结算，不生成零售单、预订单
            // Only the bill number, sale status and receivable amount are loaded from the exchange
            // bill.
            String selectFields = "billno,salestatus,receivableamount";
            DynamicObject changeBill = BusinessDataServiceHelper.loadSingle(sourceBillId, "ocpos_salechange", selectFields);
            String saleStatus = DynamicObjectUtils.getString(changeBill, "salestatus");
            BigDecimal receivableAmount = DynamicObjectUtils.getBigDecimal(changeBill, "receivableamount");
            // 应收金额大于0，未结算的换货单，不生成零售单、预订单
            if (!StringUtils.equalsIgnoreCase(saleStatus, "S") && receivableAmount.compareTo(BigDecimal.ZERO) > 0) {
                // Refused when the exchange is not in status "S" and still has a positive
                // receivable; for example a receivable of 50 with status other than "S" blocks the
                // push.
                msg = String.format("零售换货 %s：应收金额 > 0、未结算，不生成零售单、预订单", DynamicObjectUtils.getString(changeBill, "billno"));
            }
        }
        // An empty message means no rule blocked the push.
        return msg;
    }

}
