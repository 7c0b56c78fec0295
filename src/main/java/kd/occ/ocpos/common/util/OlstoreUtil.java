/*
 * Supplies the online store's item field mapping as JSON. It also finds the system user who acts
 * for a store, going from the store's default saler parameter to that channel user's system user.
 */
package kd.occ.ocpos.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the online store.
 */
public class OlstoreUtil {

    /**
     * The extra item fields the item detail and list services are asked for, as a JSON object of
     * field path to the key it comes back under (units, aux property, material, short title and
     * barcode of the item).
     */
    public static String buildItemParamAppendStr() {
        // LinkedHashMap keeps the fields in the order they are put in.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("itemid.baseunit", "baseunitid");
        fields.put("barcodeid.unit", "unitid");
        fields.put("barcodeid.auxpty", "auxptyid");
        fields.put("barcodeid.materiel", "materielid");
        fields.put("itemid.retailunit", "retailunit");
        fields.put("itemid.shorttitle", "shorttitle");
        fields.put("barcodeid.id", "barcodeid");
        return JSON.toJSONString(fields);
    }

    /**
     * The system user acting for an online store: the user of the store's default online saler (a
     * channel user, system parameter of the org and store); 0 when there is none.
     */
    public static long getOperatorSysUserByCustomerId(long orgId, long customerId) {
        long salerId = SystemParamUtil.getOnlineStoreDefaultSaler(orgId, customerId);
        // An unset saler returns before any query is made.
        if (salerId == 0L) {
            return 0L;
        }
        // Only sysuser is queried. getLong below turns a missing row into 0, as DynamicObjectUtil
        // does for a null record.
        DynamicObject channelUser = QueryServiceHelper.queryOne("ocdbd_channeluser", "sysuser",
                new QFilter("id", "=", salerId).toArray());
        return DynamicObjectUtil.getLong(channelUser, "sysuser");
    }
}
