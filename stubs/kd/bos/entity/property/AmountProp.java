// Stand-in for the host platform's metadata API: an amount field (a decimal kept in the bill's currency).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {

    public AmountProp(String name) {
        super(name, BigDecimal.class);
    }
}
