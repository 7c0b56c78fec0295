// Replacement for the suite's ocbase TicketStatusEnum: status codes of a ticket ("P" issued).
package kd.occ.ocbase.common.enums;

/**
 * "ticketstatus" of a ticket. getName() gives the stored code; "P" (issued, usable) is the code
 * the queries for usable tickets use.
 */
public enum TicketStatusEnum {

    /** 未制作: not handed to anyone */
    NO_MAKE("N"),

    /** 待激活: handed out, waits for a qualifying order */
    WAIT_ACTIVATE("W"),

    /** 已发放: issued and usable */
    SEND("P"),

    /** 已核销: used */
    CHECKED("C"),

    /** 已回收: taken back */
    RECOVERY("R");

    private final String name;

    TicketStatusEnum(String name) {
        this.name = name;
    }

    /** The status code as stored in "ticketstatus". */
    public String getName() {
        return name;
    }
}
