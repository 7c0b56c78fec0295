/*
 * Matches offline-store promotion plans against a retail sale request and applies the executed
 * promotions of a sale order to its goods lines. matchPromotion loads the audited plans through
 * getAllPlan, filters each plan in filterPlan and hands the matches to PromotionCalcHelper, while
 * the view helpers write results into the order's promotion entries. executePromotionCalcRule
 * first resets each goods line's promotion discount, then runs the executed promotion rows in
 * priority order through doPromotionItem, whose per-type handlers recalculate line amounts and add
 * execution rows. checkTicketSexclusive evaluates ticket and promotion exclusivity rules for a
 * ticket or promotion being chosen.
 */
package kd.occ.ocpos.business.promotion;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.PromotionEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.ItemClassNodeUtil;
import kd.occ.ocpos.business.saleorder.SaleAmountHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderAmountHelper;
import kd.occ.ocpos.common.entity.PlanEntity;
import kd.occ.ocpos.common.entity.StopWatchEntity;
import kd.occ.ocpos.common.entity.UnMatchPlansEntity;
import kd.occ.ocpos.common.entity.request.CxRequestEntity;
import kd.occ.ocpos.common.entity.request.CxResultEntity;
import kd.occ.ocpos.common.entity.request.LadRequestEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.occ.ocpos.common.entity.request.ResMultiPromotionEntity;
import kd.occ.ocpos.common.entity.request.ResPromotionEntity;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.result.AllPlanResult;
import kd.occ.ocpos.common.result.FilterPlanResult;
import kd.occ.ocpos.common.result.PlanResult;
import kd.occ.ocpos.common.util.CloneUtil;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.occ.ocpos.common.util.promotion.CommonUtils;
import kd.occ.ocpos.common.util.promotion.LoggerInfo;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 零售单公共类
 **/
@SdkDeprecated
public class SaleorderPromotionHelper {

    private static final Log logger = LogFactory.getLog(SaleorderPromotionHelper.class);

    /**
     * Validates the request only by logging, copies it with CloneUtil.deepClone and runs all
     * matching on the copy rather than on originReq. The result pairs the discounts computed for
     * matched plans with the list of unmatched plans, and the unmatched list is returned even when
     * nothing matched, so callers can remove stale promotion rows with it.
     */
    public static CxResultEntity matchPromotion(CxRequestEntity originReq) {

        // check only writes log lines for an empty entry list, a missing date, a missing member id
        // or duplicate entry ids; it never stops the match, so an incomplete request still goes
        // through filtering.
        check(originReq);
        CxRequestEntity req = (CxRequestEntity) CloneUtil.deepClone(originReq);
        // The stopwatch collects named timing points across the whole match and is passed down so
        // getAllPlan can record its own query points as well.
        StopWatchEntity sw = StopWatchEntity.startStopWatch("促销耗时");
        FilterPlanResult filterPlanResult = calcValidPlans(req, sw);

        List<PlanEntity> plans = filterPlanResult.getPlanEntityList();
        List<UnMatchPlansEntity> unMatched = filterPlanResult.getUnMatchPlansList();

        sw.addPoint("过滤并计算优惠条件", sw);

        // Matched plans are logged by bill number and name, followed by the unmatched ones with
        // their reasons; when nothing matched only the unmatched list is logged, and a fixed
        // message is written when both lists are empty.
        if (plans.size() > 0){
            StringBuilder planStr = new StringBuilder("命中的促销方案：");
            for (PlanEntity planEntity : plans){
                planStr.append(String.format(" %s: %s",planEntity.getBillNo(),planEntity.getName()));
            }
            logger.info(planStr.toString());
            StringBuilder unPlanStr = new StringBuilder("未命中的促销方案：");
            for (UnMatchPlansEntity unMatchPlansEntity : unMatched){
                unPlanStr.append(String.format(" %s :%s :%s",unMatchPlansEntity.getBillNo(),unMatchPlansEntity.getName(),unMatchPlansEntity.getErrMsg()));
            }
            logger.info(unPlanStr.toString());
        }else if (unMatched.size() > 0){
            StringBuilder unPlanStr = new StringBuilder("未命中的促销方案：");
            for (UnMatchPlansEntity unMatchPlansEntity : unMatched){
                unPlanStr.append(String.format(" %s :%s :%s",unMatchPlansEntity.getBillNo(),unMatchPlansEntity.getName(),unMatchPlansEntity.getErrMsg()));
            }
            logger.info(unPlanStr.toString());
        }else {
            logger.info("没有命中任何促销方案");
        }

        // Only plans that passed filterPlan reach the discount calculation; the unmatched plans go
        // straight into the result beside it.
        List<ResMultiPromotionEntity> materialsEntryDiscount = PromotionCalcHelper.calcDiscount(plans);

        sw.addPoint("计算优惠结果", sw);
        // The printed timings go through LoggerInfo, while the plan lists above go to the class
        // logger.
        LoggerInfo.info(sw.print(sw));

        return new CxResultEntity(materialsEntryDiscount, unMatched);
    }

    /**
     * @描述 计算可用
     **/
    public static FilterPlanResult calcValidPlans(CxRequestEntity req, StopWatchEntity sw) {
        // 1.get plan
        List<PlanEntity> origPlans = getAllPlan(req, sw);
        // 2.过滤
        return filterPlan(origPlans, req);
    }

    /**
     * @param req
     * @return 促销方案列表，未查到时返回null
     * @描述获取所有使用的单据方案
     **/
    public static List<PlanEntity> getAllPlan(CxRequestEntity req, StopWatchEntity sw) {

        // The stopwatch is optional: getAllPlan may be called with null, and then no timing points
        // are recorded.
        if (sw != null) {
            sw.addPoint("开始查询缓存", sw);
        }
        // Only plans with bill status C, promotion status B and the offline-store flag set are
        // loaded; the letter codes are compared as stored.
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and(new QFilter("promotestatus", "=", "B"));
        filter.and(new QFilter("isofflinestoreprom", "=", true));
        // 获取所有字段
        MainEntityType type = MetadataServiceHelper.getDataEntityType("ocdpm_promote");
        // Every field name of the ocdpm_promote metadata is collected and joined with commas, so
        // load returns fully populated promotion objects for buildPlanEntity to read.
        Object[] fieldKeys = type.getAllFields().values().stream().map(IMetadata::getName).toArray();

        DynamicObject[] promotionList = BusinessDataServiceHelper.load("ocdpm_promote", StringUtils.join(fieldKeys, ','), filter.toArray());
        // With no matching plan the method returns null rather than an empty list; filterPlan
        // treats null and empty alike, and the message here goes to standard output instead of the
        // logger.
        if (promotionList.length == 0) {
            System.out.print("未匹配到促销方案");
            return null;
        }

        // The loaded promotions are converted to PlanEntity objects and passed through
        // AllPlanResult, whose second argument is null here, before the list is read back out.
        List<PlanEntity> planList = BuildParamHelper.buildPlanEntity(promotionList);
        AllPlanResult allPlan = new AllPlanResult(planList, null);
        List<PlanEntity> plans = allPlan.getPlanEntityList();
        if (sw != null) {
            sw.addPoint("完成查询缓存", sw);
        }
        return plans;
    }

    /**
     * @param planList
     * @return kd.occ.ocpos.common.result.FilterPlanResult
     **/
    public static FilterPlanResult filterPlan(List<PlanEntity> planList, CxRequestEntity req) {

        // Every plan ends up in exactly one of these two lists: matched plans in results, rejected
        // ones with a reason in unMatchResults.
        List<PlanEntity> results = new ArrayList<>();
        List<UnMatchPlansEntity> unMatchResults = new ArrayList<>();

        PlanResult planResult;

        // A null or empty plan list, which is what getAllPlan gives when nothing is loaded, yields
        // two empty lists rather than null, so callers can read both lists without checks.
        if (planList == null || planList.size() == 0) {
            LoggerInfo.info("未匹配到促销方案");
            return new FilterPlanResult(results, unMatchResults);
        }
        UnMatchPlansEntity unMatchPlanResult;
        String msg;
        for (PlanEntity plan : planList) {
            // 基础单据时间过滤有效期
            planResult = PromotionFilterHelper.matchPlanParam(plan, req.getBillDate(), req.getStoreId(), req.getMemberId(),
                    req.getMemberLevelId(), req.getMemberLabelId(), req.getMaterialEntries());
            // The message from the base check is kept so that a rejected plan can be reported with
            // it plus a not-satisfied suffix.
            msg = planResult.getMsg();
            if (planResult.isResult()) {

                // Plans whose type name is in the whole-order set use the whole-order matcher; all
                // others use the goods-specific matcher. Both return null for a match and an
                // unmatched entry otherwise.
                if (PromotionEnum.wholePromotion().contains(plan.getTypeName())) {
                    // 整单优惠各自的具体匹配逻辑
                    unMatchPlanResult = WholePromotionHelper.matchWholePlan(req, plan);
                } else {
                    // 优惠条件中指定商品 各自的具体匹配逻辑
                    unMatchPlanResult = SimplePromotionHelper.matchSimplePlan(req, plan);
                }
                // A null result from either matcher means the plan applies to this request.
                if (unMatchPlanResult == null) {
                    results.add(plan);
                } else {
                    unMatchResults.add(unMatchPlanResult);
                }
            } else {
                // When the base parameters fail, the suffix is appended and the unmatched entry is
                // built here, without calling the detailed matchers.
                msg += "不满足";
                unMatchResults.add(BuildParamHelper.buildUnMatch(plan, msg));
            }
        }

        return new FilterPlanResult(results, unMatchResults);
    }

    /**
     * Merges promotion results into the promotionentity collection of the view's data entity. Each
     * result's promotions are passed with an index map so BuildParamHelper can find an existing
     * row for a promotion id; the view is refreshed once after all results are merged.
     */
    public static void setPromotionInfo(IFormView view, List<ResMultiPromotionEntity> resMultiPromotionEntityList) {
        for (ResMultiPromotionEntity resMultiPromotionEntity : resMultiPromotionEntityList) {
            List<ResPromotionEntity> promotionEntityList = resMultiPromotionEntity.getPromotions();
            // The collection is read again for every result, so rows added for an earlier result
            // are seen when the index map is rebuilt.
            DynamicObjectCollection saleorderPromotionList = view.getModel().getDataEntity(true).getDynamicObjectCollection("promotionentity");

            Map<String, Integer> promotionIdMap = new HashMap<>();

            // 遍历已存在的促销执行数据
            for (int i = 0; i < saleorderPromotionList.size(); i++) {
                DynamicObject promotion = (DynamicObject) saleorderPromotionList.get(i);
                String promotionId = promotion.getString("promotionid");
                // Only the first row for each promotion id is indexed; later rows with the same id
                // do not replace that position.
                if (!promotionIdMap.containsKey(promotionId)) {
                    promotionIdMap.put(promotionId, i);
                }
            }
            // 进行数据补充
            for (ResPromotionEntity resPromotionEntity : promotionEntityList) {
                BuildParamHelper.buildSaleOrderPromotion(resPromotionEntity, saleorderPromotionList, promotionIdMap);
            }
        }
        view.updateView("promotionentity");
    }

    /**
     * @param deleteIndexs
     * @return void
     **/
    public static void afterDeleteRowReMatchPromoteRule(IFormView view, int[] deleteIndexs) {
        // For any entity other than the retail sale order the method returns without touching the
        // model or the view.
        if (!StringUtils.equals("ocpos_saleorder", view.getEntityId())) {
            return;
        }
        DynamicObject currentBill = view.getModel().getDataEntity(true);
        DynamicObjectCollection saleOrderGoodList = currentBill.getDynamicObjectCollection("goodsentryentity");
        DynamicObjectCollection saleOrderPromotionList = currentBill.getDynamicObjectCollection("promotionentity");

        // 说明是全删
        if (saleOrderGoodList.size() == 0) {
            // With no goods lines left, every promotion row is cleared, since no line remains to
            // carry a promotion.
            saleOrderPromotionList.clear();
            view.updateView("promotionentity");
            return;
        }
        // 已删除，根据删除规则重新定位促销
        List<Integer> reMatchIndex = BuildParamHelper.buildAfterDeletePromotion(saleOrderGoodList, saleOrderPromotionList, deleteIndexs);
        // BuildParamHelper adjusts the promotion rows for the deleted indexes and returns the
        // goods line indexes whose promotions must be matched again; each of them is re-matched
        // one at a time against the current goods list.
        if (reMatchIndex.size() > 0) {
            for (Integer index : reMatchIndex) {
                // 查询指定点促销活动
                BuildParamHelper.matchItemPromotion(view, saleOrderGoodList, index);
            }
        }
        view.updateView("promotionentity");
    }

    /**
     * @描述 清除获取的未匹配到的优惠方案
     **/
    public static void clearUnMatchPromotion(IFormView view, List<UnMatchPlansEntity> unMatchPlan) {
        // Removes from promotionentity every row whose promotion id equals the id of an unmatched
        // plan, then refreshes the grid.
        DynamicObject currentBill = view.getModel().getDataEntity(true);
        DynamicObjectCollection saleOrderPromotionList = currentBill.getDynamicObjectCollection("promotionentity");

        // An empty promotion collection skips the loops, but the view is still refreshed.
        if (saleOrderPromotionList.size() > 0) {
            DynamicObject saleOrderPromotion;
            String[] goodSeq;
            List<String> goodSeqList;
            for (UnMatchPlansEntity unMatchPlansEntity : unMatchPlan) {
                Iterator<DynamicObject> iterator;
                // Rows are removed through the iterator, which lets them be dropped while the
                // collection is being walked; a fresh iterator is taken for each unmatched plan.
                for (iterator = saleOrderPromotionList.iterator(); iterator.hasNext(); ) {
                    saleOrderPromotion = iterator.next();

                    goodSeq = saleOrderPromotion.getString("promotiongoodseq").split(",");
                    goodSeqList = new ArrayList<>();
                    Collections.addAll(goodSeqList, goodSeq);

                    // The unmatched plan's id is the receiver of equals, so each unmatched entry
                    // needs a non-null id; the row's promotionid is read as a string for the
                    // comparison.
                    if (unMatchPlansEntity.getId().equals(saleOrderPromotion.getString("promotionid"))) {
                        iterator.remove();
                    }

                }
            }
        }
        view.updateView("promotionentity");
    }


    /**
     * Validates a promotion request by writing log lines only; no exception is thrown and nothing
     * is returned, so callers continue whatever the outcome.
     */
    public static void check(CxRequestEntity req) {
        if (req.getMaterialEntries().size() == 0) {
            LoggerInfo.info("商品分录不能为空");
        }
        if (CommonUtils.isEmpty(req.getBillDate())) {
            LoggerInfo.info("单据日期不能为空");
        }
        // The member id is required only when the request is flagged as a member sale.
        if (req.isMember() && CommonUtils.isEmpty(req.getMemberId())) {
            LoggerInfo.info("会员id不能为空");
        }

        List<MaterialEntryEntity> materialList = req.getMaterialEntries();
        // The map serves as a set of entry ids already seen; a repeated id logs a message and is
        // stored again, so three equal ids produce two messages.
        Map<Integer, String> entryIdMap = new HashMap<>(0);
        for (MaterialEntryEntity m : materialList) {
            if (entryIdMap.containsKey(m.getEntryId())) {
                LoggerInfo.info(String.format("商品分录id重复，重复的entryId=%d", m.getEntryId()));
            }
            entryIdMap.put(m.getEntryId(), null);
        }
    }

    /**
     * @param req
     * @param sumQty
     * @param sumGoodsAmount
     * @描述 重点匹配阶梯满赠促销规则
     **/
    public static DynamicObject matchLadPromotion(LadRequestEntity req, BigDecimal sumQty, BigDecimal sumGoodsAmount) {
        // Holds the last rule in load order that meets its threshold; every rule is checked and a
        // later match replaces an earlier one, so the order in which rules are loaded decides
        // which tier is returned.
        DynamicObject matchPromotionRule = null;
        // 获取促销方案
        DynamicObject promotion = req.getPromotion();
        // 获取相关所有阶梯规则
        DynamicObject[] promotionRuleList = BuildParamHelper.selectPromoteRuleList(promotion.getString("id"));
        // A promotion with no ladder rules yields null, which doPromotionItem treats as no tier
        // reached and skips the line.
        if (promotionRuleList == null || promotionRuleList.length == 0) {
            return null;
        }
        for (DynamicObject promotionRule : promotionRuleList) {
            // The quantity-control flag decides whether the minimum quantity must be met as well
            // as the amount threshold.
            Boolean isControlQty = promotionRule.getBoolean("isqtycontrol");
            // 下限数量
            BigDecimal minQty = promotionRule.getBigDecimal("minqty");

            // 如果启用了数量管控
            if (isControlQty) {
                // 阶梯满金额赠/阶梯满金额减/阶梯满金额折扣
                if (PromotionEnum.amountPromotion().contains(req.getPromotionType().getPromoteType()) && sumGoodsAmount.compareTo(promotionRule.getBigDecimal("targetamount")) >= 0 && sumQty.compareTo(minQty) >= 0) {
                    // With quantity control only amount-type promotions can match: the total
                    // amount must reach targetamount and the total quantity must reach minqty.
                    // Example: amount 500 and quantity 3 against target 400 and minqty 2 match;
                    // quantity 1 does not.
                    matchPromotionRule = promotionRule;
                }
            } else {
                // 未启用数量管控时，按金额或数量门槛匹配
                if (PromotionEnum.amountPromotion().contains(req.getPromotionType().getPromoteType()) && sumGoodsAmount.compareTo(promotionRule.getBigDecimal("targetamount")) >= 0) {
                    // Without quantity control, amount-type promotions compare only the total
                    // amount with targetamount.
                    matchPromotionRule = promotionRule;
                }
                // Quantity-type promotions compare the total quantity with targetqty; both
                // comparisons accept equality, so a total exactly equal to a target reaches that
                // tier.
                if (PromotionEnum.qtyPromotion().contains(req.getPromotionType().getPromoteType()) && sumQty.compareTo(promotionRule.getBigDecimal("targetqty")) >= 0) {
                    matchPromotionRule = promotionRule;
                }
            }
        }

        return matchPromotionRule;
    }

    /**
     * 获取优惠规则
     * @param doPromote         优惠信息
     * @param promoteType       优惠类型
     * @param doPromoteRule     优惠规则
     * @param doGoodsEntry      当前商品
     * @param docGoodsEntries   商品集合
     * @param goodsSeqArray     执行商品
     * @param mapQtyAmount      数量与金额
     */
    public static DynamicObject getPromoteRule(DynamicObject doPromote, String promoteType, DynamicObject doPromoteRule,
                                               DynamicObject doGoodsEntry, DynamicObjectCollection docGoodsEntries,
                                               String[] goodsSeqArray,  Map<String, BigDecimal> mapQtyAmount){
        // Wraps the promotion and its type enum so matchLadPromotion can tell amount ladders from
        // quantity ladders.
        LadRequestEntity ladRequestEntity = new LadRequestEntity();
        ladRequestEntity.setPromotion(doPromote);
        ladRequestEntity.setPromotionType(PromotionEnum.getPromotionEnum(promoteType));

        String itemGroup = DynamicObjectUtils.getString(doPromoteRule, "itemgroup");
        // This flag is read from the rule passed in, which for later lines is the rule matched for
        // the previous line.
        boolean isControlQty = DynamicObjectUtils.getBoolean(doPromoteRule, "iscontrolqty");

        BigDecimal sumQty = BigDecimal.ZERO;
        BigDecimal sumGoodsAmount = BigDecimal.ZERO;

        // For item groups other than "1", quantity and amount are summed on the first line of the
        // entry and cached in mapQtyAmount, and every later line is matched against these totals.
        if (mapQtyAmount.size() == 0) {
            // For item group 1 the totals cover only lines with the same goods as the current line
            // among the executed sequences; nothing is written to mapQtyAmount, so the next line
            // sums its own goods again.
            if (StringUtils.equals("1", itemGroup)) {
                List<DynamicObject> lstGoodsEntry = getSameGoodsList(doGoodsEntry, goodsSeqArray, docGoodsEntries);
                if (!CollectionUtils.isEmpty(lstGoodsEntry)) {
                    for (DynamicObject x : lstGoodsEntry) {
                        sumQty = sumQty.add(DynamicObjectUtils.getBigDecimal(x, "saleqty"));
                        sumGoodsAmount =sumGoodsAmount.add(DynamicObjectUtils.getBigDecimal(x, "balamount"));
                    }
                    // 启用数量管控时，按规则指定数量折算商品金额
                    if (isControlQty) {
                        // matchMaterial picks the rule item entry that fits this goods line; its
                        // qty scales the amount, and a qty of zero or less leaves the summed
                        // amount unchanged.
                        DynamicObject itemEntry = matchMaterial(doPromoteRule, doGoodsEntry);
                        BigDecimal qty = DynamicObjectUtils.getBigDecimal(itemEntry, "qty");
                        if (qty.compareTo(BigDecimal.ZERO) > 0) {
                            // The amount becomes a per-unit average rounded to two decimals,
                            // multiplied by the rule quantity. Example: lines totalling 300.00 for
                            // quantity 3 with a rule qty of 2 give 100.00 × 2 = 200.00, while
                            // sumQty stays 3.
                            sumGoodsAmount = sumGoodsAmount.divide(sumQty, 2, RoundingMode.HALF_UP).multiply(qty);
                        }
                    }
                }
            } else {
                // Other item groups sum quantity and amount over every executed sequence that has
                // a goods line, and store them under saleqty and amount for the remaining lines.
                sumQty = getSumQty(goodsSeqArray, docGoodsEntries);
                sumGoodsAmount = getGoodsAmount(goodsSeqArray, docGoodsEntries);
                mapQtyAmount.put("saleqty", sumQty);
                mapQtyAmount.put("amount", sumGoodsAmount);
            }
        } else {
            sumQty = mapQtyAmount.getOrDefault("saleqty", BigDecimal.ZERO);
            sumGoodsAmount = mapQtyAmount.getOrDefault("amount", BigDecimal.ZERO);
        }

        // The totals are then checked against every ladder rule of the promotion, which is loaded
        // again for each call.
        return matchLadPromotion(ladRequestEntity, sumQty, sumGoodsAmount);
    }

    /**
     * 根据规则匹配当前商品对应的规则明细
     *
     * @param doPromoteRule 促销规则
     * @param doGoodsEntry  销售订单商品分录
     * @return 促销规则明细
     */
    private static DynamicObject matchMaterial(DynamicObject doPromoteRule, DynamicObject doGoodsEntry) {

        // Returns the first item entry of the rule that covers this goods line, or null when none
        // does.
        DynamicObjectCollection docItemEntry = DynamicObjectUtils.getDynamicObjectCollection(doPromoteRule, "itementry");

        // The goods line's item, brand and class ids are compared with each entry in turn.
        long goodId = DynamicObjectUtils.getPkValue(doGoodsEntry, "goodsid");
        long brandId = DynamicObjectUtils.getPkValue(doGoodsEntry, "brand");
        long goodsClassId = DynamicObjectUtils.getPkValue(doGoodsEntry, "goodsclass");

        for (DynamicObject doItemEntry : docItemEntry) {
            String matchType = DynamicObjectUtils.getString(doItemEntry, "type");
            long goodsBrandId = DynamicObjectUtils.getPkValue(doItemEntry, "brandid");
            DynamicObject itemClass = DynamicObjectUtils.getDynamicObject(doItemEntry, "itemclassid");
            Object itemClassId = null;
            if (itemClass != null) {
                itemClassId = itemClass.getPkValue();
            }
            // The class set comes from queryChildItemClass for the goods line's class and is
            // computed again for every entry.
            Set<Object> classIds = ItemClassNodeUtil.queryChildItemClass(new HashSet<>(Collections.singleton(goodsClassId)));

            // Type 1 matches on item, 2 on item class, 3 on brand, and 5 on brand and class
            // together; any other type is skipped. A continue inside the switch moves to the next
            // entry, while break leaves the switch and returns the entry.
            switch (matchType) {
                case "1": {
                    long itemId = DynamicObjectUtils.getPkValue(doItemEntry, "itemid");
                    if (goodId != itemId) {
                        continue;
                    }
                    break;
                }
                case "2":
                    if (!classIds.contains(itemClassId)) {
                        continue;
                    }
                    break;
                case "3":
                    if (brandId != goodsBrandId) {
                        continue;
                    }
                    break;
                case "5":
                    // For type 5 a brand or class id of zero or less on the entry acts as a
                    // wildcard. Example: an entry with brand 0 and a class in the set matches any
                    // brand; an entry with a brand set must equal the goods line's brand.
                    if ((goodsBrandId <= 0 || brandId == goodsBrandId) && (CommonUtil.formatObejctToLong(itemClassId) <= 0 || classIds.contains(itemClassId))) {
                        break;
                    } else {
                        continue;
                    }
                default:
                    continue;
            }
            return doItemEntry;
        }

        return null;
    }

    /**
     * 执行多类型商品促销信息
     * @param saleOrder 销售单实体
     */
    public static void executePromotionCalcRule(DynamicObject saleOrder){
        // Recalculates promotion results of a sale order in place: earlier promotion discounts on
        // goods lines are cleared, then every executed promotion row is applied again in priority
        // order.
        long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
        long orgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");

        // Change and return bills keep their amounts and are not recalculated.
        if (billTypeId == BillTypeEnum.CHANGE.getId() || billTypeId == BillTypeEnum.RETURN.getId()) {
            return;
        }

        //销售订单商品分录
        DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
        if (CollectionUtils.isEmpty(docGoodsEntry)) {
            return;
        }
        //处理商品分录
        for (DynamicObject doGoodsEntry : docGoodsEntry) {
            // Lines with sale option 0 keep their promotion rows and amounts untouched.
            String saleOption = DynamicObjectUtil.getString(doGoodsEntry, "saleoption");
            //不参与促销的商品
            if (StringUtils.equals(saleOption, "0")) {
                continue;
            }

            //销售订单商品促销执行分录
            DynamicObjectCollection docPromote = DynamicObjectUtils.getDynamicObjectCollection(doGoodsEntry, "salesorderpromote");
            // Lines without promotion execution rows are skipped, which also leaves their
            // promotion discount as it is.
            if (CollectionUtils.isEmpty(docPromote)) {
                continue;
            }

            // Rows whose promotion goods id is zero are dropped; the price-change overload of
            // createPromoteRow never sets that field, so those rows are rebuilt below, while rows
            // that reference goods are kept.
            docPromote.removeIf(x -> DynamicObjectUtils.getPkValue(x, "promotegoodsid") == 0L);

            //商品已促销金额
            if (doGoodsEntry.getBigDecimal("promotiondiscount").compareTo(BigDecimal.ZERO)==0) {

                // A line whose promotion discount is already zero needs no recalculation.
                continue;
            }

            //商品行金额重算
            Map<String, BigDecimal> result = SaleOrderAmountHelper.getRecalculateLineAmountMap(doGoodsEntry, "promotiondiscount",BigDecimal.ZERO, false);
            // The line amounts are recalculated with the promotion discount set to zero, giving
            // the base that the handlers below reduce again.
            SaleAmountHelper.setData(result, doGoodsEntry);
        }

        //销售订单促销分录
        DynamicObjectCollection docPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "promotionentity");
        // Without promotion entries the reset above is the whole result.
        if (CollectionUtils.isEmpty(docPromoteEntry)) {
            return;
        }

        //执行的优惠
        List<DynamicObject> lstPromoteEntry = docPromoteEntry.stream().filter(x -> DynamicObjectUtils.getBoolean(x, "execute")).collect(Collectors.toList());
        // Only rows flagged execute are applied; with none the goods lines keep the reset amounts.
        if (CollectionUtils.isEmpty(lstPromoteEntry)) {
            return;
        }
        // Sorting by priority ascending fixes the order in which discounts stack on a line, since
        // each price handler adds to the promotion discount left by the row before it.
        lstPromoteEntry.sort(Comparator.comparingInt(o -> DynamicObjectUtils.getInt(o, "priority"))); //排序

        //参数：优惠多重方式
        String promDiscMLWay = SystemParamUtil.getPromDiscMLWay(orgId,branchId);

        // One promotion and an optional rule are loaded per executed row; each row's sequence list
        // names the goods lines it applies to.
        for (DynamicObject doPromoteEntry : lstPromoteEntry) {
            //促销商品序号
            String promoteGoodSeq = DynamicObjectUtils.getString(doPromoteEntry, "promotiongoodseq");
            //优惠促销id
            long promotionId = DynamicObjectUtils.getLong(doPromoteEntry, "promotionid");
            //优惠规则id
            long promoteRuleId = DynamicObjectUtils.getLong(doPromoteEntry, "promoteruleid");
            DynamicObject doPromoteType = DynamicObjectUtils.getDynamicObject(doPromoteEntry, "promotiontype");
            // Rows without a promotion type cannot be dispatched and are skipped.
            if (ObjectUtils.isEmpty(doPromoteType)) {
                continue;
            }

            //促销类型编码
            String promoteType = DynamicObjectUtils.getString(doPromoteType, "number");
            // Rows with no goods sequences are skipped, as are PM-031 and PM-006, whose goods rows
            // were kept by the removal above rather than rebuilt.
            if (StringUtils.isEmpty(promoteGoodSeq) || StringUtils.equals(promoteType, "PM-031")
             || StringUtils.equals(promoteType, "PM-006")) {
                continue;
            }
            DynamicObject doPromote = BusinessDataServiceHelper.loadSingle(promotionId, "ocdpm_promote");
            DynamicObject doPromoteRule = null;
            // A rule id of zero or less leaves doPromoteRule null; when no rule reaches them,
            // doAmtTicket and doPiecesGift log and return.
            if (promoteRuleId > 0) {
                doPromoteRule  = BusinessDataServiceHelper.loadSingle(promoteRuleId, "ocdpm_promote_rule");
            }

            //执行商品序号
            String[] goodsSeqArray = promoteGoodSeq.split(",");
            //处理打折及加价购等优惠信息
            doPromotionItem(promoteType, doPromote, doPromoteEntry, doPromoteRule, docGoodsEntry, goodsSeqArray, promDiscMLWay);
        }
    }

    /**
     * 处理优惠
     * @param promoteType 优惠类型
     * @param doPromoteEntry 优惠明细
     * @param doPromoteRule 优惠规则
     * @param docGoodsEntry 商品明细
     * @param goodsSeqArray 执行的商品序号
     * @param promDiscMLWay promDiscMLWay
     */
    public static void doPromotionItem(String promoteType, DynamicObject doPromote, DynamicObject doPromoteEntry, DynamicObject doPromoteRule, DynamicObjectCollection docGoodsEntry, String[] goodsSeqArray, String promDiscMLWay) {
        // Both maps live for one promotion row and are shared by all its goods lines:
        // mapGoodsEntry caches bundle and whole-order totals, mapQtyAmount the ladder totals.
        Map<String,BigDecimal> mapGoodsEntry = new HashMap<>(0);
        Map<String,BigDecimal> mapQtyAmount = new HashMap<>(0); //商品总数量和总金额
        for (String goodsSeq : goodsSeqArray) {
            // Each sequence is looked up among the goods lines by seq; a sequence with no line is
            // skipped.
            DynamicObject doGoodsEntry = docGoodsEntry.stream().filter(x -> StringUtils.equals(goodsSeq, x.getString("seq"))).findFirst().orElse(null);
            //根据优惠执行商品序号 执行优惠
            if (ObjectUtils.isEmpty(doGoodsEntry)) {
                continue;
            }

            //优惠门槛
            if (!PromotionEnum.noLadPromotion().contains(promoteType)) {
                // The rule returned for one line is passed in as doPromoteRule for the next line.
                // Except under item group "1", whose totals are per line, the totals are cached,
                // so every line of the entry is matched against the same sums.
                DynamicObject doLineRule = getPromoteRule(doPromote, promoteType, doPromoteRule, doGoodsEntry, docGoodsEntry, goodsSeqArray, mapQtyAmount);
                // A ladder type whose totals reach no rule tier applies nothing to this line.
                if (doLineRule == null) {
                    continue;
                }
                doPromoteRule = doLineRule;
            }

            // Types outside these cases fall through without effect on the line.
            switch (promoteType) {
                case "PM-002":	//指定商品打折
                case "PM-038":	{ //阶梯满金额打折
                    doPointAmt(promoteType, doPromote, doGoodsEntry, doPromoteEntry, doPromoteRule);
                    break;
                }
                case "PM-026":	//整单打折
                case "PM-036" : {//整单买满打折
                    doPointDisc(promoteType, doPromote, doGoodsEntry, doPromoteEntry, doPromoteRule);
                    break;
                }
                case "PM-004":	//指定商品捆绑立减
                case "PM-005":	//指定商品捆绑固定价格
                    doBindReduceAmount(promoteType, doGoodsEntry, doPromoteEntry, docGoodsEntry, doPromoteRule, mapGoodsEntry);
                    break;
                case "PM-034": 	//指定商品买满数量赠积分
                case "PM-023": 	//指定商品买满金额赠积分
                case "PM-039": 	// 阶梯满金额赠积分
                {
                    doPiecesGift(promoteType, doGoodsEntry, docGoodsEntry, doPromoteEntry, doPromoteRule);
                    break;
                }
                case "PM-035":	//指定商品买满数量赠礼券
                case "PM-025":	//指定商品买满金额赠礼券
                case "PM-037":	//阶梯满金额赠礼券
                {
                    doAmtTicket(promoteType, doGoodsEntry, docGoodsEntry, doPromoteEntry, doPromoteRule);
                    break;
                }
                case "PM-028":	//整单满金额减
                case "PM-029":	{ //整单满金额折扣
                    doFullAmtOrDisc(promoteType, doGoodsEntry, doPromoteEntry, docGoodsEntry, doPromoteRule, mapGoodsEntry, promDiscMLWay);
                    break;
                }
            }
        }
    }

    //处理整单满金额减、整单满金额折扣
    public static void doFullAmtOrDisc(String promoteType, DynamicObject doGoodsEntry, DynamicObject doPromoteEntry,
                                       DynamicObjectCollection docGoodsEntry, DynamicObject doPromoteRule,
                                       Map<String, BigDecimal> mapGoodsEntry, String promDiscMLWay) {
        //执行商品序号
        String promoteGoodSeq = DynamicObjectUtils.getString(doPromoteEntry, "promotiongoodseq");
        BigDecimal receivableAmount = BigDecimal.ZERO;
        String[] goodsSeqArray = promoteGoodSeq.split(",");

        // The receivable total of the executed lines is taken from their current balamount on the
        // first line and cached under amount, so later lines, whose amounts change as they are
        // reduced, still share one total.
        if (mapGoodsEntry.size() == 0) {
            if (goodsSeqArray.length > 0) {
                for (String seqI : goodsSeqArray) {
                    DynamicObject doGoods = docGoodsEntry.stream().filter(x -> StringUtils.equals(seqI, x.getString("seq"))).findFirst().orElse(null);
                    if (!ObjectUtils.isEmpty(doGoods)) {
                        receivableAmount = receivableAmount.add(DynamicObjectUtils.getBigDecimal(doGoods, "balamount"));
                    }
                }
            }
            mapGoodsEntry.put("amount", receivableAmount);
        } else {
            receivableAmount = mapGoodsEntry.getOrDefault("amount", BigDecimal.ZERO);
        }

        // A positive discount on the rule takes precedence over a fixed reduction amount.
        BigDecimal reductionDiscount = DynamicObjectUtils.getBigDecimal(doPromoteRule, "discount");
        BigDecimal reductionAmount;
        if (reductionDiscount.compareTo(BigDecimal.ZERO) > 0) {
            // The discount is stored on a scale of ten, so 8 means 80% of the amount is kept.
            // Example: receivable 200.00 and discount 8.00 give 200.00 - 1600.0000 / 10 = 40.0000
            // to take off.
            reductionAmount = receivableAmount.subtract(receivableAmount.multiply(reductionDiscount).divide(new BigDecimal(10),4,RoundingMode.HALF_UP));
        } else {
            // Without a positive discount, the rule's fixed reduction amount is used.
            reductionAmount = DynamicObjectUtils.getBigDecimal(doPromoteRule, "reductionamount");
        }
        // A rule that yields no positive reduction leaves every line unchanged.
        if (reductionAmount.compareTo(BigDecimal.ZERO) <= 0) {
            logger.info("整单满减金额/整单买满打折,方法名：doFullAmtOrDisc,原因：未获取到促销规则的满减金额或满减折扣。");
            return;
        }

        String goodsSeq = DynamicObjectUtils.getString(doGoodsEntry, "seq");
        if (StringUtils.isEmpty(promoteGoodSeq)) {
            return;
        }
        //已存在促销折扣
        BigDecimal promotionDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "promotiondiscount");
        BigDecimal balAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "balamount");
        String itemGroup = DynamicObjectUtils.getString(doPromoteRule, "itemgroup");

        BigDecimal lineReductionAmount;
        // The last executed sequence takes the remainder, so the line reductions add up to the
        // whole reduction despite rounding.
        if (StringUtils.equals(goodsSeq, goodsSeqArray[goodsSeqArray.length-1])) {
            if (goodsSeqArray.length > 1) {
                BigDecimal adBalAmount = BigDecimal.ZERO;
                for (int i=0; i<(goodsSeqArray.length-1); i++) {
                    String seqI = goodsSeqArray[i];
                    DynamicObject doGoods = docGoodsEntry.stream().filter(x -> StringUtils.equals(seqI, x.getString("seq"))).findFirst().orElse(null);
                    if (!ObjectUtils.isEmpty(doGoods)) {
                        adBalAmount = adBalAmount.add(DynamicObjectUtils.getBigDecimal(doGoods, "balamount"));
                    }
                }
                BigDecimal billAmount = receivableAmount.subtract(reductionAmount);
                // The last line's reduction sets its amount to the target bill amount minus the
                // other lines' current amounts. Example: receivable 300.00 and reduction 10.00
                // give target 290.00; if the other lines now read 193.34, a last line of 100.00
                // takes 100.00 - (290.00 - 193.34) = 3.34.
                lineReductionAmount = balAmount.subtract(billAmount.subtract(adBalAmount));
            } else {
                // A single executed line takes the whole reduction.
                lineReductionAmount = reductionAmount;
            }
        } else {
            // Other lines take a share proportional to their amount, rounded to two decimals.
            // Example: 100.00 of 300.00 with reduction 10.00 gives 3.33; when promDiscMLWay is C
            // the share is cut down to 3.
            lineReductionAmount = (balAmount.multiply(reductionAmount)).divide(receivableAmount, 2, BigDecimal.ROUND_HALF_UP);
            //抹零处理
            if (StringUtils.equals(promDiscMLWay, "C")) {
                lineReductionAmount = lineReductionAmount.setScale(0, BigDecimal.ROUND_DOWN);
            }
        }

        // A share of zero or less, such as one truncated to 0, adds no discount and no promotion
        // row.
        if (lineReductionAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        //商品折扣价
        BigDecimal balPrice = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountprice");
        // The line's promotion discount grows by the share; the recalculated values are written
        // back to the line before its new discount rate is read.
        Map<String, BigDecimal> amountResult = SaleOrderAmountHelper.getRecalculateLineAmountMap(doGoodsEntry, "promotiondiscount", promotionDiscount.add(lineReductionAmount),false);
        SaleAmountHelper.setData(amountResult, doGoodsEntry);
        BigDecimal rate = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountrate");
        createPromoteRow(promoteType, doGoodsEntry, doPromoteEntry, balPrice, rate, itemGroup, promoteGoodSeq);
    }

    //处理商品捆绑立减
    public static void doBindReduceAmount(String promoteType, DynamicObject doGoodsEntry, DynamicObject doPromoteEntry,
     DynamicObjectCollection docGoodsEntry, DynamicObject doPromoteRule, Map<String, BigDecimal> mapGoodsEntry) {
        String exeGoodsSeq = "";
        BigDecimal goodsAmount = BigDecimal.ZERO;
        String promoteGoodSeq = DynamicObjectUtils.getString(doPromoteEntry, "promotiongoodseq");
        String goodsSeq = DynamicObjectUtils.getString(doGoodsEntry, "seq");
        // Without executed sequences, or without a seq on the current line, nothing is reduced.
        if (StringUtils.isEmpty(promoteGoodSeq) || StringUtils.isEmpty(goodsSeq)) {
            return;
        }

        //执行商品序号
        String[] goodsSeqArray = promoteGoodSeq.split(",");
        // bindPickQty stays the bundle size, while pickQty starts from the same field and is
        // consumed as lines are picked.
        BigDecimal bindPickQty = DynamicObjectUtils.getBigDecimal(doPromoteRule, "bindpickqty");
        BigDecimal pickQty = DynamicObjectUtils.getBigDecimal(doPromoteRule, "bindpickqty");
        String condition = DynamicObjectUtils.getString(doPromoteRule, "condition");
        String itemGroup = DynamicObjectUtils.getString(doPromoteRule, "itemgroup");

        BigDecimal sumQty = BigDecimal.ZERO;

        // Totals of item groups other than "1" are cached in mapGoodsEntry under "amount". With item
        // group "1" the picked lines are found for every line from that line's own goods, and the
        // bundle's goods amount is kept from the first of its lines, before any of them is reduced.
        if (!mapGoodsEntry.containsKey("amount")) {
            // Item group 1 works only with lines of the same goods as the current line.
            if (StringUtils.equals("1", itemGroup)) {
                List<DynamicObject> lstGoodsEntry = getSameGoodsList(doGoodsEntry,goodsSeqArray,docGoodsEntry);
                if (CollectionUtils.isEmpty(lstGoodsEntry)) {
                    return;
                }
                List<String> lstGoodsSeq = new ArrayList<>(0);
                BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "saleqty");
                // When the current line alone is short of the bundle size, same-goods lines are
                // picked in order: whole lines add their balamount until the remaining quantity is
                // smaller than a line, which then adds discountprice times the remainder. Example:
                // bundle 3 over lines of 2 totalling 40.00 and 2 at 25.00 each gives 40.00 + 25.00
                // × 1 = 65.00.
                if (saleQty.compareTo(bindPickQty) < 0) {
                    for (DynamicObject x : lstGoodsEntry) {
                        sumQty = sumQty.add(DynamicObjectUtils.getBigDecimal(x, "saleqty"));
                    }
                    for (DynamicObject goodsItem : lstGoodsEntry) {
                        // Every line visited, including the one where picking stops, joins the
                        // executed sequence list.
                        String seq = DynamicObjectUtils.getString(goodsItem, "seq");
                        lstGoodsSeq.add(seq);

                        BigDecimal qty = DynamicObjectUtils.getBigDecimal(goodsItem, "saleqty");
                        if (pickQty.compareTo(qty) >= 0) {
                            goodsAmount = goodsAmount.add(DynamicObjectUtils.getBigDecimal(goodsItem, "balamount"));
                            pickQty = pickQty.subtract(qty);
                        } else {
                            BigDecimal balPrice = DynamicObjectUtils.getBigDecimal(goodsItem, "discountprice");
                            goodsAmount = goodsAmount.add(balPrice.multiply(pickQty));
                            break;
                        }
                    }
                } else {
                    // A line that alone holds the bundle quantity forms the bundle by itself with
                    // its full amount.
                    sumQty = saleQty;
                    lstGoodsSeq.add(goodsSeq);
                    goodsAmount = goodsAmount.add(DynamicObjectUtils.getBigDecimal(doGoodsEntry, "balamount"));
                }
                // The picked sequences replace goodsSeqArray, so the allocation and the last-line
                // test below work on the bundle, not on the whole promotion row.
                goodsSeqArray = lstGoodsSeq.toArray(new String[0]);
                exeGoodsSeq = StringUtils.join(goodsSeqArray, ',');
                // putIfAbsent keeps the amount computed for the bundle's first line; later lines
                // of the same bundle reuse it even after earlier lines have been reduced.
                mapGoodsEntry.putIfAbsent("amount" + exeGoodsSeq, goodsAmount);
                goodsAmount = mapGoodsEntry.get("amount" + exeGoodsSeq);
            } else {
                // Other item groups walk all executed lines in order and add discountprice times
                // the quantity taken from each until the bundle size is used up. Example: bundle 3
                // over lines of 2 at 20.00 and 5 at 30.00 gives 40.00 + 30.00 = 70.00.
                List<String> lstSeq = new ArrayList<>(0);
                if (goodsSeqArray.length > 0) {
                    sumQty = getSumQty(goodsSeqArray, docGoodsEntry);
                    for (String seqI : goodsSeqArray) {
                        DynamicObject doGoods = docGoodsEntry.stream().filter(x -> StringUtils.equals(seqI, x.getString("seq"))).findFirst().orElse(null);
                        if (doGoods != null) {
                            // The sequence is listed before the remaining quantity is tested, so
                            // the walk ends on the first line found after the bundle size is used
                            // up, and that line is included.
                            if (!lstSeq.contains(seqI)) {
                                lstSeq.add(seqI);
                            }

                            BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(doGoods, "saleqty");
                            if (pickQty.compareTo(BigDecimal.ZERO) <= 0) {
                                break;
                            }
                            if (saleQty.compareTo(pickQty) >= 0) {
                                goodsAmount = goodsAmount.add((DynamicObjectUtils.getBigDecimal(doGoods, "discountprice")).multiply(pickQty));
                                pickQty = BigDecimal.ZERO;
                            } else {
                                goodsAmount = goodsAmount.add((DynamicObjectUtils.getBigDecimal(doGoods, "discountprice")).multiply(saleQty));
                                pickQty = pickQty.subtract(saleQty);
                            }
                        }
                    }
                }
                exeGoodsSeq = StringUtils.join(lstSeq.toArray(), ',');
                // Caching under amount sends later lines of this promotion row to the branch
                // below.
                mapGoodsEntry.put("saleqty", sumQty);
                mapGoodsEntry.put("amount", goodsAmount);
            }
        } else {
            sumQty = mapGoodsEntry.getOrDefault("saleqty", BigDecimal.ZERO);
            goodsAmount = mapGoodsEntry.getOrDefault("amount", BigDecimal.ZERO);
            // Later lines rebuild the executed sequence list with getBindExeGoodsSeq, which walks
            // the lines with the same stopping test.
            exeGoodsSeq = getBindExeGoodsSeq(goodsSeqArray, docGoodsEntry, pickQty);
        }

        boolean isAd = false;
        BigDecimal drCount = BigDecimal.ZERO;

        if (sumQty.compareTo(BigDecimal.ZERO) > 0 && bindPickQty.compareTo(BigDecimal.ZERO) > 0) {
            // drCount is the whole number of bundles in the total quantity. Example: quantity 7
            // with bundle size 3 gives 2, with 1 left over.
            drCount = sumQty.divideAndRemainder(bindPickQty)[0];
        }
        // Condition 1 multiplies the bundle amounts by drCount only when more than one whole
        // bundle is present.
        if (StringUtils.equals("1", condition) && drCount.compareTo(BigDecimal.ONE) > 0) {
            isAd = true;
        }

        BigDecimal bindReduceAmount;
        // For the fixed-price type the reduction is what the picked goods cost above the bundle's
        // total price. Example: goods 150.00 and bundle price 120.00 give 30.00; with two bundles
        // under condition 1, 300.00 - 240.00 = 60.00.
        if (StringUtils.equals(promoteType, PromotionEnum.BINDPRICE.getPromoteType())) {
            //捆绑总金额
            BigDecimal bindTotalAmount = DynamicObjectUtils.getBigDecimal(doPromoteRule, "bindtotalamount");
            if (bindTotalAmount.compareTo(BigDecimal.ZERO) <= 0) {
                logger.error("捆绑立减、捆绑总金额,方法名：doBindReduceAmount,原因：未获取到促销规则的捆绑组合总金额。");
                return;
            }
            if (isAd) {
                goodsAmount = goodsAmount.multiply(drCount);
                bindTotalAmount = drCount.multiply(bindTotalAmount);
            }

            bindReduceAmount = goodsAmount.subtract(bindTotalAmount);
        } else {
            //捆绑立减
            bindReduceAmount = DynamicObjectUtils.getBigDecimal(doPromoteRule, "bindreduceamount");
            // The reduce type needs a positive fixed reduction on the rule; otherwise it logs an
            // error and leaves the line unchanged.
            if (bindReduceAmount.compareTo(BigDecimal.ZERO) <= 0) {
                logger.error("捆绑立减、捆绑总金额,方法名：doBindReduceAmount,原因：未获取到促销规则的捆绑组合立减金额。");
                return;
            }
            if (isAd) {
                // Example: a reduction of 10.00 and two bundles under condition 1 give 20.00.
                bindReduceAmount = drCount.multiply(bindReduceAmount);
            }
        }

        // The shares of the bundle's lines before the last are summed on its first line, before any
        // of them is reduced, and kept for the last line.
        String adKey = "adamount" + StringUtils.join(goodsSeqArray, ',');
        if (!mapGoodsEntry.containsKey(adKey)) {
            // getAdReducetionAmount sums the shares of every sequence before the last, using the
            // bundle's goods amount.
            mapGoodsEntry.put(adKey, getAdReducetionAmount(goodsSeqArray, goodsSeqArray[goodsSeqArray.length-1], goodsAmount, bindReduceAmount, docGoodsEntry));
        }
        BigDecimal adReductionAmount = mapGoodsEntry.get(adKey);
        BigDecimal lineReductionAmount;
        BigDecimal balAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry,"balamount");
        if (StringUtils.equals(goodsSeq, goodsSeqArray[goodsSeqArray.length-1])) {
            lineReductionAmount = bindReduceAmount.subtract(adReductionAmount);
        } else {
            //行应收金额/总应收金额*总捆绑立减金额
            lineReductionAmount = bindReduceAmount.multiply(balAmount.divide(goodsAmount, 2, BigDecimal.ROUND_HALF_UP));
        }

        // A non-positive share adds no discount and no promotion row for the line.
        if (lineReductionAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        //商品行金额重算
        //商品折扣价
        BigDecimal balPrice = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountprice");
        // The share is added to the line's existing promotion discount, so it stacks on promotions
        // applied earlier in priority order.
        Map<String, BigDecimal> amountResult = SaleOrderAmountHelper.getRecalculateLineAmountMap(doGoodsEntry, "promotiondiscount", DynamicObjectUtils.getBigDecimal(doGoodsEntry, "promotiondiscount").add(lineReductionAmount), false);
        SaleAmountHelper.setData(amountResult, doGoodsEntry);

        BigDecimal promoteRate = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountrate");
        // The row records the executed sequence list built above rather than the whole promotion
        // row's sequences.
        createPromoteRow(promoteType, doGoodsEntry, doPromoteEntry, balPrice, promoteRate, itemGroup, exeGoodsSeq);
    }

    //捆绑促销执行商品序号（与首行计算时的选取规则一致）
    private static String getBindExeGoodsSeq(String[] goodsSeqArray, DynamicObjectCollection docGoodsEntry, BigDecimal pickQty) {
        // Duplicates in goodsSeqArray are listed once, and sequences with no goods line are
        // skipped without reducing the quantity. Example: bundle 3 over lines of 2, 5 and 1 lists
        // all three, the third being where the walk stops.
        List<String> lstSeq = new ArrayList<>(0);
        for (String seqI : goodsSeqArray) {
            DynamicObject doGoods = docGoodsEntry.stream().filter(x -> StringUtils.equals(seqI, x.getString("seq"))).findFirst().orElse(null);
            if (doGoods == null) {
                continue;
            }
            if (!lstSeq.contains(seqI)) {
                lstSeq.add(seqI);
            }
            if (pickQty.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
            pickQty = pickQty.subtract(DynamicObjectUtils.getBigDecimal(doGoods, "saleqty"));
        }
        return StringUtils.join(lstSeq.toArray(), ',');
    }

    //处理指定金额打折
    public static void doPointAmt(String promoteType, DynamicObject doPromote, DynamicObject doGoodsEntry, DynamicObject doPromoteEntry, DynamicObject doPromoteRule) {
        // Discounts apply only to goods in the promotion's item list; a line whose item is not
        // listed, or a promotion without a list, is left unchanged.
        DynamicObjectCollection docItemEntry = DynamicObjectUtils.getDynamicObjectCollection(doPromote,"itemlistentry");
        if (CollectionUtils.isEmpty(docItemEntry)) {
            return;
        }

        long goodsId = DynamicObjectUtils.getPkValue(doGoodsEntry,"goodsid");
        //商品折扣价
        BigDecimal balPrice = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountprice");
        BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "saleqty");

        DynamicObject doItemEntry = docItemEntry.stream().filter(x->DynamicObjectUtils.getPkValue(x,"itemid")==goodsId).findFirst().orElse(null);
        //根据优惠执行商品序号 执行优惠
        if (ObjectUtils.isEmpty(doItemEntry)) {
            return;
        }

        String itemGroup = DynamicObjectUtils.getString(doPromoteRule, "itemgroup");
        //执行商品序号
        String promoteGoodSeq = DynamicObjectUtils.getString(doPromoteEntry, "promotiongoodseq");

        BigDecimal discoPrice;
        // Ladder types take the rule's targetamount as the new unit price; others take the
        // promotion price of the matching list entry.
        if (!PromotionEnum.noLadPromotion().contains(promoteType)) {
            //阶梯促销取促销规则的目标金额
            discoPrice = DynamicObjectUtils.getBigDecimal(doPromoteRule, "targetamount");
        } else {
            discoPrice = DynamicObjectUtils.getBigDecimal(doItemEntry, "promoteprice");
        }
        BigDecimal newBalAmount = discoPrice.multiply(saleQty);
        BigDecimal balAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "balamount");
        //已存在促销折扣
        BigDecimal promotionDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "promotiondiscount");
        // The extra discount is the current amount minus price times quantity. Example: amount
        // 120.00, quantity 2 and price 50.00 add 20.00 to the promotion discount.
        Map<String, BigDecimal> amountResult = SaleOrderAmountHelper.getRecalculateLineAmountMap(doGoodsEntry, "promotiondiscount", promotionDiscount.add(balAmount.subtract(newBalAmount)),false);
        SaleAmountHelper.setData(amountResult, doGoodsEntry);

        // The row records a rate of zero; the price before recalculation and the new discount
        // price describe the change.
        createPromoteRow(promoteType, doGoodsEntry, doPromoteEntry, balPrice, BigDecimal.ZERO, itemGroup, promoteGoodSeq);
    }

    //整单打折、整单买满打折
    public static void doPointDisc(String promoteType, DynamicObject doPromote, DynamicObject doGoodsEntry, DynamicObject doPromoteEntry, DynamicObject doPromoteRule) {
        // disc stays zero unless one of the branches below sets it.
        BigDecimal disc = BigDecimal.ZERO;
        String itemGroup = DynamicObjectUtils.getString(doPromoteRule, "itemgroup");
        //商品数量
        BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "saleqty");
        //商品折扣价
        BigDecimal balPrice = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountprice");
        //商品折后金额
        BigDecimal balAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "balamount");

        //执行商品序号
        String promoteGoodsSeq = DynamicObjectUtils.getString(doPromoteEntry, "promotiongoodseq");
        //已存在促销折扣
        BigDecimal promotionDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "promotiondiscount");

        // Ladder types read the discount from the matched rule tier; otherwise the promotion
        // chooses between one discount for all goods and a per-item discount.
        if (!PromotionEnum.noLadPromotion().contains(promoteType)) {
            disc = DynamicObjectUtils.getBigDecimal(doPromoteRule, "discount");
        } else {
            String itemSelected = DynamicObjectUtils.getString(doPromote, "itemselected"); //商品选择，1-全部商品，2-指定商品
            switch (itemSelected) {
                case "1":
                    //全场折扣
                    disc = DynamicObjectUtils.getBigDecimal(doPromote, "allitemdisco");
                    break;
                case "2": {
                    //指定商品折
                    long goodsId = DynamicObjectUtils.getPkValue(doGoodsEntry,"goodsid");
                    DynamicObjectCollection docItemEntry = DynamicObjectUtils.getDynamicObjectCollection(doPromote,"itemlistentry");
                    // With per-item selection, a missing item list or an unlisted item leaves the
                    // line unchanged.
                    if (CollectionUtils.isEmpty(docItemEntry)) {
                        return;
                    }
                    DynamicObject doItemEntry = docItemEntry.stream().filter(x->DynamicObjectUtils.getPkValue(x,"itemid")==goodsId).findFirst().orElse(null);
                    //根据优惠执行商品序号 执行优惠
                    if (ObjectUtils.isEmpty(doItemEntry)) {
                        return;
                    }
                    disc = DynamicObjectUtils.getBigDecimal(doItemEntry, "discount");
                    break;
                }
            }
        }
        // disc is on a scale of ten, so 8 means 80%. For example, 8.00 gives 0.8000, and a price
        // of 50.00 becomes 40.000000.
        BigDecimal discoPrice = balPrice.multiply(disc.divide(new BigDecimal(10),4,RoundingMode.HALF_UP));
        // Example: with a new price of 40.00, quantity 2 and a current amount of 100.00, the new
        // amount is 80.00 and 20.00 is added to the promotion discount.
        BigDecimal newBalAmount = discoPrice.multiply(saleQty);
        Map<String, BigDecimal> amountResult = SaleOrderAmountHelper.getRecalculateLineAmountMap(doGoodsEntry, "promotiondiscount", promotionDiscount.add(balAmount.subtract(newBalAmount)),false);
        SaleAmountHelper.setData(amountResult, doGoodsEntry);
        // The rate passed on is the raw scale-of-ten value, not a rate read back from the line.
        createPromoteRow(promoteType, doGoodsEntry, doPromoteEntry, balPrice, disc, itemGroup, promoteGoodsSeq);
    }

    //处理指定商品买满金额赠礼券、阶梯满金额赠礼券
    public static void doAmtTicket(String promoteType,DynamicObject doGoodsEntry,DynamicObjectCollection docGoodsEntry,
                                   DynamicObject doPromoteEntry,DynamicObject doPromoteRule){
        // Without a rule no ticket rows are recorded.
        if (ObjectUtils.isEmpty(doPromoteRule)) {
            logger.info("指定商品买满金额赠礼券,方法名：doAmtTicket,原因：未获取到促销规则");
            return;
        }

        DynamicObjectCollection docFullTicketEntry = DynamicObjectUtils.getDynamicObjectCollection(doPromoteRule,"fullticketentity");
        if (CollectionUtils.isEmpty(docFullTicketEntry)) {
            return;
        }
        DynamicObject doTicketType = null;
        String itemGroup = DynamicObjectUtils.getString(doPromoteRule, "itemgroup");
        //执行商品序号
        String promoteGoodSeq = DynamicObjectUtils.getString(doPromoteEntry, "promotiongoodseq");

        // The executed sequences decide which line receives the gift rows; for item group 1 they
        // are either this line alone or every same-goods line.
        String exeGoodsSeq = getExeGoodsSeq(itemGroup, doGoodsEntry, doPromoteRule, docGoodsEntry, promoteGoodSeq);
        // The gifts are given once, on the first line of the goods executed.
        if (!StringUtils.equals(DynamicObjectUtils.getString(doGoodsEntry, "seq"), exeGoodsSeq.split(",")[0])) {
            return;
        }

        // Ticket types are loaded in one call for all gift entries and then matched by id; when
        // the lookup gives null, the entry's own reference is used.
        DynamicObjectType dtTicketType = (DynamicObjectType)ORM.create().getDataEntityType("ocdbd_ticketstype");

        Object[] pkValues = docFullTicketEntry.stream().map(x->DynamicObjectUtils.getPkValue(x,"ticketstype")).toArray();
        DynamicObject[] ticketTypeArray = BusinessDataServiceHelper.load(pkValues, dtTicketType);

        for (DynamicObject doFullTicketEntry : docFullTicketEntry) {
            long ticketTypeId = DynamicObjectUtils.getPkValue(doFullTicketEntry,"ticketstype");
            if (ticketTypeArray != null && ticketTypeArray.length > 0) {
                doTicketType = Arrays.stream(ticketTypeArray).filter(x->DynamicObjectUtils.getPkValue(x)==ticketTypeId).findFirst().orElse(null);
            }
            if (doTicketType==null) {
                doTicketType = DynamicObjectUtils.getDynamicObject(doFullTicketEntry,"ticketstype");
            }

            // Each gift entry produces its own row with intnumber as the quantity; price fields
            // are zero and seq is 0.
            BigDecimal ticketQty = DynamicObjectUtils.getBigDecimal(doFullTicketEntry,"intnumber");
            createPromoteRow(promoteType, doGoodsEntry, doPromoteEntry, null, doTicketType, null, ticketQty,
                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, itemGroup, exeGoodsSeq, 0);
        }
    }

    //处理指定金额赠积分
    public static void doPiecesGift(String promoteType, DynamicObject doGoodsEntry, DynamicObjectCollection docGoodsEntry,
                                    DynamicObject doPromoteEntry, DynamicObject doPromoteRule) {
        // Without a rule no point rows are recorded.
        if (ObjectUtils.isEmpty(doPromoteRule)) {
            logger.info("指定商品买满金额赠积分,方法名：doPiecesGift,原因：未获取到促销规则.");
            return;
        }
        DynamicObjectCollection docPointEntry = DynamicObjectUtils.getDynamicObjectCollection(doPromoteRule,"pointentity");
        if (CollectionUtils.isEmpty(docPointEntry)) {
            return;
        }

        DynamicObject doPointType = null;
        String itemGroup = DynamicObjectUtils.getString(doPromoteRule, "itemgroup");
        //执行商品序号
        String promoteGoodSeq = DynamicObjectUtils.getString(doPromoteEntry, "promotiongoodseq");

        String exeGoodsSeq = getExeGoodsSeq(itemGroup, doGoodsEntry, doPromoteRule, docGoodsEntry, promoteGoodSeq);
        // The gifts are given once, on the first line of the goods executed.
        if (!StringUtils.equals(DynamicObjectUtils.getString(doGoodsEntry, "seq"), exeGoodsSeq.split(",")[0])) {
            return;
        }

        // Point types are loaded once for all point entries, then each entry is matched by id,
        // falling back to its own reference when the lookup gives null.
        Object[] pkValues = docPointEntry.stream().map(x->DynamicObjectUtils.getPkValue(x,"pointtypeid")).toArray();

        DynamicObjectType dtPointType = (DynamicObjectType)ORM.create().getDataEntityType("ocdbd_mpointtype");
        DynamicObject[] pointTypeArray = BusinessDataServiceHelper.load(pkValues, dtPointType);

        for (DynamicObject doPointEntry : docPointEntry) {
            long pointTypeId = DynamicObjectUtils.getPkValue(doPointEntry,"pointtypeid");
            if (pointTypeArray != null && pointTypeArray.length > 0) {
                doPointType = Arrays.stream(pointTypeArray).filter(x->DynamicObjectUtils.getPkValue(x)==pointTypeId).findFirst().orElse(null);
            }
            if (doPointType==null) {
                doPointType = DynamicObjectUtils.getDynamicObject(doPointEntry,"pointtypeid");
            }

            // Each point entry becomes one row with pointqty as its quantity; createPromoteRow
            // derives the point value from the point type's price.
            BigDecimal pointQty = DynamicObjectUtils.getBigDecimal(doPointEntry,"pointqty");
            createPromoteRow(promoteType, doGoodsEntry, doPromoteEntry, doPointType, null, null, pointQty,
                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, itemGroup, exeGoodsSeq, 0);
        }
    }

    //构建销售订单的促销数据
    public static void createPromoteRow(String promoteType, DynamicObject doGoodsEntry, DynamicObject doPromoteEntry,
                                         DynamicObject doPointType, DynamicObject doTicketType, DynamicObject doGoods,
                                         BigDecimal qty, BigDecimal salePrice, BigDecimal giftPrice, BigDecimal giftValue,
                                         String itemGroup, String exeGoodsSeq, int seq) {
        //销售订单商品促销执行分录
        DynamicObjectCollection docSaleOrderPromote = DynamicObjectUtils.getDynamicObjectCollection(doGoodsEntry,"salesorderpromote");
        // Appends one gift row to the goods line's promotion execution collection; a line without
        // that collection gets nothing.
        if (docSaleOrderPromote == null) {
            return;
        }
        // The shared fields copy the promotion id, number, name and type from the order's
        // promotion row.
        DynamicObject doSaleOrderPromote = docSaleOrderPromote.addNew();
        doSaleOrderPromote.set("promotionactid", DynamicObjectUtils.getString(doPromoteEntry, "promotionid"));
        doSaleOrderPromote.set("promotionactnum", DynamicObjectUtils.getString(doPromoteEntry, "promotionnum"));
        doSaleOrderPromote.set("promotionactname", DynamicObjectUtils.getString(doPromoteEntry, "promotionname"));
        doSaleOrderPromote.set("promotiontypeid", DynamicObjectUtils.getDynamicObject(doPromoteEntry, "promotiontype"));
        doSaleOrderPromote.set("exegoodsseq", exeGoodsSeq);
        doSaleOrderPromote.set("promotegoodsseq", seq);
        doSaleOrderPromote.set("promotsaleqty", qty);

        //促销调整
        switch (promoteType) {
            case "PM-034": {	//指定商品买满数量赠积分
                doSaleOrderPromote.set("pointtype", doPointType);
                doSaleOrderPromote.set("exepromotetype","4"); //零售单
                //积分价*qty
                BigDecimal integralPrice = DynamicObjectUtils.getBigDecimal(doPointType,"price");
                // The point value is quantity times the point type's price. Example: 50 points at
                // 0.10 give 5.00.
                doSaleOrderPromote.set("promoteintegralvalue",qty.multiply(integralPrice));
                break;
            }
            case "PM-023":	//指定商品买满金额赠积分
            case "PM-039": { // 阶梯满金额赠积分
                doSaleOrderPromote.set("pointtype", doPointType);

                BigDecimal integralPrice = DynamicObjectUtils.getBigDecimal(doPointType,"price");
                doSaleOrderPromote.set("promoteintegralvalue",qty.multiply(integralPrice));

                // exepromotetype mirrors item group 1, 2 or 3; any other group leaves the field
                // unset.
                if (StringUtils.equals("1", itemGroup)) { //任一商品
                    doSaleOrderPromote.set("exepromotetype", "1");
                } else if (StringUtils.equals("2", itemGroup)) { //指定商品
                    doSaleOrderPromote.set("exepromotetype", "2");
                } else if (StringUtils.equals("3", itemGroup)) { //同品牌
                    doSaleOrderPromote.set("exepromotetype", "3");
                }
                break;
            }
            case "PM-035": { //指定商品买满数量赠礼券
                doSaleOrderPromote.set("coupontype", doTicketType);
                // The quantity-based gift types PM-034 and PM-035 are marked type 4 whatever the
                // item group.
                doSaleOrderPromote.set("exepromotetype","4"); //零售单
                BigDecimal ticketValue = DynamicObjectUtils.getBigDecimal(doTicketType, "ticketvalue");
                // The ticket value is face value times ticket quantity. Example: two tickets of
                // 20.00 give 40.00.
                doSaleOrderPromote.set("promoteticketvalue", ticketValue.multiply(qty));
                break;
            }
            case "PM-025": 	//指定商品买满金额赠礼券
            case "PM-037": { // 阶梯满金额赠礼券
                doSaleOrderPromote.set("coupontype", doTicketType);

                BigDecimal ticketValue = DynamicObjectUtils.getBigDecimal(doTicketType, "ticketvalue");
                doSaleOrderPromote.set("promoteticketvalue", ticketValue.multiply(qty));

                if (StringUtils.equals("1", itemGroup)) { //任一商品
                    doSaleOrderPromote.set("exepromotetype", "1");
                } else if (StringUtils.equals("2", itemGroup)) { //指定商品
                    doSaleOrderPromote.set("exepromotetype", "2");
                } else if (StringUtils.equals("3", itemGroup)) { //同品牌
                    doSaleOrderPromote.set("exepromotetype", "3");
                }
                break;
            }
            case "PM-031": 	//指定商品满赠
            case "PM-006": 	//指定商品加价购
            case "PM-020": { //指定商品买满金额加价购
                // Gift and add-on purchase types record the goods and the sale, gift and value
                // prices passed in.
                doSaleOrderPromote.set("promotegoodsid", doGoods);
                doSaleOrderPromote.set("saleprice", salePrice);
                doSaleOrderPromote.set("promotegiftprice", giftPrice);
                doSaleOrderPromote.set("promotegiftvalue", giftValue);
                //执行的订单行类型
                //1-主商品行 2-促销行 3-赠品行 4-零售单
                //行商品编码的类型
                //[{"name":"任一商品行","value":"1"},
                //{"name":"指定商品行","value":"2"},
                //{"name":"同品牌行","value":"3"}]
                if (StringUtils.equals("1", itemGroup)) { //任一商品
                    doSaleOrderPromote.set("exepromotetype", "1");
                } else if (StringUtils.equals("2", itemGroup)) { //指定商品
                    doSaleOrderPromote.set("exepromotetype", "2");
                } else if (StringUtils.equals("3", itemGroup)) { //同品牌
                    doSaleOrderPromote.set("exepromotetype", "3");
                }
                // PM-031 overwrites the item-group value with type 4 after it has been set.
                if (StringUtils.equals(promoteType, "PM-031")) {
                    doSaleOrderPromote.set("exepromotetype","4"); //零售单
                }
                break;
            }
        }
    }

    /**
     * Appends a price-change row for discount, whole-order and bundle promotions. Callers read
     * balPrice before recalculating the line, so saleprice holds the price before this promotion,
     * while promotionprice, read here, holds the discount price after it.
     */
    public static void createPromoteRow(String promoteType, DynamicObject doGoodsEntry, DynamicObject doPromoteEntry, BigDecimal balPrice, BigDecimal promoteRate, String itemGroup, String exeGoodsSeq) {
        //销售订单商品促销执行分录
        DynamicObjectCollection docSaleOrderPromote = DynamicObjectUtils.getDynamicObjectCollection(doGoodsEntry,"salesorderpromote");
        if (docSaleOrderPromote == null) {
            return;
        }
        DynamicObject doSaleOrderPromote = docSaleOrderPromote.addNew();
        doSaleOrderPromote.set("promotionactid", DynamicObjectUtils.getString(doPromoteEntry, "promotionid"));
        doSaleOrderPromote.set("promotionactnum", DynamicObjectUtils.getString(doPromoteEntry, "promotionnum"));
        doSaleOrderPromote.set("promotionactname", DynamicObjectUtils.getString(doPromoteEntry, "promotionname"));
        doSaleOrderPromote.set("promotiontypeid", DynamicObjectUtils.getDynamicObject(doPromoteEntry, "promotiontype"));
        doSaleOrderPromote.set("saleprice", balPrice);
        doSaleOrderPromote.set("exegoodsseq", exeGoodsSeq);

        //促销调整
        switch (promoteType) {
            case "PM-002": 	//指定商品打折
            case "PM-038": 	//阶梯满金额打折
            case "PM-026": {	//整单打折
                doSaleOrderPromote.set("promotionprice", DynamicObjectUtils.getBigDecimal(doGoodsEntry,"discountprice"));
                doSaleOrderPromote.set("promotionrate", promoteRate);

                if (StringUtils.equals("1", itemGroup)) { //任一商品
                    doSaleOrderPromote.set("exepromotetype", "1");
                } else if (StringUtils.equals("2", itemGroup)) { //指定商品
                    doSaleOrderPromote.set("exepromotetype", "2");
                } else if (StringUtils.equals("3", itemGroup)) { //同品牌
                    doSaleOrderPromote.set("exepromotetype", "3");
                }

                break;
            }
            case "PM-028": 	//整单满金额减
            case "PM-029": { //整单满金额折扣
                doSaleOrderPromote.set("promotionrate", promoteRate);
                doSaleOrderPromote.set("promotionprice", DynamicObjectUtils.getBigDecimal(doGoodsEntry,"discountprice"));
                // Whole-order reductions are marked type 4 regardless of item group.
                doSaleOrderPromote.set("exepromotetype", "4"); //零售单
                break;
            }
            case "PM-005": 	//指定商品捆绑固定价格
            case "PM-004": { //指定商品捆绑立减
                doSaleOrderPromote.set("promotionrate", promoteRate);
                doSaleOrderPromote.set("promotionprice", DynamicObjectUtils.getBigDecimal(doGoodsEntry,"discountprice"));

                if (StringUtils.equals("1", itemGroup)) { //任一商品
                    doSaleOrderPromote.set("exepromotetype", "1");
                } else if (StringUtils.equals("2", itemGroup)) { //指定商品
                    doSaleOrderPromote.set("exepromotetype", "2");
                } else if (StringUtils.equals("3", itemGroup)) { //同品牌
                    doSaleOrderPromote.set("exepromotetype", "3");
                }
                break;
            }
        }
    }

    /**
     * 获取商品总数量
     * @param goodsSeqArray 商品序号
     * @param docGoodsEntry 订单商品分录
     */
    public static BigDecimal getSumQty(String[] goodsSeqArray, DynamicObjectCollection docGoodsEntry) {
        // Sums saleqty over the first goods line found for each sequence; sequences without a line
        // add nothing and a repeated sequence is counted each time it appears.
        BigDecimal qty;
        BigDecimal sumQty = BigDecimal.ZERO;
        for (String seqI : goodsSeqArray) {
            DynamicObject doGoods = docGoodsEntry.stream().filter(x -> StringUtils.equals(seqI, x.getString("seq"))).findFirst().orElse(null);
            if (!ObjectUtils.isEmpty(doGoods)) {
                qty = DynamicObjectUtils.getBigDecimal(doGoods, "saleqty");
                sumQty = sumQty.add(qty);
            }
        }
        return sumQty;
    }

    /**
     * 获取当前商品之前各行已分摊的立减金额合计
     * @param goodsSeqArray 执行商品序号
     * @param goodsSeq 当前商品序号
     * @param goodsAmount 商品总金额
     * @param bindReduceAmount 总立减金额
     * @param docGoodsEntry 订单商品分录
     */
    public static BigDecimal getAdReducetionAmount(String[] goodsSeqArray, String goodsSeq, BigDecimal goodsAmount, BigDecimal bindReduceAmount,
                                             DynamicObjectCollection docGoodsEntry) {
        // Adds up the shares of the sequences before goodsSeq, each the reduction times the line's
        // fraction of goodsAmount rounded to two decimals, the formula doBindReduceAmount uses for
        // non-last lines. If goodsSeq is not in the array, every sequence is counted.
        BigDecimal balAmount;
        BigDecimal lineReductionAmount;
        BigDecimal adReductionAmount = BigDecimal.ZERO;
        for (String seqI : goodsSeqArray) {
            if (StringUtils.equals(seqI, goodsSeq)) {
                break;
            }
            DynamicObject doGoods = docGoodsEntry.stream().filter(x -> StringUtils.equals(seqI, x.getString("seq"))).findFirst().orElse(null);
            if (!ObjectUtils.isEmpty(doGoods)) {
                balAmount = DynamicObjectUtils.getBigDecimal(doGoods, "balamount");
                lineReductionAmount = bindReduceAmount.multiply(balAmount.divide(goodsAmount, 2, BigDecimal.ROUND_HALF_UP));
                adReductionAmount = adReductionAmount.add(lineReductionAmount);
            }
        }
        return adReductionAmount;
    }

    /**
     * 根据传值获取相同商品数据
     * @param doGoodsEntry 当前商品数据源
     * @param goodsSeqArray 执行商品序号
     * @param docGoodsEntry 销售订单商品明细数据源
     */
    public static List<DynamicObject> getSameGoodsList(DynamicObject doGoodsEntry, String[] goodsSeqArray,
                                                                  DynamicObjectCollection docGoodsEntry) {

        // Returns the goods lines with the same goods id as the given line whose seq is among the
        // executed sequences, in collection order; the given line is included when its own seq is
        // listed.
        long goodsId = DynamicObjectUtils.getPkValue(doGoodsEntry, "goodsid");
        List<String> lstGoodsSeq = Arrays.stream(goodsSeqArray).collect(Collectors.toList());

        return docGoodsEntry.stream().filter(x -> DynamicObjectUtils.getPkValue(x, "goodsid") == goodsId && lstGoodsSeq.contains(DynamicObjectUtils.getString(x, "seq"))).collect(Collectors.toList());
    }


    /**
     * 获取商品总金额
     * @param goodsSeqArray 商品序号
     * @param docGoodsEntry 订单商品分录
     */
    public static BigDecimal getGoodsAmount(String[] goodsSeqArray, DynamicObjectCollection docGoodsEntry) {
        // Sums balamount of the first line found for each sequence, read through
        // DynamicObjectUtil; missing sequences add nothing.
        BigDecimal goodsAmount = BigDecimal.ZERO;
        for (String seq : goodsSeqArray) {
            DynamicObject doGoodsEntry = docGoodsEntry.stream().filter(x -> StringUtils.equals(DynamicObjectUtil.getString(x, "seq"),seq)).findFirst().orElse(null);
            if (!ObjectUtils.isEmpty(doGoodsEntry)){
                BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry,"balamount");
                goodsAmount = goodsAmount.add(balAmount);
            }
        }
        return goodsAmount;
    }

    /**
     * 获取执行商品序号值
     * @param itemGroup 商品组别
     * @param doGoodsEntry 当前商品数据源
     * @param doPromoteRule 促销规则明细数据源
     * @param docGoodsEntry 销售订单商品明细数据源
     * @param promoteGoodSeq 促销商品序号
     */
    public static String getExeGoodsSeq(String itemGroup, DynamicObject doGoodsEntry, DynamicObject doPromoteRule,
                                          DynamicObjectCollection docGoodsEntry, String promoteGoodSeq) {
        // Chooses the goods line sequences a gift row is recorded against, from the rule's target
        // quantity and amount and the item group.
        String goodsSeq = DynamicObjectUtils.getString(doGoodsEntry,"seq");
        BigDecimal targetQty = DynamicObjectUtils.getBigDecimal(doPromoteRule,"targetqty");
        BigDecimal targetAmount = DynamicObjectUtils.getBigDecimal(doPromoteRule,"targetamount");
        String[] goodsSeqArray = promoteGoodSeq.split(",");

        if (StringUtils.equals("1",itemGroup)) {
            List<DynamicObject> lstGoodsEntry;
            lstGoodsEntry = getSameGoodsList(doGoodsEntry, goodsSeqArray, docGoodsEntry);
            if (CollectionUtils.isEmpty(lstGoodsEntry)) {
                // With no same-goods line among the executed sequences the result is an empty
                // string.
                return "";
            }
            List<String> lstGoodsSeq = new ArrayList<>(0);

            BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(doGoodsEntry,"saleqty");
            BigDecimal balAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry,"balamount");
            // A line that meets a positive target quantity or target amount on its own is executed
            // alone; otherwise all same-goods lines are. Example: target quantity 3 and a line of
            // quantity 4 give just that line's seq; with quantity 2 every same-goods line is
            // listed.
            if (((saleQty.compareTo(targetQty)>=0) && (targetQty.compareTo(BigDecimal.ZERO)>0))
                    || ((balAmount.compareTo(targetAmount)>=0) && (targetAmount.compareTo(BigDecimal.ZERO)>0))) {
                lstGoodsSeq.add(goodsSeq);
            } else {
                for (DynamicObject goodsItem : lstGoodsEntry) {
                    String seq = DynamicObjectUtils.getString(goodsItem,"seq");
                    lstGoodsSeq.add(seq);
                }
            }
            goodsSeqArray = lstGoodsSeq.toArray(new String[0]);
            return StringUtils.join(goodsSeqArray, ',');
        } else {
            // Other item groups list every executed sequence that has a goods line, once each and
            // in the original order.
            List<String> lstSeq = new ArrayList<>(0);
            if (goodsSeqArray.length > 0) {
                for (String seqI : goodsSeqArray) {
                    DynamicObject doGoods = docGoodsEntry.stream().filter(x -> StringUtils.equals(seqI, x.getString("seq"))).findFirst().orElse(null);
                    if (!ObjectUtils.isEmpty(doGoods)) {
                        if (!lstSeq.contains(seqI)) {
                            lstSeq.add(seqI);
                        }
                    }
                }
            }
            return StringUtils.join(lstSeq.toArray(), ',');
        }
    }

    //礼券使用支付互斥性校验
    public static boolean checkTicketSexclusive(DynamicObject saleOrder, DynamicObjectCollection ticketPayList,
                                               DynamicObjectCollection useTicketList, long ticketTypeId, long promoteId, StringBuilder msg) {
        // Checks whether choosing a ticket type (ticketTypeId above zero) or a promotion
        // (promoteId above zero) breaks an exclusivity rule. Only audited, enabled rules whose
        // start date has passed and end date has not are loaded; the first rule broken appends its
        // message to msg and returns false, and true means none is broken.
        QFilter filter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        filter.and("startdate", "<=", TimeServiceHelper.now());
        filter.and("enddate", ">=", TimeServiceHelper.now());
        DynamicObject[] ticketsExclusives = BusinessDataServiceHelper.load("ocdbd_ticketsexclusive",
                "id,number,name,ruletype,ticketstypegroup,promotetypegroup," +
                        "ticketsruleentry.ticketstype," +
                        "promoteentry.promoteid,promoteentry.promotenumber,promoteentry.promotename," +
                        "subpromoteentry.subpromoteid,subpromoteentry.subpromotenumber,subpromoteentry.subpromotename",
                filter.toArray());

        // The order's used tickets and promotion rows are read once and checked against every
        // rule.
        DynamicObjectCollection useTicketEntity = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "useticketentity");
        DynamicObjectCollection promoteEntity = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "promotionentity");

        for (DynamicObject ticketsExclusive : ticketsExclusives) {
            String number = DynamicObjectUtils.getString(ticketsExclusive, "number");
            String name = DynamicObjectUtils.getString(ticketsExclusive, "name");
            String ruleType = DynamicObjectUtils.getString(ticketsExclusive, "ruletype");
            String ticketsTypeGroup = DynamicObjectUtils.getString(ticketsExclusive, "ticketstypegroup");
            String promoteTypeGroup = DynamicObjectUtils.getString(ticketsExclusive, "promotetypegroup");
            DynamicObjectCollection ticketsRuleEntry = DynamicObjectUtils.getDynamicObjectCollection(ticketsExclusive, "ticketsruleentry");
            DynamicObjectCollection promoteEntry = DynamicObjectUtils.getDynamicObjectCollection(ticketsExclusive, "promoteentry");
            //礼券互斥规则组
            if (StringUtils.equals("A", ruleType)) {
                // Rule type A compares ticket types with each other.
                String message = "所选礼券满足礼券互斥规则：" + name + "(" + number + ")";
                if (!ticketExclusive(ticketsTypeGroup, ticketsRuleEntry, ticketTypeId, ticketPayList, useTicketList,
                        useTicketEntity)) {
                    msg.append(message);
                    return false;
                }
                continue;
            }
            //促销互斥规则组
            if (StringUtils.equals("B", ruleType)) {
                // Rule type B compares promotions with each other.
                String message = "所选促销满足促销互斥规则：" + name + "(" + number + ")";
                if (!promoteExclusive(promoteTypeGroup, promoteEntry, promoteId, promoteEntity)) {
                    msg.append(message);
                    return false;
                }
                continue;
            }
            //礼券促销互斥规则组
            String message = "";
            // Any other rule type compares tickets with promotions; the message names whichever is
            // being chosen, the ticket first when both ids are set.
            if (ticketTypeId > 0) {
                message = "所选礼券";
            } else if (promoteId > 0) {
                message = "所选促销";
            }
            message += "满足礼券促销互斥规则：" + name + "(" + number + ")";
            if (!ticketPromoteExclusive(ticketsTypeGroup, promoteTypeGroup, ticketTypeId, promoteId, ticketsRuleEntry,
                    promoteEntry, promoteEntity, useTicketEntity, ticketPayList, useTicketList)) {
                msg.append(message);
                return false;
            }
        }
        return true;
    }

    /**
     * Evaluates a ticket-and-promotion rule. Ticket group 1 treats listed ticket types as exempt,
     * while other groups look at the promotions listed under each ticket type. Returns false when
     * the chosen ticket or promotion conflicts with what the order already uses.
     */
    private static boolean ticketPromoteExclusive(String ticketsTypeGroup, String promoteTypeGroup, long ticketTypeId,
                                                 long promoteId, DynamicObjectCollection ticketsRuleEntry,
                                                 DynamicObjectCollection promoteEntry, DynamicObjectCollection promoteEntity,
                                                 DynamicObjectCollection useTicketEntity, DynamicObjectCollection ticketPayList,
                                                 DynamicObjectCollection useTicketList) {
        if (StringUtils.equals(ticketsTypeGroup, "1")) {
            if (CollectionUtils.isEmpty(ticketsRuleEntry)) {
                // With no ticket types listed under ticket group 1, every ticket type is covered,
                // and a chosen ticket is checked against executed promotions by the promotion
                // group and list.
                if (ticketTypeId > 0) {
                    if (!StringUtils.equals(promoteTypeGroup, "1")) {
                        return matchPromote(false, promoteEntity, promoteEntry, promoteId);
                    }
                    if (!CollectionUtils.isEmpty(promoteEntry)) {
                        return matchPromote(true, promoteEntity, promoteEntry, promoteId);
                    }
                    // Promotion group 1 with no listed promotions makes any executed promotion a
                    // conflict for the chosen ticket.
                    if (promoteEntity.stream().anyMatch(x -> DynamicObjectUtils.getBoolean(x, "execute"))) {
                        return false;
                    }
                }
                // A chosen promotion conflicts with tickets already used on the order when
                // promotion group 1 does not list it, or when another group does list it.
                if (promoteId > 0) {
                    if (StringUtils.equals(promoteTypeGroup, "1")) {
                        if (CollectionUtils.isEmpty(promoteEntry) && !CollectionUtils.isEmpty(useTicketEntity)) {
                            return false;
                        }
                        if (promoteEntry.stream().noneMatch(x -> DynamicObjectUtils.getLong(x, "promoteid") == promoteId)
                                && !CollectionUtils.isEmpty(useTicketEntity)) {
                            return false;
                        }
                    } else {
                        if (promoteEntry.stream().anyMatch(x -> DynamicObjectUtils.getLong(x, "promoteid") == promoteId)
                                && !CollectionUtils.isEmpty(useTicketEntity)) {
                            return false;
                        }
                    }
                }
            } else {
                if (ticketTypeId > 0) {
                    // A ticket type missing from the list is covered by the rule; a listed type is
                    // exempt and passes this step.
                    if (ticketsRuleEntry.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x, "ticketstype") == ticketTypeId)) {
                        if (StringUtils.equals(promoteTypeGroup, "1")) {
                            if (CollectionUtils.isEmpty(promoteEntry)) {
                                return false;
                            }
                            return matchPromote(true, promoteEntity, promoteEntry, promoteId);
                        }
                        return matchPromote(false, promoteEntity, promoteEntry, promoteId);
                    }
                }
                // A chosen promotion covered by the rule is then checked against the ticket types
                // in use, with the list read as exemptions under promotion group 1 and as members
                // otherwise.
                if (promoteId > 0) {
                    if (StringUtils.equals(promoteTypeGroup, "1")) {
                        if (CollectionUtils.isEmpty(promoteEntry) ||
                                promoteEntry.stream().noneMatch(x -> DynamicObjectUtils.getLong(x, "promoteid") == promoteId)) {
                            return existTicketType(true, ticketsRuleEntry, ticketPayList, useTicketList,
                                    useTicketEntity, ticketTypeId);
                        }
                    } else {
                        if (promoteEntry.stream().anyMatch(x -> DynamicObjectUtils.getLong(x, "promoteid") == promoteId)) {
                            return existTicketType(false, ticketsRuleEntry, ticketPayList, useTicketList,
                                    useTicketEntity, ticketTypeId);
                        }
                    }
                }
            }
        } else {
            // Other ticket groups pair each listed ticket type with its own sub-promotions; rules
            // without sub-promotions, or an order without promotion rows, raise no conflict.
            if (!CollectionUtils.isEmpty(ticketsRuleEntry) && !CollectionUtils.isEmpty(promoteEntity)) {
                for (DynamicObject ticketRule : ticketsRuleEntry) {
                    DynamicObjectCollection docSubPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(ticketRule, "subpromoteentry");
                    if (CollectionUtils.isEmpty(docSubPromoteEntry)) {
                        continue;
                    }
                    long ruleTicketTypeId = DynamicObjectUtils.getPkValue(ticketRule, "ticketstype");
                    if (ticketTypeId > 0) {
                        // Choosing a ticket of this type conflicts with any executed promotion in
                        // its sub-promotion list.
                        if (ticketTypeId == ruleTicketTypeId) {
                            for (DynamicObject promote : promoteEntity) {
                                boolean execute = DynamicObjectUtils.getBoolean(promote, "execute");
                                if (!execute) {
                                    continue;
                                }
                                long promotionId = DynamicObjectUtils.getLong(promote, "promotionid");
                                if (docSubPromoteEntry.stream().anyMatch(x -> DynamicObjectUtils.getLong(x, "subpromoteid") == promotionId)) {
                                    return false;
                                }
                            }
                        }
                    }
                    if (promoteId > 0) {
                        // Choosing a promotion in the sub-promotion list conflicts when the order
                        // already uses a ticket of this type.
                        if (docSubPromoteEntry.stream().anyMatch(x -> DynamicObjectUtils.getLong(x, "subpromoteid") == promoteId)) {
                            if (!CollectionUtils.isEmpty(useTicketEntity)) {
                                if (useTicketEntity.stream().anyMatch(x -> DynamicObjectUtils.getPkValue(x, "uttickettype") == ruleTicketTypeId)) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    private static boolean promoteExclusive(String promoteTypeGroup, DynamicObjectCollection promoteEntry,
                                           long promoteId, DynamicObjectCollection promoteEntity) {
        // With no promotion chosen, no promotion rule can be broken.
        if (promoteId == 0) {
            return true;
        }
        // Group 1 with no list makes any other executed promotion a conflict; with a list, a
        // listed promotion passes, otherwise every other executed promotion must be listed.
        if (StringUtils.equals(promoteTypeGroup, "1")) {
            if (CollectionUtils.isEmpty(promoteEntry)) {
                if (!CollectionUtils.isEmpty(promoteEntity)) {
                    if (promoteEntity.stream().anyMatch(x -> DynamicObjectUtils.getLong(x, "promotionid") != promoteId && DynamicObjectUtils.getBoolean(x, "execute"))) {
                        return false;
                    }
                }
            } else {
                if (!CollectionUtils.isEmpty(promoteEntity)) {
                    if (promoteEntity.stream().anyMatch(x -> DynamicObjectUtils.getLong(x, "promotionid") != promoteId && DynamicObjectUtils.getBoolean(x, "execute"))) {
                        if (promoteEntry.stream().noneMatch(x -> DynamicObjectUtils.getLong(x, "promoteid") == promoteId)) {
                            return matchPromote(true, promoteEntity, promoteEntry, promoteId);
                        }
                    }
                }
            }
        } else {
            // Other groups apply only when the chosen promotion is listed; it then conflicts with
            // any other executed promotion on the list.
            if (promoteEntry.stream().anyMatch(x -> DynamicObjectUtils.getLong(x, "promoteid") == promoteId)) {
                return matchPromote(false, promoteEntity, promoteEntry, promoteId);
            }
        }
        return true;
    }

    private static boolean ticketExclusive(String ticketsTypeGroup, DynamicObjectCollection ticketsRuleEntry,
                                          long ticketTypeId, DynamicObjectCollection ticketPayList,
                                          DynamicObjectCollection useTicketList, DynamicObjectCollection useTicketEntity) {
        // With no ticket chosen, no ticket rule can be broken.
        if (ticketTypeId == 0) {
            return true;
        }
        if (StringUtils.equals(ticketsTypeGroup, "1")) {
            // Group 1 with an empty list makes the chosen type exclusive of every other type in
            // the ticket payments, the selection list or the order's used tickets.
            if (CollectionUtils.isEmpty(ticketsRuleEntry)) {
                if (!CollectionUtils.isEmpty(ticketPayList)) {
                    if (ticketPayList.stream().filter(x -> DynamicObjectUtils.getLong(x, "tickettypeid") != ticketTypeId).count() > 0) {
                        return false;
                    }
                }
                if (!CollectionUtils.isEmpty(useTicketList)) {
                    if (useTicketList.stream().filter(x -> DynamicObjectUtils.getPkValue(x, "uttickettype") != ticketTypeId).count() > 0) {
                        return false;
                    }
                }
                if (!CollectionUtils.isEmpty(useTicketEntity)) {
                    if (useTicketEntity.stream().filter(x -> DynamicObjectUtils.getPkValue(x, "uttickettype") != ticketTypeId).count() > 0) {
                        return false;
                    }
                }
            } else {
                // With a list under group 1 a listed type passes; an unlisted type conflicts with
                // in-use types that are not listed either.
                if (ticketsRuleEntry.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x, "ticketstype") == ticketTypeId)) {
                    return existTicketType(true, ticketsRuleEntry, ticketPayList, useTicketList,
                            useTicketEntity, ticketTypeId);
                }
            }
        } else {
            // Other groups apply only to listed types, which conflict with any other listed type
            // in use.
            if (ticketsRuleEntry.stream().anyMatch(x -> DynamicObjectUtils.getPkValue(x, "ticketstype") == ticketTypeId)) {
                return existTicketType(false, ticketsRuleEntry, ticketPayList, useTicketList,
                        useTicketEntity, ticketTypeId);
            }
        }
        return true;
    }

    /**
     * Scans the order's executed promotion rows other than promoteId. With isExcept false a
     * scanned promotion on the list is a conflict; with isExcept true one missing from the list
     * is. An empty promotion collection gives true.
     */
    private static boolean matchPromote(boolean isExcept, DynamicObjectCollection promoteEntity,
                                       DynamicObjectCollection promoteEntry, long promoteId) {
        if (!CollectionUtils.isEmpty(promoteEntity)) {
            for (DynamicObject promote : promoteEntity) {
                boolean execute = DynamicObjectUtils.getBoolean(promote, "execute");
                if (!execute) {
                    continue;
                }
                long promotionId = DynamicObjectUtils.getLong(promote, "promotionid");
                // The chosen promotion never conflicts with itself.
                if (promoteId == promotionId) {
                    continue;
                }
                if (!isExcept) {
                    if (promoteEntry.stream().anyMatch(x -> DynamicObjectUtils.getLong(x, "promoteid") == promotionId)) {
                        return false;
                    }
                } else {
                    if (promoteEntry.stream().noneMatch(x -> DynamicObjectUtils.getLong(x, "promoteid") == promotionId)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Applies the same list test to three sources of ticket types in use: ticket payments by
     * tickettypeid, and the selection list and the order's used tickets by uttickettype. Entries
     * of the chosen type itself are skipped, and the first conflict returns false.
     */
    private static boolean existTicketType(boolean isExcept, DynamicObjectCollection ticketsRuleEntry,
                                          DynamicObjectCollection ticketPayList, DynamicObjectCollection useTicketList,
                                          DynamicObjectCollection useTicketEntity, long useTicketTypeId) {
        if (!CollectionUtils.isEmpty(ticketPayList)) {
            for (DynamicObject ticketPay : ticketPayList) {
                long ticketTypeId = DynamicObjectUtils.getLong(ticketPay, "tickettypeid");
                if (useTicketTypeId == ticketTypeId) {
                    continue;
                }
                if (!isExcept) {
                    if (ticketsRuleEntry.stream().anyMatch(x -> DynamicObjectUtils.getPkValue(x, "ticketstype") == ticketTypeId)) {
                        return false;
                    }
                } else {
                    if (ticketsRuleEntry.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x, "ticketstype") == ticketTypeId)) {
                        return false;
                    }
                }
            }
        }
        if (!CollectionUtils.isEmpty(useTicketList)) {
            for (DynamicObject useTicket : useTicketList) {
                long ticketTypeId = DynamicObjectUtils.getPkValue(useTicket, "uttickettype");
                if (useTicketTypeId == ticketTypeId) {
                    continue;
                }
                if (!isExcept) {
                    if (ticketsRuleEntry.stream().anyMatch(x -> DynamicObjectUtils.getPkValue(x, "ticketstype") == ticketTypeId)) {
                        return false;
                    }
                } else {
                    if (ticketsRuleEntry.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x, "ticketstype") == ticketTypeId)) {
                        return false;
                    }
                }
            }
        }
        if (!CollectionUtils.isEmpty(useTicketEntity)) {
            for (DynamicObject useTicket : useTicketEntity) {
                long ticketTypeId = DynamicObjectUtils.getPkValue(useTicket, "uttickettype");
                if (useTicketTypeId == ticketTypeId) {
                    continue;
                }
                if (!isExcept) {
                    if (ticketsRuleEntry.stream().anyMatch(x -> DynamicObjectUtils.getPkValue(x, "ticketstype") == ticketTypeId)) {
                        return false;
                    }
                } else {
                    if (ticketsRuleEntry.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x, "ticketstype") == ticketTypeId)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
