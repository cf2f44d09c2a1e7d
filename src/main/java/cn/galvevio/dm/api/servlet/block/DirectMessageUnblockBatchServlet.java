/*
 * Removes blocks on one or more users for the authenticated caller, taken from a POST "uids" list.
 * getUidReqParam parses and checks the whole list first, so one bad id fails the request with a
 * DMException before any block is removed. process then logs the call, deletes through
 * dmBlockService and replies with {"result":true} or {"result":false}. Unlike the batch block
 * servlet, it does not touch unread counts.
 */
package cn.galvevio.dm.api.servlet.block;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.api.servlet.AbstractDMServlet;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.LogUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageUnblockBatchServlet extends AbstractDMServlet {
    private static final long serialVersionUID = 459900669390113375L;

    @Override
    public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
        long[] uids = getUidReqParam(request);
        String otheruid = "";
        if (uids != null && uids.length > 0) {
            // Builds the comma-joined id list for the log line, so ids 3 and 4 give "3,4".
            for (int i = 0; i < uids.length - 1; i++) {
                otheruid += uids[i] + ",";
            }
            otheruid += uids[uids.length - 1];
        }
        LogUtil.scribeBlockApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid="
                + user.getUid() + "\tip=" + user.getIp() + "\totheruid=" + otheruid);

        boolean result = false;
        // A single id uses deleteBlockUser; otherwise the whole array goes to deleteBlockUsers.
        if (uids.length == 1) {
            result = dmBlockService.deleteBlockUser(user.getUid(), uids[0]);
        } else {
            result = dmBlockService.deleteBlockUsers(user.getUid(), uids);
        }

        // The reply is built by hand as {"result":true} or {"result":false}.
        StringBuilder json = new StringBuilder("{\"result\":");
        if (result) {
            json.append("true");
        } else {
            json.append("false");
        }
        json.append("}");
        // A write failure is only logged; by then the blocks are already removed.
        try {
            super.processResponse(request, response, json.toString(), false, false);
        } catch (IOException e) {
            ApiLogger.error("DirectMessageBlockAddServlet fail to write response owneruid=" + user.getUid(), e);
        }

    }

    private long[] getUidReqParam(HttpServletRequest request) {
        // uids
        String uids = request.getParameter("uids");
        if (StringUtils.isBlank(uids)) {
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { "uids" });
        }
        String[] uidArr = uids.split(",");
        // The limit is checked on the raw parts before duplicates are dropped, so "5,5,5" counts
        // as three.
        if (uidArr.length > DMApiConstants.BLOCK_BATCH_DM_SIZE) {
            throw new DMException(ExcepFactor.E_INPUT_IDS_LIMIT);
        }
        // Duplicates are dropped on the raw text before trimming, so "5" and " 5" both survive and
        // parse to the same id.
        Set<String> uidSet = new HashSet<String>();
        for (int i = 0; i < uidArr.length; i++) {
            uidSet.add(uidArr[i]);
        }
        long[] ret = new long[uidSet.size()];
        Iterator<String> it = uidSet.iterator();
        int j = 0;
        while (it.hasNext()) {
            String uid = null;
            try {
                uid = it.next();
                // Each id is trimmed and must parse as a long, be positive and name a user that
                // getBareSinaUser finds. The first failure throws and stops the whole request.
                long id = Long.parseLong(uid.trim());

                if (id <= 0) {
                    throw new DMException(DirectMessageExcepFactor.PARAM_NOT_LESS_THAN,
                            new Object[] { "uids", Integer.valueOf(0) });
                }
                SinaUser user = DmRpcUtil.getBareSinaUser(id, false, userService);
                if (user == null) {
                    throw new DMException(ExcepFactor.E_USER_NOTEXIST);
                }
                ret[j] = id;
                j++;
            } catch (NumberFormatException e) {
                // A parse error is logged with the raw text and reported as a non-digit uids
                // parameter.
                ApiLogger.error("parse long fail : " + uid, e);
                throw new DMException(DirectMessageExcepFactor.PARAM_NOT_DIGIT, new Object[] { "uids" });
            }
        }

        return ret;
    }

    @Override
    public boolean isSupported(String type) {
        // Only POST is accepted; the comparison is case-sensitive and a null type gives false.
        if (StringUtils.equals("POST", type)) {
            return true;
        }
        return false;
    }
}
