// Stand-in for the host platform's metadata API: the type of a record or entry row. Its properties
// come from the metadata file and grow as values of new names are set, so a type knows every field
// that its records carry.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;

    private DynamicObjectType parent;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public IDataEntityProperty findProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public DynamicProperty getPrimaryKey() {
        return (DynamicProperty) properties.get("id");
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** Creates the row type of an entry of this type. */
    protected DynamicObjectType newChildType(String childName) {
        return new DynamicObjectType(childName);
    }

    public DynamicProperty registerProperty(DynamicProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        properties.add(property);
        if (property.isEntry()) {
            property.getItemType().parent = this;
        }
        return property;
    }

    /** Declares an entry of this type and returns its row type. */
    public DynamicObjectType registerEntry(String entryName) {
        IDataEntityProperty old = properties.get(entryName);
        if (old instanceof DynamicProperty && ((DynamicProperty) old).isEntry()) {
            return ((DynamicProperty) old).getItemType();
        }
        DynamicObjectType itemType = newChildType(entryName);
        registerProperty(DynamicProperty.entry(entryName, itemType));
        return itemType;
    }

    /** Finds the property a value is set under, declaring it from the value when it is new. */
    public DynamicProperty propertyFor(String propertyName, Object value) {
        IDataEntityProperty property = properties.get(propertyName);
        if (property != null) {
            DynamicProperty dynamicProperty = (DynamicProperty) property;
            if (dynamicProperty.getPropertyType() == Object.class && value != null
                    && !(value instanceof DynamicObject) && !(value instanceof DynamicObjectCollection)) {
                dynamicProperty.setPropertyType(typeOf(value));
            }
            return dynamicProperty;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType itemType = ((DynamicObjectCollection) value).getDynamicObjectType();
            if (itemType == null) {
                itemType = newChildType(propertyName);
            }
            return registerProperty(DynamicProperty.entry(propertyName, itemType));
        }
        if (value instanceof DynamicObject) {
            return registerProperty(DynamicProperty.reference(propertyName,
                    ((DynamicObject) value).getDataEntityType().getName()));
        }
        return registerProperty(new DynamicProperty(propertyName, value == null ? Object.class : typeOf(value)));
    }

    private static Class<?> typeOf(Object value) {
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return BigDecimal.class;
        } else if (value instanceof Long) {
            return Long.class;
        } else if (value instanceof Integer || value instanceof Short) {
            return Integer.class;
        } else if (value instanceof Boolean) {
            return Boolean.class;
        } else if (value instanceof Date) {
            return Date.class;
        } else if (value instanceof String || value instanceof LocaleString) {
            return String.class;
        }
        return Object.class;
    }

    @Override
    public String toString() {
        return name;
    }
}
