// Replacement for the suite's ocbase BotpFlowingHelper: keeps a record of each push (source bill -> target bills) and the status of its target bills in the store.
package kd.occ.ocbase.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Push flow records, entity {@value #ENTITY}: one record per target bill of a push (or one record
 * with target 0 when the push made none), holding the source bill, the push outcome and the
 * target bill's later status.
 */
public class BotpFlowingHelper {

    public static final String ENTITY = "ocbase_botpflowing";

    /**
     * Records a push: its source bill, whether it succeeded with its message, and each target bill
     * it made.
     */
    public static void insertBotpFlowing(ConvertOperationResult convertResult, Object sourceBillId,
                                         Set<Object> targetBillIds) {
        Collection<Object> targets = targetBillIds == null || targetBillIds.isEmpty()
                ? Collections.singletonList((Object) 0L) : targetBillIds;
        Date now = TimeServiceHelper.now();
        List<DynamicObject> flows = new ArrayList<>(targets.size());
        for (Object targetBillId : targets) {
            DynamicObject flow = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            flow.set("sourcebillid", sourceBillId);
            flow.set("targetbillid", targetBillId);
            flow.set("success", convertResult.isSuccess());
            flow.set("message", convertResult.getMessage());
            flow.set("createtime", now);
            flows.add(flow);
        }
        SaveServiceHelper.save(flows.toArray(new DynamicObject[0]));
    }

    /**
     * Sets the status of the target bills on their flow records: the target entity, the error
     * message, and "1" when the message is empty (the steps after the push went through), "0"
     * otherwise.
     */
    public static void updateTargetBillStatus(Set<Object> targetBillIds, String targetEntityNumber,
                                              String errorMessage) {
        if (targetBillIds == null || targetBillIds.isEmpty()) {
            return;
        }
        String message = errorMessage == null ? "" : errorMessage;
        DynamicObject[] flows = BusinessDataServiceHelper.load(ENTITY, "id",
                new QFilter[]{new QFilter("targetbillid", "in", targetBillIds)});
        Date now = TimeServiceHelper.now();
        for (DynamicObject flow : flows) {
            flow.set("targetentity", targetEntityNumber);
            flow.set("targetstatus", message.isEmpty() ? "1" : "0");
            flow.set("errormessage", message);
            flow.set("modifytime", now);
        }
        SaveServiceHelper.save(flows);
    }
}
