package kd.occ.ocpos.common.enums.promotion;

/**
 * Which goods a promotion plan applies to: every item, or only the items listed on the plan.
 */
public enum ApplyMaterialScopeEnum {
    /** 全部商品 */
    AllMaterial,
    /** 指定商品 */
    SpecificMaterial
}
