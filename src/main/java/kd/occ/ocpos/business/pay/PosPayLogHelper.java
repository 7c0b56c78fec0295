/*
 * Records payment request and response text for a bill in the ocpos_paylog entity. Each call loads
 * the bill's newest log row and either reuses it or starts a new one. A request call (logType 1)
 * followed by a response call (logType 0) therefore fills the two halves of the same row. A row
 * with both halves filled is closed, so the next call opens a new row.
 */
package kd.occ.ocpos.business.pay;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class PosPayLogHelper {

    /**
     * 支付记录
     *
     * @param billNo  单据编号
     * @param payLog  支付日志
     * @param logType 0返回，1请求
     */
    @SdkDeprecated
    public static void savePayLog(String billNo, String payLog, int logType) {
        DynamicObject payLogObj = null;
        // 单号
        QFilter filterBillNo = new QFilter("billno", "=", billNo);
        // 查询支付日志
        MainEntityType entity = MetadataServiceHelper.getDataEntityType("ocpos_paylog");
        // Every field name of the entity is collected so that the loaded row carries all
        // properties, and saving it back does not drop values that were not asked for.
        Object[] fields = entity.getAllFields().values().stream().map(IMetadata::getName).toArray();
        // Ordering by id descending with a limit of 1 returns only the most recent row for this
        // bill number, or an empty array if none exists.
        DynamicObject[] payLogs = BusinessDataServiceHelper.load("ocpos_paylog", StringUtils.join(fields, ','),
                filterBillNo.toArray(), "id desc", 1);
        // 无记录或最新记录的请求和返回日志都已填写时新增, 否则更新
        if (payLogs.length == 0 || (StringUtils.isNotBlank(payLogs[0].getString("reqlog"))
                && StringUtils.isNotBlank(payLogs[0].getString("reslog")))) {
            payLogObj = ORM.create().newDynamicObject("ocpos_paylog");
            payLogObj.set("billno", billNo);
        } else {
            // The latest row still has an empty request or response side, so this call completes
            // it instead of adding a row.
            payLogObj = payLogs[0];
        }
        // =1, 请求
        if (logType == 1) {
            payLogObj.set("reqlog", payLog);
            payLogObj.set("reqtime", new Date());
        }
        // =0, 返回
        if (logType == 0) {
            payLogObj.set("reslog", payLog);
            payLogObj.set("restime", new Date());
        }
        // A logType other than 0 or 1 sets neither side, so the chosen row is saved without
        // changes, or created holding only the bill number.
        SaveServiceHelper.save(new DynamicObject[]{payLogObj});
    }
}
