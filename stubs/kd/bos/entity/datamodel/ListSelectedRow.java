// Stand-in for the host platform's selected list row: one source bill, or one entry row (and sub-entry
// row) of it, picked for a push.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private Object primaryKeyValue;

    private Object entryPrimaryKeyValue;

    private String entryEntityKey;

    private Object subEntryPrimaryKeyValue;

    private String subEntryEntityKey;

    private String billNo;

    private String billStatus;

    private long billTypeID;

    private long mainOrgId;

    private int rowKey;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    /** The id of the bill. */
    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    /** The id of the selected entry row; null when the whole bill is selected. */
    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public void setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
    }

    /** The id of the selected row of a sub-entry under the selected entry row. */
    public Object getSubEntryPrimaryKeyValue() {
        return subEntryPrimaryKeyValue;
    }

    public void setSubEntryPrimaryKeyValue(Object subEntryPrimaryKeyValue) {
        this.subEntryPrimaryKeyValue = subEntryPrimaryKeyValue;
    }

    public String getSubEntryEntityKey() {
        return subEntryEntityKey;
    }

    public void setSubEntryEntityKey(String subEntryEntityKey) {
        this.subEntryEntityKey = subEntryEntityKey;
    }

    /**
     * This stub keeps the bill number, bill status, bill type, main org and row key with setters
     * only; the platform's class also has getters that read them back.
     */
    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public void setBillTypeID(long billTypeID) {
        this.billTypeID = billTypeID;
    }

    public void setMainOrgId(long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }
}
