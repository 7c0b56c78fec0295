/*
 * Runs the compensation task once over records loaded from a fixture, with the clock pinned. It
 * then reads the store to check that sale order 1 and delivery order 11 end in bill status C, and
 * that the run left exactly one im_saloutbill record, also in status C.
 */
package kd.occ.ocpos.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocpos.business.StoreTest;

class AbnormalCompensationTaskTest extends StoreTest {

    @AfterEach
    void freeClock() {
        TimeServiceHelper.setNow(null);
    }

    @Test
    void scheduledRunAuditsSettledOrdersAndPushesDeliveryOrdersToOutbound() {
        load("saleorder/helper/compensation.json");
        TimeServiceHelper.setNow(DynamicObject.toDate("2024-05-01 12:00:00"));

        new AbnormalCompensationTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals("C", DataStore.find("ocpos_saleorder", 1L).getString("billstatus"));
        // a delivery order saved in step one is submitted, audited and pushed in the same run
        assertEquals("C", DataStore.find("ocococ_deliveryorder", 11L).getString("billstatus"));
        // The count is checked first, so a second outbound bill fails the test instead of passing
        // on whichever row is read next.
        assertEquals(1, DataStore.rows("im_saloutbill").size());
        DynamicObject outbound = DataStore.rows("im_saloutbill").iterator().next();
        assertEquals("C", outbound.getString("billstatus"));
    }
}
