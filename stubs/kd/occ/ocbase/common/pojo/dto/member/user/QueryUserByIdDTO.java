// Replacement for the suite's ocbase QueryUserByIdDTO: request for a member's user record.
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Asks the member service for one user by id.
 */
public class QueryUserByIdDTO {

    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
