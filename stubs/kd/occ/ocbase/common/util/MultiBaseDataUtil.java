// Replacement for the suite's ocbase MultiBaseDataUtil: the ids held by a multi-reference field.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MultiBaseDataUtil {

    /**
     * The ids of the records a multi-reference field refers to, in row order. Each row of such a
     * field holds one reference, fbasedataid; a row without one is skipped.
     */
    public static List<Long> getMultiF7PKValueList(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>();
        if (rows == null) {
            return ids;
        }
        for (DynamicObject row : rows) {
            Object id = row.get("fbasedataid_id");
            long pk = id == null ? DynamicObjectUtils.getPkValue(row, "fbasedataid") : DynamicObject.toLong(id);
            if (pk != 0L) {
                ids.add(pk);
            }
        }
        return ids;
    }
}
