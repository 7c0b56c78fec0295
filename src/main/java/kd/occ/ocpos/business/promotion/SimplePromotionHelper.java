/*
 * Decides whether a single-item or direct-discount promotion plan applies to a transaction
 * request. matchSimplePlan picks the candidate lines. Unless the plan covers all materials, it
 * keeps only the lines that match the plan's specific materials, then passes them to
 * filterReqMaterialByWhole, which applies the amount or quantity threshold through
 * PromotionCalcHelper. When lines pass, the plan's material list is replaced with entries built
 * from them, so the PlanEntity passed in is modified. A returned UnMatchPlansEntity carries the
 * rejection reason, and null means the plan was not rejected.
 */
package kd.occ.ocpos.business.promotion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.occ.ocpos.common.entity.MaterialEntity;
import kd.occ.ocpos.common.entity.PlanEntity;
import kd.occ.ocpos.common.entity.UnMatchPlansEntity;
import kd.occ.ocpos.common.entity.request.CxRequestEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.occ.ocpos.common.enums.promotion.ApplyMaterialScopeEnum;

public class SimplePromotionHelper {
    /**
     * 匹配简单方案
     *
     * @param req  请求参数
     * @param plan 方案
     * @return
     */
    public static UnMatchPlansEntity matchSimplePlan(CxRequestEntity req, PlanEntity plan) {
        StringBuilder matchInfo = new StringBuilder();
        MaterialEntryEntity reqMaterialEntryEntity = req.getMatchMaterial();
        //为某件商品时，reqMaterialList只包含reqMaterialEntryEntity；为直接优惠时，reqMaterialList包含当前交易单所有商品
        List<MaterialEntryEntity> reqMaterialList = new ArrayList<>();
        // Item range 0 restricts the check to the request's matched line, while any other value
        // checks every line of the transaction.
        if (plan.getItemRange() == 0) {
            reqMaterialList = Collections.singletonList(reqMaterialEntryEntity);
        } else {
            reqMaterialList.addAll(req.getMaterialEntries());
        }
        List<MaterialEntity> materialEntityList = plan.getMaterialEntityList();
        List<MaterialEntity> materialList = new ArrayList<>();
        List<MaterialEntryEntity> filterMaterialList = new ArrayList<>();
        UnMatchPlansEntity unMatchPlansEntity;
        if (ApplyMaterialScopeEnum.AllMaterial == plan.getApplyMaterialScope()) {
            //当促销为全部商品时，需根据促销方式针对整单商品进行金额或件数是否满足的判定和过滤
            unMatchPlansEntity = filterReqMaterialByWhole(plan, reqMaterialList);
        } else {
            // Every request line is compared with every plan material, so 3 lines and 2 materials
            // give 6 comparisons.
            for (MaterialEntryEntity reqMaterial : reqMaterialList) {
                for (MaterialEntity material : materialEntityList) {
                    MaterialEntity matchMaterial = MaterialConditionHelper.matchDetailMaterial(material, reqMaterial);
                    switch (plan.getApplyMaterialScope()) {
                        //部分商品时，满足条件的集合
                        case SpecificMaterial:
                            // A line is kept once, together with the first plan material it
                            // matches. Each later pair that does not add a line appends a "not
                            // matching" note, but these notes are used only when nothing matched
                            // at all.
                            if (matchMaterial != null && !filterMaterialList.contains(reqMaterial)) {
                                filterMaterialList.add(reqMaterial);
                                materialList.add(material);
                            } else {
                                matchInfo.append(material.getMaterialName()).append("商品不匹配").append(',');
                            }
                            break;
                        // Scopes other than SpecificMaterial keep nothing here, so materialList
                        // stays empty and the plan is rejected just below.
                        default:
                            break;
                    }
                }
            }
            //当本促销方案没有命中有效部分商品时，本方案直接排除
            if (materialList.size() <= 0) {
                // deleteCharAt drops the trailing comma, so "A商品不匹配,B商品不匹配," becomes
                // "A商品不匹配,B商品不匹配", and with no notes the reason is empty. Past this point only the
                // matched lines go on, so thresholds are measured against them, not against the
                // whole order.
                return BuildParamHelper.buildUnMatch(plan, matchInfo.length() > 0 ? matchInfo.deleteCharAt(matchInfo.length() - 1).toString() : "");
            }
            //当促销为部分商品时，需判断命中的商品是否满足促销，如不满足则被排除
            unMatchPlansEntity = filterReqMaterialByWhole(plan, filterMaterialList);
        }
        return unMatchPlansEntity;
    }

    /**
     * 面向整单过滤商品的促销方式
     * 即复用整单促销中的商品金额件数影响满减方式
     *
     * @param plan
     * @param filterMaterialList
     */
    private static UnMatchPlansEntity filterReqMaterialByWhole(PlanEntity plan, List<MaterialEntryEntity> filterMaterialList) {
        // Stays null when at least one line passes. Way 0 has no threshold, so every line passes.
        // It also stays null for a promotion way 3, since no line is added and no reason is built.
        UnMatchPlansEntity unMatchPlansEntity = null;
        List<MaterialEntryEntity> matchMaterialList = new ArrayList<>();
        for (MaterialEntryEntity matchMaterial : filterMaterialList) {
            // For ways 1 and 2, PromotionCalcHelper judges each line together with the full
            // candidate list, and a line is kept only when that check returns true.
            if (plan.getPromotionWay() == 1) {
                boolean enoughAmount = PromotionCalcHelper.filterWholeAmount(plan, matchMaterial, filterMaterialList);
                if (enoughAmount) {
                    matchMaterialList.add(matchMaterial);
                }
            } else if (plan.getPromotionWay() == 2) {
                boolean enoughNum = PromotionCalcHelper.filterWholeNum(plan, matchMaterial, filterMaterialList);
                if (enoughNum) {
                    matchMaterialList.add(matchMaterial);
                }
            } else if (plan.getPromotionWay() == 0) {
                matchMaterialList.add(matchMaterial);
            }
        }
        // With an empty input list the loop is skipped, so ways 1 and 2 still get a reason here,
        // while way 0 returns null and leaves the plan unchanged.
        if (matchMaterialList.size() == 0) {
            if (plan.getPromotionWay() == 1) {
                unMatchPlansEntity = BuildParamHelper.buildUnMatch(plan, "指定商品金额不足满减金额");
            } else if (plan.getPromotionWay() == 2) {
                unMatchPlansEntity = BuildParamHelper.buildUnMatch(plan, "指定商品件数不足满减件数");
            }
        } else {
            //筛选满足整单细则要求的商品进行后续的商品信息比对，之设置所有商品为满足本促销方案商品信息
            plan.setMaterialEntityList(BuildParamHelper.buildAllMaterial(matchMaterialList));
        }
        return unMatchPlansEntity;
    }
}
