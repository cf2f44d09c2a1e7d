/*
 * Serves a GET that lists one page of messages in uid's inbox. process adjusts since_id, fetches
 * inbox ids from the message service with its final flag set to true, and loads the owner as
 * receiver. It then batch-loads the messages and serialises them with toJson, which adds the inbox
 * total from the counter service. Write failures are only logged.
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

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageBgReciveServlet extends AbstractDMBgServlet {

	private static final long serialVersionUID = 6580555286671020867L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
		long owneruid = getLongParam(request, true, null, "uid", 0l, null);
		long sinceId = getLongParam(request, false, 0l, "since_id", -1l, null);
		long maxId = getLongParam(request, false, 0l, "max_id", -1l, null);
		int count = getIntParam(request, false, 20, "count", 0, 201);
		int page = getIntParam(request, false, 1, "page", 0, null);
		int isEncode = getIntParam(request, false, 0, "is_encoded", null, null);

		ApiLogger.info("bg,recive:appkey=" + user.getAppkey() + ",uid=" + user.getUid() + ",ip=" + user.getIp()
				+ ",owneruid=" + owneruid);
		// since_id is made exclusive by adding one, so 100 becomes 101 and the message with id 100
		// is not returned again. Values of 0 or below are left unchanged.
		if (sinceId > 0) {
			sinceId += 1;
		}
		// 获取用户收件ID
		List<Long> list = directMessageService.getDMIds(owneruid, sinceId, maxId, page, count, true);

		SinaUser receiver = DmRpcUtil.getBareSinaUser(owneruid, true, userService);
		// 批量获取
		List<DirectMessage> dms = directMessageService.getDmsIncludeBatch(CollectionUtil.listToArr(list), owneruid,
				receiver);
		// JSON化
		String json = toJson(dms, owneruid, isEncode);
		try {
			processResponse(request, response, json, false, false);
		} catch (Exception e) {
			ApiLogger.error("DirectMessageReciveServlet fail to write reponse : owneruid:" + owneruid, e);
		}
	}

	public String toJson(List<DirectMessage> dms, long uid, int isEncode) {
		StringBuilder builder = new StringBuilder("{\"direct_messages\":[");
		if (dms != null && !dms.isEmpty()) {
			for (DirectMessage dm : dms) {
				try {
					// Text steps run in a fixed order: link rewrite for messages below the fixed
					// id threshold, truncation of large messages, then optional encoding. isSend
					// is judged against uid.
					if (dm.id < 3353690557382657L) {
						dm.text = DmTextUtil.dmReplaceSinaLink(dm.text);
					}
					if (dm.isLargeDm) {
						dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
					}
					if (isEncode != 0) {
						dm.text = CommonUtil.encode(dm.text);
					}
					dm.isSend = (dm.sender.id == uid);
					builder.append(dm.toJsonV4(false)).append(",");
				} catch (Exception e) {
					ApiLogger.warn("BGRecive toJson error, dm.id=" + dm.id, e);
				}
			}
		}
		// An empty or fully skipped list leaves '[' in place, so nothing is trimmed and the array
		// is empty.
		if (builder.charAt(builder.length() - 1) == ',') {
			builder.setLength(builder.length() - 1);
		}
		// total_number is the owner's whole inbox count, independent of page and count.
		builder.append("],\"total_number\":");
		int count = dmTotalCounterService.getInCount(uid);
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
