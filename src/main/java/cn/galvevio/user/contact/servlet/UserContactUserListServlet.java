/*
 * Answers a GET with one page of the caller's contacts. count (1 to 200, default 50) and cursor (0
 * or more, default 0) select the page from userContactService. Each contact's profile is loaded in
 * one batch, contacts without a profile are dropped, and follow info is added. The reply holds
 * user_list, next_cursor, previous_cursor and totalNumber; when the throttle switch and the call
 * limit both fire, the reply is just [].
 */
package cn.galvevio.user.contact.servlet;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.user.contact.model.UserContact;
import cn.galvevio.user.contact.model.UserContactInfo;
import cn.galvevio.user.contact.util.ContactSwitchController;
import cn.galvevio.user.contact.util.UserContactCommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 通讯录好友列表
 *
 */
public class UserContactUserListServlet extends AbstractUserContactServlet {

	private static final long serialVersionUID = -6397178132807128020L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse resp) {
		// The exclusive bounds 0 and 201 allow counts from 1 to 200.
		int count = this.getIntParam(request, false, 50, "count", 0, 201);
		// The lower bound -1 is exclusive, so the cursor must be 0 or more.
		int cursor = this.getIntParam(request, false, 0, "cursor", -1, null);
		int isEncode = this.getIntParam(request, false, 0, "is_encoded", null, null);
		boolean encode = isEncode != 0;

		if (!ContactSwitchController.CONTACT_ANDROID_KEY_LIMIT.get() || !UserContactCommonUtil.callLimit(user)) {
			// 不限流
		} else {
			try {
				resp.getWriter().println("[]");
				return;
			} catch (IOException e1) {
				ApiLogger.error("UserContactUserListServlet degrade fail to write reponse, : owneruid:" + user.getUid(), e1);
			}
		}

		UserContactInfo userContactInfo = this.userContactService.getUserContactInfo(user.getUid());
		List<UserContact> list = this.userContactService.getUserContacts(user.getUid(), cursor, count);
		
		long[] uids = new long[list.size()];
		for(int i=0;i<list.size();i++){
			uids[i] = list.get(i).getWeiboUid();
		}
		
		Map<Long, SinaUser> map = DmRpcUtil.getBareSinaUsers(uids, false, this.userService);
		List<UserContact> result = new ArrayList<>();
		for(UserContact userContact : list){
			SinaUser sinaUser = map.get(userContact.getWeiboUid());
			if(sinaUser == null){
				continue;
			}
			userContact.setUser(sinaUser);
			result.add(userContact);
		}

		this.userContactService.loadFollowInfo(result, user.getUid());
		try {
			// When a summary exists, its stored uid count is used as the total; otherwise the
			// total is only the size of this page.
			int totalNumber = (userContactInfo != null) ? userContactInfo.getUidCount() : list.size();
			
			// list.size() is passed rather than result.size(), so contacts dropped for a missing
			// profile still advance the cursor.
			String json = toJson(result, cursor, list.size(), totalNumber, encode);
			resp.getWriter().println(json);
		} catch (IOException e) {
			ApiLogger.error("UserContactUserListServlet fail to write reponse : owneruid:" + user.getUid(), e);
		}
	}

	private String toJson(List<UserContact> list, int cursor, int fetchedCount, int totalNumber, boolean encode) {
		JsonBuilder jb = new JsonBuilder();
		List<JsonBuilder> jsonList = new ArrayList<>();
		if (list != null && !list.isEmpty()) {
			for (UserContact userContact : list) {
				JsonBuilder jsonBuilder = new JsonBuilder();
				jsonBuilder.append("mobile", userContact.getTel());
				jsonBuilder.append("user", userContact.getUser().toJsonObjV4(encode));
				jsonBuilder.flip();
				jsonList.add(jsonBuilder);
			}
		}
		jb.appendJsonArr("user_list", jsonList);

		// A next_cursor of 0 marks the last page. With cursor 100, 20 fetched and a total of 120,
		// 120 >= 120 gives 0; with cursor 0, 50 fetched and a total of 120, it gives 50.
		if (cursor + fetchedCount >= totalNumber) {
			jb.append("next_cursor", 0);
		} else {
			jb.append("next_cursor", cursor + fetchedCount);
		}
		jb.append("previous_cursor", cursor);
		jb.append("totalNumber", totalNumber);
		jb.flip();
		return jb.toString();
	}
	
	@Override
	public boolean isSupported(String type) {
		if (StringUtils.equals("GET", type)) {
			return true;
		}
		
		return false;
	}

}
