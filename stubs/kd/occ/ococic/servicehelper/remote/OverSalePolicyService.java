// Replacement for the suite's ococic OverSalePolicyService: over-sale policies (ococic_oversalepolicy) matched for an item and occupied or released by bill lines (ococic_oversaleoccupy), on the store.
package kd.occ.ococic.servicehelper.remote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.occ.ocdbd.servicehelper.remote.RemoteSupport;

/**
 * An over-sale policy (负卖政策) is an ococic_oversalepolicy record (number, status, enable) whose
 * "entryentity" rows each allow selling qty (base unit) of an item (item) from a stock org
 * (stockorg), warehouse (warehouse) and distribution mode (distributionmode) ahead of stock
 * expected on exparrdate, of a stock type (invtype). Bill lines occupy that quantity as
 * ococic_oversaleoccupy records (billentityid, billid, billentryid, billno, policyid,
 * policyentryid, itemid, materialid, qty, baseqty); what a row can still oversell is its qty less
 * the occupied baseqty.
 */
public class OverSalePolicyService {

    public static final String POLICY = "ococic_oversalepolicy";
    public static final String OCCUPY = "ococic_oversaleoccupy";

    /**
     * One reply per audited, enabled policy row fitting a request's itemId and, when given (not 0),
     * stockOrgId, stockId and distributionModeId: {id, entryid, itemid, stockorgid, stockid,
     * distributionModeId, invtypeid, exparrdate, canoversaleqty, unitid, unitqty, baseunitid,
     * baseunitqty, customerKey, status}. status "1" when it covers the request's baseUnitQty by its
     * deliveryDate (no date: any), "0" otherwise; "1" replies come first.
     */
    public static List<JSONObject> matchOverSalePolicy(List<JSONObject> params) {
        List<JSONObject> matched = new ArrayList<>();
        List<JSONObject> others = new ArrayList<>();
        QFilter filter = new QFilter("status", "=", "C").and("enable", "=", "1");
        DynamicObject[] policies = RemoteSupport.list(POLICY, filter);
        for (JSONObject param : params) {
            BigDecimal need = RemoteSupport.toDecimal(param.get("baseUnitQty"));
            Date deliveryDate = param.get("deliveryDate") == null ? null : DynamicObject.toDate(param.get("deliveryDate"));
            for (DynamicObject policy : policies) {
                for (DynamicObject row : policy.getDynamicObjectCollection("entryentity")) {
                    if (!fits(row, "item", param.get("itemId")) || !fits(row, "stockorg", param.get("stockOrgId"))
                            || !fits(row, "warehouse", param.get("stockId"))
                            || !fits(row, "distributionmode", param.get("distributionModeId"))) {
                        continue;
                    }
                    BigDecimal canOverSale = canOverSale(row);
                    Date arrival = row.getDate("exparrdate");
                    boolean covers = canOverSale.compareTo(need) >= 0
                            && (deliveryDate == null || arrival == null || !arrival.after(deliveryDate));
                    JSONObject reply = new JSONObject();
                    reply.put("id", policy.getPkValue());
                    reply.put("entryid", row.getPkValue());
                    reply.put("itemid", RemoteSupport.id(row, "item"));
                    reply.put("stockorgid", RemoteSupport.id(row, "stockorg"));
                    reply.put("stockid", RemoteSupport.id(row, "warehouse"));
                    reply.put("distributionModeId", RemoteSupport.id(row, "distributionmode"));
                    reply.put("invtypeid", RemoteSupport.id(row, "invtype"));
                    reply.put("exparrdate", arrival);
                    reply.put("canoversaleqty", canOverSale);
                    reply.put("unitid", param.get("unitId"));
                    reply.put("unitqty", param.get("unitQty"));
                    reply.put("baseunitid", param.get("baseUnitID"));
                    reply.put("baseunitqty", param.get("baseUnitQty"));
                    reply.put("customerKey", param.get("customerKey"));
                    reply.put("status", covers ? "1" : "0");
                    (covers ? matched : others).add(reply);
                }
            }
        }
        matched.addAll(others);
        return matched;
    }

    /**
     * Occupies policy rows for bill lines (billentityid, billid, billentryid, billno, policyid,
     * policyentryid, itemid, materialid, qty, baseqty, customerKey); a line's earlier occupation
     * is replaced. Returns what failed, {customerKey, billentryid, errormsg} per line, and then
     * occupies nothing; an empty list when all are occupied.
     */
    public static List<JSONObject> occupancyOverSalePolicy(List<JSONObject> params) {
        List<JSONObject> failures = new ArrayList<>();
        List<DynamicObject> occupations = new ArrayList<>();
        for (JSONObject param : params) {
            DynamicObject row = policyRow(RemoteSupport.toLong(param.get("policyid")), RemoteSupport.toLong(param.get("policyentryid")));
            BigDecimal baseQty = RemoteSupport.toDecimal(param.get("baseqty"));
            String error = null;
            if (row == null) {
                error = String.format("负卖政策%s不存在。", param.get("policyid"));
            } else {
                BigDecimal free = canOverSale(row).add(occupiedBy(param));
                for (DynamicObject occupation : occupations) {
                    if (RemoteSupport.toLong(occupation.get("policyentryid")) == RemoteSupport.toLong(row.getPkValue())) {
                        free = free.subtract(occupation.getBigDecimal("baseqty"));
                    }
                }
                if (free.compareTo(baseQty) < 0) {
                    error = String.format("负卖政策可负卖数量%s不足%s。", free.stripTrailingZeros().toPlainString(),
                            baseQty.stripTrailingZeros().toPlainString());
                }
            }
            if (error != null) {
                JSONObject failure = new JSONObject();
                failure.put("customerKey", param.get("customerKey"));
                failure.put("billentryid", param.get("billentryid"));
                failure.put("errormsg", error);
                failures.add(failure);
                continue;
            }
            DynamicObject occupation = RemoteSupport.newRecord(OCCUPY);
            for (String field : new String[]{"billentityid", "billno"}) {
                occupation.set(field, param.getString(field));
            }
            for (String field : new String[]{"billid", "billentryid", "policyid", "policyentryid", "itemid", "materialid"}) {
                occupation.set(field, RemoteSupport.toLong(param.get(field)));
            }
            occupation.set("qty", RemoteSupport.toDecimal(param.get("qty")));
            occupation.set("baseqty", baseQty);
            occupations.add(occupation);
        }
        if (failures.isEmpty()) {
            for (JSONObject param : params) {
                delete(occupationsOf(param.getString("billentityid"), RemoteSupport.toLong(param.get("billid")),
                        RemoteSupport.toLong(param.get("billentryid"))));
            }
            RemoteSupport.save(occupations.toArray(new DynamicObject[0]));
        }
        return failures;
    }

    /** Releases the occupations of the bill lines: bill id to its line ids. */
    public static void releaseOverSalePolicy(String billEntity, Map<?, ?> billEntries) {
        for (Map.Entry<?, ?> bill : billEntries.entrySet()) {
            for (Object entryId : (Collection<?>) bill.getValue()) {
                delete(occupationsOf(billEntity, RemoteSupport.toLong(bill.getKey()), RemoteSupport.toLong(entryId)));
            }
        }
    }

    private static boolean fits(DynamicObject row, String field, Object wanted) {
        long id = RemoteSupport.toLong(wanted);
        return id == 0L || RemoteSupport.id(row, field) == id;
    }

    private static BigDecimal canOverSale(DynamicObject row) {
        BigDecimal occupied = BigDecimal.ZERO;
        for (DynamicObject occupation : RemoteSupport.list(OCCUPY, new QFilter("policyentryid", "=", row.getPkValue()))) {
            occupied = occupied.add(occupation.getBigDecimal("baseqty"));
        }
        return row.getBigDecimal("qty").subtract(occupied);
    }

    private static DynamicObject policyRow(long policyId, long entryId) {
        DynamicObject policy = RemoteSupport.load(POLICY, policyId);
        if (policy == null) {
            return null;
        }
        for (DynamicObject row : policy.getDynamicObjectCollection("entryentity")) {
            if (RemoteSupport.toLong(row.getPkValue()) == entryId) {
                return row;
            }
        }
        return null;
    }

    /** The base quantity the line already occupies (given back when it occupies again). */
    private static BigDecimal occupiedBy(JSONObject param) {
        BigDecimal qty = BigDecimal.ZERO;
        for (DynamicObject occupation : occupationsOf(param.getString("billentityid"), RemoteSupport.toLong(param.get("billid")),
                RemoteSupport.toLong(param.get("billentryid")))) {
            if (RemoteSupport.toLong(occupation.get("policyentryid")) == RemoteSupport.toLong(param.get("policyentryid"))) {
                qty = qty.add(occupation.getBigDecimal("baseqty"));
            }
        }
        return qty;
    }

    private static DynamicObject[] occupationsOf(String billEntity, long billId, long entryId) {
        return RemoteSupport.list(OCCUPY, new QFilter("billentityid", "=", billEntity).and("billid", "=", billId)
                .and("billentryid", "=", entryId));
    }

    private static void delete(DynamicObject[] occupations) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject occupation : occupations) {
            ids.add(occupation.getPkValue());
        }
        DeleteServiceHelper.delete(OCCUPY, ids.toArray());
    }
}
