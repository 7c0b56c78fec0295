/*
 * Checks OlsGiftRecBillHelper. createGiftRecBill builds, saves and audits a gift receipt bill from
 * a request map and answers with a JSON result. The query methods total the quantities already
 * received per store, activity, item and member. The request helper builds the map that
 * createGiftRecBill reads, with one gift line, so tests vary only the item, gift set, limit and
 * guider. A refused request saves no bill, and saveRecGiftsNum writes the store's received total
 * back onto the gift set.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

class OlsGiftRecBillHelperTest extends StoreTest {

    /**
     * The deliverstatusid a new receipt line starts with, compared as an id.
     */
    private static final long NOT_DELIVERED = 1026065142993238016L;

    @BeforeEach
    void catalog() {
        load("olstore/catalog/catalog.json");
    }

    /** A request of the member 9 for two of the item under the gift set, limited to singleQty per member. */
    private static Map<String, Object> request(long item, long giftSet, String singleQty, long guider) {
        Map<String, Object> gift = new HashMap<>();
        gift.put("item", item);
        gift.put("unit", 3001L);
        gift.put("itemclass", 502L);
        gift.put("receivenum", new BigDecimal("2"));
        gift.put("guider", 5L);
        Map<String, Object> params = new HashMap<>();
        params.put("storeid", 301L);
        params.put("orgid", ORG_ID);
        params.put("memberid", 9L);
        params.put("activityname", giftSet);
        params.put("telephone", "13800000000");
        params.put("guiderId", guider);
        params.put("singleQty", new BigDecimal(singleQty));
        params.put("giftsList", Collections.singletonList(gift));
        return params;
    }

    private static DynamicObject created(JSONObject result) {
        // The data of a successful result holds the saved bill ids, and the first one is the new
        // bill.
        return DataStore.find("ocpos_giftrecbill", ((Object[]) result.get("data"))[0]);
    }

    @Test
    void receiptBillIsSavedAuditedAndReceivedWithTheGiftSetStock() {
        // Store parameter record for the org and branch 301, saved before the request, which
        // passes guider 0.
        save("ocpos_store_sysparam", "org", ORG_ID, "branch", 301L, "onlinestoredefaultsaler", 1502L);

        // the store has given 5 of the item to other members; member 9's 2 stay within the limit of 4
        JSONObject result = OlsGiftRecBillHelper.createGiftRecBill(request(401L, 1801L, "4", 0L));

        // Code 100 marks success. The bill comes back audited (status C) and received, with the
        // first bill number and the current user as auditor.
        assertEquals("100", result.getString("code"));
        DynamicObject bill = created(result);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("1", bill.getString("receivestatus"));
        assertEquals("OCPOS_GIFTRECBILL-000001", bill.getString("billno"));
        assertEquals(9L, bill.getLong("memberid"));
        assertEquals(USER_ID, bill.getLong("auditor"));
        // The line resolves item 401 to material 451 and takes its stock type, warehouse and stock
        // org from gift set 1801's goods row.
        DynamicObject line = bill.getDynamicObjectCollection("giftrecentry").get(0);
        assertEquals(401L, line.getLong("itemid"));
        assertEquals(451L, line.getLong("materielid"));
        assertEquals(2201L, line.getLong("gifttype"));
        assertEquals(0, new BigDecimal("2").compareTo(line.getBigDecimal("receivenum")));
        assertEquals(2101L, line.getLong("stocktypeid"));
        assertEquals(2001L, line.getLong("warehouseid"));
        assertEquals(ORG_ID, line.getLong("stockoryid"));
        assertEquals(NOT_DELIVERED, line.getLong("deliverstatusid"));
    }

    @Test
    void withoutGiftSetWarehouseTheStoreDeliveryWarehouseIsTaken() {
        // With the gift set row's warehouse cleared, the line falls back to the store's delivery
        // warehouse 2002.
        DataStore.raw("ocdbd_giftset", 1801L).getDynamicObjectCollection("goodsentry").get(0).set("warehouseid", 0L);

        DynamicObject line = created(OlsGiftRecBillHelper.createGiftRecBill(request(401L, 1801L, "7", 1502L)))
                .getDynamicObjectCollection("giftrecentry").get(0);

        assertEquals(2002L, line.getLong("warehouseid"));
        assertEquals(ORG_ID, line.getLong("stockoryid"));
    }

    @Test
    void requestIsRefusedWhenTheMemberHasReceivedTheLimitOrAValueIsMissing() {
        int bills = DataStore.rows("ocpos_giftrecbill").size();
        // member 7's audited bills have given 3 of the item; this request's 2 more pass the limit of 4
        Map<String, Object> member7 = request(401L, 1801L, "4", 1502L);
        member7.put("memberid", 7L);
        // A refusal for passing the limit comes back as the string code 102.
        assertEquals("102", OlsGiftRecBillHelper.createGiftRecBill(member7).getString("code"));
        Map<String, Object> noPhone = request(401L, 1801L, "6", 1502L);
        noPhone.put("telephone", "");
        // A missing telephone is refused with the integer code 200 rather than a string. The count
        // check shows that neither refusal saved a bill.
        assertEquals(200, OlsGiftRecBillHelper.createGiftRecBill(noPhone).get("code"));
        assertEquals(bills, DataStore.rows("ocpos_giftrecbill").size());
    }

    @Test
    void receivedQuantitiesCountAuditedReceivedBillsOfTheStoreActivityItemAndMember() {
        // Member 0 counts every member's audited, received bills at store 301 (5), while member 7
        // counts only their own (3). Another store or a null activity gives zero.
        assertEquals(0, new BigDecimal("5").compareTo(OlsGiftRecBillHelper.queryGiftsNum(301L, 1801L, 401L, 0L)));
        assertEquals(0, new BigDecimal("3").compareTo(OlsGiftRecBillHelper.queryGiftsNum(301L, 1801L, 401L, 7L)));
        assertEquals(0, BigDecimal.ZERO.compareTo(OlsGiftRecBillHelper.queryGiftsNum(302L, 1801L, 401L, 0L)));
        assertEquals(0, BigDecimal.ZERO.compareTo(OlsGiftRecBillHelper.queryGiftsNum(301L, null, 401L, 0L)));
        // queryAllGiftsNum keys its totals by item id and gives an empty map for a null item.
        // queryVipRecNum gives 0 for member 0, unlike queryGiftsNum, where 0 stands for all
        // members.
        assertEquals(0, new BigDecimal("3").compareTo(OlsGiftRecBillHelper.queryAllGiftsNum(301L, 1801L, 401L, 7L).get(401L)));
        assertTrue(OlsGiftRecBillHelper.queryAllGiftsNum(301L, 1801L, null, 7L).isEmpty());
        assertEquals(3, OlsGiftRecBillHelper.queryVipRecNum(1801L, 7L));
        assertEquals(0, OlsGiftRecBillHelper.queryVipRecNum(1801L, 0L));
    }

    @Test
    void receivedTotalIsWrittenToTheGiftSetRowsOfTheItem() {
        // Returns true after writing the store's total of 5 for item 401 into receivedqty of the
        // gift set row.
        assertTrue(OlsGiftRecBillHelper.saveRecGiftsNum(301L, 1801L, 401L));

        assertEquals(0, new BigDecimal("5").compareTo(DataStore.find("ocdbd_giftset", 1801L)
                .getDynamicObjectCollection("goodsentry").get(0).getBigDecimal("receivedqty")));
    }
}
