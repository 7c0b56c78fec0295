/*
 * Tests how InventoryHelper picks a stock scheme, default stock types and statuses, and default
 * owners and keepers from the owners fixture; a lookup with nothing to find returns 0.
 */
package kd.occ.ocpos.business.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Stock schemes of other inbound bills for business type 81: S1 (no manual add), S2 and S3, S0
 * (disabled). Stock org 200 is accounted by books 210 and 220; stock org 240 by none, under company
 * 230.
 */
class InventoryHelperTest extends StoreTest {

    @BeforeEach
    void loadOwners() {
        load("inventory/owners.json");
    }

    @Test
    void theSchemeIsTheLowestNumberedEnabledOneThatAllowsManualAdding() {
        // S0 is disabled and S1 refuses manual adding, so 91 is expected. Business type 82 has no
        // scheme and a null entity gives 0.
        assertEquals(91L, InventoryHelper.getInvSchemeByEntityAndBizType("im_otherinbill", 81L));
        assertEquals(0L, InventoryHelper.getInvSchemeByEntityAndBizType("im_otherinbill", 82L));
        assertEquals(0L, InventoryHelper.getInvSchemeByEntityAndBizType(null, 81L));
    }

    @Test
    void theDefaultStockTypeIsTheFlaggedOneElseTheFirst() {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(91L, "im_invscheme");
        // For each of in and out, the stock type and status flagged as default win, else the first
        // one.
        assertEquals(22L, InventoryHelper.getDefaultInvType(scheme).getLong("id"));
        assertEquals(31L, InventoryHelper.getDefaultInvStatus(scheme).getLong("id"));
        assertEquals(21L, InventoryHelper.getDefaultOutInvType(scheme).getLong("id"));
        assertEquals(32L, InventoryHelper.getDefaultOutInvStatus(scheme).getLong("id"));
    }

    @Test
    void ownersAndKeepersDefaultByTheirType() {
        // the first books of the stock org, else its company
        assertEquals(210L, InventoryHelper.getDefaultOwner("bos_org", 200L, 7L));
        // Stock org 240 has no books, so it falls back to its company 230.
        assertEquals(230L, InventoryHelper.getDefaultOutOwner("bos_org", 240L, 7L));
        // An org keeper is the stock org itself, and a customer keeper is the customer passed in
        // (7).
        assertEquals(200L, InventoryHelper.getDefaultKeeper("bos_org", 200L, 7L));
        assertEquals(7L, InventoryHelper.getDefaultOutKeeper("bd_customer", 200L, 7L));
        // A supplier keeper or an empty owner type yields 0.
        assertEquals(0L, InventoryHelper.getDefaultKeeper("bd_supplier", 200L, 7L));
        assertEquals(0L, InventoryHelper.getDefaultOwner("", 200L, 7L));
    }
}
