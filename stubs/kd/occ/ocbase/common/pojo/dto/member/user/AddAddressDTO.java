// Replacement for the suite's ocbase AddAddressDTO: request to add a member's delivery address.
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Asks the member service to add a delivery address to a user; defaultAddress makes it the
 * user's default one.
 */
public class AddAddressDTO {

    private Long userId;

    /** the address type (ocdbd_addresstype) */
    private Long addressTypeId;

    /** the consignee */
    private String name;

    private String phone;

    /** the admin division */
    private Long districtId;

    private String address;

    private boolean defaultAddress;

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

    public boolean isDefaultAddress() {
        return defaultAddress;
    }

    public void setDefaultAddress(boolean defaultAddress) {
        this.defaultAddress = defaultAddress;
    }
}
