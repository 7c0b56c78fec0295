/*
 * Checks the selectproperty operation of the self-pickup strategy through SelfPickUpAddCartTest's
 * check helper, reading the five stock flags straight from the result map.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.occ.ocpos.business.StoreTest;

/**
 * The stock of SelfPickUpAddCartTest: item 2302 is not in store 500 but in warehouse 302, which
 * serves member 1001's district.
 */
class SelfPickUpSelectPropertyTest extends StoreTest {

    @BeforeEach
    void loadStock() {
        load("olstore/member/members.json");
        load("olstore/member/stock.json");
    }

    @Test
    void selectedItemIsFoundInTheWarehouseServingTheAddress() {
        // Item 2302 is missing in store 500, so all five checks run. The member's default address
        // leads to a rule and to warehouse 302, where there is no oversale but stock is held, the
        // same outcome as the add-cart case.
        Map<String, Object> result = SelfPickUpAddCartTest.check("selectproperty", 1001L, 2302L);
        assertEquals(Boolean.FALSE, result.get("hasImmediateInvInBranch"));
        assertEquals(Boolean.TRUE, result.get("hasDefaultAddress"));
        assertEquals(Boolean.TRUE, result.get("hasShareInvRule"));
        assertEquals(Boolean.FALSE, result.get("hasOverSaleInv"));
        assertEquals(Boolean.TRUE, result.get("hasImmediateInvInWarehouse"));
    }
}
