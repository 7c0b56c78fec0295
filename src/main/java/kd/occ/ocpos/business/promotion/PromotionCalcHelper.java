/*
 * Chooses and ranks promotion rules for a plan against the lines of a sale. calcDiscount builds
 * results from the plans through BuildParamHelper and then sorts them in place by discount amount.
 * filterWholeAmount and filterWholeNum load the plan's rules and test them one by one. The first
 * rule that qualifies has its id written to the plan through setPromoteRuleId, and the method
 * returns true. So any later use of getPromoteRuleId depends on these filters having run first.
 */
package kd.occ.ocpos.business.promotion;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.occ.ocbase.common.enums.PromotionEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.entity.MaterialEntity;
import kd.occ.ocpos.common.entity.PlanEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.occ.ocpos.common.entity.request.ResMultiPromotionEntity;
import kd.occ.ocpos.common.util.promotion.BigDecimalUtil;
import kd.occ.ocpos.common.util.promotion.CommonUtils;

public class PromotionCalcHelper {

    public static List<ResMultiPromotionEntity> calcDiscount(List<PlanEntity> planList){
        //构建满足条件的规则
        List<ResMultiPromotionEntity> resPromotionList = BuildParamHelper.buildPromotionResult(planList);
        //按优惠金额排序
        sortDiscount(resPromotionList);
        // The list returned is the same list the builder produced, already reordered by
        // sortDiscount.
        return resPromotionList;
    }

    /**
     * 按优惠金额排序
     */
    public static void sortDiscount(List<ResMultiPromotionEntity> resPromotion){
        CommonUtils.sortList(new Comparator<ResMultiPromotionEntity>() {
            @Override
            public int compare(ResMultiPromotionEntity o1, ResMultiPromotionEntity o2) {
                // The comparator returns the sign of o1's discount minus o2's, which ranks a
                // smaller disAmount ahead of a larger one.
                return BigDecimalUtil.subtract(o1.getResPromotion().getResPromotionDetail().getDisAmount(),o2.getResPromotion().getResPromotionDetail().getDisAmount()).signum();
            }
        }, resPromotion);
    }

    /**
     * 满金额
     */
    public static boolean filterWholeAmount(PlanEntity planEntity, MaterialEntryEntity matchMaterial, List<MaterialEntryEntity> materialEntryEntityList){
        // With no rules for the plan, there is nothing to compare the amount against, so the plan
        // does not qualify.
        DynamicObject[] promotionRuleList = BuildParamHelper.selectPromoteRuleList(planEntity.getId());
        if(promotionRuleList.length == 0){
            return false;
        }
        //所有行满多少金额
        BigDecimal wholeAmount = BuildParamHelper.buildWholeAmount(planEntity.getItemRange(),matchMaterial,materialEntryEntityList);
        for(DynamicObject promotionRule : promotionRuleList){
            BigDecimal promoteTargetAmount = promotionRule.getBigDecimal("targetamount");
            Boolean isControlQty = promotionRule.getBoolean("isqtycontrol");
            int minQty = promotionRule.getInt("minqty");
            // Rules whose target amount is zero or less are passed over and never chosen.
            if(promoteTargetAmount.compareTo(BigDecimal.ZERO) > 0){
                if(promotionRule.getBoolean("iscontrolqty")){
                  //折扣量控制
                    int materialQty = BuildParamHelper.buildMaterialQty(planEntity,matchMaterial);
                    int wholeNum = BuildParamHelper.buildWholeNum(planEntity.getItemRange(),matchMaterial,materialEntryEntityList);
                    //商品数量为空，则所有商品可以使用，不需要计算数量
                    if(materialQty <= 0){
                        // With no per-item quantity set, only the amount threshold applies. For
                        // example, a total of 80 against a target of 100 moves on to the next
                        // rule.
                        if(wholeAmount.compareTo(promoteTargetAmount) < 0){
                            continue;
                        }
                        planEntity.setPromoteRuleId(DynamicObjectUtils.getString(promotionRule,"id"));
                        return true;
                    }
                    //目标金额/目标量不超过零售价
                    boolean isComparePrice = comparePromotionPrice(matchMaterial,materialQty,promoteTargetAmount);
                    //该商品行的销售数量必须需要已折扣量控制
                    if(wholeNum >= materialQty && isComparePrice){
                        planEntity.setPromoteRuleId(DynamicObjectUtils.getString(promotionRule,"id"));
                        return true;
                    }
                }else{
                    // This branch reads the isqtycontrol flag, while the branch above reads
                    // iscontrolqty. With isqtycontrol set, both the amount threshold and a minimum
                    // piece count must be met.
                    if(isControlQty){
                        if(wholeAmount.compareTo(promoteTargetAmount) >= 0){
                            int wholeNum = BuildParamHelper.buildWholeNum(planEntity.getItemRange(),matchMaterial,materialEntryEntityList);
                            //该商品行的销售数量不小于最小数量是可用的
                            if(wholeNum >= minQty){
                                planEntity.setPromoteRuleId(DynamicObjectUtils.getString(promotionRule,"id"));
                                return true;
                            }
                        }
                    }else{
                        if(wholeAmount.compareTo(promoteTargetAmount) >= 0){
                            planEntity.setPromoteRuleId(DynamicObjectUtils.getString(promotionRule,"id"));
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 满数量
     */
    public static boolean filterWholeNum(PlanEntity planEntity, MaterialEntryEntity matchMaterial, List<MaterialEntryEntity> materialEntryEntityList){
        // Rules are tested in order. Within each rule, the checks run in this order: target
        // quantity, bind-pick quantity, ladder steps, controlled quantity, then point deduction.
        // The first check that passes ends the search.
        DynamicObject[] promotionRuleList = BuildParamHelper.selectPromoteRuleList(planEntity.getId());
        if(promotionRuleList.length == 0){
            return false;
        }
        //所有行满多少数量
        int wholeNum = BuildParamHelper.buildWholeNum(planEntity.getItemRange(),matchMaterial,materialEntryEntityList);
        for(DynamicObject promotionRule : promotionRuleList){
            //满购量
            if(promotionRule.getInt("targetqty") > 0){
                if(wholeNum >= promotionRule.getInt("targetqty")){
                    planEntity.setPromoteRuleId(DynamicObjectUtils.getString(promotionRule,"id"));
                    return true;
                }
            }
            //拿购量
            if(promotionRule.getInt("bindpickqty") > 0){
                if(wholeNum >= promotionRule.getInt("bindpickqty")){
                    planEntity.setPromoteRuleId(DynamicObjectUtils.getString(promotionRule,"id"));
                    return true;
                }
            }
            //阶梯量
            DynamicObjectCollection subEntryList = promotionRule.getDynamicObjectCollection("subentryentity");
            // Any ladder step whose target is reached selects the rule. For example, with steps 2,
            // 5 and 10, a total of 6 passes at the step of 2.
            if(subEntryList.size() > 0){
                for(DynamicObject subEntry : subEntryList){
                    if(wholeNum >= subEntry.getInt("ladtargetqty")){
                        planEntity.setPromoteRuleId(DynamicObjectUtils.getString(promotionRule,"id"));
                        return true;
                    }
                }
            }
            //该商品行的销售数量必须需要已折扣量控制
            boolean isControlQty = DynamicObjectUtils.getBoolean(promotionRule,"iscontrolqty");
            if(isControlQty){
                int materialQty = BuildParamHelper.buildMaterialQty(planEntity,matchMaterial);
                // A quantity of zero or less does not select the rule here.
                if(materialQty > 0){
                    if(wholeNum >= materialQty){
                        planEntity.setPromoteRuleId(DynamicObjectUtils.getString(promotionRule,"id"));
                        return true;
                    }
                }
            }
            //如果是积分抵扣活动走此逻辑
            if(PromotionEnum.pointPromotion().contains(planEntity.getTypeName())) {
                List<MaterialEntity> materialEntityList = planEntity.getMaterialEntityList();
                // For point-deduction plans, a plan item with the same id as the line qualifies
                // when the line's quantity is at least the item's quantity. This path returns true
                // without setting a promote rule id on the plan.
                for(MaterialEntity materialEntity : materialEntityList) {
                    if (StringUtils.equals(String.valueOf(materialEntity.getObjectId()),matchMaterial.getMaterialId())) {
                        //当购买数量不小于指定商品的数量，即可使用该活动
                        if(matchMaterial.getQty().compareTo(new BigDecimal(materialEntity.getQty()))>=0){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }



    /**
     * 目标金额/目标量不超过零售价
     * */
    private static boolean comparePromotionPrice(MaterialEntryEntity matchMaterial,int materialQty,BigDecimal promoteTargetAmount){
        // Dividing at scale 2 with ROUND_CEILING rounds the unit price up. For example, a target
        // of 100 over 3 items gives 33.34, which passes against a retail price of 35. Callers
        // reach this only with materialQty above zero, so the division never has a zero divisor.
        BigDecimal promotionPrice = promoteTargetAmount.divide(new BigDecimal(materialQty),2,BigDecimal.ROUND_CEILING);
        if(promotionPrice.compareTo(matchMaterial.getRetailPrice()) <= 0){
            return true;
        }else{
            return false;
        }
    }

}
