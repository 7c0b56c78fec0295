// Stand-in for the host platform's entities kept in the tables of another entity (views, declared in the
// metadata file): reading one by id gives that entity's record, with the rows of one of its lower entries
// that are tied to the record at the top.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

final class EntityViews {

    private EntityViews() {
    }

    /** The view's record of the given id, or null when the entity is no view or the record is missing. */
    static DynamicObject find(String view, Object pk) {
        String[] source = EntityMetadataCache.getView(view);
        DynamicObject record = source == null ? null : DataStore.find(source[0], pk);
        if (record == null) {
            return null;
        }
        DynamicObject result = new DynamicObject(EntityMetadataCache.getDataEntityType(view));
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            if (!((DynamicProperty) property).isEntry()) {
                result.set(property.getName(), record.get(property.getName()));
            }
        }
        DynamicObjectCollection rows = result.getDynamicObjectCollection(source[2]);
        for (DynamicObject line : record.getDynamicObjectCollection(source[1])) {
            for (DynamicObject row : line.getDynamicObjectCollection(source[2])) {
                if (!DataStore.isEmptyPk(row.get(source[3])) && DataStore.key(row.get(source[3])).equals(DataStore.key(pk))) {
                    rows.add(row.copy());
                }
            }
        }
        result.getDataEntityState().setFromDatabase(true);
        return result;
    }
}
