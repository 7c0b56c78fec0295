// Replacement for the suite's ocbase AddressVO: a member's delivery address as the member service returns it.
package kd.occ.ocbase.common.pojo.vo.member.user;

import kd.occ.ocbase.common.pojo.dto.member.user.AddAddressDTO;

/**
 * A delivery address of a member: its id and the fields an address is added with.
 */
public class AddressVO extends AddAddressDTO {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
