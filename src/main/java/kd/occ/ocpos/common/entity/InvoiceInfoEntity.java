/*
 * Holds the invoice details as plain mutable strings, each with a getter and setter that add no
 * checks, so any value may be null or empty and the caller decides what is required.
 */
package kd.occ.ocpos.common.entity;

/**
 * Invoice details a customer gives when applying for an invoice on a sale order. Each value is
 * written to the sale order field of the same name.
 */
public class InvoiceInfoEntity {

    /** 开票类型 */
    private String openquotype;

    private String name;

    private String phonenumber;

    /**
     * invoicetype is kept apart from openquotype, and nothing here checks that the two agree.
     */
    private String invoicetype;

    private String email;

    /**
     * No enterprise field is required by this class, whatever the invoice type, and none has a
     * format check.
     */
    private String enterprisename;

    /**
     * taxnumber is free text, with no length or character check.
     */
    private String taxnumber;

    private String enterpriseaddr;

    private String enterprisetel;

    private String bank;

    /**
     * bankaccount is text rather than a number, so leading zeros and separators are kept as given.
     */
    private String bankaccount;

    private String enterprisephone;

    private String enterpriseemail;

    /**
     * The accessors below only read or write their field. Setting null clears a value.
     */
    public String getOpenquotype() {
        return openquotype;
    }

    public void setOpenquotype(String openquotype) {
        this.openquotype = openquotype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEnterprisename() {
        return enterprisename;
    }

    public void setEnterprisename(String enterprisename) {
        this.enterprisename = enterprisename;
    }

    public String getTaxnumber() {
        return taxnumber;
    }

    public void setTaxnumber(String taxnumber) {
        this.taxnumber = taxnumber;
    }

    public String getEnterpriseaddr() {
        return enterpriseaddr;
    }

    public void setEnterpriseaddr(String enterpriseaddr) {
        this.enterpriseaddr = enterpriseaddr;
    }

    public String getEnterprisetel() {
        return enterprisetel;
    }

    public void setEnterprisetel(String enterprisetel) {
        this.enterprisetel = enterprisetel;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getBankaccount() {
        return bankaccount;
    }

    public void setBankaccount(String bankaccount) {
        this.bankaccount = bankaccount;
    }

    public String getEnterprisephone() {
        return enterprisephone;
    }

    public void setEnterprisephone(String enterprisephone) {
        this.enterprisephone = enterprisephone;
    }

    public String getEnterpriseemail() {
        return enterpriseemail;
    }

    public void setEnterpriseemail(String enterpriseemail) {
        this.enterpriseemail = enterpriseemail;
    }
}
