/*
 * Holds a plan that did not match, as final fields set once. typeName and typeId are stored but
 * have no getters.
 */
package kd.occ.ocpos.common.entity;

/**
 * A promotion plan that did not match, with the reason in errMsg.
 */
public class UnMatchPlansEntity {

    private final String id;

    private final String name;

    private final String typeName;

    private final String typeId;

    private final String billNo;

    private final String errMsg;

    /**
     * Values are stored as given, and null is allowed for any of them, including errMsg.
     */
    public UnMatchPlansEntity(String id, String name, String typeName, String typeId, String billNo, String errMsg) {
        this.id = id;
        this.name = name;
        this.typeName = typeName;
        this.typeId = typeId;
        this.billNo = billNo;
        this.errMsg = errMsg;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
