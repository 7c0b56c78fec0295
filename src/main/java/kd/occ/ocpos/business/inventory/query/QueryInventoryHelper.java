/*
 * Decides, for each requested sales line, which stock organization and warehouse can supply it and
 * how much. Requests that name a stock org and warehouse keep them, and the rest get candidate
 * warehouses from distribution rules. All candidates are queried in one batch from the
 * supply-chain inventory service. The replies are summed per material, auxiliary property, base
 * unit, org, warehouse and inventory type, then left-joined back to the candidates. Those rows are
 * walked in line order, then rule order, to hand out available base quantity. One shared balance
 * per stock key means earlier lines use up stock before later lines see it.
 */
package kd.occ.ocpos.business.inventory.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 查询库存帮助类
 *
 */
public class QueryInventoryHelper {
    /**
     * Logger for the exact request and response of the inventory service call.
     */
    private final static Log LOG = LogFactory.getLog(QueryInventoryHelper.class, "ocpos");
    /**
     * 查询可用库存
     */
    @SdkDeprecated
    public static List<JSONObject> matchDistributionWarehouse(List<JSONObject> params) {
        // 1.分组无物流设置的和有物流设置的参数
        if (CollectionUtils.isEmpty(params))
            return params;
        List<JSONObject> nonStockOrgInvParams = new ArrayList<>();
        List<JSONObject> stockOrgInvParams = new ArrayList<>();
        for (JSONObject param : params) {
            long stockOrgId = param.getLongValue("stockOrgId");
            long wareHouseId = param.getLongValue("warehouseId");
            // A request keeps its own warehouse only when both stockOrgId and warehouseId are
            // positive; a request missing either goes through distribution-rule matching.
            if (stockOrgId > 0 && wareHouseId > 0)
                stockOrgInvParams.add(param);
            else
                nonStockOrgInvParams.add(param);
        }

        // 2.转换成库存匹配结果
        List<JSONObject> matchResults = new ArrayList<>();
        // Rule-matched results are added before direct ones, so their lines get the lower group
        // sequence numbers later and draw on shared stock first.
        if (!CollectionUtils.isEmpty(nonStockOrgInvParams)) { // 2.1 无物流设置
            List<JSONObject> nonStockOrgMatchInvs = buildNonStockOrgMatchResults(nonStockOrgInvParams);
            matchResults.addAll(nonStockOrgMatchInvs);
        }
        if (!CollectionUtils.isEmpty(stockOrgInvParams)) { // 2.2 有物流设置（库存组织+仓库）
            List<JSONObject> stockOrgMatchInvs = buildStockOrgMatchResults(stockOrgInvParams);
            matchResults.addAll(stockOrgMatchInvs);
        }

        // 3.查询
        DataSet availableInvDataSet = queryScmAvailableInventory(matchResults);
        // 4.获取库存匹配后的库存结果
        return getLastInvResult(matchResults, availableInvDataSet);
    }

    /**
     * 构建无物流设置的供应链匹配分销费用规则结果
     * @param nonStockOrgInvParams 无物流设置的匹配参数
     * @return 匹配后的分销费用规则结果
     */
    private static List<JSONObject> buildNonStockOrgMatchResults(List<JSONObject> nonStockOrgInvParams) {
        // Builds one result per request, in request order, each carrying an invdetailinfolist of
        // candidate warehouses.
        List<JSONObject> invResults = new ArrayList<>(nonStockOrgInvParams.size());
        if (nonStockOrgInvParams.size() > 0) {
            List<JSONObject> matchRuleResults;
            // All requests go to the rule helper in one batch, so the returned rules are matched
            // back to each request by its keys below.
            List<JSONObject> rulesParams = new ArrayList<>(nonStockOrgInvParams.size());
            for (JSONObject nonStockOrgInvParam : nonStockOrgInvParams) {
                JSONObject rulesParam = new JSONObject();
                rulesParam.put("saleChannelId", nonStockOrgInvParam.get("saleChannelID"));
                rulesParam.put("itemId", nonStockOrgInvParam.get("itemId"));
                rulesParam.put("saleOrgId", nonStockOrgInvParam.get("saleOrgId"));
                rulesParam.put("adminDivisionId", nonStockOrgInvParam.get("adminDivisionId"));
                rulesParams.add(rulesParam);
            }
            // Each request below scans the whole returned rule list, not just rules produced for
            // it.
            matchRuleResults = QueryDistributionRulesHelper.matchDistributionRules(rulesParams);
            for (JSONObject invParam : nonStockOrgInvParams) {
                JSONObject invResult = new JSONObject();
                invResult.put("saleorgid", invParam.get("saleOrgId"));
                invResult.put("salechannelid", invParam.get("saleChannelID"));
                invResult.put("admindivisionid", invParam.get("adminDivisionId"));
                invResult.put("itemid", invParam.get("itemId"));
                invResult.put("materialid", invParam.get("materialId"));
                invResult.put("auxptyid", invParam.get("auxPtyID"));
                invResult.put("baseunitid", invParam.get("baseUnitID"));
                invResult.put("baseunitqty", invParam.get("baseUnitQty"));
                invResult.put("unitid", invParam.get("unitId"));
                invResult.put("unitqty", invParam.get("unitQty"));
                invResult.put("distributionmodeid", invParam.get("distributionModeId"));
                invResult.put("customerKey", invParam.get("customerKey"));
                JSONArray invDetailInfo = new JSONArray();
                if (!CollectionUtils.isEmpty(matchRuleResults)) {
                    // sortseq numbers only the rules that match this request, starting at 1 in the
                    // order the helper returned them, and later decides which warehouse is tried
                    // first.
                    int sortSeq = 1;
                    for (JSONObject matchRuleResult : matchRuleResults) {
                        // A rule applies when its sales org, administrative division and item
                        // equal the request's. Its sales channel must equal the request's or be 0,
                        // which matches any channel. It must also name a positive stock org and
                        // warehouse. Example: request channel 8 and rules with channels 8, 0 and 9
                        // give two matches, with sortseq 1 and 2.
                        if (invResult.getLongValue("saleorgid") == matchRuleResult.getLongValue("saleOrgId")
                                && (invResult.getLongValue("salechannelid") == matchRuleResult.getLongValue("saleChannelId")
                                || matchRuleResult.getLongValue("saleChannelId") == 0)
                                && invResult.getLongValue("admindivisionid") == matchRuleResult.getLongValue("adminDivisionId")
                                && invResult.getLongValue("itemid") == matchRuleResult.getLongValue("itemId")
                                && matchRuleResult.getLongValue("stockOrgId") > 0
                                && matchRuleResult.getLongValue("warehouseId") > 0){
                            // Each matching rule becomes one candidate, and the request's own
                            // invtypeid is copied onto every candidate.
                            JSONObject invDetailItem = new JSONObject();
                            invDetailItem.put("distributionmodeid", matchRuleResult.get("distributionModeId"));
                            invDetailItem.put("deliverychannelid", matchRuleResult.get("deliveryChannelId"));
                            invDetailItem.put("channelwarehouseid", matchRuleResult.get("channelwarehouseid"));
                            invDetailItem.put("stockorgid", matchRuleResult.get("stockOrgId"));
                            invDetailItem.put("warehouseid", matchRuleResult.get("warehouseId"));
                            invDetailItem.put("sortseq", sortSeq);
                            invDetailItem.put("invtypeid", invParam.get("invtypeid"));
                            invDetailInfo.add(invDetailItem);
                            sortSeq++;
                        }
                    }
                }
                // With no matching rule the line gets status "3" and a single detail built from
                // its own stockOrgId and warehouseId, so later steps still see exactly one
                // candidate row for it.
                if (CollectionUtils.isEmpty(invDetailInfo)) {  // 未匹配到分销规则
                    invResult.put("invstatus", "3"); // 无货
                    JSONObject invDetailItem = new JSONObject();
                    invDetailItem.put("distributionmodeid", invParam.get("distributionModeId"));
                    invDetailItem.put("stockorgid", invParam.get("stockOrgId"));
                    invDetailItem.put("warehouseid", invParam.get("warehouseId"));
                    invDetailItem.put("sortseq", 1);
                    invDetailItem.put("invtypeid", invParam.get("invtypeid"));
                    invDetailInfo.add(invDetailItem);
                }
                invResult.put("invdetailinfolist", invDetailInfo);
                invResults.add(invResult);
            }
        }
        return invResults;
    }

    /**
     * 构建有物流设置的供应链匹配分销费用规则结果
     * @param stockOrgInvParams 有物流设置的匹配参数
     * @return 匹配后的分销费用规则结果
     */
    private static List<JSONObject> buildStockOrgMatchResults(List<JSONObject> stockOrgInvParams) {
        // Direct requests skip rule matching: each gets exactly one detail with sortseq 1 holding
        // its own stock org and warehouse, with no deliverychannelid or channelwarehouseid.
        List<JSONObject> invResults = new ArrayList<>(stockOrgInvParams.size());
        for (JSONObject invParam : stockOrgInvParams) {
            JSONObject invResult = new JSONObject();
            invResult.put("saleorgid", invParam.get("saleOrgId"));
            invResult.put("salechannelid", invParam.get("saleChannelID"));
            invResult.put("admindivisionid", invParam.get("adminDivisionId"));
            invResult.put("itemid", invParam.get("itemId"));
            invResult.put("materialid", invParam.get("materialId"));
            invResult.put("auxptyid", invParam.get("auxPtyID"));
            invResult.put("baseunitid", invParam.get("baseUnitID"));
            invResult.put("baseunitqty", invParam.get("baseUnitQty"));
            invResult.put("unitid", invParam.get("unitId"));
            invResult.put("unitqty", invParam.get("unitQty"));
            invResult.put("customerKey", invParam.get("customerKey"));
            JSONArray invDetailInfo = new JSONArray();
            JSONObject invDetailItem = new JSONObject();
            invDetailItem.put("distributionmodeid", invParam.get("distributionModeId"));
            invDetailItem.put("stockorgid", invParam.get("stockOrgId"));
            invDetailItem.put("warehouseid", invParam.get("warehouseId"));
            invDetailItem.put("sortseq", 1);
            invDetailItem.put("invtypeid", invParam.get("invtypeid"));
            invDetailInfo.add(invDetailItem);
            invResult.put("invdetailinfolist", invDetailInfo);
            invResults.add(invResult);
        }
        return invResults;
    }

    /**
     * 查询供应链库存
     *
     * @param matchResults 匹配的库存参数
     * @return 供应链可用库存
     */
    private static DataSet queryScmAvailableInventory(List<JSONObject> matchResults) {
        // Flattens all lines and their candidates into ID sets, so the inventory service is called
        // once for the whole batch; repeated IDs collapse in the sets.
        int size = matchResults.size();
        Set<Long> materialIds = new HashSet<>(size);
        Set<Long> auxPtyIds = new HashSet<>(size);
        Set<Long> baseUnitIds = new HashSet<>(size);
        Set<Long> stockOrgIds = new HashSet<>(size);
        Set<Long> wareHouseIds = new HashSet<>(size);
        Set<Long> invTypeIds = new HashSet<>(size);

        for (JSONObject matchResult : matchResults) {
            materialIds.add(matchResult.getLongValue("materialid"));
            auxPtyIds.add(matchResult.getLongValue("auxptyid"));
            baseUnitIds.add(matchResult.getLongValue("baseunitid"));
            JSONArray invDetailInfo = matchResult.getJSONArray("invdetailinfolist");
            if (!CollectionUtils.isEmpty(invDetailInfo)) {
                for (Object item : invDetailInfo) {
                    JSONObject invDetailItem = (JSONObject) item;
                    stockOrgIds.add(invDetailItem.getLongValue("stockorgid"));
                    wareHouseIds.add(invDetailItem.getLongValue("warehouseid"));
                    // An inventory type is only sent as a filter when it is positive; a candidate
                    // with 0 accepts any inventory type in the join later.
                    long invTypeId = invDetailItem.getLongValue("invtypeid");
                    if (invTypeId > 0)
                        invTypeIds.add(invTypeId);
                }
            }
        }
        return queryScmAvailableInventory(stockOrgIds, wareHouseIds, materialIds, auxPtyIds, baseUnitIds, invTypeIds);
    }

    /**
     * 查询供应链库存
     * @param stockOrgIds 库存组织ID
     * @param wareHouseIds 仓库ID
     * @param materialIds 物料ID
     * @param auxPtyIds 辅助属性ID
     * @param baseUnitIds 基本单位ID
     * @param invTypeIds 库存类型ID
     * @return 可用数据集
     */
    private static DataSet queryScmAvailableInventory(Set<Long> stockOrgIds, Set<Long> wareHouseIds, Set<Long> materialIds,
                                               Set<Long> auxPtyIds, Set<Long> baseUnitIds, Set<Long> invTypeIds) {
        // Builds the body {"data": {"org": {"id": [...]}, "warehouse": ..., "material": ..., then
        // optional "auxpty", "baseunit", "invtype"}}. Org, warehouse and material are put in
        // unconditionally, and LinkedHashMap keeps this key order when the body is serialized for
        // the log.
        LinkedHashMap<String, Object> paramItems = new LinkedHashMap<>(6);
        LinkedHashMap<String, Set<Long>> stockOrgs = new LinkedHashMap<>(1);
        stockOrgs.put("id", stockOrgIds);
        paramItems.put("org", stockOrgs);

        LinkedHashMap<String, Set<Long>> wareHouses = new LinkedHashMap<>(1);
        wareHouses.put("id", wareHouseIds);
        paramItems.put("warehouse", wareHouses);

        LinkedHashMap<String, Set<Long>> materials = new LinkedHashMap<>(1);
        materials.put("id", materialIds);
        paramItems.put("material", materials);

        // Each optional filter is left out entirely when its set is empty, rather than sent as an
        // empty id list.
        if (!CollectionUtils.isEmpty(auxPtyIds)) {
            LinkedHashMap<String, Set<Long>> auxPtyMap = new LinkedHashMap<>(1);
            auxPtyMap.put("id", auxPtyIds);
            paramItems.put("auxpty", auxPtyMap);
        }

        if (!CollectionUtils.isEmpty(baseUnitIds)) {
            LinkedHashMap<String, Set<Long>> baseUnits = new LinkedHashMap<>(1);
            baseUnits.put("id", baseUnitIds);
            paramItems.put("baseunit", baseUnits);
        }

        if (!CollectionUtils.isEmpty(invTypeIds)) {
            LinkedHashMap<String, Set<Long>> invTypes = new LinkedHashMap<>(1);
            invTypes.put("id", invTypeIds);
            paramItems.put("invtype", invTypes);
        }

        Map<String, Object> params = new HashMap<>(1);
        params.put("data", paramItems);
        LOG.info("供应链库存传参：" + JSONObject.toJSONString(params));
        List<Map<String, Object>> invAccQueryData;
        // The cast expects a list of maps keyed org, warehouse, material, auxpty, baseunit and
        // invtype, plus the quantity, keeper and owner fields read in
        // getSumMatchAvailableInvDataSet.
        invAccQueryData = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "im",
                "InvAccQueryService", "invAccQueryExtForInner", new Object[] {params});
        LOG.info("供应链库存回参：" + JSONObject.toJSONString(invAccQueryData));
        return getSumMatchAvailableInvDataSet(invAccQueryData);
    }

    /**
     * 汇总可用库存
     * @param invData 库存数据
     * @return 汇总后的数据集
     */
    private static DataSet getSumMatchAvailableInvDataSet(List<Map<String, Object>> invData) {
        // A null return tells getMatchAvailableInvData to skip the join and keep the candidates
        // unjoined.
        if (CollectionUtils.isEmpty(invData)) {
            return null;
        }
        // Column order here must match the Object[] appended in the loop below, one value per
        // field.
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("org", DataType.LongType));
        fields.add(new Field("warehouse", DataType.LongType));
        fields.add(new Field("material", DataType.LongType));
        fields.add(new Field("auxpty", DataType.LongType));
        fields.add(new Field("baseunit", DataType.LongType));
        fields.add(new Field("avbbaseqty", DataType.BigDecimalType));
        fields.add(new Field("invtype", DataType.LongType));
        fields.add(new Field("invtypename", DataType.StringType));
        fields.add(new Field("baseqty", DataType.BigDecimalType));
        fields.add(new Field("reservoeqty", DataType.BigDecimalType));
        fields.add(new Field("keepertype", DataType.StringType));
        fields.add(new Field("keeper", DataType.LongType));
        fields.add(new Field("ownertype", DataType.StringType));
        fields.add(new Field("owner", DataType.LongType));
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));

        // The aggregated rows are built in memory, one per stock key, and later joined against the
        // candidate rows.
        DataSetBuilder builder = Algo.create("invAccQueryData").createDataSetBuilder(rowMeta);

        // 查询库存类型
        Object[] invTypeIds = invData.stream().map(x -> x.get("invtype")).toArray();
        // Inventory type names for all returned rows are read from bd_invtype in a single query
        // and indexed by id.
        QFilter filter = new QFilter("id", "in", invTypeIds);
        DynamicObjectCollection invTypes = QueryServiceHelper.query("bd_invtype", String.join(",", "id", "name"), filter.toArray());
        Map<Long, List<DynamicObject>> invTypeData = invTypes.stream().collect(Collectors.groupingBy(x -> x.getLong("id")));

        // Service rows are grouped by the material_auxpty_baseunit_org_warehouse_invtype key, so
        // each group becomes exactly one output row.
        Map<String, List<Map<String, Object>>> invAccQueryData = invData.stream().collect(Collectors.groupingBy(QueryInventoryHelper::getGroupFields));
        for (Map.Entry<String, List<Map<String, Object>>> entry : invAccQueryData.entrySet()) {
            List<Map<String, Object>> value = entry.getValue();
            // Columns that are not summed, including keeper and owner, come from the first row of
            // each group.
            Map<String, Object> data = value.get(0);
            BigDecimal sumBaseQty = BigDecimal.ZERO;
            BigDecimal sumAvbBaseQty = BigDecimal.ZERO;
            BigDecimal sumReserveBaseQty = BigDecimal.ZERO;
            for (Map<String, Object> item : value) {
                // Only positive quantities are added, so a zero or negative row never lowers a
                // total. Example: avbbaseqty values 5, -2 and 3 sum to 8.
                if (CommonUtil.formatObjectToDecimal(item.get("baseqty")).compareTo(BigDecimal.ZERO) > 0)
                    sumBaseQty = sumBaseQty.add(CommonUtil.formatObjectToDecimal(item.get("baseqty")));
                if (CommonUtil.formatObjectToDecimal(item.get("avbbaseqty")).compareTo(BigDecimal.ZERO) > 0)
                    sumAvbBaseQty = sumAvbBaseQty.add(CommonUtil.formatObjectToDecimal(item.get("avbbaseqty")));
                if (CommonUtil.formatObjectToDecimal(item.get("reservoeqty")).compareTo(BigDecimal.ZERO) > 0)
                    sumReserveBaseQty = sumReserveBaseQty.add(CommonUtil.formatObjectToDecimal(item.get("reservoeqty")));
            }
            long invTypeId = CommonUtil.formatObejctToLong(data.get("invtype"));
            String invTypeName = "";
            // A type of 0 or less keeps the empty name and skips the lookup.
            if (invTypeId > 0) {
                invTypeName = invTypeData.get(invTypeId).get(0).getString("name");
            }
            builder.append(new Object[]{data.get("org"), data.get("warehouse"), data.get("material"), data.get("auxpty"),
                    data.get("baseunit"), sumAvbBaseQty, invTypeId, invTypeName, sumBaseQty, sumReserveBaseQty,
                    data.get("keepertype"), data.get("keeper"), data.get("ownertype"), data.get("owner")});
        }
        return builder.build();
    }

    /**
     * 获取有供应链库存时最后的库存结果
     * @param matchResults 匹配后的库存结果
     * @param avaInvData 可用库存数据
     * @return 最后的库存结果
     */
    private static List<JSONObject> getLastInvResult(List<JSONObject> matchResults, DataSet avaInvData) {
        // Builds the joined candidate rows, then allocates stock over them; the result holds one
        // JSONObject per request line that getMatchResults produced.
        List<JSONObject> matchInvResults = new ArrayList<>(matchResults.size());
        DataSet matchAvailableInvData = getMatchAvailableInvData(matchResults, avaInvData);
        matchInvResults.addAll(getMatchResults(matchAvailableInvData).values());
        return matchInvResults;
    }

    /**
     * 获取排序的库存分配结果
     * @param matchResults 匹配后的库存结果
     * @param avaInvData 可用库存数据
     * @return 排序的库存分配结果
     */
    private static DataSet getMatchAvailableInvData(List<JSONObject> matchResults, DataSet avaInvData) {
        // The base row set has exactly 20 fields, and getMatchResults relies on that count to tell
        // whether inventory columns were joined on.
        List<Field> fields = new ArrayList<>(32);
        fields.add(new Field("groupseq", DataType.IntegerType));
        // 头部信息
        fields.add(new Field("saleorgid", DataType.LongType));
        fields.add(new Field("salechannelid", DataType.LongType));
        fields.add(new Field("admindivisionid", DataType.LongType));
        fields.add(new Field("itemid", DataType.LongType));
        fields.add(new Field("materialid", DataType.LongType));
        fields.add(new Field("auxptyid", DataType.LongType));
        fields.add(new Field("baseunitid", DataType.LongType));
        fields.add(new Field("baseunitqty", DataType.BigDecimalType));
        fields.add(new Field("unitid", DataType.LongType));
        fields.add(new Field("unitqty", DataType.BigDecimalType));
        // 分销渠道
        fields.add(new Field("distributionmodeid", DataType.LongType));
        fields.add(new Field("deliverychannelid", DataType.LongType));
        // 渠道仓
        fields.add(new Field("channelwarehouseid", DataType.LongType));
        // 库存组织，仓库
        fields.add(new Field("stockorgid", DataType.LongType));
        fields.add(new Field("warehouseid", DataType.LongType));
        // 分销规则中的库存信息序号
        fields.add(new Field("sortseq", DataType.IntegerType));
        fields.add(new Field("invtypeid", DataType.LongType)); // 库存类型
        // 客户自定义key
        fields.add(new Field("customerKey", DataType.StringType));
        fields.add(new Field("invstatus", DataType.StringType));

        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));

        DataSetBuilder builder = Algo.create("matchResultData").createDataSetBuilder(rowMeta);
        // seq is the line's 1-based position in matchResults and is shared as groupseq by every
        // candidate row of that line.
        int seq = 1;
        for (JSONObject matchResult : matchResults) {
            for (Object item : matchResult.getJSONArray("invdetailinfolist")) {
                JSONObject invDetailInfo = (JSONObject) item;
                // admindivisionid is normalized through formatObejctToLong. invstatus is only set
                // for lines that matched no rule, so it is null for the others.
                builder.append(new Object[]{seq, matchResult.get("saleorgid"), matchResult.get("salechannelid"),
                        CommonUtil.formatObejctToLong(matchResult.get("admindivisionid")), matchResult.get("itemid"),
                        matchResult.get("materialid"), matchResult.get("auxptyid"), matchResult.get("baseunitid"),
                        matchResult.get("baseunitqty"), matchResult.get("unitid"), matchResult.get("unitqty"),
                        invDetailInfo.get("distributionmodeid"), invDetailInfo.get("deliverychannelid"),
                        invDetailInfo.get("channelwarehouseid"), invDetailInfo.get("stockorgid"), invDetailInfo.get("warehouseid"),
                        invDetailInfo.get("sortseq"), invDetailInfo.get("invtypeid"), matchResult.get("customerKey"),
                        matchResult.get("invstatus")});
            }
            seq++;
        }
        DataSet data = builder.build();
        // Candidates with a positive invtypeid must match the service's inventory type exactly,
        // while type 0 matches any type, so the two sets need different join keys.
        if (avaInvData != null) {
            // 库存类型为0和不为0的数据分开关联并自定义查询结果，最后合并
            DataSet invTypeResultData = data.filter("invtypeid > 0")
                    .leftJoin(avaInvData)
                    .on("stockorgid", "org")
                    .on("warehouseid", "warehouse")
                    .on("materialid", "material")
                    .on("auxptyid", "auxpty")
                    .on("baseunitid", "baseunit")
                    .on("invtypeid", "invtype")
                    .select(data.getRowMeta().getFieldNames(), new String[]{"invtype", "avbbaseqty", "keepertype",
                            "keeper", "ownertype", "owner"}).finish();
            // Without the inventory-type condition, one candidate can fan out into a row per
            // inventory type held at its warehouse.
            DataSet noInvTypeResultData = data.filter("invtypeid = 0")
                    .leftJoin(avaInvData)
                    .on("stockorgid", "org")
                    .on("warehouseid", "warehouse")
                    .on("materialid", "material")
                    .on("auxptyid", "auxpty")
                    .on("baseunitid", "baseunit")
                    .select(data.getRowMeta().getFieldNames(), new String[]{"invtype", "avbbaseqty", "keepertype",
                            "keeper", "ownertype", "owner"}).finish();
            // Both selects produce the same columns, so the union lines up. Sorting by groupseq
            // then sortseq makes each line's candidates arrive together in rule order.
            return invTypeResultData.union(noInvTypeResultData).orderBy(new String[]{"groupseq", "sortseq"});
        }
        // Without inventory data the candidates are returned as built, with only the 20 base
        // fields and no sorting step.
        return data;
    }

    /**
     * 获取每一行单据实际的库存分配情况
     * @param matchAvailableInvData 排序的库存分配结果
     * @return 每一行单据实际的库存分配情况
     */
    private static Map<Integer, JSONObject> getMatchResults(DataSet matchAvailableInvData) {
        // Walks the sorted rows once, grouping by groupseq. It fills each line from successive
        // candidates until its base quantity is covered, drawing on a balance shared by all lines
        // with the same stock key.
        Map<Integer, JSONObject> matchResults = new HashMap<>(20);
        try {
            // 判断是否已经齐套
            Set<Integer> seqSet = new HashSet<>(0);
            // matchAvailableRows parks the first stock-less row of each line, so the line can
            // still be reported if no candidate ever has stock.
            Map<Integer, Row> matchAvailableRows = new HashMap<>(20);
            // sumAvbBaseQtyMap holds the remaining available base quantity per stock key across
            // all lines, so stock given to a lower groupseq is gone for later ones.
            Map<String, BigDecimal> sumAvbBaseQtyMap = new HashMap<>(20);
            while (matchAvailableInvData.hasNext()) {
                Row matchAvailableRow = matchAvailableInvData.next();
                int seq = matchAvailableRow.getInteger("groupseq");
                if (seqSet.contains(seq)) { // 跳过已经齐套的行
                    continue;
                }
                // Only joined data has more than 20 fields. The row also needs a non-null,
                // positive avbbaseqty, since the left join leaves it null where no stock matched.
                if(matchAvailableInvData.getRowMeta().getFields().length != 20 && matchAvailableRow.get("avbbaseqty") != null
                        && matchAvailableRow.getBigDecimal("avbbaseqty").compareTo(BigDecimal.ZERO) > 0){ // 有可用库存，分配可用库存
                    // Once a line finds stock, any parked stock-less row for it is dropped, so the
                    // line is not also reported as lacking stock.
                    matchAvailableRows.remove(seq);
                    BigDecimal baseQty = matchAvailableRow.getBigDecimal("baseunitqty");
                    long invTypeId = matchAvailableRow.getLong("invtypeid");
                    if (invTypeId == 0) { // 如果为0，则取供应链返回的库存类型匹配
                        invTypeId = matchAvailableRow.getLong("invtype");
                    }
                    // The key uses the service's inventory type when the candidate had none, so
                    // fanned-out rows of different types draw from separate balances.
                    String key = getGroupFields(matchAvailableRow, invTypeId);
                    // A key's balance is seeded only the first time it is seen; later rows with
                    // the same key read the reduced balance, not the joined avbbaseqty.
                    if (!sumAvbBaseQtyMap.containsKey(key)) {
                        sumAvbBaseQtyMap.put(key, matchAvailableRow.getBigDecimal("avbbaseqty"));
                    }
                    BigDecimal avbBaseQty = sumAvbBaseQtyMap.get(key);
                    JSONObject matchResult;
                    // 初始化结果
                    if (!matchResults.containsKey(seq)) {
                        matchResult = new JSONObject();
                        setMatchResultVO(matchResult, matchAvailableRow);
                        matchResults.put(seq, matchResult); // 未进行库存匹配过的新组
                    } else { // 分组内有库存拆分，分配剩余库存
                        matchResult = matchResults.get(seq);
                        avbBaseQty = sumAvbBaseQtyMap.get(key);
                        BigDecimal sumAvbBaseQty;
                        if (matchResult.containsKey("sumAvbBaseQty")) {
                            sumAvbBaseQty = matchResult.getBigDecimal("sumAvbBaseQty");
                        } else {
                            sumAvbBaseQty = BigDecimal.ZERO;
                        }
                        // For a line already partly supplied, the demand is cut by what it has
                        // received. Example: demand 10 with 6 taken from the first warehouse
                        // leaves 4 to ask of the next.
                        baseQty = baseQty.subtract(sumAvbBaseQty);
                    }
                    // If the first stocked candidate finds its balance used up, the line stays in
                    // matchResults with header fields only.
                    if (BigDecimal.ZERO.compareTo(avbBaseQty) >= 0) { // 有关联到库存结果，但是可用库存已分配完
                        continue;
                    }
                    boolean isEnough = setMatchInvDetailInfo(matchResult, matchAvailableRow, baseQty, avbBaseQty);
                    if (isEnough) { // 可用库存 >= 需求量
                        seqSet.add(seq);
                        // When covered, only the needed amount leaves the balance, so 8 available
                        // minus 4 needed leaves 4 for the next line with that key. Otherwise the
                        // whole available amount is taken and the balance drops to 0.
                        sumAvbBaseQtyMap.put(key, sumAvbBaseQtyMap.get(key).subtract(baseQty));
                    } else { // 可用库存 < 需求量
                        sumAvbBaseQtyMap.put(key, sumAvbBaseQtyMap.get(key).subtract(avbBaseQty));
                    }
                } else { // 无可用库存
                    if (!matchAvailableRows.containsKey(seq) && !matchResults.containsKey(seq)) {
                        matchAvailableRows.put(seq, matchAvailableRow); // 未进行库存匹配
                    }
                }
            }
            // 处理无可用库存的分销库存
            for (Map.Entry<Integer, Row> entry: matchAvailableRows.entrySet()) {
                // Parked lines are emitted from their first candidate row, with invstatus as it
                // came from the candidate data.
                JSONObject matchResult = new JSONObject();
                setMatchResultVO(matchResult, entry.getValue());
                matchResults.put(entry.getValue().getInteger("groupseq"), matchResult); // 未进行库存匹配过的新组
            }
        } finally {
            // The data set is closed even if allocation throws.
            matchAvailableInvData.close();
        }
        return matchResults;
    }

    /**
     * 设置匹配后的分销库存信息
     * @param matchResult 匹配结果
     * @param matchAvailableRow 分销库存信息
     * @param baseQty 实际需要的可用数量（分组后可能会有该组已经消减了一部分库存）
     * @param avbBaseQty 分销库存实际可用数量
     * @return {@code true} - 保存实际可用数量，保存后满足基本单位数量，{@code false} - 保存实际可用数量，保存后不能满足基本单位数量
     */
    private static boolean setMatchInvDetailInfo(JSONObject matchResult, Row matchAvailableRow, BigDecimal baseQty,
                                                 BigDecimal avbBaseQty) {
        // Each call appends one item for this candidate to invdetailinfolist.
        // sumAvbBaseQty likewise adds up across calls for the same line.
        JSONArray invDetailInfo = matchResult.containsKey("invdetailinfolist")
                ? matchResult.getJSONArray("invdetailinfolist") : new JSONArray();
        // The detail records the candidate's routing plus the inventory type, keeper and owner
        // from the service row that supplied the stock.
        JSONObject invDetailItem = new JSONObject();
        invDetailItem.put("distributionmodeid", matchAvailableRow.getLong("distributionmodeid"));
        invDetailItem.put("deliverychannelid", matchAvailableRow.getLong("deliverychannelid"));
        invDetailItem.put("channelwarehouseid", matchAvailableRow.getLong("channelwarehouseid"));
        invDetailItem.put("stockorgid", matchAvailableRow.getLong("stockorgid"));
        invDetailItem.put("warehouseid", matchAvailableRow.getLong("warehouseid"));
        invDetailItem.put("sortseq", matchAvailableRow.getLong("sortseq"));
        invDetailItem.put("invtypeid", matchAvailableRow.getLong("invtype"));
        invDetailItem.put("keepertype", matchAvailableRow.getString("keepertype"));
        invDetailItem.put("keeperid", matchAvailableRow.getLong("keeper"));
        invDetailItem.put("ownertype", matchAvailableRow.getString("ownertype"));
        invDetailItem.put("ownerid", matchAvailableRow.getLong("owner"));
        boolean isEnough = false;
        String invStatus;
        // 需求量<=可用量
        if (baseQty.compareTo(avbBaseQty) <= 0) {
            isEnough = true;
            invStatus = "1"; // 可用
            invDetailItem.put("availablebaseqty", baseQty);
            invDetailItem.put("availableqty", matchAvailableRow.getBigDecimal("unitqty")); // 计算入参的可用量
        } else { // 可用量占满分销规则
            // Short case: the whole available amount is allocated, and UnitConvertHelper converts
            // it from the base unit to the line's unit.
            invStatus = "2"; // 部分可用
            invDetailItem.put("availablebaseqty", avbBaseQty);
            BigDecimal availableQty = UnitConvertHelper.calculateDestQty(avbBaseQty, // 计算入参的可用量
                    matchAvailableRow.getLong("materialid"), matchAvailableRow.getLong("baseunitid"), matchAvailableRow.getLong("unitid"));
            invDetailItem.put("availableqty", availableQty);
        }
        // sumAvbBaseQty keeps the running total allocated to this line, which getMatchResults
        // subtracts from the demand on the next candidate. Example: 6 then 4 gives 10.
        BigDecimal billSumAvbBaseQty = BigDecimal.ZERO;
        if (matchResult.containsKey("sumAvbBaseQty")) {
            billSumAvbBaseQty = new BigDecimal(matchResult.get("sumAvbBaseQty").toString());
        }
        matchResult.put("sumAvbBaseQty", billSumAvbBaseQty.add(invDetailItem.getBigDecimal("availablebaseqty")));

        invDetailInfo.add(invDetailItem);
        // invstatus is overwritten on each call, so the last allocation decides it: a short first
        // warehouse ("2") followed by a covering one ends as "1".
        matchResult.put("invstatus", invStatus);
        matchResult.put("invdetailinfolist", invDetailInfo);
        return isEnough;
    }

    /**
     * 设置库存匹配结果VO
     * @param matchResult 库存匹配结果VO
     * @param matchAvailableRow 分销库存信息
     */
    private static void setMatchResultVO(JSONObject matchResult, Row matchAvailableRow) {
        // Copies only the line-level header fields from a candidate row; the candidate-specific
        // fields are added to invdetailinfolist by setMatchInvDetailInfo.
        matchResult.put("saleorgid", matchAvailableRow.getLong("saleorgid"));
        matchResult.put("salechannelid", matchAvailableRow.getLong("salechannelid"));
        matchResult.put("admindivisionid", matchAvailableRow.getLong("admindivisionid"));
        matchResult.put("itemid", matchAvailableRow.getLong("itemid"));
        matchResult.put("materialid", matchAvailableRow.getLong("materialid"));
        matchResult.put("auxptyid", matchAvailableRow.getLong("auxptyid"));
        matchResult.put("baseunitid", matchAvailableRow.getLong("baseunitid"));
        matchResult.put("baseunitqty", matchAvailableRow.getBigDecimal("baseunitqty"));
        matchResult.put("unitid", matchAvailableRow.getLong("unitid"));
        matchResult.put("unitqty", matchAvailableRow.getBigDecimal("unitqty"));
        matchResult.put("customerKey", matchAvailableRow.getString("customerKey"));
        matchResult.put("invstatus", matchAvailableRow.getString("invstatus"));
    }

    /**
     * 获取分组字段
     * @param matchAvailableRow 可用库存数据
     * @param billInvTypeId 单据上的库存类型
     * @return 分组字段
     */
    private static String getGroupFields(Row matchAvailableRow, long billInvTypeId) {
        // Builds the stock key material_auxpty_baseunit_stockorg_warehouse_invtype with the
        // caller's inventory type, in the same field order as the map overload; for example
        // 100_0_5_20_30_7.
        List<Object> fields = new ArrayList<>(6);
        fields.add(matchAvailableRow.getLong("materialid"));
        fields.add(matchAvailableRow.getLong("auxptyid"));
        fields.add(matchAvailableRow.getLong("baseunitid"));
        fields.add(matchAvailableRow.getLong("stockorgid"));
        fields.add(matchAvailableRow.getLong("warehouseid"));
        fields.add(billInvTypeId);
        return StringUtils.join(fields.toArray(), '_');
    }

    /**
     * 获取分组字段
     * @param map 可用库存数据
     * @return 分组字段
     */
    private static String getGroupFields(Map<String, Object> map){
        // Key for grouping raw service rows, read with the service's own field names in the same
        // order as the Row overload.
        List<Object> fields = new ArrayList<>(6);
        fields.add(map.get("material"));
        fields.add(map.get("auxpty"));
        fields.add(map.get("baseunit"));
        fields.add(map.get("org"));
        fields.add(map.get("warehouse"));
        fields.add(map.get("invtype"));
        return StringUtils.join(fields.toArray(), '_');
    }
}
