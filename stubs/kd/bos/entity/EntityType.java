// Stand-in for the host platform's metadata API: an entity or entry row type with its tables.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {

    private final List<String> tables = new ArrayList<>();

    public EntityType(String name) {
        super(name);
    }

    @Override
    protected DynamicObjectType newChildType(String childName) {
        return new EntityType(childName);
    }

    /** The fields of this level (entries left out), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (!((DynamicProperty) property).isEntry()) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** The table the level is kept in. */
    public String getAlias() {
        return tables.isEmpty() ? "t_" + getName() : tables.get(0);
    }

    public List<String> getTables() {
        return tables;
    }

    /** Every table of this program stands in the one store, under one route. */
    public String getDBRouteKey() {
        // Always "drp" in this stub, whatever the entity; the platform's class returns the route
        // key set in each entity's own metadata.
        return "drp";
    }
}
