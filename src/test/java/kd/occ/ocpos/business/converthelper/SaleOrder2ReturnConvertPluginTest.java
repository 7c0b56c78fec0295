/*
 * Checks the push of sale order 300 to a sale return, where each goods row's first delivery row
 * gets a delivery status and a stock type to return into. Without a store parameter, sold rows go
 * into the defect stock type. When the store parameter sets isctrlwithreturnrule, the rule of the
 * row's delivery mode fills them from the source status. pushReturn adds the JSON custom parameter
 * only when one is given and returns the saved bill.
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

/**
 * Sale order 300 (row 310 sold by delivery mode 81, row 320 a gift) pushed to a return; org 100's defect
 * stock type is 63.
 */
class SaleOrder2ReturnConvertPluginTest extends StoreTest {

    /**
     * Status id expected in deliverystatus_id on the return rows.
     */
    private static final long RETURNED = 1026080127278495744L;

    /**
     * Status id expected in srcdeliverystatus_id when the return rule is applied.
     */
    private static final long WAITING = 1026065142993238016L;

    @BeforeEach
    void loadOrders() {
        load("converthelper/orders.json");
    }

    private static DynamicObject pushReturn(String customParam) {
        PushArgs args = new PushArgs("ocpos_saleorder", "ocpos_saleorder_return",
                Collections.singletonList(new ListSelectedRow(300L)));
        // With no parameter, the push carries no order source and the bill's ordersource stays
        // empty.
        if (customParam != null) {
            args.addCustomParam("customparam", customParam);
        }
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
        assertTrue(result.isSuccess(), result.getMessage());
        return DataStore.find("ocpos_saleorder_return", result.getTargetBillIds().iterator().next());
    }

    private static DynamicObject delivery(DynamicObject bill, int row) {
        // Reads the first delivery row under the given goods row; the tests expect each goods row
        // to have one.
        return bill.getDynamicObjectCollection("goodsentryentity").get(row)
                .getDynamicObjectCollection("salesorderdelivery").get(0);
    }

    @Test
    void pushedReturnRowsAreReturnedIntoTheDefectStock() {
        DynamicObject bill = pushReturn("{\"ordersource\":\"D\"}");
        assertEquals("D", bill.getString("ordersource"));
        assertEquals(RETURNED, delivery(bill, 0).getLong("deliverystatus_id"));
        // 63 is org 100's defect stock type, used while no return rule controls the store.
        assertEquals(63L, delivery(bill, 0).getLong("deliverystocktype"));
        // the gift row is returned too, into the stock type it came from
        assertEquals(RETURNED, delivery(bill, 1).getLong("deliverystatus_id"));
        assertEquals(62L, delivery(bill, 1).getLong("deliverystocktype"));
    }

    @Test
    void billAfterOneWithoutGoodsIsReturnedToo() {
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(new PushArgs("ocpos_saleorder",
                "ocpos_saleorder_return", Arrays.asList(new ListSelectedRow(302L), new ListSelectedRow(300L))));
        assertTrue(result.isSuccess(), result.getMessage());
        // toArray()[1] is the bill from order 300, selected after order 302, which has no goods,
        // as the SO-1 source number confirms.
        DynamicObject bill = DataStore.find("ocpos_saleorder_return", result.getTargetBillIds().toArray()[1]);
        assertEquals("SO-1", bill.getString("sourcebillno"));
        assertEquals(RETURNED, delivery(bill, 0).getLong("deliverystatus_id"));
    }

    @Test
    void returnRulesFillTheRowsByTheSourceStatusWhenControlled() {
        // Turns on return-rule control for org 100 and branch 500, which replaces the defect-stock
        // fill with the rule.
        save("ocpos_store_sysparam", "org", ORG_ID, "branch", 500L, "isctrlwithreturnrule", true);
        DynamicObject bill = pushReturn(null);
        assertEquals("", bill.getString("ordersource"));
        // rule 85 of delivery mode 81 and the sale order's waiting status
        assertEquals(WAITING, delivery(bill, 0).getLong("srcdeliverystatus_id"));
        assertEquals(RETURNED, delivery(bill, 0).getLong("deliverystatus_id"));
        // Stock type 64 and stock 95 come from rule 85, not from the defect type 63 used when
        // control is off.
        assertEquals(64L, delivery(bill, 0).getLong("deliverystocktype"));
        assertEquals(95L, delivery(bill, 0).getLong("deliverstockid"));
    }
}
