// Replacement for the suite's ocbase QueryAddressListDTO: request for a member's delivery addresses.
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Asks the member service for all delivery addresses of a user.
 */
public class QueryAddressListDTO {

    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
