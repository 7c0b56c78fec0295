/*
 * Checks RetailOrderHelper against retail bills saved in DataStore. createRetailOrderInvoiceInfo
 * appends an invoice row to the order's finvoiceentity collection and saves the order, and a null
 * invoice skips both steps. getRetailOrderByBillNo looks an order up by its bill number.
 * Assertions reread the order from the store, so they check what was persisted rather than the
 * in-memory object that was passed in.
 */
package kd.occ.ocpos.business.retailorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.vo.Invoice;

class RetailOrderHelperTest extends StoreTest {

    /**
     * Every Invoice field is filled with a distinct value, and the date is the epoch. This lets
     * each field's target column be checked on its own.
     */
    private static Invoice invoice() {
        Invoice invoice = new Invoice();
        invoice.setDataTime(new Date(0L));
        invoice.setBuyerName("某某公司");
        invoice.setAmount(new BigDecimal("113.00"));
        invoice.setInvoiceNo("00012345");
        invoice.setInvoiceCode("044001900111");
        invoice.setBuyerTaxNo("91440300MA5XXXXXX");
        invoice.setBuyerAccount("6222000011112222");
        invoice.setAddress("深圳市南山区");
        return invoice;
    }

    /**
     * Rereads the order by primary key so that only saved rows are visible.
     */
    private static DynamicObjectCollection invoices(Object orderId) {
        return DataStore.find("ocococ_retailbill", orderId).getDynamicObjectCollection("finvoiceentity");
    }

    @Test
    void invoiceIsAddedToTheOrderAndSaved() {
        DynamicObject order = save("ocococ_retailbill", "billno", "R001");

        RetailOrderHelper.createRetailOrderInvoiceInfo(order, "2", invoice());

        DynamicObjectCollection rows = invoices(order.getPkValue());
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        // Invoice type "2" is stored as "B".
        assertEquals("B", row.getString("type"));
        assertEquals(new Date(0L), row.getDate("datetime"));
        // Buyer name goes to title, invoice number to number, buyer tax number to companytaxno,
        // buyer account to bankcardno and address to customeraddress.
        assertEquals("某某公司", row.getString("title"));
        assertEquals(new BigDecimal("113.00"), row.getBigDecimal("invoiceamount"));
        assertEquals("00012345", row.getString("number"));
        assertEquals("044001900111", row.getString("code"));
        assertEquals("91440300MA5XXXXXX", row.getString("companytaxno"));
        assertEquals("6222000011112222", row.getString("bankcardno"));
        assertEquals("深圳市南山区", row.getString("customeraddress"));
    }

    @Test
    void everyInvoiceTypeButTwoIsStoredAsA() {
        DynamicObject order = save("ocococ_retailbill", "billno", "R001");

        // Type "1" and a null type both become "A". Each call appends a new row, so the two calls
        // leave two rows.
        RetailOrderHelper.createRetailOrderInvoiceInfo(order, "1", invoice());
        RetailOrderHelper.createRetailOrderInvoiceInfo(order, null, invoice());

        assertEquals("A", invoices(order.getPkValue()).get(0).getString("type"));
        assertEquals("A", invoices(order.getPkValue()).get(1).getString("type"));
    }

    @Test
    void withoutInvoiceNothingIsAddedOrSaved() {
        DynamicObject order = save("ocococ_retailbill", "billno", "R001");
        // This remark change is made only in memory. It shows up in the store only if the helper
        // saves the order.
        order.set("remark", "changed");

        RetailOrderHelper.createRetailOrderInvoiceInfo(order, "2", null);

        assertTrue(invoices(order.getPkValue()).isEmpty());
        // The stored remark is still empty, which proves the order was not saved when the invoice
        // was null.
        assertEquals("", DataStore.find("ocococ_retailbill", order.getPkValue()).getString("remark"));
    }

    @Test
    void orderByBillNo() {
        save("ocococ_retailbill", "billno", "R001");
        DynamicObject order = save("ocococ_retailbill", "billno", "R002");

        // Given two stored orders, the lookup returns the one whose bill number matches, and an
        // unknown number yields null.
        assertEquals(order.getPkValue(), RetailOrderHelper.getRetailOrderByBillNo("R002").getPkValue());
        assertNull(RetailOrderHelper.getRetailOrderByBillNo("R003"));
    }
}
