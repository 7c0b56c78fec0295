/*
 * Drives AutoPushHelper.autoPushBill with a source id, a source entity, a target entity and a
 * final operation, then inspects the stored target bill and the flowing record in DataStore. The
 * operation decides the target's status: "audit" gives C, "submit" gives B, and "save" leaves A. A
 * missing source yields a failed result and a flowing record marked unsuccessful. Each test pushes
 * once, so the flowing record is always the first row.
 */
package kd.occ.ocpos.business.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.occ.ocbase.business.helper.BotpFlowingHelper;
import kd.occ.ocpos.business.StoreTest;

/** Sale order 300 pushed to a retail bill, delivery order 900 (line 910) pushed to a sale outbound bill. */
class AutoPushHelperTest extends StoreTest {

    @BeforeEach
    void loadBills() {
        load("saleorder/push/bills.json");
    }

    /**
     * There is a single push per test, so index 0 is the record that push wrote.
     */
    private static DynamicObject flow() {
        return DataStore.rows(BotpFlowingHelper.ENTITY).get(0);
    }

    @Test
    void pushedBillIsSubmittedAndAudited() {
        OperationResult result = AutoPushHelper.autoPushBill(300L, "ocpos_saleorder", "ocococ_retailbill", "audit");
        assertTrue(result.isSuccess());
        // The retail bill list is read at index 1, so the pushed bill is the second row stored.
        DynamicObject bill = DataStore.rows("ocococ_retailbill").get(1);
        assertEquals("SO-1", bill.getString("sourcebillno"));
        assertEquals("C", bill.getString("billstatus"));
        // The flowing record links the push to the new bill through its primary key.
        assertEquals(bill.getPkValue(), flow().get("targetbillid"));
        assertEquals("1", flow().getString("targetstatus"));
    }

    @Test
    void saleOutboundBillIsSavedOneByOneThenSubmitted() {
        OperationResult result = AutoPushHelper.autoPushBill(900L, "ocococ_deliveryorder", "im_saloutbill", "submit");
        assertTrue(result.isSuccess());
        DynamicObject bill = DataStore.rows("im_saloutbill").get(0);
        assertEquals("B", bill.getString("billstatus"));
        // the delivery order's lines become the outbound bill's
        assertEquals(1, bill.getDynamicObjectCollection("billentry").size());
        assertEquals(910L, bill.getDynamicObjectCollection("billentry").get(0).getLong("srcbillentryid"));
        assertEquals(2, bill.getDynamicObjectCollection("billentry").get(0).getInt("qty"));
    }

    @Test
    void failedPushReportsTheSourceRowsAndIsRecorded() {
        // Source 999 is absent from the fixture. The result still counts one bill, and its first
        // error message names that source id.
        OperationResult result = AutoPushHelper.autoPushBill(999L, "ocpos_saleorder", "ocococ_retailbill", "audit");
        assertFalse(result.isSuccess());
        assertEquals(1, result.getBillCount());
        assertEquals("源单999不存在。", result.getAllErrorInfo().get(0).getMessage());
        assertFalse(flow().getBoolean("success"));
    }

    @Test
    void otherOperationsLeaveThePushedBillSaved() {
        // For an operation other than audit or submit, autoPushBill returns null rather than a
        // result. The bill is still saved and still recorded in the flowing record.
        assertNull(AutoPushHelper.autoPushBill(300L, "ocpos_saleorder", "ocococ_retailbill", "save"));
        assertEquals("A", DataStore.rows("ocococ_retailbill").get(1).getString("billstatus"));
        assertEquals("1", flow().getString("targetstatus"));
    }
}
