// Stand-in for the host platform's record cloner: a detached copy of a record (DynamicObject.copy():
// entries copied row by row, references kept by id), optionally with its ids cleared so it saves
// as a new record.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    /**
     * @param onlyDbProperty copy only stored fields (every field of the stand-in is stored)
     * @param clearPrimaryKeyValue clear the ids of the copy and of its entry rows
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(IDataEntityType type, Object dataEntity) {
        DynamicObject copy = ((DynamicObject) dataEntity).copy();
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject record) {
        if (record.getRaw("id") != null) {
            record.set("id", 0L);
        }
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            Object value = record.getRaw(property.getName());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    clearIds(row);
                }
            }
        }
    }
}
