/*
 * Decides whether a whole-order promotion plan applies to a transaction request. matchWholePlan
 * keeps each request line that matches no excluded material and matches at least one plan
 * material, or every line when the plan lists none. filterReqMaterialByWhole then applies the
 * threshold for the promotion way: amount (1), quantity (2), or bundle count (3) through
 * filterByBindNum and checkItemGrop, while way 0 passes every line. When lines pass, the plan's
 * material list is replaced with entries built from them and null is returned, otherwise an
 * UnMatchPlansEntity with a reason. exceptMaterialCompare and exceptSaleAttrAndInventoryEqual
 * decide whether an excluded material covers a line.
 */
package kd.occ.ocpos.business.promotion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.occ.ocpos.common.entity.MaterialEntity;
import kd.occ.ocpos.common.entity.PlanEntity;
import kd.occ.ocpos.common.entity.UnMatchPlansEntity;
import kd.occ.ocpos.common.entity.request.CxRequestEntity;
import kd.occ.ocpos.common.entity.request.LadBindQtyEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.occ.ocpos.common.enums.promotion.MaterialTypeEnum;
import kd.occ.ocpos.common.util.promotion.CommonUtils;

public class WholePromotionHelper {
    /**
     * Returns null when the plan applies. In that case the plan's material list has been replaced
     * with the qualifying lines.
     */
    public static UnMatchPlansEntity matchWholePlan(CxRequestEntity req, PlanEntity plan) {
        UnMatchPlansEntity unMatchPlansEntity = null;
        StringBuilder matchInfo = new StringBuilder();
        List<MaterialEntryEntity> reqMaterialList = req.getMaterialEntries();
        List<MaterialEntryEntity> filterMaterialList = new ArrayList<>();
        List<MaterialEntity> exceptMaterialEntityList = plan.getExceptMaterialEntityList();
        List<MaterialEntity> materialEntityList = plan.getMaterialEntityList();
        for (MaterialEntryEntity entry : reqMaterialList) {
            boolean isExcept = false;
            boolean isExist = false;
            // The loop does not stop at the first hit, and any exclusion that matches the line
            // marks it excluded.
            for (MaterialEntity exceptMaterial : exceptMaterialEntityList) {
                if (exceptMaterialCompare(exceptMaterial, entry, exceptMaterial.getType())) {
                    isExcept = true;
                }
            }
            // A plan with no listed materials includes every line, subject only to the exclusions.
            if (materialEntityList.size() > 0) {
                for (MaterialEntity materialEntity : materialEntityList) {
                    // Inclusion is tested per material type. Types outside these four never set
                    // isExist.
                    switch (materialEntity.getType()) {
                        case Material:
                            if (MaterialConditionHelper.materialEqual(materialEntity, entry)) {
                                isExist = true;
                            }
                            break;
                        case MaterialCategory:
                            if (MaterialConditionHelper.materialClassEqual(materialEntity, entry)) {
                                isExist = true;
                            }
                            break;
                        case MaterialBrand:
                            if (MaterialConditionHelper.materialBrandEqual(materialEntity, entry)) {
                                isExist = true;
                            }
                            break;
                        case MaterialUnit:
                            if (MaterialConditionHelper.materialUnitEqual(materialEntity, entry)) {
                                isExist = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                isExist = true;
            }
            // Exclusion wins, so a line that is both listed and excluded is dropped.
            if (!isExcept && isExist) {
                filterMaterialList.add(entry);
            }
        }
        // Only the surviving lines are checked against the threshold. With none left, the plan is
        // rejected outright.
        if (filterMaterialList.size() > 0) {
            unMatchPlansEntity = filterReqMaterialByWhole(plan, filterMaterialList);
        } else {
            unMatchPlansEntity = BuildParamHelper.buildUnMatch(plan, matchInfo.length() > 0 ? matchInfo.deleteCharAt(matchInfo.length() - 1).toString() : "");
        }
        return unMatchPlansEntity;
    }

    /**
     * 面向整单过滤商品的促销方式
     *
     * @param plan
     * @param filterMaterialList
     */
    private static UnMatchPlansEntity filterReqMaterialByWhole(PlanEntity plan, List<MaterialEntryEntity> filterMaterialList) {
        UnMatchPlansEntity unMatchPlansEntity = null;
        boolean enoughAmount = false;
        boolean enoughNum = false;
        boolean enoughBind = false;
        List<MaterialEntryEntity> matchMaterialList = new ArrayList<>();
        // A plan has a single way, so only one flag is reassigned on each pass and the others stay
        // false. Each line is therefore judged on its own result.
        for (MaterialEntryEntity matchMaterial : filterMaterialList) {
            if (plan.getPromotionWay() == 1) {
                enoughAmount = PromotionCalcHelper.filterWholeAmount(plan, matchMaterial, filterMaterialList);
            } else if (plan.getPromotionWay() == 2) {
                enoughNum = PromotionCalcHelper.filterWholeNum(plan, matchMaterial, filterMaterialList);
            } else if (plan.getPromotionWay() == 3) {
                enoughBind = filterByBindNum(plan, matchMaterial, filterMaterialList);
            }
            if (enoughAmount || enoughNum || enoughBind || plan.getPromotionWay() == 0) {
                matchMaterialList.add(matchMaterial);
            }
        }
        // For way values other than 0 to 3, nothing is added and null is returned without touching
        // the plan.
        if (matchMaterialList.size() == 0) {
            if (plan.getPromotionWay() == 1) {
                unMatchPlansEntity = BuildParamHelper.buildUnMatch(plan, "整单商品金额不足满减金额");
            } else if (plan.getPromotionWay() == 2) {
                unMatchPlansEntity = BuildParamHelper.buildUnMatch(plan, "整单商品件数不足满减件数");
            } else if (plan.getPromotionWay() == 3) {
                unMatchPlansEntity = BuildParamHelper.buildUnMatch(plan, "整单商品捆绑件数不足");
            }
        } else {
            //筛选满足整单细则要求的商品进行后续的商品信息比对，之设置所有商品为满足本促销方案商品信息
            plan.setMaterialEntityList(BuildParamHelper.buildAllMaterial(matchMaterialList));
        }
        return unMatchPlansEntity;
    }

    /**
     * 判断是否为捆绑促销的【整单】商品
     *
     * @param plan
     * @param matchMaterial
     * @param reqMaterialList
     * @return
     */
    private static boolean filterByBindNum(PlanEntity plan, MaterialEntryEntity matchMaterial, List<MaterialEntryEntity> reqMaterialList) {
        boolean isFilter = false;
        Map<String, List<MaterialEntity>> materialEntityMap = plan.getBindMaterialMap();
        // The rules are fetched again on every call, which means once for each candidate line.
        DynamicObject[] promoteRuleList = BuildParamHelper.selectPromoteRuleList(plan.getId());
        LadBindQtyEntity bindQtyEntity = new LadBindQtyEntity();
        bindQtyEntity.setTotalBindNum(0);
        // bindPickQty is overwritten for each rule, so the final comparison uses the last rule's
        // value. With rule values 2 and then 5, the total must reach 5.
        int bindPickQty = 0;
        // Shared by all rules in this call, so a material counted under one rule is not counted
        // again under a later rule.
        List<String> materialIdList = new ArrayList<>();
        for (DynamicObject promoteRule : promoteRuleList) {
            List<MaterialEntity> materialEntityList = materialEntityMap.get(promoteRule.getString("id"));
            bindPickQty = promoteRule.getInt("bindpickqty");
            // bindQty is the per-rule count, while totalBindNum accumulates across all rules of
            // the plan.
            bindQtyEntity.setBindQty(0);
            int pickQty = promoteRule.getInt("pickqty");
            for (MaterialEntity materialEntity : materialEntityList) {
                for (MaterialEntryEntity materialEntryEntity : reqMaterialList) {
                    // Only request lines carrying the current line's material id are measured, so
                    // each call scores just that material.
                    if (!StringUtils.equals(matchMaterial.getMaterialId(), materialEntryEntity.getMaterialId())) {
                        continue;
                    }
                    if (MaterialTypeEnum.Material.getCode() == materialEntity.getType().getCode()) {
                        // Material-type entries skip ids that were already counted before calling
                        // checkItemGrop. Brand and category entries rely on the check inside
                        // checkItemGrop instead.
                        if (StringUtils.equals(materialEntity.getObjectId(), materialEntryEntity.getMaterialId())
                                && !materialIdList.contains(materialEntryEntity.getMaterialId())) {
                            checkItemGrop(promoteRule, materialEntryEntity, bindQtyEntity, bindPickQty, materialIdList);
                        }
                    } else if (MaterialTypeEnum.MaterialBrand.getCode() == materialEntity.getType().getCode()) {
                        if (materialEntryEntity.getBrandId() != null && materialEntryEntity.getBrandId().equals(materialEntity.getMaterialBrandId())) {
                            checkItemGrop(promoteRule, materialEntryEntity, bindQtyEntity, bindPickQty, materialIdList);
                        }
                    } else if (MaterialTypeEnum.MaterialCategory.getCode() == materialEntity.getType().getCode()) {
                        if (CommonUtils.isContain(materialEntryEntity.getCategories(), materialEntity.getMaterialClassId())) {
                            checkItemGrop(promoteRule, materialEntryEntity, bindQtyEntity, bindPickQty, materialIdList);
                        }
                    }
                }
            }
            // Only group 3 adds its count here, and only once it reaches pickQty. Groups 1 and 2
            // already added to the total inside checkItemGrop. Because of the id filter above, a
            // group-3 rule counts at most 1 per call, so only pickQty 1 or less lets it add.
            if (promoteRule.getInt("itemgroup") == 3 && bindQtyEntity.getBindQty() >= pickQty) {
                bindQtyEntity.setTotalBindNum(bindQtyEntity.getTotalBindNum() + bindQtyEntity.getBindQty());
            }
        }
        // With no rules at all, both the total and bindPickQty are 0, so 0 >= 0 lets the line
        // pass.
        if (bindQtyEntity.getTotalBindNum() >= bindPickQty) {
            isFilter = true;
        }
        return isFilter;
    }

    /**
     * Group 3 adds 1 for each new material. Group 2 adds the line quantity. Group 1 adds the
     * quantity only if it reaches bindPickQty: with bindPickQty 3, a quantity of 2 adds nothing
     * and the material is not marked, so it can be counted again later.
     */
    private static void checkItemGrop(DynamicObject promoteRule, MaterialEntryEntity materialEntryEntity,
                                      LadBindQtyEntity bindQtyEntity, int bindPickQty, List<String> materialIdList) {
        if (promoteRule.getInt("itemgroup") == 3 && !materialIdList.contains(materialEntryEntity.getMaterialId())) {
            bindQtyEntity.setBindQty(bindQtyEntity.getBindQty() + 1);
            materialIdList.add(materialEntryEntity.getMaterialId());
        } else if (promoteRule.getInt("itemgroup") == 2 && !materialIdList.contains(materialEntryEntity.getMaterialId())) {
            // intValue() keeps only the integer part of the quantity, so 2.5 counts as 2. The
            // value replaces bindQty instead of adding to it.
            bindQtyEntity.setBindQty(materialEntryEntity.getQty().intValue());
            bindQtyEntity.setTotalBindNum(bindQtyEntity.getTotalBindNum() + bindQtyEntity.getBindQty());
            materialIdList.add(materialEntryEntity.getMaterialId());
        } else if (promoteRule.getInt("itemgroup") == 1 && !materialIdList.contains(materialEntryEntity.getMaterialId())) {
            bindQtyEntity.setBindQty(materialEntryEntity.getQty().intValue());
            // A line below the threshold is left unmarked, and bindQty still holds its quantity.
            // Only group 3 reads bindQty afterwards.
            if (bindQtyEntity.getBindQty() >= bindPickQty) {
                bindQtyEntity.setTotalBindNum(bindQtyEntity.getTotalBindNum() + bindQtyEntity.getBindQty());
                materialIdList.add(materialEntryEntity.getMaterialId());
            }
        }
    }

    /**
     * Returns true when the excluded entry covers the line, both by the key for its type and by
     * sales and inventory attributes.
     */
    public static boolean exceptMaterialCompare(MaterialEntity material, MaterialEntryEntity reqMaterial, MaterialTypeEnum type) {
        // The attribute check runs once up front and is combined with every branch. It is
        // evaluated even when the key test fails.
        boolean exceptSaleAttrAndInventory = exceptSaleAttrAndInventoryEqual(material, reqMaterial);
        switch (type) {
            case Material:
                return material.getObjectId().equals(reqMaterial.getMaterialId()) && exceptSaleAttrAndInventory;
            case MaterialCategory:
                return CommonUtils.isContain(reqMaterial.getCategories(), material.getMaterialClassId()) && exceptSaleAttrAndInventory;
            case MaterialBrand:
                return reqMaterial.getBrandId() != null && reqMaterial.getBrandId().equals(material.getMaterialBrandId()) && exceptSaleAttrAndInventory;
            // A unit entry requires both brand and category when both are set, and only the one
            // that is set otherwise. With neither set, it falls out of the switch and returns
            // false.
            case MaterialUnit:
                if (StringUtils.isNotEmpty(material.getMaterialBrandId()) && StringUtils.isNotEmpty(material.getMaterialClassId())) {
                    return material.getMaterialBrandId().equals(reqMaterial.getBrandId())
                            && CommonUtils.isContain(reqMaterial.getCategories(), material.getMaterialClassId()) && exceptSaleAttrAndInventory;
                } else if (StringUtils.isNotEmpty(material.getMaterialBrandId())) {
                    return material.getMaterialBrandId().equals(reqMaterial.getBrandId()) && exceptSaleAttrAndInventory;
                } else if (StringUtils.isNotEmpty(material.getMaterialClassId())) {
                    return CommonUtils.isContain(reqMaterial.getCategories(), material.getMaterialClassId()) && exceptSaleAttrAndInventory;
                }
        }
        // Also reached for any type not listed in the switch.
        return false;
    }

    /**
     * 促销商品销售属性和库存属性均为空代表商品无属性（不参与比对直接视为匹配）
     * 有属性时，需逐个比对传入请求参数里是否存在该属性及该属性库存属性
     *
     * @param material
     * @param reqMaterial
     * @return 销售属性和库存属性是否匹配
     */
    public static boolean exceptSaleAttrAndInventoryEqual(MaterialEntity material, MaterialEntryEntity reqMaterial) {
        // An entry with no sales attributes and no inventory types matches any line.
        if (material.getSaleAttr().size() == 0 && material.getInventoryType().size() == 0) {
            return true;
        }
        // When both lists are filled, the line's sales attribute and inventory type must each
        // appear in them.
        if (material.getSaleAttr().size() > 0 && material.getInventoryType().size() > 0) {
            if (material.getSaleAttr().contains(reqMaterial.getSaleAttr()) && material.getInventoryType().contains(reqMaterial.getInventoryType())) {
                return true;
            }
        } else {
            // Reached when exactly one list is filled, and only that list is checked.
            if (material.getSaleAttr().size() > 0) {
                if (material.getSaleAttr().contains(reqMaterial.getSaleAttr())) {
                    return true;
                }
            }
            if (material.getInventoryType().size() > 0) {
                if (material.getInventoryType().contains(reqMaterial.getInventoryType())) {
                    return true;
                }
            }
        }
        // No list contained the line's value, so the attributes do not match.
        return false;
    }
}
