/*
 * Lists the authenticated user's direct-message friends as JSON of the form {"friends":[...]}.
 * process logs the call and reads the paging parameters and the encoding flag. It then fetches one
 * page of users from directMessageService for the owner uid, cursor and count, and renders them
 * with toJson before writing through processResponse. Only GET requests are supported.
 */
package cn.galvevio.dm.api.servlet.friends;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.servlet.AbstractDMServlet;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.IpConvert;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 获取用户的私信好友列表
 * 
 */
public class DirectMessageFriendsServlet extends AbstractDMServlet {

    @Override
    public void process(AuthUser user, HttpServletRequest req, HttpServletResponse resp) {
        ApiLogger.info("uri=" + req.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" + user.getUid() + "\tip=" + IpConvert.getRealIpAddr(req));

        // count defaults to 20, and cursor defaults to 0 when absent; the other arguments are
        // limits that getIntParam applies.
        int count = getIntParam(req, false, 20, "count", 0, 501);
        int cursor = getIntParam(req, false, 0, "cursor", -1, null);
        int isEncode = getIntParam(req, false, 0, "is_encoded", null, null);
        String callback = req.getParameter("callback");

        // Paging is driven entirely by cursor and count, and the service returns the friends of
        // this page only.
        List<SinaUser> friends = directMessageService.getDMFriends(user.getUid(), cursor, count);
        String json = toJson(friends, isEncode, callback);
        try {
            processResponse(req, resp, json, false, false);
        } catch (IOException e) {
            ApiLogger.error("DirectMessageFriendsServlet fail to write reponse : owneruid:" + user.getUid(), e);
        }
    }

    /**
     * Appends each friend's toJsonV4 output followed by a comma, with encoding turned on when
     * isEncode is nonzero. Two friends give {"friends":[A,B]}, and an empty list gives
     * {"friends":[]}.
     */
    public String toJson(List<SinaUser> friends, int isEncode, String callback) {
        StringBuilder builder = new StringBuilder("{\"friends\":[");
        boolean encode = isEncode != 0;
        for (SinaUser friend : friends) {
            builder.append(friend.toJsonV4(false, encode)).append(",");
        }
        // A trailing comma is removed only when at least one friend was appended; with no friends
        // the last character is '[' and nothing is trimmed.
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.setLength(builder.length() - 1);
        }
        builder.append("]}");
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
