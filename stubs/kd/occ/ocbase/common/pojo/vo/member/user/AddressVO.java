// Replacement for the suite's ocbase AddressVO: a member's delivery address as the member service returns it.
package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * A delivery address of a member. Only the district it lies in is read here.
 */
public class AddressVO {

    private long districtId;

    public long getDistrictId() {
        return districtId;
    }

    public void setDistrictId(long districtId) {
        this.districtId = districtId;
    }
}
