// Stand-in for the platform's strong-ties service (outside code): answers from the platform.strong_ties table.
package cn.galvevio.api.data.service.impl;

import java.util.List;

import cn.galvevio.api.data.service.StrongTiesService;
import cn.galvevio.api.stub.PlatformJdbc;
import cn.galvevio.api.user.UserFriendShipAttributes.FriendShipType;
import cn.galvevio.api.user.UserTies;

public class StrongTiesServiceImpl extends PlatformJdbc implements StrongTiesService {

    @Override
    public boolean checkTie(long uid, long touid, FriendShipType type) {
        return jdbcTemplate.queryForInt("select count(*) from strong_ties where uid=? and touid=? and tie_type=?",
                uid, touid, type.name()) > 0;
    }

    @Override
    public UserTies getTies(long uid, FriendShipType[] types) {
        if (types == null || types.length == 0) {
            return new UserTies(new long[0]);
        }
        Object[] args = new Object[types.length + 1];
        args[0] = uid;
        for (int i = 0; i < types.length; i++) {
            args[i + 1] = types[i].name();
        }
        List<Long> uids = jdbcTemplate.queryForList("select distinct touid from strong_ties where uid=? and tie_type in ("
                + marks(types.length) + ")", Long.class, args);
        return new UserTies(toArray(uids));
    }
}
