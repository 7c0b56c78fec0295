// Replacement for the suite's ocgcm TicketTypeService: the ticket types an online invitation offers, from the store.
package kd.occ.ocgcm.servicehelper.remote;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocdbd.servicehelper.remote.RemoteSupport;
import kd.occ.ocdpm.servicehelper.remote.OlinvitationService;

/**
 * An online invitation (ocdpm_olinvitation) lists its ticket types in "tickettypeentry"
 * (tickettypeid).
 */
public class TicketTypeService {

    /** request: olinvitateid. The ticket types (ocdbd_ticketstype) the invitation lists; none for an unknown one. */
    public static DynamicObject[] queryFromOnlineInvitation(JSONObject request) {
        DynamicObject invitation = RemoteSupport.load(OlinvitationService.ENTITY, RemoteSupport.toLong(request.get("olinvitateid")));
        List<DynamicObject> types = new ArrayList<>();
        if (invitation != null) {
            for (DynamicObject row : invitation.getDynamicObjectCollection("tickettypeentry")) {
                DynamicObject type = RemoteSupport.load(Tickets.TICKET_TYPE, RemoteSupport.id(row, "tickettypeid"));
                if (type != null) {
                    types.add(type);
                }
            }
        }
        return types.toArray(new DynamicObject[0]);
    }
}
