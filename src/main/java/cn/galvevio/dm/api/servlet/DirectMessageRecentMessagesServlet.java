/*
 * For each user listed in "uids", returns the latest direct message the caller exchanged with that
 * user, up to RECENT_MESSAGES_USERS users. process splits the list into legal positive uids and
 * illegal entries, then gets each conversation's last message id from directMessageService. It
 * loads those messages, drops any whose sender or recipient is missing, and attaches unread counts
 * and user info before rendering with toJson. The response is one JSON object keyed by uid:
 * resolved uids hold a direct_message and an unread_count, while illegal, empty or unresolved uids
 * map to an empty object.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DirectMessageRecentMessagesServlet extends AbstractDMServlet{

	private static final long serialVersionUID = -2949128687523529304L;

	@SuppressWarnings("boxing")
	@Override
	public void process(AuthUser user, HttpServletRequest request,
			HttpServletResponse response) {
		LogUtil.scribeApi("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" + user.getUid() + "\tip=" + IpConvert.getRealIpAddr(request));
		
		// The default is 0; any non-zero value makes toJson encode the message text.
		int isEncode = getIntParam(request,false,0,"is_encoded",null,null);
		String uids = request.getParameter("uids");
		SinaUser receiver = DmRpcUtil.getBareSinaUser(user.getUid(), true, userService);
		
		if (StringUtils.isBlank(uids)) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { "uids" });
		}
		String[] uidArr = uids.split(",");
		if (uidArr.length > DMApiConstants.RECENT_MESSAGES_USERS) {
			throw new DMException(ExcepFactor.E_INPUT_IDS_LIMIT);
		}
		//分离合法与非法的uid
		Set<String> illegalIds = new HashSet<String>();
		Set<Long> legalIds = new HashSet<Long>();
		// Both sets collapse duplicates, and an entry such as "abc" or "-3" is kept verbatim as a
		// key for an empty result.
		for (String uid : uidArr) {
			try {
				Long uidLong = Long.valueOf(uid);
				if (uidLong <= 0) {
					illegalIds.add(uid);
				} else {
					legalIds.add(uidLong);
				}
			} catch (NumberFormatException e) {
				illegalIds.add(uid);
			}
		}
		
		//获取最后私信的id
		long[] otheruids = new long[legalIds.size()];
		int j = 0 ;
		// The set gives no ordering, which is acceptable because the service answers with a map
		// keyed by uid.
		for (Long uid : legalIds) {
			otheruids[j] = uid ;
			j++ ;
		}
		
		//用户和最后发生私信id的映射
		Map<Long,Long> uidAndDmId = directMessageService.getRecentMessages(user.getUid(),otheruids);
		
		//根据事务id获取dm对象
		List<Long> uid = new ArrayList<Long>();
		List<Long> dmid = new ArrayList<Long>();
		Map<Long,DirectMessage> ret = new HashMap<Long,DirectMessage>();
		for (Map.Entry<Long, Long> item : uidAndDmId.entrySet()) {
			// A message id of 0 means there is no conversation, so that uid is reported with an
			// empty object.
			if (item.getValue() != 0) {
				uid.add(item.getKey());
				dmid.add(item.getValue());
			} else {
				illegalIds.add(String.valueOf(item.getKey()));
			}
		}
		
		// The loop below pairs dms.get(i) with uid.get(i), so it relies on the returned list
		// matching dmid in order and length.
		List<DirectMessage> dms = directMessageService.getDmsIncludeBatch(CollectionUtil.listToArr(dmid), user.getUid(), receiver);
		//保证返回结果与id的匹配
		List<DirectMessage> tmpDms = new ArrayList<DirectMessage>(dms.size()) ;
		for (int i=0; i<uid.size(); i++) {
			// A message whose sender or recipient was not resolved is treated like an illegal uid
			// instead of being rendered.
			if (dms.get(i).sender == null || dms.get(i).recipient == null) {
				illegalIds.add(String.valueOf(uid.get(i)));
			} else {
				tmpDms.add(dms.get(i));
				ret.put(uid.get(i), dms.get(i));
			}
		}
		dms = tmpDms ;
		// Counts are computed only for the kept messages, and they are keyed by the other party's
		// uid, which matches the keys of ret.
		Map<Long, Integer> unreadCounts = getUnreadCounts(dms, user.getUid());
		//用户信息
		DmApiUtil.loadUserInfo(dms, receiver, (byte) 2, userService);
		
		long uuid = user.getUid();
		String json = "";
		
		json = toJson(ret, uuid, illegalIds, unreadCounts, isEncode);
		
		try {
			processResponse(request,response,json,false,false);
		} catch (IOException e) {
			ApiLogger.error("DirectMessageRecentMessagesServlet fail to write reponse : owneruid:" + user.getUid(),e);
		}
		
	}
	
	private Map<Long, Integer> getUnreadCounts(List<DirectMessage> dms, long owneruid) {
		// When no message survived, ret is empty too, so toJson never looks up this map.
		if (dms == null || dms.isEmpty()) {
			return new HashMap<Long, Integer>();
		}
		long[] otheruids = new long[dms.size()];
		int start = 0;
		for (DirectMessage dm : dms) {
			Long otheruid = null;
			// The other party is whichever side is not the owner. For example, with owner 10,
			// sender 10 and recipient 20, the result is 20.
			if (dm.sender.id == owneruid) {
				otheruid = dm.recipient.id;
			} else {
				otheruid = dm.sender.id;
			}
			otheruids[start++] = otheruid; 
		}
		return dmUnreadHashCounterService.
			getUnreadWithCount(owneruid, otheruids);
	}
	
	private String toJson(Map<Long,DirectMessage> uidAndDmIds, long owneruid, Set<String> illegalIds, 
			Map<Long, Integer> unreadCounts, int isEncode) {
		boolean encode = isEncode != 0;
		JsonBuilder json = new JsonBuilder();
		if (!uidAndDmIds.isEmpty()) {
			for (Map.Entry<Long, DirectMessage> item : uidAndDmIds.entrySet()) {
				JsonBuilder tempBuilder = new JsonBuilder(); 
				// isSend is set here because both the invalid-user check and toJsonV4 depend on
				// it.
				item.getValue().isSend = item.getValue().sender.id == owneruid;
				//铁壳用户的私信,替换成为私信已被删除
				if (item.getValue().sender.isInvalidUser() && !item.getValue().isSend) {
					DmApiUtil.replaceInvalidUserDmContent(item.getValue(), userService);
				}
				// Truncation happens before encoding, so large messages are cut to TEXT_MAX_LENGTH
				// of their own text.
				if (item.getValue().isLargeDm) {
					item.getValue().text = DmTextUtil.subString(item.getValue().text, DMApiConstants.TEXT_MAX_LENGTH);
				}
				if (encode) {
					item.getValue().text = CommonUtil.encode(item.getValue().text);
				}
				tempBuilder.append("direct_message", 
						new JsonBuilder(item.getValue().toJsonV4(false), true));
				// This unboxes directly, so it needs getUnreadWithCount to return an entry for
				// every rendered uid.
				tempBuilder.append("unread_count", unreadCounts.get(item.getKey()).intValue());
				json.append(String.valueOf(item.getKey()), tempBuilder.flip());
			}
		}
		// Illegal and unresolved ids are appended after the resolved ones, each as an empty
		// object.
		Iterator<String> it = illegalIds.iterator();
		int j = 0 ;
		while (it.hasNext()) {
			String element = it.next(); 
			JsonBuilder tempBuilder = new JsonBuilder(); 
			json.append(element, tempBuilder.flip());
			j++ ;
		}
		return json.flip().toString();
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
