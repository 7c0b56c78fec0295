/*
 * Holds one member condition as mutable fields set one by one. Only type and memberId can be read
 * back; the member, level and label objects can only be set.
 */
package kd.occ.ocpos.common.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocpos.common.enums.promotion.MemberFilterTypeEnum;

/**
 * One member condition of a promotion plan: a member, a member level or a member label. memberId
 * holds the id of whichever of them the entry names.
 */
public class MemberEntity {

    private String planId;

    /**
     * type decides how memberId is read: as a member, a member level or a member label id.
     */
    private MemberFilterTypeEnum type;

    private String memberId;

    /**
     * member, memberLevel and memberLabel have no getters, so matching works from type and
     * memberId alone.
     */
    private DynamicObject member;

    private DynamicObject memberLevel;

    private DynamicObject memberLabel;

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public MemberFilterTypeEnum getType() {
        return type;
    }

    public void setType(MemberFilterTypeEnum type) {
        this.type = type;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setMember(DynamicObject member) {
        this.member = member;
    }

    public void setMemberLevel(DynamicObject memberLevel) {
        this.memberLevel = memberLevel;
    }

    public void setMemberLabel(DynamicObject memberLabel) {
        this.memberLabel = memberLabel;
    }
}
