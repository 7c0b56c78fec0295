/*
 * Holds two counters in a mutable bean with no logic of its own. Both start at zero, and the
 * caller reads and overwrites them through the getters and setters.
 */
package kd.occ.ocpos.common.entity.request;

/**
 * Running counts while checking a bundle plan: bindQty for the current rule, totalBindNum over
 * all rules.
 */
public class LadBindQtyEntity {

    private int bindQty;

    private int totalBindNum;

    public int getBindQty() {
        return bindQty;
    }

    public void setBindQty(int bindQty) {
        this.bindQty = bindQty;
    }

    public int getTotalBindNum() {
        return totalBindNum;
    }

    public void setTotalBindNum(int totalBindNum) {
        this.totalBindNum = totalBindNum;
    }
}
