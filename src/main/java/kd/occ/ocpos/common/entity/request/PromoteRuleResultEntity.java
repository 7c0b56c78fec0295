/*
 * Mutable bean with a getter and setter per field; every value is stored as set and nothing is
 * derived. Quantities are primitive ints and read 0 when unset, while the amounts, discount, item
 * group and group list are objects and read null. It nests PromoteRuleGroupResultEntity, which
 * nests PromoteRuleGiftResultEntity, and the whole tree is serialized through the getters.
 */
package kd.occ.ocpos.common.entity.request;

import java.math.BigDecimal;
import java.util.List;

/**
 * One rule of a matched online-store promotion, as shown to the shopper: its name, thresholds,
 * what it gives and its gift groups. Its getters let fastjson write it out.
 */
public class PromoteRuleResultEntity {

    /**
     * The rule id is kept as text, so it is written out as a string.
     */
    private String promoteRuleId;

    private String promoteRuleName;

    /** 目标数量 */
    private int targetQty;

    /** 目标金额 */
    private BigDecimal targetAmount;

    /** 折扣 */
    private String discount;

    /** 搭售起购量 */
    private int bindPickQty;

    /** 活动商品范围 */
    private String itemGroup;

    /** 送积分数 */
    private int sendPointQty;

    /** 送优惠券数 */
    private int sendTicketQty;

    /** 赠送个数 */
    private int sumGiveQty;

    /** 搭售减免金额 */
    private BigDecimal bindReduceAmount;

    /** 减免金额 */
    private BigDecimal reductionAmount;

    /** 赠品组 */
    private List<PromoteRuleGroupResultEntity> groupList;

    public String getPromoteRuleId() {
        return promoteRuleId;
    }

    public void setPromoteRuleId(String promoteRuleId) {
        this.promoteRuleId = promoteRuleId;
    }

    public String getPromoteRuleName() {
        return promoteRuleName;
    }

    public void setPromoteRuleName(String promoteRuleName) {
        this.promoteRuleName = promoteRuleName;
    }

    public int getTargetQty() {
        return targetQty;
    }

    public void setTargetQty(int targetQty) {
        this.targetQty = targetQty;
    }

    public BigDecimal getTargetAmount() {
        return targetAmount;
    }

    /**
     * Stored as given, with no scale or rounding; an unset target amount reads null, whereas an
     * unset targetQty reads 0.
     */
    public void setTargetAmount(BigDecimal targetAmount) {
        this.targetAmount = targetAmount;
    }

    public String getDiscount() {
        return discount;
    }

    /**
     * The discount is taken as text, so whatever format the caller builds is written out
     * unchanged; nothing here parses or checks it.
     */
    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public int getBindPickQty() {
        return bindPickQty;
    }

    public void setBindPickQty(int bindPickQty) {
        this.bindPickQty = bindPickQty;
    }

    public String getItemGroup() {
        return itemGroup;
    }

    /**
     * The goods range is a single text value, not a list of ids, and nothing here splits or checks
     * it.
     */
    public void setItemGroup(String itemGroup) {
        this.itemGroup = itemGroup;
    }

    public int getSendPointQty() {
        return sendPointQty;
    }

    public void setSendPointQty(int sendPointQty) {
        this.sendPointQty = sendPointQty;
    }

    public int getSendTicketQty() {
        return sendTicketQty;
    }

    public void setSendTicketQty(int sendTicketQty) {
        this.sendTicketQty = sendTicketQty;
    }

    public int getSumGiveQty() {
        return sumGiveQty;
    }

    public void setSumGiveQty(int sumGiveQty) {
        this.sumGiveQty = sumGiveQty;
    }

    public BigDecimal getBindReduceAmount() {
        return bindReduceAmount;
    }

    /**
     * The bundle-sale reduction and the plain reduction below are stored separately; neither is
     * derived from the other here.
     */
    public void setBindReduceAmount(BigDecimal bindReduceAmount) {
        this.bindReduceAmount = bindReduceAmount;
    }

    public BigDecimal getReductionAmount() {
        return reductionAmount;
    }

    public void setReductionAmount(BigDecimal reductionAmount) {
        this.reductionAmount = reductionAmount;
    }

    public List<PromoteRuleGroupResultEntity> getGroupList() {
        return groupList;
    }

    /**
     * Keeps the caller's list by reference, so later changes to that list show in the serialized
     * result.
     */
    public void setGroupList(List<PromoteRuleGroupResultEntity> groupList) {
        this.groupList = groupList;
    }
}
