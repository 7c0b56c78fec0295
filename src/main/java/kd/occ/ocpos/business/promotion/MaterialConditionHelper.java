/*
 * Decides whether a sale line matches one promotion goods condition. matchDetailMaterial picks a
 * comparison by the condition's type and returns the condition itself on a match or null on a
 * miss. Each comparison ends with saleAttrAndInventoryEqual, which applies the condition's
 * optional sale-attribute and inventory-type lists.
 */
package kd.occ.ocpos.business.promotion;

import kd.bos.dataentity.utils.StringUtils;
import kd.occ.ocpos.common.entity.MaterialEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.occ.ocpos.common.util.promotion.CommonUtils;

public class MaterialConditionHelper {

    /**
     * 匹配商品条件
     */
    public static MaterialEntity matchDetailMaterial(MaterialEntity materialEntity, MaterialEntryEntity entity) {
        // A condition type not listed below is not checked and always counts as a match.
        switch (materialEntity.getType()) {
            case Material:
                //商品
                if (!materialEqual(materialEntity, entity)) {
                    return null;
                }
                break;
            case MaterialBrand:
                //品牌
                if (!materialBrandEqual(materialEntity, entity)) {
                    return null;
                }
                break;
            case MaterialCategory:
                //商品分类
                if (!materialClassEqual(materialEntity, entity)) {
                    return null;
                }
                break;
            case MaterialUnit:
                //商品单位
                if (!materialUnitEqual(materialEntity, entity)) {
                    return null;
                }
                break;
            default:
                break;
        }
        return materialEntity;
    }


    //商品
    public static boolean materialEqual(MaterialEntity materialEntity, MaterialEntryEntity entity) {
        // objectId is the receiver of equals, so a condition with a null object id fails here
        // before any line is compared.
        if (materialEntity.getObjectId().equals(entity.getMaterialId()) && saleAttrAndInventoryEqual(materialEntity, entity)) {
            return true;
        }
        return false;
    }

    //品牌
    public static boolean materialBrandEqual(MaterialEntity materialEntity, MaterialEntryEntity entity) {
        // The equals call is made on the line's brand id, so a line with no brand id does not
        // match.
        if (entity.getBrandId() != null && entity.getBrandId().equals(materialEntity.getMaterialBrandId()) && saleAttrAndInventoryEqual(materialEntity, entity)) {
            return true;
        }
        return false;
    }

    //商品分类
    public static boolean materialClassEqual(MaterialEntity materialEntity, MaterialEntryEntity entity) {
        // Matches when the condition's category id is among the line's categories, and the sale
        // attribute and inventory type also pass.
        if (CommonUtils.isContain(entity.getCategories(), materialEntity.getMaterialClassId()) && saleAttrAndInventoryEqual(materialEntity, entity)) {
            return true;
        }
        return false;
    }

    //商品单位
    public static boolean materialUnitEqual(MaterialEntity materialEntity, MaterialEntryEntity entity) {
        // Brand and category act as filters only when the condition sets them. A condition with an
        // empty brand and an empty class accepts any line whose sale attribute and inventory type
        // pass.
        if (StringUtils.isNotEmpty(materialEntity.getMaterialBrandId()) && !materialEntity.getMaterialBrandId().equals(entity.getBrandId())) {
            return false;
        }
        if (StringUtils.isNotEmpty(materialEntity.getMaterialClassId()) && !CommonUtils.isContain(entity.getCategories(), materialEntity.getMaterialClassId())) {
            return false;
        }
        if (!saleAttrAndInventoryEqual(materialEntity, entity)) {
            return false;
        }
        return true;
    }

    //销售属性和库存类型都相同
    public static boolean saleAttrAndInventoryEqual(MaterialEntity materialEntity, MaterialEntryEntity entity) {
        // An empty list puts no limit on that attribute. For example, sale attributes [A, B]
        // accept a line with A and reject one with C.
        if (materialEntity.getSaleAttr().size() > 0) {
            if (!materialEntity.getSaleAttr().contains(entity.getSaleAttr())) {
                return false;
            }
        }
        if (materialEntity.getInventoryType().size() > 0) {
            if (!materialEntity.getInventoryType().contains(entity.getInventoryType())) {
                return false;
            }
        }
        return true;
    }
}
