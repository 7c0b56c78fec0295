// Replacement for the suite's ocbase UpdateAddressDTO: request to update a member's delivery address.
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Asks the member service to update a delivery address. This program only passes it on as its caller
 * built it, so it declares no members.
 */
public class UpdateAddressDTO {
}
