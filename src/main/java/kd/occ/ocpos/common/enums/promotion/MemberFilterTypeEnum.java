package kd.occ.ocpos.common.enums.promotion;

/**
 * Kind of a promotion member entry: a single member, a member level or a member label.
 */
public enum MemberFilterTypeEnum {
    /** 会员 */
    Member,
    /** 会员等级 */
    MemberLevel,
    /** 会员标签 */
    MemberLabel
}
