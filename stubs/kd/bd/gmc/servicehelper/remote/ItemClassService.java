// Replacement for the suite's bd gmc ItemClassService: the item classes (mdr_item_class) on the store.
package kd.bd.gmc.servicehelper.remote;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.occ.ocdbd.servicehelper.remote.RemoteSupport;

/**
 * Item classes are mdr_item_class records (number, name, parent, standard: their class standard).
 */
public class ItemClassService {

    public static final String ENTITY = "mdr_item_class";

    /** Rows of the fields (blank: all) of the classes passing the filters. */
    public static DynamicObjectCollection query(String selectFields, QFilter[] filters) {
        return RemoteSupport.query(ENTITY, selectFields, filters);
    }
}
