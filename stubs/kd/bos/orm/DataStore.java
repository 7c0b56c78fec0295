// Stand-in for the host platform's database: one in-memory store of bills and base data for the JVM.
// Records are kept as copies, with references by id, so each read sees what the last save wrote.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();

    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private DataStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Ids as the store keys them: numbers as Long, other values as text. */
    public static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof DynamicObject) {
            return key(((DynamicObject) pk).getPkValue());
        }
        String text = String.valueOf(pk).trim();
        return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
    }

    public static boolean isEmptyPk(Object pk) {
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L || "".equals(pk)
                || "0".equals(pk);
    }

    /** Saves a record: gives it and its entry rows ids where they have none, then keeps a copy. */
    public static synchronized void save(DynamicObject record) {
        assignIds(record);
        DynamicObject copy = record.copy();
        copy.getDataEntityState().setFromDatabase(true);
        record.getDataEntityState().setFromDatabase(true);
        table(record.getDataEntityType().getName()).put(key(record.getPkValue()), copy);
    }

    private static void assignIds(DynamicObject record) {
        if (isEmptyPk(record.getPkValue())) {
            record.set("id", newId());
        }
        for (Object value : values(record)) {
            if (value instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getDataEntityType().getProperty("seq") == null || row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignIds(row);
                }
            }
        }
    }

    private static List<Object> values(DynamicObject record) {
        List<Object> values = new ArrayList<>();
        record.getDataEntityType().getProperties().forEach(p -> values.add(record.getRaw(p.getName())));
        return values;
    }

    /** A copy of the stored record, or null when there is none. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        if (entity == null || isEmptyPk(pk)) {
            return null;
        }
        DynamicObject stored = table(entity).get(key(pk));
        if (stored == null) {
            // an entity kept in another's tables, read from that entity's record
            return EntityViews.find(entity, pk);
        }
        DynamicObject copy = stored.copy();
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    /** The stored record itself, for reading only. */
    public static synchronized DynamicObject raw(String entity, Object pk) {
        return entity == null || isEmptyPk(pk) ? null : table(entity).get(key(pk));
    }

    /** The stored records of an entity, for reading only. */
    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(key(pk)) != null;
    }

    /** Empties the store, and the entity types with it (their fields grown from data). */
    public static synchronized void clear() {
        TABLES.clear();
        EntityMetadataCache.clear();
    }

    /**
     * The store's state for a transaction to go back to: the stored records by entity and id. A save,
     * delete or SQL update replaces a stored record rather than changing it, so the records are shared.
     */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> snapshot = new LinkedHashMap<>();
        TABLES.forEach((entity, records) -> snapshot.put(entity, new LinkedHashMap<>(records)));
        return snapshot;
    }

    /** Puts the store back to a snapshot. */
    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        TABLES.clear();
        snapshot.forEach((entity, records) -> TABLES.put(entity, new LinkedHashMap<>(records)));
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }

    /**
     * Loads records from JSON text: {"entity": [{"id": 1, "field": value, "entry": [{...}]}, ...]}.
     * Whole numbers read as Long (as Integer in a field declared int), other numbers as BigDecimal, texts
     * in a field declared date as dates; references are given by id.
     */
    public static void loadJson(String json) {
        JSONObject data = JSON.parseObject(json, com.alibaba.fastjson.parser.Feature.OrderedField);
        for (String entity : data.keySet()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            for (Object item : data.getJSONArray(entity)) {
                DynamicObject record = new DynamicObject(type);
                fill(record, (JSONObject) item);
                save(record);
            }
        }
    }

    /** The class the record's type declares for the field; null when it declares none. */
    private static Class<?> declaredType(DynamicObject record, String name) {
        IDataEntityProperty property = record.getDataEntityType().getProperty(name.toLowerCase());
        return property == null ? null : property.getPropertyType();
    }

    private static void fill(DynamicObject record, JSONObject item) {
        for (Map.Entry<String, Object> field : item.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(field.getKey());
                for (Object rowItem : (JSONArray) value) {
                    fill(rows.addNew(), (JSONObject) rowItem);
                }
            } else {
                Class<?> declared = declaredType(record, field.getKey());
                if (value instanceof Integer) {
                    value = declared == Integer.class ? value : (Object) ((Integer) value).longValue();
                } else if (value instanceof Number && !(value instanceof Long)) {
                    value = new BigDecimal(value.toString());
                } else if (value instanceof String && declared == Date.class) {
                    value = DynamicObject.toDate(value);
                }
                record.set(field.getKey(), value);
            }
        }
    }
}
