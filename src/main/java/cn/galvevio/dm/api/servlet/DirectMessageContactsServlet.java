/*
 * Serves one page of the caller's direct-message and group-chat contacts. Paging is delegated to
 * directMessageService, which fills the list for the given cursor and count and returns the total
 * number of contacts. toJson then derives next_cursor from that total. Each request writes two log
 * lines, one through LogUtil.scribeApi and one through ApiLogger.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.CallFromType;
import cn.galvevio.dm.model.Contact;
import cn.galvevio.dm.util.IpConvert;
import cn.galvevio.dm.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 获取私信及群聊联系人列表，按 cursor/count 分页
 */
public class DirectMessageContactsServlet extends AbstractDMServlet {

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {
		LogUtil.scribeApi(new StringBuilder("uri=").append(request.getRequestURI()).append("\t")
				.append("appkey=").append(user.getAppkey()).append("\t").append("uid=")
				.append(user.getUid()).append("\t").append("ip=")
				.append(IpConvert.getRealIpAddr(request)).toString());

		int count = this.getIntParam(request, false, 20, "count", 0, 501);
		int cursor = this.getIntParam(request, false, 0, "cursor", -1, null);
		int isEncode = this.getIntParam(request, false, 0, "is_encoded", null, null);
		int refresh_user = this.getIntParam(request, false, 0, "refresh_user_count", null, null);
		int special_source = this.getIntParam(request, false, 0, "special_source", null, null);

		ApiLogger.info(new StringBuilder("uri=").append(request.getRequestURI()).append("\t")
				.append("appkey=").append(user.getAppkey()).append("\t").append("uid=")
				.append(user.getUid()).append("\t").append("ip=")
				.append(IpConvert.getRealIpAddr(request)).append("\t").append("cursor=")
				.append(cursor).append("\t").append("count=").append(count)
				.append("\t").append("isEncode=").append(isEncode)
				.append("\t").append("refresh_user=").append(refresh_user)
				.append("\t").append("special_source=").append(special_source).toString());

		CallFromType callFrom = CallFromType.PC;
		// A special_source of 3 switches the lookup to the mobile source, and every other value
		// uses PC.
		if (3 == special_source) {
			callFrom = CallFromType.MOBILE;
		}
		List<Contact> contacts = new ArrayList<Contact>();
		// contacts is filled in place, and the return value is the total count, which is used only
		// for the cursor fields.
		int contactCount = this.directMessageService.getDMAndGroupChatContact(user, cursor, count, refresh_user,
				callFrom, contacts);

		String json = this.toJson(contacts, cursor, isEncode, contactCount);
		try {
			this.processResponse(request, response, json, false, false);
		} catch (IOException e) {
			ApiLogger.error("DirectMessageContactsServlet fail to write reponse : owneruid:" + user.getUid(), e);
		}
	}

	public String toJson(List<Contact> contacts, int cursor, int isEncode, int contactCount) {
		List<JsonBuilder> contactJBList = new ArrayList<JsonBuilder>();
		// Any nonzero is_encoded value makes each contact render in encoded form.
		boolean is_encode = true;
		if (isEncode == 0) {
			is_encode = false;
		}
		for (Contact contact : contacts) {
			contactJBList.add(contact.toJsonObj(is_encode));
		}
		JsonBuilder retJB = new JsonBuilder();
		retJB.appendJsonArr("contacts", contactJBList);
		int contactSize = contacts != null ? contacts.size() : 0;
		// next_cursor is 0 once this page reaches the total. For example, cursor 20 with 15
		// contacts and a total of 35 gives 35 >= 35 and so 0, while cursor 0 with 20 contacts out
		// of 35 gives 20.
		if (cursor + contactSize >= contactCount) {
			retJB.append("next_cursor", 0);
		} else {
			retJB.append("next_cursor", cursor + contactSize);
		}
		// previous_cursor echoes the request's own cursor, not the start of an earlier page.
		retJB.append("previous_cursor", cursor);
		retJB.append("totalNumber", contactCount);
		return retJB.flip().toString();
	}
}
