// Stand-in for the host platform's org service: companies and related orgs read from the store.
// Org trees are bos_org_structure rows (org, view -> bos_org_viewschema {treetype, isdefault},
// parent, isbizunit); relations between orgs of two views are bos_org_relation rows
// (fromorg, fromviewtype, toorg, toviewtype, isdefault).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryRunner;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

public class OrgUnitServiceHelper {

    private static final String ORG_STRUCTURE = "bos_org_structure";

    private static final String ORG_RELATION = "bos_org_relation";

    /**
     * The company of an org: the org itself when it is in the default accounting view, else (when
     * searching upward) the nearest parent that is. Keys id, number, name; empty when none.
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean isBizUnit, boolean isSearchUpward) {
        Map<String, Object> company = new HashMap<>(3);
        List<Long> seen = new ArrayList<>();
        Long current = orgId;
        while (current != null && current != 0L && !seen.contains(current)) {
            seen.add(current);
            QFilter filter = new QFilter("org", "=", current);
            filter.and("view.treetype", "=", OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
            filter.and("view.isdefault", "=", Boolean.TRUE);
            if (isBizUnit) {
                filter.and("isbizunit", "=", Boolean.TRUE);
            }
            DynamicObjectCollection rows = QueryRunner.query(ORG_STRUCTURE, "org, org.number, org.name",
                    new QFilter[]{filter}, null, 0, 1);
            if (!rows.isEmpty()) {
                company.put("id", rows.get(0).get("org"));
                company.put("number", rows.get(0).get("org.number"));
                company.put("name", rows.get(0).get("org.name"));
                return company;
            }
            if (!isSearchUpward) {
                break;
            }
            current = parentOf(current);
        }
        return company;
    }

    /** The parent of an org in the first default view that gives it one, or null. */
    private static Long parentOf(Long orgId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("view.isdefault", "=", Boolean.TRUE);
        filter.and("parent", "is not null", null);
        DynamicObjectCollection rows = QueryRunner.query(ORG_STRUCTURE, "parent", new QFilter[]{filter}, null, 0, 1);
        if (rows.isEmpty()) {
            return null;
        }
        long parent = rows.get(0).getLong("parent");
        return parent == 0L ? null : parent;
    }

    /** The orgs of fromViewType related to the org toOrgId of toViewType, in stored order. */
    public static List<Long> getFromOrgs(String toViewType, Long toOrgId, String fromViewType) {
        QFilter filter = new QFilter("toorg", "=", toOrgId);
        filter.and("toviewtype", "=", toViewType);
        filter.and("fromviewtype", "=", fromViewType);
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryRunner.query(ORG_RELATION, "fromorg", new QFilter[]{filter}, null, 0, 0)) {
            long fromOrg = row.getLong("fromorg");
            if (fromOrg != 0L) {
                orgIds.add(fromOrg);
            }
        }
        return orgIds;
    }

    /**
     * The default relation of an org: with direct view type "fromorg" the org is the relation's
     * to-org and its default from-org is returned; otherwise the org is the from-org and its default
     * to-org is returned. Null when there is none.
     */
    public static Long getDefaultOrgRelation(OrgRelationParam param) {
        boolean wantFrom = "fromorg".equalsIgnoreCase(param.getDirectViewType());
        QFilter filter = new QFilter(wantFrom ? "toorg" : "fromorg", "=", param.getOrgId());
        filter.and("fromviewtype", "=", param.getFromViewType());
        filter.and("toviewtype", "=", param.getToViewType());
        filter.and("isdefault", "=", Boolean.TRUE);
        String wanted = wantFrom ? "fromorg" : "toorg";
        DynamicObjectCollection rows = QueryRunner.query(ORG_RELATION, wanted, new QFilter[]{filter}, null, 0, 1);
        if (rows.isEmpty() || rows.get(0).getLong(wanted) == 0L) {
            return null;
        }
        return rows.get(0).getLong(wanted);
    }
}
