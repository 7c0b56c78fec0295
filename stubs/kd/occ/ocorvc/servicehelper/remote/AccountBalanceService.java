// Replacement for the suite's ocorvc AccountBalanceService: a member's stored-value balance and point total, found by phone number on the store.
package kd.occ.ocorvc.servicehelper.remote;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.occ.ocdbd.servicehelper.remote.RemoteSupport;
import kd.occ.ocric.servicehelper.remote.PointRightsService;

/**
 * Members are found by their ocdbd_user "mobile". The stored value is kept in ocorvc_amountsaving
 * records (member, availablebalance); points are the ocric_pointsaving records of
 * {@link PointRightsService}. Replies are {"code": 0, "message": "", "dataSize": n, "data":
 * [{memberId, phone, availableBalance}]}, one entry per member found.
 */
public class AccountBalanceService {

    public static final String AMOUNT_SAVING = "ocorvc_amountsaving";

    /** members: phone numbers, each as text or as an array whose first element is the number. */
    public static JSONObject queryAmountSavingByMember(List<?> members) {
        JSONArray data = new JSONArray();
        for (Object member : members) {
            String phone = phone(member);
            for (DynamicObject user : usersOf(phone)) {
                BigDecimal balance = BigDecimal.ZERO;
                for (DynamicObject saving : RemoteSupport.list(AMOUNT_SAVING, new QFilter("member", "=", user.getPkValue()))) {
                    balance = balance.add(saving.getBigDecimal("availablebalance"));
                }
                data.add(entry(user, phone, balance));
            }
        }
        return reply(data);
    }

    /** As {@link #queryAmountSavingByMember}, the balance being the member's points of all types. */
    public static JSONObject queryPointSavingByMember(List<?> members) {
        JSONArray data = new JSONArray();
        for (Object member : members) {
            String phone = phone(member);
            for (DynamicObject user : usersOf(phone)) {
                long points = 0L;
                for (DynamicObject saving : RemoteSupport.list(PointRightsService.SAVING,
                        new QFilter("member", "=", user.getPkValue()))) {
                    points += saving.getLong("availableqty");
                }
                data.add(entry(user, phone, BigDecimal.valueOf(points)));
            }
        }
        return reply(data);
    }

    private static String phone(Object member) {
        Object phone = member instanceof Object[] ? ((Object[]) member)[0] : member;
        return phone == null ? "" : phone.toString();
    }

    private static DynamicObject[] usersOf(String phone) {
        return RemoteSupport.list("ocdbd_user", new QFilter("mobile", "=", phone));
    }

    private static JSONObject entry(DynamicObject user, String phone, BigDecimal balance) {
        JSONObject entry = new JSONObject();
        entry.put("memberId", RemoteSupport.toLong(user.getPkValue()));
        entry.put("phone", phone);
        entry.put("availableBalance", balance);
        return entry;
    }

    private static JSONObject reply(JSONArray data) {
        JSONObject reply = new JSONObject();
        reply.put("code", 0);
        reply.put("message", "");
        reply.put("dataSize", data.size());
        reply.put("data", data);
        return reply;
    }
}
