/*
 * Releases stock reservations held by source sales orders when a red-rush, return or change order
 * is processed. release walks the order's goods entries and their delivery rows and collects, for
 * each reserved row, its original entry id, source delivery id, inventory id and negated
 * quantities into an in-memory dataset. It then opens a new transaction, matches those rows
 * against msmod_reserve_record and sends one remove request per match to the mpscmm
 * ReserveService. On success, updateSrcData joins the same rows with the source delivery rows and
 * writes new reserve flags and quantities to t_ocpos_saleorderdr. The caller gets a map with
 * releaseResult and errorMsg, or null when nothing applies.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 预留业务工具类（调用 mpscmm 预留服务）
 */
public class ReserveServiceHelper {
    public static final String ACTION_SRC_RELEASE = "srcRelease";
    private static final Log LOG = LogFactory.getLog(ReserveServiceHelper.class);

    /**
     * 业务类型为红冲、退货或变更时，释放源单交期行的预留
     */
    public static Map<String, Object> release(DynamicObject dataEntity) {
        // Any business type other than red-rush, return or change makes the method return null
        // without touching data.
        String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");

        boolean isRedRush = StringUtils.equals(bizType, BizTypeEnum.REDRUSH.getValue());
        boolean isReturn = StringUtils.equals(bizType, BizTypeEnum.SALERETURN.getValue());
        boolean isChange = StringUtils.equals(bizType, BizTypeEnum.CHANGE.getValue());
        if (!isRedRush && !isReturn && !isChange) {
            return null;
        }

        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return null;
        }

        // originalEntryIds is a set, so repeated original entries are sent once to the record
        // query, while srcDeliveryIds and invIds are lists that keep one element per collected row
        // and may repeat values.
        Set<Long> originalEntryIds = new HashSet<>(entryEntities.size());
        List<Long> srcDeliveryIds = new ArrayList<>();
        List<Long> invIds = new ArrayList<>();
        DataSetBuilder builder = buildSrcReserveDataSet();

        for (DynamicObject entryEntity : entryEntities) {
            long srcBillId = DynamicObjectUtils.getLong(entryEntity, "entrysrcbillid");
            // Entries with no source bill (id zero or negative) have nothing to release and are
            // skipped.
            if (srcBillId <= 0) {
                continue;
            }

            // 业务类型为变更，且变更选项不为 0 时，不进行预留释放
            if (isChange && !StringUtils.equals(DynamicObjectUtils.getString(entryEntity, "saleoption"), "0")) {
                continue;
            }

            DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
            if (CollectionUtils.isEmpty(deliveryEntities)) {
                continue;
            }
            for (DynamicObject deliveryEntity : deliveryEntities) {
                long srcDeliveryId = DynamicObjectUtils.getLong(deliveryEntity, "srcdeliveryentryid");
                boolean isSrcReserve = DynamicObjectUtils.getBoolean(deliveryEntity, "deliveryisreserve");

                long originalEntryId = DynamicObjectUtils.getLong(deliveryEntity, "originalentryid");

                // 交期行存在源单交期、原始分录且启用预留时，需要释放预留
                if (srcDeliveryId > 0 && isSrcReserve && originalEntryId > 0) {
                    long invId = DynamicObjectUtils.getLong(deliveryEntity, "invid");
                    BigDecimal baseQty = DynamicObjectUtils.getBigDecimal(deliveryEntity, "deliverybaseunitqty");
                    BigDecimal qty = DynamicObjectUtils.getBigDecimal(deliveryEntity, "deliversaleqty");
                    // When the delivery row has no auxiliary unit the auxiliary quantity is taken
                    // as zero instead of reading the quantity field.
                    BigDecimal auxQty = DynamicObjectUtils.getDynamicObject(deliveryEntity, "deliveryauxunit") == null ? BigDecimal.ZERO : DynamicObjectUtils.getBigDecimal(deliveryEntity, "deliveryauxunitqty");
                    // Values must follow the column order set in buildSrcReserveDataSet, and all
                    // three quantities are negated, so a delivery quantity of 3 is stored as -3;
                    // these negated values are what the release request and the later source
                    // update read.
                    builder.append(new Object[]{originalEntryId, srcDeliveryId, invId, baseQty.negate(), qty.negate(), auxQty.negate()});
                    originalEntryIds.add(originalEntryId);
                    srcDeliveryIds.add(srcDeliveryId);
                    invIds.add(invId);
                }
            }
        }

        // The list is non-empty exactly when at least one row was appended to the builder, so an
        // empty builder is never built.
        if (!CollectionUtils.isEmpty(srcDeliveryIds)) {
            // A new transaction keeps the rollback below separate from the caller's transaction.
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    DataSet build = builder.build();
                    // A second DataSet is taken before the first is joined inside reserveRelease,
                    // so updateSrcData receives its own copy of the same rows.
                    DataSet copy = build.copy();
                    Map<String, Object> result = reserveRelease(build, originalEntryIds, invIds);
                    // Source delivery rows are changed only when the release reported success; a
                    // failed result, such as no matching reserve record, is returned with the
                    // source data left as it was.
                    boolean isSuccess = CommonUtil.formatObjectToBoolean(result.get("releaseResult"));
                    if (isSuccess) {
                        updateSrcData(srcDeliveryIds, copy);
                    }
                    return result;
                } catch (Exception e) {
                    // Any exception, including one rethrown by updateSrcData, rolls this
                    // transaction back and is reported through the result map instead of being
                    // thrown to the caller.
                    handle.markRollback();
                    Map<String, Object> result = new HashMap<>(2);
                    result.put("releaseResult", Boolean.FALSE);
                    result.put("errorMsg", String.format("源单预留释放失败, 原因：%s。", e.getMessage()));
                    return result;
                }
            }
        }

        return null;
    }

    // 需要更新的几个字段 【是否启用预留 ID  是否启用预留 字段  预留数量 字段 预留基本单位数量 字段】
    private static void updateSrcData(List<Long> deliveryIds, DataSet reserveData) {
        // Loads the source delivery rows by id from ocpos_saleorder, pairs each with its released
        // quantities and batches one update per row.
        QFilter filter = new QFilter("goodsentryentity.salesorderdelivery.id", "in", deliveryIds);
        String[] deliverySelectFields = getDeliverySelectFields();
        String selectFields = StringUtils.join(deliverySelectFields, ',');
        DataSet deliveryData = QueryServiceHelper.queryDataSet("delivery", "ocpos_saleorder", selectFields, filter.toArray(), null);
        String[] fields = getSelectFields();
        // The full join pairs each source delivery row with the collected row whose
        // srcdeliveryentryid equals its id; a delivery id collected twice gives one output row per
        // collected row.
        DataSet data = deliveryData.fullJoin(reserveData)
                .on("goodsentryentity.salesorderdelivery.id", "srcdeliveryentryid")
                .select(deliverySelectFields, fields)
                .finish();
        if (!data.isEmpty()) {
            List<Object[]> params = new ArrayList<>(16);
            while (data.hasNext()) {
                Row item = data.next();
                long detailId = item.getLong("goodsentryentity.salesorderdelivery.id");
                // 预留数量
                BigDecimal qty = item.getBigDecimal("goodsentryentity.salesorderdelivery.deliveryreserveqty").abs();
                // 预留基本单位数量
                BigDecimal baseQty = item.getBigDecimal("goodsentryentity.salesorderdelivery.deliveryreservebaseqty").abs();
                // 释放数量
                BigDecimal releaseQty = item.getBigDecimal("deliversaleqty");
                // 释放基本单位数量
                BigDecimal releaseBaseQty = item.getBigDecimal("deliverybaseunitqty");
                // Values are added in the order of the SQL placeholders: reserve flag, reserve
                // quantity, reserve base quantity, then the delivery detail id.
                List<Object> value = new ArrayList<>(4);
                // 如果释放数量大于或等于预留数量，则将是否启用预留调整为否，预留数量、基本单位数量调整为 0
                if (qty.compareTo(releaseQty) <= 0) {
                    value.add(Boolean.FALSE);
                    value.add(BigDecimal.ZERO);
                    value.add(BigDecimal.ZERO);
                } else {
                    // Otherwise the row stays reserved and its reserve quantity and base quantity
                    // are each reduced by the matching release quantity.
                    value.add(Boolean.TRUE);
                    value.add(qty.subtract(releaseQty));
                    value.add(baseQty.subtract(releaseBaseQty));
                }
                value.add(detailId);
                params.add(value.toArray());
            }

            if (!CollectionUtils.isEmpty(params)) {
                // The update runs in its own new transaction; on failure it is rolled back and the
                // exception is rethrown, reaching release's catch block, which then rolls back the
                // outer transaction too.
                try (TXHandle handle = TX.requiresNew()) {
                    try {
                        String updateSql = "update t_ocpos_saleorderdr set fisreserve = ?, freserveqty = ?, freservebaseqty = ? where FDetailId = ?";
                        DB.executeBatch(new DBRoute("drp"), updateSql, params);
                    } catch (Exception e) {
                        handle.markRollback();
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * 调用预留服务批量释放源单预留
     */
    private static Map<String, Object> reserveRelease(DataSet reserveData, Set<Long> originalEntryIds, List<Long> invIds) {
        // The map always carries releaseResult and errorMsg, the same keys release reads and
        // returns.
        Map<String, Object> result = new HashMap<>(2);
        List<Map<String, Object>> params = buildReleaseParams(reserveData, originalEntryIds, invIds);
        // An empty list means no reserve record matched any collected row, which is reported as a
        // parameter failure without calling the service.
        if (CollectionUtils.isEmpty(params)) {
            result.put("releaseResult", Boolean.FALSE);
            result.put("errorMsg", "源单预留释放失败, 原因：参数异常。");
            return result;
        }

        LOG.info("源单预留释放传参：" + JSONObject.toJSONString(params));
        // releaseResult is set true whenever this call returns without throwing; the call's return
        // value is not read, and a thrown exception propagates to release.
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "ReserveService", "reserveReleaseBatch", new Object[]{params});
        result.put("releaseResult", Boolean.TRUE);
        result.put("errorMsg", "");
        return result;
    }

    private static List<Map<String, Object>> buildReleaseParams(DataSet reserveData, Set<Long> originalEntryIds, List<Long> invIds) {
        DataSet reserveRecord = getReserveRecord(originalEntryIds, invIds);
        // The inner join keeps only collected rows whose original entry id and inventory id both
        // equal a record's billentry_id and bal_id; if two records match one row, two requests are
        // built, each with that row's full quantities.
        DataSet data = reserveRecord.join(reserveData, JoinType.INNER)
                .on("billentry_id", "originalentryid")
                .on("bal_id", "invid")
                .select(new String[]{"id"}, getSelectFields())
                .finish();
        if (data.isEmpty()) {
            return new ArrayList<>();
        }

        List<Map<String, Object>> params = new ArrayList<>(16);
        while (data.hasNext()) {
            Row item = data.next();
            Map<String, Object> param = new HashMap<>(5);
            // Each request names the record id and carries the negated quantities from release,
            // with release type remove.
            param.put("reserve_record", item.getLong("id"));
            param.put("base_qty", item.getBigDecimal("deliverybaseunitqty"));
            param.put("qty", item.getBigDecimal("deliversaleqty"));
            param.put("qty2nd", item.getBigDecimal("deliveryauxunitqty"));
            param.put("release_type", "remove");
            params.add(param);
        }

        return params;
    }

    // 查询预留记录 msmod_reserve_record
    private static DataSet getReserveRecord(Set<Long> originalEntryIds, List<Long> invIds) {
        // Entry ids and inventory ids are filtered as two separate in-lists, so the pairing of the
        // two ids is enforced only by the join in buildReleaseParams.
        QFilter filter = new QFilter("billentry_id", "in", originalEntryIds);
        filter.and("bal_id", "in", invIds);
        // 数量 和 基本单位数量 大于零
        filter.and("qty", ">", BigDecimal.ZERO);
        filter.and("base_qty", ">", BigDecimal.ZERO);
        return QueryServiceHelper.queryDataSet("Record", "msmod_reserve_record", "id, billentry_id, bal_id", filter.toArray(), null);
    }

    private static DataSetBuilder buildSrcReserveDataSet() {
        List<Field> fields = new ArrayList<>();
        // Column order here must match the value order appended in release.
        fields.add(new Field("originalentryid", DataType.LongType));
        fields.add(new Field("srcdeliveryentryid", DataType.LongType));
        fields.add(new Field("invid", DataType.LongType));
        fields.add(new Field("deliverybaseunitqty", DataType.BigDecimalType));
        fields.add(new Field("deliversaleqty", DataType.BigDecimalType));
        fields.add(new Field("deliveryauxunitqty", DataType.BigDecimalType));

        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        return Algo.create("Reserve").createDataSetBuilder(meta);
    }

    /**
     * These quantity column names are shared by both joins, so the builder columns, the request
     * fields and the update reads must use the same names.
     */
    private static String[] getSelectFields() {
        return new String[]{"deliverybaseunitqty", "deliversaleqty", "deliveryauxunitqty"};
    }

    private static String[] getDeliverySelectFields() {
        List<String> selectFields = new ArrayList<>();
        // All columns are addressed by their full entry path, which is also the key updateSrcData
        // joins on and reads the id from.
        selectFields.add("goodsentryentity.salesorderdelivery.id");
        selectFields.add("goodsentryentity.salesorderdelivery.deliveryisreserve");
        selectFields.add("goodsentryentity.salesorderdelivery.deliveryreserveqty");
        selectFields.add("goodsentryentity.salesorderdelivery.deliveryreservebaseqty");
        selectFields.add("goodsentryentity.salesorderdelivery.invid");
        return selectFields.toArray(new String[0]);
    }

}
