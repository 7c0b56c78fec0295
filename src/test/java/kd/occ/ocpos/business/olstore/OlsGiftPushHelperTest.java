/*
 * Checks OlsGiftPushHelper.giftBillPushOtherInBill, which turns audited gift receipts that are not
 * yet delivered into audited other-outbound bills and marks the receipt lines delivered. A second
 * receipt is first created through OlsGiftRecBillHelper, so the push finds it as well as fixture
 * receipt 1901. The push runs twice, and the bill count shows that each receipt is pushed only
 * once.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

/**
 * Gift receipt 1901 (audited, not delivered) of 3 tea leaves and GR1903 (not audited) hold what the program
 * writes on them; the tea's lot T1 is in stock in the gift set's warehouse for org 100.
 */
class OlsGiftPushHelperTest extends StoreTest {

    /**
     * The deliverstatusid a receipt line carries after the push, compared as an id.
     */
    private static final long DELIVERED = 1026079259451832320L;

    @Test
    void undeliveredAuditedReceiptsArePushedToAuditedOutboundBillsOnce() {
        load("olstore/catalog/catalog.json");
        Map<String, Object> gift = new HashMap<>();
        gift.put("item", 401L);
        gift.put("unit", 3001L);
        gift.put("receivenum", new BigDecimal("2"));
        // A singleQty of 99 keeps the per-member limit from blocking the receipt created here.
        Map<String, Object> params = new HashMap<>(Map.of("storeid", 301L, "orgid", ORG_ID, "memberid", 9L,
                "activityname", 1801L, "telephone", "13800000000", "guiderId", 1502L, "singleQty", new BigDecimal("99")));
        params.put("giftsList", Collections.singletonList(gift));
        OlsGiftRecBillHelper.createGiftRecBill(params);

        // The second run adds no bills, because the first run already marked both receipts
        // delivered.
        OlsGiftPushHelper.giftBillPushOtherInBill();
        OlsGiftPushHelper.giftBillPushOtherInBill();

        List<DynamicObject> outbound = DataStore.rows("im_otheroutbill");
        assertEquals(2, outbound.size());
        for (DynamicObject bill : outbound) {
            assertEquals("C", bill.getString("billstatus"));
            assertEquals(ORG_ID, bill.getLong("org"));
            // the receipt's line in the stock org of its warehouse, the fixed stock status and its matched lot
            DynamicObject line = bill.getDynamicObjectCollection("billentry").get(0);
            assertEquals(461L, line.getLong("material"));
            assertEquals(2001L, line.getLong("warehouse"));
            // The stock type 2101 on the outbound line matches the stocktypeid that a created
            // receipt line stores.
            assertEquals(2101L, line.getLong("outinvtype"));
            assertEquals(1L, line.getLong("outinvstatus"));
            assertEquals("bos_org", line.getString("outownertype"));
            assertEquals(ORG_ID, line.getLong("outowner"));
            assertEquals("bos_org", line.getString("outkeepertype"));
            assertEquals(ORG_ID, line.getLong("outkeeper"));
            assertEquals(3001L, line.getLong("baseunit"));
            assertEquals("T1", line.getString("lotnumber"));
            DynamicObject receipt = DataStore.find("ocpos_giftrecbill", bill.getLong("sourcebillid"));
            assertEquals(DELIVERED, receipt.getDynamicObjectCollection("giftrecentry").get(0).getLong("deliverstatusid"));
        }
        // Receipt 1901's bill comes first and carries that receipt's own quantity of 3, not the 2
        // of the receipt created above.
        assertEquals(1901L, outbound.get(0).getLong("sourcebillid"));
        assertEquals(3, outbound.get(0).getDynamicObjectCollection("billentry").get(0).getInt("qty"));
    }
}
