// Stand-in for the platform library's follow-list page (outside code): only the members this project calls.
package cn.galvevio.api.user;

/**
 * One page of a user's follow list: the uids and the add time of the last one, which is the
 * cursor of the next page (0 on the last page).
 */
public class UserAttentions {

    private long[] attentions;

    private long lastAddtime;

    public long[] getAttentions() {
        return attentions;
    }

    public void setAttentions(long[] attentions) {
        this.attentions = attentions;
    }

    public long getLastAddtime() {
        return lastAddtime;
    }

    public void setLastAddtime(long lastAddtime) {
        this.lastAddtime = lastAddtime;
    }
}
