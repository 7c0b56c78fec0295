/*
 * Tests the serial-number helper on store deliveries. Before each test, a draft delivery with one
 * selected, serial-managed row is saved and bound to a view and an anonymous bill plug-in. The
 * before-operation check is then run on the plug-in, and the handler is called to see which page
 * it opens and with what parameters. The bill, view and plug-in are rebuilt before each test, so
 * before() and handle() always see the draft as set up. Tips gather on the view in the order
 * checks fail.
 */
package kd.occ.ocpos.business.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

/**
 * A draft store delivery (org 200) moving 2.5 of serial-managed material 601 (goods 501) under
 * stock scheme 71, whose transceiver type 72 receives ("0") in business direction "0".
 */
class SerialNumberHelperTest extends StoreTest {

    private DynamicObject bill;

    private FormView view;

    /**
     * The empty anonymous subclass gives a concrete plug-in whose view can be set, since the
     * helper reaches the model and the entry grid through it.
     */
    private final AbstractBillPlugIn plugIn = new AbstractBillPlugIn() {
    };

    @BeforeEach
    void saveDelivery() {
        DynamicObject material = save("bd_material", "id", 601L, "enableserial", true);
        DynamicObject unit = save("bd_measureunits", "id", 51L);
        save("bd_transceivertype", "id", 72L, "transceiver", "0", "bizdirection", "0");
        save("im_invscheme", "id", 71L, "transceivertype", 72L);
        bill = save("ocpos_store_delivery", "billstatus", "A", "deliveryorg", save("bos_org", "id", 200L),
                "invschemeid", 71L);
        // The row is added after the header was first stored, so DataStore.save runs again below
        // to keep the row, and its key, with the bill.
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("goodsid", 501L);
        row.set("material", material);
        row.set("unit", unit);
        row.set("baseunit", unit);
        // Base quantity 2.5 reaches the page as qty 2 in the first test, so only the whole part is
        // handed on.
        row.set("baseqty", new BigDecimal("2.5"));
        DataStore.save(bill);
        view = new FormView(new DataModel(bill));
        // Row 0 is selected because the check cancels when no grid row is selected, as the last
        // test shows.
        view.addControl(new EntryGrid("entryentity")).selectRows(0);
        plugIn.setView(view);
    }

    private BeforeDoOperationEventArgs before(String operation) {
        BeforeDoOperationEventArgs e = new BeforeDoOperationEventArgs(new FormOperate(operation));
        SerialNumberHelper.beforeHandleSerialNumber(plugIn, e);
        return e;
    }

    private FormShowParameter handle(String operation) {
        SerialNumberHelper.handleSerialNumber(plugIn, bill, bill.getDynamicObjectCollection("entryentity").get(0), operation);
        // Reads the most recently shown form, so each handle call in one test reads the page it
        // just opened.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    void enteringSerialNumbersOpensTheRelationOfTheRow() {
        assertFalse(before("entersnnumber").isCancel());
        FormShowParameter form = handle("entersnnumber");
        assertEquals("ocpos_billsnrelation", form.getFormId());
        // 2.5 from the row arrives here as 2.
        assertEquals(2, form.getCustomParam("qty"));
        assertEquals(200L, form.getCustomParam("invorg"));
        assertEquals("ocpos_store_delivery", form.getCustomParam("billtype"));
        // The flow value comes from scheme 71 and its transceiver type, both saved before each
        // test.
        assertEquals("1", form.getCustomParam("invflu"));
        // a relation already kept for the row is opened
        long relation = save("ocpos_billsnrelation", "billtype", "ocpos_store_delivery", "billid", bill.getPkValue(),
                "entrykey", "entryentity", "entryid", bill.getDynamicObjectCollection("entryentity").get(0).getPkValue()).getLong("id");
        // The second call finds the saved relation by bill type, bill id, entry key and row id,
        // and passes that relation's id to the page.
        assertEquals(relation, handle("entersnnumber").getCustomParam("billsnrelationid"));
    }

    @Test
    void importingAndCheckingOpenTheirOwnPages() {
        assertEquals("ocpos_importsn", handle("importsnnumber").getFormId());
        assertEquals("ocpos_checksn", handle("checksnnumber").getFormId());
    }

    @Test
    void serialNumbersNeedASelectedSerialRowOfASavedDraft() {
        // Status C is no draft, so import is cancelled and the first tip is the draft-only
        // message.
        bill.set("billstatus", "C");
        assertTrue(before("importsnnumber").isCancel());
        assertEquals("只有单据为暂存状态才能导入序列号。", view.getTipNotifications().get(0));
        // checking is allowed on any bill
        assertFalse(before("checksnnumber").isCancel());
        // Turning serial management off on the row's material cancels even checking; it is the
        // second tip, so index 1.
        bill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("material").set("enableserial", false);
        assertTrue(before("checksnnumber").isCancel());
        assertEquals("当前商品未启用序列号管理，无法处理序列号。", view.getTipNotifications().get(1));
        ((EntryGrid) view.getControl("entryentity")).selectRows();
        // With the grid selection just cleared, the check cancels for want of a selected row,
        // adding the third tip.
        assertTrue(before("checksnnumber").isCancel());
        assertEquals("请选中一行分录处理序列号。", view.getTipNotifications().get(2));
    }
}
