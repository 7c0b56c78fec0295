/*
 * Serializes any object to JSON text with fastjson's default settings.
 */
package kd.occ.ocpos.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON text of objects (for logs and requests).
 */
public class JsonUtil {

    /** The object as JSON text; "null" for null. */
    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }
}
