// Replacement for the suite's ocbase InvStatusEnum: the stock match status a shared inventory reply carries.
package kd.occ.ocbase.common.enums;

/**
 * "invstatus" of an inventory match reply: "1" available, "2" partly available, "3" none.
 */
public enum InvStatusEnum {

    /** 可用: the whole demand is covered */
    MATCH("1");

    private final String name;

    InvStatusEnum(String name) {
        this.name = name;
    }

    /** The status code as the reply carries it. */
    public String getName() {
        return name;
    }
}
