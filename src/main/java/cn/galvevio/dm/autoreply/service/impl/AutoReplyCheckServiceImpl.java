package cn.galvevio.dm.autoreply.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.UuidFactory;
import cn.galvevio.dm.autoreply.constants.ReplyType;
import cn.galvevio.dm.autoreply.modules.AutoReplyHistory;
import cn.galvevio.dm.autoreply.modules.AutoReplyInbox;
import cn.galvevio.dm.autoreply.modules.Content;
import cn.galvevio.dm.autoreply.modules.KeywordCheck;
import cn.galvevio.dm.autoreply.service.AutoReplyCheckService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Fan-service settings and reply rules of a user, kept in the autoreply tables (sql/autoreply.sql):
 * autoreply_user (switches, mode, status), autoreply_rule (a reply of a ReplyType, for DM replies
 * with its keyword), autoreply_content (what a rule answers, type 1 text, 2 articles, 3 image,
 * 4 voice) and autoreply_history (user messages and replies of the keyword conversations).
 */
public class AutoReplyCheckServiceImpl implements AutoReplyCheckService {

    /** Mode of a user whose replies are made by an outside application. */
    public static final int APP_MODE = 1;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JdbcTemplate jdbcTemplate;
    private UuidFactory uuidFactory;
    private String dbName = "dm_autoreply";

    private static class Rule {
        long rid;
        String keyword;
        boolean needGroup;
        boolean action;
    }

    private static final RowMapper<Rule> RULE_MAPPER = new RowMapper<Rule>() {
        @Override
        public Rule mapRow(ResultSet rs, int i) throws SQLException {
            Rule r = new Rule();
            r.rid = rs.getLong("rid");
            r.keyword = rs.getString("keyword");
            r.needGroup = rs.getBoolean("need_group");
            r.action = rs.getBoolean("action");
            return r;
        }
    };

    private static final RowMapper<Content> CONTENT_MAPPER = new RowMapper<Content>() {
        @Override
        public Content mapRow(ResultSet rs, int i) throws SQLException {
            return new Content(rs.getLong("rid"), rs.getLong("cid"), rs.getInt("type"), rs.getString("text"), rs.getString("data"));
        }
    };

    @Override
    public String getAutoReplyContent(long ownerUid, long senderUid, int otherType, String otherValue, boolean needIds) {
        if (!getReplySwitcher(ownerUid))
            return null;
        List<Rule> rules = otherValue == null ? jdbcTemplate.query(sql("select rid, keyword, need_group, action from $db$.autoreply_rule "
                + "where uid=? and reply_type=? order by rid"), RULE_MAPPER, ownerUid, otherType) : jdbcTemplate.query(
                sql("select rid, keyword, need_group, action from $db$.autoreply_rule where uid=? and reply_type=? and keyword=? order by rid"),
                RULE_MAPPER, ownerUid, otherType, otherValue);
        if (rules.isEmpty())
            return null;
        ArrayNode arr = MAPPER.createArrayNode();
        for (Content c : contents(rules.get(0).rid, needIds)) {
            ObjectNode node = arr.addObject();
            if (needIds)
                node.put("dmid", c.getDmid());
            node.put("type", c.getType());
            node.put("text", c.getText());
            node.put("data", c.getData());
        }
        return arr.toString();
    }

    /**
     * @param uid
     *            the receiver, whose rules are checked
     * @param otherUid
     *            the sender of the text
     * @param dmid
     *            the id of the message holding the text
     * @return the matched rule, with its reply contents (fresh ids) only while uid's replies are on
     */
    @Override
    public KeywordCheck autoreplyProcess(long uid, long otherUid, String text, long dmid) {
        boolean open = getReplySwitcher(uid);
        Rule rule = matchRule(uid, text);
        if (rule == null)
            return new KeywordCheck(open, false, 0L, false, false, null);
        return new KeywordCheck(open, true, rule.rid, rule.needGroup, rule.action, open ? contents(rule.rid, true) : null);
    }

    @Override
    public boolean isFansServiceOpen(long uid) {
        return userFlag(uid, "fans_service");
    }

    @Override
    public int getUserMode(long uid) {
        List<Integer> modes = jdbcTemplate.queryForList(sql("select mode from $db$.autoreply_user where uid=?"), Integer.class, uid);
        return modes.isEmpty() || modes.get(0) == null ? 0 : modes.get(0);
    }

    @Override
    public boolean switchToAppMode(long uid) {
        return jdbcTemplate.update(sql("insert into $db$.autoreply_user (uid, mode) values (?, ?) on duplicate key update mode=values(mode)"),
                uid, APP_MODE) > 0;
    }

    /** Replies are made while the fan service and its reply switch are both on. */
    @Override
    public boolean getReplySwitcher(long uid) {
        return userFlag(uid, "fans_service") && userFlag(uid, "reply_switch");
    }

    @Override
    public boolean getMenuSwitcher(long uid) {
        return userFlag(uid, "menu_switch");
    }

    @Override
    public String getUserStatus(long uid) {
        List<String> status = jdbcTemplate.queryForList(sql("select status from $db$.autoreply_user where uid=?"), String.class, uid);
        return status.isEmpty() ? null : status.get(0);
    }

    /**
     * Keyword-conversation ids between uid and otherUid of reply type type, newest first, below
     * smalllestId when it is positive.
     */
    @Override
    public List<Long> queryAutoReplyHistory(long uid, long otherUid, int type, long count, long smalllestId) {
        if (smalllestId > 0)
            return jdbcTemplate.queryForList(sql("select dm_id from $db$.autoreply_history where owner_uid=? and other_uid=? "
                    + "and reply_type=? and dm_id<? order by dm_id desc limit ?"), Long.class, uid, otherUid, type, smalllestId, count);
        return jdbcTemplate.queryForList(sql("select dm_id from $db$.autoreply_history where owner_uid=? and other_uid=? "
                + "and reply_type=? order by dm_id desc limit ?"), Long.class, uid, otherUid, type, count);
    }

    @Override
    public boolean addAutoReplyHistory(AutoReplyHistory history) {
        List<Byte> list = new ArrayList<Byte>();
        for (int i = 0; history.getDmIdList() != null && i < history.getDmIdList().size(); i++)
            list.add((byte) 0);
        return addAutoReplyHistory(history, list);
    }

    /**
     * @param list
     *            per id of the history: 1 for a reply, 0 for a message of the user
     */
    @Override
    public boolean addAutoReplyHistory(AutoReplyHistory history, List<Byte> list) {
        List<Long> ids = history.getDmIdList();
        if (ids == null || ids.isEmpty())
            return true;
        for (int i = 0; i < ids.size(); i++) {
            int isReply = list != null && i < list.size() && list.get(i) != null ? list.get(i) : 0;
            jdbcTemplate.update(sql("insert ignore into $db$.autoreply_history (owner_uid, other_uid, dm_id, is_reply, reply_type) "
                    + "values (?, ?, ?, ?, ?)"), history.getOwnerUid(), history.getOtherUid(), ids.get(i), isReply, ReplyType.DM.value());
        }
        return true;
    }

    @Override
    public boolean isKeywordMatch(long ownerUid, long senderUid, String text, long dmId) {
        return matchRule(ownerUid, text) != null;
    }

    /**
     * The users' messages that matched a rule of reply type otherType (kept out of the common
     * inbox), newest first, below smalllestId when it is positive.
     */
    @Override
    public AutoReplyInbox queryAutoreplyInbox(long uid, int otherType, long count, long smalllestId) {
        List<Long> ids;
        if (smalllestId > 0)
            ids = jdbcTemplate.queryForList(sql("select dm_id from $db$.autoreply_history where owner_uid=? and reply_type=? "
                    + "and is_reply=0 and dm_id<? order by dm_id desc limit ?"), Long.class, uid, otherType, smalllestId, count);
        else
            ids = jdbcTemplate.queryForList(sql("select dm_id from $db$.autoreply_history where owner_uid=? and reply_type=? "
                    + "and is_reply=0 order by dm_id desc limit ?"), Long.class, uid, otherType, count);
        return new AutoReplyInbox(uid, ids);
    }

    /** The first keyword reply rule of uid whose keyword the text contains (ignoring case). */
    private Rule matchRule(long uid, String text) {
        if (text == null || text.trim().isEmpty())
            return null;
        List<Rule> rules = jdbcTemplate.query(sql("select rid, keyword, need_group, action from $db$.autoreply_rule "
                + "where uid=? and reply_type=? and keyword is not null and keyword<>'' order by rid"), RULE_MAPPER, uid, ReplyType.DM.value());
        String lower = text.toLowerCase();
        for (Rule rule : rules) {
            if (lower.contains(rule.keyword.toLowerCase()))
                return rule;
        }
        return null;
    }

    /** The contents of a rule; each gets the id of the message that will carry it when withIds. */
    private List<Content> contents(long rid, boolean withIds) {
        List<Content> contents = jdbcTemplate.query(sql("select cid, rid, type, text, data from $db$.autoreply_content where rid=? order by cid"),
                CONTENT_MAPPER, rid);
        if (withIds) {
            for (Content c : contents)
                c.setDmid(uuidFactory.nextId());
        }
        return contents;
    }

    private boolean userFlag(long uid, String column) {
        List<Integer> flags = jdbcTemplate.queryForList(sql("select " + column + " from $db$.autoreply_user where uid=?"), Integer.class, uid);
        return !flags.isEmpty() && flags.get(0) != null && flags.get(0) != 0;
    }

    private String sql(String sql) {
        return sql.replace("$db$", dbName);
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void setUuidFactory(UuidFactory uuidFactory) {
        this.uuidFactory = uuidFactory;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }
}
