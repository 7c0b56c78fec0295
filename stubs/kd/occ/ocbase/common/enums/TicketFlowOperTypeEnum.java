// Replacement for the suite's ocbase TicketFlowOperTypeEnum: operation kinds of a ticket action flow.
package kd.occ.ocbase.common.enums;

/**
 * What was done to a ticket, recorded on its action flow.
 */
public enum TicketFlowOperTypeEnum {

    /** 激活 */
    TICKET_ACTIVATE("ACTIVATE");

    private final String value;

    TicketFlowOperTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
