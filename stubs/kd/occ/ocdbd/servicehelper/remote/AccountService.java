// Replacement for the suite's ocdbd AccountService: the member accounts (member cards) of members, from the store.
package kd.occ.ocdbd.servicehelper.remote;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Member accounts are ocdbd_memberaccount records: member (ocdbd_user), number (the card number)
 * and whatever else the record holds.
 */
public class AccountService {

    public static final String ACCOUNT = "ocdbd_memberaccount";

    /**
     * members: one array per member, its first element the member id. data: the accounts of those
     * members, each record as JSON.
     */
    public static JSONObject queryAccountByMember(List<?> members) {
        List<Long> memberIds = new ArrayList<>();
        for (Object member : members) {
            Object id = member instanceof Object[] ? ((Object[]) member)[0] : member;
            memberIds.add(RemoteSupport.toLong(id));
        }
        JSONArray accounts = new JSONArray();
        for (DynamicObject account : RemoteSupport.list(ACCOUNT, new QFilter("member", "in", memberIds))) {
            accounts.add(RemoteSupport.toJson(account));
        }
        return RemoteSupport.ok(accounts);
    }
}
