// Replacement for the suite's ocbase CreditFlowTypeEnum: kinds of credit account flow for retail.
package kd.occ.ocbase.common.enums;

/**
 * Why a credit account changes, recorded on its action flow.
 */
public enum CreditFlowTypeEnum {

    /** 赊销收款: the credit sale is settled, the used credit is given back */
    CREDIT_RETAIL_COLLECTION("2"),

    /** 赊销退货: a credit sale is returned */
    CREDIT_RETAIL_REJECT("3");

    private final String value;

    CreditFlowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
