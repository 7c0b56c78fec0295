// Stand-in for the host platform's org relation query: the org, the two views of the relation and
// which end ("fromorg" or "toorg") is wanted.
package kd.bos.org.model;

public class OrgRelationParam {

    private Long orgId;

    private String fromViewType;

    private String toViewType;

    private String directViewType;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }
}
