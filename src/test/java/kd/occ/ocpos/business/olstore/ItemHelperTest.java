/*
 * Checks ItemHelper.fillItemEntity, which turns ids picked in a list into rows of a new
 * ocpos_itemrecom entry, choosing the row type and the reference fields from the list's formId.
 * The fill helper builds the picked collection and an empty target entry, so every call starts
 * from no rows. The catalog fixture supplies item 401 with its brand, barcode, label and class, as
 * well as the classes, brands and labels picked by id.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

class ItemHelperTest extends StoreTest {

    @BeforeEach
    void catalog() {
        load("olstore/catalog/catalog.json");
    }

    /** The item rows of a new recommendation, filled from the picked ids of the list of formId. */
    private static DynamicObjectCollection fill(String formId, Object... ids) {
        // Each ListSelectedRow carries only the picked id. Everything else on the filled row comes
        // from the helper's own lookups.
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (Object id : ids) {
            picked.add(new ListSelectedRow(id));
        }
        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("ocpos_itemrecom")
                .getDynamicObjectCollection("entryentity");
        ItemHelper.fillItemEntity(picked, rows, formId);
        return rows;
    }

    @Test
    void pickedItemAddsARowWithItsBrandBarcodeLabelAndClass() {
        // Picking item 401 sets type 1 and fills the item's brand, barcode, label and class ids
        // from the catalog alongside the item itself.
        DynamicObjectCollection rows = fill("ocdbd_iteminfo", 401L);

        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals("1", row.getString("type"));
        assertEquals(401L, row.getLong("itemid_id"));
        assertEquals(601L, row.getLong("brandid_id"));
        assertEquals(901L, row.getLong("barcodeid_id"));
        assertEquals(701L, row.getLong("itemlabelid_id"));
        assertEquals(502L, row.getLong("itemclassid_id"));
    }

    @Test
    void pickedClassesBrandsAndLabelsAddRowsOfTheirType() {
        // Of the two picked classes only 501 yields a row. Class and label rows carry their type
        // in typecopy, while brand rows carry it in type.
        DynamicObjectCollection classes = fill("mdr_item_class", 501L, 599L);
        DynamicObject brand = fill("mdr_item_brand", 602L).get(0);
        DynamicObject label = fill("ocdbd_item_label", 702L).get(0);

        assertEquals(1, classes.size());
        assertEquals(501L, classes.get(0).getLong("itemclassid_id"));
        assertEquals("2", classes.get(0).getString("typecopy"));
        assertEquals(602L, brand.getLong("brandid_id"));
        assertEquals("3", brand.getString("type"));
        assertEquals(702L, label.getLong("itemlabelid_id"));
        assertEquals("4", label.getString("typecopy"));
        // A pick from bd_material adds no row.
        assertTrue(fill("bd_material", 451L).isEmpty());
    }
}
