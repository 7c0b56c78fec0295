/*
 * Tests OtherInInvSchemeService on an inbound bill of stock org 200 for customer 7 whose three
 * rows have keeper and owner types org, customer and empty. The service is built either from the
 * bill alone or from a form view over it. Built from a view, it keeps owners in the page cache, so
 * later services on the same view see earlier answers. Tests cover default owners and keepers, the
 * keeper enable state per row, and the owner F7 list filter.
 */
package kd.occ.ocpos.business.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * An other inbound bill of stock org 200 (accounted by books 210 and 220) for customer 7, its rows
 * kept by the org, by a customer and by nobody.
 */
class OtherInInvSchemeServiceTest extends StoreTest {

    private DynamicObject bill;

    @BeforeEach
    void newBill() {
        load("inventory/owners.json");
        bill = BusinessDataServiceHelper.newDynamicObject("im_otherinbill");
        bill.set("org", BusinessDataServiceHelper.loadSingle(200L, "bos_org"));
        // The customer is set by id, which the defaults return as the customer owner and keeper.
        bill.set("customer", 7L);
        for (String keeperType : new String[]{"bos_org", "bd_customer", ""}) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("keepertype", keeperType);
            row.set("ownertype", keeperType);
        }
    }

    @Test
    void ownersAndKeepersDefaultFromTheBillsOrgOrCustomer() {
        OtherInInvSchemeService service = new OtherInInvSchemeService(bill);
        // An org owner is the first books 210 and an org keeper is the org 200; a customer out
        // owner is 7.
        assertEquals(210L, service.getDefalutOwner("bos_org", 0));
        assertEquals(7L, service.getDefalutOutOwner("bd_customer", 0));
        assertEquals(200L, service.getDefalutKeeper("bos_org", 0));
        // A supplier keeper has no default, so null is returned.
        assertNull(service.getDefalutOutKeeper("bd_supplier", 0));
    }

    @Test
    void onAFormTheOwnersAreKeptInThePageCache() {
        FormView view = new FormView(new DataModel(bill));
        assertEquals(210L, new OtherInInvSchemeService(view).getDefalutOwner("bos_org", 0));
        // Deleting relations 1 and 3 changes what a fresh lookup finds.
        DataStore.delete("bos_org_relation", 1L);
        DataStore.delete("bos_org_relation", 3L);
        // A new service on the same view still returns the cached 210, while one built from the
        // bill alone reads the store again and gets 220.
        assertEquals(210L, new OtherInInvSchemeService(view).getDefalutOwner("bos_org", 0));
        assertEquals(220L, new OtherInInvSchemeService(bill).getDefalutOwner("bos_org", 0));
    }

    @Test
    void onlyCustomerKeepersCanBeEditedAndOrgOwnersArePickedFromTheOrgsBooks() {
        FormView view = new FormView(new DataModel(bill));
        OtherInInvSchemeService service = new OtherInInvSchemeService(view);
        for (int row = 0; row < 3; row++) {
            // Each row's keeper is enabled or disabled from that row's keeper type.
            service.setKeeperEnable(row);
        }
        // Only the customer row (1) gets an editable keeper.
        assertEquals(Arrays.asList(false, true, false),
                Arrays.asList(view.getEnable("keeper", 0), view.getEnable("keeper", 1), view.getEnable("keeper", 2)));
        ListShowParameter list = new ListShowParameter();
        service.setOwnerF7Select(new BeforeF7SelectEvent(this, list, "click"), 0);
        // Row 0's owner list gets orgFuncId "10", and its filter lets exactly two orgs through,
        // the books 210 and 220.
        assertEquals("10", list.getCustomParam("orgFuncId"));
        assertEquals(2, DataStore.rows("bos_org").stream()
                .filter(org -> list.getListFilterParameter().getFilter().test(org::get)).count());
        ListShowParameter customers = new ListShowParameter();
        service.setOwnerF7Select(new BeforeF7SelectEvent(this, customers, "click"), 1);
        // The customer row's owner list gets no filter.
        assertTrue(customers.getListFilterParameter().getFilter() == null);
    }
}
