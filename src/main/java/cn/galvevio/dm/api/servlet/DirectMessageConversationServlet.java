package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.UuidHelper;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.constant.McqProcessType;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.processor.McqManager;
import cn.galvevio.dm.util.CollectionUtil;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.DmTextUtil;
import cn.galvevio.dm.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 获取当前用户与指定用户之间的私信对话
 */
public class DirectMessageConversationServlet extends AbstractDMServlet {

	private static final long serialVersionUID = 716878769822006429L;

	/**
	 * Uids whose decimal form is exactly 16 digits are sent to the cache path below.
	 */
	private static final int NODE_UID_LENGTH = 16;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
		long otheruid = this.getLongParam(request, true, null, "uid", 0L, null);
		ApiLogger.info("v4 conversation.json:\ttime=" + "\tuid=" + user.getUid() + "\totheruid=" + otheruid + "\tip="
				+ user.getIp() + "\tappid=" + user.getAppid());
		long sinceId = this.getLongParam(request, false, 0L, "since_id", -1L, null);
		long maxId = this.getLongParam(request, false, 0L, "max_id", -1L, null);
		int count = this.getIntParam(request, false, 50, "count", 0, 201);
		int page = this.getIntParam(request, false, 1, "page", 0, null);
		int isEncode = this.getIntParam(request, false, 0, "is_encoded", null, null);
		int filterByAuthor = this.getIntParam(request, false, 0, "filter_by_author", null, null);

		boolean callFromNode = String.valueOf(user.getUid()).length() == NODE_UID_LENGTH;
		boolean getWithNode = String.valueOf(otheruid).length() == NODE_UID_LENGTH;
		boolean fromIm = true;
		// With no appkey, fromIm stays true, so no unread notice goes to the IM queue. Otherwise
		// only this exact appkey counts as IM.
		if (user.getAppkey() != null) {
			fromIm = user.getAppkey().equals("209678993");
		}
		// A positive since_id is raised by one before ids are fetched. Zero and -1 pass through
		// unchanged.
		if (sinceId > 0) {
			sinceId = sinceId + 1;
		}
		// When filter returns false, it has already written an empty conversation. Nothing else
		// runs, including the unread reset.
		boolean continueProc = filter(user.getUid(), otheruid, filterByAuthor, isEncode, response);
		if (!continueProc) {
			return;
		}


		List<Long> list = null;
		int withCount = 0;
		long t1 = System.currentTimeMillis();
		// Whitelisted callers (when the switch is on) and 16-digit uids read the whole id list
		// from cache and page it in memory, with the cache size as the total. Everyone else uses
		// service paging and the separate counter.
		if (isWhite(user.getUid()) || callFromNode || getWithNode) {
			List<Long> temp = this.directMessageService.getDMWithIdsFromCache(user.getUid(), otheruid);
			list = CollectionUtil.fetchFromIds(temp, sinceId, maxId, page, count);
			withCount = temp.size();
			if (ApiLogger.isDebugEnabled()) {
				ApiLogger.debug("white user get conversation, cache_size=" + temp.size());
			}
		} else {
			list = this.directMessageService.getDMWithIds(user.getUid(), otheruid, sinceId, maxId, page, count);
			withCount = this.dmTotalCounterService.getWithCount(user.getUid(), otheruid);
		}

		long t2 = System.currentTimeMillis();
		SinaUser receiver = DmRpcUtil.getBareSinaUser(user.getUid(), true, userService);
		long t3 = System.currentTimeMillis();
		List<DirectMessage> dms = this.directMessageService.getDmsIncludeBatch(CollectionUtil.listToArr(list),
				user.getUid(), receiver);
		long t4 = System.currentTimeMillis();
		// Reading the conversation resets its unread count. The IM and wesync notifications go out
		// only when the reset succeeded.
		boolean success = this.dmUnreadHashCounterService.resetUnreadCount(user.getUid(), otheruid);
		
		long t5 = System.currentTimeMillis();
		if (success) {
			resetUnreadOperaMsgPush(user.getUid(), otheruid, fromIm);
		}
		long t6 = System.currentTimeMillis();
		// 日志记录
		String scribeLog = this.makeLog(request, user, dms, otheruid);
		LogUtil.scribeConvApi(scribeLog);
		DmApiUtil.loadUserInfo(dms, receiver, (byte) 1, userService);
		directMessageService.transferText2Card(user.getUid(), user.getAppkey(), dms);
		long t7 = System.currentTimeMillis();
		// 拼接json串,返回
		String json = this.toJson(dms, user.getUid(), otheruid, isEncode, withCount);
		// Above 500 ms in total, the six stage durations are logged in order.
		if (t7 - t1 > 500) {
			StringBuilder timeHolder = new StringBuilder();
			timeHolder.append("conversation.json process too slow").append(", total=").append(t7 - t1)
					.append("ms,detail cost is:").append(t2 - t1).append(",").append(t3 - t2).append(",")
					.append(t4 - t3).append(",").append(t5 - t4).append(",").append(t6 - t5).append(",")
					.append(t7 - t6);
			ApiLogger.warn(timeHolder);
		}
		try {
			this.processResponse(request, response, json, false, false);
		} catch (IOException e) {
			ApiLogger.error(
					"DirectMessageConversationServlet fail to print data : owneruid:" + user.getUid() + " otheruid:"
							+ otheruid, e);
		}
	}

	private boolean filter(long owneruid, long otheruid, int filterByAuthor, int isEncode, HttpServletResponse response) {
		if (!DmApiUtil.isFilterCloseFriend(filterByAuthor)) {
			return true;
		}
		boolean result = verifyService.isCloseFriend(owneruid, otheruid);
		if (result) {
			return result;
		}
		// Written straight to the writer rather than through processResponse, with an empty list
		// and total_number 0.
		String json = toJson(new ArrayList<DirectMessage>(), owneruid, otheruid, 0, 0);
		try {
			response.getWriter().println(json);
		} catch (IOException e) {
			ApiLogger.error(
					"DirectMessageConversationServlet fail to print data : owneruid:" + owneruid + " otheruid:"
							+ otheruid, e);
		}
		return false;
	}

	/**
	 * next_cursor and previous_cursor are always 0. total_number is the count passed in, not the
	 * number of messages written.
	 */
	public String toJson(List<DirectMessage> dms, long owneruid, long otheruid, int isEncode, int count) {
		StringBuilder builder = new StringBuilder("{\"direct_messages\":[");
		if (dms != null && !dms.isEmpty()) {
			Map<Long, DirectMessage> frozenDirectMessage = new HashMap<Long, DirectMessage>();
			for (DirectMessage dm : dms) {
				try {
					dm.isSend = (dm.sender.id == owneruid);
					// 失效用户发来的私信每个发送者只保留一条，并替换内容
					if (dm.sender.isInvalidUser() && !dm.isSend) {
						if (frozenDirectMessage.containsKey(dm.sender.id)) { // 已经存在
							continue;
						} else {
							frozenDirectMessage.put(dm.sender.id, dm);
							DmApiUtil.replaceInvalidUserDmContent(dm, userService);
						}
					}
					// Messages with ids below this fixed threshold get link replacement in their
					// text.
					if (dm.id < 3353690557382657L) {
						dm.text = DmTextUtil.dmReplaceSinaLink(dm.text);
					}
					// Truncation runs before encoding, so TEXT_MAX_LENGTH limits the text itself.
					if (dm.isLargeDm) {
						dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
					}
					if (isEncode != 0) {
						dm.text = CommonUtil.encode(dm.text);
					}
					dm.isSend = (dm.sender.id == owneruid);
					builder.append(dm.toJsonV4(false)).append(",");
				} catch (Exception e) {
					ApiLogger.warn("V4Conversation toJson error, dm.id=" + dm.id, e);
				}
			}
		}
		// Removes the trailing comma. With no messages, the last character is '[' and nothing is
		// trimmed.
		if (',' == builder.charAt(builder.length() - 1)) {
			builder.setLength(builder.length() - 1);
		}
		builder.append("],\"next_cursor\":").append(0);
		builder.append(",\"previous_cursor\":").append(0);
		builder.append(",\"total_number\":");
		builder.append(count).append("}");
		return builder.toString();
	}

	private String makeLog(HttpServletRequest request, AuthUser user, List<DirectMessage> dms, long otheruid) {
		StringBuilder sb = new StringBuilder();
		sb.append("uri=" + request.getRequestURI() + "\t" + "appkey=" + user.getAppkey()
				+ "\t" + "uid=" + user.getUid() + "\t" + "ip="
				+ user.getIp() + "\t");
		if (dms != null && !dms.isEmpty()) {
			for (DirectMessage dm : dms) {
				if (dm != null) {
					// Each entry is the id and the time derived from it, joined by ';' and
					// separated by commas.
					sb.append(dm.id).append(";").append(UuidHelper.getDateFromId(dm.id).getTime()).append(",");
				}
			}
		}
		int len = sb.length();
		// sb always holds the prefix here, so it is never empty.
		if (',' == sb.charAt(len - 1)) {
			sb.setLength(len - 1);
		}
		sb.append("\t" + "otheruid=" + otheruid);
		return sb.toString();
	}

	/**
	 * 开关,是否降级白名用户
	 */
	public boolean isWhite(long owneruid) {
		// True only when the switch is on and the user is whitelisted.
		if (McqManager.WHITE_NOT_PROCESS_COUNT.get() && dmWhiteListService.isInWhiteUidList(owneruid)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isSupported(String type) {
		if (StringUtils.equals("GET", type)) {
			return true;
		}
		return false;
	}

	/**
	 * Failures are only logged and never affect the response. If the IM queue write throws, the
	 * wesync push is skipped as well.
	 */
	private void resetUnreadOperaMsgPush(long owneruid, long otheruid, boolean fromIm) {
		try {

			// Non-IM callers get a queue message. The wesync push below goes out for every caller.
			if (!fromIm) {
				// 发送MQ到IM告诉端点对话了,标注所有未读为已读
				JsonBuilder json = new JsonBuilder();
				json.append("type", McqProcessType.INFORM_OF_UNREAD.value());
				json.append("owneruid", owneruid);
				json.append("otheruid", otheruid);
				String ret = json.flip().toString();
				webimMcqWriter.writeMsg(ret);
				ApiLogger.info("writeUnreadToIm,[" + ret + "]");
			}
			// 同步数据给wesync
			dmPushToMobileService.pushReadDmToWesync(owneruid, otheruid);
		} catch (Exception e) {
			ApiLogger.warn("DirectMessageConversationServlet resetUnreadOperaMsgPush error.", e);
		}
	}

}
