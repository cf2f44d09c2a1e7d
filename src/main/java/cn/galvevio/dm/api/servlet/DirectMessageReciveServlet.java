/*
 * Serves one page of the inbox for the caller, or for a page node the caller owns or manages.
 * process reads the paging and time-window parameters and narrows since_id and max_id using ids
 * derived from the from and end times. It then fetches message ids and messages from
 * directMessageService, loads user info, filters blocked users and converts text to cards. toJson
 * renders the list and appends the inbox total from dmTotalCounterService.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.UuidHelper;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.constant.DMApiConstants;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.util.CollectionUtil;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.dm.util.DmApiUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.DmTextUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * v4版 dm/inbox
 */
public class DirectMessageReciveServlet extends AbstractDMServlet {

	private static final long	serialVersionUID	= -646296926346759097L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
		LogUtil.scribeApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid="
				+ user.getUid() + "\tip=" + IpConvert.getRealIpAddr(request));
		long sinceId = getLongParam(request, false, 0L, "since_id", -1L, null);
		long maxId = getLongParam(request, false, 0L, "max_id", -1L, null);
		int count = getIntParam(request, false, 20, "count", 0, 201);
		int page = getIntParam(request, false, 1, "page", 0, null);
		int isEncode = getIntParam(request, false, 0, "is_encoded", null, null);
		long from = getLongParam(request, false, 0L, "from", -1L, null);
		long end = getLongParam(request, false, 0L, "end", -1L, null);
		// from is in seconds and is scaled to milliseconds. The id for that date replaces since_id
		// only when it is larger, so the window starts at the later of the two bounds.
		if (from != 0) {
			from *= 1000;
			long dayId = UuidHelper.getIdByDate(getDate(from));
			sinceId = sinceId > dayId ? sinceId : dayId;
		}
		// end caps max_id at the smaller of the two. When max_id is 0, meaning unset, the
		// end-derived id is used alone.
		if (end != 0) {
			end *= 1000;
			long dayId = UuidHelper.getIdByDate(getDate(end));
			if (maxId != 0) {
				maxId = maxId > dayId ? dayId : maxId;
			} else {
				maxId = dayId;
			}
		}
		long receiverUid = user.getUid();
		long nodeId = getLongParam(request, false, 0L, "node_id", 0L, null);
		boolean nodeIdSend = false;
		// Any failure here, whether from the ownership check or an exception in userCheckService,
		// becomes E_PARAM_ERROR; on success the inbox owner switches to the node.
		if (nodeId != 0) {
        	try {
        		nodeIdSend = userCheckService.isManagerOfPages(user.getUid(), nodeId) 
        				|| userCheckService.isOwnerofPages(user.getUid(), nodeId);
        		if (!nodeIdSend) {
        			throw new DMException(ExcepFactor.E_PARAM_ERROR);
        		}
        		receiverUid = nodeId;
        	} catch (Exception e) {
        		throw new DMException(ExcepFactor.E_PARAM_ERROR);
        	}
        }
		// A positive since_id is bumped by one before the lookup, so since_id 100 reaches the
		// service as 101.
		if (sinceId > 0) {
			sinceId += 1;
		}
		List<Long> list = directMessageService.getDMIds(receiverUid, sinceId, maxId, page, count, true);
		SinaUser receiver = DmRpcUtil.getBareSinaUser(receiverUid, true, userService);
		List<DirectMessage> dms = directMessageService.getDmsIncludeBatch(CollectionUtil.listToArr(list),
				receiverUid, receiver);
		DmApiUtil.loadUserInfo(dms, receiver, (byte) 2, userService);
		//去掉黑名单及通行证的用户
		dms = filterBlockPluginUserDirectMessages(user.getUid(), dms);
		// Card conversion uses the caller's uid and appkey even when the inbox belongs to a node.
		directMessageService.transferText2Card(user.getUid(), user.getAppkey(), dms);
		String json = toJson(dms, receiverUid, isEncode);
		try {
			processResponse(request,response,json,false,false);
		} catch (Exception e) {
			ApiLogger.error("DirectMessageReciveServlet fail to write reponse : owneruid:" + user.getUid(),e);
		}
	}

	/**
	 * 
	 * @return json string.
	 */
	public String toJson(List<DirectMessage> dms, long uid, int isEncode) {
		StringBuilder builder = new StringBuilder();
		builder.append("{\"direct_messages\":[");
		if (dms != null && !dms.isEmpty()) {
			for (DirectMessage dm : dms) {
				try {
					// Messages from invalid users that the owner did not send are skipped entirely
					// here, rather than having their content replaced.
					dm.isSend = dm.sender.id == uid;
					if (dm.sender.isInvalidUser() && !dm.isSend) {
						continue;
					}
					// Link replacement is applied only to messages whose id is below this fixed
					// threshold.
					if (dm.id < 3353690557382657L) {
						dm.text = DmTextUtil.dmReplaceSinaLink(dm.text);
					}
					if (dm.isLargeDm) {
						dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
					}
					if (isEncode != 0) {
						dm.text = CommonUtil.encode(dm.text);
					}
					dm.isSend = dm.sender.id == uid;
					builder.append(dm.toJsonV4(false)).append(",");
				} catch (Exception e) {
					ApiLogger.warn("V4Recive toJson error, dm.id=" + dm.id, e);
				}
			}
		}
		// This strips the trailing comma from the last message. If nothing was appended, the last
		// character is '[' and nothing is removed.
		if (builder.charAt(builder.length() - 1) == ',') {
			builder.setLength(builder.length() - 1);
		}
		builder.append("],\"total_number\":");
		// The total comes from the owner's inbox counter and is independent of paging and of the
		// messages filtered out above.
		int count = dmTotalCounterService.getInCount(uid);
		builder.append(count).append("}");
		return builder.toString();
	}

	/**
	 * time must already be in milliseconds; callers multiply the request seconds by 1000.
	 */
	private Date getDate(long time) {
		try {
			Date ret = new Date(time);
			return ret;
		} catch (Exception e) {
			throw new DMException(ExcepFactor.E_PARAM_ERROR);
		}
	}

	@Override
	public boolean isSupported(String type) {
		// Only GET is accepted by this endpoint.
		if (StringUtils.equals("GET", type)) {
			return true;
		} else {
			return false;
		}
	}
}
