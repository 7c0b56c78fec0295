/*
 * Tests CashierHelper.checkCashierAuth, which answers for the user in the current RequestContext
 * whether the cashier role linked to that user has the given authority item with isoperate set.
 * The helper builds that setup: a new role with one entry row per pair of arguments, then an
 * ocdbd_cuser record pointing the user at the role.
 */
package kd.occ.ocpos.business.commonhelper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.business.StoreTest;

class CashierHelperTest extends StoreTest {

    /** Makes the user a cashier of a new role holding the auth items (authority id, isoperate, ...). */
    private static void cashier(long userId, Object... items) {
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("ocpos_cashierrole");
        DynamicObjectCollection rows = role.getDynamicObjectCollection("entryentity");
        // Items are read in pairs of authority id and isoperate flag, so an odd number of items
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < items.length; i += 2) {
            DynamicObject row = rows.addNew();
            row.set("authority", items[i]);
            row.set("isoperate", items[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{role});
        save("ocdbd_cuser", "user", userId, "cashier", role.getPkValue());
    }

    @Test
    void cashierMayUseAnOperableAuthItemOfHisRole() {
        cashier(USER_ID, 501L, true, 502L, false);

        // Item 501 is in the role with isoperate true, so it is allowed for the context user.
        assertTrue(CashierHelper.checkCashierAuth(501L));
    }

    @Test
    void authItemMissingOrNotOperableIsRefused() {
        cashier(USER_ID, 501L, true, 502L, false);
        // Item 502 is in the role but not operable, and item 503 is not in the role at all.
        assertFalse(CashierHelper.checkCashierAuth(502L));
        assertFalse(CashierHelper.checkCashierAuth(503L));

        // User 11 gets a role with no rows. The context then switches to user 11, and to user 12,
        // who has no cuser record. Both are refused.
        cashier(11L);
        RequestContext.set(new RequestContext(11L, ORG_ID));
        assertFalse(CashierHelper.checkCashierAuth(501L));

        RequestContext.set(new RequestContext(12L, ORG_ID));
        assertFalse(CashierHelper.checkCashierAuth(501L));
    }
}
