// Replacement for the suite's ocbase UpdateAddressDTO: request to update a member's delivery address.
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Asks the member service to update one delivery address of a user: the fields set (not null)
 * replace the address's; defaultAddress true makes it the user's default one.
 */
public class UpdateAddressDTO {

    private Long addressId;

    private Long userId;

    /** the address type (ocdbd_addresstype) */
    private Long addressTypeId;

    /** the consignee */
    private String name;

    private String phone;

    /** the admin division */
    private Long districtId;

    private String address;

    private Boolean defaultAddress;

    public Long getAddressId() {
        return addressId;
    }

    public void setAddressId(Long addressId) {
        this.addressId = addressId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getAddressTypeId() {
        return addressTypeId;
    }

    public void setAddressTypeId(Long addressTypeId) {
        this.addressTypeId = addressTypeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Long getDistrictId() {
        return districtId;
    }

    public void setDistrictId(Long districtId) {
        this.districtId = districtId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Boolean getDefaultAddress() {
        return defaultAddress;
    }

    public void setDefaultAddress(Boolean defaultAddress) {
        this.defaultAddress = defaultAddress;
    }
}
