/*
 * Holds a sale order's promotion match request. Buyer, store, labels, level and date are fixed at
 * construction. The goods lines and the line being matched can be replaced, so a copy can be
 * reused line by line. The member flag is worked out once from memberId. For serialization to
 * succeed, the list elements and matchMaterial must themselves be serializable.
 */
package kd.occ.ocpos.common.entity.request;

import java.io.Serializable;
import java.util.List;

/**
 * A promotion match request from a sale order: who buys where and when, the bill's goods lines
 * and the line being matched. Serializable so it can be deep-copied before matching.
 */
public class CxRequestEntity implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized copies readable by the same class after edits that
     * do not change its fields.
     */
    private static final long serialVersionUID = 1L;

    /** 组织id */
    private final String dbId;

    private final String storeId;

    private final String memberId;

    /**
     * The member label list is stored as given and may be empty, as in a request with no labels.
     */
    private final List<String> memberLabelId;

    private final String memberLevelId;

    /** 单据日期 yyyy-MM-dd HH:mm:ss */
    private final String billDate;

    /**
     * Not final, and it has a setter, so matching can replace the lines on a copy without
     * rebuilding the request.
     */
    private List<MaterialEntryEntity> materialEntries;

    /** 当前匹配的商品行 */
    private MaterialEntryEntity matchMaterial;

    /** 是否会员交易 */
    private boolean member;

    public CxRequestEntity(String dbId, String storeId, String memberId, List<String> memberLabelId,
                           String memberLevelId, String billDate, List<MaterialEntryEntity> materialEntries,
                           MaterialEntryEntity matchMaterial) {
        this.dbId = dbId;
        this.storeId = storeId;
        this.memberId = memberId;
        // member is true only for a non-empty memberId. For example, "7" gives true, while "" or
        // null gives false. It has no setter, so it keeps this value.
        this.member = memberId != null && !memberId.isEmpty();
        this.memberLabelId = memberLabelId;
        this.memberLevelId = memberLevelId;
        this.billDate = billDate;
        this.materialEntries = materialEntries;
        this.matchMaterial = matchMaterial;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getMemberId() {
        return memberId;
    }

    public List<String> getMemberLabelId() {
        return memberLabelId;
    }

    public String getMemberLevelId() {
        return memberLevelId;
    }

    public String getBillDate() {
        return billDate;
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

    public boolean isMember() {
        return member;
    }
}
