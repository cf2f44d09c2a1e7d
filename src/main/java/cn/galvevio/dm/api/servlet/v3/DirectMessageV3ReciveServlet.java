/*
 * Lists the current user's direct messages selected by getDMIds with its final flag set to true,
 * paged by since_id/max_id and page/count, and renders them as JSON or XML. process normalizes the
 * parameters and returns an empty list for deep pages. Otherwise it fetches ids and loads the
 * messages in one batch. toJson and toXml prepare each message in place and skip any that throws.
 */
package cn.galvevio.dm.api.servlet.v3;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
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
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageV3ReciveServlet extends AbstractV3DMServlet {
	private static final long	serialVersionUID	= -6325997568085405744L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response, boolean isJson) {
		LogUtil.scribeApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" + user.getUid()
				+ "\tip=" + IpConvert.getRealIpAddr(request));

		long sinceId = CommonUtil.parseLong(request.getParameter("since_id"));
		long maxId = CommonUtil.parseLong(request.getParameter("max_id"));
		int count = CommonUtil.parseInteger(request.getParameter("count"));
		int page = CommonUtil.parseInteger(request.getParameter("page"));
		// 参数处理
		if (page <= 0) {
			page = 1;
		}
		// count defaults to 20 and is capped at 200, wider than the conversation endpoint's cap of
		// 50: count=500 becomes 200.
		if (count <= 0) {
			count = 20;
		} else if (count > 200) {
			count = 200;
		}
		// since_id=100 is sent to the service as 101.
		if (sinceId > 0) {
			sinceId++;
		}

		List<DirectMessage> dms = null;
		// Paging stops once the skipped offset reaches 500: with count=200, page 3 (offset 400) is
		// served and page 4 (offset 600) returns an empty list; with count=20 the last page served
		// is 25 (offset 480).
		if ((page - 1) * count < 500) {
			List<Long> list = this.directMessageService.getDMIds(user.getUid(), sinceId, maxId, page, count, true);
			// The user's own record is loaded as receiver for the batch load.
			SinaUser receiver = DmRpcUtil.getBareSinaUser(user.getUid(), true, this.userService);
			dms = this.directMessageService.getDmsIncludeBatch(CollectionUtil.listToArr(list), user.getUid(), receiver);
		} else {
			ApiLogger.warn("V3Recive user get dms is limited[500], uid=" + user.getUid());
			dms = new ArrayList<DirectMessage>();
		}
		// 输出
		String result = "";
		if (isJson) {
			result = toJson(dms, user.getUid());
		} else {
			result = toXml(dms, user.getUid());
		}
		// 输出
		try {
			this.processResponse(request, response, result, false, false);
		} catch (IOException e) {
			ApiLogger.error("V3Recive fail to write reponse : owneruid:" + user.getUid(), e);
		}
	}

	public String toJson(List<DirectMessage> dms, long owneruid) {
		StringBuilder builder = new StringBuilder("[");
		if (null != dms && !dms.isEmpty()) {
			for (DirectMessage dm : dms) {
				try {
					// isSend is true only for messages the current user sent.
					dm.isSend = (dm.sender.id == owneruid);
					if (dm.id < 3353690557382657L) {// older messages: rewrite links in the text
						dm.text = DmTextUtil.dmReplaceSinaLink(dm.text);
					}
					if (dm.isLargeDm) {
						dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
					}
					builder.append(dm.toJson()).append(",");
				} catch (Exception e) {
					ApiLogger.error("V3Recive toJson error, dm.id=" + dm.id, e);
				}
			}
		}
		// Trailing comma removed; with no appended items the result is "[]".
		if (builder.charAt(builder.length() - 1) == ',') {
			builder.setLength(builder.length() - 1);
		}
		builder.append("]");
		return builder.toString();
	}

	public String toXml(List<DirectMessage> dms, long owneruid) {
		// The XML wrapper here is direct-messages with a hyphen, while each item is tagged
		// direct_message.
		StringBuilder builder = new StringBuilder("<direct-messages>");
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
					ApiLogger.error("V3Recive toXml error, dm.id=" + dm.id, e);
				}
			}
		}
		builder.append("</direct-messages>");
		return builder.toString();
	}

	@Override
	public boolean isSupported(String method) {
		// Accepts only GET and POST; a null method returns false.
		if (!StringUtils.equals("GET", method) && !StringUtils.equals("POST", method)) {
			return false;
		}
		return true;
	}

}
