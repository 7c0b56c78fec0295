/*
 * Finds the bank instalment plans that can pay an order. getStagePayList loads plans with status
 * "C" that are enabled and valid today. It keeps those whose goods scope (checkMaterialScope) and
 * branch scope (checkBranchScope) accept the order. For each kept plan it loads the stage rows and
 * picks the first row whose minimum amount the paid amount reaches. Each match becomes a JSON
 * holding the plan, its cooperating bank, the stage and the amount.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.ItemClassUtil;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DateUtil;

public class SaleOrderStageHelper {

    public static List<JSONObject> getStagePayList(BigDecimal hasPayAmount, JSONArray goodsList,
        long currentBranchId) {

        List<JSONObject> stagePayList = new ArrayList<>();

        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));

        // The current time is formatted with the system date-time pattern and converted back
        // through DateUtil. That one value serves both bounds, so a plan qualifies when startdate
        // <= now <= enddate.
        String date = CommonUtil.format(TimeServiceHelper.now(),
            TimeServiceHelper.getDateTimeFormatString());
        qFilter.and(new QFilter("startdate", "<=", DateUtil.stringToDateformat(date)));
        qFilter.and(new QFilter("enddate", ">=", DateUtil.stringToDateformat(date)));

        // Joins every field name of the entity with commas, so the loaded objects carry all
        // properties read later.
        MainEntityType entity = MetadataServiceHelper.getDataEntityType("ocdbd_bankstage");
        Object[] fieldKeys = entity.getAllFields().values().stream().map(IMetadata::getName)
            .toArray();
        DynamicObject[] ocdbd_banks = BusinessDataServiceHelper.load(
            "ocdbd_bankstage",
            StringUtils.join(fieldKeys, ','),
            qFilter.toArray());

        for (DynamicObject ocdbdBanks : ocdbd_banks) {
            boolean checkScope = checkMaterialScope(ocdbdBanks, goodsList);
            if (checkScope) {
                boolean isBranchCheck = checkBranchScope(ocdbdBanks, currentBranchId);
                if (isBranchCheck) {
                    JSONObject stageJson = new JSONObject();
                    // The whole plan object, not its id, is stored under "bankstageid".
                    stageJson.put("bankstageid", ocdbdBanks);
                    stageJson.put("cooperbank", ocdbdBanks.getDynamicObject("cooperbankid"));

                    // Stage rows are loaded with a separate query for each plan that passes both
                    // scopes.
                    qFilter = new QFilter("stageid", "=", ocdbdBanks.getLong("id"));
                    entity = MetadataServiceHelper.getDataEntityType("ocdbd_stages");
                    fieldKeys = entity.getAllFields().values().stream().map(IMetadata::getName)
                        .toArray();
                    DynamicObject[] ocdbdStagesList = BusinessDataServiceHelper.load(
                        "ocdbd_stages",
                        StringUtils.join(fieldKeys, ','),
                        qFilter.toArray());
                    for (DynamicObject ocdbdStages : ocdbdStagesList) {
                        // The test is hasPayAmount >= minimumamount, and break keeps only the
                        // first qualifying row, so each plan adds at most one entry. Example: a
                        // payment of 500 against rows in load order with minimums 1000, 300, 100
                        // picks the 300 row. hasPayAmount must not be null.
                        if (hasPayAmount.compareTo(ocdbdStages.getBigDecimal("minimumamount")) == 0
                            || hasPayAmount.compareTo(ocdbdStages.getBigDecimal("minimumamount"))
                            > 0) {
                            stageJson.put("stagesid", ocdbdStages);
                            stageJson.put("stageamount", hasPayAmount);
                            stagePayList.add(stageJson);
                            break;
                        }
                    }
                }
            }
        }
        return stagePayList;
    }

    /**
     * Splits "goodsentity" rows by type: "1" collects goods ids, "2" class ids, "3" brand ids.
     * Other types are ignored, and a missing reference adds null. An "itemselected" of 1 accepts
     * any goods. For 2 and 3 each order line's "goodsid" and "brand" are JSON strings whose "id"
     * is read, and its class ids come from ItemClassUtil.queryClassList.
     */
    private static boolean checkMaterialScope(DynamicObject obj, JSONArray goodsList) {

        DynamicObjectCollection entityList = obj.getDynamicObjectCollection("goodsentity");
        List<String> goodsIdList = new ArrayList<>();
        List<String> goodsBrandList = new ArrayList<>();
        List<Long> goodsClassList = new ArrayList<>();
        for (DynamicObject entity : entityList) {
            String type = entity.getString("type");
            switch (type) {
                case "1":
                    DynamicObject tempGoods = entity.getDynamicObject("goodsid");
                    goodsIdList.add(
                        tempGoods != null ? tempGoods.getString("id") : null);
                    break;
                case "2":
                    DynamicObject tempGoodsClass = entity.getDynamicObject(
                        "itemclassid");
                    goodsClassList.add(
                        tempGoodsClass != null ? tempGoodsClass.getLong("id") : null);
                    break;
                case "3":
                    DynamicObject tempGoodsBrand = entity.getDynamicObject(
                        "brandid");
                    goodsBrandList.add(
                        tempGoodsBrand != null ? tempGoodsBrand.getString("id") : null);
                    break;
            }
        }
        int itemSelect = obj.getInt("itemselected");
        if (itemSelect == 1) {
            return true;
        } else {
            for(int i =0; i< goodsList.size(); i++){

                String goods = goodsList.getJSONObject(i).getString("goodsid");
                String goodsBrand = goodsList.getJSONObject(i).getString("brand");
                String goodsId = goods != null ? JSONObject.parseObject(goods).getString("id") : goods;
                String brand =
                    goodsBrand != null ? JSONObject.parseObject(goodsBrand).getString("id")
                        : goodsBrand;
                List<Object> classIds = ItemClassUtil.queryClassList(goodsId);
                // With 2, the first line whose brand and goods id are both listed decides. It
                // returns true if some listed class is missing from its classes, otherwise false;
                // e.g. listed class 10 with line classes [10, 20] gives false. With 3, the first
                // line whose brand and id are both unlisted returns true if any listed class is
                // among its classes. Lines that meet neither condition are skipped, and if none
                // decides, or itemselected is another value, the result is true.
                switch (itemSelect) {
                    case 2:
                        if (goodsBrandList.contains(brand) && goodsIdList.contains(goodsId)) {
                            for (Long goodClass : goodsClassList) {
                                if(!classIds.contains(goodClass)){
                                    return true;
                                }
                            }
                            return false;
                        }
                        break;
                    case 3:
                        if (!goodsBrandList.contains(brand) && !goodsIdList.contains(goodsId)) {
                            for (Long goodClass : goodsClassList) {
                                if(classIds.contains(goodClass)){
                                    return true;
                                }
                            }
                            return false;
                        }
                        break;
                    default:
                        break;
                }

            }

        }
        return true;
    }

    /**
     * Control method "A" accepts every branch. "B" accepts only when a "branchreeentryentity" row
     * points at currentBranchId with isexecute set. Any other method, including empty, rejects.
     */
    private static boolean checkBranchScope(DynamicObject obj, long currentBranchId) {

        String controlMethod = obj.getString("controlmethod");
        if (StringUtils.equals("A", controlMethod)) {
            return true;
        } else if (StringUtils.equals("B", controlMethod)) {
            DynamicObjectCollection bankEntityList = obj.getDynamicObjectCollection(
                "branchreeentryentity");
            for (DynamicObject branch : bankEntityList) {
                DynamicObject tempBranch = branch.getDynamicObject("branchid");
                boolean isexecute = branch.getBoolean("isexecute");
                if (tempBranch.getLong("id") == currentBranchId && isexecute) {
                    return true;
                }
            }
        }
        return false;

    }
}
