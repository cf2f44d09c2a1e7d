/*
 * Returns the authenticated user's keyword auto-reply inbox as JSON holding a direct_messages
 * array and a total_number. process reads since_id, max_id, count and page, and gets one page of
 * message ids from autoReplyDmService. It loads the messages for the owner together with the
 * owner's bare user record and fills in sender and receiver details through DmApiUtil. It then
 * writes the toJson result through processResponse. toJson mutates the loaded messages (text and
 * isSend) while rendering them and adds the total from autoReplyCounterService.
 */
package cn.galvevio.dm.api.servlet.keywords;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.servlet.AbstractDMServlet;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.CollectionUtil;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.DmTextUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 关键字自动回复的接收私信列表
 *
 */
public class DirectMessageKeywordsMessagesServlet extends AbstractDMServlet {

    private static final long serialVersionUID = 6386234099713437787L;

    @Override
    public void process(AuthUser user, HttpServletRequest req, HttpServletResponse res) {
        LogUtil.scribeApi("uri=" + req.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" + user.getUid() + "\tip=" + IpConvert.getRealIpAddr(req));

        // since_id and max_id default to 0, count defaults to 20 and page defaults to 1;
        // getIntParam and getLongParam enforce the bounds.
        long sinceId = getLongParam(req, false, 0L, "since_id", -1L, null);
        long maxId = getLongParam(req, false, 0L, "max_id", -1L, null);
        int count = getIntParam(req, false, 20, "count", 0, 201);
        int page = getIntParam(req, false, 1, "page", 0, null);

        // A positive since_id is raised by one before the lookup, so since_id=100 is passed on as
        // 101.
        if (sinceId > 0) {
            sinceId++;
        }

        List<Long> list = autoReplyDmService.getDMIds(user.getUid(), sinceId, maxId, page, count);
        SinaUser receiver = DmRpcUtil.getBareSinaUser(user.getUid(), true, userService);
        // The id list is turned into an array so the service can load all messages in one batch.
        List<DirectMessage> dms = autoReplyDmService.getDmsIncludeBatch(CollectionUtil.listToArr(list), user.getUid(), receiver);
        DmApiUtil.loadUserInfo(dms, receiver, (byte) 2, userService);
        String json = toJson(dms, user.getUid());
        try {
            processResponse(req, res, json, false, false);
        } catch (Exception e) {
            ApiLogger.error("KeywordsMessagesServlet fail to write reponse : owneruid:" + user.getUid(), e);
        }
    }

    /**
     * V4版接收箱
     * **/
    public String toJson(List<DirectMessage> dms, long uid) {
        // Each message is rendered with toJsonV4 and followed by a comma, and the last comma is
        // trimmed below.
        StringBuilder builder = new StringBuilder("{\"direct_messages\":[");
        if (dms != null && !dms.isEmpty()) {
            for (DirectMessage dm : dms) {
                try {
                    // Large messages are cut to TEXT_MAX_LENGTH in place, so the DirectMessage
                    // objects themselves are changed.
                    if (dm.isLargeDm) {
                        dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
                    }
                    // isSend is true only when the sender is the requesting uid.
                    dm.isSend = (dm.sender.id == uid);
                    builder.append(dm.toJsonV4(false)).append(",");
                } catch (Exception e) {
                    ApiLogger.warn("V4Recive toJson error, dm.id=" + dm.id, e);
                }
            }
        }
        // On an empty list the last character is '[', so the trim only fires after at least one
        // entry.
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.setLength(builder.length() - 1);
        }

        builder.append("],\"total_number\":");
        // total_number comes from the counter service, not from the size of this page, so it can
        // differ from the number of entries returned.
        int count = autoReplyCounterService.getTotalCount(uid);
        builder.append(count).append("}");

        return builder.toString();
    }

    @Override
    public boolean isSupported(String type) {
        // Only GET is accepted.
        if (StringUtils.equals("GET", type)) {
            return true;
        }
        return false;
    }

}
