/*
 * Tests the invoice-cloud client against a local InvoiceCloudServer started before each test with
 * one registered client and stopped after it. The tests cover the token handshake and its errors,
 * invoice building from a sale order and a retail bill, red and reversal invoices against a source
 * order, and the content check. The builders write invoiced amounts back onto the source order
 * passed in, so tests assert on that same in-memory object. Fixture orders and bills come from
 * invoice.json.
 */
package kd.occ.ocpos.business.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocdbd.invoicecloud.InvoiceCloudServer;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.vo.Invoice;
import kd.occ.ocpos.common.vo.InvoiceGoodDetail;
import kd.occ.ocpos.common.vo.InvoiceResult;

class InvoiceCloudServiceTest extends StoreTest {

    /**
     * The key registered with the client; calls that carry a token pass it too.
     */
    private static final String KEY = "0123456789abcdef";

    private InvoiceCloudServer cloud;

    @BeforeEach
    void startCloud() throws IOException {
        load("invoice/invoice.json");
        // A fresh server per test, stopped afterwards, so stopping it inside one test leaves the
        // others unaffected.
        cloud = InvoiceCloudServer.start().addClient("pos", "s3cret", KEY);
    }

    @AfterEach
    void stopCloud() {
        cloud.stop();
    }

    private static DynamicObject order(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ocpos_saleorder");
    }

    private static DynamicObject retail(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ocococ_retailbill");
    }

    /** An unsaved retail bill with the header amounts given as name, value, ... */
    private static DynamicObject bill(Object... header) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ocococ_retailbill");
        // Values go through their string form into BigDecimal, so "11.50" keeps two decimals.
        for (int i = 0; i < header.length; i += 2) {
            bill.set((String) header[i], new BigDecimal(header[i + 1].toString()));
        }
        return bill;
    }

    /** Adds a line of goods 420 at the tax rate (in %, stored with two decimals). */
    private static void line(DynamicObject bill, String qty, String amount, String balamount, String taxrate) {
        DynamicObject line = bill.getDynamicObjectCollection("entryentity").addNew();
        line.set("goodsid", 420L);
        line.set("baseunitid", 410L);
        line.set("qty", new BigDecimal(qty));
        line.set("amount", new BigDecimal(amount));
        line.set("balamount", new BigDecimal(balamount));
        // The rate is in percent; the last tests pass "9" and "9.0".
        line.set("taxrate", new BigDecimal(taxrate));
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    private static void assertItem(InvoiceGoodDetail item, String type, String amount, String tax) {
        assertEquals(type, item.getDiscountType());
        assertAmount(amount, item.getDetailAmount());
        assertAmount(tax, item.getTaxAmount());
        assertEquals("1030201010000000000", item.getGoodsCode());
    }

    @Test
    void tokenHandshakeGivesATokenTheCloudTakes() throws Exception {
        String token = InvoiceCloudService.getInvoiceToken("pos", "s3cret", System.currentTimeMillis(), cloud.getUrl());

        // The token is accepted, but the invoice queried does not exist, so the result fails with
        // that reason.
        InvoiceResult result = InvoiceCloudService.getInvoiceInfo(token, KEY, "044001900111", "00000009", cloud.getUrl());
        assertFalse(result.isSuccess());
        assertEquals("查询发票信息失败，失败原因是：发票不存在", result.getErrorMessage());
    }

    @Test
    void tokenIsRefusedForAWrongSignatureOrClient() {
        long now = System.currentTimeMillis();
        assertEquals("获取token失败，原因：签名错误", assertThrows(Exception.class,
                () -> InvoiceCloudService.getInvoiceToken("pos", "wrong", now, cloud.getUrl())).getMessage());
        assertEquals("获取token失败，原因：客户端nobody不存在", assertThrows(Exception.class,
                () -> InvoiceCloudService.getInvoiceToken("nobody", "s3cret", now, cloud.getUrl())).getMessage());
        // With the server stopped, the request cannot be sent at all.
        cloud.stop();
        assertEquals("获取token请求发送失败。", assertThrows(Exception.class,
                () -> InvoiceCloudService.getInvoiceToken("pos", "s3cret", now, cloud.getUrl())).getMessage());
    }

    @Test
    void cloudRefusesUnknownTokens() {
        Invoice invoice = InvoiceCloudService.buildInvoiceInfo(order(1001L), retail(2001L), "0");
        Invoice original = new Invoice();
        original.setInvoiceCode("044001900111");
        original.setInvoiceNo("00000009");
        String url = cloud.getUrl();

        // With a bad token, creation and reversal return the bare message, while the query
        // prefixes it.
        assertEquals("access_token无效", InvoiceCloudService.getCreateInvoiceResult("bad", KEY, invoice, url).getErrorMessage());
        assertEquals("查询发票信息失败，失败原因是：access_token无效",
                InvoiceCloudService.getInvoiceInfo("bad", KEY, "044001900111", "00000009", url).getErrorMessage());
        InvoiceResult reversal = InvoiceCloudService.getReverseInvoiceResult("bad", KEY, original, url);
        assertFalse(reversal.isSuccess());
        assertEquals("access_token无效", reversal.getErrorMessage());
    }

    @Test
    void discountedLineIsFollowedByANegativeLineWithItsDiscountAndTax() {
        DynamicObject saleOrder = order(1001L);
        Invoice invoice = InvoiceCloudService.buildInvoiceInfo(saleOrder, retail(2001L), "0");

        List<InvoiceGoodDetail> items = invoice.getItemList();
        assertEquals(3, items.size());
        assertItem(items.get(0), "0", "100.00", "11.50");
        // tax of the whole 113.00, then the 10.00 discount with the tax above the line's 11.85
        assertItem(items.get(1), "2", "113.00", "13.00");
        // −10 at 13 % gives −1.15 tax, and the negative line has quantity −1.
        assertItem(items.get(2), "1", "-10.00", "-1.15");
        assertAmount("-1", items.get(2).getNum());
        assertEquals("帽子", items.get(2).getGoodsName());
        // 100 + 113 − 10 = 203 in all, tax 11.50 + 13.00 − 1.15 = 23.35, net 203 − 23.35 = 179.65;
        // the 203 is also written to the order's invoiceamount.
        assertAmount("203.00", invoice.getTaxAmount());
        assertAmount("23.35", invoice.getTotalTaxAmount());
        assertAmount("179.65", invoice.getAmount());
        assertAmount("203.00", saleOrder.getBigDecimal("invoiceamount"));
        assertEquals("李四", invoice.getDrawer());
        assertEquals("张三", invoice.getBuyerName());
    }

    @Test
    void nonInvoicedAmountIsSharedOverTheLinesTheLastTakingTheRest() {
        // The 10 not invoiced is shared 60 : 40. The first line takes 6.00, and the last takes the
        // rest, 10 − 6 = 4.00.
        DynamicObject bill = bill("totalamount", 100, "totalrealamount", 100, "noinvoiceamount", 10,
                "totaltaxamount", "11.50");
        line(bill, "1", "60", "60", "13.00");
        line(bill, "1", "40", "40", "13.00");

        Invoice invoice = InvoiceCloudService.buildInvoiceInfo(order(1001L), bill, "0");

        List<InvoiceGoodDetail> items = invoice.getItemList();
        // 60 at 13 % includes 6.90 tax, and −6 includes −0.69; likewise 40 gives 4.60 and −4 gives
        // −0.46.
        assertItem(items.get(0), "2", "60", "6.90");
        assertItem(items.get(1), "1", "-6.00", "-0.69");
        assertItem(items.get(2), "2", "40", "4.60");
        assertItem(items.get(3), "1", "-4.00", "-0.46");
        assertAmount("90", invoice.getTaxAmount());
        assertAmount("10.35", invoice.getTotalTaxAmount());
        assertAmount("79.65", invoice.getAmount());
    }

    @Test
    void enterpriseBuyerAndALineSoldAboveItsAmount() {
        DynamicObject saleOrder = order(1001L);
        // Open type 2 takes the buyer from the order's enterprise fields instead of the person.
        saleOrder.set("openquotype", "2");
        saleOrder.set("enterprisename", "某某公司");
        saleOrder.set("taxnumber", "91440300MA5XXXXXX");
        saleOrder.set("bankaccount", "6222000011112222");
        saleOrder.set("enterpriseaddr", "深圳市南山区");
        DynamicObject bill = bill("totalamount", 120, "totalrealamount", 120);
        line(bill, "3", "100", "120", "0.00");

        Invoice invoice = InvoiceCloudService.buildInvoiceInfo(saleOrder, bill, "0");

        assertEquals("某某公司", invoice.getBuyerName());
        assertEquals("91440300MA5XXXXXX", invoice.getBuyerTaxNo());
        assertEquals("6222000011112222", invoice.getBuyerAccount());
        assertEquals("深圳市南山区", invoice.getAddress());
        InvoiceGoodDetail item = invoice.getItemList().get(0);
        assertEquals(1, invoice.getItemList().size());
        // The line is invoiced at its balance amount 120, not 100, so the unit price is 120 / 3 =
        // 40; rate 0 sets the zero-rate flag 3.
        assertAmount("120", item.getDetailAmount());
        assertAmount("40", item.getUnitPrice());
        assertEquals("3", item.getZeroTaxRateFlag());
    }

    @Test
    void taxRatesHeldWithFewDecimalsKeepTheirDigits() {
        // Rates 9 and 9.0 both become 0.09 on blue and red invoices alike.
        DynamicObject bill = bill("totalamount", 218, "totalrealamount", 218, "receamount", 218, "totaltaxamount", 18);
        line(bill, "1", "109", "109", "9");
        line(bill, "1", "109", "109", "9.0");

        List<InvoiceGoodDetail> blue = InvoiceCloudService.buildInvoiceInfo(order(1001L), bill, "0").getItemList();
        List<InvoiceGoodDetail> red = InvoiceCloudService.buildRedInvoiceInfo(order(1003L), order(1001L), bill, "1")
                .getItemList();

        for (InvoiceGoodDetail item : Arrays.asList(blue.get(0), blue.get(1), red.get(0), red.get(1))) {
            assertAmount("0.09", item.getTaxRate());
        }
    }

    @Test
    void redInvoiceIsCappedAtWhatTheSourceStillHasOpen() {
        DynamicObject source = order(1001L);
        source.set("invoiceamount", new BigDecimal("10"));
        source.getDynamicObjectCollection("goodsentryentity").get(1).set("lastbillno", "RB004");
        // Three lines of −30 total −90, but the source has only 10 invoiced, so the red invoice is
        // capped at −10.
        DynamicObject bill = bill("receamount", -90, "totaltaxamount", "-10.35");
        for (int i = 0; i < 3; i++) {
            line(bill, "-1", "-30", "-30", "13.00");
        }

        Invoice invoice = InvoiceCloudService.buildRedInvoiceInfo(order(1003L), source, bill, "1");

        assertEquals("044001900111", invoice.getOriginalInvoiceCode());
        assertEquals("00000009", invoice.getOriginalInvoiceNo());
        List<InvoiceGoodDetail> items = invoice.getItemList();
        // −10 is split in three as −3.33 and −3.33, the last taking −3.34; each includes −0.38 tax
        // at 13 %.
        assertItem(items.get(0), "0", "-3.33", "-0.38");
        assertItem(items.get(1), "0", "-3.33", "-0.38");
        assertItem(items.get(2), "0", "-3.34", "-0.38");
        assertAmount("-10", invoice.getTaxAmount());
        // The line taxes sum to 3 × −0.38 = −1.14, leaving −10 + 1.14 = −8.86 net; the source's
        // redinvoiceamount becomes 10.
        assertAmount("-1.14", invoice.getTotalTaxAmount());
        assertAmount("-8.86", invoice.getAmount());
        assertAmount("10", source.getBigDecimal("redinvoiceamount"));
    }

    @Test
    void reversalNamesTheSourceRetailOrdersFirstInvoice() throws Exception {
        DynamicObject saleOrder = order(1002L);
        DynamicObject source = order(1001L);
        DynamicObject sourceLine = source.getDynamicObjectCollection("goodsentryentity").get(1);
        // With RB004 as the line's last bill, the reversal uses invoice code 044001900111 and
        // number 00000009.
        sourceLine.set("lastbillno", "RB004");
        source.set("invoiceamount", new BigDecimal("203.00"));

        Invoice invoice = InvoiceCloudService.buildReverseInvoiceInfo(saleOrder, source);
        assertEquals("044001900111", invoice.getInvoiceCode());
        assertEquals("00000009", invoice.getInvoiceNo());
        assertAmount("203.00", source.getBigDecimal("redinvoiceamount"));

        // RB001 leads to the message that invoicing of the retail bill failed.
        sourceLine.set("lastbillno", "RB001");
        assertEquals("单据编号为SO001的零售开单对应的零售单开票失败，无法红冲发票。", assertThrows(Exception.class,
                () -> InvoiceCloudService.buildReverseInvoiceInfo(saleOrder, source)).getMessage());
        // An empty last bill number leads to the message that no retail bill was found.
        sourceLine.set("lastbillno", "");
        assertEquals("单据编号为SO001的零售开单找不到对应的零售单，无法开发票，请先下推生成零售单。", assertThrows(Exception.class,
                () -> InvoiceCloudService.buildReverseInvoiceInfo(saleOrder, source)).getMessage());
        // With no goods lines, the message reports wrong goods information.
        source.getDynamicObjectCollection("goodsentryentity").clear();
        assertEquals("单据编号为SO001的零售开单对应的零售单商品信息有误，无法红冲发票。", assertThrows(Exception.class,
                () -> InvoiceCloudService.buildReverseInvoiceInfo(saleOrder, source)).getMessage());
    }

    @Test
    void contentCheckReportsTheFirstRuleBroken() {
        Invoice invoice = InvoiceCloudService.buildInvoiceInfo(order(1001L), retail(2001L), "0");
        InvoiceGoodDetail item = invoice.getItemList().get(0);
        // An empty string means every rule passes.
        assertEquals("", InvoiceCloudService.checkInvoiceInfo(invoice));

        // Each break below is reported while the earlier ones remain, so the rules are checked
        // buyer name first, then drawer, tax rate and goods code.
        item.setGoodsCode("103020101000000000");
        assertEquals("商品编码不能为空，且长度必须为19位。", InvoiceCloudService.checkInvoiceInfo(invoice));
        item.setTaxRate(new BigDecimal("-0.13"));
        assertEquals("商品税率不能小于0。", InvoiceCloudService.checkInvoiceInfo(invoice));
        invoice.setDrawer("");
        assertEquals("开票人不能为空", InvoiceCloudService.checkInvoiceInfo(invoice));
        invoice.setBuyerName("");
        assertEquals("购买方名称不能为空。", InvoiceCloudService.checkInvoiceInfo(invoice));
        // A null invoice gets its own message.
        assertEquals("发票信息传输有误，请确认。", InvoiceCloudService.checkInvoiceInfo(null));
    }
}
