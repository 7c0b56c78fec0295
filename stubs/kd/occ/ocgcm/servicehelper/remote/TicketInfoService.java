// Replacement for the suite's ocgcm TicketInfoService: makes, lists, gives, pays, refunds and activates tickets (ocdbd_ticketinfo) on the store.
package kd.occ.ocgcm.servicehelper.remote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocdbd.servicehelper.remote.RemoteSupport;
import kd.occ.ocdpm.servicehelper.remote.OlinvitationService;

/**
 * Ticket states (TicketStatusEnum): made and not handed out (N), waiting for activation (W),
 * usable (P), used (C), taken back (R). A pay takes usable tickets to used; a refund takes a used
 * ticket back to usable and an unused one back from its member (R); a gift hands a usable ticket
 * to another member; an activation by a POS sale order makes the member's waiting tickets usable.
 * See {@link Tickets} for how tickets are made and the reply shape.
 */
public class TicketInfoService {

    /**
     * request: vipid, ticketstatus and tickettypeid (optional), pageindex (from 0), pagesize.
     * data: {total, rows}, the member's tickets.
     */
    public static JSONObject queryTicketInfoList(JSONObject request) {
        QFilter filter = new QFilter("vipid", "=", RemoteSupport.toLong(request.get("vipid")));
        if (request.getString("ticketstatus") != null) {
            filter.and("ticketstatus", "=", request.getString("ticketstatus"));
        }
        if (RemoteSupport.toLong(request.get("tickettypeid")) != 0L) {
            filter.and("tickettypeid", "=", RemoteSupport.toLong(request.get("tickettypeid")));
        }
        List<JSONObject> rows = new ArrayList<>();
        for (DynamicObject ticket : RemoteSupport.list(Tickets.TICKET, "id desc", filter)) {
            rows.add(Tickets.toJson(ticket));
        }
        JSONObject data = new JSONObject();
        data.put("total", rows.size());
        data.put("rows", RemoteSupport.page(rows, request.getIntValue("pageindex"), request.getIntValue("pagesize")));
        return Tickets.ok(data);
    }

    /** request: id or number. data: the ticket. */
    public static JSONObject queryTicketInfoDetail(JSONObject request) {
        DynamicObject ticket = Tickets.find(request);
        if (ticket == null) {
            return Tickets.fail(String.format("礼券%s不存在", request));
        }
        return Tickets.ok(Tickets.toJson(ticket));
    }

    /**
     * Hands a usable ticket of the member (vipid) to another member (receivervipid). request: id or
     * number, vipid, receivervipid. data: the ticket.
     */
    public static JSONObject ticketInfoGift(JSONObject request) {
        DynamicObject ticket = Tickets.find(request);
        long giver = RemoteSupport.toLong(request.get("vipid"));
        long receiver = RemoteSupport.toLong(request.get("receivervipid"));
        if (ticket == null || RemoteSupport.id(ticket, "vipid") != giver) {
            return Tickets.fail(String.format("会员%s没有礼券%s", giver, request.get("number")));
        }
        if (!TicketStatusEnum.SEND.getName().equals(ticket.getString("ticketstatus"))) {
            return Tickets.fail(String.format("礼券%s不是可用状态，不能赠送", ticket.getString("number")));
        }
        if (RemoteSupport.load("ocdbd_user", receiver) == null) {
            return Tickets.fail(String.format("受赠会员%s不存在", request.get("receivervipid")));
        }
        ticket.set("vipid", receiver);
        ticket.set("gifterid", giver);
        RemoteSupport.save(ticket);
        Tickets.flow(ticket, 0L, "", "", "ocgcm_ticketgift", "GIFT", "1");
        return Tickets.ok(Tickets.toJson(ticket));
    }

    /**
     * Uses the tickets "numbers" for a bill (consume* fields, entityname, billsource). All of them
     * must be usable, enabled and within their time, or none is used. data: the tickets.
     */
    public static JSONObject ticketInfoPay(JSONObject request) {
        List<DynamicObject> tickets = Tickets.byNumbers(request.get("numbers"));
        List<Object> numbers = Tickets.list(request.get("numbers"));
        Date time = request.get("consumetime") == null ? TimeServiceHelper.now()
                : DynamicObject.toDate(request.get("consumetime"));
        for (int i = 0; i < tickets.size(); i++) {
            DynamicObject ticket = tickets.get(i);
            if (ticket == null) {
                return Tickets.fail(String.format("礼券%s不存在", numbers.get(i)));
            }
            String status = ticket.getString("ticketstatus");
            if (TicketStatusEnum.CHECKED.getName().equals(status)) {
                return Tickets.fail(String.format("礼券%s已核销", numbers.get(i)));
            }
            if (!TicketStatusEnum.SEND.getName().equals(status) || !ticket.getBoolean("enable")
                    || !"A".equals(ticket.getString("cancelstatus"))) {
                return Tickets.fail(String.format("礼券%s不是可用状态", numbers.get(i)));
            }
            Date start = ticket.getDate("starttime");
            Date end = ticket.getDate("endtime");
            if (start != null && time.before(start) || end != null && time.after(end)) {
                return Tickets.fail(String.format("礼券%s不在有效期内", numbers.get(i)));
            }
        }
        for (DynamicObject ticket : tickets) {
            ticket.set("ticketstatus", TicketStatusEnum.CHECKED.getName());
            ticket.set("consumeoperatorid", RemoteSupport.toLong(request.get("consumeoperatorid")));
            ticket.set("consumetime", time);
            ticket.set("consumeorgid", RemoteSupport.toLong(request.get("consumeorgid")));
            ticket.set("consumebranchid", RemoteSupport.toLong(request.get("consumebranchid")));
            ticket.set("consumebillno", request.getString("consumebillno"));
            ticket.set("consumebillid", RemoteSupport.toLong(request.get("consumebillid")));
            ticket.set("consumeentity", request.getString("entityname"));
            RemoteSupport.save(ticket);
            Tickets.flow(ticket, request.get("consumebillid"), request.getString("consumebillno"),
                    request.getString("entityname"), request.getString("billsource"), "PAY", "1");
        }
        return Tickets.ok(Tickets.toJson(tickets));
    }

    /**
     * Refunds the tickets "numbers" for a bill (sourcebillid, sourcebillno, billsource): a used
     * ticket becomes usable again, an unused one is taken back from its member. Any other state
     * fails, and then none is refunded. A blank number (a refunded payment made without a ticket)
     * is passed over. data: the tickets.
     */
    public static JSONObject ticketInfoRefund(JSONObject request) {
        List<Object> numbers = Tickets.list(request.get("numbers"));
        numbers.removeIf(number -> number == null || number.toString().trim().isEmpty());
        List<DynamicObject> tickets = Tickets.byNumbers(numbers);
        for (int i = 0; i < tickets.size(); i++) {
            DynamicObject ticket = tickets.get(i);
            if (ticket == null) {
                return Tickets.fail(String.format("礼券%s不存在", numbers.get(i)));
            }
            String status = ticket.getString("ticketstatus");
            if (!TicketStatusEnum.CHECKED.getName().equals(status) && !TicketStatusEnum.SEND.getName().equals(status)) {
                return Tickets.fail(String.format("礼券%s不能退回", numbers.get(i)));
            }
        }
        for (DynamicObject ticket : tickets) {
            if (TicketStatusEnum.CHECKED.getName().equals(ticket.getString("ticketstatus"))) {
                ticket.set("ticketstatus", TicketStatusEnum.SEND.getName());
                ticket.set("consumetime", null);
                ticket.set("consumebillno", "");
                ticket.set("consumebillid", 0L);
            } else {
                ticket.set("ticketstatus", TicketStatusEnum.RECOVERY.getName());
            }
            RemoteSupport.save(ticket);
            Tickets.flow(ticket, request.get("sourcebillid"), request.getString("sourcebillno"), "",
                    request.getString("billsource"), "REFUND", "-1");
        }
        return Tickets.ok(Tickets.toJson(tickets));
    }

    /**
     * Makes tickets for a member and sells them to it in one go. request: as one entry of
     * {@link #buildTicketInfo}, and branchid. data: {publishBillID, tickets}.
     */
    public static JSONObject distributeAndPublish(JSONObject request) {
        JSONObject spec = new JSONObject();
        spec.putAll(request);
        spec.remove("branchid");
        spec.put("ticketstatus", TicketStatusEnum.NO_MAKE.getName());
        List<DynamicObject> tickets = Tickets.make(spec);
        if (tickets == null) {
            return Tickets.fail(String.format("礼券类型%s不存在", request.get("tickettypeid")));
        }
        JSONObject publish = new JSONObject();
        publish.put("org", request.get("bizorgid"));
        publish.put("branchid", request.get("branchid"));
        publish.put("olinvitateid", request.get("olinvitateid"));
        List<JSONObject> lines = new ArrayList<>();
        for (DynamicObject ticket : tickets) {
            JSONObject line = new JSONObject();
            line.put("ticketid", ticket.getPkValue());
            line.put("vipid", request.get("vipid"));
            line.put("realsaleamount", request.get("realsaleamount"));
            line.put("tickettypeid", request.get("tickettypeid"));
            lines.add(line);
        }
        publish.put("ticketInfoList", lines);
        JSONObject published = TicketPublishService.publish(publish);
        if (!published.getBooleanValue("success")) {
            return published;
        }
        JSONObject data = new JSONObject();
        data.put("publishBillID", published.getJSONArray("data").getJSONObject(0).get("publishBillID"));
        List<DynamicObject> sold = new ArrayList<>(tickets.size());
        for (DynamicObject ticket : tickets) {
            sold.add(RemoteSupport.load(Tickets.TICKET, ticket.getPkValue()));
        }
        data.put("tickets", Tickets.toJson(sold));
        return Tickets.ok(data);
    }

    /**
     * Makes tickets: one entry per ticket type, {tickettypeid, qty, ticketstatus, vipid, ...} (see
     * {@link Tickets#make}). data: the tickets, each with id, number and ticketTypeID.
     */
    public static JSONObject buildTicketInfo(Map<?, ?> entries) {
        for (Object spec : entries.values()) {
            if (RemoteSupport.load(Tickets.TICKET_TYPE, RemoteSupport.toLong(((Map<?, ?>) spec).get("tickettypeid"))) == null) {
                return Tickets.fail(String.format("礼券类型%s不存在", ((Map<?, ?>) spec).get("tickettypeid")));
            }
        }
        JSONArray data = new JSONArray();
        for (Object spec : entries.values()) {
            data.addAll(Tickets.toJson(Tickets.make((Map<?, ?>) spec)));
        }
        return Tickets.ok(data);
    }

    /**
     * Gives tickets to members as a bill's gift: entries as {@link #buildTicketInfo} (with gifterid,
     * giftorgid, giftbranchid, giftbillid, giftbillno). data: the tickets.
     */
    public static JSONObject gift(Map<?, ?> entries) {
        for (Object spec : entries.values()) {
            if (RemoteSupport.load(Tickets.TICKET_TYPE, RemoteSupport.toLong(((Map<?, ?>) spec).get("tickettypeid"))) == null) {
                return Tickets.fail(String.format("礼券类型%s不存在", ((Map<?, ?>) spec).get("tickettypeid")));
            }
        }
        JSONArray data = new JSONArray();
        for (Object item : entries.values()) {
            Map<?, ?> spec = (Map<?, ?>) item;
            for (DynamicObject ticket : Tickets.make(spec)) {
                Tickets.flow(ticket, spec.get("giftbillid"), spec.get("giftbillno") == null ? "" : spec.get("giftbillno").toString(),
                        "", "ocgcm_ticketgift", "GIFT", "1");
                data.add(Tickets.toJson(ticket));
            }
        }
        return Tickets.ok(data);
    }

    /**
     * The goods a ticket's type lists (goods rows, type "1") as the branch sells them. request: id,
     * branchid, pageindex (from 0), pagesize. data: {total, rows: [{itemid, itemname, barcodeid,
     * memberprice, retailprice, onlineprice}]}.
     */
    public static JSONObject queryGiftListForTicket(JSONObject request) {
        DynamicObject ticket = RemoteSupport.load(Tickets.TICKET, RemoteSupport.toLong(request.get("id")));
        if (ticket == null) {
            return Tickets.fail(String.format("礼券%s不存在", request.get("id")));
        }
        DynamicObject type = RemoteSupport.load(Tickets.TICKET_TYPE, RemoteSupport.id(ticket, "tickettypeid"));
        Set<Long> goods = new HashSet<>();
        if (type != null) {
            for (DynamicObject row : type.getDynamicObjectCollection("tictgoodsentry")) {
                if ("1".equals(row.getString("type"))) {
                    goods.add(RemoteSupport.id(row, "goods"));
                }
            }
        }
        List<JSONObject> rows = new ArrayList<>();
        if (!goods.isEmpty()) {
            QFilter filter = new QFilter("channelid", "=", RemoteSupport.toLong(request.get("branchid")));
            filter.and("itemid", "in", goods);
            for (DynamicObject content : RemoteSupport.list("ocdbd_itemsalecontent", filter)) {
                DynamicObject item = RemoteSupport.load("ocdbd_iteminfo", RemoteSupport.id(content, "itemid"));
                JSONObject row = new JSONObject();
                row.put("itemid", RemoteSupport.id(content, "itemid"));
                row.put("itemname", item == null ? "" : item.getString("name"));
                row.put("barcodeid", RemoteSupport.id(content, "barcodeid"));
                row.put("memberprice", content.getBigDecimal("memberprice"));
                row.put("retailprice", content.getBigDecimal("retailprice"));
                row.put("onlineprice", content.getBigDecimal("onlineprice"));
                rows.add(row);
            }
        }
        JSONObject data = new JSONObject();
        data.put("total", rows.size());
        data.put("rows", RemoteSupport.page(rows, request.getIntValue("pageindex"), request.getIntValue("pagesize")));
        return Tickets.ok(data);
    }

    /**
     * Makes usable the order member's tickets waiting for activation (from an online invitation,
     * not yet activated) whose invitation's activation amount the order reaches: the receivable
     * amount of its lines that are not bookings. request: possaleorderid. data: the ids activated.
     */
    public static JSONObject activateByPosSaleOrder(JSONObject request) {
        DynamicObject order = RemoteSupport.load("ocpos_saleorder", RemoteSupport.toLong(request.get("possaleorderid")));
        if (order == null) {
            return Tickets.fail(String.format("零售单%s不存在", request.get("possaleorderid")));
        }
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject line : order.getDynamicObjectCollection("goodsentryentity")) {
            if (!line.getBoolean("isbook")) {
                amount = amount.add(line.getBigDecimal("linereceivableamount"));
            }
        }
        QFilter filter = new QFilter("vipid", "=", RemoteSupport.id(order, "member"));
        filter.and("ticketstatus", "=", TicketStatusEnum.WAIT_ACTIVATE.getName());
        filter.and("olinvitateid", ">", 0L);
        filter.and("activateposorderid", "=", 0L);
        JSONArray activated = new JSONArray();
        for (DynamicObject ticket : RemoteSupport.list(Tickets.TICKET, filter)) {
            DynamicObject invitation = RemoteSupport.load(OlinvitationService.ENTITY, RemoteSupport.id(ticket, "olinvitateid"));
            if (invitation != null && amount.compareTo(invitation.getBigDecimal("activateamount")) < 0) {
                continue;
            }
            ticket.set("ticketstatus", TicketStatusEnum.SEND.getName());
            ticket.set("activateposorderid", RemoteSupport.toLong(order.getPkValue()));
            ticket.set("activateposorderno", order.getString("billno"));
            RemoteSupport.save(ticket);
            Tickets.flow(ticket, order.getPkValue(), order.getString("billno"), "ocpos_saleorder",
                    "gcm_ticketactivate", "ACTIVATE", "1");
            activated.add(ticket.getPkValue());
        }
        return Tickets.ok(activated);
    }
}
