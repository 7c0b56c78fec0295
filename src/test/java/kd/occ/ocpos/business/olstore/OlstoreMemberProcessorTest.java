/*
 * Checks that the processor's rights-rule query answers a member's saved points of one type as a
 * BigDecimal, reading the members fixture loaded before each test.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.occ.ocpos.business.StoreTest;

/**
 * Member 1001 holds 100 points of type 31 and 50 of type 32; member 1002 has none.
 */
class OlstoreMemberProcessorTest extends StoreTest {

    @BeforeEach
    void loadMembers() {
        load("olstore/member/members.json");
    }

    @Test
    void rightsRulePointsAreTheSavingOfTheTypeElseZero() {
        // Member and type ids are passed as strings. Type "32" gives member 1001's 50 points, not
        // the 150 total, and member 1002 gets ZERO rather than null.
        assertEquals(0, new BigDecimal(50).compareTo(new OlstoreMemberProcessor().getRightsRuleService("1001", "32")));
        assertEquals(0, BigDecimal.ZERO.compareTo(new OlstoreMemberProcessor().getRightsRuleService("1002", "32")));
    }
}
