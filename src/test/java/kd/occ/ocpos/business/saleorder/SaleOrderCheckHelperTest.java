/*
 * Tests the order checks run before settling or reversing: whether a coupon pay mode is among the
 * payments, whether a related bill is still open, and whether zero-amount lines or a zero
 * receivable are allowed. The zero checks read store parameters for the order's org and store, and
 * pass without reading them when the order has no org. Related-bill results are JSON with a
 * success flag and a message naming the first open bill.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Order 500 (org 100, store 300) is the source of return 601 (open), sale order 502 (open) and
 * sale order 503 (cancelled).
 */
class SaleOrderCheckHelperTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        load("saleorder/db/orders.json");
    }

    /**
     * The arguments come in threes per line: goods id, present flag and balance string, so a count
     * that is not a multiple of three fails partway.
     */
    private static DynamicObject order(Object... lines) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");
        order.set("bizorgid", ORG_ID);
        order.set("salebranchid", 300L);
        for (int i = 0; i < lines.length; i += 3) {
            DynamicObject line = order.getDynamicObjectCollection("goodsentryentity").addNew();
            line.set("goodsid", lines[i]);
            line.set("ispresent", lines[i + 1]);
            line.set("balamount", new BigDecimal(lines[i + 2].toString()));
        }
        return order;
    }

    private static DynamicObject paidWith(long... payModes) {
        DynamicObject order = order();
        for (long payMode : payModes) {
            // Each pay mode is loaded from the store and set on a new settlement row.
            order.getDynamicObjectCollection("finentity").addNew().set("setllementid", DataStore.find("ocdbd_paymode", payMode));
        }
        return order;
    }

    @Test
    void anOrderPaidPartlyByCouponHasTicketPay() {
        // Pay mode 5 in the mix is enough to make the result true.
        assertTrue(SaleOrderCheckHelper.checkIsExistTicketPay(paidWith(3L, 5L)));
    }

    @Test
    void onlyTheCouponPayModeCountsAsTicketPay() {
        assertFalse(SaleOrderCheckHelper.checkIsExistTicketPay(paidWith(3L)));
        assertFalse(SaleOrderCheckHelper.checkIsExistTicketPay(paidWith(4L)));
        assertFalse(SaleOrderCheckHelper.checkIsExistTicketPay(paidWith()));
    }

    @Test
    void anOpenReturnOfTheSourceBlocksAndIsNamed() {
        // Passing 0 as the second id excludes no bill, so open return 601 is found first and named
        // in the message.
        JSONObject result = SaleOrderCheckHelper.checkRelatedBillUnAudit(500L, 0L);
        assertFalse(result.getBoolean("success"));
        assertEquals("请先处理完关联单据：零售退货单 RT-601", result.getString("message"));
    }

    @Test
    void theCallingBillIsLeftOutAndSaleOrdersAreSearchedNext() {
        JSONObject result = SaleOrderCheckHelper.checkRelatedBillUnAudit(500L, 601L);
        // With 601 excluded, the search goes on to sale orders and finds open order 502.
        assertEquals("请先处理完关联单据：零售开单 SO-502", result.getString("message"));
    }

    @Test
    void cancelledAndSettledRelatedBillsDoNotBlock() {
        DynamicObject ret = DataStore.find("ocpos_saleorder_return", 601L);
        ret.set("salestatus", "S");
        DataStore.save(ret);

        // Return 601 is set to "S" and 502 is excluded, so only cancelled 503 is left and nothing
        // blocks.
        JSONObject result = SaleOrderCheckHelper.checkRelatedBillUnAudit(500L, 502L);
        assertTrue(result.getBoolean("success"));
        assertEquals("", result.getString("message"));
    }

    @Test
    void aZeroAmountLineThatIsNoGiftFailsTheOrder() {
        // The second line's "0.00" still counts as zero, so a non-gift line with nothing charged
        // fails the order.
        assertFalse(SaleOrderCheckHelper.checkIsAllowZeroSaleNoGift(order(900L, true, "0", 901L, false, "0.00")));
    }

    @Test
    void zeroAmountGiftsLinesWithoutGoodsAndTheAllowingParameterPass() {
        // The gift line, the goods-0 line and the line worth 5 all pass.
        assertTrue(SaleOrderCheckHelper.checkIsAllowZeroSaleNoGift(order(900L, true, "0", 0L, false, "0", 901L, false, "5")));
        save("ocpos_store_sysparam", "org", ORG_ID, "branch", 300L, "isallowzerosalenogift", true);
        // After record 1 is deleted, the branch-level record saved above is what allows the zero
        // line.
        DataStore.delete("ocpos_store_sysparam", 1L);
        assertTrue(SaleOrderCheckHelper.checkIsAllowZeroSaleNoGift(order(901L, false, "0")));
    }

    @Test
    void aZeroReceivableFailsUnlessTheParameterAllowsIt() {
        DynamicObject order = order();
        order.set("receivableamount", new BigDecimal("0.00"));
        assertFalse(SaleOrderCheckHelper.checkIsAllowZeroSettleOrder(order));

        save("ocpos_store_sysparam", "org", ORG_ID, "isallowzerosettleorder", "1");
        // An org-level parameter of "1" allows an order with a zero receivable.
        assertTrue(SaleOrderCheckHelper.checkIsAllowZeroSettleOrder(order));
    }

    @Test
    void withoutAnOrgNoParameterIsReadAndTheOrderPasses() {
        DynamicObject order = order(901L, false, "0");
        // Without an org, no parameter is read and both checks return true.
        order.set("bizorgid", null);
        assertTrue(SaleOrderCheckHelper.checkIsAllowZeroSaleNoGift(order));
        assertTrue(SaleOrderCheckHelper.checkIsAllowZeroSettleOrder(order));
    }
}
