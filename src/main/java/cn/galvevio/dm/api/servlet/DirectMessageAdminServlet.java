/*
 * Handles POST requests that send a direct message for the authenticated caller. The request is
 * logged, turned into a validated DirectMessage by buildAndValidDM, stored through
 * directMessageWriter, and the stored message is returned as v4 JSON. Validation resolves the
 * recipient and checks relationships and call quotas. It also sets the box types that decide which
 * mailboxes keep the message. Validation failures are thrown as DMException out of process.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.constant.VerifyMiddleParam;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.SwitchController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageAdminServlet extends AbstractDMServlet {

	private static final long serialVersionUID = 8107916547851018680L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
		ApiLogger.info("v4 admin/new:\ttext=" + request.getParameter("text") + "\tuid="
				+ request.getParameter("uid") + "\tscreen_name=" + request.getParameter("screen_name") + "\tid="
				+ request.getParameter("id") + "\tip=" + user.getIp() + "\tappid=" + user.getAppid() + "\towneruid="
				+ user.getUid());

		// Any nonzero value runs the text through CommonUtil.encode, but that happens after the
		// write, so it changes only the response text.
		int isEncode = getIntParam(request, false, 0, "is_encoded", null, null);
		DirectMessage dm = buildAndValidDM(user, request);
		// The writer's result replaces the built draft, so isSend and the JSON below reflect what
		// the writer returned.
		dm = directMessageWriter.addDirectMessage(dm, user.getUid(), user.getIp());
		// Only encoding and response writing are inside the try: validation and storage errors
		// propagate to the caller, while errors here are only logged.
		try {
			if (isEncode != 0) {
				dm.text = CommonUtil.encode(dm.text);
			}

			// The message counts as sent by the caller when the stored sender's id equals the
			// authenticated uid.
			dm.isSend = ((dm.sender.id == user.getUid()));
			processResponse(request, response, dm.toJsonV4(false), false, false);
		} catch (Exception e) {
			ApiLogger.error("DirectMessageAdminServlet fail to print data : owneruid:" + user.getUid() + " otheruid:"
					+ dm.recipient.id, e);
		}
	}

	// 参数验证
	private DirectMessage buildAndValidDM(AuthUser user, HttpServletRequest request) {
		String text = request.getParameter("text");
		// tuid takes precedence, and uid is read only when tuid is missing or not positive.
		long receiverUid = getLongParam(request, false, 0L, "tuid", 0L, null);
		if (receiverUid <= 0) {
			receiverUid = getLongParam(request, false, 0L, "uid", 0L, null);
		}
		String cname = request.getParameter("cname");
		// cname and cip must both be non-blank, or the request fails with a missing-parameter
		// error naming that field.
		if (StringUtils.isBlank(cname)) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { " cname " });
		}
		String cip = request.getParameter("cip");
		if (StringUtils.isBlank(cip)) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { " cip " });
		}
		String screenName = request.getParameter("screen_name");
		String fids = request.getParameter("fids");
		long sid = getLongParam(request, false, 0L, "id", 0L, null);
		// A recipient must come from either screen_name or a positive tuid/uid, and the error
		// names tuid in both cases.
		if (StringUtils.isBlank(screenName) && receiverUid <= 0) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { " tuid " });
		}
		List<Long> fidlist = DmApiUtil.processFids(fids);
		text = DmApiUtil.processText(user, text);
		// A non-blank screen_name overrides any uid, because the lookup result replaces
		// receiverUid.
		if (StringUtils.isNotBlank(screenName)) {
			receiverUid = DmRpcUtil.getUidByScreenName(screenName, userService);
		}
		// Sending to oneself is rejected only after the screen name is resolved, so the caller's
		// own screen name is caught too.
		if (receiverUid == user.getUid()) {
			throw new DMException(ExcepFactor.E_PARAM_ERROR);
		}
		SinaUser receiver = DmRpcUtil.getBareSinaUser(receiverUid, false, userService);
		if (receiver == null) {
			throw new DMException(ExcepFactor.E_USER_NOTEXIST);
		}
		SinaUser sender = DmRpcUtil.getBareSinaUser(user.getUid(), false, userService);
		if (sender == null) {
			throw new DMException(ExcepFactor.E_USER_NOTEXIST);
		}
		boolean canSend = true;
		Map<VerifyMiddleParam, Boolean> verifyMiddleParams = new HashMap<VerifyMiddleParam, Boolean>();
		// Whitelisted callers skip full verification and are stopped only by the receiver's black
		// list or block list. Everyone else goes through verifyService.valid, which may fill
		// verifyMiddleParams for use further down.
		if (dmWhiteListService.isInWhiteUidList(user.getUid())) {
			if (verifyService.isInBlackList(receiver.id, sender.id)) {
				throw new DMException(DirectMessageExcepFactor.E_DM_UP_ISINBLACKLIST);
			} else if (verifyService.isInBlockList(receiver.id, sender.id)) {
				throw new DMException(DirectMessageExcepFactor.E_DM_BLOCKLIST_EXCEPTION);
			} else {
				canSend = true;
			}
		} else {
			canSend = verifyService.valid(sender, receiver, verifyMiddleParams);
		}
		// While the switch is on, each call increments the caller's counter, and a false result
		// aborts with an out-of-limit error before any message is built.
		if (SwitchController.WHITE_CALL_COUNTER_SWITCH.get()) {
			if (!dmWhiteListService.incrCallCount(user.getUid())) {
				throw new DMException(ExcepFactor.E_API_OUTOFLIMIT);
			}
		}
		DirectMessage dm = new DirectMessage();
		dm.sender = sender;
		dm.recipient = receiver;
		dm.ip = IpConvert.ipToInt(user.getIp());
		dm.text = text;
		// att_ids is set only when fids yielded at least one id.
		if (fidlist.size() > 0) {
			dm.att_ids = fidlist;
		}
		dm.status_id = sid;
		// When verification refused the send, checkVerifyValue inspects the intermediate flags.
		// Otherwise, a public receiver gets content stored in both boxes and the receiver copy in
		// the public box.
		if (canSend == false) {
			DmApiUtil.checkVerifyValue(verifyMiddleParams);
		} else {
			if (DmApiUtil.getVerifyMiddleValue(verifyMiddleParams, VerifyMiddleParam.isReceiverPublic)) {
				dm.content_box_type = DmBoxType.BOTH.value();
				dm.receiver_box_type = DmBoxType.PUB.value();
			}
			if ((dm.sender.id == dm.recipient.id)) {
				dm.sender_box_type = DmBoxType.DM.value();
				dm.receiver_box_type = DmBoxType.NONE.value();
			}
		}
		String storeOneway = request.getParameter("store_option");
		// Either store_option=1 or membership in the background uid list turns off the sender's
		// copy, overriding any sender box type set above.
		if ("1".equals(storeOneway) || dmWhiteListService.isInBgUidList(user.getUid())) {
			dm.sender_box_type = DmBoxType.NONE.value();
		}
		// Short-URL conversion runs on the already processed text after all checks, and the post
		// source is looked up from the caller's app id.
		dm.text = shortURLService.checkAndConvertToShortUrl(user, dm.text);
		dm.postSource = postSourceService.getPostSource(user.getAppid());
		return dm;
	}

	@Override
	public boolean isSupported(String type) {
		// Only POST is accepted; every other method returns false.
		if (StringUtils.equals("POST", type)) {
			return true;
		}
		return false;
	}
}
