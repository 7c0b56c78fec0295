package kd.occ.ocpos.common.enums.promotion;

/**
 * How a matched promotion is returned: for single goods or for the whole bill.
 */
public enum SchemeTypeEnum {
    /** 单品方案 */
    SchemeSingle,
    /** 整单方案 */
    SchemeWhole
}
