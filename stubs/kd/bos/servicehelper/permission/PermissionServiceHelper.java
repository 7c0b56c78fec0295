// Stand-in for the host platform's permission service: the orgs a user holds permission in, read
// from perm_userorg rows (user, org, allorg) in the store. A row with allorg set grants every org;
// the app, form and permission item are not told apart.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryRunner;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        boolean allOrgs = false;
        QFilter byUser = new QFilter("user", "=", userId);
        for (DynamicObject row : QueryRunner.records("perm_userorg", new QFilter[]{byUser}, null, 0)) {
            if (row.getBoolean("allorg")) {
                allOrgs = true;
            }
            long orgId = DynamicObject.toLong(QueryRunner.read(row, "org"));
            if (orgId != 0L && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return new HasPermOrgResult(allOrgs, orgIds);
    }
}
