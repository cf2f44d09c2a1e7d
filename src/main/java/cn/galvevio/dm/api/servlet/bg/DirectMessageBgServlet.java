/*
 * Handles a POST that sends a direct message for the uid named in the request and returns the
 * stored message as JSON. buildAndValidDM reads the parameters, resolves the sender and recipient
 * records, runs either the whitelist checks or full verification, applies the call limit and sets
 * the box types. process then persists the result through directMessageWriter and serializes it.
 * The AuthUser passed in is changed along the way: its uid becomes the request's uid before text
 * processing and lookups. Every check throws DMException before anything is stored.
 */
package cn.galvevio.dm.api.servlet.bg;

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

/**
 * 后台发信接口.<br>
 * 请求参数：<br>
 * 发送人uid:参数名称：uid，必选<br>
 * 接收人uid:参数名称：otheruid，未传screen_name时必选<br>
 * 接收人昵称:参数名称：screen_name，未传otheruid时必选<br>
 * 消息内容:参数名称：text<br>
 * 微博id：参数名称：id ，可选<br>
 * 消息转义方式:参数名称：is_encoded，可选<br>
 * 消息附件:参数名称：fids，可选<br>
 * 调用方id:参数名称：cid，可选<br>
 * 仅存入收件箱:参数名称：store_option，可选<br>
 */
public class DirectMessageBgServlet extends AbstractDMBgServlet {

	private static final long serialVersionUID = 2236748609705431292L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
		ApiLogger.info("bg,new:\ttext=" + request.getParameter("text") + "\totheruid=" + request.getParameter("otheruid")
				+ "\tscreen_name=" + request.getParameter("screen_name") + "\tid=" + request.getParameter("id") + "\tip="
				+ user.getIp() + "\tappid=" + user.getAppid() + "\towneruid=" + request.getParameter("uid"));
		// is_encoded defaults to 0; any non-zero value encodes only the response text after
		// storing, so the stored text is left as it is.
		int isEncode = getIntParam(request, false, 0, "is_encoded", null, null);
		// Any failed check throws here, so a rejected request never reaches the writer.
		DirectMessage dm = buildAndValidDM(user, request);
		// Read again because buildAndValidDM keeps its own copy; it has already rejected a uid of
		// 0 or less.
		long sendUid = getLongParam(request, false, 0L, "uid", 0L, null);
		// 持久化私信
		dm = directMessageWriter.addDirectMessage(dm, sendUid, user.getIp());
		try {
			if (isEncode != 0) {
				dm.text = CommonUtil.encode(dm.text);
			}
			// isSend tells the JSON whether the requesting uid is the sender of the stored
			// message.
			dm.isSend = dm.sender.id == sendUid;
			processResponse(request, response, dm.toJsonV4(false), false, false);
		} catch (Exception e) {
			ApiLogger.error("DirectMessageAdminServlet fail to print data : owneruid:" + sendUid + " otheruid:"
					+ dm.recipient.id, e);
		}
	}

	/**
	 * 构造DM对象，并顺便验证.
	 */
	private DirectMessage buildAndValidDM(AuthUser user, HttpServletRequest request) {
		String text = request.getParameter("text");
		// cid selects the whitelist path below and is also the key for the call counter.
		long cid = getLongParam(request, false, 0L, "cid", 0L, null);
		long sendUid = getLongParam(request, false, 0L, "uid", 0L, null);
		long receiverUid = getLongParam(request, false, 0L, "otheruid", 0L, null);
		String screenName = request.getParameter("screen_name");
		String fids = request.getParameter("fids");
		long sid = getLongParam(request, false, 0L, "id", 0L, null);
		if (sendUid <= 0) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { " sendUid " });
		}
		// Either a non-blank screen_name or a positive otheruid is enough; when both are given,
		// the screen name decides the recipient below.
		if (StringUtils.isBlank(screenName) && receiverUid <= 0) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { " receiverUid " });
		}
		List<Long> fidlist = DmApiUtil.processFids(fids);
		// Setting the uid on the shared AuthUser makes text processing, the self-send check and
		// the bg uid list check use the requested sender.
		user.setUid(sendUid);
		text = DmApiUtil.processText(user, text);
		if (StringUtils.isNotBlank(screenName)) {// 根据昵称获取接收者uid
			receiverUid = DmRpcUtil.getUidByScreenName(screenName, userService);
		}
		// Rejects sending to oneself, e.g. uid=5 with otheruid=5, or a screen name that resolves
		// to 5.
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
		// 用于获取验证过程中产生的信息
		Map<VerifyMiddleParam, Boolean> verifyMiddleParams = new HashMap<VerifyMiddleParam, Boolean>();
		// Whitelisted callers get only the blacklist and blocklist checks, with the recipient uid
		// passed first, and verifyMiddleParams stays empty; other callers go through
		// verifyService.valid, which may record flags in the map.
		if (dmWhiteListService.isInWhiteUidList(cid)) {
			if (verifyService.isInBlackList(receiverUid, sendUid)) {
				throw new DMException(DirectMessageExcepFactor.E_DM_UP_ISINBLACKLIST);
			}
			if (verifyService.isInBlockList(receiverUid, sendUid)) {
				throw new DMException(DirectMessageExcepFactor.E_DM_BLOCKLIST_EXCEPTION);
			}
			canSend = true;
		} else {
			canSend = verifyService.valid(sender, receiver, verifyMiddleParams);
		}
		// 判断是否进行限流
		if (SwitchController.WHITE_CALL_COUNTER_SWITCH.get()
				&& !dmWhiteListService.incrCallCount(cid)) {
			throw new DMException(ExcepFactor.E_API_OUTOFLIMIT);
		}
		DirectMessage dm = new DirectMessage();
		dm.sender = sender;
		dm.recipient = receiver;
		// The caller's IP is stored in int form via IpConvert.
		dm.ip = IpConvert.ipToInt(user.getIp());
		dm.text = text;
		// An empty fid list leaves att_ids at the DirectMessage default.
		if (fidlist.size() > 0) {
			dm.att_ids = fidlist;
		}
		dm.status_id = sid;
		if (!canSend) {// 等于false执行检查错误
			// When verification fails, checkVerifyValue inspects the recorded flags to report the
			// reason.
			DmApiUtil.checkVerifyValue(verifyMiddleParams);
		} else {
			// 接收者为公开接收时，设置公共箱类型
			if (DmApiUtil.getVerifyMiddleValue(verifyMiddleParams, VerifyMiddleParam.isReceiverPublic)) {
				dm.content_box_type = DmBoxType.BOTH.value();
				dm.receiver_box_type = DmBoxType.PUB.value();
			}
			// 给自己发消息时只存入发件箱
			if (dm.sender.id == dm.recipient.id) {
				dm.sender_box_type = DmBoxType.DM.value();
				dm.receiver_box_type = DmBoxType.NONE.value();
			}
		}
		String storeOneway = request.getParameter("store_option");
		// store_option=1, or a sender on the bg uid list, clears the sender box so that only the
		// recipient's copy is kept; this overrides the box types set above.
		if ("1".equals(storeOneway) || dmWhiteListService.isInBgUidList(user.getUid())) {
			dm.sender_box_type = DmBoxType.NONE.value();
		}
		// Link shortening and the post source are applied last, after all checks, so the stored
		// text is the converted one.
		dm.text = shortURLService.checkAndConvertToShortUrl(user, dm.text);
		dm.postSource = postSourceService.getPostSource(user.getAppid());
		return dm;
	}

	@Override
	public boolean isSupported(String type) {
		// Only POST is accepted; any other method string, including null, returns false.
		if (StringUtils.equals("POST", type)) {
			return true;
		}
		return false;
	}

}
