// Stand-in for the platform's follow-graph service (outside code): answers from the platform.follows table.
package cn.galvevio.api.data.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import cn.galvevio.api.data.service.FriendService;
import cn.galvevio.api.stub.PlatformJdbc;

public class FriendServiceImpl extends PlatformJdbc implements FriendService {

    @Override
    public boolean isFriend(long uid, long touid) {
        return jdbcTemplate.queryForInt("select count(*) from follows where uid=? and touid=?", uid, touid) > 0;
    }

    @Override
    public boolean isBothFriend(long uid, long touid) {
        return isFriend(uid, touid) && isFriend(touid, uid);
    }

    @Override
    public Set<Long> checkFriends(long uid, Set<Long> toUids) {
        long[] arr = toArray(toUids);
        if (arr.length == 0) {
            return new HashSet<Long>();
        }
        return new HashSet<Long>(jdbcTemplate.queryForList(
                "select touid from follows where uid=? and touid in (" + marks(arr.length) + ")", Long.class, args(uid, arr)));
    }

    @Override
    public Set<Long> checkFollowers(long uid, Set<Long> toUids) {
        return checkFollowerBatch(uid, toArray(toUids));
    }

    @Override
    public Set<Long> checkFollowerBatch(long uid, long[] toUids) {
        if (toUids == null || toUids.length == 0) {
            return new HashSet<Long>();
        }
        return new HashSet<Long>(jdbcTemplate.queryForList(
                "select uid from follows where touid=? and uid in (" + marks(toUids.length) + ")", Long.class, args(uid, toUids)));
    }

    @Override
    public Map<Long, String> getRemarks(long uid, long[] toUids) {
        Map<Long, String> remarks = new HashMap<Long, String>();
        if (toUids == null || toUids.length == 0) {
            return remarks;
        }
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                "select touid, remark from follows where uid=? and touid in (" + marks(toUids.length) + ")", args(uid, toUids));
        for (Map<String, Object> row : rows) {
            String remark = (String) row.get("remark");
            if (StringUtils.isNotEmpty(remark)) {
                remarks.put(((Number) row.get("touid")).longValue(), remark);
            }
        }
        return remarks;
    }
}
