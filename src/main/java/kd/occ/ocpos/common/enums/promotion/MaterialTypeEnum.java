/*
 * getCode returns the int type value; nothing here maps a number back to a constant, so a value
 * outside 1 to 5 has none.
 */
package kd.occ.ocpos.common.enums.promotion;

/**
 * Kind of a promotion goods entry. The code is the entry's type value: 1 item, 2 category,
 * 3 brand, 4 label, 5 unit (brand and/or category together).
 */
public enum MaterialTypeEnum {
    /** 物料 */
    Material(1),
    /** 品类 */
    MaterialCategory(2),
    /** 品牌 */
    MaterialBrand(3),
    /** 标签 */
    MaterialLabel(4),
    /** 单位 */
    MaterialUnit(5);

    private final int code;

    MaterialTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
