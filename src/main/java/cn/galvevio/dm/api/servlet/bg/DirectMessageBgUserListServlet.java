/*
 * Handles a GET that lists the owner's message contacts, each with the latest message and an
 * unread count. process gets one id per contact from getDMContact for the cursor and count, loads
 * those messages in a batch, and collects unread counts keyed by the other party's uid. toJson
 * then writes user_list plus cursor fields based on the total contact count from
 * dmTotalCounterService.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 获取私信联系人列表(后台).
 */
public class DirectMessageBgUserListServlet extends AbstractDMBgServlet {

	private static final long serialVersionUID = 5228939804838296719L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
		long owneruid = getLongParam(request, true, null, "uid", 0L, null);
		// count defaults to 20 and is checked against the bounds 0 and 501; cursor defaults to 0
		// with the lower bound -1.
		int count = getIntParam(request, false, 20, "count", 0, 501);
		int cursor = getIntParam(request, false, 0, "cursor", -1, null);
		int isEncode = getIntParam(request, false, 0, "is_encoded", null, null);
		ApiLogger.info("bg,userlist:appkey=" + user.getAppkey() + ",uid=" + user.getUid() + ",ip=" + user.getIp()
				+ ",owneruid=" + owneruid);

		// The returned ids are passed on as message ids to getDmsIncludeBatch.
		List<Long> list = directMessageService.getDMContact(owneruid, cursor, count);
		SinaUser receiver = DmRpcUtil.getBareSinaUser(owneruid, true, userService);
		List<DirectMessage> dms = directMessageService.getDmsIncludeBatch(CollectionUtil.listToArr(list), owneruid,
				receiver);
		// Computed before toJson, because toJson looks up each message's other party in this map.
		Map<Long, Integer> unreadCounts = getUnreadCounts(dms, owneruid);
		String json = toJson(dms, owneruid, unreadCounts, cursor, isEncode);
		try {
			processResponse(request, response, json, false, false);
		} catch (IOException e) {
			ApiLogger.error("DirectMessageUserListServlet fail to write reponse : owneruid:" + owneruid, e);
		}
	}

	/**
	 * 转换成json. cursor+本次数量不小于总数时,next_cursor=0.
	 * 
	 * @param dms
	 * @param uid
	 * @param unreadCounts
	 * @param cursor
	 * @param isEncode
	 * @return
	 */
	public String toJson(List<DirectMessage> dms, long uid, Map<Long, Integer> unreadCounts, int cursor, int isEncode) {
		boolean encode = isEncode != 0;
		StringBuilder builder = new StringBuilder("{\"user_list\":[");
		if (dms != null && !dms.isEmpty()) {
			for (DirectMessage dm : dms) {
				dm.isSend = (dm.sender.id == uid);
				if (dm.sender == null) {
					continue;
				}
				// A missing recipient, or one with id 0, is filled with the owner's own record.
				if (dm.recipient == null || dm.recipient.id == 0) {
					dm.recipient = DmRpcUtil.getBareSinaUser(uid, false, userService);
				}
				if (dm.id < 3353690557382657L) {
					// 较早的私信需替换链接
					dm.text = DmTextUtil.dmReplaceSinaLink(dm.text);
				}
				// Large messages are cut to TEXT_MAX_LENGTH before encoding, so the limit applies
				// to the raw text.
				if (dm.isLargeDm) {
					dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);// 截取下
				}
				if (encode) {
					dm.text = CommonUtil.encode(dm.text);
				}
				long otheruid;
				// The contact shown is the other party: the recipient when the owner sent the
				// message, otherwise the sender; the same rule picks the unread-count key.
				if (dm.sender.id == uid) {
					builder.append("{\"user\":").append(dm.recipient.toJsonV4(false, encode)).append(",");
					otheruid = dm.recipient.id;
				} else {
					builder.append("{\"user\":").append(dm.sender.toJsonV4(false, encode)).append(",");
					otheruid = dm.sender.id;
				}
				int unreadCount = unreadCounts.get(otheruid);
				builder.append("\"direct_message\":").append(dm.toJsonV4(false));
				builder.append(",\"unread_count\":").append(unreadCount).append("},");
			}
		}
		if (builder.charAt(builder.length() - 1) == ',') {
			builder.setLength(builder.length() - 1);
		}
		// The total contact count drives next_cursor and is also written as totalNumber.
		int count = dmTotalCounterService.getContactCount(uid);
		int dmSize = dms != null ? dms.size() : 0;
		// With total 50: cursor 0 and 20 messages give next_cursor 20; cursor 40 and 10 messages
		// reach 50, so next_cursor is 0 to mark the end. previous_cursor always echoes the request
		// cursor.
		if (cursor + dmSize >= count) {
			builder.append("],\"next_cursor\":").append(0);
		} else {
			builder.append("],\"next_cursor\":").append(cursor + dmSize);
		}
		builder.append(",\"previous_cursor\":").append(cursor);
		builder.append(",\"totalNumber\":");
		builder.append(count).append("}");
		return builder.toString();
	}

	@Override
	public boolean isSupported(String type) {
		if (StringUtils.equals("GET", type)) {
			return true;
		}
		return false;
	}

	/**
	 * 获取私信 private dm 未读数量.
	 * 
	 * @param dms
	 * @param owneruid
	 * @return 联系人uid到未读数的映射
	 */
	private Map<Long, Integer> getUnreadCounts(List<DirectMessage> dms, long owneruid) {
		Map<Long, Integer> unreadHashCounter = null;
		long[] otheruids;
		// otheruids follows the order of dms and goes to the counter service in one call; an empty
		// or null list returns an empty map without calling it.
		if (dms != null && !dms.isEmpty()) {
			otheruids = new long[dms.size()];
			int start = 0;
			for (DirectMessage dm : dms) {
				Long otheruid = null;
				if (dm.sender.id == owneruid) {
					otheruid = dm.recipient.id;
				} else {
					otheruid = dm.sender.id;
				}
				otheruids[start++] = otheruid;
			}
			unreadHashCounter = dmUnreadHashCounterService.getUnreadWithCount(owneruid, otheruids);
		} else {
			unreadHashCounter = new HashMap<Long, Integer>();
		}
		return unreadHashCounter;
	}

}
