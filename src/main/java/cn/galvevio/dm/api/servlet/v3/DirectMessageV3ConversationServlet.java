/*
 * Serves the direct-message conversation between the current user and the user named by user_id.
 * process checks user_id, normalizes the paging parameters, fetches the message ids between the
 * two users, loads the messages in one batch, renders them as JSON or XML and writes the result
 * through processResponse. toJson and toXml change each DirectMessage in place (isSend and text)
 * before serializing it. A message that fails to serialize is logged and left out, so the output
 * may hold fewer items than ids fetched.
 */
package cn.galvevio.dm.api.servlet.v3;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.CollectionUtil;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.DmTextUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageV3ConversationServlet extends AbstractV3DMServlet {
	private static final long	serialVersionUID	= -2508754098241180730L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response, boolean json) {
		LogUtil.scribeApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" + user.getUid()
				+ "\tip=" + IpConvert.getRealIpAddr(request));

		// getUid comes from the base class; any value at or below zero, including an absent
		// parameter, is rejected as a missing user_id.
		long otheruid = getUid(request);
		if (otheruid <= 0) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { "user_id" });
		}

		long sinceId = CommonUtil.parseLong(request.getParameter("since_id"));
		long maxId = CommonUtil.parseLong(request.getParameter("max_id"));
		int count = CommonUtil.parseInteger(request.getParameter("count"));
		int page = CommonUtil.parseInteger(request.getParameter("page"));
		if (page <= 0) {
			page = 1;
		}
		// count is clamped to 1..50 with 20 as the default: count=0 or absent gives 20, count=80
		// gives 50, count=35 stays 35.
		if (count <= 0) {
			count = 20;
		} else if (count > 50) {
			count = 50;
		}
		// A positive since_id is raised by one before the lookup, so since_id=100 reaches the
		// service as 101; zero or negative passes through unchanged.
		if (sinceId > 0) {
			sinceId++;
		}
		List<Long> list = this.directMessageService.getDMWithIds(user.getUid(), otheruid, sinceId, maxId, page, count);
		// The current user's own record is fetched and passed as receiver into the batch load
		// together with the id array.
		SinaUser receiver = DmRpcUtil.getBareSinaUser(user.getUid(), true, this.userService);
		List<DirectMessage> dms = this.directMessageService.getDmsIncludeBatch(CollectionUtil.listToArr(list),
				user.getUid(), receiver);
		String result = "";
		if (json) {
			result = toJson(dms, user.getUid(), otheruid);
		} else {
			result = toXml(dms, user.getUid(), otheruid);
		}
		try {
			this.processResponse(request, response, result, false, false);
		} catch (IOException e) {
			ApiLogger.error("V3Conversation fail to print data : owneruid:" + user.getUid() + " otheruid:" + otheruid, e);
		}
	}

	public String toJson(List<DirectMessage> dms, long owneruid, long otheruid) {
		StringBuilder builder = new StringBuilder("[");
		if (null != dms && !dms.isEmpty()) {
			for (DirectMessage dm : dms) {
				try {
					// isSend is true only for messages the current user sent, so both sides of the
					// conversation can be told apart in the output.
					dm.isSend = (dm.sender.id == owneruid);
					if (dm.id < 3353690557382657L) {// older messages: rewrite links in the text
						dm.text = DmTextUtil.dmReplaceSinaLink(dm.text);
					}
					// Large messages have their text cut to TEXT_MAX_LENGTH before serialization.
					if (dm.isLargeDm) {
						dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
					}
					builder.append(dm.toJson()).append(",");
				} catch (Exception e) {
					ApiLogger.error("V3Conversation toJson error, dm.id=" + dm.id, e);
				}
			}
		}
		// Drops the comma after the last item; when nothing was appended the last character is '['
		// and the result is "[]".
		if (builder.charAt(builder.length() - 1) == ',') {
			builder.setLength(builder.length() - 1);
		}
		builder.append("]");
		return builder.toString();
	}

	public String toXml(List<DirectMessage> dms, long owneruid, long otheruid) {
		StringBuilder builder = new StringBuilder("<direct_messages>");
		if (null != dms && !dms.isEmpty()) {
			for (DirectMessage dm : dms) {
				try {
					dm.isSend = (dm.sender.id == owneruid);
					if (dm.id < 3353690557382657L) {// older messages: rewrite links in the text
						dm.text = DmTextUtil.dmReplaceSinaLink(dm.text);
					}
					if (dm.isLargeDm) {
						dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
					}
					builder.append(dm.toStaxXml("direct_message"));
				} catch (Exception e) {
					ApiLogger.error("V3Conversation toXml error, dm.id=" + dm.id, e);
				}
			}
		}
		builder.append("</direct_messages>");
		return builder.toString();
	}

	@Override
	public boolean isSupported(String method) {
		// Only GET and POST are accepted; the comparison is case-sensitive and a null method
		// returns false.
		if (!StringUtils.equals("GET", method) && !StringUtils.equals("POST", method)) {
			return false;
		}
		return true;
	}
}
