/*
 * Checks how addNewElectWarranty builds warranty bills from sale order 800, and how
 * updateElectWarranty copies line status onto them. The helper warranties() sets the selling store
 * on the loaded order, runs the builder, then re-reads every stored warranty keyed by its
 * billentryid, so a test can look up the warranty made for each sale line. Which model a line
 * gets, and so its period, depends on the store, the goods, the goods class and which models are
 * enabled.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.util.DateUtil;

/**
 * Order 800 of store 300 sells goods 900 (class 60) and 902 (class 61), both delivered, a booked
 * line and a line without delivery. Model 131 (24 months) covers goods 900 at store 300, model
 * 132 (12 months) all goods everywhere, model 133 (6 months, disabled) class 62, above 60 and 61.
 */
class ElectWarrantyHelperTest extends StoreTest {

    @BeforeEach
    void loadOrder() {
        load("saleorder/db/aftersale.json");
    }

    /** Warranties made for the order, by sale line id. */
    private static Map<Long, DynamicObject> warranties(long branchId) {
        DynamicObject order = DataStore.find("ocpos_saleorder", 800L);
        // The store id decides whether model 131, limited to store 300, applies; the store tests
        // switch models by changing it.
        order.set("salebranchid", branchId);
        ElectWarrantyHelper.addNewElectWarranty(order);
        Map<Long, DynamicObject> byLine = new HashMap<>();
        // Keyed by sale line id, so two warranties for one line would collapse into one entry and
        // the size checks count distinct lines.
        DataStore.rows("ocpos_electwarranty").forEach(w -> byLine.put(w.getLong("billentryid"), DataStore.find("ocpos_electwarranty", w.getPkValue())));
        return byLine;
    }

    @Test
    void eachDeliveredLineGetsAnAuditedWarrantyOfItsFirstMatchingModel() {
        Map<Long, DynamicObject> warranties = warranties(300L);
        // Only the two delivered lines get a warranty; the booked line and the line without
        // delivery get none.
        assertEquals(2, warranties.size());
        DynamicObject warranty = warranties.get(8001L);
        assertEquals("SO-800", warranty.getString("billno"));
        assertEquals("C", warranty.getString("billstatus"));
        assertEquals(10L, warranty.getDynamicObject("creator").getPkValue());
        // Model 131 matches goods 900 at store 300, so its 24 months are used rather than the 12
        // of model 132.
        assertEquals("24", warranty.getString("warrantyperiod"));
        assertEquals(DateUtil.stringToDateformat("2026-03-01"), warranty.getDate("predicttime"));
        assertEquals("加急", warranty.getString("content"));
        assertEquals(900L, warranty.getDynamicObject("goodsid").getPkValue());
        assertEquals(new BigDecimal(3000), warranty.getBigDecimal("balamount"));
        assertEquals("13800000007", warranty.getString("customerphone"));
        assertEquals("南京市玄武区1号", warranty.getString("fulladdress"));
        assertEquals(40L, warranty.getDynamicObject("invtype").getPkValue());
        DynamicObjectCollection schemes = warranty.getDynamicObjectCollection("entryentity");
        // Two scheme rows: the first carries one content row and the second none, so an empty
        // sub-entry is kept rather than dropped.
        assertEquals(2, schemes.size());
        assertEquals("整机", schemes.get(0).getDynamicObjectCollection("subentryentity").get(0).getString("schemecontent"));
        assertTrue(schemes.get(1).getDynamicObjectCollection("subentryentity").isEmpty());
        // Goods 902 is not covered by model 131, so the catch-all model 132 gives 12 months.
        assertEquals("12", warranties.get(8002L).getString("warrantyperiod"));
    }

    @Test
    void aModelForListedStoresIsLeftOutAtOtherStores() {
        // At store 301 model 131 does not apply, so goods 900 falls back to model 132.
        assertEquals("12", warranties(301L).get(8001L).getString("warrantyperiod"));
    }

    @Test
    void aClassModelCoversLinesOfClassesBelowIt() {
        DynamicObject model = DataStore.find("ocdbd_electwarranty_model", 133L);
        // Enabling model 133, of class 62, lets it match lines of classes 60 and 61 below it.
        model.set("enable", "1");
        DataStore.save(model);
        Map<Long, DynamicObject> warranties = warranties(300L);
        assertEquals("24", warranties.get(8001L).getString("warrantyperiod"));
        assertEquals("6", warranties.get(8002L).getString("warrantyperiod"));
    }

    @Test
    void aFailureMakesNoWarrantyAndIsNotPassedOn() {
        DynamicObject order = DataStore.find("ocpos_saleorder", 800L);
        // A null business date makes the build fail; the call must still return normally and leave
        // no warranty rows.
        order.set("bizdate", null);
        ElectWarrantyHelper.addNewElectWarranty(order);
        assertTrue(DataStore.rows("ocpos_electwarranty").isEmpty());
    }

    @Test
    void warrantiesOfTheGivenLinesTakeTheLinesCloseStatusAndFirstDeliveryStatus() {
        Map<Long, DynamicObject> made = warranties(300L);
        DynamicObject order = DataStore.find("ocpos_saleorder", 800L);
        for (DynamicObject line : order.getDynamicObjectCollection("goodsentryentity")) {
            // Every line is closed and every delivery row set to status 71, then saved, so the
            // update has new values to read.
            line.set("rowclosestatus", "B");
            line.getDynamicObjectCollection("salesorderdelivery").forEach(row -> row.set("deliverystatus", 71L));
        }
        DataStore.save(order);

        // No warranty was made for 8004 in this test; listing it shows an id without a warranty is
        // passed over without failing.
        ElectWarrantyHelper.updateElectWarranty(Arrays.asList(8001L, 8004L));
        DynamicObject updated = DataStore.find("ocpos_electwarranty", made.get(8001L).getPkValue());
        assertEquals("B", updated.getString("closestatus"));
        assertEquals(71L, updated.getDynamicObject("deliverystatus").getPkValue());
        DynamicObject kept = DataStore.find("ocpos_electwarranty", made.get(8002L).getPkValue());
        assertEquals("A", kept.getString("closestatus"));
        assertEquals(1026065142993238016L, kept.getDynamicObject("deliverystatus").getPkValue());
    }
}
