/*
 * Checks SaleOrderReturnRuleHelper against rules, stores and warehouses loaded from orders.json.
 * It matches each delivery row of a return bill to a return rule by mode and status, and gathers
 * messages for forbidden or unmatched pairs. It also checks refunds, fills delivery rows from the
 * matched rules, picks a store's default warehouse, and lists rule rows for pairs. Each test
 * starts from its own unsaved return bill for org ORG_ID and store 300 and adds goods lines
 * through line, each with one delivery row.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Enabled rule 85: delivery (81) waiting (WAIT) may be returned and refunded and fills the return;
 * delivery shipped (71) may only be refunded; pick-up (PICK) shipped may only be returned. The
 * rule for delivery signed (SIGNED) is disabled. Store 300 (org 100) controls returns by rule and
 * has a delivery warehouse 95, a default warehouse 96 and a disabled return warehouse 97.
 */
@SuppressWarnings("unchecked")
class SaleOrderReturnRuleHelperTest extends StoreTest {

    /**
     * Delivery status and mode ids, compared with and set on delivery rows.
     */
    private static final long WAIT = 1026065142993238016L, SIGNED = 1078251594119816192L, PICK = 926601071999218688L;

    private final DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder_return");

    @BeforeEach
    void loadRules() {
        load("saleorder/db/orders.json");
        bill.set("bizorgid", ORG_ID);
        bill.set("salebranchid", 300L);
    }

    /** Adds a goods line with one delivery row of the mode and status (under both status keys). */
    private DynamicObject line(long mode, long status) {
        // Setting the status under both keys lets each test choose which field the helper reads,
        // through its second argument.
        DynamicObject line = bill.getDynamicObjectCollection("goodsentryentity").addNew();
        DynamicObject delivery = line.getDynamicObjectCollection("salesorderdelivery").addNew();
        delivery.set("deliverymode", mode);
        delivery.set("deliverystatus", status);
        delivery.set("srcdeliverystatus", status);
        return line;
    }

    @Test
    void deliveryRowsWithAReturnRuleMatchItByModeAndStatus() {
        line(81L, WAIT);
        Map<String, Object> result = SaleOrderReturnRuleHelper.matchRedReturnRuleBySaleOrder(bill, "srcdeliverystatus");
        assertEquals(true, result.get("success"));
        Map<?, ?> rules = (Map<?, ?>) result.get("returnrulemap");
        // Matched rules come back keyed "mode_status".
        assertEquals(Collections.singleton("81_" + WAIT), rules.keySet());
    }

    @Test
    void forbiddingRulesAndUnmatchedPairsAreAllTold() {
        line(81L, 71L);
        line(81L, SIGNED);
        line(81L, 71L);
        // Three rows give two messages, joined in row order: the repeated 81/71 pair is reported
        // once.
        Map<String, Object> result = SaleOrderReturnRuleHelper.matchRedReturnRuleBySaleOrder(bill, "deliverystatus");
        assertEquals(false, result.get("success"));
        assertEquals("配送模式为：送货，发货状态为：已发货，不允许进行退货操作，请先更新发货状态，再进行退货操作。"
                + "配送模式为：送货，发货状态为：已签收，未匹配退货规则，请先维护退货规则。", result.get("msg"));
    }

    @Test
    void refundsAreCheckedAgainstTheRefundFlag() {
        line(81L, 71L);
        assertEquals(true, SaleOrderReturnRuleHelper.matchRedRefundRuleBySaleOrder(bill).get("success"));
        line(PICK, 71L);
        // Delivery shipped may be refunded, but pick-up shipped may not, and the entry check
        // returns that pair's message.
        assertEquals("配送模式为：自提，发货状态为：已发货，不允许进行退款操作，请先更新发货状态，再进行退款操作。",
                SaleOrderReturnRuleHelper.matchRefundRuleByEntry(bill.getDynamicObjectCollection("goodsentryentity")).get("msg"));
    }

    @Test
    void aDeliveryRowWithoutModeOrStatusFailsTheWholeBill() {
        line(81L, WAIT);
        // A status of 0 counts as empty, and one such row fails the bill even though the other row
        // matches.
        line(81L, 0L);
        Map<String, Object> result = SaleOrderReturnRuleHelper.matchReturnRuleByEntry(bill.getDynamicObjectCollection("goodsentryentity"), "deliverystatus");
        assertEquals(false, result.get("success"));
        assertEquals("配送明细的配送方式、发货状态不能为空。", result.get("msg"));
    }

    @Test
    void noMatchingWithoutTheControlParameterOrWithoutRowsToCheck() {
        line(81L, 71L).set("isbook", true);
        line(81L, 71L).set("saleoption", "1");
        bill.getDynamicObjectCollection("goodsentryentity").addNew();
        // Booked rows, rows with saleoption "1" and rows without a delivery row are skipped, so
        // with nothing left to check the result is null.
        assertNull(SaleOrderReturnRuleHelper.matchRedReturnRuleBySaleOrder(bill, "deliverystatus"));
        bill.set("salebranchid", 301L);
        line(81L, 71L);
        // Store 301 does not control returns by rule, so both checks give null even with a
        // checkable row.
        assertNull(SaleOrderReturnRuleHelper.matchRedReturnRuleBySaleOrder(bill, "deliverystatus"));
        assertNull(SaleOrderReturnRuleHelper.matchRedRefundRuleBySaleOrder(bill));
    }

    @Test
    void aReturnBillIsFilledFromTheRuleOfEachDeliveryRow() {
        line(81L, WAIT);
        line(81L, WAIT).set("ispresent", true);
        line(PICK, 71L);
        Map<String, Object> result = SaleOrderReturnRuleHelper.matchRedReturnRuleBySaleOrder(bill, "srcdeliverystatus");
        SaleOrderReturnRuleHelper.fillSaleReturnEntryByReturnRule(bill, (Map<String, DynamicObject>) result.get("returnrulemap"));

        // The first row (81, WAIT) takes the rule's status 71, source status SIGNED, stock type 41
        // and mode PICK. It is marked as self-pickup, with the store's org and store 300, and the
        // default warehouse 96 with ERP stock 196.
        DynamicObject row = delivery(0);
        assertEquals(71L, row.getDynamicObject("deliverystatus").getPkValue());
        assertEquals(SIGNED, row.getDynamicObject("wbsrcdeliverstatus").getPkValue());
        assertEquals(41L, row.getDynamicObject("deliverystocktype").getPkValue());
        assertEquals(PICK, row.getDynamicObject("deliverymode").getPkValue());
        assertTrue(row.getBoolean("isselfpickup"));
        assertFalse(row.getBoolean("deliverisdelivery"));
        assertEquals(ORG_ID, row.getDynamicObject("deliveryowner").getPkValue());
        assertEquals(300L, row.getDynamicObject("deliverdeliverybranchid").getPkValue());
        assertEquals(96L, row.getDynamicObject("deliverstockid").getPkValue());
        assertEquals(196L, row.getLong("erpstockid"));
        // The gift row, though on the same pair, gets no stock type.
        assertNull(delivery(1).getDynamicObject("deliverystocktype"));
        assertEquals(71L, delivery(2).getDynamicObject("deliverystatus").getPkValue());
        assertNull(delivery(2).get("inventoryorgid"));
    }

    private DynamicObject delivery(int line) {
        return bill.getDynamicObjectCollection("goodsentryentity").get(line).getDynamicObjectCollection("salesorderdelivery").get(0);
    }

    @Test
    void theDefaultWarehouseIsTheReturnThenDefaultThenDeliveryWarehouseOfTheStore() {
        // Warehouse 96 is chosen first; with it deleted, 95 is used. Once return warehouse 97 is
        // enabled, it is chosen over 95. Store 302 has none and gives null.
        assertEquals(96L, SaleOrderReturnRuleHelper.getDefaultWarehouse(300L).getPkValue());
        DataStore.delete("ococic_warehouse", 96L);
        assertEquals(95L, SaleOrderReturnRuleHelper.getDefaultWarehouse(300L).getPkValue());
        DynamicObject returnHouse = DataStore.find("ococic_warehouse", 97L);
        returnHouse.set("enable", "1");
        DataStore.save(returnHouse);
        assertEquals(97L, SaleOrderReturnRuleHelper.getDefaultWarehouse(300L).getPkValue());
        assertNull(SaleOrderReturnRuleHelper.getDefaultWarehouse(302L));
    }

    @Test
    void ruleRowsOfEachModeAndStatusAreListedWithTheirFlags() {
        Map<String, Object> param = new HashMap<>();
        param.put("deliverymodeid", 81L);
        param.put("deliverystatusid", WAIT);
        Map<String, Object> other = new HashMap<>();
        other.put("deliverymodeid", PICK);
        other.put("deliverystatusid", 71L);
        List<Map<String, Object>> rules = SaleOrderReturnRuleHelper.matchReturnRule(Arrays.asList(param, other));
        // Each input pair gives one rule row, in input order, carrying its mode and the rule's
        // flags.
        assertEquals(2, rules.size());
        assertEquals(81L, rules.get(0).get("distributionmode"));
        assertEquals(true, rules.get(0).get("istosaleorg"));
        assertEquals(PICK, rules.get(1).get("distributionmode"));
        assertEquals(false, rules.get(1).get("isrefund"));
        other.put("deliverymodeid", 81L);
        rules = SaleOrderReturnRuleHelper.matchReturnRule(Arrays.asList(other));
        assertEquals(1, rules.size());
        // 81 with 71 matches a row that forbids returns; an empty input gives an empty list.
        assertEquals(false, rules.get(0).get("isreturn"));
        assertTrue(SaleOrderReturnRuleHelper.matchReturnRule(Collections.emptyList()).isEmpty());
    }

    @Test
    void aPairMatchesAReturnRuleOnlyWhenItsRowAllowsReturns() {
        // The status is passed as a string; a pair matches only if its rule allows returns, so 81
        // with 71, which may only be refunded, is false.
        assertTrue(SaleOrderReturnRuleHelper.isMatchReturnRule(81L, String.valueOf(WAIT)));
        assertTrue(SaleOrderReturnRuleHelper.isMatchReturnRule(PICK, "71"));
        assertFalse(SaleOrderReturnRuleHelper.isMatchReturnRule(81L, "71"));
    }
}
