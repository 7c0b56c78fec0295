/*
 * Tests OrgHelper. It builds an org tree from org-structure rows, and it works out which orgs the
 * context user may use for a form in a view type. Those orgs are then narrowed to the ones that
 * started inventory accounting, and a default org is chosen. Results come back as tree-node maps,
 * ids, ComboItems or records, and the helpers below reduce each kind to comparable strings. Each
 * test reads the views, permissions and start rows described above from the fixture. The context
 * user is changed through as().
 */
package kd.occ.ocpos.business.commonhelper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.occ.ocpos.business.StoreTest;

/**
 * Default view 1 (type 03): HQ 100 over E 101 (over E1 103), S 102 and N 104 (frozen); org 105 is
 * in a view that is not the default. View 3 (type 05): HQ over E and S. User 10 may use E and E1,
 * user 11 every org, user 12 S and E1. E and S have started inventory accounting, E1 has not.
 */
class OrgHelperTest extends StoreTest {

    /**
     * Every permission check in these tests is made for this form.
     */
    private static final String FORM = "ocpos_saleorder";

    /**
     * This is the id of the node added as the single root when the result would otherwise have
     * several roots.
     */
    private static final String ROOT = "9999999999999";

    @BeforeEach
    void loadOrgs() {
        load("commonhelper/orgs.json");
    }

    /**
     * Tests that do not call this run under the StoreTest default context, whose results here
     * match user 10.
     */
    private static void as(long userId, long orgId) {
        RequestContext.set(new RequestContext(userId, orgId));
    }

    /** Each node as "id:parentId:isleaf". */
    private static List<String> nodes(List<Map<String, String>> tree) {
        List<String> nodes = new ArrayList<>();
        for (Map<String, String> node : tree) {
            nodes.add(node.get("id") + ":" + node.get("parentId") + ":" + node.get("isleaf"));
        }
        return nodes;
    }

    /**
     * Each item is reduced to its id string, whatever the helper returned. A ComboItem gives its
     * value, a record its primary key and a map its "id" entry.
     */
    private static List<String> ids(List<?> items) {
        List<String> ids = new ArrayList<>();
        for (Object item : items) {
            ids.add(item instanceof ComboItem ? ((ComboItem) item).getValue()
                    : item instanceof DynamicObject ? String.valueOf(((DynamicObject) item).getPkValue())
                    : item instanceof Map ? (String) ((Map<?, ?>) item).get("id") : String.valueOf(item));
        }
        return ids;
    }

    /**
     * The name is set to the id, so captions built from these maps show the id.
     */
    private static Map<String, String> org(String id, String number) {
        Map<String, String> org = new HashMap<>();
        org.put("id", id);
        org.put("number", number);
        org.put("name", id);
        return org;
    }

    // --- the org tree

    @Test
    void treeOfTheOrgsInLevelOrder() {
        // Nodes come in level order: root 100 (not a leaf, empty parentId), then its children 101,
        // 102 and 104, then 103 under 101. The long number joins the numbers with "!".
        List<Map<String, String>> tree = OrgHelper.rebuildPermissionOrgTree(new QFilter[]{new QFilter("view", "=", 1L)});

        assertEquals(Arrays.asList("100::0", "101:100:0", "102:100:1", "104:100:1", "103:101:1"), nodes(tree));
        assertEquals("E", tree.get(1).get("number"));
        assertEquals("华东", tree.get(1).get("name"));
        assertEquals("HQ!E", tree.get(1).get("longnumber"));
    }

    @Test
    void severalRootsHangUnderAnAddedRootNode() {
        // Limited to 101, 102 and 103, both 101 and 102 lack a parent in the set, so both hang
        // under ROOT. ROOT is appended last with parent "0" and isleaf 0.
        List<Map<String, String>> tree = OrgHelper.rebuildPermissionOrgTree(new QFilter[]{new QFilter("view", "=", 1L),
                new QFilter("org", "in", new Long[]{101L, 102L, 103L})});

        assertEquals(Arrays.asList("101:" + ROOT + ":0", "102:" + ROOT + ":1", "103:101:1", ROOT + ":0:0"), nodes(tree));
        assertEquals("全部", tree.get(3).get("name"));
    }

    @Test
    void org100000IsAlwaysARoot() {
        // Org 100000 is placed under 100 yet still becomes a root. 100 is marked a leaf because
        // its children are filtered out.
        save("bos_org", "id", 100000L, "number", "Z", "name", "集团");
        save("bos_org_structure", "view", 1L, "org", 100000L, "parent", 100L, "longnumber", "HQ!Z", "level", 2L);

        List<Map<String, String>> tree = OrgHelper.rebuildPermissionOrgTree(new QFilter[]{new QFilter("view", "=", 1L),
                new QFilter("org", "in", new Long[]{100L, 100000L})});

        assertEquals(Arrays.asList("100:" + ROOT + ":1", "100000:" + ROOT + ":1", ROOT + ":0:0"), nodes(tree));
    }

    @Test
    void noFiltersOrNoRowsGiveAnEmptyTree() {
        // Null filters and a view with no rows (9) both give an empty list, not null.
        assertTrue(OrgHelper.rebuildPermissionOrgTree(null).isEmpty());
        assertTrue(OrgHelper.rebuildPermissionOrgTree(new QFilter[]{new QFilter("view", "=", 9L)}).isEmpty());
    }

    // --- permitted orgs

    @Test
    void allPermissionOrgsOfTheUser() {
        // User 10 may use E and E1 in the type-03 view. 101 is not a leaf because 103 sits below
        // it.
        assertEquals(Arrays.asList("101:100:0", "103:101:1"), nodes(OrgHelper.getAllPermissionOrgs(FORM, "03")));
    }

    @Test
    void permissionOnAllOrgsLeavesOutFrozenOrgsAndOtherViews() {
        as(11L, 100L);

        // User 11 may use every org, but frozen 104 and org 105 from the other view are left out.
        assertEquals(Arrays.asList("100", "101", "102", "103"), ids(OrgHelper.getAllPermissionOrgs(FORM, "03")));
    }

    @Test
    void permissionOrgsOfAFormOfAnApp() {
        assertEquals(Arrays.asList("101:100:0", "103:101:1"), nodes(OrgHelper.getPermissionOrgs(FORM, "ocpos", "03")));
    }

    @Test
    void permissionOrgsOfAForm() {
        assertEquals(Arrays.asList("101:100:0", "103:101:1"), nodes(OrgHelper.getPermissionOrgs(FORM, "03")));
    }

    @Test
    void hasPermissionGivesTheRealOrgIds() {
        as(12L, 100L);

        // User 12's orgs S and E1 come back as Long ids, in an Object array or a list.
        assertArrayEquals(new Object[]{102L, 103L}, OrgHelper.getHasPermission(FORM, "03"));
        assertEquals(Arrays.asList(102L, 103L), OrgHelper.getHasPermissionOrg(FORM, "03"));
    }

    @Test
    void hasPermissionOrgIdsInTreeOrder() {
        as(11L, 100L);

        assertEquals(Arrays.asList(100L, 101L, 102L, 103L), OrgHelper.getHasPermissionOrg(FORM, "03"));
    }

    @Test
    void inventoryViewKeepsOnlyOrgsThatStartedAccounting() {
        as(11L, 100L);
        // In the type-05 view only E and S started. With start rows 31 and 33 deleted, the result
        // is null, not empty. A started row with no org then brings back every permitted org of
        // the view, HQ included.
        assertEquals(Arrays.asList(101L, 102L), OrgHelper.getHasPermissionOrg(FORM, "05"));

        DataStore.delete("im_invstart", 31L);
        DataStore.delete("im_invstart", 33L);
        assertNull(OrgHelper.getHasPermissionOrg(FORM, "05"));

        save("im_invstart", "startstatus", "B");
        assertEquals(Arrays.asList(100L, 101L, 102L), OrgHelper.getHasPermissionOrg(FORM, "05"));
    }

    @Test
    void userWithoutPermissionHasNoOrgs() {
        as(99L, 100L);

        // A user with no permission gets null both for the org list and for the default org.
        assertNull(OrgHelper.getHasPermissionOrg(FORM, "03"));
        assertNull(OrgHelper.getDefaultOrg(FORM, "03"));
    }

    // --- default org

    @Test
    void defaultOrgIsTheContextOrgWhenPermitted() {
        as(11L, 102L);

        // The context org 102 is permitted for user 11, so it becomes the default.
        assertEquals(102L, OrgHelper.getDefaultOrg(FORM, "03"));
    }

    @Test
    void defaultOrgIsElseTheFirstPermittedOrg() {
        // The default context org is not among user 10's permitted orgs, so the first permitted
        // org, 101, is used.
        assertEquals(101L, OrgHelper.getDefaultOrg(FORM, "03"));
    }

    @Test
    void defaultOrgOfTheSalesView() {
        as(10L, 103L);

        // The one-argument overload uses the sales view. Context org 103 is permitted for user 10,
        // so 103 is returned.
        assertEquals(103L, OrgHelper.getDefaultOrg(FORM));
    }

    // --- started inventory accounting

    @Test
    void startedInvOrgsAreTheStartedRows() {
        save("im_invstart", "startstatus", "B");

        // The count is of started rows: the fixture's two plus the new one, which has no org.
        assertEquals(3, OrgHelper.getStartedInvOrgs().size());
    }

    @Test
    void startedInvOrgIdsSkipRowsWithoutOrg() {
        save("im_invstart", "startstatus", "B");

        // The orgless row is skipped when ids are taken, leaving 101 and 102.
        assertArrayEquals(new Long[]{101L, 102L}, OrgHelper.getStartedInvOrgsIds());
    }

    @Test
    void nothingStartedGivesNull() {
        DataStore.delete("im_invstart", 31L);
        DataStore.delete("im_invstart", 33L);

        // With no started rows, every started-inventory lookup gives null.
        assertNull(OrgHelper.getStartedInvOrgs());
        assertNull(OrgHelper.getStartedInvOrgsIds());
        assertNull(OrgHelper.getHasPermissionAndStartedInvOrg(Arrays.asList(org("101", "E"))));
        assertNull(OrgHelper.getHasPermissionAndStartedInvOrg(FORM, "03"));
    }

    @Test
    void permittedAndStartedOrgsOfAForm() {
        as(11L, 100L);

        // User 11 may use every org, and only E and S started, so the result is 101 and 102.
        assertEquals(Arrays.asList("101", "102"), ids(OrgHelper.getHasPermissionAndStartedInvOrg(FORM, "03")));
    }

    @Test
    void permittedAndStartedOrgsOfAList() {
        // Of the listed orgs, 103 has not started, so only 101 remains.
        assertEquals(Arrays.asList("101"), ids(OrgHelper.getHasPermissionAndStartedInvOrg(
                Arrays.asList(org("103", "E1"), org("101", "E")))));
    }

    @Test
    void noOverlapOfPermittedAndStartedOrgsGivesNull() {
        // An org that has not started, an empty list, a user with no permission and a permitted
        // org whose start row is deleted all give null.
        assertNull(OrgHelper.getHasPermissionAndStartedInvOrg(Arrays.asList(org("103", "E1"))));
        assertNull(OrgHelper.getHasPermissionAndStartedInvOrg(new ArrayList<>()));
        assertNull(OrgHelper.getHasPermissionAndStartedInvOrgFilterColumns(Arrays.asList(org("103", "E1"))));
        as(99L, 100L);
        assertNull(OrgHelper.getHasPermissionAndStartedInvOrgIds(FORM, "03"));
        as(12L, 100L);
        DataStore.delete("im_invstart", 33L);
        assertNull(OrgHelper.getDefaultOrg(FORM, "05"));
    }

    @Test
    void permittedAndStartedOrgIds() {
        as(11L, 100L);

        assertArrayEquals(new Object[]{101L, 102L}, OrgHelper.getHasPermissionAndStartedInvOrgIds(FORM, "03"));
    }

    @Test
    void filterColumnsOfAListPutTheContextOrgFirst() {
        // Org 100 is also marked started and the context org is 102. The expected order is 102,
        // 101, 100, with context org 102 first.
        save("im_invstart", "org", 100L, "startstatus", "B");
        as(10L, 102L);

        List<ComboItem> items = OrgHelper.getHasPermissionAndStartedInvOrgFilterColumns(
                Arrays.asList(org("100", "HQ"), org("101", "E"), org("102", "S")));

        assertEquals(Arrays.asList("102", "101", "100"), ids(items));
        // The caption comes from the map's name, which org() sets to the id.
        assertEquals("102", items.get(0).getCaption().toString());
    }

    @Test
    void filterColumnsOfAForm() {
        as(11L, 102L);

        List<ComboItem> items = OrgHelper.getHasPermissionAndStartedInvOrgFilterColumns(FORM, "03");

        // For the form with user 11 and context 102, the context org leads, then 101. Its caption
        // is the org's stored name.
        assertEquals(Arrays.asList("102", "101"), ids(items));
        assertEquals("华南", items.get(0).getCaption().toString());
    }

    @Test
    void defaultInvOrgIsTheContextOrgWhenPermittedAndStarted() {
        as(11L, 102L);

        // The default inventory org comes back as a record. The context org 102 is permitted and
        // started.
        assertEquals(102L, OrgHelper.getDefaultInvOrg(FORM, "03").getPkValue());
    }

    @Test
    void defaultInvOrgIsElseTheFirstPermittedStartedOrgOrNone() {
        as(11L, 100L);
        // Context org 100 has not started, so the first permitted started org, 101, is chosen.
        // User 99 has no permission and gets null.
        assertEquals(101L, OrgHelper.getDefaultInvOrg(FORM, "03").getPkValue());

        as(99L, 100L);
        assertNull(OrgHelper.getDefaultInvOrg(FORM, "03"));
    }
}
