// Stand-in for the host platform's record serializer: records to JSON text and back (fastjson).
// Each record is an object of its field values; references are written as ids, entries as arrays
// of row objects, dates as "yyyy-MM-dd HH:mm:ss".
package kd.bos.servicehelper.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObjectSerializeUtil {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object dataEntity : dataEntities) {
            array.add(toJson((DynamicObject) dataEntity));
        }
        return JSON.toJSONString(array, SerializerFeature.WriteBigDecimalAsPlain);
    }

    private static JSONObject toJson(DynamicObject record) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            Object value = record.getRaw(property.getName());
            if (value == null) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObject.Ref) {
                value = ((DynamicObject.Ref) value).getPk();
            } else if (value instanceof Date) {
                value = new SimpleDateFormat(DATE_FORMAT).format((Date) value);
            }
            json.put(property.getName(), value);
        }
        return json;
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = (JSONArray) JSON.parse(text, Feature.OrderedField);
        Object[] records = new Object[array.size()];
        for (int i = 0; i < array.size(); i++) {
            DynamicObject record = new DynamicObject(type);
            fill(record, array.getJSONObject(i));
            records[i] = record;
        }
        return records;
    }

    private static void fill(DynamicObject record, JSONObject json) {
        for (Map.Entry<String, Object> field : json.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(field.getKey());
                for (Object row : (JSONArray) value) {
                    fill(rows.addNew(), (JSONObject) row);
                }
                continue;
            }
            if (value instanceof JSONObject) {
                LocaleString text = new LocaleString();
                ((JSONObject) value).forEach((lang, item) -> text.put(lang, item == null ? null : item.toString()));
                value = text;
            } else {
                value = typed((DynamicProperty) record.getDataEntityType().getProperty(field.getKey()), value);
            }
            record.set(field.getKey(), value);
        }
    }

    /** A JSON value as the field keeps it. */
    private static Object typed(DynamicProperty property, Object value) {
        Class<?> type = property == null || property.isReference() ? Object.class : property.getPropertyType();
        if (type == Date.class) {
            return DynamicObject.toDate(value);
        } else if (type == BigDecimal.class) {
            return DynamicObject.toDecimal(value);
        } else if (type == Long.class) {
            return DynamicObject.toLong(value);
        } else if (type == Integer.class) {
            return (int) DynamicObject.toLong(value);
        } else if (value instanceof Integer) {
            return ((Integer) value).longValue();
        } else if (value instanceof Number && !(value instanceof Long) && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        return value;
    }
}
