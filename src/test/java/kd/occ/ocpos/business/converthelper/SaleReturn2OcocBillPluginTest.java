/*
 * Tests that a return pushed from change bill 500 can be pushed on to a retail bill only when the
 * change is settled. push chains two conversions: the change bill becomes a sale return, then that
 * return is pushed to a retail bill, and only the second result is returned. The first push is not
 * checked, so both tests rely on it producing a return.
 */
package kd.occ.ocpos.business.converthelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/** The return pushed from change bill 500 (CH-1), which has 50 receivable and is not settled. */
class SaleReturn2OcocBillPluginTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        load("converthelper/orders.json");
    }

    private static ConvertOperationResult push() {
        // The id of the first return created is taken directly as the source of the second push.
        Object returnId = ConvertServiceHelper.pushAndSave(new PushArgs("ocpos_salechange", "ocpos_saleorder_return",
                Collections.singletonList(new ListSelectedRow(500L)))).getTargetBillIds().iterator().next();
        return ConvertServiceHelper.pushAndSave(new PushArgs("ocpos_saleorder_return", "ocococ_retailbill",
                Collections.singletonList(new ListSelectedRow(returnId))));
    }

    @Test
    void returnOfASettledChangeIsPushed() {
        DynamicObject change = DataStore.find("ocpos_salechange", 500L);
        // Setting the sale status to S and saving it, before pushing, is the case the test treats
        // as settled.
        change.set("salestatus", "S");
        DataStore.save(change);
        ConvertOperationResult result = push();
        assertTrue(result.isSuccess(), result.getMessage());
        // The retail bill's source number is the number of the first return created.
        assertEquals("OCPOS_SALEORDER_RETURN-000001", DataStore.rows("ocococ_retailbill").get(0).getString("sourcebillno"));
    }

    @Test
    void returnOfAnUnsettledChangeFailsThePush() {
        ConvertOperationResult result = push();
        assertFalse(result.isSuccess());
        // The whole message, which names change bill CH-1, is compared, and the failed push leaves
        // no retail bill.
        assertEquals("零售换货 CH-1：应收金额 > 0、未结算，不生成零售单、预订单", result.getMessage());
        assertTrue(DataStore.rows("ocococ_retailbill").isEmpty());
    }
}
