package cn.galvevio.dm.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.service.FriendService;
import cn.galvevio.api.user.service.UserService;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.constant.DmSysType;
import cn.galvevio.dm.constant.VerifyMiddleParam;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;

/**
 * Request and response helpers of the DM API: text and attachment parameters, the verdict of the
 * send checks, and filling messages with their users.
 */
public class DmApiUtil {

    /** A dotted IPv4 address. */
    public static final Pattern ipPattern = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    /** The account shown as sender in place of a frozen or deleted one. */
    private static final long NOTICE_UID = 1642909335L;

    /** Longest large message, in CommonUtil.msgLength units. */
    private static final int LARGE_TEXT_MAX_LENGTH = 20000;

    /**
     * Robot accounts, whose conversations are not listed: the comma list in the system property
     * dm.robotUids.
     */
    private static final Set<Long> ROBOT_UIDS = parseUids(System.getProperty("dm.robotUids", ""));

    /** The flag's value; an absent key or a null map means false. */
    public static boolean getVerifyMiddleValue(Map<VerifyMiddleParam, Boolean> params, VerifyMiddleParam key) {
        return params != null && Boolean.TRUE.equals(params.get(key));
    }

    /**
     * Throws the error that explains why the send checks refused: the receiver's block list, then
     * its blacklist, else a plain refusal.
     */
    public static void checkVerifyValue(Map<VerifyMiddleParam, Boolean> params) {
        if (getVerifyMiddleValue(params, VerifyMiddleParam.isInBlocklist)) {
            throw new DMException(DirectMessageExcepFactor.E_DM_BLOCKLIST_EXCEPTION);
        }
        if (getVerifyMiddleValue(params, VerifyMiddleParam.isInBlacklist)) {
            throw new DMException(DirectMessageExcepFactor.E_DM_UP_ISINBLACKLIST);
        }
        throw new DMException(DirectMessageExcepFactor.E_DM_UP_ILLEGAL);
    }

    /**
     * The text of an ordinary message: required, and at most DMApiConstants.TEXT_MAX_LENGTH long.
     * Returned as sent.
     */
    public static String processText(AuthUser user, String text) {
        if (StringUtils.isBlank(text)) {
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, "text");
        }
        if (CommonUtil.msgLength(text) > DMApiConstants.TEXT_MAX_LENGTH) {
            throw new DMException(ExcepFactor.E_INPUT_TEXT_300);
        }
        return text;
    }

    /**
     * Sets the text of a message that may be large: required, a large message when longer than
     * DMApiConstants.TEXT_MAX_LENGTH, rejected beyond the large limit.
     */
    public static DirectMessage processTextAll(AuthUser user, String text, DirectMessage dm) {
        if (StringUtils.isBlank(text)) {
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, "text");
        }
        int length = CommonUtil.msgLength(text);
        if (length > LARGE_TEXT_MAX_LENGTH) {
            throw new DMException(ExcepFactor.E_INPUT_TEXT_300);
        }
        dm.text = text;
        dm.isLargeDm = length > DMApiConstants.TEXT_MAX_LENGTH;
        return dm;
    }

    /** The optional push_text parameter, trimmed; null when blank. */
    public static String processPushText(HttpServletRequest request) {
        return StringUtils.trimToNull(request.getParameter("push_text"));
    }

    /**
     * Attachment ids from a comma list; blank gives an empty list, empty entries are skipped and a
     * non-numeric entry is a parameter error.
     */
    public static List<Long> processFids(String fids) {
        List<Long> list = new ArrayList<Long>();
        if (StringUtils.isBlank(fids)) {
            return list;
        }
        for (String fid : fids.split(",")) {
            fid = fid.trim();
            if (fid.length() == 0) {
                continue;
            }
            try {
                list.add(Long.parseLong(fid));
            } catch (NumberFormatException e) {
                throw new DMException(DirectMessageExcepFactor.PARAM_NOT_DIGIT, "fids");
            }
        }
        return list;
    }

    /** filter_by_author=1 asks for close friends only. */
    public static boolean isFilterCloseFriend(int filterByAuthor) {
        return filterByAuthor == 1;
    }

    /** Whether the user is verified. */
    public static boolean isVuser(SinaUser user) {
        return user != null && user.isVerified();
    }

    /** Whether either party is a robot account. */
    public static boolean containsRobots(long uid, long otherUid) {
        return ROBOT_UIDS.contains(uid) || ROBOT_UIDS.contains(otherUid);
    }

    /**
     * Replaces the bare users of messages read from storage by the users themselves, read through
     * the cache. The side that is self becomes self; an unknown user stays a bare user marked
     * invalid. mode is 1 for one conversation and 2 for messages with many users; both are read
     * in one batch.
     */
    public static void loadUserInfo(List<DirectMessage> dms, SinaUser self, byte mode, UserService userService) {
        fillUsers(dms, self, true, userService);
    }

    /** As loadUserInfo, reading the latest users past the cache. */
    public static void loadLastedUserInfo(List<DirectMessage> dms, SinaUser self, byte mode, UserService userService) {
        fillUsers(dms, self, false, userService);
    }

    private static void fillUsers(List<DirectMessage> dms, SinaUser self, boolean useCache, UserService userService) {
        if (dms == null || dms.isEmpty()) {
            return;
        }
        long selfId = self == null ? 0 : self.id;
        Set<Long> uids = new HashSet<Long>();
        for (DirectMessage dm : dms) {
            if (dm == null) {
                continue;
            }
            if (dm.sender != null && dm.sender.id != selfId) {
                uids.add(dm.sender.id);
            }
            if (dm.recipient != null && dm.recipient.id != selfId) {
                uids.add(dm.recipient.id);
            }
        }
        Map<Long, SinaUser> users = DmRpcUtil.getBareSinaUsers(CollectionUtil.collectionToArr(uids), useCache, userService);
        for (DirectMessage dm : dms) {
            if (dm == null) {
                continue;
            }
            dm.sender = pick(dm.sender, self, users);
            dm.recipient = pick(dm.recipient, self, users);
        }
    }

    private static SinaUser pick(SinaUser bare, SinaUser self, Map<Long, SinaUser> users) {
        if (bare == null) {
            return null;
        }
        if (self != null && bare.id == self.id) {
            return self;
        }
        SinaUser user = users.get(bare.id);
        if (user != null) {
            return user;
        }
        if (bare.state == 0) {
            bare.state = -1;
        }
        return bare;
    }

    /**
     * Writes the remark the owner gave each other party into that user (SinaUser.remark).
     */
    public static void refreshRemark(List<DirectMessage> dms, long ownerUid, FriendService friendService) {
        if (dms == null || dms.isEmpty()) {
            return;
        }
        Set<Long> others = new HashSet<Long>();
        for (DirectMessage dm : dms) {
            SinaUser other = otherUser(dm, ownerUid);
            if (other != null) {
                others.add(other.id);
            }
        }
        if (others.isEmpty()) {
            return;
        }
        Map<Long, String> remarks;
        try {
            remarks = friendService.getRemarks(ownerUid, CollectionUtil.collectionToArr(others));
        } catch (Exception e) {
            ApiLogger.error("DmApiUtil refreshRemark error, uid=" + ownerUid, e);
            return;
        }
        if (remarks == null || remarks.isEmpty()) {
            return;
        }
        for (DirectMessage dm : dms) {
            SinaUser other = otherUser(dm, ownerUid);
            if (other != null && StringUtils.isNotEmpty(remarks.get(other.id))) {
                other.remark = remarks.get(other.id);
            }
        }
    }

    private static SinaUser otherUser(DirectMessage dm, long ownerUid) {
        if (dm == null || dm.sender == null || dm.recipient == null) {
            return null;
        }
        return dm.sender.id == ownerUid ? dm.recipient : dm.sender;
    }

    /**
     * A message from a frozen or deleted user is shown as a system notice: the notice account
     * becomes the sender, the text says why, and the attachments are dropped.
     */
    public static void replaceInvalidUserDmContent(DirectMessage dm, UserService userService) {
        String screenName = dm.sender == null || dm.sender.screen_name == null ? String.valueOf(dm.sender == null ? 0 : dm.sender.id)
                : dm.sender.screen_name;
        SinaUser notice = DmRpcUtil.getBareSinaUser(NOTICE_UID, true, userService);
        if (notice != null) {
            dm.sender = notice;
        }
        dm.sysType = DmSysType.FROZEN.value();
        dm.text = "您好，由于 @" + screenName + " 账号异常，留言被反垃圾系统过滤，给您带来的不便，我们深表歉意。";
        dm.att_ids = null;
    }

    private static Set<Long> parseUids(String list) {
        if (StringUtils.isBlank(list)) {
            return Collections.emptySet();
        }
        Set<Long> uids = new HashSet<Long>();
        for (String uid : list.split(",")) {
            try {
                uids.add(Long.parseLong(uid.trim()));
            } catch (NumberFormatException e) {
                ApiLogger.warn("dm.robotUids: not a uid: " + uid);
            }
        }
        return uids;
    }
}
