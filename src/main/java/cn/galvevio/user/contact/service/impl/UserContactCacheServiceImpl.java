/*
 * Read-through cache for a user's contact permission byte, contact info and contact list, backed
 * by two CacheAble stores and a UserContactDao. Each get tries the cache first, and on a miss
 * loads from the DAO and writes the result back. The set methods write only to the cache, logging
 * storage errors instead of throwing them. Info and lists are stored as byte arrays produced by
 * UserContactByteUtil, and the permission is stored as a Byte. Lists go to userContactListStorage
 * and everything else to commonCacheStorage; any call slower than 100 ms is logged as a warning.
 */
package cn.galvevio.user.contact.service.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.user.contact.contacts.UserContactConstants;
import cn.galvevio.user.contact.dao.UserContactDao;
import cn.galvevio.user.contact.model.UserContact;
import cn.galvevio.user.contact.model.UserContactInfo;
import cn.galvevio.user.contact.service.UserContactCacheService;
import cn.galvevio.user.contact.util.UserContactByteUtil;

import com.weibo.api.commons.memcache.CacheAble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserContactCacheServiceImpl implements UserContactCacheService {

	protected CacheAble<Object> userContactListStorage;
	protected CacheAble<Object> commonCacheStorage;

	private UserContactDao userContactDao;
	/**
	 * The default expiry is 300,000 ms, which is five minutes; setUploadExpire replaces it from a
	 * count of minutes.
	 */
	private Date uploadExpire = new Date(300000);

	/**
	 * 设置用户通讯录权限
	 */
	public void setUserContactAuth(long uid, byte type) {

		long start = System.currentTimeMillis();
		// 缓存
		String key = getKey(uid, UserContactConstants.ContactCacheSuffix.USER_CONTACT_AUTH);
		try {
			commonCacheStorage.set(key, type);
		} catch (Exception e) {
			ApiLogger.error("UserContactCacheService setUserContactAuth error, uid=" + uid + ",type=" + type, e);
		}
		long end = System.currentTimeMillis();
		if (end - start > 100) {
			// 超过警戒性能
			ApiLogger.warn("setUserContactAuth too slow, uid=" + uid + ",t=" + (end - start));
		}
	}

	public byte getUserContactAuth(long uid) {

		long start = System.currentTimeMillis();

		String key = getKey(uid, UserContactConstants.ContactCacheSuffix.USER_CONTACT_AUTH);
		// The cached value must be a Byte, because anything else stored under this key fails the
		// cast.
		Byte value = (Byte) commonCacheStorage.get(key);
		if (value == null) {
			// 从数据库拉一次
			value = userContactDao.getUserContactAuth(uid);
			// Writing the loaded value back lets the next read for this uid hit the cache. This
			// write is not inside a try, so a storage error here reaches the caller.
			commonCacheStorage.set(key, value);
		}
		
		long end = System.currentTimeMillis();
		if (end - start > 100) {
			// 超过警戒性能
			ApiLogger.warn("getUserContactPerm too slow, uid=" + uid + ",t=" + (end - start));
		}

		return value;
	}

	public void setUserContactInfo(long uid, UserContactInfo userContactInfo) {

		if (userContactInfo == null)
			return;

		long start = System.currentTimeMillis();
		try {
			String key = getKey(uid, UserContactConstants.ContactCacheSuffix.USER_CONTACT_INFO);
			byte[] value = UserContactByteUtil.userContactInfoToByte(userContactInfo);
			// A null encoding is not cached, so any earlier value under the key stays in place.
			if (value == null)
				return;
			commonCacheStorage.set(key, value);
		} catch (Exception e) {
			ApiLogger.error("UserContactCacheService setUserContactInfo error, uid=" + uid + ",telCount=" + userContactInfo.getTelCount() + ",source=" + userContactInfo.getSource(), e);
		}
		long end = System.currentTimeMillis();
		if (end - start > 100) {
			// 超过警戒性能
			ApiLogger.warn("setUserContactInfo too slow, uid=" + uid + ",t=" + (end - start));
		}
	}

	public UserContactInfo getUserContactInfo(long uid) {

		long start = System.currentTimeMillis();

		String key = getKey(uid, UserContactConstants.ContactCacheSuffix.USER_CONTACT_INFO);
		byte[] value = (byte[]) commonCacheStorage.get(key);
		UserContactInfo userContactInfo = null;
		if (value == null) {
			// 从数据库拉一次
			userContactInfo = userContactDao.getUserContactInfo(uid);
			// When the DAO has no info for the uid, nothing is cached. Every later call for that
			// uid then goes to the DAO again and returns null.
			if (userContactInfo != null) {
				value = UserContactByteUtil.userContactInfoToByte(userContactInfo);
			}
			if (value != null)
				commonCacheStorage.set(key, value);
		} else {
			userContactInfo = UserContactByteUtil.byteToUserContactInfo(value);
		}

		long end = System.currentTimeMillis();
		if (end - start > 100) {
			// 超过警戒性能
			ApiLogger.warn("getUserContactInfo too slow, uid=" + uid + ",t=" + (end - start));
		}

		return userContactInfo;
	}

	public void setUserContacts(long uid, List<UserContact> list) {

		if (list == null)
			return;

		// Lists over 200 entries are sorted by tel and cut to 200 here.
		if (list.size() > 200) {
			// Lists of 200 or fewer entries are cached in the order given.
			list = getMaxCacheList(list);
		}

		long start = System.currentTimeMillis();

		String key = getKey(uid, UserContactConstants.ContactCacheSuffix.USER_CONTACT_LIST);
		try {
			byte[] value = UserContactByteUtil.userContactListToByte(list);
			if (value == null)
				return;
			userContactListStorage.set(key, value);
		} catch (Exception e) {
			ApiLogger.error("UserContactCacheService setUserContacts error, uid=" + uid + ",size=" + list.size(), e);
		}
		long end = System.currentTimeMillis();
		if (end - start > 100) {
			// 超过警戒性能
			ApiLogger.warn("setUserContacts too slow, uid=" + uid + ",t=" + (end - start));
		}
	}

	/**
	 * 返回按电话号码排序的通讯录列表
	 */
	private List<UserContact> getMaxCacheList(List<UserContact> list) {
		// Entries that share a tel are kept in their original order, each contact once.
		List<UserContact> result = new ArrayList<UserContact>();
		// The map groups contacts by tel in input order. The tels list keeps one entry per
		// contact, duplicates included, so it is as long as the input.
		Map<String, List<UserContact>> map = new HashMap<String, List<UserContact>>();
		List<String> tels = new ArrayList<String>();

		for (UserContact userContact : list) {
			tels.add(userContact.getTel());
			List<UserContact> sameTel = map.get(userContact.getTel());
			if (sameTel == null) {
				sameTel = new ArrayList<UserContact>();
				map.put(userContact.getTel(), sameTel);
			}
			sameTel.add(userContact);
		}
		// 按照电话号码排序
		Collections.sort(tels);
		for (String tel : tels) {
			if (result.size() >= 200)
				break;
			// Each occurrence of a tel takes the next contact left in its group. Example: input
			// tels b, a, b sort to a, b, b, giving the a contact, then the earlier b, then the
			// later b. Only the first 200 sorted entries are used.
			result.add(map.get(tel).remove(0));
		}
		return result;
	}

	public List<UserContact> getUserContacts(long uid) {
		long start = System.currentTimeMillis();

		String key = getKey(uid, UserContactConstants.ContactCacheSuffix.USER_CONTACT_LIST);
		List<UserContact> list = null;

		byte[] value = (byte[]) userContactListStorage.get(key);
		if (value == null) {
			// 从数据库拉一次
			list = userContactDao.getUserContacts(uid, 0, 200);
			value = UserContactByteUtil.userContactListToByte(list);
			if (value != null)
				userContactListStorage.set(key, value);
		} else {
			list = UserContactByteUtil.byteToUserContactList(value);
		}
		long end = System.currentTimeMillis();
		if (end - start > 100) {
			// 超过警戒性能
			ApiLogger.warn("getUserContacts too slow, uid=" + uid + ",t=" + (end - start));
		}

		return list;
	}

	public boolean addUploadCache(long uid, int source) {
		// The key is the uid and source joined by a dot, followed by the upload suffix, so each
		// source has its own marker per uid.
		String key = getKey(uid + "." + source, UserContactConstants.ContactCacheSuffix.USER_CONTACT_UPLOAD);
		byte value = (byte) 1;
		try {
			// Returns whatever the store reports for the timed write. If the write throws, the
			// error is logged and true is returned.
			return commonCacheStorage.set(key, value, uploadExpire);
		} catch (Exception e) {
			ApiLogger.error("UserContactCacheService addUploadCache error, uid=" + uid + ",source=" + source, e);
		}
		return true;
	}

	private String getKey(String prefix, UserContactConstants.ContactCacheSuffix contactCacheSuffix) {
		return prefix + contactCacheSuffix.value();
	}

	private String getKey(long uid, UserContactConstants.ContactCacheSuffix contactCacheSuffix) {
		return uid + contactCacheSuffix.value();
	}

	public void setCommonCacheStorage(CacheAble<Object> commonCacheStorage) {
		this.commonCacheStorage = commonCacheStorage;
	}

	public void setUserContactDao(UserContactDao userContactDao) {
		this.userContactDao = userContactDao;
	}

	public void setUserContactListStorage(CacheAble<Object> userContactListStorage) {
		this.userContactListStorage = userContactListStorage;
	}

	public void setUploadExpire(long expire) {
		// Converts minutes to milliseconds: an expire of 5 gives 1000*60*5 = 300,000, the same as
		// the default.
		this.uploadExpire = new Date(1000L * 60 * expire);
	}

	/**
	 * Sorts three fixed strings with Collections.sort and prints them, which is the same string
	 * ordering getMaxCacheList applies to tels.
	 */
	public static void main(String[] args) {

		List<String> tels = new ArrayList<String>();
		tels.add("a4ceb5ed9a8129fafa255317");
		tels.add("8be5f66392a0c2e0fa0b90d8");
		tels.add("f3a788422572b8282094a0cf");
		Collections.sort(tels);
		for (String tel : tels) {
			System.out.println(tel);
		}
	}
}
