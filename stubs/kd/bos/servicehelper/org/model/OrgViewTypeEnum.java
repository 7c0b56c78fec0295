// Stand-in for the host platform's org view types: the code of each org tree (view) that org
// structure rows (bos_org_structure.view.treetype) and org relations (bos_org_relation) name.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {

    /** inventory orgs */
    IS_INVENTORY("05"),

    /** accounting orgs (companies) */
    IS_ACCOUNTING("10");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
