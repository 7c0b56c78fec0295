/*
 * Holds an online-store promotion query. The ids, date and match flag are fixed when it is built.
 * The goods list and the queried item are set afterwards, so they must be set before the request
 * is used.
 */
package kd.occ.ocpos.common.entity.request;

import java.util.List;

/**
 * A promotion query from the online store for one item among the goods in the list. match tells
 * whether the goods must meet the plan's thresholds, or only the item must fall under the plan.
 * Its getters let fastjson log it.
 */
public class CxPromotionRequestEntity {

    /** 组织id */
    private final String dbId;

    private final String storeId;

    private final String memberId;

    private final String memberLevelId;

    /** 单据日期 yyyy-MM-dd HH:mm:ss */
    private final String billDate;

    private final boolean match;

    /**
     * Null until setMaterialEntries is called after construction.
     */
    private List<MaterialEntryEntity> materialEntries;

    /** 查询促销的商品 */
    private MaterialEntryEntity matchMaterial;

    /**
     * materialEntries and matchMaterial are left null here and must be set with their setters.
     */
    public CxPromotionRequestEntity(String dbId, String storeId, String memberId, String memberLevelId,
                                    String billDate, boolean match) {
        this.dbId = dbId;
        this.storeId = storeId;
        this.memberId = memberId;
        this.memberLevelId = memberLevelId;
        this.billDate = billDate;
        this.match = match;
    }

    public String getDbId() {
        return dbId;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getMemberLevelId() {
        return memberLevelId;
    }

    public String getBillDate() {
        return billDate;
    }

    /**
     * Named getMatch rather than isMatch. It is still a get method, so fastjson writes it as
     * match.
     */
    public boolean getMatch() {
        return match;
    }

    public List<MaterialEntryEntity> getMaterialEntries() {
        return materialEntries;
    }

    public void setMaterialEntries(List<MaterialEntryEntity> materialEntries) {
        this.materialEntries = materialEntries;
    }

    public MaterialEntryEntity getMatchMaterial() {
        return matchMaterial;
    }

    public void setMatchMaterial(MaterialEntryEntity matchMaterial) {
        this.matchMaterial = matchMaterial;
    }
}
