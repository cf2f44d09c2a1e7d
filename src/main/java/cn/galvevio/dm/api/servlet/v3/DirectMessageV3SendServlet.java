/*
 * Serves a GET or POST listing the caller's direct messages, selected by since_id, max_id, page
 * and count, as a JSON array or an XML document. process logs the call, normalises paging, gets
 * ids and then messages from directMessageService, and passes the list to toJson or toXml. Those
 * methods change each message in place before serializing it. Pages starting at offset 500 or
 * beyond get an empty list without any lookup.
 */
package cn.galvevio.dm.api.servlet.v3;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.CollectionUtil;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmTextUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageV3SendServlet extends AbstractV3DMServlet {

    private static final long serialVersionUID = -7394909941939181647L;

    @Override
    public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response,
            boolean jsonType) {
        LogUtil.scribeApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" +
                user.getUid() + "\tip=" + IpConvert.getRealIpAddr(request));
        long since_id = CommonUtil.parseLong(request
                .getParameter("since_id"));
        long max_id = CommonUtil.parseLong(request.getParameter("max_id"));
        int count = CommonUtil.parseInteger(request.getParameter("count"));
        int page = CommonUtil.parseInteger(request.getParameter("page"));
        // Paging defaults: page below 1 becomes 1, and count below 1 becomes 20. Count above 200
        // is capped, so count=500 fetches 200.
        if (page <= 0) {
            page = 1;
        }
        if (count <= 0) {
            count = 20;
        } else if (count > 200) {
            count = 200;
        }
        // A positive since_id is raised by one before the lookup; zero or negative values pass
        // through as parsed.
        if (since_id > 0) {
            since_id = since_id + 1;
        }
        List<DirectMessage> dms = null;
        // The offset (page-1)*count must stay under 500. With count 20, page 25 (480) is served
        // and page 26 (500) returns an empty list. With count 200, page 3 (400) is served and page
        // 4 (600) is not.
        if ((page - 1) * count < 500) {
            List<Long> list = directMessageService.getDMIds(user.getUid(), since_id, max_id, page,
                    count, false);
            dms = directMessageService.getDms(CollectionUtil.listToArr(list), user.getUid());
        } else {
            ApiLogger.warn("V3Send user get dms is limited[500], uid=" + user.getUid());
            dms = new ArrayList<DirectMessage>();
        }

        String result = "";
        if (jsonType) {
            result = toJson(dms, user.getUid());
        } else {
            result = toXml(dms, user.getUid());
        }
        try {
            // A write failure is only logged and the method returns normally.
            processResponse(request, response, result, false, false);
        } catch (IOException e) {
            ApiLogger.error("V3Send fail to write reponse : owneruid:" + user.getUid(), e);
        }
    }

    /**
     * Sets isSend for messages sent by owneruid and rewrites links in messages below the fixed id
     * threshold. Large messages are cut to TEXT_MAX_LENGTH. A message that throws is logged and
     * left out; toJson runs before append, so no partial element is written.
     */
    public String toJson(List<DirectMessage> dms, long owneruid) {
        StringBuilder builder = new StringBuilder("[");
        if (dms != null && !dms.isEmpty()) {
            for (DirectMessage dm : dms) {
                try {
                    dm.isSend = (dm.sender.id == owneruid);
                    // 旧消息需要替换新浪链接
                    if (dm.id < 3353690557382657L) {
                        dm.text = DmTextUtil.dmReplaceSinaLink(dm.text);
                    }
                    if (dm.isLargeDm) {
                        dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
                    }
                    builder.append(dm.toJson()).append(",");
                } catch (Exception e) {
                    ApiLogger.error("V3Send toJson error, dm.id=" + dm.id, e);
                }
            }
        }
        // Drops the comma after the last element. With a null or empty list, or when every message
        // failed, the last character is '[' and the result is [].
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.setLength(builder.length() - 1);
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Applies the same per-message changes as toJson. XML elements need no separator, so an empty
     * list yields only the wrapper tags.
     */
    public String toXml(List<DirectMessage> dms, long owneruid) {
        StringBuilder builder = new StringBuilder("<direct-messages>");
        if (dms != null && !dms.isEmpty()) {
            for (DirectMessage dm : dms) {
                try {
                    dm.isSend = (dm.sender.id == owneruid);
                    // 旧消息需要替换新浪链接
                    if (dm.id < 3353690557382657L) {
                        dm.text = DmTextUtil.dmReplaceSinaLink(dm.text);
                    }
                    if (dm.isLargeDm) {
                        dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
                    }
                    builder.append(dm.toStaxXml("direct_message"));
                } catch (Exception e) {
                    ApiLogger.error("V3Send toXml error, dm.id=" + dm.id, e);
                }
            }
        }
        builder.append("</direct-messages>");
        return builder.toString();
    }

    @Override
    public boolean isSupported(String type) {
        // Accepts exactly GET and POST; StringUtils.equals treats null as unequal, so a null type
        // is rejected.
        if (!StringUtils.equals("GET", type)
                && !StringUtils.equals("POST", type)) {
            return false;
        }
        return true;
    }

}
