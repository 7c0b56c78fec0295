/*
 * Checks the push of sale order 300 to an invoicing bill. The header gets the seller's name, tax
 * number and jqbh from org 100. Each item gets item 700's tax class id 800 together with a goods
 * code and short name. The push helper converts and saves in one call.
 */
package kd.occ.ocpos.business.converthelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** Sale order 300 of org 100 (seller Shop Ltd) pushed to an invoicing bill; its item 700 is of tax class 800. */
class SaleOrder2SimOriginalConvertPluginTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        load("converthelper/orders.json");
    }

    private static ConvertOperationResult push() {
        return ConvertServiceHelper.pushAndSave(new PushArgs("ocpos_saleorder", "sim_original_bill",
                Collections.singletonList(new ListSelectedRow(300L))));
    }

    @Test
    void invoicingBillTakesTheSellerAndTheItemTaxClass() {
        ConvertOperationResult result = push();
        assertTrue(result.isSuccess(), result.getMessage());
        // The single target id is reread from the store, so the assertions see saved values.
        DynamicObject bill = DataStore.find("sim_original_bill", result.getTargetBillIds().iterator().next());
        assertEquals("Shop Ltd", bill.getString("salername"));
        assertEquals("TAX9", bill.getString("salertaxno"));
        assertEquals("J1", bill.getString("jqbh"));
        DynamicObject item = bill.getDynamicObjectCollection("sim_original_bill_item").get(0);
        // 800 is the tax class given to item 700.
        assertEquals(800L, item.getLong("taxratecodeid"));
        assertEquals("Tea", item.getString("goodssimplename"));
        assertEquals("1030101", item.getString("goodscode"));
    }
}
