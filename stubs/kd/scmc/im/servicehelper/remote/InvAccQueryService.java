// Replacement for the suite's scmc InvAccQueryService: the stock balance rows (im_inv_realbalance) of given orgs, warehouses and materials, with what is available after reservations.
package kd.scmc.im.servicehelper.remote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.servicehelper.remote.ReserveService;
import kd.occ.ocdbd.servicehelper.remote.RemoteSupport;

/**
 * Stock balances and reservations as {@link ReserveService} keeps them.
 */
public class InvAccQueryService {

    /** The balance fields a filter section names, and the row keys answered. */
    private static final String[] KEYS = {"org", "warehouse", "material", "auxpty", "baseunit", "invtype"};

    /**
     * params: {"data": {section: {"id": ids}}} with sections org, warehouse, material (and, when
     * given, auxpty, baseunit, invtype); a balance passes when its field holds one of each given
     * section's ids. One row per balance: org, warehouse, material, auxpty, baseunit, invtype
     * (ids), baseqty, reservoeqty (reserved), avbbaseqty (baseqty less reserved), keepertype,
     * keeper, ownertype, owner.
     */
    public static List<Map<String, Object>> invAccQueryExtForInner(Map<String, Object> params) {
        Map<?, ?> data = (Map<?, ?>) params.get("data");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject balance : RemoteSupport.list(ReserveService.BALANCE)) {
            if (!passes(balance, data)) {
                continue;
            }
            Map<String, Object> row = new HashMap<>();
            for (String key : KEYS) {
                row.put(key, RemoteSupport.id(balance, key));
            }
            BigDecimal reserved = ReserveService.reserved(balance.getPkValue());
            row.put("baseqty", balance.getBigDecimal("baseqty"));
            row.put("reservoeqty", reserved);
            row.put("avbbaseqty", balance.getBigDecimal("baseqty").subtract(reserved));
            row.put("keepertype", balance.getString("keepertype"));
            row.put("keeper", RemoteSupport.id(balance, "keeper"));
            row.put("ownertype", balance.getString("ownertype"));
            row.put("owner", RemoteSupport.id(balance, "owner"));
            rows.add(row);
        }
        return rows;
    }

    private static boolean passes(DynamicObject balance, Map<?, ?> data) {
        for (String key : KEYS) {
            Object section = data.get(key);
            if (section == null) {
                continue;
            }
            Collection<?> ids = (Collection<?>) ((Map<?, ?>) section).get("id");
            long value = RemoteSupport.id(balance, key);
            boolean found = false;
            for (Object id : ids) {
                if (RemoteSupport.toLong(id) == value) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
