/*
 * Deletes a single direct message and returns the deleted message as JSON or XML. The id is taken
 * from the query, the URI path or a parsed POST body. process loads the message and requires the
 * user to be its sender or recipient, the user record to exist and canDMDelete to allow the
 * deletion. It then deletes the message through directMessageWriter and logs it. getDeleteReqId,
 * getReqId and getRestPara override or extend the base class lookups used to find the id.
 */
package cn.galvevio.dm.api.servlet.v3;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.DmTextUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageV3DestoryServlet extends AbstractV3DMServlet {
	private static final long	serialVersionUID	= -839867704010266942L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response, boolean isJson) {
		// Throws E_PARAM_MISS_ERROR or PARAM_NOT_DIGIT before any message is loaded.
		long id = getDeleteReqId(request);
		ApiLogger.info("v3 destroy.json:\tid=" + id + "\towneruid=" + user.getUid());

		DirectMessage dm = this.directMessageService.getDm(id);
		if (null == dm) {
			throw new DMException(DirectMessageExcepFactor.E_DM_NOTEXIST);
		}
		// only the sender or the recipient may delete the message
		if (dm.sender.id != user.getUid() && dm.recipient.id != user.getUid()) {
			throw new DMException(DirectMessageExcepFactor.E_CDM_NOTOWNER);
		}
		SinaUser userinfo = DmRpcUtil.getBareSinaUser(user.getUid(), false, this.userService);
		if (userinfo == null) {
			throw new DMException(ExcepFactor.E_USER_NOTEXIST);
		}

		if (!this.apiService.canDMDelete(userinfo, dm.id, user.getIp(), user.getAppid(), false)) {
			throw new DMException(DirectMessageExcepFactor.E_DM_UP_ILLEGAL);
		}

		boolean inbox = dm.recipient.id == user.getUid();
		this.directMessageWriter.deleteDirectMessage(dm, inbox, user.getIp());
		LogUtil.scribeApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" + user.getUid()
				+ "\tip=" + IpConvert.getRealIpAddr(request) + "\tmsg=" + toLogObj(dm));
		// 输出
		try {
			// Failures of any Exception type while preparing or writing the response are only
			// logged, because the message is already deleted at this point.
			dm.isSend = (dm.sender.id == user.getUid());
			if (dm.isLargeDm) {
				dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
			}
			if (isJson) {
				this.processResponse(request, response, dm.toJson(), false, false);
			} else {
				this.processResponse(request, response, dm.toXml(), false, false);
			}
		} catch (Exception e) {
			ApiLogger.error("V3Destory fail to write response  owneruid=" + user.getUid() + " id=" + id, e);
		}
	}

	@Override
	public boolean isSupported(String method) {
		if (!StringUtils.equals("POST", method) && !StringUtils.equals("DELETE", method)) {
			return false;
		}
		return true;
	}

	public long getDeleteReqId(HttpServletRequest request) {
		String id = this.getReqId(request);
		// The postParameter request attribute is read as a map only when neither the query nor the
		// path supplied an id.
		if (id == null && request.getAttribute("postParameter") != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> para = (Map<String, String>) request.getAttribute("postParameter");
			id = para.get("id");
		}
		if (id == null) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { "id" });
		}
		try {
			return Long.parseLong(id);
		} catch (NumberFormatException e) {
			ApiLogger.error("fail to convert to long : " + id, e);
			throw new DMException(DirectMessageExcepFactor.PARAM_NOT_DIGIT, new Object[] { "id" });
		}
	}

	@Override
	public String getReqId(HttpServletRequest request) {
		String retr = request.getParameter("id");
		if (null != retr) {
			return retr;
		}
		String[] restPara = this.getRestPara(request.getRequestURI());
		// The last path segment supplies the id only when it contains a dot after its first
		// character: "/2/direct_messages/destroy/123.json" splits into 2, direct_messages,
		// destroy, 123.json and gives id "123".
		if (restPara.length > 0 && restPara[restPara.length - 1].indexOf(".") > 0) {
			String k = restPara[restPara.length - 1];
			retr = k.substring(0, k.indexOf("."));
		}
		String[] para = this.getRestPara(request.getRequestURI());
		// A path of fewer than three segments discards the path-derived id, so "/destroy/123.json"
		// yields null; an id returned earlier from the query is not affected.
		if (para == null || para.length < 3) {
			retr = null;
		}
		return retr;
	}

	@Override
	public String[] getRestPara(String uri) {
		String reststr = uri;
		StringBuilder sb = new StringBuilder(reststr);
		if (sb.length() < 1) {
			return null;
		}
		// One leading and one trailing slash are stripped before splitting; an empty URI or a URI
		// of just "/" returns null.
		if (sb.charAt(0) == '/') {
			sb.deleteCharAt(0);
		}
		if (sb.length() < 1) {
			return null;
		}
		if (sb.charAt(sb.length() - 1) == '/') {
			sb.deleteCharAt(sb.length() - 1);
		}
		if (sb.length() < 1) {
			return null;
		}
		return sb.toString().split("/");
	}
}
