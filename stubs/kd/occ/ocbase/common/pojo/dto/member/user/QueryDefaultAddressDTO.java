// Replacement for the suite's ocbase QueryDefaultAddressDTO: request for a member's default delivery address.
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Asks the member service for a user's default delivery address; queryAll false asks
 * for the default one only.
 */
public class QueryDefaultAddressDTO {

    private Long userId;

    private boolean queryAll;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public boolean isQueryAll() {
        return queryAll;
    }

    public void setQueryAll(boolean queryAll) {
        this.queryAll = queryAll;
    }
}
