// Replacement for the suite's ocbase UserHelper: answers a member's WeChat openId and WeChat user info from the store's WeChat user records.
package kd.occ.ocbase.business.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryWechatOpenIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryWechatUserByIdDTO;

/**
 * WeChat users, entity {@value #ENTITY}: one record per member (user, a reference to ocdbd_user)
 * and WeChat app (appid), holding the openid and the WeChat profile. Replies are
 * {"code": 0, "message": "", "data": ...}, or code 1 with a message when the member has no
 * WeChat user under the app.
 */
public class UserHelper {

    public static final String ENTITY = "ocdbd_wechatuser";

    /** data: the member's openid under the app. */
    public static JSONObject queryWechatOpenId(QueryWechatOpenIdDTO dto) {
        DynamicObject wechatUser = findWechatUser(dto.getUserId(), dto.getAppId());
        if (wechatUser == null) {
            return notFound(dto.getUserId(), dto.getAppId());
        }
        return reply(wechatUser.getString("openid"));
    }

    /** data: the member's WeChat user record under the app, field by field (references as ids). */
    public static JSONObject queryWechatUserById(QueryWechatUserByIdDTO dto) {
        DynamicObject wechatUser = findWechatUser(dto.getUserId(), dto.getAppId());
        if (wechatUser == null) {
            return notFound(dto.getUserId(), dto.getAppId());
        }
        JSONObject data = new JSONObject();
        for (IDataEntityProperty property : wechatUser.getDataEntityType().getProperties()) {
            Object value = wechatUser.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            data.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return reply(data);
    }

    private static DynamicObject findWechatUser(Long userId, String appId) {
        QFilter filter = new QFilter("user", "=", userId == null ? 0L : userId);
        filter.and(new QFilter("appid", "=", appId));
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,user,appid,openid", new QFilter[]{filter});
    }

    private static JSONObject reply(Object data) {
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("message", "");
        result.put("data", data);
        return result;
    }

    private static JSONObject notFound(Long userId, String appId) {
        JSONObject result = new JSONObject();
        result.put("code", 1);
        result.put("message", String.format("会员%s在应用%s下没有微信用户", userId, appId));
        return result;
    }
}
