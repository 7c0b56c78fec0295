/*
 * Picks stock balance rows to issue against a required quantity and turns them into entry maps.
 * getLotinTracksDataSet reads lot tracking rows. getInsertEntryInfo joins them with real-time
 * balance rows: getInvAccDataSet fetches those rows with the equality filters from buildFilter,
 * and getAvbBaseQty subtracts reserved quantities from them. The joined rows are sorted by the
 * clauses from getOrderByRule and taken greedily until the quantity is covered. Each taken row
 * becomes a map through putEntryMapForStandardBill. getOutRule gives the display text for the same
 * rule codes, and getDateOfOverdue moves an expiry date back by a lead time.
 */
package kd.occ.ocpos.business.inventory;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocpos.common.util.DateUtil;

/**
 * 根据库存获得出库依据规则
 */
public class MatchRuleOutHelper {

    /**
     * Query key shared by the balance and reserve queries in this class.
     */
    private static final String algoKey = MatchRuleOutHelper.class.getName();
    /**
     * Balance columns that putEntryMapForStandardBill renames with an "out" prefix, e.g. owner
     * becomes outowner.
     */
    private static final String[] invList = new String[]{"ownertype","owner","keepertype","keeper","invstatus","invtype"};

    /**
     * Maps a rule code to sort clauses for the joined lot/balance rows; an unknown code gives an
     * empty list, and a null code throws NullPointerException from the string switch.
     */
    public static List<String> getOrderByRule(String rule){
        List<String> orderByRule = new ArrayList<>();
        switch(rule){
            //批号先进先出
            case "A":
                orderByRule.add("biztime asc");
                orderByRule.add("createtime asc");
                orderByRule.add("lotnumber asc");
                break;
            //批号后进先出
            case "B":
                orderByRule.add("biztime desc");
                orderByRule.add("createtime desc");
                orderByRule.add("lotnumber desc");
                break;
            //按批号顺序
            case "C":
                orderByRule.add("lotnumber asc");
                break;
            //按近效期
            case "D":
                orderByRule.add("expirydate asc");
                break;
            default:
                break;
        }
        return orderByRule;
    }

    /**
     * Same codes as getOrderByRule, returning localized rule text; an unknown code returns an
     * empty string.
     */
    public static String getOutRule(String rule){
        String outRule = "";
        switch(rule){
            //批号先进先出
            case "A":
                outRule = ResManager.loadKDString("按批号先进先出", "MatchRuleOutHelper", "occ-ocpos-business");
                break;
            //批号后进先出
            case "B":
                outRule = ResManager.loadKDString("按批号后进先出", "MatchRuleOutHelper", "occ-ocpos-business");
                break;
            //按批号顺序
            case "C":
                outRule = ResManager.loadKDString("按批号顺序", "MatchRuleOutHelper", "occ-ocpos-business");
                break;
            //按近效期
            case "D":
                outRule = ResManager.loadKDString("按近效期", "MatchRuleOutHelper", "occ-ocpos-business");
                break;
            default:
                break;
        }
        return outRule;
    }

    public static DataSet getLotinTracksDataSet(List<QFilter> qFilters){
        MainEntityType dt = EntityMetadataCache.getDataEntityType("im_lotintrack");
        // Every field of im_lotintrack is selected, plus the material id aliased materialid, which
        // getInsertEntryInfo reads back as materialInventoryId.
        List<String> selectorSet = new ArrayList<>(dt.getAllFields().keySet());
        selectorSet.add("material.masterid as masterid");
        selectorSet.add("material as materialid");

        DataSet ds = QueryServiceHelper.queryDataSet("MatchRuleOutHelper",
                "im_lotintrack", String.join(",",selectorSet),
                qFilters.toArray(new QFilter[qFilters.size()]), "");

        return ds;
    }

    /**
     * 获得可用库存汇总情况
     * @param lotintracks 批号跟踪数据
     * @param qty 匹配数量
     * @param paramsMap 实时库存过滤条件
     * @param orderByRule 排序规则
     * @return Map<String,Object>  key：物料名，数量，匹配数量，精度，entryInfo
     */
    public static Map<String,Object> getInsertEntryInfo(DataSet lotintracks,
                                                               BigDecimal qty,
                                                               Map<String,Object> paramsMap,
                                                               List<String> orderByRule){
        String materialName = "";
        Integer precision = null;
        List<Map<String,Object>> singleEntryInfoList = new ArrayList<>(16);
        //可用库存汇总
        BigDecimal invAccCounts = BigDecimal.ZERO;
        Boolean isContinue = true;

        // Each non-null key of paramsMap becomes an "=" filter on the balance query.
        List<QFilter> qFilterList = buildFilter(paramsMap);
        DataSet invAccDataSet = MatchRuleOutHelper.getInvAccDataSet(qFilterList);

        MainEntityType dt = EntityMetadataCache.getDataEntityType("im_inv_realbalance");
        // These names must match columns that getInvAccDataSet outputs, since they are selected
        // from its result; avbbqty and avbbtndqty are the reserve-adjusted quantities computed in
        // getAvbBaseQty.
        List<String> selectorSet = new ArrayList<>(dt.getAllFields().keySet());
        selectorSet.add("material.name");
        selectorSet.add("avbbqty");
        selectorSet.add("avbbtndqty");
        selectorSet.add("id");
        selectorSet.remove("keycol");
        String[] strArray = selectorSet.toArray(new String[selectorSet.size()]);
        // Inner join, so a lot row without a balance row with the same lot number, production date
        // and expiry date is dropped, and so is a balance row without a matching lot row.
        DataSet result = lotintracks.join(invAccDataSet,JoinType.INNER).on("lotnumber","lotnum")
                .on("producedate","producedate")
                .on("expirydate","expirydate")

                .select(new String[]{"materialid as materialInventoryId", "lotnumber", "biztime", "createtime"},
                        strArray).finish().orderBy(orderByRule.toArray(new String[]{}));
        // Greedy allocation, e.g. qty 10 and sorted rows with avbbqty 4, 0 and 8: row one gets 4,
        // row two is skipped, and row three gets the remaining 6 and ends allocation. The later
        // rows are still iterated but ignored.
        for (Row row : result) {
            if(isContinue){
                BigDecimal avbqty = row.getBigDecimal("avbbqty");
                // Rows with zero or negative available quantity are never allocated.
                if(BigDecimal.ZERO.compareTo(avbqty) >= 0){
                    continue;//0情况下，跳过
                }
                // The remainder is taken before this row is added, so it is what this row may
                // still cover when the total overshoots.
                BigDecimal remainqty = qty.subtract(invAccCounts);//还未分配的
                //累计数量加上当前行的可用库存数量
                invAccCounts = invAccCounts.add(avbqty);
                if(invAccCounts.compareTo(qty)>0){//累计数量大于需要的
                    avbqty = remainqty;//取剩余未分配的
                    isContinue = false;
                }
                if(invAccCounts.compareTo(qty)==0){//累计数量等于需要的
                    isContinue = false;
                }
                // Precision is overwritten for each allocated row that has a unit, so the returned
                // value comes from the last such row.
                Long unitId = row.getLong("unit");
                if (null != unitId){
                    //获取精度
                    DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(unitId,"bd_measureunits",  "precision");
                    precision = (Integer) unit.get("precision");
                }

                // Like precision, the reported material name is the one from the last allocated
                // row.
                materialName = row.getString("material.name");
                Map<String,Object> singleEntryMap = putEntryMapForStandardBill(row,strArray);
                singleEntryMap.put("qty",avbqty);
                singleEntryInfoList.add(singleEntryMap);
            }
        }
        // count keeps the full sum of allocated rows' available stock, 12 in the example above,
        // not the capped 10; it is below qty when stock runs short, so callers can compare the
        // two.
        Map<String,Object> entryMap=new HashMap<>(5);
        entryMap.put("materialName",materialName);
        entryMap.put("count",invAccCounts);
        entryMap.put("qty",qty);
        entryMap.put("precision",precision);
        entryMap.put("entryInfo",singleEntryInfoList);
        return entryMap;
    }


    /**
     * Each value is read under the original column name before the key is renamed: lotnum is
     * stored as lotnumber, the two dates become yyyy-MM-dd strings, and invList fields get the
     * "out" prefix.
     */
    public static Map<String,Object> putEntryMapForStandardBill(Row row,String[] strArray) {
        Map<String,Object> singleEntryMap =new HashMap<>(strArray.length);
        for(String field:strArray){
            Object value = row.get(field);
            if("lotnum".equals(field)){
                field = "lotnumber";
            }else if(field.equals("producedate")||field.equals("expirydate")){
                value = getDateStr((Date)value);
            }else if(Arrays.asList(invList).contains(field)){
                field = "out"+field;
            }
            singleEntryMap.put(field,value);
        }
        Long  materialInventoryId = row.getLong("materialInventoryId");
        singleEntryMap.put("material",materialInventoryId);
        BigDecimal avbqty2nd = row.getBigDecimal("avbbtndqty");
        singleEntryMap.put("avbqty2nd",avbqty2nd);
        return singleEntryMap;
    }

    /**
     * Returns null for a null date; a new formatter is made on each call, so no SimpleDateFormat
     * instance is shared between threads.
     */
    public static String getDateStr(Date date){
        if(date==null){
            return null;
        }
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = sd.format(date);
        return dateStr;
    }


    /**
     * Entries with a null key are skipped; each other entry becomes a key = value filter, in map
     * iteration order.
     */
    public static List<QFilter> buildFilter(Map<String,Object> paramsMap){
        List<QFilter> qFilters = new ArrayList<>(16);
        Iterator<Map.Entry<String,Object>> it = paramsMap.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, Object> entry = it.next();
            if(null != entry.getKey()){
                QFilter filter = new QFilter(entry.getKey(),"=",entry.getValue());
                qFilters.add(filter);
            }
        }
        return qFilters;
    }

    public static DataSet getInvAccDataSet(List<QFilter> qFilters){
        //可用量对象
        //查出所有字段
        MainEntityType dt = EntityMetadataCache.getDataEntityType("im_inv_realbalance");
        // keycol is removed from the selection both here and in getInsertEntryInfo, so the two
        // column lists stay aligned.
        List<String> selectorSet = new ArrayList<>(dt.getAllFields().keySet());
        selectorSet.add("material.name");
        selectorSet.add("id");
        selectorSet.remove("keycol");
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey,
                "im_inv_realbalance", String.join(",", selectorSet),
                qFilters.toArray(new QFilter[qFilters.size()]), "");

        // The returned set carries the reserve columns and the avb* quantities that
        // getInsertEntryInfo relies on.
        DataSet avbbaseqtyDs = getAvbBaseQty(ds);
        return avbbaseqtyDs;
    }

    /**
     * 返回ds中添加了预留数量列及扣减预留后的可用数量列（avbbaseqty、avbbqty、avbbtndqty）
     * @param ds 实时库存数据
     * @return 含可用数量的数据集
     */
    public static DataSet getAvbBaseQty(DataSet ds) {
        //复制ds
        DataSet dsC = ds.copy();
        // Balance ids are read from a copy, so ds itself is still available for the join below.
        Set<Long> supplyBillIds = new HashSet<>(0);
        // 实时库存id集合
        for (Row row : dsC) {
            supplyBillIds.add(row.getLong("id"));
        }


        //预留明细
        QFilter filter = new QFilter("bal_obj.id" ,"=", "im_inv_realbalance");
        // Only reserve records pointing at im_inv_realbalance rows among these ids are fetched.
        filter.and("bal_id" ,"in", supplyBillIds);
        DataSet reserveData = QueryServiceHelper.queryDataSet(algoKey, "msmod_reserve_record",
                "bal_id as supplybillid,qty as reserveqty,base_qty as reservebaseqty,qty2nd as reserveunit2ndqty", filter.toArray(), null);

        // 预留表根据 bal_id分组求和，获取预留数量
        DataSet invAccSumReserve=reserveData.select(
                "Cast(supplybillid as Long) supplybillid,reservebaseqty,reserveqty,reserveunit2ndqty")
                .groupBy(new String[]{"supplybillid"}).sum("reservebaseqty")
                .sum("reserveqty").sum("reserveunit2ndqty").finish();
        //汇总实时库存表字段
        List<String> invAccFields =  getDataSetCols(ds);
        // Column names are lowercased so they line up with the lowercase names added and removed
        // below.
        List<String> reserveFields = getDataSetCols(invAccSumReserve);
        // 合并
        JoinHint hint=new JoinHint();
        // With a left join, balance rows that have no reserve record are kept, and this hint fills
        // their reserve sums with zero.
        hint.setNullAsZero(true);
        DataSet qty = ds.join(invAccSumReserve,JoinType.LEFT)
                .on("id",  "supplybillid").hint(hint)
                .select(invAccFields.toArray(new String[]{}),
                        reserveFields.toArray(new String[]{})).finish();
        // The CASE expressions also turn any null reserve left over into 0, so the subtractions
        // below never produce null.
        invAccFields.add("case when reserveqty is Null then 0 else reserveqty end as reserveqty");
        invAccFields.add("case when reservebaseqty is Null then 0 else reservebaseqty end as reservebaseqty");
        invAccFields.add("case when reserveunit2ndqty is Null then 0 else reserveunit2ndqty end as reserveunit2ndqty");

        DataSet avbBaseQty = qty.select(invAccFields.toArray(new String[]{}));
        List<String> invAccFields1 =  getDataSetCols(avbBaseQty);
        // Example: baseqty 50 and reservebaseqty 20 give avbbaseqty 30; qty and qty2nd are reduced
        // the same way.
        invAccFields1.add("(baseqty-reservebaseqty) as avbbaseqty");
        invAccFields1.add("(qty-reserveqty) as avbbqty");
        invAccFields1.add("(qty2nd-reserveunit2ndqty) as avbbtndqty");
        invAccFields1.add("reservebaseqty as reservoeqty");
        // This removes only an existing plain column named avbbaseqty, leaving the computed alias
        // as the one column with that name.
        invAccFields1.remove("avbbaseqty");
        return  avbBaseQty.select(invAccFields1.toArray(new String[]{}));
    }

    /**
     * Returns the lowercased field names of the data set's row metadata, in their order.
     */
    public static List<String> getDataSetCols(DataSet ds){
        RowMeta rowMeta = ds.getRowMeta();
        Field[] fields = rowMeta.getFields();

        int count = fields.length;
        List<String> list = new ArrayList<>(count);
        for(Field field:fields){
            list.add(field.getName().toLowerCase());
        }
        return list;
    }

    /**
     * 过期日期
     * @param leadTimeUnit 近效期单位
     * @param dateOfOverdue 近效期数量
     * @param expirydate 失效日期
     * @return 失效日期向前推算近效期后的日期
     */
    public static Date getDateOfOverdue(String leadTimeUnit,int dateOfOverdue,Date expirydate){
        // The count is negated so the date moves back from expiry, e.g. unit "month" and 3 give
        // three months before the expiry date. Any other or null unit is treated as days.
        dateOfOverdue = dateOfOverdue*(-1);
        if("day".equals(leadTimeUnit)){
            return DateUtil.addDay(expirydate,dateOfOverdue);
        }else if("month".equals(leadTimeUnit)){
            return DateUtil.addMonth(expirydate,dateOfOverdue);
        }else if("year".equals(leadTimeUnit)){
            return DateUtil.addYear(expirydate,dateOfOverdue);
        }
        return DateUtil.addDay(expirydate,dateOfOverdue);
    }
}
