/*
 * Immutable flag and message set once by the constructor; isResult is true when the plan passes,
 * and msg carries the failed condition when it is false.
 */
package kd.occ.ocpos.common.result;

/**
 * Outcome of checking one plan's basic conditions; msg names the condition that failed.
 */
public class PlanResult {

    private final boolean result;

    private final String msg;

    public PlanResult(boolean result, String msg) {
        this.result = result;
        this.msg = msg;
    }

    public boolean isResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }
}
