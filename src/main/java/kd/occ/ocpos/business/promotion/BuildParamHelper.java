/*
 * Turns promotion bills and their rule records, loaded through BusinessDataServiceHelper, into the
 * PlanEntity, MaterialEntity, StoreEntity, MemberEntity and TimeScopeEntity objects that promotion
 * matching works on. It also turns match results back into response entities and into rows of a
 * sale order's promotion entry. buildPlanEntity is the entry point for parsing: for each bill it
 * looks up a rule, then calls the per-entry builders, and some of these reread the rules through
 * selectPromoteRule and selectPromoteRuleList. On the sale order side, goods rows are named by
 * 1-based sequence numbers kept as comma-joined strings in promotiongoodseq. buildFilterGoodSeq
 * writes them, and buildAfterDeletePromotion renumbers them after rows are deleted, drops
 * promotion rows left with no sequences and clears their linked gift rows. matchItemPromotion
 * reads the form header and goods entry into a CxRequestEntity and hands it to
 * SaleorderPromotionHelper.
 */
package kd.occ.ocpos.business.promotion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.PromotionEnum;
import kd.occ.ocbase.common.enums.TimeScopeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.ItemClassUtil;
import kd.occ.ocbase.common.util.MultiBaseDataUtil;
import kd.occ.ocpos.common.entity.MaterialEntity;
import kd.occ.ocpos.common.entity.MemberEntity;
import kd.occ.ocpos.common.entity.PlanEntity;
import kd.occ.ocpos.common.entity.StoreEntity;
import kd.occ.ocpos.common.entity.TimeScopeEntity;
import kd.occ.ocpos.common.entity.UnMatchPlansEntity;
import kd.occ.ocpos.common.entity.request.CxRequestEntity;
import kd.occ.ocpos.common.entity.request.CxResultEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.occ.ocpos.common.entity.request.PromoteRuleGiftResultEntity;
import kd.occ.ocpos.common.entity.request.PromoteRuleGroupResultEntity;
import kd.occ.ocpos.common.entity.request.PromoteRuleResultEntity;
import kd.occ.ocpos.common.entity.request.ResMaterialEntryEntity;
import kd.occ.ocpos.common.entity.request.ResMultiPromotionEntity;
import kd.occ.ocpos.common.entity.request.ResPromotionDetailEntity;
import kd.occ.ocpos.common.entity.request.ResPromotionEntity;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.promotion.ApplyMaterialScopeEnum;
import kd.occ.ocpos.common.enums.promotion.ApplyMemberScopeEnum;
import kd.occ.ocpos.common.enums.promotion.MaterialTypeEnum;
import kd.occ.ocpos.common.enums.promotion.MemberFilterTypeEnum;
import kd.occ.ocpos.common.enums.promotion.SchemeTypeEnum;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.promotion.LoggerInfo;

/**
 * Stateless utility class: every method is static and works only on its arguments and on data it
 * loads during the call, so calls need no particular order except where a caller passes results
 * from one builder into another.
 */
public class BuildParamHelper {

    /**
     * 构造适用会员范围
     *
     * @param applyMember 适用会员
     */
    public static ApplyMemberScopeEnum buildApplyMember(int applyMember) {
        // Maps the bill's membergroup code to a scope. Codes 2, 3 and 4 get the non-member,
        // specific-member and birthday scopes. Any other value, such as 1 or 0, falls to all
        // members instead of being rejected, so an unexpected code widens the promotion rather
        // than failing.
        switch (applyMember) {
            case 2:
                return ApplyMemberScopeEnum.NonMember;
            case 3:
                return ApplyMemberScopeEnum.SpecificMember;
            case 4:
                return ApplyMemberScopeEnum.BirthdayMember;
            default:
                return ApplyMemberScopeEnum.AllMember;
        }
    }

    /**
     * 构造不匹配的营销活动实体对象
     *
     * @param plan 营销活动实体
     * @param msg  不匹配原因
     * @return 不匹配的营销活动对象
     */
    public static UnMatchPlansEntity buildUnMatch(PlanEntity plan, String msg) {

        // Copies the plan's id, name, type name, type id and bill number together with the reason
        // text. None of the plan's detail lists are carried over, so the result only identifies
        // the plan and says why it did not match.
        return new UnMatchPlansEntity(
                plan.getId(),
                plan.getName(),
                plan.getTypeName(),
                plan.getTypeId(),
                plan.getBillNo(),
                msg
        );
    }


    /**
     * 构造活动应用商品范围
     *
     * @param materialSelect 活动应用商品范围
     */
    public static ApplyMaterialScopeEnum buildMaterialSelect(Integer materialSelect) {
        // The Integer argument is unboxed by the switch, so a null value throws
        // NullPointerException. 2 means specific goods, and every other value, for example 1 or 0,
        // means all goods.
        switch (materialSelect) {
            case 2:
                return ApplyMaterialScopeEnum.SpecificMaterial;
            default:
                return ApplyMaterialScopeEnum.AllMaterial;
        }
    }

    /**
     * 构造活动商品的类别
     *
     * @param materialType 活动应用商品明细的类别
     * @return 活动应用商品明细的类别枚举对象
     */
    public static MaterialTypeEnum buildMaterialType(Integer materialType) {
        // 物料类型 1物料 2 品类 3 品牌 4 标签 其他 单位
        switch (materialType) {
            // As in buildMaterialSelect, a null code throws on unboxing. Codes outside 1 to 4,
            // such as 0 or 5, all become MaterialUnit instead of raising an error, so a mistyped
            // code silently turns the entry into a unit entry.
            case 1:
                return MaterialTypeEnum.Material;
            case 2:
                return MaterialTypeEnum.MaterialCategory;
            case 3:
                return MaterialTypeEnum.MaterialBrand;
            case 4:
                return MaterialTypeEnum.MaterialLabel;
            default:
                return MaterialTypeEnum.MaterialUnit;
        }
    }

    /**
     * 构造营销活动解析实体对象
     *
     * @param promotionList 营销活动单据集合
     * @return 营销活动解析实体集合
     */
    public static List<PlanEntity> buildPlanEntity(DynamicObject[] promotionList) {
        // The result holds only bills for which a rule record exists, in the order of the input
        // array. An empty array gives an empty list.
        List<PlanEntity> planList = new ArrayList<>(0);
        for (DynamicObject promotion : promotionList) {
            // The rule lookup also works as a filter. A bill with no rule, or with a blank id, is
            // skipped entirely and leaves neither a plan nor an unmatch record behind. The rule
            // found here is later used only for itemRange.
            DynamicObject promotionRule = selectPromoteRule(promotion.getString("id"));
            if (promotionRule == null) {
                continue;
            }
            DynamicObject promotionType = promotion.getDynamicObject("promotetypeid");
            PlanEntity plan = new PlanEntity();
            // The bill's org id becomes the plan's dbid. The org and promotionsid references are
            // read without null checks, so both must be set on every bill passed in. Only the
            // promotion type fields are guarded.
            plan.setDbid(promotion.getDynamicObject("org").getString("id"));
            plan.setId(promotion.getString("id"));
            plan.setName(promotion.getString("promotetheme"));
            plan.setActname(promotion.getDynamicObject("promotionsid").getString("name"));
            if (promotionType != null) {
                plan.setTypeId(promotionType.getString("id"));
                plan.setTypeName(promotionType.getString("number"));
                plan.setPriority(promotionType.getString("prioritylever"));
            }
            plan.setBillNo(promotion.getString("billno"));
            plan.setStartdate(promotion.getString("startdate"));
            // The detail builders called after this point all read from the same bill object.
            // buildMaterialEntityList and buildBindMaterialMap each query the rule records again
            // by this bill id, so one bill's rules are loaded several times during parsing.
            plan.setEnddate(promotion.getString("enddate"));
            // 适用商品范围
            plan.setApplyMaterialScope(buildMaterialSelect(promotion.getInt("itemselected")));

            // 控制方式
            plan.setApplyShopType(promotion.getString("controlmethod"));

            // 适用会员范围
            plan.setApplyMemberType(buildApplyMember(promotion.getInt("membergroup")));

            // 人工营销变价
            plan.setMatchChangePrice(promotion.getBoolean("ismanualpromote"));

            // 时间范围
            plan.setApplyTimeRange(promotion.getInt("timerange"));
            // 所适用日期
            plan.setApplyDateType(promotion.getInt("suitabledate"));
            // 生效时间
            plan.setEffectiveTime(promotion.getLong("effecttime"));

            // 过期时间
            plan.setExpirationTime(promotion.getLong("invalidtime"));
            // 商品明细构造
            plan.setMaterialEntityList(buildMaterialEntityList(promotion));
            // 加量和搭售商品明细构造
            plan.setBindMaterialMap(buildBindMaterialMap(promotion));
            // 排除商品明细集合构造
            plan.setExceptMaterialEntityList(buildExceptMaterialEntityList(promotion));
            // 门店明细构造
            plan.setStoreEntityList(buildStoreEntityList(promotion));
            // 会员明细构造
            plan.setMemberEntityList(buildMemberEntityList(promotion));
            // 时间段明细构造
            plan.setTimeScopeList(buildTimeScopeEntityList(promotion));
            // 明细范围
            plan.setItemRange(Math.max(promotionRule.getInt("itemgroup"), 0));
            // 促销方式 1:按金额促销,2:按数量促销,3:搭售/加量促销,0:其他
            if (PromotionEnum.amountPromotion().contains(plan.getTypeName())) {
                // itemRange, set just above, is the looked-up rule's itemgroup, raised to 0 if
                // negative. The promotion way is then chosen by testing the type number against
                // the amount, quantity and bind sets in that order. A number listed in more than
                // one set takes the first match, and a number in none of them gives way 0.
                plan.setPromotionWay(1);
            } else if (PromotionEnum.qtyPromotion().contains(plan.getTypeName())) {
                plan.setPromotionWay(2);
            } else if (PromotionEnum.bindPromotion().contains(plan.getTypeName())) {
                plan.setPromotionWay(3);
            } else {
                plan.setPromotionWay(0);
            }

            planList.add(plan);
        }
        return planList;
    }

    /**
     * 构造活动商品明细集合
     *
     * @param promotion 营销活动单据
     * @return 活动商品明细集合
     */
    public static List<MaterialEntity> buildMaterialEntityList(DynamicObject promotion) {
        // Builds the plan's goods list from one of three sources, chosen by the bill's type
        // number. Bind types read every rule's gift or goods entries. Single-quantity types read
        // every rule's goods entries and de-duplicate them. All other types read the bill's own
        // itemlistentry, which is the only source carrying units, labels, barcodes, prices and the
        // except flag.
        List<MaterialEntity> materialEntityList = new ArrayList<>();
        DynamicObjectCollection materialEntities = promotion.getDynamicObjectCollection("itemlistentry");
        // The rules are loaded up front for every type, although only the first two branches read
        // them. The bill's own entries fetched just above are used only in the last branch.
        DynamicObject[] promotionRuleList = selectPromoteRuleList(promotion.getString("id"));

        // One running id is shared across all rules within a branch. Ids therefore run 0, 1, 2 and
        // so on over the whole returned list instead of restarting for each rule.
        int i = 0;
        DynamicObject promotionType = promotion.getDynamicObject("promotetypeid");
        // 初始化校验商品id集合
        List<String> promotionMaterialIdList = new ArrayList<>();
        // 特殊处理搭售、加量及单品数量类型活动商品（有效商品）

        if (PromotionEnum.bindPromotion().contains(promotionType.getString("number"))) {
            // 根据活动规则查询活动商品（有效商品）
            for (DynamicObject promotionRule : promotionRuleList) {
                // A rule with itemgroup 3 supplies its giftitementry rows and their g-prefixed
                // goods, category, brand and type fields. Any other itemgroup supplies itementry
                // rows. Only the itementry path also copies the goods model number.
                if (promotionRule.getInt("itemgroup") == 3) {
                    // 取活动规则的赠品明细
                    DynamicObjectCollection promoteRuleItemList = promotionRule.getDynamicObjectCollection("giftitementry");
                    for (DynamicObject promoteRuleItem : promoteRuleItemList) {
                        DynamicObject good = promoteRuleItem.getDynamicObject("gitemid");
                        DynamicObject itemClass = promoteRuleItem.getDynamicObject("gitemclassid");
                        DynamicObject itemBrand = promoteRuleItem.getDynamicObject("gbrandid");
                        MaterialEntity materialEntity = new MaterialEntity();
                        materialEntity.setId(i);
                        materialEntity.setPlanId(promotion.getString("id"));
                        // 物料类型 1物料 2 品类 3 品牌 4 标签 其他 单位
                        materialEntity.setType(buildMaterialType(promoteRuleItem.getInt("gtype")));
                        materialEntity.setObjectId(good != null ? good.getString("id") : null);
                        materialEntity.setMaterialClassId(itemClass != null ? itemClass.getString("id") : null);
                        materialEntity.setMaterialBrandId(itemBrand != null ? itemBrand.getString("id") : null);
                        materialEntity.setMaterialName(good != null ? good.getString("name") : null);
                        materialEntityList.add(materialEntity);
                        i++;
                    }

                } else {
                    // 取活动规则的商品明细
                    DynamicObjectCollection promoteRuleItemList = promotionRule.getDynamicObjectCollection("itementry");
                    for (DynamicObject promoteRuleItem : promoteRuleItemList) {
                        DynamicObject good = promoteRuleItem.getDynamicObject("itemid");
                        DynamicObject itemClass = promoteRuleItem.getDynamicObject("itemclassid");
                        DynamicObject itemBrand = promoteRuleItem.getDynamicObject("brandid");

                        MaterialEntity materialEntity = new MaterialEntity();
                        materialEntity.setId(i);
                        materialEntity.setPlanId(promotion.getString("id"));
                        // 物料类型 1物料 2 品类 3 品牌 4 标签 其他 单位
                        materialEntity.setType(buildMaterialType(promoteRuleItem.getInt("type")));
                        materialEntity.setObjectId(good != null ? good.getString("id") : null);
                        materialEntity.setMaterialClassId(itemClass != null ? itemClass.getString("id") : null);
                        materialEntity.setMaterialBrandId(itemBrand != null ? itemBrand.getString("id") : null);
                        materialEntity.setMaterialName(good != null ? good.getString("name") : null);
                        materialEntity.setMaterialField(good != null ? good.getString("modelnum") : null);
                        materialEntityList.add(materialEntity);
                        i++;
                    }

                }
            }

        } else if (PromotionEnum.singleNumPromotion().contains(promotionType.getString("number"))) {
            // Single-quantity types do not look at itemgroup and always read each rule's
            // itementry. Each entry's qty is copied, so quantity thresholds for these types come
            // from the rules, not from the bill's own entries.
            for (DynamicObject promotionRule : promotionRuleList) {
                // 取活动规则的商品明细
                DynamicObjectCollection promoteRuleItemList = promotionRule.getDynamicObjectCollection("itementry");
                for (DynamicObject promoteRuleItem : promoteRuleItemList) {
                    DynamicObject good = promoteRuleItem.getDynamicObject("itemid");
                    DynamicObject itemClass = promoteRuleItem.getDynamicObject("itemclassid");
                    DynamicObject itemBrand = promoteRuleItem.getDynamicObject("brandid");
                    MaterialEntity materialEntity = new MaterialEntity();
                    materialEntity.setId(i);
                    materialEntity.setPlanId(promotion.getString("id"));
                    // 物料类型 1物料 2 品类 3 品牌 4 标签 其他 单位
                    materialEntity.setType(buildMaterialType(promoteRuleItem.getInt("type")));
                    materialEntity.setObjectId(good != null ? good.getString("id") : null);
                    materialEntity.setMaterialClassId(itemClass != null ? itemClass.getString("id") : null);
                    materialEntity.setMaterialBrandId(itemBrand != null ? itemBrand.getString("id") : null);
                    materialEntity.setMaterialName(good != null ? good.getString("name") : null);
                    materialEntity.setQty(promoteRuleItem.getInt("qty"));
                    // saleattr and invtype are set only when their multi-select collection has
                    // entries. An entry with no selection keeps whatever default MaterialEntity
                    // holds for these fields.
                    if (DynamicObjectUtils.getDynamicObjectCollection(promoteRuleItem, "saleattr").size() > 0) {
                        materialEntity.setSaleAttr(
                                MultiBaseDataUtil.getMultiF7PKValueList(DynamicObjectUtils.getDynamicObjectCollection(promoteRuleItem, "saleattr")));
                    }
                    if (DynamicObjectUtils.getDynamicObjectCollection(promoteRuleItem, "invtype").size() > 0) {
                        materialEntity.setInventoryType(
                                MultiBaseDataUtil.getMultiF7PKValueList(DynamicObjectUtils.getDynamicObjectCollection(promoteRuleItem, "invtype")));
                    }

                    // De-duplication applies only to entries that carry a goods id, so category or
                    // brand entries with no goods id are always kept. The first occurrence of a
                    // goods id wins, with its qty and attributes. A skipped duplicate does not
                    // advance i, so ids stay gapless: goods rows A, A, B get ids 0 and 1.
                    if (StringUtils.isNotEmpty(materialEntity.getObjectId())) {
                        // 同一个商品只添加一次
                        if (promotionMaterialIdList.contains(materialEntity.getObjectId())) {
                            continue;
                        } else {
                            promotionMaterialIdList.add(materialEntity.getObjectId());
                        }
                    }
                    materialEntityList.add(materialEntity);
                    i++;
                }
            }
        } else {
            // The default branch maps each bill goods row one to one with no de-duplication. An
            // empty or missing assistattid is stored as the string "0".
            for (DynamicObject material : materialEntities) {
                DynamicObject good = material.getDynamicObject("itemid");
                DynamicObject itemClass = material.getDynamicObject("itemclassid");
                DynamicObject itemBrand = material.getDynamicObject("brandid");
                DynamicObject itemLabel = material.getDynamicObject("itemlabelid");
                DynamicObject barcode = material.getDynamicObject("barcodeid");
                DynamicObject unit = material.getDynamicObject("unitid");

                MaterialEntity materialEntity = new MaterialEntity();
                materialEntity.setId(i);
                materialEntity.setPlanId(promotion.getString("id"));
                // 物料类型 1物料 2 品类 3 品牌 4 标签 其他 单位
                materialEntity.setType(buildMaterialType(material.getInt("type")));
                materialEntity.setObjectId(good != null ? good.getString("id") : null);
                materialEntity.setMaterialUnitId(unit != null ? unit.getString("id") : null);
                materialEntity.setMaterialName(good != null ? good.getString("name") : null);
                materialEntity.setMaterialClassId(itemClass != null ? itemClass.getString("id") : null);
                materialEntity.setMaterialBrandId(itemBrand != null ? itemBrand.getString("id") : null);
                materialEntity.setMaterialLabelId(itemLabel != null ? itemLabel.getString("id") : null);
                materialEntity.setMaterialBarcodeId(barcode != null ? barcode.getString("id") : null);
                materialEntity.setExcept(material.getBoolean("isdropout"));
                materialEntity.setAuxId(StringUtils.isEmpty(material.getString("assistattid")) ? "0" : material.getString("assistattid"));
                materialEntity.setQty(material.getInt("qty"));
                // itemprice, promoteprice and quotaamount are copied as they are.
                // buildTotalDiscountAmount later sums promoteprice, and buildResMaterialEntryList
                // forwards quotaamount, promoteprice and discount into the response entries.
                materialEntity.setPrice(material.getBigDecimal("itemprice"));
                materialEntity.setPromotionPrice(material.getBigDecimal("promoteprice"));
                materialEntity.setPromotionAmount(material.getBigDecimal("quotaamount"));
                materialEntity.setMaterialField(good != null ? good.getString("modelnum") : null);
                materialEntity.setDiscount(material.getBigDecimal("discount"));
                if (DynamicObjectUtils.getDynamicObjectCollection(material, "saleattr").size() > 0) {
                    materialEntity.setSaleAttr(
                            MultiBaseDataUtil.getMultiF7PKValueList(DynamicObjectUtils.getDynamicObjectCollection(material, "saleattr")));
                }
                if (DynamicObjectUtils.getDynamicObjectCollection(material, "invtype").size() > 0) {
                    materialEntity.setInventoryType(
                            MultiBaseDataUtil.getMultiF7PKValueList(DynamicObjectUtils.getDynamicObjectCollection(material, "invtype")));
                }

                materialEntityList.add(materialEntity);
                i++;
            }

        }
        return materialEntityList;
    }

    /**
     * 构造活动排除商品明细集合
     *
     * @param promotion 营销活动单据
     * @return 活动商品明细集合
     */
    public static List<MaterialEntity> buildExceptMaterialEntityList(DynamicObject promotion) {
        // Excluded goods come only from the bill's exitemlistentry. Unlike the main list, no
        // quantity, price or except flag is read here. Inventory type and sale attribute are
        // always assigned, even when their collections are empty.
        List<MaterialEntity> exceptMaterialEntityList = new ArrayList<>();
        DynamicObjectCollection exceptItemList = promotion.getDynamicObjectCollection("exitemlistentry");
        // Ids for excluded entries start again at 0, independent of the main goods list, so an id
        // is only unique within its own list.
        int i = 0;
        for (DynamicObject exceptItem : exceptItemList) {

            DynamicObject good = exceptItem.getDynamicObject("exitemid");
            DynamicObject itemClass = exceptItem.getDynamicObject("exitemclassid");
            DynamicObject itemBrand = exceptItem.getDynamicObject("exbrandid");
            DynamicObject itemLabel = exceptItem.getDynamicObject("exitemlabelid");
            DynamicObject barcode = exceptItem.getDynamicObject("exbarcodeid");
            DynamicObject unit = exceptItem.getDynamicObject("exunitid");
            DynamicObjectCollection exinvTypeList = DynamicObjectUtils.getDynamicObjectCollection(exceptItem, "exinvtype");
            DynamicObjectCollection exsaleAttrList = DynamicObjectUtils.getDynamicObjectCollection(exceptItem, "exsaleattr");
            MaterialEntity materialEntity = new MaterialEntity();
            materialEntity.setId(i);
            materialEntity.setPlanId(promotion.getString("id"));
            // 物料类型 1物料 2 品类 3 品牌 4 标签 其他 单位
            materialEntity.setType(buildMaterialType(exceptItem.getInt("extype")));
            materialEntity.setObjectId(good != null ? good.getString("id") : null);
            materialEntity.setMaterialUnitId(unit != null ? unit.getString("id") : null);
            materialEntity.setMaterialName(good != null ? good.getString("name") : null);
            materialEntity.setMaterialClassId(itemClass != null ? itemClass.getString("id") : null);
            materialEntity.setMaterialBrandId(itemBrand != null ? itemBrand.getString("id") : null);
            materialEntity.setMaterialLabelId(itemLabel != null ? itemLabel.getString("id") : null);
            materialEntity.setMaterialBarcodeId(barcode != null ? barcode.getString("id") : null);
            materialEntity.setInventoryType(MultiBaseDataUtil.getMultiF7PKValueList(exinvTypeList));
            materialEntity.setSaleAttr(MultiBaseDataUtil.getMultiF7PKValueList(exsaleAttrList));
            exceptMaterialEntityList.add(materialEntity);
            i++;
        }
        return exceptMaterialEntityList;
    }

    /**
     * 构造搭售商品
     *
     * @param promotion 营销活动单据
     * @return map key: 规则id value: 一个规则id下的所有搭售商品
     */
    public static Map<String, List<MaterialEntity>> buildBindMaterialMap(DynamicObject promotion) {
        // For any type outside the bind set the map comes back empty, not null, so callers can
        // look up keys without a null check on the map itself.
        Map<String, List<MaterialEntity>> materialEntityMap = new HashMap<>();
        // i is not reset per rule, so ids are unique across the whole map. For example, two rules
        // with two goods each give ids 0 and 1 for the first rule and 2 and 3 for the second.
        int i = 0;
        DynamicObject promotionType = promotion.getDynamicObject("promotetypeid");
        if (PromotionEnum.bindPromotion().contains(promotionType.getString("number"))) {
            DynamicObject[] promotionRuleList = selectPromoteRuleList(promotion.getString("id"));
            for (DynamicObject promotionRule : promotionRuleList) {
                List<MaterialEntity> materialEntityList = new ArrayList<>();
                // As in buildMaterialEntityList, itemgroup 3 supplies gift entries and any other
                // itemgroup supplies goods entries. Each rule's list is stored even when it is
                // empty, so every rule id becomes a key. filterByBindNum relies on this when it
                // looks up each rule's list.
                if (promotionRule.getInt("itemgroup") == 3) {
                    // 取活动规则的赠品明细
                    DynamicObjectCollection promoteRuleItemList = promotionRule.getDynamicObjectCollection("giftitementry");
                    for (DynamicObject promoteRuleItem : promoteRuleItemList) {
                        DynamicObject good = promoteRuleItem.getDynamicObject("gitemid");
                        DynamicObject itemClass = promoteRuleItem.getDynamicObject("gitemclassid");
                        DynamicObject itemBrand = promoteRuleItem.getDynamicObject("gbrandid");

                        MaterialEntity materialEntity = new MaterialEntity();
                        materialEntity.setId(i);
                        materialEntity.setPlanId(promotion.getString("id"));
                        // 物料类型 1物料 2 品类 3 品牌 4 标签 其他 单位
                        materialEntity.setType(buildMaterialType(promoteRuleItem.getInt("gtype")));
                        materialEntity.setObjectId(good != null ? good.getString("id") : null);
                        materialEntity.setMaterialClassId(itemClass != null ? itemClass.getString("id") : null);
                        materialEntity.setMaterialBrandId(itemBrand != null ? itemBrand.getString("id") : null);
                        materialEntity.setMaterialName(good != null ? good.getString("name") : null);

                        materialEntityList.add(materialEntity);
                        i++;
                    }

                } else {
                    DynamicObjectCollection promoteRuleItemList = promotionRule.getDynamicObjectCollection("itementry");
                    for (DynamicObject promoteRuleItem : promoteRuleItemList) {
                        DynamicObject good = promoteRuleItem.getDynamicObject("itemid");
                        DynamicObject itemClass = promoteRuleItem.getDynamicObject("itemclassid");
                        DynamicObject itemBrand = promoteRuleItem.getDynamicObject("brandid");

                        MaterialEntity materialEntity = new MaterialEntity();
                        materialEntity.setId(i);
                        materialEntity.setPlanId(promotion.getString("id"));
                        // 物料类型 1物料 2 品类 3 品牌 4 标签 其他 单位
                        materialEntity.setType(buildMaterialType(promoteRuleItem.getInt("type")));
                        materialEntity.setObjectId(good != null ? good.getString("id") : null);
                        materialEntity.setMaterialName(good != null ? good.getString("name") : null);
                        materialEntity.setMaterialClassId(itemClass != null ? itemClass.getString("id") : null);
                        materialEntity.setMaterialBrandId(itemBrand != null ? itemBrand.getString("id") : null);
                        materialEntity.setMaterialField(good != null ? good.getString("modelnum") : null);

                        materialEntityList.add(materialEntity);
                        i++;
                    }
                }
                // 构建搭售或加量规则 商品map
                materialEntityMap.put(promotionRule.getString("id"), materialEntityList);
            }

        }
        return materialEntityMap;
    }

    /**
     * 构造门店明细集合
     *
     * @param promotion 营销活动单据
     * @return 门店明细集合
     */
    public static List<StoreEntity> buildStoreEntityList(DynamicObject promotion) {
        // Creates one StoreEntity per row of branchreeentryentity, in row order. A missing org or
        // branch leaves a null id on the entity. The isexecute flag is kept on each entity rather
        // than being used to drop rows here.
        List<StoreEntity> storeEntityList = new ArrayList<>();
        DynamicObjectCollection storeEntities = promotion.getDynamicObjectCollection("branchreeentryentity");
        for (DynamicObject store : storeEntities) {
            StoreEntity storeEntity = new StoreEntity();
            DynamicObject org = store.getDynamicObject("applyorgid");
            // 适用门店
            DynamicObject branch = store.getDynamicObject("branchid");
            // 子单据ID
            storeEntity.setId(store.getString("id"));
            // 组织 id
            storeEntity.setOrgId(org != null ? org.getString("id") : null);
            storeEntity.setPlanId(promotion.getString("id"));
            // 门店ID
            storeEntity.setStoreId(branch != null ? branch.getString("id") : null);
            // 是否执行 false 不执行 true 执行
            storeEntity.setExecuted(store.getBoolean("isexecute"));
            storeEntityList.add(storeEntity);
        }
        return storeEntityList;
    }

    /**
     * 构造会员明细集合
     *
     * @param promotion 营销活动单据
     * @return 会员明细集合
     */
    public static List<MemberEntity> buildMemberEntityList(DynamicObject promotion) {
        // Creates one MemberEntity per member row. buildMemberScope fills the member fields on the
        // entity as a side effect and returns its type. That type is null for rows with no type or
        // an unknown type, and such rows still stay in the list.
        List<MemberEntity> memberEntityList = new ArrayList<>();
        DynamicObjectCollection memberEntities = promotion.getDynamicObjectCollection("memberentryentity");
        for (DynamicObject member : memberEntities) {
            MemberEntity memberEntity = new MemberEntity();
            // ocdbd_user / ocdbd_vip_level / ocdbd_member_label
            DynamicObject type = member.getDynamicObject("typeid");
            memberEntity.setType(buildMemberScope(promotion, type, member, memberEntity));
            memberEntity.setPlanId(promotion.getString("id"));
            memberEntityList.add(memberEntity);
        }
        return memberEntityList;
    }

    /**
     * 构造时间明细集合
     *
     * @param promotion 营销活动单据
     * @return 时间明细集合
     */
    public static List<TimeScopeEntity> buildTimeScopeEntityList(DynamicObject promotion) {
        // Each row keeps its raw datetext, and only datetype is translated. An unknown datetype
        // leaves a null enum on the entity instead of dropping the row.
        List<TimeScopeEntity> timeScopeEntityList = new ArrayList<>();
        DynamicObjectCollection dateEntityEntry = promotion.getDynamicObjectCollection("dateentryentity");
        for (DynamicObject dateEntity : dateEntityEntry) {
            TimeScopeEntity timeScopeEntity = new TimeScopeEntity();
            timeScopeEntity.setPlanId(promotion.getString("id"));
            timeScopeEntity.setDateText(dateEntity.getString("datetext"));
            timeScopeEntity.setTimeScopeEnum(buildTimeScopeEnum(dateEntity.getString("datetype")));
            timeScopeEntityList.add(timeScopeEntity);

        }
        return timeScopeEntityList;
    }

    /**
     * 构造适用时间范围枚举类型
     *
     * @param dataType 日期类型
     */
    public static TimeScopeEnum buildTimeScopeEnum(String dataType) {
        // Switching on a String throws NullPointerException when dataType is null. Codes "1" to
        // "4" map to the four scopes, and anything else returns null.
        switch (dataType) {
            case "1":
                return TimeScopeEnum.ONLY_WEEK;
            case "2":
                return TimeScopeEnum.WEEK;
            case "3":
                return TimeScopeEnum.TIME_ZONE;
            case "4":
                return TimeScopeEnum.MONTH_DAY;
            default:
                return null;
        }
    }

    /**
     * 构造会员范围
     *
     * @param promotion    营销活动单据
     * @param type         会员信息
     * @param member       会员单据
     * @param memberEntity 会员实体
     */
    public static MemberFilterTypeEnum buildMemberScope(DynamicObject promotion, DynamicObject type, DynamicObject member, MemberEntity memberEntity) {
        // The type row's id is the entity key of the member source, and it selects which reference
        // on the member row is read. The MemberEntity argument is written in place, and the
        // returned enum tells which of its fields were filled. A missing type returns null without
        // logging. An unknown key logs the bill's theme and also returns null.
        if (type != null) {
            String typeId = type.getString("id");
            switch (typeId) {
                case "ocdbd_user":
                    memberEntity.setMember(member.getDynamicObject("memberid"));
                    // For single members the memberid reference must be present, because its id is
                    // read without a check.
                    memberEntity.setMemberId(member.getDynamicObject("memberid").getString("id"));
                    return MemberFilterTypeEnum.Member;
                case "ocdbd_vip_level":
                    // Level and label rows store the typeid object itself as the level or label.
                    // Their id comes from the raw vipleverid_id or memberlabelid_id value on the
                    // row, not from that object.
                    memberEntity.setMemberLevel(member.getDynamicObject("typeid"));
                    memberEntity.setMemberId(member.getString("vipleverid_id"));
                    return MemberFilterTypeEnum.MemberLevel;
                case "ocdbd_member_label":
                    memberEntity.setMemberLabel(member.getDynamicObject("typeid"));
                    memberEntity.setMemberId(member.getString("memberlabelid_id"));
                    return MemberFilterTypeEnum.MemberLabel;
                default:
                    LoggerInfo.info("活动适用会员类型错误", new String[]{promotion.getString("promotetheme")});
                    break;
            }
        }
        return null;

    }


    /**
     * 将匹配的营销活动数据展示到营销单据上，一条营销活动对象创建一条返回的营销方案集合对象
     *
     * @param plans 营销活动实体对象集合
     * @return 营销方案集合对象集合
     */
    public static List<ResMultiPromotionEntity> buildPromotionResult(List<PlanEntity> plans) {
        // Builds one response wrapper per plan. Each wrapper is marked combinable and holds a
        // one-element promotion list with the same ResPromotionEntity that is also set as its main
        // promotion. An empty input returns an empty list at once.
        List<ResMultiPromotionEntity> resPromotionList = new ArrayList<>(0);
        if (plans.size() == 0) {
            return resPromotionList;
        }
        for (PlanEntity plan : plans) {
            // Every plan starts as a single-item scheme. Only types in the whole-bill set are
            // switched to the whole scheme.
            SchemeTypeEnum schemeTypeEnum = SchemeTypeEnum.SchemeSingle;
            ResMultiPromotionEntity promotionEntity = new ResMultiPromotionEntity();
            // The discount total and the response entries are both derived from the plan's
            // material list. A plan with no goods therefore gives a zero total and an empty entry
            // list.
            BigDecimal totalDiscountAmount = buildTotalDiscountAmount(plan.getMaterialEntityList());
            List<ResMaterialEntryEntity> resMaterialEntryEntityList = buildResMaterialEntryList(plan.getMaterialEntityList());
            // 全场营销按整单方案返回
            if (PromotionEnum.wholePromotion().contains(plan.getTypeName())) {
                schemeTypeEnum = SchemeTypeEnum.SchemeWhole;
            }
            // res活动响应值
            ResPromotionDetailEntity promotionDetailEntity = new ResPromotionDetailEntity(
                    totalDiscountAmount, resMaterialEntryEntityList, null, null);
            // The promote rule id is whatever the plan holds at this point. The detail object is
            // built with null for its last two arguments.
            ResPromotionEntity resPromotionEntity = new ResPromotionEntity(
                    plan.getId(), plan.getName(), plan.getTypeName(), plan.getTypeId(),
                    plan.getBillNo(), plan.getStartdate(), plan.getEnddate(),
                    plan.getPromoteRuleId(),
                    schemeTypeEnum, promotionDetailEntity
            );

            // 营销方案响应值
            promotionEntity.setCombine(true);
            promotionEntity.setResPromotion(resPromotionEntity);
            promotionEntity.setPromotions(Collections.singletonList(resPromotionEntity));
            resPromotionList.add(promotionEntity);
        }
        return resPromotionList;
    }

    /**
     * 获取活动总优惠金额
     *
     * @param materialEntityList 活动商品
     * @return 总优惠金额
     */
    public static BigDecimal buildTotalDiscountAmount(List<MaterialEntity> materialEntityList) {
        // Adds up the promotion price of each entity, treating a null price as zero. For example,
        // prices 8, null and 2.5 give 10.5. An empty list returns zero.
        BigDecimal totalDiscountAmount = BigDecimal.ZERO;
        for (MaterialEntity materialEntity : materialEntityList) {
            totalDiscountAmount = totalDiscountAmount.add(
                    materialEntity.getPromotionPrice() != null ? materialEntity.getPromotionPrice() : BigDecimal.ZERO
            );
        }
        return totalDiscountAmount;
    }

    /**
     * 构造返回商品信息
     *
     * @param materialEntityList 活动商品实体集合
     * @return 响应参数商品信息
     */
    public static List<ResMaterialEntryEntity> buildResMaterialEntryList(List<MaterialEntity> materialEntityList) {
        // Creates one response entry per entity, in list order. The entity's int qty is widened to
        // BigDecimal, and the last two amounts are always zero.
        List<ResMaterialEntryEntity> resMaterialEntryEntityList = new ArrayList<>(0);
        for (MaterialEntity materialEntity : materialEntityList) {
            ResMaterialEntryEntity resMaterialEntryEntity = new ResMaterialEntryEntity(
                    materialEntity.getId(),
                    materialEntity.getObjectId(),
                    new BigDecimal(materialEntity.getQty()),
                    materialEntity.getPromotionAmount(),
                    materialEntity.getPromotionPrice(),
                    materialEntity.getDiscount(),
                    BigDecimal.ZERO,
                    BigDecimal.ZERO
            );
            resMaterialEntryEntityList.add(resMaterialEntryEntity);
        }
        return resMaterialEntryEntityList;
    }

    /**
     * 构造销售单营销活动
     *
     * @param resPromotionEntity      响应的营销活动
     * @param saleOrderPromotionList  销售单营销活动集合
     * @param promotionIdMap          营销活动id对应的分录下标
     */
    public static void buildSaleOrderPromotion(
            ResPromotionEntity resPromotionEntity,
            DynamicObjectCollection saleOrderPromotionList,
            Map<String, Integer> promotionIdMap
    ) {
        // The bill is reloaded by id. If it no longer exists, the method returns without touching
        // the collection or the map.
        String resPromotionId = resPromotionEntity.getId();
        DynamicObject ocdpmPromote = BusinessDataServiceHelper.loadSingle(resPromotionId, "ocdpm_promote");
        if (ocdpmPromote == null) {
            return;
        }
        // promotionIdMap maps a promotion id to its row index in saleOrderPromotionList. This
        // method only reads the map. The caller must record the index of any newly added row, or a
        // second call for the same id appends another row.
        if (!promotionIdMap.containsKey(resPromotionId)) {
            DynamicObject promotionRule = selectPromoteRule(resPromotionId);
            DynamicObject saleOrderPromotion = saleOrderPromotionList.addNew();
            DynamicObject promotionType = ocdpmPromote.getDynamicObject("promotetypeid");
            DynamicObject promotionAction = ocdpmPromote.getDynamicObject("promotionsid");
            // The sequence string is rebuilt from the response entries. For example, entry ids 2
            // and 0 become "1,3".
            saleOrderPromotion.set("promotiongoodseq", buildFilterGoodSeq(resPromotionEntity.getResPromotionDetail().getMaterialEntries()));
            // 营销活动ID
            saleOrderPromotion.set("promotionid", resPromotionId);
            // 活动类型
            saleOrderPromotion.set("promotiontype", promotionType);
            // 促销活动
            saleOrderPromotion.set("promotionaction", promotionAction);
            // 顺序号
            saleOrderPromotion.set("priority", promotionType != null ? promotionType.getInt("prioritylever") : null);
            // 营销活动名称
            saleOrderPromotion.set("promotionname", ocdpmPromote.getString("billname"));
            // 营销活动编号
            saleOrderPromotion.set("promotionnum", ocdpmPromote.getString("billno"));
            // 营销活动主题
            saleOrderPromotion.set("promotiontheme", ocdpmPromote.getString("promotetheme"));
            // 开始日期
            saleOrderPromotion.set("effectiondate", ocdpmPromote.getDate("startdate"));
            // 结束日期
            saleOrderPromotion.set("invaliddate", ocdpmPromote.getDate("enddate"));
            // 适用会员
            saleOrderPromotion.set("applymember", ocdpmPromote.getString("membergroup"));
            // A rule id carried by the response wins. Otherwise the rule looked up by the
            // promotion id is used, or null when there is none.
            if (StringUtils.isNotEmpty(resPromotionEntity.getPromoteRuleId())) {
                saleOrderPromotion.set("promoteruleid", resPromotionEntity.getPromoteRuleId());
            } else {
                saleOrderPromotion.set("promoteruleid", promotionRule != null ? promotionRule.getString("id") : null);
            }
        } else {
            // For an existing row, the index stored in the map must still be valid in the
            // collection. The rule id is overwritten only when the response carries one. The goods
            // sequence is replaced by the new value, not merged with the old one.
            DynamicObject saleOrderPromotion = saleOrderPromotionList.get(promotionIdMap.get(resPromotionId));
            if (StringUtils.isNotEmpty(resPromotionEntity.getPromoteRuleId())) {
                saleOrderPromotion.set("promoteruleid", resPromotionEntity.getPromoteRuleId());
            }
            // 活动相同时只改变商品序号
            // 营销活动商品序列
            saleOrderPromotion.set("promotiongoodseq", buildFilterGoodSeq(resPromotionEntity.getResPromotionDetail().getMaterialEntries()));

        }

    }

    /**
     * 组装更改后的商品序列号
     *
     * @param promotionGoodSeq 营销活动商品序列
     * @param materialList     促销方案明细
     * @return 处理后的营销活动商品序列
     */
    public static String buildGoodSeq(String promotionGoodSeq, List<ResMaterialEntryEntity> materialList) {
        // 1、拆分活动中原始的商品顺序号字符串
        String[] goodSeqArray = promotionGoodSeq.split(",");
        // Merges new sequence numbers into an existing comma list without duplicates. For example,
        // "1,3" with entry ids 0 and 4 adds only "5", because "1" is already there, giving
        // "1,3,5".
        List<String> goodSeqList = new ArrayList<>();
        Collections.addAll(goodSeqList, goodSeqArray);
        // 2、拼接新的商品顺序号
        for (ResMaterialEntryEntity resMaterial : materialList) {
            // 判断是否已存在该商品序列号
            if (!goodSeqList.contains(String.valueOf(resMaterial.getEntryId() + 1))) {
                goodSeqList.add(String.valueOf(resMaterial.getEntryId() + 1));
            }
        }
        // 3、将商品序列号排序
        Collections.sort(goodSeqList);
        return goodSeqList.size() > 0 ? String.join(",", goodSeqList) : null;

    }

    /**
     * 过滤后组装商品序列号
     *
     * @param resMaterialEntryEntityList 营销活动商品实体对象集合
     * @return 营销活动商品序列
     */
    public static String buildFilterGoodSeq(List<ResMaterialEntryEntity> resMaterialEntryEntityList) {
        // Writes entry ids as 1-based sequence numbers in ascending id order, without removing
        // repeats. For example, ids 2, 0, 2 give "1,3,3". An empty list gives an empty string, not
        // null.
        StringBuilder goodSeq = new StringBuilder();

        List<ResMaterialEntryEntity> resMaterialList = resMaterialEntryEntityList.stream()
                .sorted(Comparator.comparing(ResMaterialEntryEntity::getEntryId)).collect(Collectors.toList());
        for (ResMaterialEntryEntity resMaterial : resMaterialList) {
            goodSeq.append(resMaterial.getEntryId() + 1).append(',');
        }
        return goodSeq.length() > 0 ? goodSeq.deleteCharAt(goodSeq.length() - 1).toString() : "";
    }

    /**
     * 删除商品后，判断并清洗销售单营销活动中的失效营销活动
     *
     * @param saleOrderGoodList      销售商品集合
     * @param saleOrderPromotionList 销售单营销活动集合
     * @param deleteIndexs           行索引
     */
    public static List<Integer> buildAfterDeletePromotion(DynamicObjectCollection saleOrderGoodList, DynamicObjectCollection saleOrderPromotionList, int[] deleteIndexs) {
        // 返回值定义 (记录删除时需要重新匹配的营销商品序列)
        List<Integer> reMatchIndex = new ArrayList<>();
        // Deleted rows are handled in the order the array gives them. Each pass rewrites the
        // promotion rows' sequences, so each later index is compared against sequences already
        // renumbered by earlier passes.
        for (int deleteIndex : deleteIndexs) {
            // 表单序号 = 行下标 + 1
            String index = String.valueOf(deleteIndex + 1);
            List<DynamicObject> clearList = new ArrayList<>();
            for (DynamicObject saleOrderPromotion : saleOrderPromotionList) {
                DynamicObject promotionType = saleOrderPromotion.getDynamicObject("promotiontype");
                // promotiongoodseq is split without a null check, so every promotion row must
                // carry a sequence string. Its row type is also read later without a check.
                String[] goodSeqs = saleOrderPromotion.getString("promotiongoodseq").split(",");
                List<String> goodSeqList = new ArrayList<>();
                Collections.addAll(goodSeqList, goodSeqs);
                Iterator<String> iterator = goodSeqList.iterator();
                while (iterator.hasNext()) {
                    String goodSeq = iterator.next();
                    // The deleted row's own sequence is dropped. Every other sequence is kept only
                    // if the promotion still passes the whole-amount check, the whole-quantity
                    // check and, for bind types, the bind-quantity check. Each of these checks
                    // reloads rule data from the database, once for every remaining sequence.
                    if (goodSeq.equals(index)) {
                        iterator.remove();
                        continue;
                    }
                    // 全场过滤金额
                    if (!filterWholeAmount(promotionType.getString("number"), saleOrderPromotion.getString("promotionid"), saleOrderGoodList)) {
                        iterator.remove();
                        continue;
                    }

                    // 全场过滤数量
                    if (!filterWholeNum(promotionType.getString("number"), saleOrderPromotion.getString("promotionid"), saleOrderGoodList)) {
                        iterator.remove();
                        continue;
                    }

                    // 搭售/加量过滤数量
                    if (PromotionEnum.bindPromotion().contains(promotionType.getString("number")) && !filterByBindNum(saleOrderPromotion.getString("promotionid"), saleOrderGoodList)) {
                        iterator.remove();
                        continue;
                    }

                    // 记录需重新匹配营销活动的商品序列
                    if (!reMatchIndex.contains(Integer.parseInt(goodSeq))) {
                        reMatchIndex.add(Integer.parseInt(goodSeq));
                    }

                }
                // A promotion row left with no sequences is queued in clearList. The rows are
                // removed only after the scan of the collection finishes, because removing them
                // inside the for-each loop would change the collection being iterated. Gift goods
                // linked to the removed rows are cleared right after that.
                if (goodSeqList.size() == 0) {
                    clearList.add(saleOrderPromotion);
                } else {

                    // 将商品序列>=删除商品行index的序列减1
                    for (int i = 0; i < goodSeqList.size(); i++) {
                        int seq = CommonUtil.formatObjectToInt(goodSeqList.get(i));
                        if (seq >= deleteIndex + 1) {
                            goodSeqList.set(i, String.valueOf(seq - 1));
                        }
                    }
                    saleOrderPromotion.set("promotiongoodseq", String.join(",", goodSeqList));
                }

            }
            // 删除失效的营销活动分录
            saleOrderPromotionList.removeAll(clearList);
            // 处理商品赠送活动
            clearGiftEntry(saleOrderGoodList, clearList);
        }
        // The returned values are 1-based sequence numbers, not 0-based row indexes.
        return reMatchIndex;
    }

    /**
     * 清除赠品
     *
     * @param docGoodsEntry 商品分录
     * @param clearList     营销活动信息
     */
    private static void clearGiftEntry(DynamicObjectCollection docGoodsEntry, List<DynamicObject> clearList) {
        // For each removed promotion row of type PM-031 or PM-006, goods rows whose promoteseq
        // equals that row's seq are deleted. Removed rows of other types leave the goods entry
        // unchanged. The removed rows can still be read here, because removeAll only takes them
        // out of the promotion collection.
        for (DynamicObject doPromoteEntry : clearList) {
            int promoteSeq = DynamicObjectUtils.getInt(doPromoteEntry, "seq");
            DynamicObject doPromoteType = DynamicObjectUtils.getDynamicObject(doPromoteEntry, "promotiontype");
            String promoteType = DynamicObjectUtils.getString(doPromoteType, "number");
            if (StringUtils.equals(promoteType, "PM-031") || StringUtils.equals(promoteType, "PM-006")) {
                docGoodsEntry.removeIf(x -> x.getInt("promoteseq") == promoteSeq);
            }
        }
    }

    /**
     * 查询当前营销活动对应的营销活动规则
     * @param promotionId  营销活动id
     * @return 营销活动规则
     */
    public static DynamicObject selectPromoteRule(String promotionId) {
        // Loads one rule for the bill id, selecting every field named in the ocdpm_promote_rule
        // metadata rather than a fixed list. A blank id returns null without running a query. A
        // non-numeric id throws NumberFormatException from Long.parseLong.
        if (StringUtils.isNotBlank(promotionId)) {
            QFilter filter = new QFilter("promotebillid", "=", Long.parseLong(promotionId));
            MainEntityType type = MetadataServiceHelper.getDataEntityType("ocdpm_promote_rule");
            Object[] fieldKeys = type.getAllFields().values().stream().map(IMetadata::getName).toArray();
            return BusinessDataServiceHelper.loadSingle("ocdpm_promote_rule", StringUtils.join(fieldKeys, ','), filter.toArray());
        }
        return null;
    }

    /**
     * 查询当前营销活动对应的所有营销活动规则明细
     * @param promotionId  营销活动id
     * @return 营销活动规则
     */
    public static DynamicObject[] selectPromoteRuleList(String promotionId) {
        // Runs the same query as selectPromoteRule but returns every matching rule. A blank id
        // returns null, which buildPromoteRule checks for before iterating.
        if (StringUtils.isNotBlank(promotionId)) {
            QFilter filter = new QFilter("promotebillid", "=", Long.parseLong(promotionId));
            MainEntityType type = MetadataServiceHelper.getDataEntityType("ocdpm_promote_rule");
            Object[] fieldKeys = type.getAllFields().values().stream().map(IMetadata::getName).toArray();
            return BusinessDataServiceHelper.load("ocdpm_promote_rule", StringUtils.join(fieldKeys, ','), filter.toArray());
        }
        return null;
    }


    /**
     * 构造整体金额
     *
     * @param itemRange        明细范围
     * @param matchMaterial    匹配的商品
     * @param materialEntries  当前销售单商品分录
     * @return 整体金额
     */
    public static BigDecimal buildWholeAmount(int itemRange, MaterialEntryEntity matchMaterial,
                                              List<MaterialEntryEntity> materialEntries) {
        // Adds retail price times quantity for each line. itemRange 1 counts only lines whose
        // goods id equals the matched goods, which then must not be null. itemRange 2 counts every
        // line, and any other value returns zero. Example: A at 10 x 2 and B at 5 x 1 give 25 for
        // range 2, and 20 for range 1 when A is matched.
        BigDecimal wholeAmount = BigDecimal.ZERO;
        Iterator<MaterialEntryEntity> iterator = materialEntries.iterator();
        while (iterator.hasNext()) {
            MaterialEntryEntity materialEntryEntity = iterator.next();

            BigDecimal retailPrice = materialEntryEntity.getRetailPrice();

            BigDecimal saleQty = materialEntryEntity.getQty();

            // itemRange == 1 当前商品 || itemRange == 2 全单
            if ((itemRange == 1 && matchMaterial.getMaterialId().equals(materialEntryEntity.getMaterialId())) || (itemRange == 2)) {
                wholeAmount = wholeAmount.add(retailPrice.multiply(saleQty));
            }

        }
        return wholeAmount;

    }

    /**
     * 构造整体数量
     *
     * @param itemRange        明细范围
     * @param matchMaterial    匹配的商品
     * @param materialEntries  当前销售单商品分录
     * @return 整体数量
     */
    public static int buildWholeNum(int itemRange, MaterialEntryEntity matchMaterial, List<MaterialEntryEntity> materialEntries) {
        // Uses the same line selection as buildWholeAmount but counts quantities. intValue drops
        // fractions, so quantities 1.5 and 2 add up to 3.
        int wholeNum = 0;
        for (MaterialEntryEntity materialEntryEntity : materialEntries) {

            BigDecimal saleQty = materialEntryEntity.getQty();

            // itemRange == 1 当前商品 || itemRange == 2 全单
            if ((itemRange == 1 && matchMaterial.getMaterialId().equals(materialEntryEntity.getMaterialId())) || (itemRange == 2)) {
                wholeNum += saleQty.intValue();
            }

        }
        return wholeNum;
    }

    /**
     * 组装全部商品参数
     * @param reqMaterialList 商品集合
     * @return 商品
     */
    public static List<MaterialEntity> buildAllMaterial(List<MaterialEntryEntity> reqMaterialList) {
        // Wraps every request line as a MaterialEntity that keeps the entry id, goods id and
        // quantity truncated to int, with all three amounts set to zero.
        List<MaterialEntity> materialEntityList = new ArrayList<>(0);
        for (MaterialEntryEntity reqMaterialEntity : reqMaterialList) {
            materialEntityList.add(
                    new MaterialEntity(
                            reqMaterialEntity.getEntryId(),
                            reqMaterialEntity.getMaterialId(),
                            reqMaterialEntity.getQty().intValue(),
                            BigDecimal.ZERO,
                            BigDecimal.ZERO,
                            BigDecimal.ZERO
                    )
            );
        }
        return materialEntityList;
    }

    /**
     * 过滤全场满多少金额条件
     *
     * @param typeName          活动类型
     * @param planId            营销方案id
     * @param saleOrderGoodList 销售单明细
     * @return 过滤结果 false 过滤  true 不过滤
     */
    public static boolean filterWholeAmount(String typeName, String planId, DynamicObjectCollection saleOrderGoodList) {
        // 全场条件判断
        if (PromotionEnum.wholePromotion().contains(typeName)) {
            // Types outside the whole-bill set pass at once. For whole-bill types, a missing rule
            // fails the check. Only lines with a positive price and a positive quantity count. For
            // example, 10 x 2 plus 0 x 5 gives 20, which fails against a targetamount of 30 and
            // passes against 20.
            DynamicObject promotionRule = selectPromoteRule(planId);
            if (promotionRule == null) {
                return false;
            }
            BigDecimal wholeAmount = BigDecimal.ZERO;
            for (DynamicObject saleOrderGood : saleOrderGoodList) {
                BigDecimal retailPrice = saleOrderGood.getBigDecimal("retailprice");
                BigDecimal saleQty = saleOrderGood.getBigDecimal("saleqty");
                if (retailPrice.compareTo(BigDecimal.ZERO) > 0 && saleQty.compareTo(BigDecimal.ZERO) > 0) {
                    wholeAmount = wholeAmount.add(retailPrice.multiply(saleQty));
                }
            }
            if (wholeAmount.compareTo(promotionRule.getBigDecimal("targetamount")) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 过滤全场满多少数量条件
     *
     * @param typeName          活动类型
     * @param planId            营销方案
     * @param saleOrderGoodList 销售单明细
     * @return 过滤结果 false 过滤  true 不过滤
     */
    public static boolean filterWholeNum(String typeName, String planId, DynamicObjectCollection saleOrderGoodList) {
        // 全场条件判断
        if (PromotionEnum.wholePromotion().contains(typeName)) {
            // Types outside the whole-bill set pass. For whole-bill types, the positive line
            // quantities are summed. A total below targetqty passes. A total that reaches
            // targetqty but stays below bindpickqty fails, and any other total passes. With
            // targetqty 3 and bindpickqty 5: 2 passes, 4 fails and 6 passes.
            DynamicObject promotionRule = selectPromoteRule(planId);
            if (promotionRule == null) {
                return false;
            }
            int wholeNum = 0;
            for (DynamicObject saleOrderGood : saleOrderGoodList) {

                int saleQty = saleOrderGood.getInt("saleqty");
                if (saleQty > 0) {
                    wholeNum += saleQty;
                }
            }
            // 商品数量未达到目标数量时不过滤
            if (wholeNum < promotionRule.getInt("targetqty")) {
                return true;
            }
            // 搭售起购量超过全场商品数量 过滤
            else if (wholeNum < promotionRule.getInt("bindpickqty")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 过滤搭售/加量 满多少件条件
     *
     * @param promotionId 营销id
     * @param saleOrderGoodList 销售单明细
     * @return 过滤结果 false  过滤  true 不过滤
     */
    private static boolean filterByBindNum(String promotionId, DynamicObjectCollection saleOrderGoodList) {

        boolean isFilter = false;

        // The bill is reloaded by id, and both its bind map and its rule list are rebuilt here, so
        // every call queries the rules again.
        DynamicObject promotion = BusinessDataServiceHelper.loadSingle(promotionId, "ocdpm_promote");
        // 单品/单据级别搭售/加量
        Map<String, List<MaterialEntity>> materialEntityMap = buildBindMaterialMap(promotion);
        DynamicObject[] promoteRuleList = selectPromoteRuleList(promotion.getString("id"));
        int bindPickQty = 0;
        int totalBindNum = 0;
        // materialIdList is shared across all rules. A goods id counted for one rule is never
        // counted again for a later rule.
        List<String> materialIdList = new ArrayList<>();
        for (DynamicObject promoteRule : promoteRuleList) {

            List<MaterialEntity> materialEntityList = materialEntityMap.get(promoteRule.getString("id"));
            // bindpickqty is reassigned for every rule. Within that rule it is also the per-line
            // threshold used for itemgroup 1.
            bindPickQty = promoteRule.getInt("bindpickqty");
            int bindQty = 0;
            int pickQty = promoteRule.getInt("pickqty");
            for (MaterialEntity materialEntity : materialEntityList) {

                for (DynamicObject saleOrderGood : saleOrderGoodList) {

                    int saleQty = saleOrderGood.getInt("saleqty");
                    // 获取数据库中原始的物料id
                    String materialId = DynamicObjectUtils.getString(saleOrderGood.getDynamicObject("goodsid"), "id");
                    // Only goods-type bind entries are compared, so category or brand entries
                    // never add to the count. Each order line's goods id comes from its goodsid
                    // reference.
                    if (MaterialTypeEnum.Material.getCode() == materialEntity.getType().getCode()) {

                        if (StringUtils.equals(materialEntity.getObjectId(), materialId) && !materialIdList.contains(materialId)) {

                            // itemgroup 3 counts distinct matching goods, one per goods id, and
                            // adds that count after the rule only if it reaches pickqty. itemgroup
                            // 2 adds each matching line's quantity right away. itemgroup 1 adds a
                            // line's quantity only when that line alone reaches bindpickqty;
                            // otherwise the goods id stays free to match again.
                            if (promoteRule.getInt("itemgroup") == 3 && !materialIdList.contains(materialId)) {
                                bindQty += 1;
                                materialIdList.add(materialId);
                            } else if (promoteRule.getInt("itemgroup") == 2 && !materialIdList.contains(materialId)) {
                                bindQty = saleQty;
                                totalBindNum += bindQty;
                                materialIdList.add(materialId);

                            } else if (promoteRule.getInt("itemgroup") == 1 && !materialIdList.contains(materialId)) {
                                bindQty = saleQty;
                                if (bindQty >= bindPickQty) {
                                    totalBindNum += bindQty;
                                    materialIdList.add(materialId);
                                }
                            }

                        }

                    }
                }
            }
            // Example for itemgroup 3: three distinct matching goods with pickqty 2 add 3 to the
            // total, while with pickqty 4 the rule adds nothing. For other groups bindQty holds
            // the last line's quantity, but only group 3 adds it here.
            if (promoteRule.getInt("itemgroup") == 3) {
                if (bindQty >= pickQty) {
                    totalBindNum += bindQty;
                }
            }
        }
        // bindPickQty holds the value from the last rule in the loop. For example, itemgroup 2
        // lines of quantity 2 and 3 give a total of 5, and with bindpickqty 4 the result is true.
        if (totalBindNum >= bindPickQty) {
            isFilter = true;

        }
        return isFilter;
    }

    /**
     * 构造营销规则对象集合
     *
     * @param plan        匹配的营销活动
     * @param promotionId 营销活动id
     * @return 营销活动规则对象集合
     */
    public static List<PromoteRuleResultEntity> buildPromoteRule(PlanEntity plan, String promotionId) {
        // Builds one result per rule, in the order the query returns them. A blank promotion id
        // gives an empty list.
        List<PromoteRuleResultEntity> promoteRuleList = new ArrayList<>(10);
        DynamicObject[] promoteRuleArrays = selectPromoteRuleList(promotionId);
        if (promoteRuleArrays == null) {
            return promoteRuleList;
        }
        for (int i = 0; i < promoteRuleArrays.length; i++) {
            DynamicObject promoteRule = promoteRuleArrays[i];
            // The loop index is passed to the name builder, so only the first rule renames the
            // plan itself. Every rule gets its own rule name.
            PromoteRuleResultEntity promoteRuleResult = new PromoteRuleResultEntity();
            // 构造规则名称
            buildOnlinePromotionName(plan, promoteRule, promoteRuleResult, i);
            // 构造赠品组
            buildOnlineGroupGift(promoteRule, promoteRuleResult);
            // 规则id
            promoteRuleResult.setPromoteRuleId(promoteRule.getString("id"));
            // 目标数量
            promoteRuleResult.setTargetQty(promoteRule.getInt("targetqty"));
            // 折扣
            promoteRuleResult.setDiscount(promoteRule.getString("discount"));
            // 搭售起购量
            promoteRuleResult.setBindPickQty(promoteRule.getInt("bindpickqty"));
            // 活动商品范围
            promoteRuleResult.setItemGroup(promoteRule.getString("itemgroup"));
            // 送积分数
            promoteRuleResult.setSendPointQty(promoteRule.getInt("pointsumqty"));
            // 送优惠卷数
            promoteRuleResult.setSendTicketQty(promoteRule.getInt("ticketsumqty"));
            // 赠送个数
            promoteRuleResult.setSumGiveQty(promoteRule.getInt("sumgiveqty"));
            // 搭售减免金额
            if (promoteRule.getBigDecimal("bindreduceamount") != null) {
                // Each amount is stripped of trailing zeros only when present, so 12.50 becomes
                // 12.5. A null amount leaves the result field unset.
                promoteRuleResult.setBindReduceAmount(promoteRule.getBigDecimal("bindreduceamount").stripTrailingZeros());
            }
            // 目标金额
            if (promoteRule.getBigDecimal("targetamount") != null) {
                promoteRuleResult.setTargetAmount(promoteRule.getBigDecimal("targetamount").stripTrailingZeros());
            }
            // 减免金额
            if (promoteRule.getBigDecimal("reductionamount") != null) {
                promoteRuleResult.setReductionAmount(promoteRule.getBigDecimal("reductionamount").stripTrailingZeros());
            }
            promoteRuleList.add(promoteRuleResult);
        }
        return promoteRuleList;
    }

    /**
     * 构造活动名称
     *
     * @param plan              营销活动
     * @param promoteRule       营销规则
     * @param promoteRuleResult 营销规则解析结果
     * @param index             活动规则的下标
     */
    public static void buildOnlinePromotionName(
            PlanEntity plan, DynamicObject promoteRule, PromoteRuleResultEntity promoteRuleResult, int index) {

        // All counts are read up front whatever the type. Which of them appear in the text depends
        // on the type code tested below.
        Integer targetQty = promoteRule.getInt("targetqty");
        Integer sumPointQty = promoteRule.getInt("pointsumqty");
        Integer sumTicketQty = promoteRule.getInt("ticketsumqty");
        Integer sumGiveQty = promoteRule.getInt("sumgiveqty");
        String targetAmount = null;
        if (promoteRule.getBigDecimal("targetamount") != null) {
            // setScale(2) is called without a rounding mode, so an amount with more than two
            // decimals throws ArithmeticException. Otherwise the text is plain: 100 gives "100"
            // and 12.50 gives "12.5".
            targetAmount = promoteRule.getBigDecimal("targetamount").setScale(2).stripTrailingZeros().toPlainString();
        }

        // Only six type codes produce names. For any other code, neither the plan nor the rule
        // result is named here. Switching on a null type name throws NullPointerException.
        switch (plan.getTypeName()) {
            // 满金额送积分
            case "PM-023":
                if (index == 0) {
                    // The plan name and the rule name use the same numbers. For the coupon and
                    // gift types, the rule name also carries a measure word that the plan name
                    // leaves out.
                    plan.setName(String.format("满%s金额送%s积分", targetAmount, sumPointQty));
                }
                promoteRuleResult.setPromoteRuleName(String.format("满%s金额送%s积分", targetAmount, sumPointQty));
                break;
            // 满件数送积分
            case "PM-039":
                if (index == 0) {
                    plan.setName(String.format("满%s件数送%s积分", targetQty, sumPointQty));
                }
                promoteRuleResult.setPromoteRuleName(String.format("满%s件数送%s积分", targetQty, sumPointQty));
                break;
            // 满件数送优惠券
            case "PM-037":
                if (index == 0) {
                    plan.setName(String.format("满%s件数送%s礼券", targetQty, sumTicketQty));
                }
                promoteRuleResult.setPromoteRuleName(String.format("满%s件数送%s张礼券", targetQty, sumTicketQty));
                break;
            // 满金额送优惠券
            case "PM-025":
                if (index == 0) {
                    plan.setName(String.format("满%s金额送%s礼券", targetAmount, sumTicketQty));
                }
                promoteRuleResult.setPromoteRuleName(String.format("满%s金额送%s张礼券", targetAmount, sumTicketQty));
                break;
            // 满件数送赠品
            case "PM-006":
                if (index == 0) {
                    plan.setName(String.format("满%s件数送%s赠品", targetQty, sumGiveQty));
                }
                promoteRuleResult.setPromoteRuleName(String.format("满%s件数送%s个赠品", targetQty, sumGiveQty));
                break;
            // 满金额送赠品
            case "PM-020":
                if (index == 0) {
                    plan.setName(String.format("满%s金额送%s赠品", targetAmount, sumGiveQty));
                }
                promoteRuleResult.setPromoteRuleName(String.format("满%s金额送%s个赠品", targetAmount, sumGiveQty));
                break;
            default:
                break;
        }

    }


    /**
     * 构造赠品组集合
     *
     * @param promoteRule       营销活动规则
     * @param promoteRuleResult 营销活动规则折扣结果集合
     */
    public static void buildOnlineGroupGift(
            DynamicObject promoteRule, PromoteRuleResultEntity promoteRuleResult) {

        // Each groupentry row becomes a group with its number, total gift quantity and pick
        // quantity. Each of that group's subgiftitementry rows becomes a gift. The group list is
        // set on the result even when it is empty.
        DynamicObjectCollection groupEntryList = promoteRule.getDynamicObjectCollection("groupentry");
        List<PromoteRuleGroupResultEntity> groupEntityList = new ArrayList<>();

        for (DynamicObject groupEntry : groupEntryList) {
            PromoteRuleGroupResultEntity groupEntity = new PromoteRuleGroupResultEntity();
            groupEntity.setGroupNo(groupEntry.getString("ggroupno"));
            groupEntity.setTotalGiftNum(groupEntry.getInt("gsumitemqty"));
            groupEntity.setPickQty(groupEntry.getInt("gpickqty"));
            DynamicObjectCollection subGiftItemList = groupEntry.getDynamicObjectCollection("subgiftitementry");
            List<PromoteRuleGiftResultEntity> giftEntityList = new ArrayList<>(16);
            for (DynamicObject subGiftItem : subGiftItemList) {

                PromoteRuleGiftResultEntity giftEntity = new PromoteRuleGiftResultEntity();
                DynamicObject gift = subGiftItem.getDynamicObject("subgitemid");
                DynamicObject giftBrand = subGiftItem.getDynamicObject("subgbrandid");
                DynamicObject giftClass = subGiftItem.getDynamicObject("subgitemclassid");
                // The gift, brand, class, barcode and stock type references are read through
                // DynamicObjectUtils helpers rather than direct getters. The unit is taken from
                // the gift's saleunit_id value.
                giftEntity.setGiftId(DynamicObjectUtils.getString(gift, "id"));
                giftEntity.setGiftName(DynamicObjectUtils.getString(gift, "name"));
                giftEntity.setGiftBrand(DynamicObjectUtils.getString(giftBrand, "name"));
                giftEntity.setGiftClass(DynamicObjectUtils.getString(giftClass, "name"));
                giftEntity.setGiftNum(subGiftItem.getInt("subitemqty"));
                giftEntity.setBarCode(DynamicObjectUtils.getLong(subGiftItem.getDynamicObject("subgbarcodeid"), "id"));
                giftEntity.setUnit(DynamicObjectUtils.getLong(gift, "saleunit_id"));
                giftEntity.setInventoryType(DynamicObjectUtils.getLong(subGiftItem.getDynamicObject("subgdeliverystocktype"), "id"));
                // The gift price is set only when present, with trailing zeros removed.
                if (subGiftItem.getBigDecimal("subgpromoteprice") != null) {
                    giftEntity.setGiftPrice(subGiftItem.getBigDecimal("subgpromoteprice").stripTrailingZeros());
                }
                giftEntityList.add(giftEntity);

            }
            groupEntity.setGiftList(giftEntityList);
            groupEntityList.add(groupEntity);
        }
        promoteRuleResult.setGroupList(groupEntityList);
    }

    /**
     * Matches promotions for one edited goods row. It reads the header's business org, sale branch
     * and member from the form model, builds the request from the goods entry and runs
     * SaleorderPromotionHelper.matchPromotion. It then writes matched results to the form and
     * clears unmatched ones. index is the 1-based row number of the edited row. Only
     * KDBizException is caught and printed; other exceptions reach the caller.
     */
    public static void matchItemPromotion(IFormView view,
            DynamicObjectCollection entry, int index) {
        try {
            // The member label list is passed empty, so the request never carries any member
            // labels.
            List<String> memberLabelIdList = new ArrayList<>();
            String memberlevelid = null;
            // Header values are read from the model as DynamicObject references, and
            // DynamicObjectUtils.getString gives the ids placed in the request.
            DynamicObject bizOrg = (DynamicObject) view.getModel().getValue("bizorgid");
            String bizOrgId = DynamicObjectUtils.getString(bizOrg, "id");
            DynamicObject branch = (DynamicObject) view.getModel().getValue("salebranchid");
            String branchId = DynamicObjectUtils.getString(branch, "id");
            DynamicObject member = (DynamicObject) view.getModel().getValue("member");
            String memberId = DynamicObjectUtils.getString(member, "id");
            // The VIP level id is taken only when both a member and its level are set. Otherwise
            // null goes into the request.
            if (member != null) {
                if (member.getDynamicObject("viplevelid") != null) {
                    memberlevelid = member.getDynamicObject("viplevelid").getString("id");
                }
            }

            // The bill date is TimeServiceHelper.now() in the platform's date-time format, not a
            // date field of the order.
            String billDate = CommonUtil.format(TimeServiceHelper.now(), TimeServiceHelper.getDateTimeFormatString());

            // The last two request arguments are passed as null. Goods lines and the matched goods
            // are filled in afterwards by buildMaterialEntry.
            CxRequestEntity req = new CxRequestEntity(
                    bizOrgId, branchId, memberId, memberLabelIdList,
                    memberlevelid, billDate, null, null);
            // Fills the goods list on req and, when the edited row qualifies, the matched goods
            // too. Because every non-gift line goes in, totals such as those from buildWholeAmount
            // with range 2 can cover the whole order.
            buildMaterialEntry(view.getModel(), entry, req, index);
            if (req.getMaterialEntries() == null) {
                return;
            }
            CxResultEntity result = SaleorderPromotionHelper.matchPromotion(req);
            // 返回值为0表示无营销活动
            if (result.getResMultiPromotion().size() > 0) {
                // 单据上赋值
                SaleorderPromotionHelper.setPromotionInfo(view, result.getResMultiPromotion());
            }

            // Matched and unmatched results are applied independently, so one call can both set
            // and clear promotions on the form.
            if (result.getUnMatchPlan().size() > 0) {
                // 清除未匹配的营销活动
                SaleorderPromotionHelper.clearUnMatchPromotion(view, result.getUnMatchPlan());
            }

        } catch (KDBizException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 构造请求参数商品对象集合
     *
     * @param model    单据模型
     * @param entry    销售单商品分录
     * @param req      营销请求参数对象
     * @param rowIndex 修改商品的行号
     */
    private static void buildMaterialEntry(IDataModel model, DynamicObjectCollection entry, CxRequestEntity req, int rowIndex) {
        // Builds one request line per grid row that is neither a gift row nor a row without goods.
        // Each line keeps its grid index as its entry id, so entry id + 1 is the row's sequence
        // number used in promotiongoodseq.
        List<MaterialEntryEntity> materialEntryEntityList = new ArrayList<>();
        for (int index = 0; index < entry.size(); index++) {
            DynamicObject entryItem = entry.get(index);
            // 跳过赠品行
            boolean isPresent = entryItem.getBoolean("ispresent");
            if (isPresent) {
                continue;
            }

            DynamicObject goods = DynamicObjectUtils.getDynamicObject(entryItem, "goodsid");
            if (goods == null) {

                continue;
            }

            // The unit and auxiliary attribute come from the form model by row index rather than
            // from the entry object, so index must match the model's row numbering.
            DynamicObject unit = (DynamicObject) model.getValue("unit", index);
            String unitId = DynamicObjectUtils.getString(unit, "id");

            DynamicObject auxattr = (DynamicObject) model.getValue("auxattrid", index);
            String auxattrid = DynamicObjectUtils.getString(auxattr, "id");
            // The bill type is read from the header for every row. Guide and group bills use the
            // discounted price as the line price, and all other bills use the retail price.
            long billTypeId = DynamicObjectUtils.getPkValue((DynamicObject) model.getValue("basebilltype"));
            BigDecimal retailPrice;
            // 导购或团购单据取折后价
            if (billTypeId == BillTypeEnum.GUIDE.getId() || billTypeId == BillTypeEnum.GROUP.getId()) {
                retailPrice = entryItem.getBigDecimal("discountprice");
            } else {
                retailPrice = entryItem.getBigDecimal("retailprice");
            }

            BigDecimal saleQty = entryItem.getBigDecimal("saleqty");
            // The goods' category ids are queried once per row and turned into strings for the
            // request line.
            List<Object> classIds = ItemClassUtil.queryClassList(goods.getPkValue());
            DynamicObject goodsBrand = DynamicObjectUtils.getDynamicObject(entryItem, "brand");
            String brand = goodsBrand != null ? goodsBrand.getString("id") : "";

            BigDecimal stdDiscountAmount = entryItem.getBigDecimal("stddiscountamount");
            BigDecimal notinComeDisAmount = entryItem.getBigDecimal("notincomedisamount");

            // 是否已改价
            boolean isChangePrice;
            // A line counts as price-changed when either the standard discount or the
            // not-in-income discount is above zero. Both amounts must be non-null for the
            // comparison.
            if (stdDiscountAmount.compareTo(BigDecimal.ZERO) > 0 ||
                    notinComeDisAmount.compareTo(BigDecimal.ZERO) > 0)
                isChangePrice = true;
            else
                isChangePrice = false;

            DynamicObject goodSaleAttr = DynamicObjectUtils.getDynamicObject(entryItem,"saleattr");
            // saleAttr defaults to 0 when no sale attribute is set. inventoryType stays null when
            // the row has no delivery lines. It becomes the first delivery line's stock type id
            // when that is set, and 0 when the line has no stock type.
            Long saleAttr =  0L;
            if(goodSaleAttr != null) {
                saleAttr = goodSaleAttr.getLong("id");
            }
            Long inventoryType =  null;
            if( DynamicObjectUtils.getDynamicObjectCollection(entryItem, "salesorderdelivery").size() > 0) {
                DynamicObject deliveryEntry = (DynamicObject)DynamicObjectUtils.getDynamicObjectCollection(entryItem, "salesorderdelivery").get(0);
                DynamicObject goodInventoryType = DynamicObjectUtils.getDynamicObject(deliveryEntry,"deliverystocktype");
                inventoryType = (goodInventoryType != null) ? goodInventoryType.getLong("id") : 0L;
            }
            MaterialEntryEntity entryEntity = new MaterialEntryEntity(
                    index, goods.getString("id"), goods.getString("name"), unitId, auxattrid, retailPrice,
                    saleQty, brand,
                    classIds.stream().map(CommonUtil::formatStringToEmpty).collect(Collectors.toList()),
                    saleAttr,inventoryType,isChangePrice
            );
            materialEntryEntityList.add(entryEntity);

            // 当前行为修改的商品行时设为匹配商品
            if (index == (rowIndex - 1)) {
                // rowIndex is 1-based, so rowIndex 3 selects grid index 2. If that row was skipped
                // as a gift or empty row, no matched goods is set on the request.
                req.setMatchMaterial(entryEntity);
            }
        }
        // The goods list is assigned once after the loop, replacing any list already on the
        // request.
        req.setMaterialEntries(materialEntryEntityList);
    }

    /**
     * 获取商品购买数量
     *
     * @param plan 营销活动
     * @param matchMaterial 用户实际购买的商品
     * @return 营销活动总数量
     */
    public static int buildMaterialQty(PlanEntity plan, MaterialEntryEntity matchMaterial) {
        // Adds up the configured qty of the plan's goods entries that match the bought goods by
        // entry type, using MaterialConditionHelper. Label entries and any other type add nothing,
        // and the bought quantity itself is never read. Example: a goods entry with qty 2 and a
        // brand entry with qty 3 that both match give 5.
        List<MaterialEntity> materialEntityList = plan.getMaterialEntityList();
        int wholeQty = 0;
        for (MaterialEntity material : materialEntityList) {
            // Switching on the enum throws NullPointerException for an entity that has no type.
            switch (material.getType()) {
                case Material:
                    if (MaterialConditionHelper.materialEqual(material, matchMaterial)) {
                        wholeQty += material.getQty();
                    }
                    break;
                case MaterialBrand:
                    if (MaterialConditionHelper.materialBrandEqual(material, matchMaterial)) {
                        wholeQty += material.getQty();
                    }
                    break;
                case MaterialCategory:
                    if (MaterialConditionHelper.materialClassEqual(material, matchMaterial)) {
                        wholeQty += material.getQty();
                    }
                    break;
                case MaterialUnit:
                    if (MaterialConditionHelper.materialUnitEqual(material, matchMaterial)) {
                        wholeQty += material.getQty();
                    }
                    break;
                default:
                    break;
            }
        }

        return wholeQty;
    }
}
