// Stand-in for the platform's commerce follower service (outside code): answers from the platform.follows table.
package cn.galvevio.api.data.service.impl;

import java.util.List;
import java.util.Map;

import cn.galvevio.api.data.service.CommerceFriendService;
import cn.galvevio.api.stub.PlatformJdbc;
import cn.galvevio.api.user.UserAttentions;

public class CommerceFriendServiceImpl extends PlatformJdbc implements CommerceFriendService {

    @Override
    public UserAttentions getAllFollowersByCursor(long uid, long cursor, int count, long filterUid) {
        List<Map<String, Object>> rows;
        if (cursor <= 0) {
            rows = jdbcTemplate.queryForList("select uid, ctime from follows where touid=?"
                    + " order by ctime desc, uid desc limit ?", uid, count + 1);
        } else {
            rows = jdbcTemplate.queryForList("select uid, ctime from follows where touid=?"
                    + " and (ctime<? or (ctime=? and uid<?)) order by ctime desc, uid desc limit ?",
                    uid, cursor, cursor, filterUid, count + 1);
        }
        boolean more = rows.size() > count;
        int n = more ? count : rows.size();
        long[] uids = new long[n];
        for (int i = 0; i < n; i++) {
            uids[i] = ((Number) rows.get(i).get("uid")).longValue();
        }
        UserAttentions ua = new UserAttentions();
        ua.setAttentions(uids);
        ua.setLastAddtime(more && n > 0 ? ((Number) rows.get(n - 1).get("ctime")).longValue() : 0);
        return ua;
    }
}
