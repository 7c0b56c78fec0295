// Replacement support for the suite's remote services: record reading, JSON views of records and the reply shapes they answer in.
package kd.occ.ocdbd.servicehelper.remote;

import java.math.BigDecimal;
import java.util.Collection;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * What the replacements of the suite's remote services share: reading ids and values off records
 * whatever way they were set, a record as JSON (references as ids, entries as arrays) and the
 * reply objects of the member services ({"code": 0, "success": true, "message": "", "data": ...},
 * code 1 and success false with a message on failure).
 */
public final class RemoteSupport {

    private RemoteSupport() {
    }

    /** The id a field holds: the id of a reference (without looking the target up) or the number set. */
    public static long id(DynamicObject record, String field) {
        if (record == null) {
            return 0L;
        }
        IDataEntityProperty property = record.getDataEntityType().getProperty(field.toLowerCase());
        if (property instanceof DynamicProperty && ((DynamicProperty) property).isReference()) {
            return DynamicObject.toLong(record.get(field + "_id"));
        }
        return DynamicObject.toLong(record.get(field));
    }

    public static long toLong(Object value) {
        return value instanceof DynamicObject ? DynamicObject.toLong(((DynamicObject) value).getPkValue())
                : DynamicObject.toLong(value);
    }

    public static BigDecimal toDecimal(Object value) {
        return DynamicObject.toDecimal(value);
    }

    /** The record's fields as JSON: plain values as set, references as ids, entries as arrays. */
    public static JSONObject toJson(DynamicObject record) {
        JSONObject json = new JSONObject();
        for (IDataEntityProperty item : record.getDataEntityType().getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            String name = property.getName();
            if (property.isEntry()) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : record.getDynamicObjectCollection(name)) {
                    rows.add(toJson(row));
                }
                json.put(name, rows);
            } else if (property.isReference()) {
                json.put(name, DynamicObject.toLong(record.get(name + "_id")));
            } else {
                json.put(name, record.get(name));
            }
        }
        return json;
    }

    /**
     * QueryServiceHelper.query of the fields; blank fields select every field the entity has
     * (references as "x" and "x.id", both the id).
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        String fields = selectFields;
        if (fields == null || fields.trim().isEmpty()) {
            StringBuilder all = new StringBuilder("id");
            for (IDataEntityProperty item : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
                DynamicProperty property = (DynamicProperty) item;
                if (property.isEntry() || "id".equals(property.getName())) {
                    continue;
                }
                all.append(',').append(property.getName());
                if (property.isReference()) {
                    all.append(',').append(property.getName()).append(" as ").append(property.getName()).append(".id");
                }
            }
            fields = all.toString();
        }
        return QueryServiceHelper.query(entity, fields, filters);
    }

    public static DynamicObject load(String entity, Object pk) {
        return pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject[] list(String entity, QFilter... filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters);
    }

    public static DynamicObject[] list(String entity, String orderBy, QFilter... filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters, orderBy);
    }

    public static void save(DynamicObject... records) {
        SaveServiceHelper.save(records);
    }

    public static DynamicObject newRecord(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /** True when the collection (entry rows) is empty or has a row whose field holds the id. */
    public static boolean emptyOrHolds(DynamicObjectCollection rows, String field, long id) {
        if (rows == null || rows.isEmpty()) {
            return true;
        }
        for (DynamicObject row : rows) {
            if (id(row, field) == id) {
                return true;
            }
        }
        return false;
    }

    /** One page of the list: pageIndex counted from 0, all of it when pageSize is not positive. */
    public static <T> JSONArray page(Collection<T> rows, int pageIndex, int pageSize) {
        JSONArray page = new JSONArray();
        int start = pageSize > 0 ? Math.max(pageIndex, 0) * pageSize : 0;
        int end = pageSize > 0 ? Math.min(rows.size(), start + pageSize) : rows.size();
        int index = 0;
        for (T row : rows) {
            if (index >= start && index < end) {
                page.add(row);
            }
            index++;
        }
        return page;
    }

    /** A member service's success reply. */
    public static JSONObject ok(Object data) {
        JSONObject reply = new JSONObject();
        reply.put("code", 0);
        reply.put("success", Boolean.TRUE);
        reply.put("message", "");
        reply.put("data", data);
        return reply;
    }

    /** A member service's failure reply. */
    public static JSONObject fail(String message) {
        JSONObject reply = new JSONObject();
        reply.put("code", 1);
        reply.put("success", Boolean.FALSE);
        reply.put("message", message);
        return reply;
    }
}
