/*
 * Deletes several direct messages named in a comma-separated ids parameter and returns the deleted
 * messages as JSON or XML. process reads ids from the query or, for DELETE, from the body, checks
 * that the user exists, parses and bounds the ids, asks apiService.canDMDelete for permission and
 * loads the messages. It then verifies that the user is sender or recipient of every one before
 * deleting them one by one through directMessageWriter and logging each. toJson and toXml change
 * each message in place (isSend, truncated text) and skip any message that throws.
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

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageV3DestoryBatchServlet extends AbstractV3DMServlet {
	private static final long	serialVersionUID	= -3968482823569786391L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response, boolean isJson) {
		ApiLogger.info("v3 destroy.json:\tids=" + request.getParameter("ids") + "\towneruid=" + user.getUid());
		String ip = IpConvert.getRealIpAddr(request);
		LogUtil.scribeApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid="
				+ request.getParameter("uid") + "\towneruid=" + user.getUid() + "\tip=" + ip + "\tids="
				+ request.getParameter("ids"));

		String ids = request.getParameter("ids");
		// DELETE requests may carry the ids in the request body
		if (StringUtils.isBlank(ids) && StringUtils.equals("DELETE", request.getMethod())) {
			ids = readBodyParam(request, "ids");
		}

		if (StringUtils.isBlank(ids)) {
			throw new DMException(ExcepFactor.E_INPUT_IDSNULL);
		}

		String result = "";

		SinaUser userinfo = DmRpcUtil.getBareSinaUser(user.getUid(), false, this.userService);
		if (userinfo == null) {
			throw new DMException(ExcepFactor.E_USER_NOTEXIST);
		}

		String[] temp = ids.split(",");
		// The BATCH_DELETE_DM_SIZE limit applies to every appkey except one exempt key; the length
		// counts raw comma pieces, empty ones included.
		if (temp.length > DMApiConstants.BATCH_DELETE_DM_SIZE && !user.getAppkey().equals("YOUR_APP_KEY")) {
			throw new DMException(ExcepFactor.E_INPUT_IDS_LIMIT);
		}

		long[] idArr = new long[temp.length];
		// Each piece is trimmed and parsed: "5, 7" gives [5, 7]; an empty piece, as in "5,,7", or
		// a non-number fails with PARAM_NOT_DIGIT; zero or a negative value fails with
		// PARAM_NOT_LESS_THAN, which is not a NumberFormatException and so passes the catch
		// unchanged.
		for (int i = 0; i < temp.length; i++) {
			long id = 0;
			try {
				id = Long.parseLong(temp[i].trim());
				if (id <= 0) {
					throw new DMException(DirectMessageExcepFactor.PARAM_NOT_LESS_THAN, new Object[] { "ids", 0 });
				}
			} catch (NumberFormatException e) {
				ApiLogger.error("parse long fail : " + temp[i], e);
				throw new DMException(DirectMessageExcepFactor.PARAM_NOT_DIGIT, new Object[] { "ids" });
			}
			idArr[i] = id;
		}
		long dmid = 0;
		// A single id is passed to canDMDelete as itself; for two or more ids dmid stays 0.
		if (idArr.length == 1) {
			dmid = idArr[0];
		}

		if (!this.apiService.canDMDelete(userinfo, dmid, user.getIp(), user.getAppid(), false)) {
			throw new DMException(DirectMessageExcepFactor.E_DM_UP_ILLEGAL);
		}

		SinaUser receiver = DmRpcUtil.getBareSinaUser(user.getUid(), true, this.userService);
		List<DirectMessage> dms = this.directMessageService.getDmsIncludeBatch(idArr, user.getUid(), receiver);
		// only the sender or the recipient may delete a message
		for (DirectMessage dm : dms) {
			if (dm.sender.id != user.getUid() && dm.recipient.id != user.getUid()) {
				throw new DMException(DirectMessageExcepFactor.E_CDM_NOTOWNER);
			}
		}
		// The previous loop checks ownership of every loaded message before this one deletes any,
		// so a single message the user neither sent nor received aborts the whole batch with
		// nothing deleted.
		for (DirectMessage dm : dms) {
			// inbox is true when the current user is the recipient and false when only the sender
			// matches; the writer receives it along with the message.
			boolean inbox = dm.recipient.id == user.getUid();
			this.directMessageWriter.deleteDirectMessage(dm, inbox, user.getIp());
			LogUtil.scribeApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid="
					+ user.getUid() + "\tip=" + ip + "\tmsg=" + toLogObj(dm));
		}

		if (isJson) {
			result = toJson(dms, user.getUid());
		} else {
			result = toXml(dms, user.getUid());
		}

		try {
			this.processResponse(request, response, result, false, false);
		} catch (IOException e) {
			ApiLogger.error("V3DestoryBatch fail to write response  owneruid=" + user.getUid(), e);
		}
	}

	private String toJson(List<DirectMessage> dms, long owneruid) {
		StringBuilder builder = new StringBuilder("[");
		if (null != dms && !dms.isEmpty()) {
			for (DirectMessage dm : dms) {
				try {
					dm.isSend = (dm.sender.id == owneruid);
					if (dm.isLargeDm) {
						dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
					}
					builder.append(dm.toJson()).append(",");
				} catch (Exception e) {
					ApiLogger.error("V3DestoryBatch toJson error, dm.id=" + dm.id, e);
				}
			}
		}
		// Removes the trailing comma; an empty or entirely failed list yields "[]".
		if (builder.charAt(builder.length() - 1) == ',') {
			builder.setLength(builder.length() - 1);
		}
		builder.append("]");
		return builder.toString();
	}

	private String toXml(List<DirectMessage> dms, long owneruid) {
		StringBuilder builder = new StringBuilder("<direct_messages>");
		if (null != dms && !dms.isEmpty()) {
			for (DirectMessage dm : dms) {
				try {
					dm.isSend = (dm.sender.id == owneruid);
					if (dm.isLargeDm) {
						dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
					}
					// Unlike the conversation and inbox servlets, the XML items here come from
					// toXml rather than toStaxXml.
					builder.append(dm.toXml());
				} catch (Exception e) {
					ApiLogger.error("V3DestoryBatch toXml error, dm.id=" + dm.id, e);
				}
			}
		}
		builder.append("</direct_messages>");
		return builder.toString();
	}

	@Override
	public boolean isSupported(String method) {
		// Accepts only POST and DELETE.
		if (!StringUtils.equals("POST", method) && !StringUtils.equals("DELETE", method)) {
			return false;
		}
		return true;
	}

}
