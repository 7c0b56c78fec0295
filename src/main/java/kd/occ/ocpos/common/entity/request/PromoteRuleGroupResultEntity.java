/*
 * Mutable bean filled by setters, holding its gifts as PromoteRuleGiftResultEntity objects.
 * totalGiftNum and pickQty are stored as given and are not computed from or checked against the
 * gift list here.
 */
package kd.occ.ocpos.common.entity.request;

import java.util.List;

/**
 * A gift group of a promotion rule: the gifts in it, how many gifts it holds in total and how
 * many the shopper may pick. Its getters let fastjson write it out.
 */
public class PromoteRuleGroupResultEntity {

    private String groupNo;

    private int totalGiftNum;

    private int pickQty;

    /**
     * The setter keeps the caller's list by reference, so later changes to that list show in this
     * group.
     */
    private List<PromoteRuleGiftResultEntity> giftList;

    public String getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(String groupNo) {
        this.groupNo = groupNo;
    }

    public int getTotalGiftNum() {
        return totalGiftNum;
    }

    public void setTotalGiftNum(int totalGiftNum) {
        this.totalGiftNum = totalGiftNum;
    }

    public int getPickQty() {
        return pickQty;
    }

    public void setPickQty(int pickQty) {
        this.pickQty = pickQty;
    }

    public List<PromoteRuleGiftResultEntity> getGiftList() {
        return giftList;
    }

    public void setGiftList(List<PromoteRuleGiftResultEntity> giftList) {
        this.giftList = giftList;
    }
}
