// Replacement for the suite's ocgcm TicketRecycleService: takes back the tickets a sale bill sold, on the store.
package kd.occ.ocgcm.servicehelper.remote;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocdbd.servicehelper.remote.RemoteSupport;

/**
 * Recycling a sale bill (ocgcm_ticketpublish, see {@link TicketPublishService}) takes every
 * ticket of its lines back (R); it fails, taking none, when one of them is used or already taken
 * back. The bill is marked "recycled".
 */
public class TicketRecycleService {

    /** param: id, the sale bill. Replies as {@link Tickets}; data: the tickets taken back. */
    public static JSONObject recycle(JSONObject param) {
        DynamicObject bill = RemoteSupport.load(TicketPublishService.ENTITY, RemoteSupport.toLong(param.get("id")));
        if (bill == null) {
            return Tickets.fail(String.format("礼券发售单%s不存在", param.get("id")));
        }
        if (bill.getBoolean("recycled")) {
            return Tickets.fail(String.format("礼券发售单%s已回收", bill.getString("billno")));
        }
        List<DynamicObject> tickets = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            DynamicObject ticket = RemoteSupport.load(Tickets.TICKET, RemoteSupport.id(entry, "ticketid"));
            String status = ticket == null ? "" : ticket.getString("ticketstatus");
            if (TicketStatusEnum.CHECKED.getName().equals(status) || TicketStatusEnum.RECOVERY.getName().equals(status)) {
                return Tickets.fail(String.format("礼券%s已核销或已回收，不能回收", ticket.getString("number")));
            }
            if (ticket != null) {
                tickets.add(ticket);
            }
        }
        for (DynamicObject ticket : tickets) {
            ticket.set("ticketstatus", TicketStatusEnum.RECOVERY.getName());
            RemoteSupport.save(ticket);
            Tickets.flow(ticket, bill.getPkValue(), bill.getString("billno"), TicketPublishService.ENTITY,
                    "ocgcm_ticketrecycle", "RECYCLE", "-1");
        }
        bill.set("recycled", Boolean.TRUE);
        RemoteSupport.save(bill);
        return Tickets.ok(Tickets.toJson(tickets));
    }
}
