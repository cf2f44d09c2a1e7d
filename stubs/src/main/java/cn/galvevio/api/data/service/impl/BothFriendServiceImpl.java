// Stand-in for the platform's mutual-follow service (outside code): answers from the platform.follows table.
package cn.galvevio.api.data.service.impl;

import java.util.List;

import cn.galvevio.api.data.service.BothFriendService;
import cn.galvevio.api.stub.PlatformJdbc;
import cn.galvevio.api.user.UserAttentions;

public class BothFriendServiceImpl extends PlatformJdbc implements BothFriendService {

    @Override
    public UserAttentions getBothFriendList(long uid) {
        List<Long> uids = jdbcTemplate.queryForList("select a.touid from follows a join follows b"
                + " on b.uid=a.touid and b.touid=a.uid where a.uid=? order by a.ctime desc", Long.class, uid);
        UserAttentions ua = new UserAttentions();
        ua.setAttentions(toArray(uids));
        return ua;
    }
}
