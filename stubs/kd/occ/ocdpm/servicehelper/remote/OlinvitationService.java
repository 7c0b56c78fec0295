// Replacement for the suite's ocdpm OlinvitationService: the online invitations (ocdpm_olinvitation) of a store, from the store.
package kd.occ.ocdpm.servicehelper.remote;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocdbd.servicehelper.remote.RemoteSupport;

/**
 * An online invitation (认筹邀约) is an ocdpm_olinvitation record: number, name, status, enable,
 * starttime, endtime, isallgoods, activateamount, the stores it runs in ("branchentry": branch;
 * none: every store) and its ticket types ("tickettypeentry": tickettypeid, qty, amount,
 * "usecondentryentity": goods).
 */
public class OlinvitationService {

    public static final String ENTITY = "ocdpm_olinvitation";

    /** The audited, enabled invitations running now in the store, each as JSON. */
    public static List<JSONObject> getOlinvitationByStoreId(Long storeId) {
        long store = storeId == null ? 0L : storeId;
        Date now = TimeServiceHelper.now();
        List<JSONObject> invitations = new ArrayList<>();
        QFilter filter = new QFilter("status", "=", "C").and("enable", "=", "1");
        for (DynamicObject invitation : RemoteSupport.list(ENTITY, filter)) {
            Date start = invitation.getDate("starttime");
            Date end = invitation.getDate("endtime");
            if (start != null && now.before(start) || end != null && now.after(end)) {
                continue;
            }
            if (RemoteSupport.emptyOrHolds(invitation.getDynamicObjectCollection("branchentry"), "branch", store)) {
                invitations.add(RemoteSupport.toJson(invitation));
            }
        }
        return invitations;
    }

    /** The invitation as JSON; null when there is none. */
    public static JSONObject getOlinvitationById(Long olinvitationId) {
        DynamicObject invitation = RemoteSupport.load(ENTITY, olinvitationId == null ? 0L : olinvitationId);
        return invitation == null ? null : RemoteSupport.toJson(invitation);
    }
}
