/*
 * Reports one call's outcome to its caller; every field is null or false until set.
 */
package kd.occ.ocpos.common.vo;

/**
 * Outcome of an invoice cloud call: success flag, the service's message, the token used and the
 * invoice returned.
 */
public class InvoiceResult {

    private boolean success;

    private String errorMessage;

    /** Access token of the call, reused for the follow-up query. */
    private String token;

    private Invoice invoiceInfo;

    /**
     * Leaves success false, so a result that nobody marks reads as a failure.
     */
    public InvoiceResult() {
    }

    /**
     * Sets only the flag and the message; token and invoiceInfo stay null, as in new
     * InvoiceResult(false, message) for a failed call.
     */
    public InvoiceResult(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Invoice getInvoiceInfo() {
        return invoiceInfo;
    }

    /**
     * Stores the reference, so changes made to that invoice afterwards show through this result.
     */
    public void setInvoiceInfo(Invoice invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }
}
