// Stand-in for the host platform's operation service: runs a bill operation on the in-memory store.
// save keeps a bill saved (A); submit takes A to B; audit takes B to C; unsubmit takes B to A;
// unaudit takes C to A; delete removes a bill that is not submitted. A bill in the wrong status
// fails with a message and is left as it was; any other operation saves the bill.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    /**
     * The option is never read here, and only the status steps in the header run, unlike the
     * platform, where an operation also runs the validators and operation plugins set up on the
     * entity.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        result.setBillCount(dataEntities.length);
        for (DynamicObject bill : dataEntities) {
            String status = bill.getString("billstatus");
            String error = null;
            switch (operationKey) {
                case "submit":
                    error = move(bill, status, "A", "B");
                    break;
                case "audit":
                    error = move(bill, status, "B", "C");
                    break;
                case "unsubmit":
                    error = move(bill, status, "B", "A");
                    break;
                case "unaudit":
                    error = move(bill, status, "C", "A");
                    break;
                case "delete":
                    if ("B".equals(status) || "C".equals(status)) {
                        error = "单据状态不是暂存，不能删除。";
                    } else {
                        DataStore.delete(entityName, bill.getPkValue());
                        result.getSuccessPkIds().add(bill.getPkValue());
                        continue;
                    }
                    break;
                default:
                    if (status.trim().isEmpty() && bill.getDataEntityType().getProperty("billstatus") != null) {
                        bill.set("billstatus", "A");
                    }
            }
            if (error != null) {
                result.setSuccess(false);
                result.getAllErrorInfo().add(new OperateErrorInfo(bill.getPkValue(), "", error));
                continue;
            }
            DataStore.save(bill);
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        if (!result.isSuccess()) {
            result.setMessage(operationKey + " failed");
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pkArray,
                                                 OperateOption option) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(pkArray,
                BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType());
        return executeOperate(operationKey, entityName, bills, option);
    }

    private static String move(DynamicObject bill, String status, String from, String to) {
        String current = status.trim().isEmpty() ? "A" : status;
        if (!from.equals(current)) {
            return "单据" + bill.getString("billno") + "状态为" + current + "，不能执行此操作。";
        }
        bill.set("billstatus", to);
        return null;
    }
}
