// Stand-in for the host platform's delete service: removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.DataStore;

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
}
