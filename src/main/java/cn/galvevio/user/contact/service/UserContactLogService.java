/*
 * Declares logging for contact-list changes, tagged with an acting uid and a UserContactLogType,
 * and for per-account auth changes.
 */
package cn.galvevio.user.contact.service;

import cn.galvevio.user.contact.contacts.UserContactLogType;
import cn.galvevio.user.contact.model.UserContact;

import java.util.List;

public interface UserContactLogService {
	
	void userContactUpdateLog(long adminUid, List<UserContact> list, UserContactLogType logType);
	
	void userAuthUpdateLog(long uid, int auth);
}
