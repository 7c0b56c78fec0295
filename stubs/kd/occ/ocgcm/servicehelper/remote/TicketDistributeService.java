// Replacement for the suite's ocgcm TicketDistributeService: ticket distribution schemes (ocgcm_ticketsdistribute) a member receives tickets from in a store, on the store.
package kd.occ.ocgcm.servicehelper.remote;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocdbd.servicehelper.remote.RemoteSupport;

/**
 * A distribution scheme is an ocgcm_ticketsdistribute record: number, name, schemecategory,
 * status, enable, audittime, starttime, endtime, tickettypeid and qty (the tickets one member
 * receives) and the stores it runs in ("branchentry": branch; none: every store). A member
 * receives a scheme's tickets once: usable tickets (P) carrying the scheme (ticketsdistributeid).
 * Replies as {@link Tickets}; a scheme in a reply is its record as JSON with "received".
 */
public class TicketDistributeService {

    public static final String ENTITY = "ocgcm_ticketsdistribute";

    /**
     * request: vipid, branchId, schemecategory, orderby, pageindex (from 0), pagesize. data:
     * {total, rows}, the schemes of the category running now in the store.
     */
    public static JSONObject queryListFromOnLineStore(JSONObject request) {
        long memberId = RemoteSupport.toLong(request.get("vipid"));
        long branchId = RemoteSupport.toLong(request.get("branchId"));
        QFilter filter = new QFilter("status", "=", "C").and("enable", "=", "1");
        if (request.getString("schemecategory") != null) {
            filter.and("schemecategory", "=", request.getString("schemecategory"));
        }
        List<JSONObject> rows = new ArrayList<>();
        for (DynamicObject scheme : RemoteSupport.list(ENTITY, request.getString("orderby"), filter)) {
            if (running(scheme, branchId)) {
                rows.add(toJson(scheme, memberId));
            }
        }
        JSONObject data = new JSONObject();
        data.put("total", rows.size());
        data.put("rows", RemoteSupport.page(rows, request.getIntValue("pageindex"), request.getIntValue("pagesize")));
        return Tickets.ok(data);
    }

    /** request: vipid, id. data: the scheme. */
    public static JSONObject queryDetailFromOnLineStore(JSONObject request) {
        DynamicObject scheme = RemoteSupport.load(ENTITY, RemoteSupport.toLong(request.get("id")));
        if (scheme == null) {
            return Tickets.fail(String.format("领券活动%s不存在", request.get("id")));
        }
        return Tickets.ok(toJson(scheme, RemoteSupport.toLong(request.get("vipid"))));
    }

    /**
     * The member receives the scheme's tickets in the store. request: vipid, ticketdistributeid,
     * branchId. data: the tickets; fails for an unknown member or scheme, a scheme not running in
     * the store, or a member who received it already.
     */
    public static JSONObject distribute(JSONObject request) {
        long memberId = RemoteSupport.toLong(request.get("vipid"));
        long branchId = RemoteSupport.toLong(request.get("branchId"));
        DynamicObject scheme = RemoteSupport.load(ENTITY, RemoteSupport.toLong(request.get("ticketdistributeid")));
        if (scheme == null) {
            return Tickets.fail(String.format("领券活动%s不存在", request.get("ticketdistributeid")));
        }
        if (RemoteSupport.load("ocdbd_user", memberId) == null) {
            return Tickets.fail(String.format("会员%s不存在", request.get("vipid")));
        }
        if (!"C".equals(scheme.getString("status")) || !scheme.getBoolean("enable") || !running(scheme, branchId)) {
            return Tickets.fail(String.format("领券活动%s不在本店进行", scheme.getString("name")));
        }
        if (received(scheme, memberId)) {
            return Tickets.fail(String.format("会员已领取过领券活动%s的礼券", scheme.getString("name")));
        }
        Map<String, Object> spec = new HashMap<>();
        spec.put("tickettypeid", RemoteSupport.id(scheme, "tickettypeid"));
        spec.put("qty", scheme.getInt("qty"));
        spec.put("ticketstatus", TicketStatusEnum.SEND.getName());
        spec.put("vipid", memberId);
        spec.put("ticketsdistributeid", scheme.getPkValue());
        spec.put("publishbranchid", branchId);
        List<DynamicObject> tickets = Tickets.make(spec);
        if (tickets == null) {
            return Tickets.fail(String.format("礼券类型%s不存在", spec.get("tickettypeid")));
        }
        for (DynamicObject ticket : tickets) {
            Tickets.flow(ticket, scheme.getPkValue(), scheme.getString("number"), ENTITY, ENTITY, "DISTRIBUTE", "1");
        }
        return Tickets.ok(Tickets.toJson(tickets));
    }

    private static boolean running(DynamicObject scheme, long branchId) {
        Date now = TimeServiceHelper.now();
        Date start = scheme.getDate("starttime");
        Date end = scheme.getDate("endtime");
        return !(start != null && now.before(start) || end != null && now.after(end))
                && RemoteSupport.emptyOrHolds(scheme.getDynamicObjectCollection("branchentry"), "branch", branchId);
    }

    private static boolean received(DynamicObject scheme, long memberId) {
        return RemoteSupport.list(Tickets.TICKET, new QFilter("ticketsdistributeid", "=", scheme.getPkValue())
                .and("vipid", "=", memberId)).length > 0;
    }

    private static JSONObject toJson(DynamicObject scheme, long memberId) {
        JSONObject json = RemoteSupport.toJson(scheme);
        json.put("received", received(scheme, memberId));
        return json;
    }
}
