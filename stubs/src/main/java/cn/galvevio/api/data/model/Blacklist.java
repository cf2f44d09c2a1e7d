// Stand-in for the platform library's blacklist entry (outside code): only the members this project calls.
package cn.galvevio.api.data.model;

/**
 * One entry of a user's blacklist: the blocked uid.
 */
public class Blacklist {

    private long touid;

    public Blacklist(long touid) {
        this.touid = touid;
    }

    public long getTouid() {
        return touid;
    }
}
