/*
 * Checks the push of sale order 300 to a change bill. The order source from a JSON custom
 * parameter is copied only for accepted values, and ticket rows are renumbered to the new goods
 * rows. pushChange passes the source as {"ordersource": value} under the key customparam and
 * returns the saved change bill.
 */
package kd.occ.ocpos.business.converthelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.occ.ocpos.business.StoreTest;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/** Sale order 300 pushed to a change bill with the order source of the custom parameters. */
class SaleOrder2ChangeConvertPluginTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        load("converthelper/orders.json");
    }

    private static DynamicObject pushChange(String orderSource) {
        PushArgs args = new PushArgs("ocpos_saleorder", "ocpos_salechange",
                Collections.singletonList(new ListSelectedRow(300L)));
        args.addCustomParam("customparam", "{\"ordersource\":\"" + orderSource + "\"}");
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
        assertTrue(result.isSuccess(), result.getMessage());
        // The single target id from the result is reread from the store, so the assertions see
        // saved values.
        return DataStore.find("ocpos_salechange", result.getTargetBillIds().iterator().next());
    }

    @Test
    void changeBillTakesTheOrderSourceAndTheNewGoodsSeqs() {
        DynamicObject change = pushChange("e");
        assertEquals("e", change.getString("ordersource"));
        // the ticket sent for goods 1 and 2 keeps goods 1 only: goods 2 is a gift
        assertEquals("1", change.getDynamicObjectCollection("ticketsendentity").get(0).getString("goodsseq"));
    }

    @Test
    void billAfterOneWithoutGoodsIsRenumberedToo() {
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(new PushArgs("ocpos_saleorder",
                "ocpos_salechange", Arrays.asList(new ListSelectedRow(302L), new ListSelectedRow(300L))));
        assertTrue(result.isSuccess(), result.getMessage());
        // toArray()[1] takes the bill made from order 300, selected after order 302, which has no
        // goods, as the SO-1 source number confirms.
        DynamicObject change = DataStore.find("ocpos_salechange", result.getTargetBillIds().toArray()[1]);
        assertEquals("SO-1", change.getString("sourcebillno"));
        // Renumbering still applies to the bill after one without goods, so the ticket row points
        // at goods 1.
        assertEquals("1", change.getDynamicObjectCollection("ticketsendentity").get(0).getString("goodsseq"));
    }

    @Test
    void otherOrderSourcesAreNotTaken() {
        // "B" is not accepted, so the change bill's ordersource stays empty, while "e" is kept.
        assertEquals("", pushChange("B").getString("ordersource"));
    }
}
