// Stand-in for the host platform's delete service: removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryRunner;

public class DeleteServiceHelper {

    public static int delete(String entityName, Object[] pkArray) {
        int deleted = 0;
        for (Object pk : pkArray) {
            if (DataStore.delete(entityName, pk)) {
                deleted++;
            }
        }
        return deleted;
    }

    /** Removes the records passing the filters. */
    public static int delete(String entityName, QFilter[] filters) {
        int deleted = 0;
        for (DynamicObject record : new ArrayList<>(QueryRunner.records(entityName, filters, null, 0))) {
            if (DataStore.delete(entityName, record.getPkValue())) {
                deleted++;
            }
        }
        return deleted;
    }
}
