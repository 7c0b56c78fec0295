/*
 * Tests copying store receipt serial numbers onto the rows of an other inbound bill pushed from
 * those rows. Setup saves bill 6001, whose rows 6011 and 6012 point back to source rows 7011 and
 * 7012, plus a serial relation for each source row. storeSnCvtBill then writes relations keyed by
 * the pushed rows, which converted reads back as every saved sbs_billsnrelation.
 */
package kd.occ.ocpos.business.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Other inbound bill 6001 was pushed from store receipt rows 7011 (material 601, unit 51, serials
 * SN1 and SN2) and 7012 (no material, serial SN3).
 */
class PosStoreSerialCvtHelperTest extends StoreTest {

    @BeforeEach
    void saveBills() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_otherinbill");
        bill.set("id", 6001L);
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("id", 6011L);
        row.set("srcbillentryid", 7011L);
        // save creates material 601 and unit 51 in the store, for use as row references.
        row.set("material", save("bd_material", "id", 601L));
        row.set("unit", save("bd_measureunits", "id", 51L));
        row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("id", 6012L);
        // Row 6012 gets no material or unit.
        row.set("srcbillentryid", 7012L);
        DataStore.save(bill);
        relation(7011L, "SN1", "SN2");
        relation(7012L, "SN3");
    }

    private static void relation(long entryId, String... serials) {
        // Each relation names the source bill type, entry key and entry id, and holds one entry
        // per serial number.
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("ocpos_billsnrelation");
        relation.set("billtype", "ocpos_store_receive");
        relation.set("entrykey", "entryentity");
        relation.set("entryid", entryId);
        for (String serial : serials) {
            relation.getDynamicObjectCollection("entryentity").addNew().set("snnumber", serial);
        }
        DataStore.save(relation);
    }

    private static DynamicObject[] converted() {
        // A null filter loads every relation of that type.
        return BusinessDataServiceHelper.load("sbs_billsnrelation", "id", null);
    }

    @Test
    void theSerialsOfTheSourceRowsFollowThePushedRows() {
        PosStoreSerialCvtHelper.storeSnCvtBill("ocpos_store_receive", "im_otherinbill", Collections.singleton(6001L));
        DynamicObject[] relations = converted();
        // Only row 6011 gets a relation; row 6012 has no material, so SN3 is not copied.
        assertEquals(1, relations.length);
        assertEquals("im_otherinbill", relations[0].getString("billtype"));
        assertEquals("billentry", relations[0].getString("entrykey"));
        assertEquals(6011L, relations[0].getLong("entryid"));
        // qty is 2 because two serials were copied.
        assertEquals(2, relations[0].getInt("qty"));
        assertEquals("SN1,SN2", relations[0].getDynamicObjectCollection("entryentity").stream()
                .map(x -> x.getString("snnumber")).collect(Collectors.joining(",")));
    }

    @Test
    void pairsWithoutSerialConversionCopyNothing() {
        // With an outbound bill as the target no relation is written.
        PosStoreSerialCvtHelper.storeSnCvtBill("ocpos_store_receive", "im_saloutbill", Collections.singleton(6001L));
        assertEquals(0, converted().length);
    }
}
