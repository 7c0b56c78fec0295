// Replacement for the suite's ocdbd PointSavingVO: a member's points saving of one point type.
package kd.occ.ocdbd.common.mempoint;

/**
 * A points saving entry bound from the points service's JSON reply; only the available quantity
 * is read here.
 */
public class PointSavingVO {

    private long availableQty;

    public long getAvailableQty() {
        return availableQty;
    }

    public void setAvailableQty(long availableQty) {
        this.availableQty = availableQty;
    }
}
