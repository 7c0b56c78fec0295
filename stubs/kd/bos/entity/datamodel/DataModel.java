// Stand-in for the host platform's form data model over one bill (a DynamicObject). A key is looked
// up in the bill's metadata to find its level: a bill field is read on the bill, an entry field on a
// row of its entry (a sub-entry's rows are those of its parent entry's current row). Values set are
// converted to the field's type, and references may be set by id. Each entry has a current row
// (the last row created, else the one set, else row 0).
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class DataModel implements IDataModel {

    private final DynamicObject bill;

    /** entry name -> index of its current row */
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(DynamicObject bill) {
        this.bill = bill;
    }

    /** A model over a new, empty bill of the entity. */
    public DataModel(String entityName) {
        this(new DynamicObject(EntityMetadataCache.getDataEntityType(entityName)));
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return bill;
    }

    @Override
    public MainEntityType getDataEntityType() {
        DynamicObjectType type = bill.getDataEntityType();
        return type instanceof MainEntityType ? (MainEntityType) type
                : EntityMetadataCache.getDataEntityType(type.getName());
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        DynamicObjectType level = levelOf(key);
        return level == null ? null : level.getProperty(key);
    }

    @Override
    public Object getValue(String key) {
        DynamicObjectType level = levelOf(key);
        if (level == null || level instanceof MainEntityType) {
            return bill.get(key);
        }
        DynamicObject row = currentRow(level);
        return row == null ? null : row.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObjectType level = levelOf(key);
        if (level == null) {
            return null;
        }
        if (level instanceof MainEntityType) {
            return bill.get(key);
        }
        return rowsOf(level).get(rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicObjectType level = levelOf(key);
        if (level == null || level instanceof MainEntityType) {
            put(bill, key, value);
            return;
        }
        DynamicObject row = currentRow(level);
        if (row == null) {
            throw new IndexOutOfBoundsException("entry " + level.getName() + " has no current row");
        }
        put(row, key, value);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObjectType level = levelOf(key);
        if (level == null) {
            level = onlyEntry(key);
        }
        if (level instanceof MainEntityType) {
            put(bill, key, value);
            return;
        }
        put(rowsOf(level).get(rowIndex), key, value);
    }

    @Override
    public void setItemValueByID(String key, Object pkValue) {
        setValue(key, pkValue);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntityType level = getDataEntityType().getAllEntities().get(entryKey.toLowerCase());
        if (level == null || level instanceof MainEntityType) {
            return bill.getDynamicObjectCollection(entryKey);
        }
        return rowsOf(level);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentIndex(entryKey, getEntryEntity(entryKey));
    }

    /** Makes a row of the entry its current row, as the user focusing it would. */
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey.toLowerCase(), rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int index = rows.size() - 1;
        setEntryCurrentRowIndex(entryKey, index);
        return index;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        setEntryCurrentRowIndex(entryKey, -1);
    }

    @Override
    public void beginInit() {
        // The stand-in raises no change events, so loading and editing set values alike.
    }

    @Override
    public void endInit() {
        // See beginInit.
    }

    /** The level (the bill or an entry) holding a field, or null when no level knows the key. */
    private DynamicObjectType levelOf(String key) {
        MainEntityType main = getDataEntityType();
        if (isField(main, key)) {
            return main;
        }
        for (EntityType level : main.getAllEntities().values()) {
            if (level != main && isField(level, key)) {
                return level;
            }
        }
        return null;
    }

    private static boolean isField(DynamicObjectType level, String key) {
        IDataEntityProperty property = level.getProperty(key);
        return property != null && !((DynamicProperty) property).isEntry();
    }

    /** The one entry of the bill, for a field that no level knows yet. */
    private DynamicObjectType onlyEntry(String key) {
        List<DynamicObjectType> entries = new ArrayList<>();
        for (IDataEntityProperty property : getDataEntityType().getProperties()) {
            if (((DynamicProperty) property).isEntry()) {
                entries.add(((DynamicProperty) property).getItemType());
            }
        }
        if (entries.size() != 1) {
            throw new IllegalArgumentException("field " + key + " of " + bill.getDataEntityType().getName()
                    + " is in no known entry; declare it in metadata/entities.txt");
        }
        return entries.get(0);
    }

    /** The rows of an entry level: of the bill, or of the current row of the parent entry. */
    private DynamicObjectCollection rowsOf(DynamicObjectType level) {
        DynamicObjectType parent = level.getParent();
        DynamicObject owner = parent == null || parent instanceof MainEntityType ? bill : currentRow(parent);
        if (owner == null) {
            return new DynamicObjectCollection(level, null);
        }
        return owner.getDynamicObjectCollection(level.getName());
    }

    private DynamicObject currentRow(DynamicObjectType level) {
        DynamicObjectCollection rows = rowsOf(level);
        int index = currentIndex(level.getName(), rows);
        return index < 0 || index >= rows.size() ? null : rows.get(index);
    }

    private int currentIndex(String entryKey, DynamicObjectCollection rows) {
        Integer index = currentRows.get(entryKey.toLowerCase());
        if (index == null) {
            return rows.isEmpty() ? -1 : 0;
        }
        return index;
    }

    private static void put(DynamicObject record, String key, Object value) {
        DynamicProperty property = (DynamicProperty) record.getDataEntityType().getProperty(key);
        record.set(key, convert(property, value));
    }

    /** A plain value as the field's type keeps it (records, entries and ids of references pass as they are). */
    private static Object convert(DynamicProperty property, Object value) {
        if (property == null || property.isReference() || property.isEntry()
                || value instanceof DynamicObject || value instanceof DynamicObjectCollection
                || value instanceof LocaleString) {
            return value;
        }
        Class<?> type = property.getPropertyType();
        if (value == null || "".equals(value) && type != String.class) {
            return property.getDefaultValue();
        } else if (type == BigDecimal.class) {
            return DynamicObject.toDecimal(value);
        } else if (type == Long.class) {
            return DynamicObject.toLong(value);
        } else if (type == Integer.class) {
            return (int) DynamicObject.toLong(value);
        } else if (type == Boolean.class) {
            return value instanceof Boolean ? value
                    : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        } else if (type == Date.class) {
            return DynamicObject.toDate(value);
        } else if (type == String.class) {
            return value.toString();
        }
        return value;
    }
}
