package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

/**
 * Gift receipt 1901 (audited, not delivered) of 3 tea leaves; its line holds what the program writes on it
 * and, under the outbound bill's names, the stock dimensions it does not write.
 */
class OlsGiftPushHelperTest extends StoreTest {

    private static final long DELIVERED = 1026079259451832320L;

    @Test
    void undeliveredAuditedReceiptIsPushedToAnAuditedOutboundBillOnce() {
        load("olstore/catalog/catalog.json");

        OlsGiftPushHelper.giftBillPushOtherInBill();
        OlsGiftPushHelper.giftBillPushOtherInBill();

        List<DynamicObject> outbound = DataStore.rows("im_otheroutbill");
        assertEquals(1, outbound.size());
        assertEquals("C", outbound.get(0).getString("billstatus"));
        assertEquals(1901L, outbound.get(0).getLong("sourcebillid"));
        // the receipt's line, with the stock side of its material, in the org it was received in
        assertEquals(ORG_ID, outbound.get(0).getLong("org"));
        DynamicObject line = outbound.get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals(461L, line.getLong("material"));
        assertEquals(3, line.getInt("qty"));
        assertEquals(2001L, line.getLong("warehouse"));
        assertEquals(2101L, line.getLong("outinvtype"));
        DynamicObject receipt = DataStore.find("ocpos_giftrecbill", 1901L);
        assertEquals("GR1901", receipt.getString("billno"));
        assertEquals(DELIVERED, receipt.getDynamicObjectCollection("giftrecentry").get(0).getLong("deliverstatusid"));
    }
}
