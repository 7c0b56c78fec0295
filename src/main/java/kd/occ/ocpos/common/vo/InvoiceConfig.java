/*
 * Groups the four texts needed to reach the invoice cloud; each is null until set, and none is
 * validated or trimmed here.
 */
package kd.occ.ocpos.common.vo;

/**
 * Invoice cloud connection settings taken from an ocdbd_invoicecloudcfg record.
 */
public class InvoiceConfig {

    private String clientId;

    private String clientSecret;

    /** Key the request bodies are AES-encrypted with. */
    private String aesKey;

    /** Base address of the invoice cloud. */
    private String invoiceCloudUrl;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    /**
     * Returned as the stored text; no key length is checked and no key object is built here.
     */
    public String getAesKey() {
        return aesKey;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public String getInvoiceCloudUrl() {
        return invoiceCloudUrl;
    }

    /**
     * Stored unchanged, so any trailing slash stays as given.
     */
    public void setInvoiceCloudUrl(String invoiceCloudUrl) {
        this.invoiceCloudUrl = invoiceCloudUrl;
    }
}
