/*
 * Checks pushes from a change bill to a sale order and to a sale return, each keeping only the
 * gift rows that fit its direction by sale option. The push helper converts and saves the selected
 * change bills in the given order, fails on an unsuccessful result, and returns the last bill
 * stored in the target entity.
 */
package kd.occ.ocpos.business.converthelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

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
 * row 531 (sale option 1) is given anew; change bill 501 has no goods lines.
 */
class SaleChangeConvertPluginTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        load("converthelper/orders.json");
    }

    private static DynamicObject push(String target, Long... changeIds) {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (Long changeId : changeIds) {
            rows.add(new ListSelectedRow(changeId));
        }
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(new PushArgs("ocpos_salechange", target, rows));
        assertTrue(result.isSuccess(), result.getMessage());
        List<DynamicObject> bills = DataStore.rows(target);
        // With two selected bills, the last stored bill is the one from the second, as the CH-1
        // source number check shows.
        return bills.get(bills.size() - 1);
    }

    @Test
    void saleOrderOfAGiftChangeKeepsOnlyTheNewGiftsUnlinked() {
        DynamicObject order = push("ocpos_saleorder", 500L);
        DynamicObjectCollection gifts = order.getDynamicObjectCollection("goodsendentity");
        assertEquals(1, gifts.size());
        // Only row 531, given anew, stays. It is renumbered to seq 1 and its sendgoodsseq follows
        // that number, while inisendseq is 0, so it is no longer tied to an original gift row.
        assertEquals(531L, gifts.get(0).getLong("srcbillentryid"));
        assertEquals(1, gifts.get(0).getInt("seq"));
        assertEquals(0, gifts.get(0).getInt("inisendseq"));
        assertEquals("1", gifts.get(0).getString("sendgoodsseq"));
        // The goods row's source seq is cleared to 0 as well.
        assertEquals(0, order.getDynamicObjectCollection("goodsentryentity").get(0).getInt("srcseq"));
    }

    @Test
    void billAfterOneWithoutGoodsIsUpdatedToo() {
        // Bill 501, which has no goods lines, comes first, and the bill after it must still get
        // its gift rows sorted.
        DynamicObject order = push("ocpos_saleorder", 501L, 500L);
        assertEquals("CH-1", order.getString("sourcebillno"));
        assertEquals(1, order.getDynamicObjectCollection("goodsendentity").size());
    }

    @Test
    void returnOfAGiftChangeKeepsOnlyTheGiftsGivenBack() {
        DynamicObjectCollection gifts = push("ocpos_saleorder_return", 500L).getDynamicObjectCollection("goodsendentity");
        assertEquals(1, gifts.size());
        assertEquals(530L, gifts.get(0).getLong("srcbillentryid"));
        // The returned gift 530 keeps its initial send seq of 1.
        assertEquals(1, gifts.get(0).getInt("inisendseq"));
    }
}
