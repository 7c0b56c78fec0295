// Replacement for the suite's ocbase DeleteAddressByIdDTO: request to delete a member's delivery address.
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Asks the member service to delete one delivery address of a user.
 */
public class DeleteAddressByIdDTO {

    private Long userId;

    private Long addressId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getAddressId() {
        return addressId;
    }

    public void setAddressId(Long addressId) {
        this.addressId = addressId;
    }
}
