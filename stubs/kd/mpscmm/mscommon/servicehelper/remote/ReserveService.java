// Replacement for the suite's mpscmm ReserveService: reserves a bill's delivery rows against the stock balance records (im_inv_realbalance) as reserve records (msmod_reserve_record), releases and removes them.
package kd.mpscmm.mscommon.servicehelper.remote;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.occ.ocdbd.servicehelper.remote.RemoteSupport;

/**
 * Stock balances are im_inv_realbalance records (org, warehouse, material, auxpty, baseunit,
 * invtype, lotnum, baseqty, keepertype, keeper, ownertype, owner). A reservation is a
 * msmod_reserve_record: the bill (bill_obj, bill_id, billentry_id: the delivery row), the balance
 * (bal_obj = im_inv_realbalance, bal_id) and the quantities reserved (base_qty, qty, qty2nd). What
 * a balance has available is its baseqty less the base_qty reserved on it.
 * <p>
 * A bill's delivery rows ("salesorderdelivery", at the top or under "goodsentryentity") are
 * reserved on the balances of their stock org (inventoryorgid), warehouse (erpstockid), material
 * (deliverymaterial) and, when set, stock type (deliverystocktype) and lot (deliverylotnum), in
 * the order the balances were stored, for deliverybaseunitqty (deliversaleqty in the sale unit).
 * A bill is reserved whole or not at all.
 */
public class ReserveService {

    public static final String RECORD = "msmod_reserve_record";
    public static final String BALANCE = "im_inv_realbalance";
    /** The platform's entity objects, which bal_obj and bill_obj refer to by entity name. */
    public static final String ENTITY_OBJECT = "bos_entityobject";

    /**
     * Reserves each bill. Returns the JSON text of one result per bill: {billId, reserveResultType
     * (FullSuccess or Failed), errorMsg, entryResultList: [{entryId, reserveResultType,
     * stdInvResultList: [{invInfo: {id, lotnum}, baseQty, qty}]}]}.
     */
    public static String reserveByBills(List<DynamicObject> bills) {
        JSONArray results = new JSONArray();
        for (DynamicObject bill : bills) {
            results.add(reserve(bill));
        }
        return results.toJSONString();
    }

    /** Reserves the bill's delivery rows, writing the reserve records only when all of them can be. */
    public static JSONObject reserve(DynamicObject bill) {
        JSONObject result = new JSONObject();
        result.put("billId", bill.getPkValue());
        List<DynamicObject> records = new ArrayList<>();
        JSONArray entryResults = new JSONArray();
        List<Object[]> taken = new ArrayList<>();
        for (DynamicObject row : deliveryRows(bill)) {
            BigDecimal need = row.getBigDecimal("deliverybaseunitqty");
            if (need.signum() <= 0) {
                continue;
            }
            BigDecimal ratio = row.getBigDecimal("deliversaleqty").divide(need, MathContext.DECIMAL64);
            JSONArray invResults = new JSONArray();
            BigDecimal left = need;
            for (DynamicObject balance : balancesFor(row)) {
                if (left.signum() <= 0) {
                    break;
                }
                BigDecimal available = available(balance).subtract(takenFrom(taken, balance.getPkValue()));
                if (available.signum() <= 0) {
                    continue;
                }
                BigDecimal baseQty = available.min(left);
                left = left.subtract(baseQty);
                taken.add(new Object[]{balance.getPkValue(), baseQty});
                BigDecimal qty = baseQty.multiply(ratio);

                DynamicObject record = RemoteSupport.newRecord(RECORD);
                record.set("bill_obj", bill.getDataEntityType().getName());
                record.set("bill_id", RemoteSupport.toLong(bill.getPkValue()));
                record.set("billentry_id", RemoteSupport.toLong(row.getPkValue()));
                record.set("bal_obj", BALANCE);
                record.set("bal_id", RemoteSupport.toLong(balance.getPkValue()));
                record.set("material", RemoteSupport.id(balance, "material"));
                record.set("base_qty", baseQty);
                record.set("qty", qty);
                record.set("qty2nd", BigDecimal.ZERO);
                records.add(record);

                JSONObject invInfo = new JSONObject();
                invInfo.put("id", balance.getPkValue());
                invInfo.put("lotnum", balance.getString("lotnum"));
                JSONObject invResult = new JSONObject();
                invResult.put("invInfo", invInfo);
                invResult.put("baseQty", baseQty);
                invResult.put("qty", qty);
                invResults.add(invResult);
            }
            if (left.signum() > 0) {
                result.put("reserveResultType", "Failed");
                result.put("errorMsg", String.format("预留失败：物料%s可用库存不足，还差%s。",
                        RemoteSupport.id(row, "deliverymaterial"), left.stripTrailingZeros().toPlainString()));
                result.put("entryResultList", new JSONArray());
                return result;
            }
            JSONObject entryResult = new JSONObject();
            entryResult.put("entryId", row.getPkValue());
            entryResult.put("reserveResultType", "FullSuccess");
            entryResult.put("stdInvResultList", invResults);
            entryResults.add(entryResult);
        }
        if (!records.isEmpty()) {
            entityObject(BALANCE);
            entityObject(bill.getDataEntityType().getName());
            RemoteSupport.save(records.toArray(new DynamicObject[0]));
        }
        result.put("reserveResultType", "FullSuccess");
        result.put("errorMsg", "");
        result.put("entryResultList", entryResults);
        return result;
    }

    /** Removes the bill's reserve records, of the given delivery rows only when entryIds is not null. */
    public static Object reserveRemove(Object billId, Collection<?> entryIds) {
        QFilter filter = new QFilter("bill_id", "=", RemoteSupport.toLong(billId));
        if (entryIds != null) {
            filter.and("billentry_id", "in", entryIds);
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject record : RemoteSupport.list(RECORD, filter)) {
            ids.add(record.getPkValue());
        }
        DeleteServiceHelper.delete(RECORD, ids.toArray());
        return null;
    }

    /**
     * Releases quantities of reserve records: each param {reserve_record, base_qty, qty, qty2nd,
     * release_type} takes the quantities (their size) off the record, which goes when nothing is
     * left. An unknown record or more than is reserved fails, releasing nothing.
     */
    public static Object reserveReleaseBatch(List<Map<String, Object>> params) {
        List<DynamicObject> records = new ArrayList<>();
        for (Map<String, Object> param : params) {
            DynamicObject record = RemoteSupport.load(RECORD, RemoteSupport.toLong(param.get("reserve_record")));
            if (record == null) {
                throw new KDBizException(String.format("预留记录%s不存在。", param.get("reserve_record")));
            }
            BigDecimal baseQty = RemoteSupport.toDecimal(param.get("base_qty")).abs();
            if (baseQty.compareTo(record.getBigDecimal("base_qty")) > 0) {
                throw new KDBizException(String.format("预留记录%s的预留数量%s小于释放数量%s。", record.getPkValue(),
                        record.getBigDecimal("base_qty").stripTrailingZeros().toPlainString(),
                        baseQty.stripTrailingZeros().toPlainString()));
            }
            record.set("base_qty", record.getBigDecimal("base_qty").subtract(baseQty));
            record.set("qty", record.getBigDecimal("qty").subtract(RemoteSupport.toDecimal(param.get("qty")).abs()));
            record.set("qty2nd", record.getBigDecimal("qty2nd").subtract(RemoteSupport.toDecimal(param.get("qty2nd")).abs()));
            records.add(record);
        }
        for (DynamicObject record : records) {
            if (record.getBigDecimal("base_qty").signum() <= 0) {
                DeleteServiceHelper.delete(RECORD, new Object[]{record.getPkValue()});
            } else {
                RemoteSupport.save(record);
            }
        }
        return null;
    }

    /** The balance's base quantity reserved by reserve records. */
    public static BigDecimal reserved(Object balanceId) {
        BigDecimal reserved = BigDecimal.ZERO;
        for (DynamicObject record : RemoteSupport.list(RECORD, new QFilter("bal_id", "=", RemoteSupport.toLong(balanceId)))) {
            reserved = reserved.add(record.getBigDecimal("base_qty"));
        }
        return reserved;
    }

    /** The balance's base quantity less what is reserved on it. */
    public static BigDecimal available(DynamicObject balance) {
        return balance.getBigDecimal("baseqty").subtract(reserved(balance.getPkValue()));
    }

    private static List<DynamicObject> deliveryRows(DynamicObject bill) {
        List<DynamicObject> rows = new ArrayList<>(bill.getDynamicObjectCollection("salesorderdelivery"));
        if (rows.isEmpty()) {
            for (DynamicObject line : bill.getDynamicObjectCollection("goodsentryentity")) {
                rows.addAll(line.getDynamicObjectCollection("salesorderdelivery"));
            }
        }
        return rows;
    }

    private static DynamicObject[] balancesFor(DynamicObject row) {
        QFilter filter = new QFilter("org", "=", RemoteSupport.id(row, "inventoryorgid"));
        filter.and("warehouse", "=", RemoteSupport.id(row, "erpstockid"));
        filter.and("material", "=", RemoteSupport.id(row, "deliverymaterial"));
        long invType = RemoteSupport.id(row, "deliverystocktype");
        if (invType != 0L) {
            filter.and("invtype", "=", invType);
        }
        String lot = row.getString("deliverylotnum");
        if (!lot.isEmpty()) {
            filter.and("lotnum", "=", lot);
        }
        return RemoteSupport.list(BALANCE, filter);
    }

    private static BigDecimal takenFrom(List<Object[]> taken, Object balanceId) {
        BigDecimal qty = BigDecimal.ZERO;
        for (Object[] item : taken) {
            if (item[0].equals(balanceId)) {
                qty = qty.add((BigDecimal) item[1]);
            }
        }
        return qty;
    }

    /** Keeps the entity object that bal_obj / bill_obj name, so "bal_obj.id" reads the entity name. */
    private static void entityObject(String entity) {
        if (DataStore.raw(ENTITY_OBJECT, entity) == null) {
            DynamicObject object = RemoteSupport.newRecord(ENTITY_OBJECT);
            object.set("id", entity);
            object.set("number", entity);
            RemoteSupport.save(object);
        }
    }
}
