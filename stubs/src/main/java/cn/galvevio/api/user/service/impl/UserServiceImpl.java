// Stand-in for the platform's user service (outside code): answers from the platform.users, follows and user_attrs tables.
package cn.galvevio.api.user.service.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.stub.PlatformJdbc;
import cn.galvevio.api.user.service.UserService;

public class UserServiceImpl extends PlatformJdbc implements UserService {

    private static final String BARE = "select u.*, 0 followers, 0 friends, 0 bi from users u where u.uid in (";
    private static final String FULL = "select u.*,"
            + " (select count(*) from follows f where f.touid=u.uid) followers,"
            + " (select count(*) from follows f where f.uid=u.uid) friends,"
            + " (select count(*) from follows a join follows b on b.uid=a.touid and b.touid=a.uid where a.uid=u.uid) bi"
            + " from users u where u.uid in (";

    private static final RowMapper<SinaUser> USER = new RowMapper<SinaUser>() {
        @Override
        public SinaUser mapRow(ResultSet rs, int rowNum) throws SQLException {
            SinaUser u = new SinaUser(rs.getLong("uid"));
            u.screen_name = rs.getString("screen_name");
            u.name = u.screen_name;
            u.description = rs.getString("description");
            u.gender = rs.getString("gender");
            u.location = rs.getString("location");
            u.profile_image_url = rs.getString("profile_image_url");
            u.avatar_large = u.profile_image_url;
            u.domain = "";
            u.verified_type = rs.getInt("verified_type");
            u.verified = u.verified_type >= 0;
            u.level = rs.getInt("level");
            u.user_type = rs.getInt("user_type");
            u.ulevel = rs.getInt("ulevel");
            u.privacy = rs.getInt("privacy");
            u.state = rs.getInt("state");
            u.created_at = rs.getTimestamp("created_at");
            u.statuses_count = rs.getInt("statuses_count");
            u.favourites_count = rs.getInt("favourites_count");
            u.followers_count = rs.getInt("followers");
            u.friends_count = rs.getInt("friends");
            u.bi_followers_count = rs.getInt("bi");
            return u;
        }
    };

    @Override
    public SinaUser getBareSinaUser(long uid, boolean useCache) {
        return getBareSinaUsers(new long[] { uid }, useCache).get(uid);
    }

    @Override
    public Map<Long, SinaUser> getBareSinaUsers(long[] uids, boolean useCache) {
        return load(BARE, uids);
    }

    @Override
    public SinaUser getSinaUser(long uid, boolean useCache) {
        return getSinaUsers(new long[] { uid }, useCache).get(uid);
    }

    @Override
    public Map<Long, SinaUser> getSinaUsers(long[] uids, boolean useCache) {
        return load(FULL, uids);
    }

    @Override
    public long getUidByScreenName(String screenName) {
        List<Long> uids = jdbcTemplate.queryForList("select uid from users where screen_name=?", Long.class, screenName);
        return uids.isEmpty() ? 0 : uids.get(0);
    }

    @Override
    public int getUserAttr(long uid, String name) {
        List<Integer> values = jdbcTemplate.queryForList("select value from user_attrs where uid=? and name=?",
                Integer.class, uid, name);
        return values.isEmpty() ? -1 : values.get(0);
    }

    private Map<Long, SinaUser> load(String sql, long[] uids) {
        Map<Long, SinaUser> users = new HashMap<Long, SinaUser>();
        if (uids == null || uids.length == 0) {
            return users;
        }
        Object[] args = new Object[uids.length];
        for (int i = 0; i < uids.length; i++) {
            args[i] = uids[i];
        }
        for (SinaUser u : jdbcTemplate.query(sql + marks(uids.length) + ")", args, USER)) {
            users.put(u.id, u);
        }
        return users;
    }
}
