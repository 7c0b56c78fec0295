// Replacement for the suite's ocdbd ClassstandardApplyService: the item class standard applications (ocdbd_classstandardapply) on the store.
package kd.occ.ocdbd.servicehelper.remote;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Which item class standard (classstandardid) applies on which platform (applyplatform): records
 * of ocdbd_classstandardapply.
 */
public class ClassstandardApplyService {

    public static final String ENTITY = "ocdbd_classstandardapply";

    /** Rows of the fields (blank: all) of the records passing the filters. */
    public static DynamicObjectCollection query(String selectFields, QFilter[] filters) {
        return RemoteSupport.query(ENTITY, selectFields, filters);
    }
}
