// Stand-in for the group-chat service's member bean (outside code): only the members this project calls.
package cn.galvevio.groupchat.bean;

public class GroupMember {

    private long uid;

    /** epoch ms */
    private long joinTime;

    public GroupMember(long uid, long joinTime) {
        this.uid = uid;
        this.joinTime = joinTime;
    }

    public long getUid() {
        return uid;
    }

    public long getJoinTime() {
        return joinTime;
    }
}
