/*
 * Holds a promotion plan as a mutable bean that the plan reader fills with setters. Matching then
 * reads its scopes: goods conditions, excluded goods, store rows, member rows and date rows.
 * Unlike MaterialEntity's lists, the collections here start null, and getters return the stored
 * list or map itself, so callers share it. promoteRuleId, itemRange and promotionWay describe the
 * rule that hit. Their zero or null defaults mean nothing has been recorded.
 */
package kd.occ.ocpos.common.entity;

import java.util.List;
import java.util.Map;

import kd.occ.ocpos.common.enums.promotion.ApplyMaterialScopeEnum;
import kd.occ.ocpos.common.enums.promotion.ApplyMemberScopeEnum;

/**
 * A promotion plan read from a promotion bill, with the goods, stores, members and time scopes it
 * applies to. Dates are text in yyyy-MM-dd HH:mm:ss form.
 */
public class PlanEntity {

    /** 组织id */
    private String dbid;

    /** 营销活动id */
    private String id;

    /** 活动主题 */
    private String name;

    /** 促销活动名称 */
    private String actname;

    /** 活动类型id */
    private String typeId;

    /** 活动类型编码 */
    private String typeName;

    /** 优先级 */
    private String priority;

    /**
     * billNo, startdate and enddate are kept as text. Nothing here parses them or checks that
     * enddate is after startdate.
     */
    private String billNo;

    private String startdate;

    private String enddate;

    /** 适用商品范围 */
    private ApplyMaterialScopeEnum applyMaterialScope;

    /** 门店控制方式 A/B/C */
    private String applyShopType;

    /** 适用会员范围 */
    private ApplyMemberScopeEnum applyMemberType;

    /** 是否允许人工改价后参与 */
    private boolean matchChangePrice;

    /** 时间范围 1全天 2时段 */
    private int applyTimeRange;

    /** 适用日期 1全部日期 */
    private int applyDateType;

    /** 生效时间 */
    private long effectiveTime;

    /** 过期时间 */
    private long expirationTime;

    /**
     * The list stays null until set, so readers must check for null as well as for empty.
     */
    private List<MaterialEntity> materialEntityList;

    /** key: 规则id, value: 该规则的搭售/加量商品 */
    private Map<String, List<MaterialEntity>> bindMaterialMap;

    /**
     * Excluded goods are a separate list. Nothing here keeps them in step with the except flag on
     * each MaterialEntity.
     */
    private List<MaterialEntity> exceptMaterialEntityList;

    /**
     * Each store row has its own executed flag, so a store being listed does not by itself mean
     * the plan runs there.
     */
    private List<StoreEntity> storeEntityList;

    /**
     * Member rows are read together with applyMemberType. Nothing here ties their content to that
     * scope.
     */
    private List<MemberEntity> memberEntityList;

    /**
     * Date rows are kept whatever applyDateType is. Nothing clears them when it is 1, meaning all
     * dates.
     */
    private List<TimeScopeEntity> timeScopeList;

    /** 明细范围 1当前商品 2全单 */
    private int itemRange;

    /** 促销方式 1金额 2数量 3搭售/加量 0其他 */
    private int promotionWay;

    /** 命中的规则id */
    private String promoteRuleId;

    /**
     * dbid has only a setter, so the org id cannot be read back from a plan.
     */
    public void setDbid(String dbid) {
        this.dbid = dbid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getActname() {
        return actname;
    }

    public void setActname(String actname) {
        this.actname = actname;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * priority is text. If it were compared as a string, "10" would sort before "9".
     */
    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public String getEnddate() {
        return enddate;
    }

    public void setEnddate(String enddate) {
        this.enddate = enddate;
    }

    public ApplyMaterialScopeEnum getApplyMaterialScope() {
        return applyMaterialScope;
    }

    public void setApplyMaterialScope(ApplyMaterialScopeEnum applyMaterialScope) {
        this.applyMaterialScope = applyMaterialScope;
    }

    public String getApplyShopType() {
        return applyShopType;
    }

    public void setApplyShopType(String applyShopType) {
        this.applyShopType = applyShopType;
    }

    public ApplyMemberScopeEnum getApplyMemberType() {
        return applyMemberType;
    }

    public void setApplyMemberType(ApplyMemberScopeEnum applyMemberType) {
        this.applyMemberType = applyMemberType;
    }

    /**
     * This is false by default when the bill never set it.
     */
    public boolean isMatchChangePrice() {
        return matchChangePrice;
    }

    public void setMatchChangePrice(boolean matchChangePrice) {
        this.matchChangePrice = matchChangePrice;
    }

    public int getApplyTimeRange() {
        return applyTimeRange;
    }

    public void setApplyTimeRange(int applyTimeRange) {
        this.applyTimeRange = applyTimeRange;
    }

    public int getApplyDateType() {
        return applyDateType;
    }

    public void setApplyDateType(int applyDateType) {
        this.applyDateType = applyDateType;
    }

    /**
     * effectiveTime and expirationTime default to 0 when unset. They are kept apart from the
     * startdate and enddate text, and nothing keeps the two in step.
     */
    public long getEffectiveTime() {
        return effectiveTime;
    }

    public void setEffectiveTime(long effectiveTime) {
        this.effectiveTime = effectiveTime;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public List<MaterialEntity> getMaterialEntityList() {
        return materialEntityList;
    }

    public void setMaterialEntityList(List<MaterialEntity> materialEntityList) {
        this.materialEntityList = materialEntityList;
    }

    /**
     * Keyed by rule id as text. For the usual Map types, a rule with no bound goods has no key,
     * and get returns null.
     */
    public Map<String, List<MaterialEntity>> getBindMaterialMap() {
        return bindMaterialMap;
    }

    public void setBindMaterialMap(Map<String, List<MaterialEntity>> bindMaterialMap) {
        this.bindMaterialMap = bindMaterialMap;
    }

    public List<MaterialEntity> getExceptMaterialEntityList() {
        return exceptMaterialEntityList;
    }

    public void setExceptMaterialEntityList(List<MaterialEntity> exceptMaterialEntityList) {
        this.exceptMaterialEntityList = exceptMaterialEntityList;
    }

    public List<StoreEntity> getStoreEntityList() {
        return storeEntityList;
    }

    public void setStoreEntityList(List<StoreEntity> storeEntityList) {
        this.storeEntityList = storeEntityList;
    }

    public List<MemberEntity> getMemberEntityList() {
        return memberEntityList;
    }

    public void setMemberEntityList(List<MemberEntity> memberEntityList) {
        this.memberEntityList = memberEntityList;
    }

    public List<TimeScopeEntity> getTimeScopeList() {
        return timeScopeList;
    }

    public void setTimeScopeList(List<TimeScopeEntity> timeScopeList) {
        this.timeScopeList = timeScopeList;
    }

    /**
     * The default 0 is neither 1 (current item) nor 2 (whole bill), so it shows an unset range.
     */
    public int getItemRange() {
        return itemRange;
    }

    public void setItemRange(int itemRange) {
        this.itemRange = itemRange;
    }

    /**
     * The default 0 is the same as "other", so an unset plan reads as an "other" promotion.
     */
    public int getPromotionWay() {
        return promotionWay;
    }

    public void setPromotionWay(int promotionWay) {
        this.promotionWay = promotionWay;
    }

    /**
     * promoteRuleId stays null until a hit rule is recorded. CxPromotionResultEntity does not copy
     * it.
     */
    public String getPromoteRuleId() {
        return promoteRuleId;
    }

    public void setPromoteRuleId(String promoteRuleId) {
        this.promoteRuleId = promoteRuleId;
    }
}
