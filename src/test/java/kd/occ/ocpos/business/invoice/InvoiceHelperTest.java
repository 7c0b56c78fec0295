/*
 * Drives InvoiceHelper.reCreateInvoice and queryInvoiceByInvoiceCloud against a local
 * InvoiceCloudServer, then checks both the returned message and what was written to the store.
 * Before each test the invoice fixture is loaded and a fresh cloud is started with one registered
 * client. Invoice cloud setting 900 is then pointed at that cloud's URL, so the helper reaches the
 * cloud only through the stored setting. An empty string from reCreateInvoice means success. Any
 * other result is a user message, and the tests then check that nothing was written. Sale order
 * 1001 belongs to retail bill 2001, and return orders 1002 and 1003 belong to 2002 and 2003.
 */
package kd.occ.ocpos.business.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocdbd.invoicecloud.InvoiceCloudServer;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.vo.InvoiceResult;

class InvoiceHelperTest extends StoreTest {

    private InvoiceCloudServer cloud;

    @BeforeEach
    void startCloud() throws IOException {
        // The fixture is loaded first because set, below, reads setting 900 from this data.
        load("invoice/invoice.json");
        // The client id, secret and key registered here are the ones the query test passes
        // directly. cloudRejectionsComeBackAsMessages overwrites the stored clientsecret of
        // setting 900 to get a signature error, which shows that reCreateInvoice signs its
        // requests with the stored setting values.
        cloud = InvoiceCloudServer.start().addClient("pos", "s3cret", "0123456789abcdef");
        set("ocdbd_invoicecloudcfg", 900L, "invoicecloudurl", cloud.getUrl());
    }

    @AfterEach
    void stopCloud() {
        // Paired with the start in startCloud, so no server outlives the test that started it.
        cloud.stop();
    }

    /**
     * Reads the stored record, changes one field and saves it back, so the helper under test sees
     * the change on its next read.
     */
    private static void set(String entity, Object id, String field, Object value) {
        DynamicObject record = DataStore.find(entity, id);
        record.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * Rereads the retail bill on every call, so the rows reflect the helper's latest save rather
     * than a copy held by the test.
     */
    private static DynamicObjectCollection invoices(long retailBillId) {
        return DataStore.find("ocococ_retailbill", retailBillId).getDynamicObjectCollection("finvoiceentity");
    }

    @Test
    void issuesTheInvoiceOfTheRetailOrderAndKeepsIt() {
        // The invoice row stores the amount without tax (179.65), while the sale order's
        // invoiceamount records the full 203.00 with tax. Later return tests rely on that
        // order-side figure.
        assertEquals("", InvoiceHelper.reCreateInvoice(1001L));

        DynamicObjectCollection rows = invoices(2001L);
        assertEquals(1, rows.size());
        DynamicObject invoice = rows.get(0);
        assertTrue(invoice.getString("code").matches("\\d{12}"));
        assertEquals("00000001", invoice.getString("number"));
        assertEquals("A", invoice.getString("type"));
        assertEquals("张三", invoice.getString("title"));
        // 203.00 with tax, less the 23.35 tax
        assertEquals(0, new BigDecimal("179.65").compareTo(invoice.getBigDecimal("invoiceamount")));
        assertEquals(0, new BigDecimal("203.00").compareTo(
                DataStore.find("ocpos_saleorder", 1001L).getBigDecimal("invoiceamount")));
    }

    @Test
    void enterpriseBuyersAddressIsKeptOnTheRetailOrder() {
        set("ocpos_saleorder", 1001L, "openquotype", "2");
        set("ocpos_saleorder", 1001L, "enterprisename", "某某公司");
        set("ocpos_saleorder", 1001L, "enterpriseaddr", "深圳市南山区");

        // With openquotype 2 the enterprise fields of the order are used, and the address lands in
        // customeraddress of the invoice row.
        assertEquals("", InvoiceHelper.reCreateInvoice(1001L));
        assertEquals("深圳市南山区", invoices(2001L).get(0).getString("customeraddress"));
    }

    @Test
    void queriesAnIssuedInvoice() {
        InvoiceHelper.reCreateInvoice(1001L);
        DynamicObject issued = invoices(2001L).get(0);

        // The query uses the code and number the cloud issued. The cloud answers with the buyer
        // and the amount without tax, matching the stored row.
        InvoiceResult result = InvoiceHelper.queryInvoiceByInvoiceCloud("pos", "s3cret", "0123456789abcdef",
                issued.getString("code"), issued.getString("number"), cloud.getUrl());

        assertTrue(result.isSuccess());
        assertEquals("张三", result.getInvoiceInfo().getBuyerName());
        assertEquals(issued.getString("number"), result.getInvoiceInfo().getInvoiceNo());
        assertEquals(0, new BigDecimal("179.65").compareTo(result.getInvoiceInfo().getAmount()));
    }

    @Test
    void queryNeedsCodeNumberAndAddress() {
        // Both overloads give the same message: the first is called with an empty number, and the
        // second, which takes a token instead of a client id and secret, with an empty address.
        String message = "发票号码和发票代号不能为空。";
        assertEquals(message, InvoiceHelper.queryInvoiceByInvoiceCloud("pos", "s3cret", "0123456789abcdef",
                "044001900111", "", cloud.getUrl()).getErrorMessage());
        assertEquals(message, InvoiceHelper.queryInvoiceByInvoiceCloud("token", "0123456789abcdef",
                "044001900111", "00000001", "").getErrorMessage());
    }

    @Test
    void returnReversesTheOriginalInvoiceOnlyOnce() {
        InvoiceHelper.reCreateInvoice(1001L);
        DynamicObject original = invoices(2001L).get(0);

        // no non-invoiced amount under the 0.03 rounding: the original invoice is reversed
        assertEquals("", InvoiceHelper.reCreateInvoice(1002L));
        DynamicObject reversed = invoices(2002L).get(0);
        assertEquals(original.getString("code"), reversed.getString("code"));
        assertEquals(original.getString("number"), reversed.getString("number"));

        // A second run on the same return finds the source invoice fully reversed and adds no
        // second row.
        assertEquals("发票已全部冲红。", InvoiceHelper.reCreateInvoice(1002L));
        assertEquals(1, invoices(2002L).size());
    }

    @Test
    void returnWithoutRoundingIssuesARedInvoice() {
        InvoiceHelper.reCreateInvoice(1001L);

        // Return 1003 is not absorbed by rounding, so the cloud issues a new red invoice with the
        // next number instead of reusing the original code and number.
        assertEquals("", InvoiceHelper.reCreateInvoice(1003L));

        DynamicObject red = invoices(2003L).get(0);
        assertEquals("00000002", red.getString("number"));
        // -113.00 with tax, less the -13.00 tax
        assertEquals(0, new BigDecimal("-100").compareTo(red.getBigDecimal("invoiceamount")));
    }

    @Test
    void redAmountsAreKeptOnTheSourceSoLaterReturnsGetOnlyWhatIsLeft() {
        InvoiceHelper.reCreateInvoice(1001L);

        assertEquals("", InvoiceHelper.reCreateInvoice(1003L));
        assertEquals("", InvoiceHelper.reCreateInvoice(1003L));
        // 203 invoiced: 113, then the 90 left
        assertEquals(0, new BigDecimal("203").compareTo(
                DataStore.find("ocpos_saleorder", 1001L).getBigDecimal("redinvoiceamount")));
        // Once redinvoiceamount on order 1001 equals its invoiceamount of 203, a third run has
        // nothing left to reverse.
        assertEquals("发票已全部冲红。", InvoiceHelper.reCreateInvoice(1003L));
    }

    @Test
    void fullyReversedSourceIsNotReversedAgain() {
        set("ocpos_saleorder", 1001L, "invoiceamount", new BigDecimal("203.00"));
        set("ocpos_saleorder", 1001L, "redinvoiceamount", new BigDecimal("203.00"));

        // No invoice is issued in this test. The refusal comes from the source order's
        // invoiceamount and redinvoiceamount alone.
        assertEquals("发票已全部冲红。", InvoiceHelper.reCreateInvoice(1002L));
    }

    @Test
    void ordersWithNothingToInvoiceAreTurnedAway() {
        set("ocococ_retailbill", 2001L, "noinvoiceamount", new BigDecimal("203.00"));
        // When noinvoiceamount equals the whole 203.00, the invoiced amount is zero and the order
        // is refused.
        assertEquals("开票金额不能为0。", InvoiceHelper.reCreateInvoice(1001L));

        // header amounts but no lines: the content check stops it before the cloud is called
        set("ocococ_retailbill", 2001L, "noinvoiceamount", BigDecimal.ZERO);
        DynamicObject bill = DataStore.find("ocococ_retailbill", 2001L);
        bill.getDynamicObjectCollection("entryentity").clear();
        SaveServiceHelper.save(new DynamicObject[]{bill});
        assertEquals("调用发票云API失败，原因是：金额合计(不含税)不能为0。", InvoiceHelper.reCreateInvoice(1001L));
        // The failed content check leaves no invoice row behind.
        assertTrue(invoices(2001L).isEmpty());

        DynamicObject order = DataStore.find("ocpos_saleorder", 1001L);
        // With a goods line marked isbook, the helper reports that no matching retail bill exists.
        // With the goods lines cleared entirely, it reports that the order was never pushed down
        // instead.
        order.getDynamicObjectCollection("goodsentryentity").get(1).set("isbook", true);
        SaveServiceHelper.save(new DynamicObject[]{order});
        assertEquals("单据编号为SO001的零售开单找不到对应的零售单，无法开发票，请先下推生成零售单。",
                InvoiceHelper.reCreateInvoice(1001L));
        order.getDynamicObjectCollection("goodsentryentity").clear();
        SaveServiceHelper.save(new DynamicObject[]{order});
        assertEquals("单据编号为SO001的零售开单未下推生成零售单，请先下推。", InvoiceHelper.reCreateInvoice(1001L));
    }

    @Test
    void ordersThatNeedNoInvoice() {
        set("ocpos_saleorder", 1001L, "biztype", "B");
        // Business type B is refused with a message naming the order's bill number SO001.
        assertEquals("单据编号为SO001的零售开单业务类型为“预订开单”，无需开发票。", InvoiceHelper.reCreateInvoice(1001L));
        // "no invoice" is checked first, whatever the type
        set("ocpos_saleorder", 1001L, "openquotype", "0");
        assertEquals("单据编号为SO001的零售开单的开票信息为“不开票”，无需开发票。", InvoiceHelper.reCreateInvoice(1001L));
    }

    @Test
    void invoicingNeedsASettingWithAnAddress() {
        set("ocdbd_invoicecloudcfg", 900L, "invoicecloudurl", "");
        // An empty cloud URL on setting 900 is refused with its own message.
        assertEquals("请先配置发票云地址。", InvoiceHelper.reCreateInvoice(1001L));

        // With 900 deleted and 901 disabled, no usable setting is left, which gives a different
        // message from the empty-URL case.
        DataStore.delete("ocdbd_invoicecloudcfg", 900L);
        set("ocdbd_invoicecloudcfg", 901L, "enable", "0");
        assertEquals("请先配置发票云配置。", InvoiceHelper.reCreateInvoice(1001L));
    }

    @Test
    void cloudRejectionsComeBackAsMessages() {
        // goods without a 19-digit tax code: rejected before any token is asked for
        DataStore.delete("er_taxclasscode", 400L);
        assertEquals("调用发票云API失败，原因是：商品编码不能为空，且长度必须为19位。", InvoiceHelper.reCreateInvoice(1001L));

        // The tax class code is restored with a 19-digit mergecode, so the request gets as far as
        // the token call. There, the wrong secret fails the signature.
        save("er_taxclasscode", "id", 400L, "mergecode", "1030201010000000000");
        set("ocdbd_invoicecloudcfg", 900L, "clientsecret", "wrong");
        assertEquals("调用发票云API失败，原因是：获取token失败，原因：签名错误", InvoiceHelper.reCreateInvoice(1001L));
        // Neither rejection leaves an invoice row.
        assertTrue(invoices(2001L).isEmpty());
        // the sale order is saved only after the cloud accepted the invoice
        assertEquals(0, DataStore.find("ocpos_saleorder", 1001L).getBigDecimal("invoiceamount").signum());
    }
}
