/*
 * Expands each order-split request (sales org, item, administrative division) into a ladder of
 * candidate match rows, then finds the split-rule configurations in ocdbd_distributionrules that
 * fit them, most specific first. matchDistributionRules drives the pipeline. It resolves each
 * division through bd_admindivision and fills country, province, city and county ids, adding
 * coarser copies up to country level. It then doubles the rows with a channel-free variant and
 * adds one more row per item class. Every step mutates one shared list of JSONObjects in place and
 * appends its new rows at the end, so the call order matters. The rows become an in-memory DataSet
 * that is joined against the rule table, sorted by rule and level sequence, and de-duplicated into
 * result objects.
 */
package kd.occ.ocpos.business.inventory.query;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemClassUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 查询智能分单配置规则数据
 *
 */
public class QueryDistributionRulesHelper {

    /**
     * Column of bd_admindivision holding the id of the next-higher division. The street and county
     * steps follow it upward to reach county, city and province ids.
     */
    private static final String KEY_PARENT = "parent";
    /**
     * Level value used to bucket division rows: 4 goes to streets, 3 to county, 2 to city and 1 to
     * provinces.
     */
    private static final String KEY_LEVEL = "level";
    /**
     * Columns selected by every bd_admindivision lookup here. Of these, country and parent are the
     * values the level steps copy into the params.
     */
    private static final String KEY_SELECT_FIELDS = "id, country, level, parent";

    /**
     * 匹配分单规则配置
     *
     * @param rulesParams 传入参数分单参数集合
     */
    @SdkDeprecated
    public static List<JSONObject> matchDistributionRules(List<JSONObject> rulesParams) {
        // Null or empty input returns a fresh empty list without any query. The stream below
        // rebinds rulesParams to a new list, so later appends never grow the caller's list. The
        // caller's JSONObjects that pass the filter are still mutated with location and sequence
        // keys.
        if (CollectionUtils.isEmpty(rulesParams)) {
            return new ArrayList<>(0);
        }

        // 只要销售机构/商品/行政区域三个参数
        rulesParams = rulesParams.stream()
                .filter(rulesParam -> rulesParam.getLongValue("saleOrgId") > 0 && rulesParam.getLongValue("itemId") > 0
                        && rulesParam.getLongValue("adminDivisionId") > 0)
                .collect(Collectors.toList());
        // A param is dropped if its sales org, item or division id is missing or not positive. If
        // none is left, the method returns before touching the database.
        if (rulesParams.size() == 0) {
            return new ArrayList<>(0);
        }


        // 将匹配输入分单参数,按行政区域层级进行拆解
        Set<Long> adminDivisionIds = rulesParams.stream().map(x -> x.getLongValue("adminDivisionId"))
                .collect(Collectors.toSet());
        // One batched query fetches all requested divisions. Ids that this query does not return
        // stay in adminDivisionIds and are later treated as country ids.
        QFilter filter = new QFilter("id", QCP.in, adminDivisionIds);
        DynamicObjectCollection adminDivisions = QueryServiceHelper.query("bd_admindivision",
                KEY_SELECT_FIELDS, filter.toArray());
        // If no division is found, the level buckets are skipped and every requested id falls
        // through to setAdminDivisionInfoByCountry. Every found row is removed from the id set,
        // whatever its level.
        if (!CollectionUtils.isEmpty(adminDivisions)) {

            // 输入参数中删除输入的行政区域ID,剩下的层级则为国家级
            adminDivisionIds.removeAll(adminDivisions.stream()
                    .map(DynamicObjectUtils::getPkValue).collect(Collectors.toSet()));

            // 按级别(层级)来拆分所属行政区域集合数据
            List<DynamicObject> streets = new ArrayList<>();
            List<DynamicObject> county = new ArrayList<>();
            List<DynamicObject> city = new ArrayList<>();
            List<DynamicObject> provinces = new ArrayList<>();
            for (DynamicObject adminDivision : adminDivisions) {
                // A row whose level is outside 1 to 4 goes into no bucket, and it has already been
                // removed from the country set. Its params therefore get no location keys, and
                // getLongValue later reads those keys as 0.
                int level = DynamicObjectUtils.getInt(adminDivision, KEY_LEVEL);
                if (level == 4) {
                    streets.add(adminDivision);
                } else if (level == 3) {
                    county.add(adminDivision);
                } else if (level == 2) {
                    city.add(adminDivision);
                } else if (level == 1) {
                    provinces.add(adminDivision);
                }
            }

            // Each level step matches params by their own adminDivisionId and appends its coarser
            // copies to the end of rulesParams. The copies keep the original division id, and each
            // later step only matches ids in its own bucket, so copies are never expanded twice.
            setAdminDivisionInfoByStreet(streets, rulesParams);
            setAdminDivisionInfoByCounty(county, rulesParams);
            setAdminDivisionInfoByCity(city, rulesParams);
            setAdminDivisionInfoByProvince(provinces, rulesParams);
        }

        // Runs after the level steps, when only ids unknown to bd_admindivision are left. For each
        // of them the division id itself becomes countryId at sortSeq 4.
        setAdminDivisionInfoByCountry(adminDivisionIds, rulesParams);

        // Must follow the location steps, so that the channel-free copies carry filled location
        // keys. Must come before setItemClassRuleParams, which maps rulesSeq 1 and 2 to 3 and 4.
        setSaleOrgAndItemRuleParam(rulesParams);

        // Example: one county request yields 4 location rows and 8 after the channel-free copies.
        // This step then adds 8 more rows for each item class returned for the item.
        setItemClassRuleParams(rulesParams);

        // 构建分单规则配置匹配数据集
        DataSet distributionRulesDataSet = getDistributionRulesParamData(rulesParams);

        // 构建结果数据集(需要去重)
        return buildRulesResult(distributionRulesDataSet);
    }

    /**
     * Resolves each street request two levels up with two batched queries: the streets' parents as
     * counties, then the counties' parents as cities. The county is recorded as the finest level,
     * with countyId, cityId, the city's parent as provinceId and the county's country, at sortSeq
     * 1. The street id itself is never written to a location key.
     */
    private static void setAdminDivisionInfoByStreet(List<DynamicObject> streets, List<JSONObject> rulesParams) {
        if (CollectionUtils.isEmpty(streets)) {
            return;
        }
        Set<Long> countyIds = streets.stream().map(x -> DynamicObjectUtils.getLong(x, KEY_PARENT))
                .collect(Collectors.toSet());
        QFilter qfilter = new QFilter("id", QCP.in, countyIds);
        DynamicObjectCollection counties = QueryServiceHelper.query("bd_admindivision", KEY_SELECT_FIELDS, qfilter.toArray());

        // If a street's parent county is not returned, that street's params match no county below,
        // so they keep no location keys and get no coarser copies.
        Set<Long> cityIds = counties.stream().map(x -> DynamicObjectUtils.getLong(x, KEY_PARENT))
                .collect(Collectors.toSet());
        qfilter = new QFilter("id", QCP.in, cityIds);
        DynamicObjectCollection cities = QueryServiceHelper.query("bd_admindivision", KEY_SELECT_FIELDS, qfilter.toArray());

        // New rows go to a side list and are appended after the loop, so rulesParams is not
        // modified while it is being iterated.
        List<JSONObject> parentRulesParams = new ArrayList<>(rulesParams.size());
        for (JSONObject rulesParam : rulesParams) {
            long adminDivisionId = rulesParam.getLongValue("adminDivisionId");
            for (DynamicObject street : streets) {
                if (adminDivisionId != DynamicObjectUtils.getPkValue(street)) {
                    continue;
                }
                for (DynamicObject county : counties) {
                    // 只处理街道所属的区县
                    if (DynamicObjectUtils.getLong(street, KEY_PARENT) != DynamicObjectUtils.getPkValue(county)) {
                        continue;
                    }
                    long cityId = DynamicObjectUtils.getLong(county, KEY_PARENT);
                    for (DynamicObject city : cities) {
                        if (cityId != DynamicObjectUtils.getPkValue(city)) {
                            continue;
                        }
                        // The country is read from the county row, not from the city row.
                        long countryId = DynamicObjectUtils.getLong(county, "country");
                        rulesParam.put("countryId", countryId);

                        long provinceId = DynamicObjectUtils.getLong(city, KEY_PARENT);
                        rulesParam.put("provinceId", provinceId);
                        rulesParam.put("cityId", cityId);
                        rulesParam.put("countyId", DynamicObjectUtils.getPkValue(county));
                        // sortSeq 1 marks the finest level, and buildParentRulesParamByCounty adds
                        // city (2), province (3) and country (4) rows. Example: street S under
                        // county C, city T, province P and country N gives (N,P,T,C,1) plus
                        // (N,P,T,0,2), (N,P,0,0,3) and (N,0,0,0,4).
                        rulesParam.put("sortSeq", 1);
                        // 生成向上匹配的分单规则数据
                        List<JSONObject> upMatchRulesParams = buildParentRulesParamByCounty(rulesParam, countryId,
                                provinceId, cityId);
                        parentRulesParams.addAll(upMatchRulesParams);
                    }
                }
            }
        }
        rulesParams.addAll(parentRulesParams);
    }

    /**
     * Works like the street step with one query fewer. The county's parent is its city, the city's
     * parent becomes provinceId and the county's country becomes countryId, at sortSeq 1 with the
     * same three coarser copies.
     */
    private static void setAdminDivisionInfoByCounty(List<DynamicObject> counties, List<JSONObject> rulesParams) {
        if (CollectionUtils.isEmpty(counties)) {
            return;
        }
        Set<Long> cityIds = counties.stream().map(x -> DynamicObjectUtils.getLong(x, KEY_PARENT))
                .collect(Collectors.toSet());
        QFilter filter = new QFilter("id", QCP.in, cityIds);
        DynamicObjectCollection cities = QueryServiceHelper.query("bd_admindivision", KEY_SELECT_FIELDS, filter.toArray());
        List<JSONObject> parentRulesParams = new ArrayList<>(rulesParams.size());
        for (JSONObject rulesParam : rulesParams) {
            long adminDivisionId = rulesParam.getLongValue("adminDivisionId");
            for (DynamicObject county : counties) {
                if (adminDivisionId != DynamicObjectUtils.getPkValue(county)) {
                    continue;
                }
                // 设置所在城市ID
                long cityId = DynamicObjectUtils.getLong(county, KEY_PARENT);
                // A county whose parent city is not returned gets no location keys and no coarser
                // copies.
                for (DynamicObject city : cities) {
                    if (cityId != DynamicObjectUtils.getPkValue(city)) {
                        continue;
                    }
                    long countryId = DynamicObjectUtils.getLong(county, "country");
                    rulesParam.put("countryId", countryId);
                    long provinceId = DynamicObjectUtils.getLong(city, KEY_PARENT);
                    rulesParam.put("provinceId", provinceId);
                    rulesParam.put("cityId", cityId);
                    rulesParam.put("countyId", DynamicObjectUtils.getPkValue(county));
                    rulesParam.put("sortSeq", 1);
                    // 生成向上匹配的分单规则数据
                    List<JSONObject> upMatchRulesParams = buildParentRulesParamByCounty(rulesParam, countryId,
                            provinceId, cityId);
                    parentRulesParams.addAll(upMatchRulesParams);
                }
            }
        }
        rulesParams.addAll(parentRulesParams);
    }

    /**
     * A city request needs no extra query, because the city row already holds its parent
     * (provinceId) and its country. It is written at sortSeq 2 with countyId 0, followed by
     * province (3) and country (4) copies.
     */
    private static void setAdminDivisionInfoByCity(List<DynamicObject> cities, List<JSONObject> rulesParams) {
        if (CollectionUtils.isEmpty(cities)) {
            return;
        }
        List<JSONObject> parentRulesParams = new ArrayList<>(rulesParams.size());
        for (JSONObject rulesParam : rulesParams) {
            long adminDivisionId = rulesParam.getLongValue("adminDivisionId");
            for (DynamicObject city : cities) {
                if (adminDivisionId != DynamicObjectUtils.getPkValue(city)) {
                    continue;
                }
                long countryId = DynamicObjectUtils.getLong(city, "country");
                rulesParam.put("countryId", countryId);
                long provinceId = DynamicObjectUtils.getLong(city, KEY_PARENT);
                rulesParam.put("provinceId", provinceId);
                rulesParam.put("cityId", adminDivisionId);
                rulesParam.put("countyId", 0);
                rulesParam.put("sortSeq", 2);
                // 生成向上匹配的分单规则数据
                List<JSONObject> upMatchRulesParams = buildParentRulesParamByCity(rulesParam,countryId, provinceId);
                parentRulesParams.addAll(upMatchRulesParams);
            }
        }
        rulesParams.addAll(parentRulesParams);
    }

    /**
     * A province request writes its own id as provinceId at sortSeq 3 and adds one country-level
     * copy at sortSeq 4.
     */
    private static void setAdminDivisionInfoByProvince(List<DynamicObject> provinces, List<JSONObject> rulesParams) {
        if (CollectionUtils.isEmpty(provinces)) {
            return;
        }
        List<JSONObject> parentRulesParams = new ArrayList<>(rulesParams.size());
        for (JSONObject rulesParam : rulesParams) {
            long adminDivisionId = rulesParam.getLongValue("adminDivisionId");
            for (DynamicObject province : provinces) {
                if (adminDivisionId != DynamicObjectUtils.getPkValue(province)) {
                    continue;
                }
                long countryId = DynamicObjectUtils.getLong(province, "country");
                rulesParam.put("countryId", countryId);
                rulesParam.put("provinceId", adminDivisionId);
                rulesParam.put("cityId", 0);
                rulesParam.put("countyId", 0);
                rulesParam.put("sortSeq", 3);
                // 生成向上匹配的分单规则数据
                parentRulesParams.addAll(buildParentRulesParamByProvince(rulesParam, countryId));
            }
        }
        rulesParams.addAll(parentRulesParams);
    }

    /**
     * The ids here are those the division query did not return. Matching params are set in place
     * at country level with sortSeq 4 and get no coarser copies.
     */
    private static void setAdminDivisionInfoByCountry(Set<Long> adminDivisionIds, List<JSONObject> rulesParams) {
        if (CollectionUtils.isEmpty(adminDivisionIds)) {
            return;
        }
        for (JSONObject rulesParam : rulesParams) {
            long adminDivisionId = rulesParam.getLongValue("adminDivisionId");
            if (adminDivisionIds.contains(adminDivisionId)) {
                rulesParam.put("countryId", adminDivisionId);
                rulesParam.put("provinceId", 0);
                rulesParam.put("cityId", 0);
                rulesParam.put("countyId", 0);
                rulesParam.put("sortSeq", 4);
            }
        }
    }

    /**
     * Applies to every row so far, coarser copies included, so the row count doubles. Originals
     * become rulesSeq 1 and keep whatever saleChannelId they carry. Each copy becomes rulesSeq 2
     * with saleChannelId 0, so it can match rules whose salebranch is 0.
     */
    private static void setSaleOrgAndItemRuleParam(List<JSONObject> rulesParams) {
        List<JSONObject> saleOrgAndItemRuleParams = new ArrayList<>(rulesParams.size());
        for (JSONObject rulesParam : rulesParams) {
            // 设置按商品及其所属分类上下级匹配的参数.
            rulesParam.put("itemClassId", 0);
            rulesParam.put("rulesSeq", 1); // 设置最先规则序号
            // 设置不限制销售渠道的规则参数
            JSONObject saleOrgAndItemRuleParam = new JSONObject();
            // A key absent from the original is copied as null; getLongValue reads it as 0 when
            // the data set is built.
            saleOrgAndItemRuleParam.put("saleOrgId", rulesParam.get("saleOrgId"));
            saleOrgAndItemRuleParam.put("saleChannelId", 0);
            saleOrgAndItemRuleParam.put("itemId", rulesParam.get("itemId"));
            saleOrgAndItemRuleParam.put("itemClassId", 0);
            saleOrgAndItemRuleParam.put("adminDivisionId", rulesParam.get("adminDivisionId"));
            saleOrgAndItemRuleParam.put("countryId", rulesParam.get("countryId"));
            saleOrgAndItemRuleParam.put("provinceId", rulesParam.get("provinceId"));
            saleOrgAndItemRuleParam.put("cityId", rulesParam.get("cityId"));
            saleOrgAndItemRuleParam.put("countyId", rulesParam.get("countyId"));
            saleOrgAndItemRuleParam.put("sortSeq", rulesParam.get("sortSeq"));
            saleOrgAndItemRuleParam.put("rulesSeq", 2); // 设置次一级规则序号
            saleOrgAndItemRuleParams.add(saleOrgAndItemRuleParam);
        }
        rulesParams.addAll(saleOrgAndItemRuleParams);
    }

    /**
     * Runs after the channel-free copies, so both rulesSeq 1 and rulesSeq 2 rows get class
     * variants: 1 becomes 3 and 2 becomes 4. The class lists for all items come from one
     * ItemClassUtil.queryClassListMap call, and an item with no map entry gets no class rows.
     */
    private static void setItemClassRuleParams(List<JSONObject> rulesParams) {
        if (CollectionUtils.isEmpty(rulesParams)) {
            return;
        }
        List<JSONObject> itemClassRuleParams = new ArrayList<>(rulesParams.size());
        Set<Long> itemIds = rulesParams.stream().map(x -> x.getLongValue("itemId")).collect(Collectors.toSet());
        Map<Long, List<Object>> itemIdclassListMap = ItemClassUtil.queryClassListMap(itemIds);
        for (JSONObject rulesParam : rulesParams) {
            long itemId = rulesParam.getLongValue("itemId");
            List<Object> itemClassIds = itemIdclassListMap.get(itemId);
            if (itemClassIds == null) {
                continue;
            }
            for (Object itemClassId : itemClassIds) {
                JSONObject itemClassRuleParam = new JSONObject();
                itemClassRuleParam.put("saleOrgId", rulesParam.get("saleOrgId"));
                // saleChannelId is copied from the source row, so class rows made from rulesSeq 2
                // rows keep channel 0.
                itemClassRuleParam.put("saleChannelId", rulesParam.get("saleChannelId"));
                itemClassRuleParam.put("itemId", itemId);
                itemClassRuleParam.put("itemClassId", itemClassId);
                itemClassRuleParam.put("adminDivisionId", rulesParam.get("adminDivisionId"));
                itemClassRuleParam.put("countryId", rulesParam.get("countryId"));
                itemClassRuleParam.put("provinceId", rulesParam.get("provinceId"));
                itemClassRuleParam.put("cityId", rulesParam.get("cityId"));
                itemClassRuleParam.put("countyId", rulesParam.get("countyId"));
                itemClassRuleParam.put("sortSeq", rulesParam.get("sortSeq"));
                // rulesSeq was stored as an int, and getString turns it into the text "1" or "2"
                // for this comparison. Only those two values are present here, because class rows
                // are appended only after the loop ends.
                String ruleSeq = rulesParam.getString("rulesSeq");
                if (StringUtils.equals(ruleSeq, "1")) {
                    itemClassRuleParam.put("rulesSeq", 3);
                } else if(StringUtils.equals(ruleSeq, "2")){
                    itemClassRuleParam.put("rulesSeq", 4);
                }
                itemClassRuleParams.add(itemClassRuleParam);
            }
        }
        rulesParams.addAll(itemClassRuleParams);
    }

    /**
     * 生成按县级向上匹配的分单规则参数数据
     *
     * @return 分单规则参数
     */
    private static List<JSONObject> buildParentRulesParamByCounty(JSONObject rulesParam, long countryId,
                                                                  long provinceId, long cityId) {
        // Returns three rows in sortSeq order 2, 3, 4: this city-level row, then the province and
        // country rows from buildParentRulesParamByCity. Only location keys and sortSeq are set
        // here; rulesSeq and itemClassId are added later by setSaleOrgAndItemRuleParam.
        List<JSONObject> parentRulesParams = new ArrayList<>(3);
        // 设置向上匹配市级的分单参数
        JSONObject parentRulesParam = new JSONObject();
        parentRulesParam.put("saleChannelId", rulesParam.get("saleChannelId"));
        parentRulesParam.put("saleOrgId", rulesParam.get("saleOrgId"));
        parentRulesParam.put("itemId", rulesParam.get("itemId"));
        parentRulesParam.put("adminDivisionId", rulesParam.get("adminDivisionId"));
        parentRulesParam.put("countryId", countryId);
        parentRulesParam.put("provinceId", provinceId);
        parentRulesParam.put("cityId", cityId);
        parentRulesParam.put("countyId", 0);
        parentRulesParam.put("sortSeq", 2);
        parentRulesParams.add(parentRulesParam);
        // 继续向上构建生成省级及国家级参数
        parentRulesParams.addAll(buildParentRulesParamByCity(rulesParam, countryId, provinceId));
        return parentRulesParams;
    }

    /**
     * 生成按市级向上匹配的分单规则参数数据
     *
     * @return 分单规则参数
     */
    private static List<JSONObject> buildParentRulesParamByCity(JSONObject rulesParam, long countryId, long provinceId) {
        // Returns two rows: a province-level row (sortSeq 3, city and county 0), then the country
        // row from buildParentRulesParamByProvince.
        List<JSONObject> parentRulesParams = new ArrayList<>(3);
        // 设置向上匹配省级的分单参数
        JSONObject parentRulesParam = new JSONObject();
        parentRulesParam.put("saleChannelId", rulesParam.get("saleChannelId"));
        parentRulesParam.put("saleOrgId", rulesParam.get("saleOrgId"));
        parentRulesParam.put("itemId", rulesParam.get("itemId"));
        parentRulesParam.put("adminDivisionId", rulesParam.get("adminDivisionId"));
        parentRulesParam.put("countryId", countryId);
        parentRulesParam.put("provinceId", provinceId);
        parentRulesParam.put("cityId", 0);
        parentRulesParam.put("countyId", 0);
        parentRulesParam.put("sortSeq", 3);
        parentRulesParams.add(parentRulesParam);

        // 继续向上构建生成国家级参数
        parentRulesParams.addAll(buildParentRulesParamByProvince(rulesParam, countryId));
        return parentRulesParams;
    }

    /**
     * 生成按省级向上匹配的分单规则参数数据
     *
     * @return 分单规则参数
     */
    private static List<JSONObject> buildParentRulesParamByProvince(JSONObject rulesParam, long countryId) {
        // Returns a single country-level row with province, city and county set to 0, which can
        // only join rules that also have 0 in those columns.
        List<JSONObject> parentRulesParams = new ArrayList<>(3);
        // 设置向上匹配国家级的分单参数
        JSONObject parentRulesParam = new JSONObject();
        parentRulesParam.put("saleChannelId", rulesParam.get("saleChannelId"));
        parentRulesParam.put("saleOrgId", rulesParam.get("saleOrgId"));
        parentRulesParam.put("itemId", rulesParam.get("itemId"));
        parentRulesParam.put("adminDivisionId", rulesParam.get("adminDivisionId"));
        parentRulesParam.put("countryId", countryId);
        parentRulesParam.put("provinceId", 0);
        parentRulesParam.put("cityId", 0);
        parentRulesParam.put("countyId", 0);
        parentRulesParam.put("sortSeq", 4);
        parentRulesParams.add(parentRulesParam);
        return parentRulesParams;
    }

    /**
     * Public lookup of the class list that ItemClassUtil.queryClassList returns for one item,
     * keyed by the item's primary key.
     */
    public static List<Object> getAllItemClasses(DynamicObject item) {
        long itemId = DynamicObjectUtils.getPkValue(item);
        return ItemClassUtil.queryClassList(itemId);
    }

    /**
     * 构建分单规则配置匹配准备数据集
     *
     * @param rulesParams 传入参数
     * @return 数据集
     */
    private static DataSet getDistributionRulesParamData(List<JSONObject> rulesParams) {
        // The column order here must match the order of values passed to builder.append below.
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("sortSeq", DataType.IntegerType)); // 匹配顺序
        fields.add(new Field("rulesSeq", DataType.IntegerType)); // 规则序号
        fields.add(new Field("saleChannelId", DataType.LongType)); // 销售渠道主键
        fields.add(new Field("saleOrgId", DataType.LongType)); // 销售机构主键
        fields.add(new Field("itemId", DataType.LongType)); // 销售商品主键
        fields.add(new Field("itemClassId", DataType.LongType)); // 商品分类主键
        fields.add(new Field("adminDivisionId", DataType.LongType)); // 行政区域主ID
        fields.add(new Field("countryId", DataType.LongType)); // 国家ID
        fields.add(new Field("provinceId", DataType.LongType)); // 省份ID
        fields.add(new Field("cityId", DataType.LongType)); // 城市ID
        fields.add(new Field("countyId", DataType.LongType)); // 区县ID
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        DataSetBuilder builder = Algo.create("RulesParamData").createDataSetBuilder(rowMeta);
        int size = rulesParams.size();
        // These id sets feed IN clauses on the rule query so that only rules touching some param
        // value are loaded. Exact matching of whole rows happens later in the joins.
        Set<Long> itemIds = new HashSet<>(size);
        Set<Long> saleChannelIds = new HashSet<>(size);
        Set<Long> saleOrgIds = new HashSet<>(size);
        Set<Long> countryIds = new HashSet<>(size);
        Set<Long> provinceIds = new HashSet<>(size);
        Set<Long> cityIds = new HashSet<>(size);
        Set<Long> countyIds = new HashSet<>(size);
        Set<Long> itemClassIds = new HashSet<>(size);
        for (JSONObject rulesParam : rulesParams) {
            long itemId = rulesParam.getLongValue("itemId");
            itemIds.add(itemId);
            long saleOrgId = rulesParam.getLongValue("saleOrgId");
            saleOrgIds.add(saleOrgId);
            long saleChannelId = rulesParam.getLongValue("saleChannelId");
            // Channels that are not positive are left out of the set, and 0 is added back
            // explicitly before the query.
            if (saleChannelId > 0) {
                saleChannelIds.add(saleChannelId);
            }

            long countryId = rulesParam.getLongValue("countryId");
            countryIds.add(countryId);
            long provinceId = rulesParam.getLongValue("provinceId");
            provinceIds.add(provinceId);
            long cityId = rulesParam.getLongValue("cityId");
            cityIds.add(cityId);
            long countyId = rulesParam.getLongValue("countyId");
            countyIds.add(countyId);

            long itemClassId = rulesParam.getLongValue("itemClassId");
            itemClassIds.add(itemClassId);
            // sortSeq, rulesSeq and adminDivisionId are appended as stored. Every other column
            // uses the long values read above, in which a missing key is 0.
            builder.append(rulesParam.get("sortSeq"), rulesParam.get("rulesSeq"), saleChannelId, saleOrgId, itemId,
                    itemClassId, rulesParam.get("adminDivisionId"), countryId, provinceId, cityId, countyId);
        }
        // This set is the left side of three right joins, one per rule shape. Item rules (goods>0,
        // itemclass 0) join on all keys including item. Class rules (goods 0, itemclass>0) join on
        // class instead of item and are kept for rulesSeq 3 and 4. Rules with neither join without
        // item and are kept for rulesSeq 1 and 2. A rule row with no matching param has null param
        // columns, so the trailing rulesSeq filter drops it.
        DataSet rulesParamData = builder.build();

        // 构建分单规则配置数据集, 只查询启用状态的分单规则数据
        String selectedFields = String.join(",", "salebranch", "saleorg", "goods", "country", "province", "city", "county", "itemclass",
                "mode", "branch", "stock", "inventoryorg", "erpstock", "priority");
        // The dimension filters below are ANDed onto the filter from F7Utils.getEnableFilter().
        QFilter filter = F7Utils.getEnableFilter();
        // 销售渠道IDs
        saleChannelIds.add(0L);
        // Adding 0 lets the query also load rules that leave the channel open. The location sets
        // already contain 0 from the coarser rows.
        filter.and("salebranch", QCP.in, saleChannelIds);
        // 销售机构IDs
        filter.and("saleorg", QCP.in, saleOrgIds);
        // goods 0 is needed for class rules and for rules that name no item. itemclass 0 is needed
        // for the item-level rows.
        itemIds.add(0L);
        filter.and("goods", QCP.in, itemIds);
        itemClassIds.add(0L);
        filter.and("itemclass", QCP.in, itemClassIds);
        // Each location column is only checked against values seen in any row; the joins then
        // compare whole combinations.
        filter.and("country", QCP.in, countryIds);
        filter.and("province", QCP.in, provinceIds);
        filter.and("city", QCP.in, cityIds);
        filter.and("county", QCP.in, countyIds);

        // 分单规则数据集（未排序处理）
        DataSet distributionRulesData = QueryServiceHelper.queryDataSet(QueryDistributionRulesHelper.class.getName(),
                "ocdbd_distributionrules", selectedFields, filter.toArray(), "");

        // itemClassId=0 且 itemId>0
        DataSet itemData = rulesParamData.rightJoin(distributionRulesData.filter("itemclass = 0 AND goods>0"))
                .on("saleChannelId", "salebranch")
                .on("saleOrgId", "saleorg")
                .on("itemId", "goods")
                .on("itemClassId", "itemclass")
                .on("countryId", "country")
                .on("provinceId", "province").on("cityId", "city").on("countyId", "county")
                .select(rulesParamData.getRowMeta().getFieldNames(), new String[]{"mode", "branch", "stock",
                        "inventoryorg", "erpstock", "priority"}).finish().filter("rulesSeq IN (1,2)");

        // itemClassId>0 且 itemId = 0
        DataSet itemClassData = rulesParamData.rightJoin(distributionRulesData.filter("itemclass > 0 AND goods=0"))
                .on("saleChannelId", "salebranch")
                .on("saleOrgId", "saleorg")
                .on("itemClassId", "itemclass")
                .on("countryId", "country")
                .on("provinceId", "province").on("cityId", "city").on("countyId", "county")
                .select(rulesParamData.getRowMeta().getFieldNames(), new String[]{"mode", "branch", "stock",
                        "inventoryorg", "erpstock", "priority"}).finish().filter("rulesSeq IN (3,4)");

        // itemId = 0 且 itemClassId = 0
        DataSet noItemClassData = rulesParamData.rightJoin(distributionRulesData.filter("itemclass = 0 AND goods=0"))
                .on("saleChannelId", "salebranch")
                .on("saleOrgId", "saleorg")
                .on("itemClassId", "itemclass")
                .on("countryId", "country")
                .on("provinceId", "province").on("cityId", "city").on("countyId", "county")
                .select(rulesParamData.getRowMeta().getFieldNames(), new String[]{"mode", "branch", "stock",
                        "inventoryorg", "erpstock", "priority"}).finish().filter("rulesSeq IN (1,2)");

        // The result is sorted ascending, with rulesSeq 1 to 4 first. Next comes sortSeq, so finer
        // levels (county = 1) precede coarser ones (country = 4), then the id columns. priority is
        // last, so it only orders rows that tie on every key before it.
        return itemData.union(itemClassData).union(noItemClassData).orderBy(new String[]{"rulesSeq","sortSeq",
                "saleChannelId", "itemId", "saleOrgId", "itemClassId", "adminDivisionId","priority"});
    }

    /**
     * 构建分单规则配置匹配结果集,并去除重复的规则数据
     *
     * @param distributionRulesData 查询的分单规则集
     * @return 规则结果集合
     */
    private static List<JSONObject> buildRulesResult(DataSet distributionRulesData) {
        // Reads the sorted data set once and keeps the first row for each key from getGroupFields.
        // The finally block closes the data set even if reading fails.
        List<JSONObject> rulesResults = new ArrayList<>();
        try {
            Set<String> keySet = new HashSet<>(20);
            while (distributionRulesData.hasNext()) {
                Row row = distributionRulesData.next();
                // The key leaves out rulesSeq and saleChannelId, so rows that differ only in those
                // collapse into the first in sort order.
                String key = getGroupFields(row);
                // Example: a request without saleChannelId yields rulesSeq 1 and 2 rows that both
                // carry channel 0. A rule with salebranch 0 joins both, and only the earlier
                // rulesSeq 1 row is kept.
                if (keySet.contains(key)) {
                    continue;
                }
                keySet.add(key);
                // 设置结果返回值
                JSONObject rulesResult = new JSONObject();
                // saleChannelId is the param's channel, so it is 0 for rows from channel-free
                // params. adminDivisionId is the id the caller passed, so a result can be traced
                // back to its request.
                rulesResult.put("saleChannelId", row.getLong("saleChannelId"));
                rulesResult.put("saleOrgId", row.getLong("saleOrgId"));
                rulesResult.put("itemId", row.getLong("itemId"));
                rulesResult.put("adminDivisionId", row.getLong("adminDivisionId"));
                // Rule columns are renamed for callers: mode to distributionModeId, branch to
                // deliveryChannelId, stock to channelwarehouseid, inventoryorg to stockOrgId and
                // erpstock to warehouseId.
                rulesResult.put("distributionModeId", row.getLong("mode"));
                rulesResult.put("deliveryChannelId", row.getLong("branch"));
                rulesResult.put("channelwarehouseid", row.getLong("stock"));
                rulesResult.put("stockOrgId", row.getLong("inventoryorg"));
                rulesResult.put("warehouseId", row.getLong("erpstock"));
                rulesResult.put("priority", row.getInteger("priority"));
                rulesResults.add(rulesResult);
            }
        } finally {
            distributionRulesData.close();
        }
        return rulesResults;
    }

    /**
     * Builds the de-dup key by joining the values with '_'. Two rows collide only when their
     * level, location ids, item class and every returned rule column are equal. priority is read
     * as a long here but as an integer in the result; only the key text is compared.
     */
    private static String getGroupFields(Row row) {
        // 15 is the number of fields added below.
        List<Object> fields = new ArrayList<>(15);
        fields.add(row.getInteger("sortSeq"));
        fields.add(row.getLong("saleOrgId"));
        fields.add(row.getLong("itemId"));
        fields.add(row.getLong("itemClassId"));
        fields.add(row.getLong("adminDivisionId"));
        fields.add(row.getLong("countryId"));
        fields.add(row.getLong("provinceId"));
        fields.add(row.getLong("cityId"));
        fields.add(row.getLong("countyId"));
        fields.add(row.getLong("mode"));
        fields.add(row.getLong("branch"));
        fields.add(row.getLong("stock"));
        fields.add(row.getLong("inventoryorg"));
        fields.add(row.getLong("erpstock"));
        fields.add(row.getLong("priority"));
        return StringUtils.join(fields.toArray(),'_');
    }
}
