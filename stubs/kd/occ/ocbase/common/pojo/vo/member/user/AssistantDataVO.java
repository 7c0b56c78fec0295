// Replacement for the suite's ocbase AssistantDataVO: one entry of an assistant data list (id and name).
package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * An assistant data entry, such as an address type, bound from the member service's JSON reply.
 */
public class AssistantDataVO {

    private long id;

    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
