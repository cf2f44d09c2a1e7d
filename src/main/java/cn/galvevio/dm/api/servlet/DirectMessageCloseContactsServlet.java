/*
 * Returns a page of close contacts: group chats, plus ordinary users who either mutually follow
 * the caller or have exchanged direct messages with the caller. The service is asked for contacts
 * from offset 0 with a size of 200. getCloseContacts then applies the cursor and count locally,
 * and toJson renders the list. The response carries no cursor fields.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.JsonBuilder;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.CallFromType;
import cn.galvevio.dm.model.Contact;
import cn.galvevio.dm.model.ContactType;
import cn.galvevio.dm.util.IpConvert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 返回群聊以及双向关注或有过私信往来的联系人
 */
public class DirectMessageCloseContactsServlet extends AbstractDMServlet {

	@Override
	public void process(AuthUser user, HttpServletRequest request, HttpServletResponse response) {

		int count = this.getIntParam(request, false, 20, "count", 0, 501);
		int cursor = this.getIntParam(request, false, 0, "cursor", -1, null);

		int refresh_user = this.getIntParam(request, false, 0, "refresh_user_count", null, null);
		int special_source = this.getIntParam(request, false, 0, "special_source", null, null);

		ApiLogger.info(new StringBuilder("uri=").append(request.getRequestURI()).append("\t")
				.append("appkey=").append(user.getAppkey()).append("\t").append("uid=")
				.append(user.getUid()).append("\t").append("ip=")
				.append(IpConvert.getRealIpAddr(request)).append("\t").append("cursor=")
				.append(cursor).append("\t").append("count=").append(count)
				.append("\t").append("refresh_user=").append(refresh_user)
				.append("\t").append("special_source").append(special_source).toString());

		CallFromType callFrom = CallFromType.PC;
		// A special_source of 3 selects the mobile contact source, and any other value keeps PC.
		if (3 == special_source) {
			callFrom = CallFromType.MOBILE;
		}
		List<Contact> contacts = new ArrayList<Contact>();
		// Offset and size are fixed at 0 and 200 whatever cursor and count are, so paging covers
		// only the contacts this single call returns.
		this.directMessageService.getDMAndGroupChatContact(user, 0, 200, refresh_user, callFrom, contacts);
		List<Contact> closeContacts = this.getCloseContacts(user.getUid(), contacts, cursor, count);
		String json = this.toJson(closeContacts);
		try {
			this.processResponse(request, response, json, false, false);
		} catch (IOException e) {
			ApiLogger.error("DirectMessageCloseContactsServlet fail to write reponse : owneruid:" + user.getUid(), e);
		}
	}

	/**
	 * cursor is a position in the unfiltered list, because index advances for every scanned
	 * contact, including those that fail the check or are of another type. For [group, user A not
	 * close, user B close] with cursor 1, the group is skipped at index 0, A fails at index 1, and
	 * B is added at index 2. The loop stops once count entries are collected.
	 */
	private List<Contact> getCloseContacts(long owneruid, List<Contact> contacts, int cursor, int count) {
		List<Contact> closeContacts = new ArrayList<Contact>();
		int index = 0;
		for (Contact contact : contacts) {
			if (contact.type == ContactType.GROUP_CHAT) {
				if (index >= cursor) {
					closeContacts.add(contact);
				}
			} else if (contact.type == ContactType.ORDINARY_USER) {
				// The relationship checks run before the cursor test, so entries before the cursor
				// still trigger lookups. The message-history check is called only when the friend
				// check returns false.
				if (this.isBothFriend(owneruid, contact.uid) || this.directMessageService.hasDmReshipBefore(contact.uid, owneruid)) {
					if (index >= cursor) {
						closeContacts.add(contact);
					}
				}
			}
			if (closeContacts.size() >= count) {
				break;
			}
			index++;
		}
		return closeContacts;
	}

	/**
	 * Tries the friend lookup up to three times and returns the first successful answer. If all
	 * three attempts throw, each is logged with its attempt number and false is returned, so
	 * lookup errors make a user look not close.
	 */
	private boolean isBothFriend(long fromuid, long touid) {
		boolean isBothFriend = false;
		for (int i = 0; i < 3; i++) {
			try {
				isBothFriend = friendService.isBothFriend(fromuid, touid);
			} catch (Exception e) {
				ApiLogger.error(new StringBuilder(
						"DirectMessageCloseContactsServlet isBothFriend error. fromuid=").append(fromuid)
						.append(", touid=").append(touid).append(", retryTimes=").append(i).toString(), e);
				continue;
			}
			break;
		}
		return isBothFriend;
	}

	public String toJson(List<Contact> closeContacts) {
		List<JsonBuilder> contactJBList = new ArrayList<JsonBuilder>();
		for (Contact contact : closeContacts) {
			JsonBuilder contactJB = new JsonBuilder();
			contactJB.append("id", contact.uid);
			contactJB.append("idstr", contact.uidStr);
			contactJB.append("type", contact.type.get());
			contactJB.append("name", contact.name);
			contactJB.append("remark", contact.remark);
			contactJB.append("profile_url", contact.profile_url);
			contactJB.append("profile_image_url", contact.profile_image_url);
			contactJB.append("avatar_large", contact.avatar_large);
			contactJB.append("follow_me", contact.follow_me);
			contactJB.append("following", contact.following);
			contactJB.append("verified", contact.verified);
			contactJB.append("verified_type", contact.verified_type);
			contactJB.append("level", contact.level);
			// Only group chats carry the member list and the time of the last membership change.
			if (ContactType.GROUP_CHAT == contact.type) {
				contactJB.appendLongArr("members", contact.membersAndJoinTime);
				contactJB.append("lastChangeTime", contact.lastMemberChangeTime);
			}
			contactJB.flip();
			contactJBList.add(contactJB);
		}
		JsonBuilder retJB = new JsonBuilder();
		retJB.appendJsonArr("contacts", contactJBList);
		return retJB.flip().toString();
	}
}
