/*
 * Writes contact changes and permission changes as tab-separated lines through
 * LogUtil.scribeContact. Contact changes keep only contacts with a positive weibo uid. A combined
 * insert-and-delete change is split into an insert line of new uids and a delete line of old uids.
 * Every contact line is built by scribeLog, which joins the uids with commas.
 */
package cn.galvevio.user.contact.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.util.LogUtil;
import cn.galvevio.user.contact.contacts.UserContactLogType;
import cn.galvevio.user.contact.model.UserContact;
import cn.galvevio.user.contact.service.UserContactLogService;

import java.util.ArrayList;
import java.util.List;

public class UserContactLogServiceImpl implements UserContactLogService {

	@Override
	public void userContactUpdateLog(long uid, List<UserContact> list, UserContactLogType type) {
		// Nothing is logged for a null or empty list or a null type. Any type not named in the
		// switch, such as AUTH_UPDATE, also logs nothing.
		if (list == null || list.isEmpty() || type == null) {
			return;
		}
		try {
			switch (type) {
			case INSERT_CONTACT:
				scribeAtomicUpdate(uid, list, type);
				break;
			case UPDATE_CONTACT:
				scribeAtomicUpdate(uid, list, type);
				break;
			case INSERT_AND_DELETE_CONTACT:
				scribeUpdate(uid, list, type);
				break;
			case DELETE_CONTACT:
				scribeAtomicUpdate(uid, list, type);
				break;
			}
		} catch (Exception e) {
			ApiLogger.error("userContactUpdateLog error", e);
		}
	}

	@Override
	public void userAuthUpdateLog(long uid, int type) {
		// Unlike userContactUpdateLog, this method does not catch errors from the log call.
		LogUtil.scribeContact(UserContactLogType.AUTH_UPDATE.getType() + "\t" + uid + "\t" + type);
	}

	private void scribeAtomicUpdate(long uid, List<UserContact> list, UserContactLogType type) {
		List<Long> uids = new ArrayList<Long>(list.size());
		for (UserContact contact : list) {
			if (contact.getWeiboUid() > 0L) {
				uids.add(contact.getWeiboUid());
			}
		}
		if (!uids.isEmpty()) {
			scribeLog(uid, uids, type);
		}
	}

	private void scribeUpdate(long uid, List<UserContact> list, UserContactLogType type) {
		List<Long> addList = new ArrayList<Long>(list.size());
		List<Long> deleteList = new ArrayList<Long>(list.size());
		for (UserContact contact : list) {
			if (contact.getWeiboUid() > 0L) {
				addList.add(contact.getWeiboUid());
			}
			if (contact.getOldWeiboUid() > 0L) {
				deleteList.add(contact.getOldWeiboUid());
			}
		}
		if (!addList.isEmpty()) {
			scribeLog(uid, addList, UserContactLogType.INSERT_CONTACT);
		}
		if (!deleteList.isEmpty()) {
			scribeLog(uid, deleteList, UserContactLogType.DELETE_CONTACT);
		}

	}

	private void scribeLog(long uid, List<Long> list, UserContactLogType type) {
		StringBuilder sb = new StringBuilder();
		sb.append(type.getType()).append("\t").append(uid).append("\t");
		for (long weiboUid : list) {
			sb.append(weiboUid).append(",");
		}
		// Drops the trailing comma, which is always present because callers pass only non-empty
		// lists. Example: uid 5 with uids 7 and 9 gives the type code, a tab, 5, a tab, 7,9 and a
		// final tab.
		sb.setLength(sb.length() - 1);
		sb.append("\t");
		LogUtil.scribeContact(sb.toString());
	}

	public static void main(String[] args) {

		long uid = 10000;
		List<UserContact> list = new ArrayList<UserContact>();
		for (int i = 1; i <= 1; i++) {
			UserContact c = new UserContact();
			c.setWeiboUid(0);
			c.setOldWeiboUid(i * 10);

			list.add(c);
		}

		UserContactLogServiceImpl u = new UserContactLogServiceImpl();
		// With weiboUid 0 and oldWeiboUid 10, only a delete line carrying 10 is written.
		u.userContactUpdateLog(uid, list, UserContactLogType.INSERT_AND_DELETE_CONTACT);

	}

}
