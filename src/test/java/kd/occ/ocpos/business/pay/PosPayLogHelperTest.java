/*
 * Checks how PosPayLogHelper keeps the request and response of a payment in ocpos_paylog rows
 * keyed by bill number. Log type 1 writes the request and type 0 the response, into the same row
 * while it is still open. Any other type records only the bill number.
 */
package kd.occ.ocpos.business.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

class PosPayLogHelperTest extends StoreTest {

    private static List<DynamicObject> logs() {
        // Returns the rows in stored order, which the tests index to find the oldest and newest
        // log.
        return DataStore.rows("ocpos_paylog");
    }

    @Test
    void requestAndItsResponseShareOneLog() {
        // The type 1 call creates the row, and the type 0 call fills the same row's response. Each
        // call stamps its own time.
        PosPayLogHelper.savePayLog("S001", "{\"req\":1}", 1);
        PosPayLogHelper.savePayLog("S001", "{\"res\":1}", 0);

        assertEquals(1, logs().size());
        DynamicObject log = logs().get(0);
        assertEquals("S001", log.getString("billno"));
        assertEquals("{\"req\":1}", log.getString("reqlog"));
        assertEquals("{\"res\":1}", log.getString("reslog"));
        assertNotNull(log.getDate("reqtime"));
        assertNotNull(log.getDate("restime"));
    }

    @Test
    void aCompleteNewestLogStartsANewOne() {
        // The newest S001 row already has a request and a response, so the new request goes into a
        // fourth row. The older open S001 row is not reused, and S002 is untouched.
        save("ocpos_paylog", "billno", "S001", "reqlog", "old");
        save("ocpos_paylog", "billno", "S001", "reqlog", "r1", "reslog", "s1");
        save("ocpos_paylog", "billno", "S002", "reqlog", "other");

        PosPayLogHelper.savePayLog("S001", "r2", 1);

        assertEquals(4, logs().size());
        assertEquals("r2", logs().get(3).getString("reqlog"));
        assertEquals("old", logs().get(0).getString("reqlog"));
    }

    @Test
    void otherLogTypeSavesOnlyTheBillNo() {
        // Type 2 saves a row with the bill number while both log fields stay empty strings.
        PosPayLogHelper.savePayLog("S001", "x", 2);

        DynamicObject log = logs().get(0);
        assertEquals("S001", log.getString("billno"));
        assertEquals("", log.getString("reqlog"));
        assertEquals("", log.getString("reslog"));
    }
}
