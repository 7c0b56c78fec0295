/*
 * Tests OwnerHelper's owner lookups for stock orgs: the list of owners, the flagged default and
 * the fallback default.
 */
package kd.occ.ocpos.business.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.occ.ocpos.business.StoreTest;

/** Stock org 200 is accounted by books 210 and 220 (the default); stock org 240 by none, under company 230. */
class OwnerHelperTest extends StoreTest {

    @BeforeEach
    void loadOwners() {
        load("inventory/owners.json");
    }

    @Test
    void theOwnersOfAStockOrgAreItsBooksOnceEach() {
        // Each book appears once in the list, in the order 210 then 220.
        assertEquals(Arrays.asList(210L, 220L), OwnerHelper.getOwners(200L, 1L));
        // getDefaultOwner returns the books flagged as default, 220, while getOwnerDefValue
        // returns the first books, 210.
        assertEquals(220L, OwnerHelper.getDefaultOwner(200L));
    }

    @Test
    void theDefaultOwnerIsTheFirstBooksElseTheCompany() {
        assertEquals(210L, OwnerHelper.getOwnerDefValue(200L));
        assertEquals(230L, OwnerHelper.getOwnerDefValue(240L));
        // Stock org 0 gives 0.
        assertEquals(0L, OwnerHelper.getOwnerDefValue(0L));
    }
}
