/*
 * Checks the conversion of a sale order into a new sale order: ticket send rows point at the new
 * order's own goods rows, and the new order keeps its source order's id. The second test selects
 * order 302, which has no goods lines, before 300, to check that the bill after it is still
 * converted.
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
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/** Sale order 300 converted to a new sale order. */
class SaleOrder2SaleCvtPluginTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        load("converthelper/orders.json");
    }

    @Test
    void convertedOrderSendsTicketsForItsOwnGoodsRows() {
        PushArgs args = new PushArgs("ocpos_saleorder", "ocpos_saleorder",
                Collections.singletonList(new ListSelectedRow(300L)));
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject order = DataStore.find("ocpos_saleorder", result.getTargetBillIds().iterator().next());
        // Goods seq 1 is the new order's own first goods row, not the source's numbering.
        assertEquals("1", order.getDynamicObjectCollection("ticketsendentity").get(0).getString("goodsseq"));
        assertEquals(300L, order.getLong("sourcebillid_id"));
    }

    @Test
    void billAfterOneWithoutGoodsIsConvertedToo() {
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(new PushArgs("ocpos_saleorder",
                "ocpos_saleorder", Arrays.asList(new ListSelectedRow(302L), new ListSelectedRow(300L))));
        assertTrue(result.isSuccess(), result.getMessage());
        // toArray()[1] is the order converted from 300, as the SO-1 source number confirms.
        DynamicObject order = DataStore.find("ocpos_saleorder", result.getTargetBillIds().toArray()[1]);
        assertEquals("SO-1", order.getString("sourcebillno"));
        assertEquals("1", order.getDynamicObjectCollection("ticketsendentity").get(0).getString("goodsseq"));
    }
}
