// Replacement for the suite's ocbase PriceFetchResult: the answer of a channel price policy lookup.
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

/**
 * The price the channel price policy gives for a {@link PriceFetchParam}.
 */
public class PriceFetchResult {

    private BigDecimal policyPrice;

    public BigDecimal getPolicyPrice() {
        return policyPrice;
    }

    public void setPolicyPrice(BigDecimal policyPrice) {
        this.policyPrice = policyPrice;
    }
}
