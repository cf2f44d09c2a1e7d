/*
 * Deletes the owner's messages by conversation partner ("uid"), by message ids ("ids"), or both in
 * one request. For DELETE the ids may come from the body. At least one of the two must be present,
 * and the owner's bare user record must exist before anything is deleted. The uid branch runs
 * first and sets result; the ids branch parses the ids, loads the messages and deletes them, and
 * logs each loaded message. result starts empty, and later branches fill it only while it is still
 * empty, except that a failure always overwrites it with {"result":false}. The final string is
 * written through processResponse.
 */
package cn.galvevio.dm.api.servlet.newpub;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.api.servlet.AbstractDMServlet;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageNewPubDestroyServlet extends AbstractDMServlet {

    private static final long serialVersionUID = -8467523320028682824L;

    @Override
    public void process(AuthUser user, HttpServletRequest request,
            HttpServletResponse response) {
        String ip = IpConvert.getRealIpAddr(request);
        // This log line reads ids from the parameter before the body is consulted, so ids sent in
        // a DELETE body do not appear in it.
        LogUtil.scribeApi("uri=" + request.getRequestURI() 
                + "\tappkey=" + user.getAppkey() 
                + "\towneruid=" + user.getUid() 
                + "\tip=" + ip
                + "\tids=" + request.getParameter("ids"));
        String ids = request.getParameter("ids");
        // uid defaults to 0, which means no partner was given.
        long fromUid = getLongParam(request, false, 0L, "uid", 0L, null);
        int isEncode = getIntParam(request, false, 0, "is_encoded", null, null);
        if (StringUtils.isBlank(ids) && StringUtils.equals("DELETE", request.getMethod())) {
            ids = super.readBodyParam(request, "ids");
        }
        // A request with neither a non-blank ids nor a positive uid is rejected.
        if (StringUtils.isBlank(ids) && fromUid <= 0) {
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { " ids or uid " });
        }
        String result = "";
        SinaUser userinfo = DmRpcUtil.getBareSinaUser(user.getUid(), false, userService);
        // A missing owner record stops the request before any delete runs.
        if (userinfo == null) {
            throw new DMException(ExcepFactor.E_USER_NOTEXIST);
        }
        if (fromUid > 0) {
            boolean success = false;
            // Deletes every message exchanged with fromUid.
            success = directMessageWriter.deletePubMessagesWith(fromUid, user.getUid(), user.getIp());
            if (success) {
                result = "{\"result\":true}";
            } else {
                result = "{\"result\":false}";
            }
        }
        if (StringUtils.isNotBlank(ids)) {
            String[] temp = ids.split(",");
            // The limit is checked on the raw split pieces, so empty pieces count toward it and
            // then fail parsing.
            if (temp.length > DMApiConstants.BATCH_DELETE_PUB_DM_SIZE) {
                throw new DMException(ExcepFactor.E_INPUT_IDS_LIMIT);
            }
            long[] idArr = new long[temp.length];
            for (int i = 0; i < temp.length; i++) {
                long id = 0;
                try {
                    id = Long.parseLong(temp[i].trim());
                    // A non-positive id throws a DMException that passes through the catch below,
                    // which handles only NumberFormatException.
                    if (id <= 0) {
                        throw new DMException(DirectMessageExcepFactor.PARAM_NOT_LESS_THAN, new Object[] { "ids", 0 });
                    }
                } catch (NumberFormatException e) {
                    ApiLogger.error("parse long fail : " + temp[i], e);
                    throw new DMException(DirectMessageExcepFactor.PARAM_NOT_DIGIT, new Object[] { "ids" });
                }
                idArr[i] = id;
            }
            // The userinfo loaded above is reused both to load the messages and to fill in user
            // details.
            List<DirectMessage> dms = directMessageNewService.getDmsIncludeBatch(idArr, user.getUid(), userinfo);
            DmApiUtil.loadUserInfo(dms, userinfo, (byte) 2, userService);
            if (dms == null || dms.isEmpty()) {
                // When nothing is loaded and there was no uid delete, the answer is {}.
                if (result.equals("")) {
                    result = "{}";
                }
            } else if (dms.size() == 1) {
                DirectMessage dm = dms.get(0);
                // For a sender flagged as invalid, the whole conversation with that sender is
                // deleted instead of the single message. On success the message itself is returned
                // as a JSON array, unless the uid branch already set result.
                if (dm.sender.isInvalidUser()) {
                    boolean success = directMessageWriter.deletePubMessagesWith(dm.sender.id, user.getUid(), user.getIp());
                    if (success) {
                        if (result.equals("")) {
                            result = toJson(dms, user.getUid(), isEncode);
                        }
                    } else {
                        result = "{\"result\":false}";
                    }
                } else {
                    // inbox is true when the owner is not the sender, meaning the owner received
                    // the message.
                    boolean inbox = (dms.get(0).sender.id != user.getUid());
                    directMessageWriter.deletePubMessage(dms.get(0), inbox, user.getIp());
                    if (result.equals("")) {
                        result = toJson(dms, user.getUid(), isEncode);
                    }
                }

            } else if (dms.size() > 1) {
                // The set collapses repeated senders, so three messages from one flagged sender
                // lead to a single conversation delete.
                Set<Long> frozenUids = new HashSet<Long>();
                List<DirectMessage> noneFrozenDms = new ArrayList<DirectMessage>();
                for (DirectMessage dm : dms) {
                    if (dm.sender.isInvalidUser()) {
                        frozenUids.add(dm.sender.id);
                    } else {
                        noneFrozenDms.add(dm);
                    }
                }
                // Both flags start true, so an empty group counts as a success.
                boolean noneFrozenSuccess = true;
                boolean frozeSuccess = true;
                if (!noneFrozenDms.isEmpty()) {
                    noneFrozenSuccess = directMessageWriter.deletePubMessages(noneFrozenDms, user.getIp(), user.getUid());

                }
                for (Long frozenUid : frozenUids) {
                    // The loop stops at the first failed conversation delete, and the remaining
                    // flagged senders are not attempted.
                    if (!directMessageWriter.deletePubMessagesWith(frozenUid, user.getUid(), user.getIp())) {
                        frozeSuccess = false;
                        break;
                    }
                }
                // When both parts succeed, a result already set by the uid delete is kept.
                if (noneFrozenSuccess && frozeSuccess) {
                    if (result.equals("")) {
                        result = "{\"result\":true}";
                    }
                } else {
                    // Any failure overrides an earlier uid-branch result. For example, a uid
                    // delete that returned true followed by one failed batch delete answers false.
                    result = "{\"result\":false}";
                }
            }
            // Each loaded message is logged whatever the delete outcome was.
            for (DirectMessage dm : dms) {
                LogUtil.scribeApi("uri=" + request.getRequestURI() 
                        + "\tappkey=" + user.getAppkey()
                        + "\tuid=" + user.getUid() 
                        + "\tip=" + ip
                        + "\tmsg=" + toLogObj(dm));
            }
        }
        try {
            processResponse(request, response, result,false, false);
        } catch (IOException e) {
            ApiLogger.error("DirectMessageDestoryBatchServlet fail to write response  owneruid=" + user.getUid(), e);
        }
    }

    /**
     * Renders messages as a bare JSON array; for example, an empty list gives "[]". When isEncode
     * is nonzero the text is encoded in place, isSend is set by comparing the sender with
     * owneruid, and a message that fails is logged and left out.
     */
    private String toJson(List<DirectMessage> dms, long owneruid, int isEncode) {
        StringBuilder builder = new StringBuilder("[");
        if (dms != null && !dms.isEmpty()) {
            for (DirectMessage dm : dms) {
                try {
                    if (isEncode != 0) {
                        dm.text = CommonUtil.encode(dm.text);
                    }
                    dm.isSend = (dm.sender.id == owneruid);
                    builder.append(dm.toJsonV4(false)).append(",");
                } catch (Exception e) {
                    ApiLogger.warn("V4DestoryBatch toJson error, dm.id=" + dm.id, e);
                }
            }
        }
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.setLength(builder.length() - 1);
        }
        builder.append("]");
        return builder.toString();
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
