/*
 * Declares cache access for one account's contact data. It covers an auth byte, the
 * UserContactInfo summary and the contact list, plus an upload counter that takes a count and
 * returns a boolean.
 */
package cn.galvevio.user.contact.service;

import cn.galvevio.user.contact.model.UserContact;
import cn.galvevio.user.contact.model.UserContactInfo;

import java.util.List;

public interface UserContactCacheService {

	public void setUserContactAuth(long uid, byte critical);
	
	public byte getUserContactAuth(long uid);
	
	public void setUserContactInfo(long uid, UserContactInfo userContactInfo);
	
	public UserContactInfo getUserContactInfo(long uid);
	
	public void setUserContacts(long uid, List<UserContact> contacts);
	
	public List<UserContact> getUserContacts(long uid);
	
	public boolean addUploadCache(long uid, int count);
	
}
