/*
 * Checks that cancelling order 92 frees the reservation made by SelfPickUpReserveTest's reserve
 * run, reusing that class's run and reservations helpers.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.occ.ocpos.business.StoreTest;

/**
 * Order 92 of SelfPickUpReserveTest, reserved.
 */
class SelfPickUpCancelOrderTest extends StoreTest {

    @BeforeEach
    void reserve() {
        load("olstore/member/members.json");
        load("olstore/member/stock.json");
        // Reserves before each test so the cancel has exactly one reservation record to free.
        SelfPickUpReserveTest.run("reserve");
    }

    @Test
    void cancelledOrderFreesItsReservation() {
        // The cancel returns null, as reserve does, and the record count drops from 1 to 0.
        assertEquals(1, SelfPickUpReserveTest.reservations().size());
        assertNull(SelfPickUpReserveTest.run("cancelorder"));
        assertEquals(0, SelfPickUpReserveTest.reservations().size());
    }
}
