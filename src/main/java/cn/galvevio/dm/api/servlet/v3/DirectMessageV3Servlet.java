/*
 * Handles a POST that sends one direct message. process calls buildAndValidDM, which resolves both
 * users, picks the mailboxes and runs the relationship and publish checks. process then stores the
 * message through directMessageWriter, logs it and writes the stored copy back as JSON or XML. A
 * DMException from building leaves process before anything is saved. Only failures while writing
 * the response are caught, and they are logged.
 */
package cn.galvevio.dm.api.servlet.v3;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.constant.VerifyMiddleParam;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * DM V3发送接口 new.json
 */
public class DirectMessageV3Servlet extends AbstractV3DMServlet {

    private static final long serialVersionUID = 8107916547851018680L;

    @Override
    public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response,
            boolean jsonType) {
        // 1.构造待发送的dm
        DirectMessage dm = buildAndValidDM(user, request);
        // 2.保存dm
        dm = directMessageWriter.addDirectMessage(dm, user.getUid(), user.getIp());
        LogUtil.scribeApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" +
                user.getUid() + "\tip=" + IpConvert.getRealIpAddr(request) + "\tmsg=" + toLogObj(dm));
        // 3.处理返回
        try {
            // The caller is always the sender here, so isSend is set without comparing ids.
            dm.isSend = true;
            if (jsonType) {
                processResponse(request, response, dm.toJson(), false, false);
            } else {
                processResponse(request, response, dm.toXml(), false, false);
            }
        } catch (Exception e) {
            ApiLogger.error("DirectMessageV3Servlet write data to client fail: owneruid:" +
                    user.getUid() + " otheruid:" + dm.recipient.id, e);
        }
    }

    /**
     * Each failed check throws DMException, so a returned message has passed all of them. The
     * order matters. The receiver id is checked before any lookup, and text is processed before
     * users are fetched. Short URL conversion runs only after canDMPublish has approved the
     * unconverted text.
     */
    private DirectMessage buildAndValidDM(AuthUser user, HttpServletRequest request) {
        // 1.参数合法性验证
        String text = request.getParameter("text");
        long receiverUid = getUid(request);
        ApiLogger.info("v3 new.json:" + "\ttext=" + text + "\tuid=" + receiverUid + "\tfids="
                + request.getParameter("fids") + "\tip=" + user.getIp() + "\tappid="
                + user.getAppid() + "\towneruid=" + user.getUid());
        // A missing or non-positive receiver id is reported as a missing screen_name or user_id
        // parameter.
        if (receiverUid <= 0) {
            throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[]{" screen_name or user_id "});
        }
        text = DmApiUtil.processText(user, text);
        SinaUser receiver = DmRpcUtil.getBareSinaUser(receiverUid, false, userService);
        if (receiver == null) {
            throw new DMException(ExcepFactor.E_USER_NOTEXIST);
        }
        SinaUser sender = DmRpcUtil.getBareSinaUser(user.getUid(), false, userService);
        if (sender == null) {
            throw new DMException(ExcepFactor.E_USER_NOTEXIST);
        }
        // verifyService.valid fills this map with intermediate results, and the same map later
        // carries skipCheck into canDMPublish.
        Map<VerifyMiddleParam, Boolean> verifyMiddleParams = new HashMap<VerifyMiddleParam, Boolean>();
        // 2.用户关系验证
        boolean canSend = verifyService.valid(sender, receiver, verifyMiddleParams);
        // 2.1构造dm
        DirectMessage dm = new DirectMessage();
        // 根据验证结果来设置发信收信范围
        if (!canSend) {
            // When the relationship check fails, the collected results go to checkVerifyValue. The
            // box types keep the values a new DirectMessage starts with.
            DmApiUtil.checkVerifyValue(verifyMiddleParams);
        } else {
            dm.sender_box_type = DmBoxType.DM.value();
            dm.content_box_type = DmBoxType.DM.value();
            dm.receiver_box_type = DmBoxType.DM.value();
            if (DmApiUtil.getVerifyMiddleValue(verifyMiddleParams,
                    VerifyMiddleParam.isReceiverPublic)) {
                // A public receiver gets the content stored in both boxes and receives it into the
                // public box instead of the DM box.
                dm.content_box_type = DmBoxType.BOTH.value();
                dm.receiver_box_type = DmBoxType.PUB.value();
            }
        }
        dm.sender = sender;
        dm.recipient = receiver;
        dm.ip = IpConvert.ipToInt(user.getIp());
        dm.text = text;
        // A message to oneself keeps only the sender's DM box. This overrides the box types set
        // above, including the public case.
        if (dm.sender.id == dm.recipient.id) {
            // 发给自己的短消息特殊处理，只保留一个信箱
            dm.sender_box_type = DmBoxType.DM.value();
            dm.receiver_box_type = DmBoxType.NONE.value();
        }
        // 2.2验证发信条件
        String skipCheckParam = request.getParameter("skip_check");
        // Only the exact value "1" enables skip_check; any other value, or no parameter, gives
        // false.
        boolean skipCheck = (null != skipCheckParam && "1".equals(skipCheckParam));
        verifyMiddleParams.put(VerifyMiddleParam.skipCheck, skipCheck);
        String loginStat = request.getHeader("x-login-stat");
        loginStat = (loginStat != null ? loginStat : "0");
        // A missing x-login-stat header is passed to canDMPublish as "0".
        if (!apiService.canDMPublish(dm, user.getIp(), user.getAppid(), verifyMiddleParams,
                loginStat)) {
            throw new DMException(DirectMessageExcepFactor.E_DM_UP_ILLEGAL);
        }
        // 3.替换短址，并设置发布来源
        dm.text = shortURLService.checkAndConvertToShortUrl(user, dm.text);
        dm.postSource = postSourceService.getPostSource(user.getAppid());
        return dm;
    }

    @Override
    public boolean isSupported(String type) {
        if (StringUtils.equals("POST", type)) {
            return true;
        }
        return false;
    }

    @Override
    public void init() {
        super.init();
    }

}
