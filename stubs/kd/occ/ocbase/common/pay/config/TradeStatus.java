// Replacement for the suite's ocbase TradeStatus: outcome of a pay or refund call to a gateway.
package kd.occ.ocbase.common.pay.config;

/**
 * How a gateway call ended: done, refused, or with an unknown outcome.
 */
public enum TradeStatus {

    SUCCESS,

    FAILED,

    UNKNOWN
}
