/*
 * Blocks one or more users for the authenticated caller, taken from a POST "uids" list. process
 * first has getUidReqParam parse and check the whole list, so one bad id fails the request with a
 * DMException before anything is blocked. It then logs the call and stores the block through
 * dmBlockService. On success it clears unread counts for blocked plugin users through
 * resetBlockPluginUserUnread, and it replies with a JSON object holding only the boolean result.
 */
package cn.galvevio.dm.api.servlet.block;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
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

public class DirectMessageBlockBatchServlet extends AbstractDMServlet {
    private static final long serialVersionUID = 6212709943914579128L;

    @Override
    public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
        long[] uids = getUidReqParam(request);
        String otheruid = "";
        if (uids != null && uids.length > 0) {
            // Joins the ids with commas for the log line, adding the last one without a trailing
            // comma, so ids 7, 8 and 9 become "7,8,9".
            for (int i = 0; i < uids.length - 1; i++) {
                otheruid += uids[i] + ",";
            }
            otheruid += uids[uids.length - 1];
        }
        LogUtil.scribeBlockApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid="
                + user.getUid() + "\tip=" + user.getIp() + "\totheruid=" + otheruid);

        boolean result = false;
        // A single id goes to setBlockUser; otherwise the whole array goes to setBlockUsers.
        if (uids.length == 1) {
            result = dmBlockService.setBlockUser(user.getUid(), uids[0]);
        } else {
            result = dmBlockService.setBlockUsers(user.getUid(), uids);
        }
        // after a successful block, reset the unread count of blocked plugin users
        if (result) {
            resetBlockPluginUserUnread(user.getUid(), uids);
        }

        JsonBuilder json = new JsonBuilder();
        json.append("result", result);

        // A failed write is only logged; by then the block has already been stored.
        try {
            super.processResponse(request, response, json.flip().toString(), false, false);
        } catch (IOException e) {
            ApiLogger.error("DirectMessageBlockAddServlet fail to write response owneruid=" + user.getUid(), e);
        }
    }

    private long[] getUidReqParam(HttpServletRequest request) {
        // uids
        String uids = request.getParameter("uids");
        // A missing or whitespace-only value is rejected as a missing parameter.
        if (StringUtils.isBlank(uids)) {
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { "uids" });
        }
        String[] uidArr = uids.split(",");
        // The size limit counts the raw comma-separated parts before duplicates are removed, so
        // "5,5,5" counts as three.
        if (uidArr.length > DMApiConstants.BLOCK_BATCH_DM_SIZE) {
            throw new DMException(ExcepFactor.E_INPUT_IDS_LIMIT);
        }
        // Duplicates are removed on the raw text, before trimming, so "5" and " 5" both stay and
        // later parse to the same id.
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
                // getBareSinaUser finds. The first failure throws, and the remaining ids are not
                // checked.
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

    /**
     * Each blocked uid is handled on its own, and an exception for one uid is logged and
     * swallowed. The remaining uids are still processed, and the block result sent to the client
     * is unaffected. It returns true in every case, and the caller ignores the value.
     */
    private boolean resetBlockPluginUserUnread(long owneruid, long[] blockUids) {
        for (long blockUid : blockUids) {
            try {
                // Only uids in the plugin user list get their unread count for this owner reset.
                if (this.dmPluginUserListService.isInPluginUserList(Long.valueOf(blockUid))) {
                    boolean success = this.dmUnreadHashCounterService.resetUnreadCount(owneruid, blockUid);
                    if (success) {
                        ApiLogger.info("DirectMessageBlockBatchServlet reset the plugin user UnreadCount, owneruid="
                                + owneruid + ",plugin user uid=" + blockUid);
                    }
                }
            } catch (Exception e) {
                ApiLogger.error("DirectMessageBlockBatchServlet reset the plugin user UnreadCount error, owneruid="
                        + owneruid + "plugin user uid=" + blockUid, e);
            }
        }
        return true;
    }

}
