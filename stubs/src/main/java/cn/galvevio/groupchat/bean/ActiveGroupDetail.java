// Stand-in for the group-chat service's group detail bean (outside code): only the members this project calls.
package cn.galvevio.groupchat.bean;

import java.util.List;

/**
 * A group chat as shown in the user's contact list.
 */
public class ActiveGroupDetail {

    private long gid;
    private String name;
    private long owner;
    private int memberCount;
    private int maxMember;
    private List<GroupMember> members;
    private GroupMessage lastMsg;
    private int unread;
    /** last member change, epoch ms */
    private long groupTs;
    private boolean addSession;

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getOwner() {
        return owner;
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public int getMaxMember() {
        return maxMember;
    }

    public void setMaxMember(int maxMember) {
        this.maxMember = maxMember;
    }

    public List<GroupMember> getMembers() {
        return members;
    }

    public void setMembers(List<GroupMember> members) {
        this.members = members;
    }

    public GroupMessage getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(GroupMessage lastMsg) {
        this.lastMsg = lastMsg;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public long getGroupTs() {
        return groupTs;
    }

    public void setGroupTs(long groupTs) {
        this.groupTs = groupTs;
    }

    public boolean isAddSession() {
        return addSession;
    }

    public void setAddSession(boolean addSession) {
        this.addSession = addSession;
    }
}
