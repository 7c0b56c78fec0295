/*
 * Tests batch filling down an inbound bill's entry column from the current row. Setup builds four
 * rows with qty 5, 0, 3, 0 and owner types org, org, customer, org. Only row 0 has an owner, org
 * 210. Row 0 is made current, and an entry grid is registered on the view. fill sets the grid's
 * focus field before calling batchFill, which is how the field to fill is chosen.
 */
package kd.occ.ocpos.business.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/** An inbound bill's rows: qty 5, 0 and 3; owners of type org, org and customer; the second row is current. */
class FillBatchHelperTest extends StoreTest {

    /**
     * The bill's own entry rows, so assertions read the values the fill writes through the model.
     */
    private DynamicObjectCollection rows;

    private FormView view;

    private EntryGrid grid;

    @BeforeEach
    void newBill() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_otherinbill");
        rows = bill.getDynamicObjectCollection("entryentity");
        // Org 210 is saved to the store and used as row 0's owner.
        DynamicObject books = save("bos_org", "id", 210L);
        String[] ownerTypes = {"bos_org", "bos_org", "bd_customer", "bos_org"};
        long[] qty = {5, 0, 3, 0};
        for (int i = 0; i < 4; i++) {
            DynamicObject row = rows.addNew();
            row.set("qty", BigDecimal.valueOf(qty[i]));
            row.set("ownertype", ownerTypes[i]);
            row.set("owner", i == 0 ? books : null);
            // Every row starts with price zero, so the refusal test can tell whether a price was
            // copied.
            row.set("price", BigDecimal.ZERO);
        }
        DataModel model = new DataModel(bill);
        // Row 0 is the current row, whose value the fill copies.
        model.setEntryCurrentRowIndex("entryentity", 0);
        view = new FormView(model);
        grid = view.addControl(new EntryGrid("entryentity"));
    }

    private void fill(String field) {
        grid.getEntryState().setFocusField(field);
        FillBatchHelper.batchFill(view);
    }

    @Test
    void theFocusedValueFillsTheEmptyCellsBelow() {
        fill("qty");
        // Rows 1 and 3 had qty 0 and take 5, while row 2 keeps its own 3, so only empty cells are
        // filled.
        assertEquals(0, BigDecimal.valueOf(5).compareTo(rows.get(1).getBigDecimal("qty")));
        assertEquals(0, BigDecimal.valueOf(3).compareTo(rows.get(2).getBigDecimal("qty")));
        assertEquals(0, BigDecimal.valueOf(5).compareTo(rows.get(3).getBigDecimal("qty")));
    }

    @Test
    void anOwnerFillsOnlyRowsOfTheSameOwnerType() {
        fill("owner");
        // Owner 210 reaches rows 1 and 3, which are org rows, but not row 2, which is a customer
        // row and keeps 0.
        assertEquals(210L, rows.get(1).getLong("owner_id"));
        assertEquals(0L, rows.get(2).getLong("owner_id"));
        assertEquals(210L, rows.get(3).getLong("owner_id"));
    }

    @Test
    void otherFieldsAreRefused() {
        // Row 0's price is set to 1 so that a fill would show on the rows below.
        rows.get(0).set("price", BigDecimal.ONE);
        fill("price");
        // The refusal for price names the field key at the start of the message.
        assertEquals("price不支持批量填充。", view.getTipNotifications().get(0));
        // Registering a basedata property control for qty makes qty refused too, with the general
        // message, and row 1 keeps its 0.
        view.addControl(new BasedataPropEdit("qty"));
        fill("qty");
        assertEquals("选中的字段不支持批量填充。", view.getTipNotifications().get(1));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(1).getBigDecimal("qty")));
    }
}
