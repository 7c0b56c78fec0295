/*
 * Gives the project one local entry point for reading record properties. Every method passes its
 * arguments straight to the suite's helper and adds no logic of its own.
 */
package kd.occ.ocpos.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * Null-safe reads of a record's properties (or of a query row's values by alias): a null record
 * gives null, 0, false, "" or ZERO, as the record's own getter does for a property that is not
 * set. The reading itself is the suite's {@link DynamicObjectUtils}.
 */
public class DynamicObjectUtil {

    public static Object get(DynamicObject obj, String key) {
        return DynamicObjectUtils.get(obj, key);
    }

    public static String getString(DynamicObject obj, String key) {
        return DynamicObjectUtils.getString(obj, key);
    }

    public static int getInt(DynamicObject obj, String key) {
        return DynamicObjectUtils.getInt(obj, key);
    }

    /**
     * OlstoreUtil relies on this to turn a missing channel user row into 0.
     */
    public static long getLong(DynamicObject obj, String key) {
        return DynamicObjectUtils.getLong(obj, key);
    }

    public static BigDecimal getBigDecimal(DynamicObject obj, String key) {
        return DynamicObjectUtils.getBigDecimal(obj, key);
    }

    public static boolean getBoolean(DynamicObject obj, String key) {
        return DynamicObjectUtils.getBoolean(obj, key);
    }

    public static DynamicObject getDynamicObject(DynamicObject obj, String key) {
        return DynamicObjectUtils.getDynamicObject(obj, key);
    }

    /** The entry rows under key; null for a null record. */
    public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject obj, String key) {
        // Unlike the other getters' empty defaults, this gives null for a null record, so callers
        // must check it before iterating.
        return DynamicObjectUtils.getDynamicObjectCollection(obj, key);
    }

    /** The record's id as a Long; 0 for a null record or one without an id. */
    public static Long getPkValue(DynamicObject obj) {
        // Returned boxed. UnitTransferUtils assigns it to a long, so it relies on getting 0 for a
        // null record rather than null.
        return DynamicObjectUtils.getPkValue(obj);
    }

    /** The id of the record referenced by key (or the id kept there); 0 when there is none. */
    public static long getPkValue(DynamicObject obj, String key) {
        // UnitTransferUtils reads a delivery row's material and sale unit ids through this, so a
        // row without them passes 0 to the conversion.
        return DynamicObjectUtils.getPkValue(obj, key);
    }
}
