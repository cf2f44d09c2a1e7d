/*
 * A plain bean whose fields are public. DMFriendsOperasPBUtil reads and writes the fields directly
 * rather than through the accessors. friendType and operaType may be null: toPB leaves them out
 * when null, and parseFromPB sets them to null when they are absent or hold a code that valueOf
 * does not know.
 */
package cn.galvevio.dm.model;

/**
 * One DM-friends operation of owneruid on otheruid (a user or a group chat). time is epoch ms.
 */
public class DMFriendsOpera {

    public long owneruid;

    public long otheruid;

    public DMFriendType friendType;

    public DMFriendsOperaType operaType;

    public long time;

    public long getOwneruid() {
        return owneruid;
    }

    public void setOwneruid(long owneruid) {
        this.owneruid = owneruid;
    }

    public long getOtheruid() {
        return otheruid;
    }

    public void setOtheruid(long otheruid) {
        this.otheruid = otheruid;
    }

    public DMFriendType getFriendType() {
        return friendType;
    }

    public void setFriendType(DMFriendType friendType) {
        this.friendType = friendType;
    }

    public DMFriendsOperaType getOperaType() {
        return operaType;
    }

    public void setOperaType(DMFriendsOperaType operaType) {
        this.operaType = operaType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
