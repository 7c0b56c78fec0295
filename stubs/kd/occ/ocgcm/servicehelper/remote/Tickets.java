// Replacement support for the suite's ocgcm ticket services: making tickets, finding them, their action flows and the replies.
package kd.occ.ocgcm.servicehelper.remote;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocdbd.servicehelper.remote.RemoteSupport;

/**
 * Tickets are ocdbd_ticketinfo records of a ticket type (ocdbd_ticketstype). A ticket made here
 * takes its type's ticketvalue, minconsumeamount and ticketcurrencyid, runs from now for the
 * type's validdays (no end when 0), is audited ("status" C), enabled and not cancelled
 * ("cancelstatus" A), and its "ticketstatus" (TicketStatusEnum) moves as the services act on it.
 * Every action writes an ocgcm_ticketactionflow row. Replies are {"success": true, "message": "",
 * "data": ...}, or success false with a message.
 */
final class Tickets {

    static final String TICKET = "ocdbd_ticketinfo";
    static final String TICKET_TYPE = "ocdbd_ticketstype";
    static final String FLOW = "ocgcm_ticketactionflow";

    private Tickets() {
    }

    /**
     * Makes spec's "qty" tickets (none for 0) of its "tickettypeid"; every other key of spec is
     * set on each ticket as it is (ticketstatus, vipid, realsaleamount, bizorgid, comment, ...).
     * Null when the ticket type does not exist.
     */
    static List<DynamicObject> make(Map<?, ?> spec) {
        long typeId = RemoteSupport.toLong(spec.get("tickettypeid"));
        DynamicObject type = RemoteSupport.load(TICKET_TYPE, typeId);
        if (type == null) {
            return null;
        }
        int qty = Math.max(0, (int) RemoteSupport.toLong(spec.get("qty")));
        Date now = TimeServiceHelper.now();
        List<DynamicObject> tickets = new ArrayList<>(qty);
        for (int i = 0; i < qty; i++) {
            DynamicObject ticket = RemoteSupport.newRecord(TICKET);
            ticket.set("number", type.getString("number") + DataStore.newId());
            ticket.set("name", type.getString("name"));
            ticket.set("tickettypeid", typeId);
            ticket.set("ticketvalue", type.getBigDecimal("ticketvalue"));
            ticket.set("minconsumeamount", type.getBigDecimal("minconsumeamount"));
            ticket.set("ticketcurrencyid", RemoteSupport.id(type, "ticketcurrencyid"));
            ticket.set("starttime", now);
            int validDays = type.getInt("validdays");
            if (validDays > 0) {
                Calendar end = Calendar.getInstance();
                end.setTime(now);
                end.add(Calendar.DAY_OF_MONTH, validDays);
                ticket.set("endtime", end.getTime());
            }
            ticket.set("status", "C");
            ticket.set("enable", "1");
            ticket.set("cancelstatus", "A");
            ticket.set("auditdate", now);
            ticket.set("ticketstatus", TicketStatusEnum.SEND.getName());
            for (Map.Entry<?, ?> field : spec.entrySet()) {
                String name = String.valueOf(field.getKey());
                if (!"qty".equals(name) && !"tickettypeid".equals(name)) {
                    ticket.set(name, field.getValue());
                }
            }
            RemoteSupport.save(ticket);
            tickets.add(ticket);
        }
        return tickets;
    }

    /** The tickets with these numbers, in the same order; null for a number not found. */
    static List<DynamicObject> byNumbers(Object numbers) {
        List<DynamicObject> tickets = new ArrayList<>();
        for (Object number : list(numbers)) {
            DynamicObject[] found = RemoteSupport.list(TICKET, new QFilter("number", "=", String.valueOf(number)));
            tickets.add(found.length == 0 ? null : found[0]);
        }
        return tickets;
    }

    /** The ticket by "id", else by "number", of the request; null when there is none. */
    static DynamicObject find(JSONObject request) {
        if (RemoteSupport.toLong(request.get("id")) != 0L) {
            return RemoteSupport.load(TICKET, RemoteSupport.toLong(request.get("id")));
        }
        List<DynamicObject> tickets = byNumbers(Collections.singletonList(request.getString("number")));
        return tickets.get(0);
    }

    static List<Object> list(Object values) {
        List<Object> list = new ArrayList<>();
        if (values instanceof Collection) {
            list.addAll((Collection<?>) values);
        } else if (values instanceof Object[]) {
            Collections.addAll(list, (Object[]) values);
        } else if (values != null) {
            list.add(values);
        }
        return list;
    }

    /** Writes the action flow of an action on the ticket by a bill. */
    static void flow(DynamicObject ticket, Object billId, String billNo, String billEntity, String billSource,
                     String operType, String direction) {
        DynamicObject flow = RemoteSupport.newRecord(FLOW);
        flow.set("ticketid", ticket.getPkValue());
        flow.set("billid", RemoteSupport.toLong(billId));
        flow.set("billno", billNo);
        flow.set("billentity", billEntity);
        flow.set("billsource", billSource);
        flow.set("opertype", operType);
        flow.set("optiondirect", direction);
        flow.set("opertime", TimeServiceHelper.now());
        RemoteSupport.save(flow);
    }

    /** The ticket as JSON, with "ticketTypeID" besides its fields. */
    static JSONObject toJson(DynamicObject ticket) {
        JSONObject json = RemoteSupport.toJson(ticket);
        json.put("ticketTypeID", RemoteSupport.id(ticket, "tickettypeid"));
        return json;
    }

    static List<JSONObject> toJson(List<DynamicObject> tickets) {
        List<JSONObject> list = new ArrayList<>(tickets.size());
        for (DynamicObject ticket : tickets) {
            list.add(toJson(ticket));
        }
        return list;
    }

    static JSONObject ok(Object data) {
        JSONObject reply = new JSONObject();
        reply.put("success", Boolean.TRUE);
        reply.put("message", "");
        reply.put("data", data);
        return reply;
    }

    static JSONObject fail(String message) {
        JSONObject reply = new JSONObject();
        reply.put("success", Boolean.FALSE);
        reply.put("message", message);
        return reply;
    }
}
