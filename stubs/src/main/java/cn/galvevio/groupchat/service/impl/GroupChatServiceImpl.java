// Stand-in for the group-chat service client (outside code): answers from the platform.group_chat* tables.
package cn.galvevio.groupchat.service.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

import cn.galvevio.api.stub.PlatformJdbc;
import cn.galvevio.groupchat.bean.ActiveGroup;
import cn.galvevio.groupchat.bean.ActiveGroupDetail;
import cn.galvevio.groupchat.bean.GroupMember;
import cn.galvevio.groupchat.bean.GroupMessage;
import cn.galvevio.groupchat.service.GroupChatService;

public class GroupChatServiceImpl extends PlatformJdbc implements GroupChatService {

    private static final RowMapper<GroupMessage> MESSAGE = new RowMapper<GroupMessage>() {
        @Override
        public GroupMessage mapRow(ResultSet rs, int rowNum) throws SQLException {
            GroupMessage m = new GroupMessage();
            m.setId(rs.getLong("id"));
            m.setUid(rs.getLong("uid"));
            m.setAppid(rs.getInt("appid"));
            m.setType(rs.getInt("type"));
            m.setSubtype(rs.getInt("subtype"));
            m.setContent(rs.getString("content"));
            m.setFids(rs.getString("fids"));
            m.setIp(rs.getString("ip"));
            m.setLatitude(rs.getString("latitude"));
            m.setLongitude(rs.getString("longitude"));
            m.setTime(rs.getLong("time"));
            return m;
        }
    };

    @Override
    public List<ActiveGroup> getActiveGroups(long uid) {
        List<ActiveGroup> groups = new ArrayList<ActiveGroup>();
        for (Map<String, Object> row : jdbcTemplate.queryForList("select m.gid, max(g.id) last_mid from group_chat_members m"
                + " join group_chat_messages g on g.gid=m.gid where m.uid=? group by m.gid order by last_mid desc", uid)) {
            groups.add(new ActiveGroup(((Number) row.get("gid")).longValue(), ((Number) row.get("last_mid")).longValue()));
        }
        return groups;
    }

    @Override
    public List<ActiveGroupDetail> getActiveGroupDetail(long uid, Map<Long, Long> gidAndMids) {
        List<ActiveGroupDetail> details = new ArrayList<ActiveGroupDetail>();
        for (Map.Entry<Long, Long> e : gidAndMids.entrySet()) {
            long gid = e.getKey();
            List<Map<String, Object>> rows = jdbcTemplate.queryForList("select g.name, g.owner, g.max_member, g.ts,"
                    + " m.unread, m.add_session from group_chats g join group_chat_members m on m.gid=g.gid"
                    + " where g.gid=? and m.uid=?", gid, uid);
            if (rows.isEmpty()) {
                continue;
            }
            Map<String, Object> row = rows.get(0);
            ActiveGroupDetail d = new ActiveGroupDetail();
            d.setGid(gid);
            d.setName((String) row.get("name"));
            d.setOwner(((Number) row.get("owner")).longValue());
            d.setMaxMember(((Number) row.get("max_member")).intValue());
            d.setGroupTs(((Number) row.get("ts")).longValue());
            d.setUnread(((Number) row.get("unread")).intValue());
            d.setAddSession(((Number) row.get("add_session")).intValue() != 0);
            List<GroupMember> members = new ArrayList<GroupMember>();
            for (Map<String, Object> m : jdbcTemplate.queryForList(
                    "select uid, join_time from group_chat_members where gid=? order by join_time", gid)) {
                members.add(new GroupMember(((Number) m.get("uid")).longValue(), ((Number) m.get("join_time")).longValue()));
            }
            d.setMembers(members);
            d.setMemberCount(members.size());
            List<GroupMessage> last = jdbcTemplate.query("select * from group_chat_messages where gid=? and id=?",
                    new Object[] { gid, e.getValue() }, MESSAGE);
            d.setLastMsg(last.isEmpty() ? null : last.get(0));
            details.add(d);
        }
        return details;
    }
}
