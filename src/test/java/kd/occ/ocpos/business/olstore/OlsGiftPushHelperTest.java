package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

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
        DynamicObject receipt = DataStore.find("ocpos_giftrecbill", 1901L);
        assertEquals("GR1901", receipt.getString("billno"));
        assertEquals(DELIVERED, receipt.getDynamicObjectCollection("giftrecentry").get(0).getLong("deliverstatusid"));
    }
}
