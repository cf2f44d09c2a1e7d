/*
 * Accepts a POST of comma-separated phone numbers, matches them through userContactService and
 * replies with a JSON array of {mobile, user} entries. It first returns [] when the throttle
 * switch and the per-user call limit both fire. It then checks the appkey allow list and the
 * per-uid and per-IP call counters. Contacts returned without a profile are filled in by one batch
 * lookup, and those still missing are dropped before follow info is added.
 */
package cn.galvevio.user.contact.servlet;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.api.DirectMessageExcepFactor;
import cn.galvevio.dm.api.ExcepFactor;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.util.CollectionUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.user.contact.model.UserContact;
import cn.galvevio.user.contact.util.ContactSwitchController;
import cn.galvevio.user.contact.util.UserContactCommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class UserContactUploadServlet extends AbstractUserContactServlet {

	private static final long serialVersionUID = -6397178132807128020L;

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse resp) {
		ApiLogger.info("uri=" + request.getRequestURI() + "\tappkey=" + user.getAppkey() + "\tuid=" + user.getUid() + "\tip="
				+ user.getIp() + "\trealIp=" + IpConvert.getRealIpAddr(request));
		List<String> tels = getTels(request);
		// Any non-zero value turns on the encoded form of the user objects; 0 or an absent
		// parameter leaves it off.
		int isEncode = this.getIntParam(request, false, 0, "is_encoded", null, null);
		boolean encode = isEncode != 0;
		
		// 限流
		if (ContactSwitchController.CONTACT_ANDROID_KEY_LIMIT.get() && UserContactCommonUtil.callLimit(user)) {
			try {
				resp.getWriter().println("[]");
				return;
			} catch (IOException e1) {
				ApiLogger.error("UserContactUploadServlet degrade fail to write reponse, : owneruid:" + user.getUid(), e1);
			}
		}
		// Order matters here: the appkey check fails before any counter is touched, and the IP
		// counter is reached only once the uid counter has passed.
		validLimit(user, request);

		List<UserContact> list = userContactService.uploadUserContact(user, tels);

		try {
			List<Long> needLoadUids = new ArrayList<>();
			
			// Only contacts without a user need a lookup, so profiles that are already present
			// cost no extra call.
			for(UserContact userContact : list){
				if(userContact.getUser() == null){
					needLoadUids.add(userContact.getWeiboUid());
				}
			}
			Map<Long, SinaUser> map = DmRpcUtil.getBareSinaUsers(CollectionUtil.listToArr(needLoadUids), false, userService);
			
			List<UserContact> result = new ArrayList<>();
			for(UserContact userContact : list){
				if(userContact.getUser() == null){
					SinaUser sinaUser = map.get(userContact.getWeiboUid());
					// Contacts whose uid returns no profile are left out of the reply.
					if(sinaUser != null){
						userContact.setUser(sinaUser);
						result.add(userContact);
					}
				} else {
					result.add(userContact);
				}
			}
			
			userContactService.loadFollowInfo(result, user.getUid());
			String json = toJson(result, encode);
			resp.getWriter().println(json);
		} catch (IOException e) {
			ApiLogger.error("UserContactUploadServlet fail to write reponse : owneruid:" + user.getUid(), e);
		}
	}

	/**
	 * Splits on commas, rejects more than 2000 pieces, and removes duplicates through a HashSet,
	 * so "a,b,a" becomes two numbers in no fixed order. split drops trailing empty pieces, but an
	 * inner empty piece, as in "a,,b", stays as an empty string.
	 */
	private List<String> getTels(HttpServletRequest request) {
		String tels = request.getParameter("numbers");
		if (StringUtils.isBlank(tels)) {
			throw new DMException(ExcepFactor.E_PARAM_MISS_ERROR, new Object[] { "numbers" });
		}

		String[] arr = tels.split(",");
		if (arr.length > 2000) {
			throw new DMException(DirectMessageExcepFactor.PARAM_NOT_MORE_THAN, new Object[] { "numbers",
					2000 });
		}

		Set<String> set = new HashSet<>();
		for (String tel : arr) {
			set.add(tel);
		}

		return new ArrayList<>(set);
	}

	private String toJson(List<UserContact> list, boolean encode) {
		// The early return is needed because the trailing-comma trim below would otherwise cut off
		// the opening bracket.
		if (list == null || list.isEmpty()) {
			return "[]";
		}

		StringBuilder sb = new StringBuilder("[");
		for (UserContact userContact : list) {
			JsonBuilder jsonBuilder = new JsonBuilder();
			jsonBuilder.append("mobile", userContact.getTel());
			jsonBuilder.append("user", userContact.getUser().toJsonObjV4(encode));
			jsonBuilder.flip();
			sb.append(jsonBuilder.toString()).append(",");
		}
		// Removes the comma left after the last element.
		sb.setLength(sb.length() - 1);
		sb.append("]");
		return sb.toString();
	}

	private boolean validLimit(AuthUser user, HttpServletRequest request) {
		// 先去限制白名单
		if (!contactLimitService.isInSourceList(user.getAppkey())) {
			throw new DMException(ExcepFactor.E_APP_API_LIMIT);
		}

		// 校验 uid 和 ip 的调用次数
		if (!contactLimitService.incrUidCallCount(user.getUid())) {
			throw new DMException(ExcepFactor.E_API_OUTOFLIMIT);
		}

		if (!contactLimitService.incrIpCallCount(IpConvert.getRealIpAddr(request))) {
			throw new DMException(ExcepFactor.E_API_OUTOFLIMIT);
		}
		return true;
	}
	
	@Override
	public boolean isSupported(String type) {
		if (StringUtils.equals("POST", type)) {
			return true;
		}
		
		return false;
	}

}
