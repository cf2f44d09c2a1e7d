/*
 * Holds the set of plugin uids parsed from a settings string and answers membership for one uid or
 * for an array of uids, either as a uid-to-flag map or as the subset that are members.
 * setPluginUidList builds a new set and replaces the field in one assignment rather than editing
 * the live set, and getPluginUserList hands out a copy.
 */
package cn.galvevio.dm.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import cn.galvevio.dm.service.DmPluginUserListService;

/**
 * The plugin users (uids of message plugins) come from settings as comma-separated text.
 */
public class DmPluginUserListServiceImpl implements DmPluginUserListService {

    private Set<Long> pluginUids = new HashSet<Long>();

    @Override
    public boolean isInPluginUserList(Long uid) {
        // A null uid gives false before the set is consulted.
        return uid != null && pluginUids.contains(uid);
    }

    @Override
    public Map<Long, Boolean> isInPluginUserList(Long[] uids) {
        Map<Long, Boolean> ret = new HashMap<Long, Boolean>();
        if (uids != null) {
            for (Long uid : uids) {
                // Duplicate uids collapse into one key, and a null entry becomes a null key mapped
                // to false.
                ret.put(uid, isInPluginUserList(uid));
            }
        }
        return ret;
    }

    @Override
    public Set<Long> screenPluginUserList(Long[] uids) {
        Set<Long> ret = new HashSet<Long>();
        if (uids != null) {
            for (Long uid : uids) {
                // Null entries are dropped because the single-uid check returns false for them.
                if (isInPluginUserList(uid)) {
                    ret.add(uid);
                }
            }
        }
        return ret;
    }

    @Override
    public Set<Long> getPluginUserList() {
        // A copy, so callers cannot change the live set.
        return new HashSet<Long>(pluginUids);
    }

    public void setPluginUidList(String list) {
        Set<Long> uids = new HashSet<Long>();
        // Splitting on the characters ", " treats each comma or space as a separator and drops
        // empty tokens, so "1, 2,,3" gives 1, 2 and 3; a null list becomes "" and yields an empty
        // set.
        for (String uid : StringUtils.split(StringUtils.defaultString(list), ", ")) {
            // A non-numeric token throws NumberFormatException before the field is assigned, so
            // the previous set stays.
            uids.add(Long.valueOf(uid));
        }
        this.pluginUids = uids;
    }
}
