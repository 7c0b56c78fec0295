// Stand-in for the host platform's metadata API: a property of a type. A property is a plain field,
// a reference to a record of another entity, or an entry (a collection of child rows).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    private Class<?> propertyType;

    /** the entity a reference points at; null for plain fields and entries */
    private String refEntity;

    /** the row type of an entry; null for plain fields and references */
    private DynamicObjectType itemType;

    private String alias;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType == null ? Object.class : propertyType;
    }

    public static DynamicProperty reference(String name, String refEntity) {
        DynamicProperty property = new DynamicProperty(name, DynamicObject.class);
        property.refEntity = refEntity;
        return property;
    }

    public static DynamicProperty entry(String name, DynamicObjectType itemType) {
        DynamicProperty property = new DynamicProperty(name, DynamicObjectCollection.class);
        property.itemType = itemType;
        return property;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** The column the property is kept in: the name with "f" in front unless the metadata names one. */
    @Override
    public String getAlias() {
        return alias == null ? "f" + name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isReference() {
        return refEntity != null;
    }

    public boolean isEntry() {
        return itemType != null;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** The value an unset field of this type reads as. */
    public Object getDefaultValue() {
        if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (propertyType == Long.class) {
            return 0L;
        } else if (propertyType == Integer.class) {
            return 0;
        } else if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        } else if (propertyType == String.class) {
            return "";
        } else if (propertyType == Date.class) {
            return null;
        }
        return null;
    }
}
