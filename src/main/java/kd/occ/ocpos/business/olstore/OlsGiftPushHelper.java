/*
 * Pushes each audited, received gift receipt that has an undelivered entry row into an
 * other-outbound bill, with audit run as part of the push. On success it marks the receipt's
 * loaded entry rows as delivered, and then saves the receipt.
 */
package kd.occ.ocpos.business.olstore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.business.push.AutoPushHelper;

/**
 * 订购领用单下推其他出库单
 */
public class OlsGiftPushHelper {
    private static final String KEY_GIFTRECBILL = "ocpos_giftrecbill";
    private static final String KEY_OTHEROUTBILL = "im_otheroutbill";    // 其他出库单
    private static final Long DELIVERSTATUS_NODELIVER = 1026065142993238016L;   // 未发货
    private static final Long DELIVERSTATUS_DELIVERED = 1026079259451832320L;   // 已发货

    public static void giftBillPushOtherInBill(){
        QFilter qFilter = new QFilter("receivestatus", "=", "1");
        qFilter.and("billstatus", "=", "C");
        qFilter.and("giftrecentry.deliverstatusid", "=", DELIVERSTATUS_NODELIVER);
        // Only the id and the entry delivery status are loaded, which are the fields this method
        // reads or changes.
        DynamicObject[] bills = BusinessDataServiceHelper.load(KEY_GIFTRECBILL, "id,giftrecentry.deliverstatusid", qFilter.toArray());
        for(DynamicObject bill:bills){
            // Each bill is pushed and saved on its own. A failed push leaves that bill's rows
            // undelivered, so a later call selects it again.
            Long billId = (Long) bill.getPkValue();
            // 下推其他出库单并审核
            OperationResult operationResult = AutoPushHelper.autoPushBill(billId, KEY_GIFTRECBILL, KEY_OTHEROUTBILL, "audit");
            // 更改订购领用单发货状态
            if (operationResult.isSuccess()) {
                // Every loaded entry row is set to DELIVERSTATUS_DELIVERED, not only the rows that
                // matched the filter.
                bill.getDynamicObjectCollection("giftrecentry").forEach(row -> row.set("deliverstatusid", DELIVERSTATUS_DELIVERED));
            }
            // 保存订购领用单
            SaveServiceHelper.update(bill);
        }
    }
}
