/*
 * Sends a direct message of the invite kind for the authenticated user. process builds the message
 * with buildBaseDm, stores it through directMessageWriter.addDirectMessage with the sender's uid
 * and ip, and writes the stored message as v4 JSON. buildBaseDm resolves both users, asks
 * verifyService whether sending is allowed and picks the mailbox types. It then requires type to
 * be invite and hands data to addInviteProperty, which fills text, extensions and dmType.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.JsonWrapper;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.constant.DmType;
import cn.galvevio.dm.constant.VerifyMiddleParam;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.DmTextUtil;
import cn.galvevio.dm.util.IpConvert;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * DirectMessageSend
 */
public class MessageSendServlet extends AbstractDMServlet {

    private static final long serialVersionUID = 6519619416449728556L;

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
        ApiLogger.info("v4 message/send.json:" + "\ttouid=" + request.getParameter("uid")
                + "\tip=" + user.getIp() + "\tappid=" + user.getAppid() + "\towneruid="
                + user.getUid() + "\tmessage_type=" + request.getParameter("type"));

        // 构建基础DM
        DirectMessage baseDm = buildBaseDm(request, user);

        DirectMessage dm = directMessageWriter.addDirectMessage(baseDm, user.getUid(), user.getIp());

        try {
            // Errors while writing the response are logged with both uids and not rethrown; the
            // message has already been stored by then.
            processResponse(request, response, dm.toJsonV4(false), false, false);
        } catch (Exception e) {
            ApiLogger.error("DirectMessageServlet fail to print data : owneruid:"
                    + user.getUid() + " otheruid:" + dm.recipient.id, e);
        }

    }

    // 构建基础DM，目前只支持invite类型
    private DirectMessage buildBaseDm(HttpServletRequest request, AuthUser user) {

        // uid非空检测
        long receiverUid = getLongParam(request, false, 0L, "uid", 0L, null);
        // Any uid of zero or below is reported as a missing uid parameter.
        if (receiverUid <= 0) {
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { " uid " });
        }

        // 构建接收者
        long senderUid = user.getUid();
        SinaUser receiver = DmRpcUtil.getBareSinaUser(receiverUid, true, userService);
        // The receiver is looked up before the sender, so an unknown receiver fails first; both
        // cases raise the same E_USER_NOTEXIST.
        if (receiver == null) {
            throw new DMException(ExcepFactor.E_USER_NOTEXIST);
        }
        // 构建发送者
        SinaUser sender = DmRpcUtil.getBareSinaUser(senderUid, true, userService);
        if (sender == null) {
            throw new DMException(ExcepFactor.E_USER_NOTEXIST);
        }

        Map<VerifyMiddleParam, Boolean> verifyMiddleParams = new HashMap<VerifyMiddleParam, Boolean>();
        // valid fills verifyMiddleParams with per-check flags, which are read afterwards whether
        // sending is refused or allowed.
        boolean canSend = verifyService.valid(sender, receiver, verifyMiddleParams);

        DirectMessage dm = new DirectMessage();
        dm.sender = sender;
        dm.recipient = receiver;
        dm.ip = IpConvert.ipToInt(user.getIp());

        // 校验发送权限
        if (!canSend) {
            // When sending is not allowed, the flags collected by valid go to checkVerifyValue,
            // and no box types are set in this branch.
            DmApiUtil.checkVerifyValue(verifyMiddleParams);
        } else {
            if (DmApiUtil.getVerifyMiddleValue(verifyMiddleParams,
                    VerifyMiddleParam.isReceiverPublic)) {
                dm.content_box_type = DmBoxType.BOTH.value();
                dm.receiver_box_type = DmBoxType.PUB.value();
            }
            // This check runs after the public-receiver check, so when isReceiverPublic is set and
            // sender and receiver share an id, the result is content box BOTH, sender box DM and
            // receiver box NONE.
            if (dm.sender.id == dm.recipient.id) {
                dm.sender_box_type = DmBoxType.DM.value();
                dm.receiver_box_type = DmBoxType.NONE.value();
            }
        }
        dm.postSource = postSourceService.getPostSource(user.getAppid());

        // type and data are read only after the user lookups and permission checks, so an
        // unsupported type is rejected last, with E_PARAM_ERROR.
        String type = getStringParam(request, true, "type");
        String data = getStringParam(request, true, "data");

        if ("invite".equals(type)) {
            dm = addInviteProperty(dm, data);
            return dm;
        } else {
            throw new DMException(ExcepFactor.E_PARAM_ERROR);
        }
    }

    private DirectMessage addInviteProperty(DirectMessage baseDm, String data) {
        String extensions = "";
        try {
            // data is URL-decoded as UTF-8 here; a decoding failure is logged and becomes
            // E_PARAM_ERROR, the same code as a JSON parse failure below.
            extensions = URLDecoder.decode(data, "UTF-8");
        } catch (Exception e1) {
            ApiLogger.error("urldecode error.", e1);
            throw new DMException(ExcepFactor.E_PARAM_ERROR);
        }
        JsonWrapper json;
        try {
            json = new JsonWrapper(extensions);
        } catch (Exception e) {
            ApiLogger.error("data is not json");
            throw new DMException(ExcepFactor.E_PARAM_ERROR);
        }

        String text = json.get("text");
        if (StringUtils.isBlank(text)) {
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { " text in data " });
        }
        // Length is measured by CommonUtil.msgLength and may equal DMApiConstants.TEXT_MAX_LENGTH;
        // only a longer text is rejected.
        if (CommonUtil.msgLength(text) > DMApiConstants.TEXT_MAX_LENGTH) {
            throw new DMException(ExcepFactor.E_INPUT_TEXT_300);
        }
        baseDm.text = DmTextUtil.dmReplaceSinaLink(text);

        // invite_url, logo_url and title are copied as given, with no presence or format check,
        // into invite_url, app_logo and app_name.
        String invite_url = json.getString("invite_url");
        String logo_url = json.getString("logo_url");
        String title = json.getString("title");

        // invite_type is always game and invite_state starts at 0, whatever the request sends.
        JsonBuilder inviteJson = new JsonBuilder();
        // invite_type
        inviteJson.append("invite_type", "game");
        // invite_url
        inviteJson.append("invite_url", invite_url);
        // state
        inviteJson.append("invite_state", 0);
        // app_logo
        inviteJson.append("app_logo", logo_url);
        // app_name
        inviteJson.append("app_name", title);

        // extensions holds the invite object serialized as a JSON string, and dmType marks the
        // message as an invite.
        baseDm.extensions = inviteJson.flip().toString();
        baseDm.dmType = DmType.INVITE.value();
        return baseDm;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupported(String type) {
        if (StringUtils.equals("POST", type)) {
            return true;
        }
        return false;
    }
}
