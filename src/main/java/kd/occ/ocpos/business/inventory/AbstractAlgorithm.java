/*
 * Abstract base for reading and writing values by key, either on the header (key only) or on an
 * entry row (key plus row index). The getNullToZero methods build on the abstract getValue, so
 * subclasses only supply storage and getEntrySize.
 */
package kd.occ.ocpos.business.inventory;

import java.math.BigDecimal;

/**
 * desc: 虚拟基类
 *
 */
public abstract class AbstractAlgorithm {

    // 用于value为null时修改为zero
    public BigDecimal getNullToZero(String key) {

        // The cast throws ClassCastException if the stored value is not a BigDecimal. Only null is
        // turned into zero.
        BigDecimal value = (BigDecimal)getValue(key);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value;
    }

    public BigDecimal getNullToZero(String key, int index) {

        BigDecimal value = (BigDecimal)getValue(key, index);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value;
    }

    public abstract void setValue(String key, Object value);
    abstract void setValue(String key, Object value, int index);
    public abstract Object getValue(String key);
    public abstract Object getValue(String key, int index);

    protected abstract int getEntrySize();
}
