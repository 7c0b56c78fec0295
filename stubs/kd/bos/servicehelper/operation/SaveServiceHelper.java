// Stand-in for the host platform's save service: writes records (with their entries) to the
// in-memory store, giving new records and rows their ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    /** Saves the records; gives their ids, as the callers read them (a saved bill's id). */
    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            DataStore.save(dataEntities[i]);
            ids[i] = dataEntities[i].getPkValue();
        }
        return ids;
    }

    public static Object[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        save(dataEntities);
    }

    /** Saves through the save operation, which leaves the bill saved (status A). */
    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, dataEntities, option);
    }

    public static OperationResult saveOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
                                              OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityName, dataEntities, option);
    }
}
