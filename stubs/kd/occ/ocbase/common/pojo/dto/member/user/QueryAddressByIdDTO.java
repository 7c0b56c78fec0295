// Replacement for the suite's ocbase QueryAddressByIdDTO: request for one delivery address.
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Asks the member service for one delivery address of a user.
 */
public class QueryAddressByIdDTO {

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
