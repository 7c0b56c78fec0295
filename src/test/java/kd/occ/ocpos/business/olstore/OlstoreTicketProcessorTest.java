/*
 * Checks OlstoreTicketProcessor's invitation lookups against the member and ticket fixtures: the
 * invitations a store sees and the lookup by id.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.occ.ocpos.business.StoreTest;

/**
 * Invitation 85 runs in every store.
 */
class OlstoreTicketProcessorTest extends StoreTest {

    @BeforeEach
    void loadTickets() {
        load("olstore/member/members.json");
        load("olstore/member/tickets.json");
    }

    @Test
    void invitationsOfTheStoreAndById() {
        // Store 500 sees only invitation 85, which runs in every store. Lookup by id returns its
        // name, and the unknown id 86 gives null rather than an error.
        List<JSONObject> invitations = new OlstoreTicketProcessor().getOlinvitationByStoreId(500L);
        assertEquals(1, invitations.size());
        assertEquals(85L, invitations.get(0).getLongValue("id"));
        assertEquals("认筹", new OlstoreTicketProcessor().getOlinvitationById(85L).getString("name"));
        assertNull(new OlstoreTicketProcessor().getOlinvitationById(86L));
    }
}
