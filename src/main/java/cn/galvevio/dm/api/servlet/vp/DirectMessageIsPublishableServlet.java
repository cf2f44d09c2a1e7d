/*
 * Answers whether the authenticated user may send a direct message, either to one recipient given
 * by uid or as a group send when from_type is 1. process loads the sender, and for single sends
 * also the receiver, then runs verifyService.valid. Unless check_saas is exactly "0", it builds a
 * DirectMessage from text, fids and id and asks apiService.canDMPublish. One VerifyMiddleParam map
 * is shared by these calls: it collects verification flags and request hints such as skip_check
 * and the fans-service flag. For single sends verifyPublic turns the map into result/topublic
 * JSON, while group sends return only result.
 */
package cn.galvevio.dm.api.servlet.vp;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.constant.VerifyMiddleParam;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.IpConvert;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageIsPublishableServlet extends AbstractDMVpServlet {

	private static final long serialVersionUID = 3824384149742437087L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
		ApiLogger.info("vp is_publishable.json:\tuid=" + request.getParameter("uid") + "\tip=" + user.getIp() + "\tappid="
				+ user.getAppid() + "\towneruid=" + user.getUid());
		// The sender is looked up by the owner uid from the authenticated user, and a missing user
		// ends the request with E_USER_NOTEXIST.
		SinaUser sender = DmRpcUtil.getBareSinaUser(user.getUid(), false, userService);
		// check owner uid and user's permission
		if (sender == null) {
			throw new DMException(ExcepFactor.E_USER_NOTEXIST);
		}
		
		//看看是否是多发，若是，下面关于接收人的判断就不用做啦
		int fromType = getIntParam(request, false, 0, "from_type", null, null);
		// from_type defaults to 0 when absent, so only an explicit value of 1 selects the
		// group-send path.
		boolean isMsgGroup = (fromType==1);		//多发
		SinaUser receiver = null;
		
		if(isMsgGroup){
			// For a group send there is no single recipient, so an empty SinaUser stands in;
			// dm.recipient is therefore non-null, and the receiver lookup and valid check are
			// skipped.
			receiver = new SinaUser();
		}else{
			// check other uid and other's permission
			long otheruid = getLongParam(request, true, null, "uid", 0L, null);
			receiver = DmRpcUtil.getBareSinaUser(otheruid, false, userService);
			if (receiver == null) {
				throw new DMException(ExcepFactor.E_USER_NOTEXIST);
			}
		}
		String result = "";
		boolean canPublish = false;
		Map<VerifyMiddleParam, Boolean> verifyMiddleParams = new HashMap<VerifyMiddleParam, Boolean>();
		if(!isMsgGroup){
			// valid fills verifyMiddleParams as it checks the relation between sender and
			// receiver. Its result survives to the response only when check_saas is "0"; otherwise
			// canDMPublish overwrites canPublish.
			canPublish = verifyService.valid(sender, receiver, verifyMiddleParams);
			if (!canPublish) {
				DmApiUtil.checkVerifyValue(verifyMiddleParams);
			}
		}
		String checkSaas = request.getParameter("check_saas");
		// A missing, blank or any non-"0" check_saas runs the content check. With check_saas=0, a
		// group send keeps canPublish at its initial false.
		if (StringUtils.isBlank(checkSaas) || !"0".equals(checkSaas)) {
			String text = request.getParameter("text");
			String fids = request.getParameter("fids");
			// todo need check att-id's type and belong to it.
			long sid = getLongParam(request, false, 0L, "id", 0L, null);
			List<Long> fidlist = DmApiUtil.processFids(fids);
			text = DmApiUtil.processText(user, text);
			boolean skipCheck = false;
			String skipCheckParam = request.getParameter("skip_check");
			// Only the exact string "1" enables skipCheck, and the flag is stored even when false,
			// so later checks always find the key.
			skipCheck = (null != skipCheckParam && "1".equals(skipCheckParam)) ? true : false;
			verifyMiddleParams.put(VerifyMiddleParam.skipCheck, skipCheck);

			String loginStat = request.getHeader("x-login-stat");
			// A request without the x-login-stat header is treated as login state "0".
			loginStat = loginStat != null ? loginStat : "0";
			// build direct message
			DirectMessage dm = new DirectMessage();
			dm.sender = sender;
			dm.recipient = receiver;
			dm.ip = IpConvert.ipToInt(user.getIp());
			dm.text = text;
			// att_ids is assigned only when processFids returned at least one id; otherwise the
			// field keeps whatever DirectMessage initialises it to.
			if (fidlist.size() > 0) {
				dm.att_ids = fidlist;
			}
			dm.status_id = sid;
			if(!isMsgGroup){
				// The openFansService flag is added only for a receiver that passes isVuser and
				// has the fans service open, and it must be in the map before canDMPublish reads
				// it.
				if (DmApiUtil.isVuser(receiver)) {
					boolean open = autoReplyCheckService.isFansServiceOpen(receiver.id);
					if (open) {
						verifyMiddleParams.put(VerifyMiddleParam.openFansService, true);
					}
				}
				canPublish = apiService.canDMPublish(dm, user.getIp(), user.getAppid(), verifyMiddleParams, loginStat);
			}else{
				// Group sends use the canDMPublish overload with a trailing true and the
				// placeholder recipient.
				canPublish = apiService.canDMPublish(dm, user.getIp(), user.getAppid(), verifyMiddleParams, loginStat, true);
			}
		}
		
		if(!isMsgGroup){
			result = this.verifyPublic(verifyMiddleParams, canPublish);
		}else{
			JsonBuilder retBuilder = new JsonBuilder();
			retBuilder.append("result", canPublish);
			result = retBuilder.flip().toString();
		}
		try {
			this.processResponse(request, response, result, false, false);
		} catch (IOException e) {
			// A failure to write the response is only logged; the method still returns normally.
			ApiLogger.error("DirectMessageIsCapableServlet fail to write response  owneruid=" + user.getUid(), e);
		}
	}

	
	/**
	 * topublic can be true only when canPublish is true and the isReceiverPublic flag in the map
	 * is set. For example, canPublish false gives {"result":false,"topublic":false} whatever the
	 * map holds.
	 */
	private String verifyPublic(Map<VerifyMiddleParam, Boolean> verifyMiddleParams, boolean canPublish) {
		JsonBuilder tbuilder = new JsonBuilder();
		if (canPublish) {
			tbuilder.append("result", true);
			if (DmApiUtil.getVerifyMiddleValue(verifyMiddleParams, VerifyMiddleParam.isReceiverPublic)) {
				tbuilder.append("topublic", true);
			} else {
				tbuilder.append("topublic", false);
			}
		} else {
			tbuilder.append("result", false);
			tbuilder.append("topublic", false);
		}
		String ret = tbuilder.flip().toString();
		return ret;
	}

	
	@Override
	public boolean isSupported(String type) {
		// StringUtils.equals is case-sensitive and null-safe, so only the exact strings "GET" and
		// "POST" are accepted, and null is rejected.
		if (!StringUtils.equals("GET", type)
				&& !StringUtils.equals("POST", type)) {
			return false;
		}
		return true;
	}
	
	
}
