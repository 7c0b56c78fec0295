// Stand-in for the host platform's ORM: ids, entity types and plain queries over the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryRunner;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DataStore.newId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }

    /** The type of an entity, or of an entry given as "entity.entry". */
    public IDataEntityType getDataEntityType(String name) {
        return EntityMetadataCache.getEntityType(name);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryRunner.query(entityName, selectFields, filters, null, 0, 0);
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = QueryRunner.query(entityName, selectFields, filters, null, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The whole first record that passes the filters, or null. */
    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        java.util.List<DynamicObject> records = QueryRunner.records(entityName, filters, null, 1);
        return records.isEmpty() ? null : DataStore.find(entityName, records.get(0).getPkValue());
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return dataSet.toDynamicObjectCollection();
    }
}
