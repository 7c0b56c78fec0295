package kd.occ.ocpos.business.converthelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * Change bill 500 of a gift-ticket change (type 2): gift row 530 (sale option 0) is given back, gift
 * row 531 (sale option 1) is given anew.
 */
class SaleChangeConvertPluginTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        load("converthelper/orders.json");
    }

    private static DynamicObject push(String target) {
        PushArgs args = new PushArgs("ocpos_salechange", target, Collections.singletonList(new ListSelectedRow(500L)));
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
        assertTrue(result.isSuccess(), result.getMessage());
        return DataStore.find(target, result.getTargetBillIds().iterator().next());
    }

    @Test
    void saleOrderOfAGiftChangeKeepsOnlyTheNewGiftsUnlinked() {
        DynamicObject order = push("ocpos_saleorder");
        DynamicObjectCollection gifts = order.getDynamicObjectCollection("goodsendentity");
        assertEquals(1, gifts.size());
        assertEquals(531L, gifts.get(0).getLong("srcbillentryid"));
        assertEquals(1, gifts.get(0).getInt("seq"));
        assertEquals(0, gifts.get(0).getInt("inisendseq"));
        assertEquals("2", gifts.get(0).getString("sendgoodsseq"));
        assertEquals(0, order.getDynamicObjectCollection("goodsentryentity").get(1).getInt("srcseq"));
    }

    @Test
    void returnOfAGiftChangeKeepsOnlyTheGiftsGivenBack() {
        DynamicObjectCollection gifts = push("ocpos_saleorder_return").getDynamicObjectCollection("goodsendentity");
        assertEquals(1, gifts.size());
        assertEquals(530L, gifts.get(0).getLong("srcbillentryid"));
        assertEquals(1, gifts.get(0).getInt("inisendseq"));
    }
}
