package cn.galvevio.dm.dao.impl;

import cn.galvevio.api.SinaUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.PostSourceService;
import cn.galvevio.dm.util.CommonUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Converts between a DirectMessage and a row of the message table (msgid, senderid, recipientid,
 * msg_content, ctime, appid, ip, props).
 */
public class DirectMessageDaoHelper {

    private PostSourceService postSourceService;

    /**
     * Bind values for the eight columns, in the column order above. appid and ip are stored
     * unsigned.
     */
    public Object[] toContentRow(DirectMessage dm) {
        long senderid = dm.sender != null ? dm.sender.id : dm.sender_id_db;
        long recipientid = dm.recipient != null ? dm.recipient.id : dm.recipient_id_db;
        int appid = dm.postSource != null ? dm.postSource.id : 0;
        return new Object[] { dm.id, senderid, recipientid, dm.text, new Timestamp(dm.created_at.getTime()),
                CommonUtil.unsignedIntToLong(appid), CommonUtil.unsignedIntToLong(dm.ip), dm.getProps() };
    }

    /**
     * Builds the message of the current row. Sender and recipient carry only their uid.
     */
    public DirectMessage toDirectMessage(ResultSet rs) throws SQLException {
        DirectMessage dm = new DirectMessage();
        dm.id = rs.getLong("msgid");
        dm.sender_id_db = rs.getLong("senderid");
        dm.recipient_id_db = rs.getLong("recipientid");
        dm.sender = new SinaUser(dm.sender_id_db);
        dm.recipient = new SinaUser(dm.recipient_id_db);
        dm.text = rs.getString("msg_content");
        dm.created_at = new Date(rs.getTimestamp("ctime").getTime());
        dm.postSource = postSourceService.getPostSource((int) rs.getLong("appid"));
        dm.ip = (int) rs.getLong("ip");
        dm.setProps(rs.getString("props"));
        return dm;
    }

    public void setPostSourceService(PostSourceService postSourceService) {
        this.postSourceService = postSourceService;
    }
}
