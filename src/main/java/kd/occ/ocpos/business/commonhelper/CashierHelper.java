/*
 * Decides whether the logged-in user's cashier role grants a given authority as operable, using
 * the role stored on that user's ocdbd_cuser record and the authority items PayUtil returns for
 * it.
 */
package kd.occ.ocpos.business.commonhelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.util.PayUtil;

public class CashierHelper {
    public static boolean checkCashierAuth(long authId) {

        //读取当前登录人的角色
        QFilter filter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId());
        DynamicObject user = QueryServiceHelper.queryOne("ocdbd_cuser", "cashier", filter.toArray());
        // A missing cuser record, or a role with no authority items, means no permission.
        if (user == null) {
            return false;
        }
        long cashierRoleId = user.getLong("cashier");
        DynamicObjectCollection authItemData = PayUtil.getAuthItemData(cashierRoleId);
        if (CollectionUtils.isEmpty(authItemData)) {
            return false;
        }

        //查找是否包含authId并是否可操作
        return authItemData.stream().anyMatch(x ->
                DynamicObjectUtils.getPkValue(x, "authority") == authId && DynamicObjectUtils.getBoolean(x, "isoperate"));
    }
}
