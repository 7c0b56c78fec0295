/*
 * Tests the API helper that external callers use to query orders and to update delivery,
 * delivery-status and invoice data by bill id or bill number. Every call takes a parameter map and
 * an entity name. Updates return an empty string on success, or a message naming the first lookup
 * that failed. After each update the test reads the record back with DataStore.find to confirm
 * what was saved.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.util.DateUtil;

/**
 * Member 7's orders: 500 (line 5001 with delivery row 50011, line 5002), 502 (to be paid, one
 * invoice), 503 (cancelled) and 504 (stored value). Delivery order DO-720 has rows 7201 and 7202,
 * both waiting (A). Status S is signed.
 */
class SaleOrderApiHelperTest extends StoreTest {

    /**
     * The primary key that status number "S" resolves to in the fixture, used to check rows after
     * an update.
     */
    private static final long SIGNED = 1078251594119816192L;

    @BeforeEach
    void loadOrders() {
        load("saleorder/db/orders.json");
    }

    /**
     * The page size is passed as a string. The tests use "0" to ask for whole unpaged records and
     * "5" for a paged list of selected fields.
     */
    private static Map<String, Object> query(String filter, String pageSize) {
        Map<String, Object> params = new HashMap<>();
        params.put("select", "billno,orderstatus");
        params.put("filter", filter);
        params.put("orderby", "billno desc");
        params.put("pagesize", pageSize);
        return params;
    }

    private static JSONObject status(String billno, String number) {
        JSONObject params = new JSONObject();
        params.put("billno", billno);
        params.put("deliverystatus", number);
        return params;
    }

    @Test
    void aFlatQueryGivesTheCountAndTheSelectedFieldsOfTheRowsFound() {
        // Two of member 7's orders pass the filter. With billno sorted descending, SO-502 comes
        // first.
        JSONObject result = SaleOrderApiHelper.queryAsFlatten(query("member  eq 7 AND orderstatus nq Q and basebilltype eq 1001", "5"), "ocpos_saleorder");
        assertEquals(2, result.getIntValue("count"));
        JSONArray rows = result.getJSONArray("rows");
        assertEquals("SO-502", rows.getJSONObject(0).getString("billno"));
        assertEquals("B", rows.getJSONObject(1).getString("orderstatus"));
        // Each row holds only the two fields in the select list.
        assertEquals(2, rows.getJSONObject(1).size());
    }

    @Test
    void anUnpagedQueryGivesWholeRecordsAndNoMatchGivesNothing() {
        JSONObject result = SaleOrderApiHelper.queryAsFlatten(query("billno eq SO-500", "0"), "ocpos_saleorder");
        assertEquals(1, result.getIntValue("count"));
        // An unpaged query returns each order with its entries, here the two goods lines of
        // SO-500.
        assertEquals(2, result.getJSONArray("rows").getJSONObject(0).getJSONArray("goodsentryentity").size());
        // No match returns null instead of a result with a count of 0, so callers must check for
        // null.
        assertNull(SaleOrderApiHelper.queryAsFlatten(query("billno cs SO-9%", "0"), "ocpos_saleorder"));
    }

    @Test
    void aDeliveryRowTakesTheNewTimesAndAddress() {
        Map<String, Object> params = new HashMap<>();
        params.put("billid", "500");
        // The bill id is given as a string here and as a Long in the next test, and both forms are
        // accepted.
        params.put("goodsentryid", 5001L);
        params.put("deliverydetailid", 50011L);
        params.put("deliverdeliverytime", "2024-04-01");
        params.put("countyid", 3201L);
        params.put("fulladdress", "南京市鼓楼区2号");
        assertEquals("", SaleOrderApiHelper.updateSaleOrderDelivery(params, "ocpos_saleorder"));

        DynamicObject row = DataStore.find("ocpos_saleorder", 500L).getDynamicObjectCollection("goodsentryentity").get(0)
                .getDynamicObjectCollection("salesorderdelivery").get(0);
        assertEquals(DateUtil.stringToDateformat("2024-04-01"), row.getDate("deliverdeliverytime"));
        // The county id is stored in the row's districtid field.
        assertEquals(3201L, row.getLong("districtid"));
        assertEquals("南京市鼓楼区2号", row.getString("fulladdress"));
        // The address field is set to an empty string alongside the new full address.
        assertEquals("", row.getString("address"));
    }

    @Test
    void aMissingOrderLineOrDeliveryRowIsTold() {
        Map<String, Object> params = new HashMap<>();
        params.put("billid", 500L);
        params.put("goodsentryid", 5002L);
        params.put("deliverydetailid", 50011L);
        assertEquals("配送明细不存在", SaleOrderApiHelper.updateSaleOrderDelivery(params, "ocpos_saleorder"));
        params.put("goodsentryid", 5009L);
        assertEquals("商品明细不存在", SaleOrderApiHelper.updateSaleOrderDelivery(params, "ocpos_saleorder"));
        params.put("billid", 509L);
        assertEquals("订单不存在", SaleOrderApiHelper.updateSaleOrderDelivery(params, "ocpos_saleorder"));
    }

    private static long statusOf(DynamicObject row) {
        // The status is a reference, so its primary key is read from the referenced object and
        // cast to Long.
        return (Long) row.getDynamicObject("deliverystatus").getPkValue();
    }

    @Test
    void theOrdersDeliveryRowsTakeTheStatusOfTheNumber() {
        assertEquals("", SaleOrderApiHelper.updateSaleOrderRelatedDeliveryStatus(status("SO-500", "S"), "ocpos_saleorder"));
        DynamicObject order = DataStore.find("ocpos_saleorder", 500L);
        for (DynamicObject line : order.getDynamicObjectCollection("goodsentryentity")) {
            // Every goods line's first delivery row takes the same status.
            assertEquals(SIGNED, statusOf(line.getDynamicObjectCollection("salesorderdelivery").get(0)));
        }
    }

    @Test
    void aDeliveryOrderAndAllItsRowsTakeTheStatus() {
        assertEquals("", SaleOrderApiHelper.updateDeliveryOrderDeliveryStatus(status("DO-720", "S"), "ocococ_deliveryorder"));
        DynamicObject bill = DataStore.find("ocococ_deliveryorder", 720L);
        assertEquals(SIGNED, bill.getDynamicObject("deliveryallstatus").getPkValue());
        // Both the head's overall status and the rows take the status.
        assertEquals(SIGNED, statusOf(bill.getDynamicObjectCollection("entryentity").get(1)));
    }

    @Test
    void onlyTheGivenRowsTakeTheStatusAndTheHeadKeepsItsOwnWhileOthersDiffer() {
        JSONObject params = status("DO-720", "B");
        params.put("deliveryids", Arrays.asList(7202L));
        // Only row 7202 is listed, so only that row takes status B.
        assertEquals("", SaleOrderApiHelper.updateDeliveryOrderAndOtherDeliveryStatus(params, "ocococ_deliveryorder"));
        DynamicObject bill = DataStore.find("ocococ_deliveryorder", 720L);
        // Row 7201 keeps the status it had before the call.
        assertEquals(1026065142993238016L, statusOf(bill.getDynamicObjectCollection("entryentity").get(0)));
        assertEquals(71L, statusOf(bill.getDynamicObjectCollection("entryentity").get(1)));
        // Once the rows' statuses differ, the head's overall status is cleared to null.
        assertNull(bill.getDynamicObject("deliveryallstatus"));
    }

    @Test
    void anUnknownBillOrStatusNumberIsTold() {
        // An unknown bill number is reported before the status number is checked.
        assertEquals("零售开单单号不存在。", SaleOrderApiHelper.updateSaleOrderRelatedDeliveryStatus(status("SO-9", "S"), "ocpos_saleorder"));
        assertEquals("发货状态编码不存在。", SaleOrderApiHelper.updateSaleOrderRelatedDeliveryStatus(status("SO-500", "Z"), "ocpos_saleorder"));
        assertEquals("发货单单号不存在。", SaleOrderApiHelper.updateDeliveryOrderDeliveryStatus(status("DO-9", "S"), "ocococ_deliveryorder"));
        assertEquals("发货状态编码不存在。", SaleOrderApiHelper.updateDeliveryOrderDeliveryStatus(status("DO-720", "Z"), "ocococ_deliveryorder"));
        JSONObject params = status("DO-9", "S");
        params.put("deliveryids", Arrays.asList(7202L));
        assertEquals("发货单单号不存在。", SaleOrderApiHelper.updateDeliveryOrderAndOtherDeliveryStatus(params, "ocococ_deliveryorder"));
        params.put("billno", "DO-720");
        params.put("deliverystatus", "Z");
        assertEquals("发货状态编码不存在。", SaleOrderApiHelper.updateDeliveryOrderAndOtherDeliveryStatus(params, "ocococ_deliveryorder"));
    }

    private static JSONObject invoice(String billno, String number, String amount) {
        JSONObject params = new JSONObject();
        params.put("billno", billno);
        params.put("invoicetype", "1");
        params.put("invoicedatetime", "2024-04-02 09:30:00");
        params.put("invoicetitle", "王五");
        params.put("invoiceamount", amount);
        params.put("invoicenumber", number);
        params.put("invoicecode", "C1");
        return params;
    }

    @Test
    void anInvoiceIsAddedToTheOrderWhichIsThenInvoiced() {
        // Adding the invoice also sets the order's invoice status to "C".
        assertEquals("", SaleOrderApiHelper.addSaleOrderInvoiceEntry(invoice("SO-500", "N1", "3000"), "ocpos_saleorder"));
        DynamicObject order = DataStore.find("ocpos_saleorder", 500L);
        assertEquals("C", order.getString("invoicestatus"));
        DynamicObject row = order.getDynamicObjectCollection("invoiceentity").get(0);
        assertEquals("N1", row.getString("entryinvoicenumber"));
        // assertEquals on BigDecimal compares scale too, so the string "3000" must be stored as
        // exactly 3000.
        assertEquals(new BigDecimal("3000"), row.getBigDecimal("entryinvoiceamount"));
        assertEquals(DateUtil.stringToDateformat("2024-04-02 09:30:00"), row.getDate("entryinvoicedatetime"));
    }

    @Test
    void anInvoiceWithTheSameNumberAndCodeIsNotAddedTwice() {
        SaleOrderApiHelper.addSaleOrderInvoiceEntry(invoice("SO-500", "N1", "3000"), "ocpos_saleorder");
        // Same number and code as the first call, so it is skipped even though the amount differs.
        SaleOrderApiHelper.addSaleOrderInvoiceEntry(invoice("SO-500", "N1", "10"), "ocpos_saleorder");
        SaleOrderApiHelper.addSaleOrderInvoiceEntry(invoice("SO-500", "N2", "10"), "ocpos_saleorder");
        assertEquals(2, DataStore.find("ocpos_saleorder", 500L).getDynamicObjectCollection("invoiceentity").size());
        // The message for an unknown order includes the bill number it was given.
        assertEquals("零售开单单号：SO-9 不存在。", SaleOrderApiHelper.addSaleOrderInvoiceEntry(invoice("SO-9", "N1", "1"), "ocpos_saleorder"));
        // SO-502 still has only its own single invoice, so adding to SO-500 never touched another
        // order.
        assertEquals(1, DataStore.find("ocpos_saleorder", 502L).getDynamicObjectCollection("invoiceentity").size());
    }
}
