/*
 * Declares the contact-book operations for an account. It stores and reads an auth byte, reads
 * summary info, pages through contacts, uploads phone numbers for an authenticated user, and
 * attaches follow data to a contact list.
 */
package cn.galvevio.user.contact.service;

import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.user.contact.model.UserContact;
import cn.galvevio.user.contact.model.UserContactInfo;

import java.util.List;

/**
 * 手机通讯簿
 */
public interface UserContactService {

	public boolean saveUserContactAuth(long uid, byte auth);
	
	public byte getUserContactAuth(long uid);
	
	public UserContactInfo getUserContactInfo(long uid);
	
	public List<UserContact> getUserContacts(long uid, int count, int page);
	
	public List<UserContact> uploadUserContact(AuthUser authUser, List<String> tels);
	
	public void loadFollowInfo(List<UserContact> list, long uid);
}
