// Stand-in for the host platform's metadata API: the type of a bill or base data, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** Every field of the bill and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType level : getAllEntities().values()) {
            fields.putAll(level.getFields());
        }
        return fields;
    }

    /** The bill's own level and each entry level, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> levels = new LinkedHashMap<>();
        collect(this, levels);
        return levels;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> levels) {
        if (type instanceof EntityType) {
            levels.put(type.getName(), (EntityType) type);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (((DynamicProperty) property).isEntry()) {
                collect(((DynamicProperty) property).getItemType(), levels);
            }
        }
    }
}
