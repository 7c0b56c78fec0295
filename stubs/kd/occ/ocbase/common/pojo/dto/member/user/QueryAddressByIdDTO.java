// Replacement for the suite's ocbase QueryAddressByIdDTO: request for one delivery address.
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Asks the member service for one delivery address. This program only passes it on as its caller built
 * it, so it declares no members.
 */
public class QueryAddressByIdDTO {
}
