// Stand-in for the host platform's record: a bill, base data record or entry row of a named type,
// keeping plain values, references to records of other entities, and entries (child rows). A
// reference set by id is looked up in the in-memory store (kd.bos.orm.DataStore) when it is read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private DynamicObject parent;

    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? Long.valueOf(0L) : pk;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        String key = key(name);
        DynamicProperty property = (DynamicProperty) type.getProperty(key);
        if (property == null && key.endsWith("_id")) {
            DynamicProperty ref = (DynamicProperty) type.getProperty(key.substring(0, key.length() - 3));
            if (ref != null && ref.isReference()) {
                return refId(values.get(ref.getName()));
            }
        }
        if (property == null && key.indexOf('.') > 0 && !values.containsKey(key)) {
            Object head = get(key.substring(0, key.indexOf('.')));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(key.indexOf('.') + 1)) : null;
        }
        if (property == null) {
            return values.get(key);
        }
        Object value = values.get(property.getName());
        if (property.isEntry()) {
            if (value == null) {
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType(), this);
                values.put(property.getName(), rows);
                return rows;
            }
            return value;
        }
        if (property.isReference()) {
            if (value instanceof Ref) {
                DynamicObject target = DataStore.find(((Ref) value).entity, ((Ref) value).pk);
                values.put(property.getName(), target);
                return target;
            }
            if (value != null && !(value instanceof DynamicObject)) {
                DynamicObject target = DataStore.find(property.getRefEntity(), value);
                values.put(property.getName(), target);
                return target;
            }
            return value;
        }
        if (value == null && !values.containsKey(property.getName())) {
            return property.getDefaultValue();
        }
        return value;
    }

    public void set(String name, Object value) {
        String key = key(name);
        if (type.getProperty(key) == null && key.endsWith("_id")) {
            DynamicProperty ref = (DynamicProperty) type.getProperty(key.substring(0, key.length() - 3));
            if (ref != null && ref.isReference()) {
                setReference(ref, value);
                return;
            }
        }
        DynamicProperty property = type.propertyFor(key, value);
        if (property.isReference()) {
            setReference(property, value);
        } else if (property.isEntry() && value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            rows.setParent(this);
            values.put(property.getName(), rows);
        } else {
            values.put(property.getName(), value);
        }
    }

    private void setReference(DynamicProperty property, Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof Ref) {
            values.put(property.getName(), value);
        } else if (value instanceof Number && ((Number) value).longValue() == 0L || "".equals(value)) {
            values.put(property.getName(), null);
        } else {
            values.put(property.getName(), new Ref(property.getRefEntity(), value));
        }
    }

    private static Object refId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else if (value instanceof Ref) {
            return ((Ref) value).pk;
        }
        return value == null ? Long.valueOf(0L) : value;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return "";
        } else if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value == null ? "" : value.toString());
    }

    /** A number; a reference gives the id it holds, whether or not that record is in the store. */
    public long getLong(String name) {
        IDataEntityProperty property = type.getProperty(key(name));
        if (property instanceof DynamicProperty && ((DynamicProperty) property).isReference()) {
            return toLong(refId(values.get(property.getName())));
        }
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        } else if (value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        return false;
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            DynamicObjectType itemType = type.registerEntry(key(name));
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
            values.put(key(name), rows);
            return rows;
        }
        return (DynamicObjectCollection) value;
    }

    /** The value as it is kept, with references not looked up (for the store's queries). */
    public Object getRaw(String name) {
        return values.get(key(name));
    }

    /** A copy for the store or from it: entries copied row by row, references kept by id. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copiedRows = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    copiedRows.add(row.copy());
                }
                value = copiedRows;
            } else if (value instanceof DynamicObject) {
                DynamicObject target = (DynamicObject) value;
                value = new Ref(target.getDataEntityType().getName(), target.getPkValue());
            } else if (value instanceof LocaleString) {
                LocaleString text = new LocaleString();
                text.putAll((LocaleString) value);
                value = text;
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        } else if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        } else if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** A reference kept by the entity and id of its target. */
    public static final class Ref {

        final String entity;

        final Object pk;

        public Ref(String entity, Object pk) {
            this.entity = entity;
            this.pk = pk;
        }

        public String getEntity() {
            return entity;
        }

        public Object getPk() {
            return pk;
        }
    }
}
