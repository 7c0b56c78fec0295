// Replacement for the suite's ocric PointRightsService: a member's point savings per point type and their detail rows, kept on the store.
package kd.occ.ocric.servicehelper.remote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocdbd.servicehelper.remote.RemoteSupport;

/**
 * A member's points are ocric_pointsaving records, one per member (ocdbd_user) and point type
 * (pointtype, ocdbd_mpointtype), holding availableqty; every change is an ocric_pointdetail row:
 * member, pointtype, biztype (ocdbd_mpointbiztype), qty (negative for a decrease),
 * transactiontime, srcbillid, srcno, srcbillentityid, orgid, channelid, comment, requestuuid.
 * Replies are {"code": "0", "success": true, "message": "", "data": ...}, or code "1" and success
 * false with a message (callers read either key).
 */
public class PointRightsService {

    public static final String SAVING = "ocric_pointsaving";
    public static final String DETAIL = "ocric_pointdetail";
    public static final String POINT_TYPE = "ocdbd_mpointtype";

    /**
     * condition: memberId, pointTypeIdList (none or empty: every type). data: the member's savings,
     * [{pointTypeId, pointTypeName, availableQty, availableBalance}].
     */
    public static JSONObject queryPointSavingByMemberId(JSONObject condition) {
        long memberId = RemoteSupport.toLong(condition.get("memberId"));
        if (RemoteSupport.load("ocdbd_user", memberId) == null) {
            return fail(String.format("会员%s不存在", condition.get("memberId")));
        }
        return ok(savingsOf(memberId, typeIds(condition.get("pointTypeIdList"))));
    }

    /**
     * condition: memberIdList, pointTypeIdList. data: {memberId (text): the member's savings as
     * {@link #queryPointSavingByMemberId} gives them}.
     */
    public static JSONObject queryPointSavingByMemberIdList(JSONObject condition) {
        List<Long> typeIds = typeIds(condition.get("pointTypeIdList"));
        JSONObject data = new JSONObject();
        for (Object memberId : (Collection<?>) condition.get("memberIdList")) {
            long id = RemoteSupport.toLong(memberId);
            data.put(String.valueOf(id), savingsOf(id, typeIds));
        }
        return ok(data);
    }

    /**
     * condition: memberId, pageIndex (from 0), pageSize, pointTypeIdList. data: one page of the
     * member's detail rows, latest first; "total" counts them all.
     */
    public static JSONObject queryPointDetailByMemberId(JSONObject condition) {
        long memberId = RemoteSupport.toLong(condition.get("memberId"));
        List<Long> typeIds = typeIds(condition.get("pointTypeIdList"));
        QFilter filter = new QFilter("member", "=", memberId);
        if (!typeIds.isEmpty()) {
            filter.and("pointtype", "in", typeIds);
        }
        List<JSONObject> rows = new ArrayList<>();
        for (DynamicObject detail : RemoteSupport.list(DETAIL, "transactiontime desc", filter)) {
            rows.add(RemoteSupport.toJson(detail));
        }
        JSONObject reply = ok(RemoteSupport.page(rows, condition.getIntValue("pageIndex"), condition.getIntValue("pageSize")));
        reply.put("total", rows.size());
        return reply;
    }

    /** Adds the points of pointMap (point type id: quantity) to the member; see {@link #change}. */
    public static JSONObject increaseAvailablePoint(JSONObject request) {
        return changeByRequest(request, 1);
    }

    /** Takes the points of pointMap from the member; fails, taking nothing, when any type has too few. */
    public static JSONObject decreaseAvailablePoint(JSONObject request) {
        return changeByRequest(request, -1);
    }

    private static JSONObject changeByRequest(JSONObject request, int sign) {
        long memberId = RemoteSupport.toLong(request.get("memberId"));
        if (RemoteSupport.load("ocdbd_user", memberId) == null) {
            return fail(String.format("会员%s不存在", request.get("memberId")));
        }
        Map<?, ?> pointMap = (Map<?, ?>) request.get("pointMap");
        if (sign < 0) {
            for (Map.Entry<?, ?> point : pointMap.entrySet()) {
                long typeId = RemoteSupport.toLong(point.getKey());
                long qty = RemoteSupport.toLong(point.getValue());
                if (available(memberId, typeId) < qty) {
                    return fail(String.format("会员%s积分类型%s的可用积分不足%s", memberId, typeId, qty));
                }
            }
        }
        Date time = request.get("transactionTime") == null ? TimeServiceHelper.now()
                : DynamicObject.toDate(request.get("transactionTime"));
        for (Map.Entry<?, ?> point : pointMap.entrySet()) {
            long qty = RemoteSupport.toLong(point.getValue()) * sign;
            change(memberId, RemoteSupport.toLong(point.getKey()), RemoteSupport.toLong(request.get("pointBizTypeId")),
                    qty, time, request);
        }
        return ok(null);
    }

    /**
     * Changes the member's saving of the point type by qty and writes the detail row; the source
     * fields (srcBillId, srcNo, srcBillEntityId, orgId, channelId, comment, requestUuid) are taken
     * from source when it has them.
     */
    public static void change(long memberId, long pointTypeId, long bizTypeId, long qty, Date time, JSONObject source) {
        DynamicObject[] savings = RemoteSupport.list(SAVING,
                new QFilter("member", "=", memberId).and("pointtype", "=", pointTypeId));
        DynamicObject saving;
        if (savings.length == 0) {
            saving = RemoteSupport.newRecord(SAVING);
            saving.set("member", memberId);
            saving.set("pointtype", pointTypeId);
        } else {
            saving = savings[0];
        }
        saving.set("availableqty", saving.getLong("availableqty") + qty);
        RemoteSupport.save(saving);

        DynamicObject detail = RemoteSupport.newRecord(DETAIL);
        detail.set("member", memberId);
        detail.set("pointtype", pointTypeId);
        detail.set("biztype", bizTypeId);
        detail.set("qty", qty);
        detail.set("transactiontime", time);
        detail.set("srcbillid", RemoteSupport.toLong(source.get("srcBillId")));
        detail.set("srcno", source.getString("srcNo"));
        detail.set("srcbillentityid", source.getString("srcBillEntityId"));
        detail.set("orgid", RemoteSupport.toLong(source.get("orgId")));
        detail.set("channelid", RemoteSupport.toLong(source.get("channelId")));
        detail.set("comment", source.getString("comment"));
        detail.set("requestuuid", source.getString("requestUuid"));
        RemoteSupport.save(detail);
    }

    /** The member's available points of the type. */
    public static long available(long memberId, long pointTypeId) {
        long qty = 0L;
        for (DynamicObject saving : RemoteSupport.list(SAVING,
                new QFilter("member", "=", memberId).and("pointtype", "=", pointTypeId))) {
            qty += saving.getLong("availableqty");
        }
        return qty;
    }

    private static JSONArray savingsOf(long memberId, List<Long> typeIds) {
        QFilter filter = new QFilter("member", "=", memberId);
        if (!typeIds.isEmpty()) {
            filter.and("pointtype", "in", typeIds);
        }
        JSONArray rows = new JSONArray();
        for (DynamicObject saving : RemoteSupport.list(SAVING, filter)) {
            long typeId = RemoteSupport.id(saving, "pointtype");
            DynamicObject type = RemoteSupport.load(POINT_TYPE, typeId);
            JSONObject row = new JSONObject();
            row.put("pointTypeId", typeId);
            row.put("pointTypeName", type == null ? "" : type.getString("name"));
            row.put("availableQty", saving.getLong("availableqty"));
            row.put("availableBalance", BigDecimal.valueOf(saving.getLong("availableqty")));
            rows.add(row);
        }
        return rows;
    }

    private static List<Long> typeIds(Object list) {
        List<Long> ids = new ArrayList<>();
        if (list instanceof Collection) {
            for (Object id : (Collection<?>) list) {
                ids.add(RemoteSupport.toLong(id));
            }
        } else if (list instanceof Object[]) {
            for (Object id : (Object[]) list) {
                ids.add(RemoteSupport.toLong(id));
            }
        }
        return ids;
    }

    private static JSONObject ok(Object data) {
        JSONObject reply = new JSONObject();
        reply.put("code", "0");
        reply.put("success", Boolean.TRUE);
        reply.put("message", "");
        reply.put("data", data);
        return reply;
    }

    private static JSONObject fail(String message) {
        JSONObject reply = new JSONObject();
        reply.put("code", "1");
        reply.put("success", Boolean.FALSE);
        reply.put("message", message);
        return reply;
    }
}
