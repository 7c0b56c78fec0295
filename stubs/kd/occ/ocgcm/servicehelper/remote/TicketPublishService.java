// Replacement for the suite's ocgcm TicketPublishService: ticket sale bills (ocgcm_ticketpublish) that sell made tickets to members, on the store.
package kd.occ.ocgcm.servicehelper.remote;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocdbd.servicehelper.remote.RemoteSupport;

/**
 * A sale bill (ocgcm_ticketpublish) holds the header the request gives (billtypeid, org,
 * branchid, olinvitateid, salesmanid, creator, currencies, settleorgid), its ticket lines
 * ("entryentity": ticketid, vipid, realsaleamount, tickettypeid) and its payments ("payentry":
 * payamount). Publishing sells made tickets (N): each goes to its line's member, waits for
 * activation (W) when the bill comes from an online invitation and is usable (P) otherwise.
 */
public class TicketPublishService {

    public static final String ENTITY = "ocgcm_ticketpublish";

    /**
     * request: the header fields, ticketInfoList and payinfolist. Replies as {@link Tickets} with
     * code "success" (or "fail"); data: [{publishBillID, billno}].
     */
    public static JSONObject publish(JSONObject request) {
        List<Object> lines = Tickets.list(request.get("ticketInfoList"));
        for (Object item : lines) {
            JSONObject line = (JSONObject) JSONObject.toJSON(item);
            DynamicObject ticket = RemoteSupport.load(Tickets.TICKET, RemoteSupport.toLong(line.get("ticketid")));
            if (ticket == null) {
                return fail(String.format("礼券%s不存在", line.get("ticketid")));
            }
            if (!TicketStatusEnum.NO_MAKE.getName().equals(ticket.getString("ticketstatus"))) {
                return fail(String.format("礼券%s已发售", ticket.getString("number")));
            }
        }
        long invitationId = RemoteSupport.toLong(request.get("olinvitateid"));
        DynamicObject bill = RemoteSupport.newRecord(ENTITY);
        bill.set("billno", "TP" + DataStore.newId());
        for (String field : new String[]{"billtypeid", "org", "localcurrencyid", "settlecurrencyid", "settleorgid",
                "branchid", "salesmanid", "creator"}) {
            bill.set(field, request.get(field));
        }
        bill.set("olinvitateid", invitationId);
        bill.set("status", "C");
        bill.set("auditdate", TimeServiceHelper.now());
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        for (Object item : lines) {
            JSONObject line = (JSONObject) JSONObject.toJSON(item);
            DynamicObject entry = entries.addNew();
            entry.set("ticketid", RemoteSupport.toLong(line.get("ticketid")));
            entry.set("vipid", RemoteSupport.toLong(line.get("vipid")));
            entry.set("realsaleamount", RemoteSupport.toDecimal(line.get("realsaleamount")));
            entry.set("tickettypeid", RemoteSupport.toLong(line.get("tickettypeid")));
        }
        DynamicObjectCollection payments = bill.getDynamicObjectCollection("payentry");
        for (Object item : Tickets.list(request.get("payinfolist"))) {
            payments.addNew().set("payamount", RemoteSupport.toDecimal(((JSONObject) JSONObject.toJSON(item)).get("payamount")));
        }
        RemoteSupport.save(bill);

        for (DynamicObject entry : entries) {
            DynamicObject ticket = RemoteSupport.load(Tickets.TICKET, RemoteSupport.id(entry, "ticketid"));
            ticket.set("vipid", RemoteSupport.id(entry, "vipid"));
            ticket.set("realsaleamount", entry.getBigDecimal("realsaleamount"));
            ticket.set("publishbranchid", RemoteSupport.toLong(request.get("branchid")));
            ticket.set("olinvitateid", invitationId);
            ticket.set("ticketstatus", invitationId > 0 ? TicketStatusEnum.WAIT_ACTIVATE.getName()
                    : TicketStatusEnum.SEND.getName());
            ticket.set("auditdate", TimeServiceHelper.now());
            RemoteSupport.save(ticket);
            Tickets.flow(ticket, bill.getPkValue(), bill.getString("billno"), ENTITY, ENTITY, "PUBLISH", "1");
        }
        JSONObject published = new JSONObject();
        published.put("publishBillID", bill.getPkValue());
        published.put("billno", bill.getString("billno"));
        JSONArray data = new JSONArray();
        data.add(published);
        JSONObject reply = Tickets.ok(data);
        reply.put("code", "success");
        return reply;
    }

    /** The sale bills, those of the request's vipid (a line's member), branchid and olinvitateid given. */
    public static DynamicObject[] queryList(JSONObject request) {
        QFilter filter = new QFilter("status", "=", "C");
        if (RemoteSupport.toLong(request.get("vipid")) != 0L) {
            filter.and("entryentity.vipid", "=", RemoteSupport.toLong(request.get("vipid")));
        }
        if (RemoteSupport.toLong(request.get("branchid")) != 0L) {
            filter.and("branchid", "=", RemoteSupport.toLong(request.get("branchid")));
        }
        if (RemoteSupport.toLong(request.get("olinvitateid")) != 0L) {
            filter.and("olinvitateid", "=", RemoteSupport.toLong(request.get("olinvitateid")));
        }
        return RemoteSupport.list(ENTITY, "auditdate desc", filter);
    }

    /** The sale bill of the request's id; null when there is none. */
    public static DynamicObject queryDetail(JSONObject request) {
        return RemoteSupport.load(ENTITY, RemoteSupport.toLong(request.get("id")));
    }

    private static JSONObject fail(String message) {
        JSONObject reply = Tickets.fail(message);
        reply.put("code", "fail");
        return reply;
    }
}
