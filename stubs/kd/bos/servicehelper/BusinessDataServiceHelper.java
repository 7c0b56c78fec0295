// Stand-in for the host platform's data service: loads whole records (with their entries) from the
// in-memory store and makes new ones. The select list is a hint the stand-in does not need: it always
// gives the whole record.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryRunner;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, 0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, 0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
                                       String orderBy, int top) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject stored : QueryRunner.records(entityName, filters, orderBy, top)) {
            records.add(DataStore.find(entityName, stored.getPkValue()));
        }
        return records.toArray(new DynamicObject[0]);
    }

    /** One page of records: pageSize records from the start-th on. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
                                       String orderBy, int start, int pageSize) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject stored : QueryRunner.records(entityName, filters, orderBy, start, pageSize)) {
            records.add(DataStore.find(entityName, stored.getPkValue()));
        }
        return records.toArray(new DynamicObject[0]);
    }

    /** The records of the ids, each once (an id given again adds nothing), in the order of the ids. */
    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (Object pk : pkArray) {
            DynamicObject record = find(type, pk);
            if (record != null) {
                records.putIfAbsent(record.getPkValue(), record);
            }
        }
        return records.values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, Object[] pkArray) {
        return load(pkArray, EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return find(type, pk);
    }

    /** A copy of the record of the type with the id; for an entry type, of the entry row with the id. */
    private static DynamicObject find(DynamicObjectType type, Object pk) {
        if (type.getParent() == null) {
            return DataStore.find(type.getName(), pk);
        }
        List<String> entries = new ArrayList<>();
        DynamicObjectType root = type;
        for (; root.getParent() != null; root = root.getParent()) {
            entries.add(0, root.getName());
        }
        for (DynamicObject record : DataStore.rows(root.getName())) {
            DynamicObject row = findRow(record, entries, 0, pk);
            if (row != null) {
                return row.copy();
            }
        }
        return null;
    }

    private static DynamicObject findRow(DynamicObject parent, List<String> entries, int depth, Object pk) {
        Object rows = parent.getRaw(entries.get(depth));
        if (rows instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                DynamicObject found = depth == entries.size() - 1
                        ? (DataStore.key(row.getPkValue()).equals(DataStore.key(pk)) ? row : null)
                        : findRow(row, entries, depth + 1, pk);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] records = load(entityName, selectProperties, filters, null, 1);
        return records.length == 0 ? null : records[0];
    }

    /**
     * Reads the store on every call through loadSingle and keeps no cache, unlike the platform,
     * which serves this method from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /**
     * The loadFromCache overloads also read the store on every call and keep no cache, unlike the
     * platform's cached reads.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        return byPk(load(pkArray, EntityMetadataCache.getDataEntityType(entityName)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(load(entityName, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(load(entityName, selectProperties, filters));
    }

    /** Fills in the referenced records of the given records (and of their entry rows) from the store. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object dataEntity : dataEntities) {
            loadRefence((DynamicObject) dataEntity);
        }
    }

    private static void loadRefence(DynamicObject record) {
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            DynamicProperty field = (DynamicProperty) property;
            if (field.isReference()) {
                record.get(field.getName());
            } else if (field.isEntry()) {
                for (DynamicObject row : record.getDynamicObjectCollection(field.getName())) {
                    loadRefence(row);
                }
            }
        }
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] records) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            map.put(record.getPkValue(), record);
        }
        return map;
    }
}
