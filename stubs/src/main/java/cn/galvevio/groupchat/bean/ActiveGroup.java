// Stand-in for the group-chat service's active group bean (outside code): only the members this project calls.
package cn.galvevio.groupchat.bean;

/**
 * A group chat the user takes part in, with the id of its latest message.
 */
public class ActiveGroup {

    private long gid;

    private long lastMid;

    public ActiveGroup(long gid, long lastMid) {
        this.gid = gid;
        this.lastMid = lastMid;
    }

    public long getGid() {
        return gid;
    }

    public long getLastMid() {
        return lastMid;
    }
}
