// Replacement for the suite's ococic SharedInventoryService: reserves and frees the shared stock of a sale order (through the reserve records), and matches warehouses through the program's own helper.
package kd.occ.ococic.servicehelper.remote;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.servicehelper.remote.ReserveService;
import kd.occ.ocpos.business.inventory.query.QueryInventoryHelper;

/**
 * The shared stock of an order is reserved on the stock balances as {@link ReserveService} does,
 * the order whole or not at all. Warehouse matching is the program's own
 * QueryInventoryHelper.matchDistributionWarehouse.
 */
public class SharedInventoryService {

    public static List<JSONObject> matchDistributionWarehouse(List<JSONObject> params) {
        return QueryInventoryHelper.matchDistributionWarehouse(params);
    }

    /**
     * Reserves the order's delivery rows. Returns what failed: nothing when the order is reserved,
     * else one entry {billid, errormsg}.
     */
    public static List<JSONObject> reserve(DynamicObject bill) {
        JSONObject result = ReserveService.reserve(bill);
        List<JSONObject> failures = new ArrayList<>();
        if (!"FullSuccess".equals(result.getString("reserveResultType"))) {
            JSONObject failure = new JSONObject();
            failure.put("billid", bill.getPkValue());
            failure.put("errormsg", result.getString("errorMsg"));
            failures.add(failure);
        }
        return failures;
    }

    /** Frees all that is reserved for the order. */
    public static void reserveRemove(Long billId) {
        ReserveService.reserveRemove(billId, null);
    }
}
