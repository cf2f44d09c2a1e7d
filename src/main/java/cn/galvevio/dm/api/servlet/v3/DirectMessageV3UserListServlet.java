/*
 * Lists the caller's conversation partners, each paired with one direct message, for GET or POST,
 * as JSON or XML. process clamps cursor and count and gets message ids from getDMContact. It loads
 * the messages together with the caller's own user record and passes them to toJson or toXml. Both
 * serializers pair each message with the other party and append a total from
 * dmTotalCounterService. That total is fetched separately from the page, so it need not match the
 * number of entries.
 */
package cn.galvevio.dm.api.servlet.v3;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.CollectionUtil;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.DmTextUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * user_list 接口
 * 
 */
public class DirectMessageV3UserListServlet extends AbstractV3DMServlet {

    private static final long serialVersionUID = 6530750248535806948L;

    @Override
    public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response,
            boolean jsonType) {
        LogUtil.scribeApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" +
                user.getUid() + "\tip=" + IpConvert.getRealIpAddr(request));
        // 1.参数合法性验证
        int count = CommonUtil.parseInteger(request
                .getParameter("count"));
        int cursor = CommonUtil.parseInteger(request
                .getParameter("cursor"));
        // A negative cursor becomes 0. Count defaults to 50 when below 1 and is capped at 200, so
        // cursor=-3 with count=0 becomes cursor 0, count 50.
        if (cursor < 0) {
            cursor = 0;
        }
        if (count <= 0) {
            count = 50;
        } else if (count > 200) {
            count = 200;
        }

        // 2.获取dm详细
        List<Long> list = directMessageService.getDMContact(user.getUid(), cursor, count);
        // The caller's own user record, fetched with the flag set to true, is passed to the batch
        // load along with the ids.
        SinaUser receiver = DmRpcUtil.getBareSinaUser(user.getUid(), true, userService);
        List<DirectMessage> dms = directMessageService.getDmsIncludeBatch(
                CollectionUtil.listToArr(list), user.getUid(), receiver);

        String result = "";
        if (jsonType) {
            result = toJson(dms, user.getUid());
        } else {
            result = toXml(dms, user.getUid());
        }
        try {
            processResponse(request, response, result, false, false);
        } catch (IOException e) {
            ApiLogger.error("V3UserList fail to write reponse : owneruid:" + user.getUid(), e);
        }
    }

    /**
     * Builds {"user_list":[...],"total_number":n} and changes each message in place: it sets
     * isSend, replaces a missing recipient and truncates long text.
     */
    public String toJson(List<DirectMessage> dms, long uid) {
        StringBuilder builder = new StringBuilder("{\"user_list\":[");
        if (dms != null && !dms.isEmpty()) {
            for (DirectMessage dm : dms) {
                // Messages without a sender are skipped, because both the counterpart choice and
                // the robot check read its id.
                if (dm.sender == null) {
                    continue;
                }
                dm.isSend = (dm.sender.id == uid);
                // A null recipient, or one with id 0, is replaced by the caller's own user record
                // before its id is read below.
                if (dm.recipient == null || dm.recipient.id == 0) {
                    dm.recipient = DmRpcUtil.getBareSinaUser(uid, false, userService);
                }
                // 截断长文
                if (dm.isLargeDm) {
                    dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
                }
                // 对于机器人，不显示在 DM 列表
                if (DmApiUtil.containsRobots(dm.sender.id, dm.recipient.id)) {
                    continue;
                }

                // The counterpart is the recipient when the caller sent the message, otherwise the
                // sender. For example, caller 10 with sender 10 and recipient 42 lists user 42.
                if (dm.sender.id == uid) {
                    builder.append("{\"user\":").append(dm.recipient.toJson()).append(",");
                } else {
                    builder.append("{\"user\":").append(dm.sender.toJson()).append(",");
                }

                builder.append("\"direct_message\":").append(dm.toJson()).append("},");
            }
        }
        // Removes the comma after the last entry. With no entries, the last character is '[' and
        // the list stays empty.
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.setLength(builder.length() - 1);
        }
        builder.append("],\"total_number\":");
        int count = dmTotalCounterService.getContactCount(uid);
        builder.append(count);
        builder.append("}");
        return builder.toString();
    }

    /**
     * Writes each entry as a user element for the counterpart followed by a direct_message
     * element, and puts the total in totalNumber. It skips no robot conversations.
     */
    public String toXml(List<DirectMessage> dms, long uid) {
        StringBuilder builder = new StringBuilder("<direct_messages><user_list>");
        if (dms != null && !dms.isEmpty()) {
            for (DirectMessage dm : dms) {
                if (dm.sender == null) {
                    continue;
                }
                dm.isSend = (dm.sender.id == uid);
                if (dm.recipient == null || dm.recipient.id == 0) {
                    dm.recipient = DmRpcUtil.getBareSinaUser(uid, false, userService);
                }
                if (dm.sender.id == uid) {
                    builder.append(dm.recipient.toStaxXml("user"));
                } else {
                    builder.append(dm.sender.toStaxXml("user"));
                }
                if (dm.isLargeDm) {
                    dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
                }
                builder.append(dm.toStaxXml("direct_message"));
            }
        }
        builder.append("</user_list><totalNumber>");

        int count = dmTotalCounterService.getContactCount(uid);
        builder.append(count);
        builder.append("</totalNumber></direct_messages>");
        return builder.toString();
    }

    @Override
    public boolean isSupported(String type) {
        if (!StringUtils.equals("GET", type)
                && !StringUtils.equals("POST", type)) {
            return false;
        }
        return true;
    }

}
