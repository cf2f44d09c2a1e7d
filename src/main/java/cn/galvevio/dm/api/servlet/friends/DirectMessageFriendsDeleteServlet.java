/*
 * Removes up to 20 direct-message friend relations of the authenticated user in one request and
 * answers {"result":true}. The ids come from the "ids" parameter or, for a DELETE request whose
 * parameter is blank, from the request body through readBodyParam. They are logged, split and
 * validated, then handed as one array to directMessageWriter, and the fixed JSON is written
 * through processResponse. Bad input throws DMException before the writer is called, so a partly
 * invalid list deletes nothing.
 */
package cn.galvevio.dm.api.servlet.friends;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.api.servlet.AbstractDMServlet;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.IpConvert;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 批量删除用户的私信好友api
 * 
 */
public class DirectMessageFriendsDeleteServlet extends AbstractDMServlet {

    @Override
    public void process(AuthUser user, HttpServletRequest req, HttpServletResponse resp) {
        String uids = req.getParameter("ids");
        // The body is read only when the parameter is blank and the method is DELETE, so a POST
        // without ids goes on to the missing-parameter error.
        if (StringUtils.isBlank(uids) && StringUtils.equals("DELETE", req.getMethod())) {
    		uids = super.readBodyParam(req, "ids");
    	}
        
        ApiLogger.info("uri=" + req.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" + user.getUid() + "\totheruids=" + uids + "\tip=" + IpConvert.getRealIpAddr(req));

        long[] uidArr = null;
        if (StringUtils.isNotBlank(uids)) {
            String[] temp = uids.split(",");
            // The limit applies to the raw split pieces, so "1,2,,3" counts as 4, and its empty
            // piece then fails parsing.
            if (temp.length > 20) {
                throw new DMException(ExcepFactor.E_INPUT_IDS_LIMIT);
            }
            uidArr = new long[temp.length];
            for (int i = 0; i < temp.length; i++) {
                try {
                    long uid = Long.parseLong(temp[i].trim());
                    // Zero and negative ids are rejected: for "5,-3" the second piece throws. This
                    // DMException is not caught, because the catch handles only
                    // NumberFormatException.
                    if (uid <= 0) {
                        throw new DMException(DirectMessageExcepFactor.PARAM_NOT_LESS_THAN, new Object[] { "ids", 0 });
                    }
                    uidArr[i] = uid;
                } catch (NumberFormatException e) {
                    throw new DMException(DirectMessageExcepFactor.PARAM_NOT_DIGIT, new Object[] { "ids" });
                }
            }

            directMessageWriter.deleteDirectMessageFriends(user.getUid(), uidArr, user.getAppkey()); // 批量删除好友关系
            String json = "{\"result\":true}";
            try {
                // By this point the delete has already run, so a failed write is only logged.
                processResponse(req, resp, json, false, false);
            } catch (IOException e) {
                ApiLogger.error("deleteDirectMessageFriends fail to write reponse : owneruid:" + user.getUid(), e);
            }
        } else {
            // Reached when ids is blank in both the parameter and the DELETE body.
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { "ids" });
        }
    }

    @Override
    public boolean isSupported(String type) {
        // Only POST and DELETE are accepted.
        if (!StringUtils.equals("POST", type) && !StringUtils.equals("DELETE", type)) {
            return false;
        }
        return true;
    }
}
