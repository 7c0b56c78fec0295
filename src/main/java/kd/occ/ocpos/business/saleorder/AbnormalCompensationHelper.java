/*
 * Compensation job that finds bills stuck in an intermediate state and drives them forward. Sale
 * orders are audited, and delivery orders of two fixed bill types are submitted, audited, and
 * pushed to sales outbound bills through AutoPushHelper. doTask runs the four steps in a fixed
 * order, each in its own try block, so an exception in one step does not stop the later ones.
 * Every step looks only at bills created after DateUtil.getBeforeDay of now and at least ten
 * minutes ago. It handles each bill separately, logging failures by bill number instead of
 * stopping.
 */
package kd.occ.ocpos.business.saleorder;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocpos.business.push.AutoPushHelper;
import kd.occ.ocpos.common.enums.SaleStatusEnum;

public class AbnormalCompensationHelper {

    private static final Log log = LogFactory.getLog(AbnormalCompensationHelper.class);

    public static void doTask(){
        // Exceptions escaping a step are caught and discarded here, and the next step still runs.
        try {
            submitSaleOrder();
        }catch (Exception e){

        }

        try {
            submitDeliveryOrder();
        }catch (Exception e){

        }

        try {
            auditDeliveryOrder();
        }catch (Exception e){

        }

        try {
            pushDeliveryOrder();
        }catch (Exception e){

        }

    }

    /**
     * Runs the audit operation, not submit, on sale orders with sale status STATUS_S, bill status
     * B and a non-zero finentity.
     */
    private static void submitSaleOrder(){
        HashSet ids=new java.util.HashSet(0);
        //销售状态为STATUS_S，单据状态为已提交
        QFilter qFilter = new QFilter("salestatus", "=", SaleStatusEnum.STATUS_S.getValue());
        qFilter.and("billstatus", "=", EnumBillStatus.B);
        qFilter.and("finentity", "!=", 0L);
        //创建时间在一天内且为10分钟之前
        Calendar c = Calendar.getInstance();
        c.setTime(TimeServiceHelper.now());
        c.add(Calendar.MINUTE, -10); // 10分钟之前的时间
        Date beforeTime = c.getTime();

        qFilter.and("createtime", ">", DateUtil.getBeforeDay(TimeServiceHelper.now()));
        qFilter.and("createtime", "<=", beforeTime);
        DataSet abnormalSaleOrder = QueryServiceHelper.queryDataSet(AbnormalCompensationHelper.class.getName(),
                "ocpos_saleorder","id", qFilter.toArray(), null);
        while (abnormalSaleOrder.hasNext()) {
            Row row = abnormalSaleOrder.next();
            ids.add(row.get("id"));
        }

        DynamicObject[] targetBills = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("ocpos_saleorder"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        // Each bill is audited in its own call, so a failed result or an exception is logged with
        // its bill number and the remaining bills still run.
        for(DynamicObject targetBill : targetBills){
            try{
                OperationResult operationResult = OperationServiceHelper.executeOperate("audit", "ocpos_saleorder",
                        new DynamicObject[] { targetBill }, option);
                if (!operationResult.isSuccess()) {
                    log.info("订单号："+targetBill.get("billno")+" 审核失败"+operationResult.getAllErrorOrValidateInfo());
                }
            }catch (Exception exception){
                log.info("订单号："+targetBill.get("billno")+" 审核报错"+getStackMsg(exception));
            }
        }

    }

    /**
     * Submits delivery orders in status A whose bill type is one of two fixed ids. The two type
     * conditions are ORed together, then ANDed with the status and the time window.
     */
    private static void submitDeliveryOrder(){
        HashSet ids=new java.util.HashSet(0);
        //单据状态为暂存
        QFilter qFilter = new QFilter("billstatus", "=", EnumBillStatus.A);
        QFilter filter = new QFilter("billtype", "=", 1047118809342782464L);
        filter.or("billtype", "=", 1047119905381539840L);
        //创建时间在一天内且为10分钟之前
        Calendar c = Calendar.getInstance();
        c.setTime(TimeServiceHelper.now());
        c.add(Calendar.MINUTE, -10); // 10分钟之前的时间
        Date beforeTime = c.getTime();
        qFilter.and("createtime", ">", DateUtil.getBeforeDay(TimeServiceHelper.now()));
        qFilter.and("createtime", "<=", beforeTime);
        qFilter.and(filter);
        DataSet abnormalDeliveryOrder = QueryServiceHelper.queryDataSet(AbnormalCompensationHelper.class.getName(),
                "ocococ_deliveryorder","id", qFilter.toArray(), null);
        while (abnormalDeliveryOrder.hasNext()) {
            Row row = abnormalDeliveryOrder.next();
            ids.add(row.get("id"));
        }

        DynamicObject[] targetBills = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("ocococ_deliveryorder"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        for(DynamicObject targetBill : targetBills){
            try{
                OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "ocococ_deliveryorder",
                        new DynamicObject[] { targetBill }, option);
                if (!operationResult.isSuccess()) {
                    log.info("订单号："+targetBill.get("billno")+" 提交失败"+operationResult.getAllErrorOrValidateInfo());
                }
            }catch (Exception exception){
                log.info("订单号："+targetBill.get("billno")+" 提交报错"+getStackMsg(exception));
            }
        }

    }

    /**
     * Uses the same selection as submitDeliveryOrder except for status B, and runs audit instead
     * of submit.
     */
    private static void auditDeliveryOrder(){
        HashSet ids=new java.util.HashSet(0);
        //单据状态为已提交
        QFilter qFilter = new QFilter("billstatus", "=", EnumBillStatus.B);
        QFilter filter = new QFilter("billtype", "=", 1047118809342782464L);
        filter.or("billtype", "=", 1047119905381539840L);
        //创建时间在一天内且为10分钟之前
        Calendar c = Calendar.getInstance();
        c.setTime(TimeServiceHelper.now());
        c.add(Calendar.MINUTE, -10); // 10分钟之前的时间
        Date beforeTime = c.getTime();
        qFilter.and("createtime", ">", DateUtil.getBeforeDay(TimeServiceHelper.now()));
        qFilter.and("createtime", "<=", beforeTime);
        qFilter.and(filter);
        DataSet abnormalDeliveryOrder = QueryServiceHelper.queryDataSet(AbnormalCompensationHelper.class.getName(),
                "ocococ_deliveryorder","id", qFilter.toArray(), null);
        while (abnormalDeliveryOrder.hasNext()) {
            Row row = abnormalDeliveryOrder.next();
            ids.add(row.get("id"));
        }

        DynamicObject[] targetBills = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("ocococ_deliveryorder"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        for(DynamicObject targetBill : targetBills){
            try{
                OperationResult operationResult = OperationServiceHelper.executeOperate("audit", "ocococ_deliveryorder",
                        new DynamicObject[] { targetBill }, option);
                if (!operationResult.isSuccess()) {
                    log.info("订单号："+targetBill.get("billno")+" 提交审核"+operationResult.getAllErrorOrValidateInfo());
                }
            }catch (Exception exception){
                log.info("订单号："+targetBill.get("billno")+" 审核报错"+getStackMsg(exception));
            }
        }

    }

    /**
     * Pushes delivery orders in status C with an entry whose invqty is 0 to sales outbound bills,
     * asking AutoPushHelper to submit and audit them. The createtime bounds are added in reverse
     * order but give the same window.
     */
    private static void pushDeliveryOrder(){
        HashSet ids=new java.util.HashSet(0);
        //审核状态
        QFilter qFilter = new QFilter("billstatus", "=", EnumBillStatus.C);
        //出库数量为0
        QFilter filter = new QFilter("entryentity.invqty", "=", 0L);
        qFilter.and(filter);
        QFilter filter1 = new QFilter("billtype", "=", 1047118809342782464L);
        filter1.or("billtype", "=", 1047119905381539840L);
        //创建时间在一天内且为10分钟之前
        Calendar c = Calendar.getInstance();
        c.setTime(TimeServiceHelper.now());
        c.add(Calendar.MINUTE, -10); // 10分钟之前的时间
        Date beforeTime = c.getTime();
        qFilter.and("createtime", "<=", beforeTime);
        qFilter.and("createtime", ">", DateUtil.getBeforeDay(TimeServiceHelper.now()));
        qFilter.and(filter1);
        DataSet abnormalDeliveryOrder = QueryServiceHelper.queryDataSet(AbnormalCompensationHelper.class.getName(),
                "ocococ_deliveryorder","id", qFilter.toArray(), null);
        while (abnormalDeliveryOrder.hasNext()) {
            Row row = abnormalDeliveryOrder.next();
            ids.add(row.get("id"));
        }
        // BFTrackerServiceHelper.isPush is checked first, so an order it reports as already pushed
        // is skipped. The id goes through its string form into Long.parseLong outside the try
        // block, so an id that does not parse ends the loop and reaches doTask's catch.
        for(Object id:ids){
            boolean alreadyPushed =  BFTrackerServiceHelper.isPush("ocococ_deliveryorder",
                    Long.parseLong(ObjectUtils.nullSafeToString(id)));
            if (alreadyPushed ){
                //已推送
                continue;
            }

            // Only billno is queried, for the log messages, and qFilter is reused for this lookup.
            qFilter = new QFilter("id", "=", id);
            DynamicObject targetBill = QueryServiceHelper.queryOne("ocococ_deliveryorder",
                    "billno",qFilter.toArray());
            try{
                OperationResult operationResult = AutoPushHelper.autoPushBill(id,"ocococ_deliveryorder", "im_saloutbill",
                        "audit");
                if (!operationResult.isSuccess()) {
                    log.info("订单号："+targetBill.get("billno")+" 下推执行失败"+operationResult.getAllErrorOrValidateInfo());
                }
            }catch (Exception exception){
                // An exception is logged only when the bill number could be read, and is dropped
                // otherwise.
                if(targetBill!=null){
                    log.info("订单号："+targetBill.get("billno")+" 下推报错"+getStackMsg(exception));
                }
            }
        }

    }

    /**
     * Builds one line per stack frame, each ending in a newline. The exception's own message and
     * its cause are not included.
     */
    private static String getStackMsg(Throwable e) {

        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stackArray = e.getStackTrace();
        for (StackTraceElement element : stackArray) {
            sb.append(element.toString()).append("\n");
        }
        return sb.toString();
    }


}
