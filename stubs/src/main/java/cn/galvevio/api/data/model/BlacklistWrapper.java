// Stand-in for the platform library's blacklist holder (outside code): only the members this project calls.
package cn.galvevio.api.data.model;

import java.util.List;

/**
 * A user's whole blacklist.
 */
public class BlacklistWrapper {

    private List<Blacklist> blacklists;

    public BlacklistWrapper(List<Blacklist> blacklists) {
        this.blacklists = blacklists;
    }

    public List<Blacklist> getBlacklists() {
        return blacklists;
    }
}
