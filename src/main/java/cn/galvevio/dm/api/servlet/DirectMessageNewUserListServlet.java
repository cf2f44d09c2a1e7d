package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.api.commons.util.SystemTimer;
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
import cn.galvevio.dm.util.SwitchController;
import cn.galvevio.remind.service.RemindServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class DirectMessageNewUserListServlet extends AbstractDMServlet {

	private static final long serialVersionUID = 5612080876222004607L;
	
	
	@Override
	public boolean isSupported(String type) {
		if (StringUtils.equals("GET", type))
			return true;
		return false;
	}

	@Override
	public void process(AuthUser user, HttpServletRequest request,
			HttpServletResponse response) {
		
		LogUtil.scribeApi("uri=" + request.getRequestURI() + "\t" + "appkey="
				+ user.getAppkey() + "\t" + "uid=" + user.getUid() + "\t"
				+ "ip=" + IpConvert.getRealIpAddr(request));

		int count = getIntParam(request, false, 20, "count", 0, 501);
		int cursor = getIntParam(request, false, 0, "cursor", -1, null);
		int isEncode = getIntParam(request, false, 0, "is_encoded", null, null);
		int refresh_user = getIntParam(request, false, 0, "refresh_user_count", null, null);
		int filterByAuthor = getIntParam(request, false, 0, "filter_by_author", null, null);
		long nodeId = getLongParam(request, false, 0L, "node_id", 0L, null);
		boolean nodeIdSend = false;
		long uidPub = user.getUid();

		if (nodeId != 0) {
			try {
				nodeIdSend = (userCheckService.isManagerOfPages(user.getUid(), nodeId))
						     || (userCheckService.isOwnerofPages(user.getUid(), nodeId));
				if (!nodeIdSend) {
					throw new DMException(ExcepFactor.E_PARAM_ERROR);
				}
				uidPub = nodeId;
			} catch (Exception e) {
				throw new DMException(ExcepFactor.E_PARAM_ERROR);
			}
		}
		
		List<Long> list = null;
		int contactCount = 0;
		
		if (DmApiUtil.isFilterCloseFriend(filterByAuthor)) {
			List<Long> result = getCloseFriendIds(user.getUid());
			list = new ArrayList<Long>();
			int max = cursor + count > result.size() ? result.size() : cursor
					+ count;
			for (int i = cursor; i < max; i++) {
				list.add(result.get(i));
			}
			contactCount = result.size();
		} else {
			list = directMessageService.getDMContact(user.getUid(), cursor, count);
			contactCount = dmTotalCounterService.getContactCount(user.getUid());
		}
		SinaUser receiver = DmRpcUtil.getBareSinaUser(user.getUid(), true,userService);
		List<DirectMessage> dms = directMessageService.getDmsIncludeBatch(CollectionUtil.listToArr(list),
				user.getUid(), receiver);
		Map<Long, Integer> unreadCounts = getUnreadCounts(dms, user.getUid());

		DmApiUtil.loadLastedUserInfo(dms, receiver, (byte) 2,userService);
		refreshUserCount(refresh_user, user.getUid(), dms);
		directMessageService.transferText2Card(user.getUid(), user.getAppkey(), dms);

		long[] otheruids = getOtherUids(dms, user.getUid());
		dms = refreshRemark(dms, user.getUid(), otheruids);
		dms = refreshRelation(dms, user.getUid(), otheruids);
		Map<Long, Date> blockInfo = getBlockInfo(dms, user.getUid(), otheruids);

		List<DirectMessage> pubdm = getFirstPubdm(user, uidPub);
		long pubUnread = getPubdmUnreadCount(user);
		int index = getPubdmPosition(dms, pubdm, user, uidPub);
		String json = toJson(dms, pubdm, user.getUid(), unreadCounts, cursor, 
				isEncode, contactCount, index, blockInfo, pubUnread);

		try {
			processResponse(request, response, json, false, false);
		} catch (IOException e) {
			ApiLogger.error(
					"DirectMessageUserListServlet fail to write reponse : owneruid:"
							+ user.getUid(), e);
		}
	}
	private List<Long> getCloseFriendIds(long uid) {
		HashSet<Long> closeFriends = new HashSet<Long>(verifyService.getCloseFriends(uid));
		List<long[]> uidAndIds = directMessageService.getUidAndDmContact(uid, 0, 500);
		List<Long> result = new ArrayList<Long>();
		for (long[] arr : uidAndIds) {
			if (closeFriends.contains(arr[0])) {
				result.add(arr[1]);
			}
		}
		return result;
	}
	
	private Map<Long, Integer> getUnreadCounts(List<DirectMessage> dms,long owneruid){
		if(dms==null || dms.isEmpty()){
			return new HashMap<Long, Integer>();
		}
		
		long[] otheruids = new long[dms.size()];
		int start = 0;
		for (DirectMessage dm : dms) {
			Long otheruid = null;
			if(dm.sender.id==owneruid){
				otheruid = dm.recipient.id;
			}else{
				otheruid = dm.sender.id;
			}
			otheruids[start++] = otheruid;
		}
		
		return dmUnreadHashCounterService.getUnreadWithCount(owneruid, otheruids);
	}

	private void refreshUserCount(int refreshUser, long owneruid, List<DirectMessage> dms) {
		if (refreshUser != 1) {
			return;
		}
		if ((dms == null) || (dms.isEmpty())) {
			return;
		}
		// 如果更新用户计数的开关是关闭的话，就不再进行更新
		if (!SwitchController.REFRESH_USER_COUNTER.get()) {
			return;
		}
		List<SinaUser> users = new ArrayList<SinaUser>();
		for (DirectMessage dm : dms) {
			if ((dm.recipient == null) || (dm.recipient.id == 0L)) {
				dm.recipient = DmRpcUtil.getBareSinaUser(owneruid, true,userService);
			}
			if (dm.getSendId() == owneruid) {
				users.add(dm.recipient);
			} else {
				users.add(dm.sender);
			}
		}
		weiboCounterService.updateSinaUserCounter(users);
	}

	public String toJson(List<DirectMessage> dms, List<DirectMessage> pubdm, long uid, Map<Long, Integer> unreadCounts,
			int cursor,int isEncode, int contactCount, int pubdmPos,Map<Long, Date> blockInfo, long pubUnread) {
		boolean encode = isEncode != 0;
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonBuilder = new JSONObject();
		if (dms != null && !dms.isEmpty()) {
			long start = SystemTimer.currentTimeMillis();
			Map<Long, DirectMessage> frozenDms = new HashMap<Long, DirectMessage>();
			long senderUid = 0L;
			int num = 0;
			for (DirectMessage dm : dms) {
				// 如果有未关注人私信且插入位置等于当前位置，则插入
				if (num == pubdmPos) {
					jsonArray.add(appendPubDmUserJson(pubdm, pubUnread));
					num++;
				}
				if (dm.sender.id == uid) {
					dm.isSend = true;
				} else {
					dm.isSend = false;
				}
				if (dm.sender.isInvalidUser() && !dm.isSend) {
					senderUid = dm.sender.id;
					frozenDms.put(dm.sender.id, dm);
					DmApiUtil.replaceInvalidUserDmContent(dm,userService);
				}
				if (DmApiUtil.containsRobots(dm.sender.id, dm.recipient.id)) {
					continue;
				}
				if (dm.id < 3353690557382657L) {
					// 将新浪的域名替后后以文本结构输出
					dm.text = DmTextUtil.dmReplaceSinaLink(dm.text);
				}
				if (dm.isLargeDm) {
					dm.text = DmTextUtil.subString(dm.text, DMApiConstants.TEXT_MAX_LENGTH);
				}
				if (encode) {
					dm.text = CommonUtil.encode(dm.text);
				}
				long otheruid;
				JSONObject userInfo;
				if (dm.sender.id == uid) {
					otheruid = dm.recipient.id;
					userInfo = appendUserJson(dm.recipient, encode, blockInfo.get(otheruid));
				} else if ("1".equals(String.valueOf(dm.sysType))) {
					otheruid = senderUid;
					userInfo = appendUserJson(DmRpcUtil.getSinaUser(senderUid, true,userService), encode, blockInfo.get(otheruid));
				} else {
					otheruid = dm.sender.id;
					userInfo = appendUserJson(dm.sender, encode, blockInfo.get(otheruid));
				}
				Integer unreadCount = unreadCounts.get(otheruid);
				unreadCount = unreadCount!=null?unreadCount:0;
				userInfo.put("direct_message", dm.toJsonV4(false));
				userInfo.put("unread_count", unreadCount);
				userInfo.put("last_at", ApiUtil.formatDate(dm.created_at, ""));
				
				jsonArray.add(userInfo.toString());
				num++;
			}
			// 未关注人私信比所有会话都旧时，追加到末尾
			if (pubdmPos == dms.size()) {
				jsonArray.add(appendPubDmUserJson(pubdm, pubUnread));
			}
			long end = SystemTimer.currentTimeMillis();
			ApiLogger.info("v4 user_list.json making json string costs: "
					+ (end - start) + "uid: " + uid);
		}

		int dmSize = dms != null ? dms.size() : 0;
		if ((cursor + dmSize) >= contactCount) {
			jsonBuilder.put("next_cursor", 0);
		} else {
			jsonBuilder.put("next_cursor", cursor + dmSize);
		}
		jsonBuilder.put("user_list", jsonArray);
		jsonBuilder.put("previous_cursor", cursor);
		jsonBuilder.put("totalNumber", contactCount);
		ApiLogger.info("JSONObject result:" + jsonBuilder.toString());

		return jsonBuilder.toString();
	}

	private JSONObject appendUserJson(SinaUser user, boolean encode, Date blockDate) {
		JSONObject userBase = JSONObject.fromObject(user.toJsonV4(false, true, encode));
		boolean is_blocked = null != blockDate;
		userBase.put("is_blocked", is_blocked);
		JSONObject userFinal = new JSONObject();
		userFinal.put("user", userBase);
		return userFinal;
	}

	private String getPubdmUserInformation() {
		JsonBuilder jb = new JsonBuilder();
		jb.append("id", "0000000001");
		jb.append("idstr", "0000000001");
		jb.append("screen_name", "未关注人私信");
		jb.append("name", "未关注人私信");
		jb.append("profile_image_url","http://ww4.sinaimg.cn/square/976cfd4fgw1dxk997o58kj.jpg");
		jb.append("type", "2");
		return jb.flip().toString();
	}
	
	private String appendPubDmUserJson(List<DirectMessage> pubdm, long pubUnread) {
		JSONObject pubJson = new JSONObject();
		pubJson.put("user", getPubdmUserInformation());
		pubJson.put("direct_message", pubdm.get(0).toJsonV4(false));
		pubJson.put("unread_count", pubUnread);
		pubJson.put("last_at", ApiUtil.formatDate(pubdm.get(0).created_at, ""));
		return pubJson.toString();
	}

	private Map<Long, Date> getBlockInfo(List<DirectMessage> dms, long fromuid, long[] otheruids) {
		Map<Long, Date> ret = dmBlockService.checkBlockList(fromuid, otheruids);
		return ret;
	}

	private List<DirectMessage> getFirstPubdm(AuthUser user, long uidPub){
		List<Long> pubDmid = directMessageNewService.getDMIds(uidPub, 0L, 0L, 1, 1);
		SinaUser receiverPub = DmRpcUtil.getBareSinaUser(uidPub, true,userService);
		List<DirectMessage> pubdm = directMessageNewService.getDmsIncludeBatch(CollectionUtil.listToArr(pubDmid),
				uidPub, receiverPub);
		DmApiUtil.loadUserInfo(pubdm, receiverPub, (byte) 2, userService);
		pubdm = filterBlockPluginUserDirectMessages(user.getUid(), pubdm);
		directMessageService.transferText2Card(user.getUid(), user.getAppkey(), pubdm);
	    return pubdm;
	}

	private int getPubdmPosition(List<DirectMessage> dms, List<DirectMessage> pubdm, AuthUser user, long uidPub){
		if (pubdm.size() != 1) {
			ApiLogger.info("[new user_list interface] pubdm is abnormal\t" + pubdm.size() + "\tuid\t" + user.getUid() + "\tuidPub\t" + uidPub);
			return -1;
		}
		// 读取第一条未关注人私信的id
		int index = -1;
		int i = 0;
		long pubdmId = pubdm.get(0).id;
		for (DirectMessage dm : dms) {
			if (dm.id <= pubdmId) {
				index = i;
				break;
			}
			i++;
		}
		if (i == dms.size()) {
			index = i;
		}
		return index;
	}
	
	private long getPubdmUnreadCount(AuthUser user) {
		Map<String, Long> ret = new HashMap<String, Long>();
		if ((Boolean) SwitchController.REMIND_COUNT_RPC_SERVICE_ON.getValue()) {
			try {
				ret = remindCountRPCService.getUserUnreadCounts(user.getUid());
			} catch (Exception e1) {
				ApiLogger.error("DirectMessageNewUserListServlet get pub unread count error" + e1);
			}
		} else {
			try {
				ret = remindServiceV5.getUserUnreadCounts(user.getUid());
			} catch (RemindServiceException e1) {
				ApiLogger.error("DirectMessageNewUserListServlet get pub unread count error" + e1);
			}
		}
		Long unreadCount = ret.get("msgbox");// 未关注人私信统一存在key为msgbox的value中
		long unread = unreadCount == null ? 0 : unreadCount;
		return unread;
	}
	
	private long[] getOtherUids(List<DirectMessage> dms, long fromuid) {
		long[] otheruids = new long[dms.size()];
		for (int i = 0; i < dms.size(); i++) {
			if (dms.get(i).sender.id == fromuid) {
				otheruids[i] = dms.get(i).recipient.id;
			} else {
				otheruids[i] = dms.get(i).sender.id;
			}
		}
		return otheruids;
	}

	private List<DirectMessage> refreshRemark(List<DirectMessage> dms, long fromuid, long[] otheruids) {
		try {
			Map<Long, String> remarks = friendService.getRemarks(fromuid, otheruids);
			if (null != remarks) {
				for (DirectMessage dm : dms) {
					if (dm.sender.id == fromuid) {
						dm.recipient.remark = remarks.get(dm.recipient.id);
					} else {
						dm.sender.remark = remarks.get(dm.sender.id);
					}
				}
			}
			return dms;
		} catch (Exception e) {
			ApiLogger.error("[refreshRemark] error\t" + e);
		}
		return dms;
	}

	private List<DirectMessage> refreshRelation(List<DirectMessage> dms, long fromuid, long[] otheruids) {
		if ((null == otheruids) || (otheruids.length == 0)) {
			return dms;
		}
		Set<Long> toUids = new HashSet<Long>();
		for (long otheruid : otheruids) {
			toUids.add(otheruid);
		}
		try {
			Set<Long> following = friendService.checkFriends(fromuid, toUids);
			Set<Long> follow_me = friendService.checkFollowerBatch(fromuid, otheruids);
			for (DirectMessage dm : dms) {
				if (fromuid == dm.sender.id) {
					if (following.contains(dm.recipient.id))
						dm.recipient.following = true;
					if (follow_me.contains(dm.recipient.id))
						dm.recipient.follow_me = true;
				} else {
					if (following.contains(dm.sender.id))
						dm.sender.following = true;
					if (follow_me.contains(dm.sender.id))
						dm.sender.follow_me = true;
				}
			}
			return dms;
		} catch (Exception e) {
			ApiLogger.error("[refreshRelation] error\t" + e);
			return dms;
		}
	}
	

}
