/*
 * Checks the push of a gift receipt to an other-outbound bill, where lot-managed rows take their
 * lot, warehouse and expiry date from stock, first in, first out. Each test loads the orders JSON
 * and may change one record through the update helper. It then pushes with pushAndSave and reads
 * back the saved target bill. A failed push reports the failing source row in the result's
 * message.
 */
package kd.occ.ocpos.business.converthelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Gift receipt 600 gives 3 of material 711 (its stock side 710 lot managed, first in first out) of org 100,
 * which holds 5 of lot L1 (January, warehouse 760) and 5 of lot L2 (February, warehouse 761). Gift receipt
 * 601 gives a bag (no lots), 3 of the tea and 2 cups (lot L3, warehouse 762). The lines hold what the
 * program writes on them; the rule gives the outbound rows the rest.
 */
class GiftRecBillConvertPluginTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        load("converthelper/orders.json");
    }

    private static ConvertOperationResult push() {
        return push(600L);
    }

    private static ConvertOperationResult push(long billId) {
        // pushAndSave converts and saves in one call, so the target bill ids in the result can be
        // read from DataStore.
        return ConvertServiceHelper.pushAndSave(new PushArgs("ocpos_giftrecbill", "im_otheroutbill",
                Collections.singletonList(new ListSelectedRow(billId))));
    }

    @Test
    void outBillTakesTheFirstLotIn() {
        ConvertOperationResult result = push();
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject row = DataStore.find("im_otheroutbill", result.getTargetBillIds().iterator().next())
                .getDynamicObjectCollection("billentry").get(0);
        // L1 is the older lot, and its 5 cover the 3 given, so only L1 is taken.
        assertEquals("L1", row.getString("lotnumber"));
        assertEquals(760L, row.getLong("warehouse"));
        assertEquals(DynamicObject.toDate("2099-01-01"), row.getDate("expirydate"));
    }

    @Test
    void eachLotRowTakesItsOwnLotPastARowWithoutLots() {
        ConvertOperationResult result = push(601L);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObjectCollection rows = DataStore.find("im_otheroutbill", result.getTargetBillIds().iterator().next())
                .getDynamicObjectCollection("billentry");
        // The bag has no lots and gets an empty lot number. The lot rows after it still get L1 and
        // L3, so skipping a row does not shift the matching.
        assertEquals("", rows.get(0).getString("lotnumber"));
        assertEquals("L1", rows.get(1).getString("lotnumber"));
        assertEquals("L3", rows.get(2).getString("lotnumber"));
        assertEquals(762L, rows.get(2).getLong("warehouse"));
        assertEquals(DynamicObject.toDate("2099-03-01"), rows.get(2).getDate("expirydate"));
        // a short row is told by its own row number
        DynamicObject bill = DataStore.find("ocpos_giftrecbill", 601L);
        // Raising the cups to 9 reports 4 short, so 5 are in lot L3. The message names row 3, the
        // row's own number in the receipt.
        bill.getDynamicObjectCollection("giftrecentry").get(2).set("receivenum", new BigDecimal("9"));
        DataStore.save(bill);
        assertEquals("第3行的物料:Cup 按批号先进先出, 不足数量为：4;", push(601L).getMessage());
    }

    private static void update(String entity, long id, String field, Object value) {
        DynamicObject record = DataStore.find(entity, id);
        // For the gift receipt the field is set on its first entry row; any other entity is
        // changed on the record itself.
        DynamicObject row = "ocpos_giftrecbill".equals(entity) ? record.getDynamicObjectCollection("giftrecentry").get(0) : record;
        row.set(field, value);
        DataStore.save(record);
    }

    @Test
    void shortStockFailsThePushWithWhatIsMissing() {
        // 12 asked against 5 in L1 plus 5 in L2 leaves 2 short.
        update("ocpos_giftrecbill", 600L, "receivenum", new BigDecimal("12"));
        ConvertOperationResult result = push();
        assertFalse(result.isSuccess());
        assertEquals("第1行的物料:Green tea 按批号先进先出, 不足数量为：2;", result.getMessage());
    }

    @Test
    void lotOverdueForOutFailsThePush() {
        // Both the lot track record and the balance record get a past expiry date, so the lot is
        // overdue for out and the push fails on row 1.
        update("im_lotintrack", 740L, "expirydate", DynamicObject.toDate("2020-01-01"));
        update("im_inv_realbalance", 750L, "expirydate", DynamicObject.toDate("2020-01-01"));
        ConvertOperationResult result = push();
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().startsWith("第1行的物料[Green tea]到期日期为["), result.getMessage());
    }

    @Test
    void materialWithoutLotsIsNotMatched() {
        // With lots turned off on stock side 710, no lot is matched, the row keeps an empty lot
        // number, and the push still succeeds.
        update("bd_materialinventoryinfo", 710L, "enablelot", false);
        ConvertOperationResult result = push();
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("", DataStore.rows("im_otheroutbill").get(0).getDynamicObjectCollection("billentry").get(0)
                .getString("lotnumber"));
    }

    @Test
    void rowWithoutStockTypeFailsThePush() {
        // Stock type id 0 counts as empty, and the push reports row 1.
        update("ocpos_giftrecbill", 600L, "stocktypeid", 0L);
        ConvertOperationResult result = push();
        assertEquals("第1行出库库存类型不能为空 ", result.getMessage());
    }
}
