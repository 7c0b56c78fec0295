/*
 * Loads a cashier role record and returns its auth item entry rows, so that callers can check each
 * authority's isoperate flag.
 */
package kd.occ.ocpos.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Cashier authority lookups.
 * <p>
 * A cashier role is a record of {@code ocpos_cashierrole}; its entry {@code entryentity} lists the
 * role's auth items, each with the authority ({@code authority}) and whether it may be operated
 * ({@code isoperate}).
 */
public class PayUtil {

    /** The auth item rows of the cashier role; null when the role does not exist. */
    public static DynamicObjectCollection getAuthItemData(long cashierRoleId) {
        // The whole role record is loaded on every call with nothing cached, so callers checking
        // several authorities should read the rows once.
        DynamicObject role = BusinessDataServiceHelper.loadSingle(cashierRoleId, "ocpos_cashierrole");
        return role == null ? null : role.getDynamicObjectCollection("entryentity");
    }
}
