/*
 * Checks SaleOrderMemberHelper's two member look-ups against data from orders.json. Points of one
 * fixed type are read by member id, giving zero when the member has none of that type. Stored
 * value is read by phone number, giving null when no member has that phone.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.occ.ocpos.business.StoreTest;

/** Member 7 holds 120 points of the fixed type (9 of another) and 88.50 stored value; member 8 none. */
class SaleOrderMemberHelperTest extends StoreTest {

    @BeforeEach
    void loadMembers() {
        load("saleorder/db/orders.json");
    }

    @Test
    void pointValueIsTheMembersPointsOfTheFixedType() {
        assertEquals(new BigDecimal(120), SaleOrderMemberHelper.getPointValue(7L));
    }

    @Test
    void aMemberWithoutPointsOfTheTypeHasZero() {
        // assertEquals on BigDecimal also compares scale, so the helper must return exactly
        // BigDecimal.ZERO, not 0.00.
        assertEquals(BigDecimal.ZERO, SaleOrderMemberHelper.getPointValue(8L));
    }

    @Test
    void amountValueIsTheStoredValueOfTheMemberWithThePhone() {
        // Scale counts here as well: the stored value must come back with two decimals.
        assertEquals(new BigDecimal("88.50"), SaleOrderMemberHelper.getAmountValue("13800000007"));
    }

    @Test
    void anUnknownPhoneHasNoAmountValue() {
        assertNull(SaleOrderMemberHelper.getAmountValue("13900000000"));
    }
}
