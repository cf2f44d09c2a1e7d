/*
 * Serves a GET that lists the direct messages between uid and otheruid. process reads the paging
 * parameters and gets one page of ids for the pair from the message service. It then loads the
 * owner as receiver, batch-loads the messages and passes them to toJson. toJson rewrites each
 * message's text and flags in place and adds a total from the counter service. A failure to write
 * the response is only logged.
 */
package cn.galvevio.dm.api.servlet.bg;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.CollectionUtil;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.DmTextUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageBgConversationServlet extends AbstractDMBgServlet {

	private static final long serialVersionUID = -4961445155387905751L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {

		long owneruid = getLongParam(request, true, null, "uid", 0l, null);
		long otheruid = getLongParam(request, true, null, "otheruid", 0l, null);
		long sinceId = getLongParam(request, false, 0l, "since_id", -1l, null);
		long maxId = getLongParam(request, false, 0l, "max_id", -1l, null);
		int count = getIntParam(request, false, 50, "count", 0, 201);
		int page = getIntParam(request, false, 1, "page", 0, null);
		int isEncode = getIntParam(request, false, 0, "is_encoded", null, null);

		// Both the caller's uid and owneruid are logged because they can differ: owneruid comes
		// from the uid request parameter, not from the authenticated user.
		ApiLogger.info("bg,conversation:appkey=" + user.getAppkey() + ",uid=" + user.getUid() + ",ip=" + user.getIp()
				+ ",owneruid=" + owneruid + ",otheruid=" + otheruid);

		List<Long> list = directMessageService.getDMWithIds(owneruid, otheruid, sinceId, maxId, page, count);
		SinaUser receiver = DmRpcUtil.getBareSinaUser(owneruid, true, userService);
		List<DirectMessage> dms = directMessageService.getDmsIncludeBatch(CollectionUtil.listToArr(list), owneruid,
				receiver);
		String json = toJson(dms, owneruid, otheruid, isEncode);
		try {
			this.processResponse(request, response, json, false, false);
		} catch (IOException e) {
			ApiLogger.error(
					"BgConversationServlet fail to print data : owneruid:" + owneruid + " otheruid:" + otheruid, e);
		}
	}

	public String toJson(List<DirectMessage> dms, long owneruid, long otheruid, int isEncode) {
		StringBuilder builder = new StringBuilder("{\"direct_messages\":[");
		if (dms != null && !dms.isEmpty()) {
			for (DirectMessage dm : dms) {
				try {
					// Text steps run in a fixed order. Messages below the fixed id threshold get
					// their links rewritten, large messages are cut to TEXT_MAX_LENGTH, and
					// encoding runs last, so it applies to the final text.
					if (dm.id < 3353690557382657L) {
						dm.text = DmTextUtil.dmReplaceSinaLink(dm.text);
					}
					if (dm.isLargeDm) {
						dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
					}
					if (isEncode != 0) {
						dm.text = CommonUtil.encode(dm.text);
					}
					// isSend is judged against owneruid, not the caller, so it is true for
					// messages the owner sent to otheruid.
					dm.isSend = (dm.sender.id == owneruid);
					builder.append(dm.toJsonV4(false)).append(",");
				} catch (Exception e) {
					ApiLogger.warn("BGConversation toJson error, dm.id=" + dm.id, e);
				}
			}
		}
		// Drops the comma after the last message. With no messages the builder ends in '[' and is
		// left as is, which gives an empty array.
		if (builder.charAt(builder.length() - 1) == ',') {
			builder.setLength(builder.length() - 1);
		}
		// Cursors are always 0. total_number counts the whole conversation, not the size of this
		// page.
		builder.append("],\"next_cursor\":").append(0);
		builder.append(",\"previous_cursor\":").append(0);
		builder.append(",\"total_number\":");
		int count = dmTotalCounterService.getWithCount(owneruid, otheruid);
		builder.append(count).append('}');
		return builder.toString();
	}

	@Override
	public boolean isSupported(String type) {
		if (StringUtils.equals("GET", type)) {
			return true;
		} else {
			return false;
		}
	}
}
