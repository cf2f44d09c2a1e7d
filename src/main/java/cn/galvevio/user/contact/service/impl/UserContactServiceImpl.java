/*
 * Keeps a user's contact-auth setting and uploaded phone contact lists, and matches uploaded
 * numbers to user accounts. An upload normalizes the numbers, turns each into a 24-character MD5
 * prefix, and compares them with stored rows to sort them into insert, update and delete sets. The
 * new and expired numbers are then resolved to uids by two kinds of batched HTTP tasks on the
 * shared executor, and the uids are loaded as SinaUser records and filtered. The results are
 * cached and a batch model is handed to the processor for persistence. init must run before any
 * upload, because the executor is only created there.
 */
package cn.galvevio.user.contact.service.impl;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.ApacheHttpClient;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.PrivacySettings;
import cn.galvevio.api.commons.util.StatLog;
import cn.galvevio.api.data.service.FriendService;
import cn.galvevio.api.user.service.UserService;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.service.WeiboCounterService;
import cn.galvevio.dm.util.CollectionUtil;
import cn.galvevio.dm.util.DmRpcUtil;
import cn.galvevio.dm.util.SwitchController;
import cn.galvevio.user.contact.dao.UserContactDao;
import cn.galvevio.user.contact.model.UserContact;
import cn.galvevio.user.contact.model.UserContactBatchProcessModel;
import cn.galvevio.user.contact.model.UserContactInfo;
import cn.galvevio.user.contact.service.UserContactCacheService;
import cn.galvevio.user.contact.service.UserContactLogService;
import cn.galvevio.user.contact.service.UserContactService;
import cn.galvevio.user.contact.task.GetBamissoTask;
import cn.galvevio.user.contact.task.GetMultiUidTask;
import cn.galvevio.user.contact.util.MD5Utils;
import cn.galvevio.user.contact.util.UserContactCommonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class UserContactServiceImpl implements UserContactService{
	/**
	 * Most uids sent in one checkFollowers call in loadFollows.
	 */
	private final int MAX_GET_FOLLOW_COUNT = 150;
	private UserContactProcessor userContactProcessor;
	private UserContactCacheService userContactCacheService;
	private UserContactDao userContactDao;
	private UserContactLogService userContactLogService;
	private FriendService friendService;

	protected WeiboCounterService weiboCounterService;

	protected UserService userService;

	private ApacheHttpClient httpclient;
	
	/**
	 * Builds the pool from the thread field, so setThread only takes effect if called first. Until
	 * this runs, executor is null and getMultiuid and getBamisso cannot submit tasks.
	 */
	public void init() {
		executor = (ThreadPoolExecutor) Executors
				.newFixedThreadPool(thread);
	}


	/**
	 * The cache and the update log are touched only when the DAO reports success, so a failed
	 * write leaves the cached auth value unchanged.
	 */
	@Override
	public boolean saveUserContactAuth(long uid, byte type) {
		boolean result = userContactDao.saveUserContactAuth(uid, type);
		if (result) {
			userContactCacheService.setUserContactAuth(uid, type);
			userContactLogService.userAuthUpdateLog(uid, type);
		}
		return result;
	}


	@Override
	public byte getUserContactAuth(long uid) {
		return userContactCacheService.getUserContactAuth(uid);
	}

	@Override
	public UserContactInfo getUserContactInfo(long uid) {
		return userContactCacheService.getUserContactInfo(uid);
	}


	/**
	 * Pages from the cached list and treats a cache of 200 or more entries as possibly truncated,
	 * so it reads the part beyond the cache from the DAO. Example: with 200 cached, offset 150 and
	 * count 100 return cached entries 150..199 plus 50 DAO rows starting at 200. A cache under 200
	 * is taken as complete.
	 */
	@Override
	public List<UserContact> getUserContacts(long uid, int offset, int count) {
		List<UserContact> list = userContactCacheService.getUserContacts(uid);

		List<UserContact> result = new ArrayList<UserContact>();

		// Offset past the cache: only a possibly truncated cache can have more rows, otherwise the
		// page is empty.
		if (offset >= list.size()) {
			if(list.size() >= 200){
				result.addAll(userContactDao.getUserContacts(uid, offset, count));
			}
		} else if (offset + count > list.size()) {
			// The page straddles the end of the cache, so the DAO supplies the remaining offset +
			// count - size rows, starting right after the cache.
			if(list.size() >= 200){
				result.addAll(list.subList(offset, list.size()));
				result.addAll(userContactDao.getUserContacts(uid, list.size(),
						offset + count - list.size()));
			} else {
				result.addAll(list.subList(offset, list.size()));
			}
		} else {
			// The whole page lies inside the cache.
			result.addAll(list.subList(offset, offset + count));
		}

		return result;
	}

	/**
	 * Returns every contact that ends up with a uid above 0. These are fresh stored matches plus
	 * newly inserted or re-resolved ones. Only new numbers and those stored more than 30 days ago
	 * are looked up again.
	 */
	@Override
	public List<UserContact> uploadUserContact(AuthUser user,
			List<String> tels) {
		long t1 = System.currentTimeMillis();
		long uid = user.getUid();
		int source = user.getAppid();
		List<UserContact> list = userContactDao.getAllUserContacts(uid);
		
		long t2 = System.currentTimeMillis();

		// The stored tel field holds the MD5 prefix written at insert time, so this map is keyed
		// by hash and looked up with md5Value below.
		Map<String, UserContact> telDbMap = new HashMap<String, UserContact>();
		for (UserContact userContact : list) {
			telDbMap.put(userContact.getTel(), userContact);
		}

		// Drops blank and invalid numbers and strips country prefixes. tels now holds only valid
		// numbers, still with duplicates, and that size is what UserContactInfo records later.
		tels = getValidTels(tels);

		// 把tels转成MD5,同时去重
		Map<String, String> telToMd5 = getMd5Tel(tels);


		List<UserContact> result = new ArrayList<UserContact>();
		List<String> insertList = new ArrayList<String>();
		List<String> updateList = new ArrayList<String>();
		Map<String, UserContact> updateMap = new HashMap<String, UserContact>();
		for (Map.Entry<String, String> entry : telToMd5.entrySet()) {
			String tel = entry.getKey();
			String md5Value = entry.getValue();
			// Removing matched rows leaves in telDbMap only the stored hashes absent from this
			// upload, which become the delete list.
			UserContact userContact = telDbMap.remove(md5Value);
			if (userContact == null) {
				insertList.add(tel);
			} else {
				// Expired rows are looked up again. Fresh rows are reused without a lookup, and a
				// fresh row with uid 0 is neither returned nor rewritten.
				if (isExpire(userContact.getTime())) {
					updateList.add(tel);
					updateMap.put(tel, userContact);
				} else if (userContact.getWeiboUid() > 0) {
					result.add(userContact);
				}
			}
		}
		// Every stored row whose hash did not appear in the new upload.
		List<UserContact> deleteList = new ArrayList<UserContact>();// 数据库中比较新与数据库都有,但是新中没有,需要删除
		for (UserContact userContact : telDbMap.values()) {
			deleteList.add(userContact);
		}

		// tels转换成uid
		Map<String, SinaUser> telToUserResult = new HashMap<String, SinaUser>();
		HashSet<String> failTelResult = new HashSet<String>();
		long t3 = System.currentTimeMillis();
		// Fills telToUserResult with accepted users and failTelResult with numbers whose lookup
		// failed or timed out.
		getMatchResult(insertList, updateList, telToUserResult, failTelResult, user.getIp());

		long t4 = System.currentTimeMillis();
		
		List<UserContact> insertDbs = new ArrayList<UserContact>();
		// A number is skipped only when its lookup failed and no user was found. One that was
		// looked up but not matched is still inserted with uid 0, which records the miss for the
		// next 30 days.
		for (String tel : insertList) {
			// 不在返回内容中
			if (!telToUserResult.containsKey(tel)
					&& failTelResult.contains(tel)) {
				continue;
			}

			String md5Value = telToMd5.get(tel);
			// The uid is 0 and the stored user null when nothing matched.
			Long weiboUid = telToUserResult.containsKey(tel) ? telToUserResult
					.get(tel).id : 0;
			UserContact userContact = new UserContact(md5Value,
					weiboUid.longValue(), telToUserResult.get(tel), new Date());
			insertDbs.add(userContact);
		}
		List<UserContact> updateDbs = new ArrayList<UserContact>();
		List<UserContact> updateTimeDbs = new ArrayList<UserContact>();
		for (String tel : updateList) {
			// 不在返回内容中
			if (!telToUserResult.containsKey(tel)
					&& failTelResult.contains(tel)) {
				continue;
			}
			UserContact userContact = updateMap.get(tel);
			Long weiboUid = telToUserResult.containsKey(tel) ? telToUserResult
					.get(tel).id : 0;
			userContact.setUser(telToUserResult.get(tel));
			// An unchanged uid needs only a time refresh. A changed one keeps the previous uid in
			// oldWeiboUid for the processor.
			if (weiboUid.longValue() == userContact.getWeiboUid()) {
				updateTimeDbs.add(userContact);
			} else {
				userContact.setOldWeiboUid(userContact.getWeiboUid());
				userContact.setWeiboUid(weiboUid);
				updateDbs.add(userContact);
			}
		}

		if (ApiLogger.isDebugEnabled()) {
			ApiLogger.debug("uid=" + uid + ",insert_count=" + insertList.size()
					+ ",update_count=" + updateList.size() + ",delete_count="
					+ deleteList.size());
		}

		if (insertList.size() > 0 || updateList.size() > 0
				|| deleteList.size() > 0) {

			for (UserContact userContact : insertDbs) {
				if (userContact.getWeiboUid() > 0) {
					result.add(userContact);
				}
			}

			for (UserContact userContact : updateDbs) {
				if (userContact.getWeiboUid() > 0) {
					result.add(userContact);
				}
			}

			for (UserContact userContact : updateTimeDbs) {
				if (userContact.getWeiboUid() > 0) {
					result.add(userContact);
				}
			}

		}

		// Caching and persistence happen only when addUploadCache returns true. Otherwise the
		// matches are still returned, but nothing is stored.
		if (userContactCacheService.addUploadCache(uid, source)) {
			userContactCacheService.setUserContacts(uid, result);

			// Records the valid-number count, not the deduplicated count, alongside the number of
			// matched contacts.
			UserContactInfo userContactInfo = new UserContactInfo(uid, tels
					.size(), result.size(), source, new Date());
			userContactCacheService.setUserContactInfo(uid, userContactInfo);

			UserContactBatchProcessModel model = new UserContactBatchProcessModel(
					uid, insertDbs, updateDbs, updateTimeDbs, deleteList,
					userContactInfo);
			userContactProcessor.execute(model);
		}
		
		long t5 = System.currentTimeMillis();
		// The slow check uses only the time up to the end of the lookup (t4 - t1), but the log
		// line prints every segment, including the caching step.
		if(t4-t1>100) {
			ApiLogger.warn("uploadUserContact too slow,t="+(t2-t1)+","+(t3-t2)+","+(t4-t3)+","+(t5-t4)+","+(t5-t1));
		}
		if(ApiLogger.isDebugEnabled()) {
			ApiLogger.debug("uploadUserContact cost,t="+(t2-t1)+","+(t3-t2)+","+(t4-t3)+","+(t5-t4)+","+(t5-t1));
		}
		return result;
	}


	/**
	 * Marks contacts in place: following is set from checkFriends and follow_me from
	 * checkFollowers, on the SinaUser objects the list already holds.
	 */
	@Override
	public void loadFollowInfo(List<UserContact> list, long uid) {
		if (list == null || list.isEmpty() || uid <= 0) {
			return;
		}
		loadFriends(list, uid);
		loadFollows(list, uid);
	}


	/**
	 * Sends every distinct user id in one checkFriends call. Contacts without a user are ignored.
	 */
	private void loadFriends(List<UserContact> list, long uid) {
		Set<Long> toUids = new HashSet<Long>();
		for (UserContact userContact : list) {
			if (userContact.getUser() == null) {
				continue;
			}
			toUids.add(userContact.getUser().id);
		}
		if (toUids.isEmpty()) {
			return;
		}
		Set<Long> result = friendService.checkFriends(uid, toUids);

		if (result == null || result.isEmpty()) {
			return;
		}
		for (UserContact userContact : list) {
			if (userContact.getUser() == null) {
				continue;
			}
			if (result.contains(userContact.getUser().id)) {
				userContact.getUser().following = true;
			}
		}
	}

	/**
	 * Skipped entirely when the switch is on. Ids are sent in chunks of MAX_GET_FOLLOW_COUNT.
	 * Example: 320 distinct ids give calls of 150, 150 and 20, and a repeated id does not grow the
	 * set.
	 */
	private void loadFollows(List<UserContact> list, long uid) {
		if (SwitchController.CONTACT_LOAD_FOLLOWER_FORBID.get()) {
			return;
		}
		Set<Long> toUids = new HashSet<Long>();
		Set<Long> result = new HashSet<Long>();
		for (UserContact userContact : list) {
			if (userContact.getUser() == null) {
				continue;
			}
			toUids.add(userContact.getUser().id);

			if (toUids.size() >= MAX_GET_FOLLOW_COUNT) {
				Set<Long> temp = friendService.checkFollowers(uid, toUids);
				result.addAll(temp);
				toUids.clear();
			}
		}
		if (!toUids.isEmpty()) {
			Set<Long> temp = friendService.checkFollowers(uid, toUids);
			result.addAll(temp);
		}

		if (result.isEmpty()) {
			return;
		}
		for (UserContact userContact : list) {
			if (userContact.getUser() == null) {
				continue;
			}
			if (result.contains(userContact.getUser().id)) {
				userContact.getUser().follow_me = true;
			}
		}

	}
	

	/**
	 * Resolves numbers to uids in two stages, loads the users, and keeps a user only if the
	 * privacy check and the follower limit pass. Numbers with no accepted user get no entry in
	 * telToUserResult.
	 */
	protected void getMatchResult(List<String> insertList,
			List<String> updateList, Map<String, SinaUser> telToUserResult,
			HashSet<String> failTelResult, String ip) {
		if ((insertList == null || insertList.isEmpty())
				&& (updateList == null || updateList.isEmpty())) {
			return;
		}

		List<String> list = new ArrayList<String>(insertList);
		list.addAll(updateList);

		try {
			// Concurrent map because GetMultiUidTask and GetBamissoTask write to it from pool
			// threads.
			Map<String, Long> telToUidResult = new ConcurrentHashMap<String, Long>();

			long t1 = System.currentTimeMillis();

			// 批量接口查询
			getMultiuid(list, telToUidResult, failTelResult);

			// getBamisso runs second so it asks only about numbers the batch stage left
			// unresolved.
			long t2 = System.currentTimeMillis();

			// bamisso单独接口查询
			getBamisso(list, telToUidResult, failTelResult, ip);

			long t3 = System.currentTimeMillis();

			if (ApiLogger.isDebugEnabled()) {
				ApiLogger.debug("get uid from url, fail tel_size="
						+ failTelResult.size());
			}

			if (telToUidResult.isEmpty()) {
				return;
			}

			// Two numbers mapping to the same uid give repeated values here, and the user map
			// lookup collapses them.
			long[] uids = CollectionUtil.collectionToArr(telToUidResult
					.values());

			Map<Long, SinaUser> map = DmRpcUtil.getSinaUsers(uids, false,
					userService);
			
			// Iterates a copy of the keys so entries with null users can be removed from map while
			// looping.
			Set<Long> uidsKey = new HashSet<Long>(map.keySet());
			for(Long uidKey: uidsKey){
				if(map.get(uidKey) == null){
					map.remove(uidKey);
				}
			}

			long t4 = System.currentTimeMillis();

			// Counters are refreshed for every loaded user, including ones the privacy filter
			// drops next.
			weiboCounterService.updateSinaUserCounter(
					new ArrayList<SinaUser>(map.values()));

			long t5 = System.currentTimeMillis();

			for (Map.Entry<String, Long> entry : telToUidResult.entrySet()) {

				long uid = entry.getValue().longValue();
				SinaUser user = map.get(uid);
				// A user is accepted only with mobile privacy value 0 and at most 50000 followers.
				// A rejected number is not added to failTelResult, so uploadUserContact still
				// stores it, with uid 0.
				if (user != null
						&& PrivacySettings.MobilePrivacy.getPrivacy(
								user.privacy)
								== 0
						&& user.followers_count <= 50000) {
					telToUserResult.put(entry.getKey(), user);
				} else {
					if (ApiLogger.isDebugEnabled()) {
						ApiLogger.debug("uid is not match,uid=" + uid);
					}
				}

			}

			if (ApiLogger.isDebugEnabled()) {
				ApiLogger.debug("get user size=" + map.size()
						+ ",result_szie=" + telToUserResult.size()
						+ ",fail_size=" + failTelResult.size() + ",cost="
						+ (t2 - t1) + "," + (t3 - t2) + "," + (t4 - t3) + ","
						+ (t5 - t4) + "," + (t5 - t1));
			}
			
			if(t5-t1>100) {
				ApiLogger.warn("getUidFromUrl too slow,t="+(t2-t1)+","+(t3-t2)+","+(t4-t3)+","+(t5-t4)+","+(t5-t1));
			}

		} catch (Exception e) {
			// Any exception marks the whole combined list as failed. Users already placed in
			// telToUserResult are still stored, because the caller skips only numbers that are
			// failed and have no user.
			ApiLogger.warn("UserContactService getUidFromUrl error", e);
			failTelResult.addAll(list);
		}

	}

	
	/**
	 * Splits the list into chunks of 90 and submits one GetMultiUidTask each. Example: 200 numbers
	 * give chunks of 90, 90 and 20. Each future is then awaited for up to 2000 ms, one after
	 * another. A false, null or timed-out result marks its whole chunk failed, even if the task
	 * wrote some uids.
	 */
	private void getMultiuid(List<String> list,
			Map<String, Long> telToUidResult, HashSet<String> failTelResult) {
		boolean result = false;
		long start = System.currentTimeMillis();
		List<String> subTels = new ArrayList<String>();
		Map<Future<Boolean>, List<String>> futures = new HashMap<Future<Boolean>, List<String>>();
		for (int i = 0; i < list.size(); i++) {
			subTels.add(list.get(i));
			// (i + 1) counts the numbers added so far, so a chunk is submitted after every 90th.
			if ((i + 1) % 90 == 0) {

				Future<Boolean> future = executor.submit(new GetMultiUidTask(
						subTels, telToUidResult, httpclient));

				futures.put(future, subTels);

				subTels = new ArrayList<String>();
			}
		}
		if (subTels.size() > 0) {
			Future<Boolean> future = executor.submit(new GetMultiUidTask(
					subTels, telToUidResult, httpclient));

			futures.put(future, subTels);
		}

		// HashMap order, not submission order. Since all tasks already run in parallel, the order
		// only shifts when each timeout starts.
		for (Map.Entry<Future<Boolean>, List<String>> entry : futures.entrySet()) {
			try {
				Future<Boolean> future = entry.getKey();
				Boolean temp = future.get(2000, TimeUnit.MILLISECONDS);
				result = temp == null ? false : temp;
			} catch (Exception e) {
				ApiLogger.warn("Warn - request getMultiuid timeout", e);
				StatLog.inc("timeout_multiuid");
				result = false;
			}
			if (!result) {
				failTelResult.addAll(entry.getValue());
			}
		}
		if (ApiLogger.isDebugEnabled()) {
			ApiLogger.debug("getMultiuid size=" + list.size() + ",exist="
					+ telToUidResult.size());
		}

		long end = System.currentTimeMillis();
		if (end - start > 100) {
			ApiLogger.warn("getMultiuid too slow, size=" + list.size() + ",t="
					+ (end - start));
		}
	}
	
	/**
	 * Only numbers still missing from telToUidResult are sent, in chunks of 29. Example: 100
	 * numbers with 40 resolved leave 60, sent as 29, 29 and 2. Timeouts and failures mark chunks
	 * as in getMultiuid.
	 */
	private void getBamisso(List<String> list,
			Map<String, Long> telToUidResult, HashSet<String> failTelResult,
			String ip) {
		boolean result = false;
		// Baseline used to log only the uids this stage found.
		int alreadExist = telToUidResult.size();
		long start = System.currentTimeMillis();
		Map<Future<Boolean>, List<String>> futures = new HashMap<Future<Boolean>, List<String>>();
		List<String> tels = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			if(telToUidResult.containsKey(list.get(i))) {
				continue;
			}
			tels.add(list.get(i));
			// tels is replaced after each submit, so this is true exactly when a chunk reaches 29.
			if (tels.size() % 29 == 0) {

				Future<Boolean> future = executor.submit(new GetBamissoTask(
						tels, telToUidResult, httpclient, ip));

				futures.put(future, tels);

				tels = new ArrayList<String>();
			}
		}
		if (tels.size() > 0) {
			Future<Boolean> future = executor.submit(new GetBamissoTask(tels,
					telToUidResult, httpclient, ip));

			futures.put(future, tels);
		}

		for (Map.Entry<Future<Boolean>, List<String>> entry : futures.entrySet()) {
			try {
				Future<Boolean> future = entry.getKey();
				Boolean temp = future.get(2000, TimeUnit.MILLISECONDS);
				result = temp == null ? false : temp;
			} catch (Exception e) {
				ApiLogger.warn("Warn - request getBamisso timeout", e);
				StatLog.inc("timeout_bamisso");
				result = false;
			}
			if (!result) {
				failTelResult.addAll(entry.getValue());
			}
		}

		if (ApiLogger.isDebugEnabled()) {
			ApiLogger.debug("getBamisso size=" + list.size() + ",exist="
					+ (telToUidResult.size() - alreadExist));
		}
		long end = System.currentTimeMillis();
		if (end - start > 100) {
			ApiLogger.warn("getBamisso too slow, size=" + list.size() + ",t="
					+ (end - start));
		}
	}

	
	/**
	 * Deduplicates through a set and maps each number to the first 24 characters of its MD5. If
	 * two numbers share a prefix, only the first one met in set order is kept, and the other is
	 * logged and dropped from the upload.
	 */
	private Map<String, String> getMd5Tel(List<String> tels) {
		Map<String, String> telToMd5 = new HashMap<String, String>();
		Map<String, String> md5ToTel = new HashMap<String, String>();
		Set<String> telSet = new HashSet<String>(tels);
		for (String tel : telSet) {
			String md5 = MD5Utils.md5(tel).substring(0, 24);
			if (md5ToTel.containsKey(md5)) {
				ApiLogger.warn("uniq md5Value " + md5);
				continue;
			}
			md5ToTel.put(md5, tel);
			telToMd5.put(tel, md5);
		}
		return telToMd5;
	}
	
	/**
	 * True when the time is more than 30 days old. The long literal keeps 30 * 24 * 3600 * 1000 =
	 * 2,592,000,000 ms from overflowing int.
	 */
	private boolean isExpire(Date time) {
		if (System.currentTimeMillis() - time.getTime() > 30L * 24 * 3600
				* 1000) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A null or empty input gives an empty list. Duplicates pass through and are removed later by
	 * getMd5Tel.
	 */
	private List<String> getValidTels(List<String> tels){
		List<String> validTels = new ArrayList<String>();
		if(tels == null || tels.isEmpty()){
			return validTels;
		}
		for(String tel : tels){
			String validTel = getValidTel(tel);
			if(StringUtils.isNotBlank(validTel))
				validTels.add(validTel);
		}
		return validTels;
	}
	
	/**
	 * The prefixes are stripped in sequence, each test applying to the result of the one before.
	 * Example: "8601234" loses "86" and then "0", leaving "1234" for the validity check.
	 * replaceFirst removes exactly the prefix just tested, since these patterns contain no regex
	 * metacharacters.
	 */
	private String getValidTel(String tel){
		if(StringUtils.isBlank(tel)){
			return null;
		}
		try {
			if(tel.startsWith("086"))
				tel = tel.replaceFirst("086", "");
			if(tel.startsWith("86"))
				tel = tel.replaceFirst("86", "");
			if(tel.startsWith("0"))
				tel = tel.replaceFirst("0", "");
			if(UserContactCommonUtil.isValidTel(tel))
				return tel;
			else
				return null;
		} catch (Exception e) {
			ApiLogger.error("getValidTel error, tel = "+tel);
			return null;
		}		
	}

	/** setters **/
	public void setUserContactDao(UserContactDao userContactDao) {
		this.userContactDao = userContactDao;
	}


	public void setUserContactCacheService(
			UserContactCacheService userContactCacheService) {
		this.userContactCacheService = userContactCacheService;
	}

	
	public void setUserContactProcessor(
			UserContactProcessor userContactProcessor) {
		this.userContactProcessor = userContactProcessor;
	}

	public void setHttpclient(ApacheHttpClient httpclient) {
		this.httpclient = httpclient;
	}

	public void setWeiboCounterService(WeiboCounterService weiboCounterService) {
		this.weiboCounterService = weiboCounterService;
	}


	/**
	 * Read only by init, so it must be set before init runs.
	 */
	public void setThread(int thread) {
		this.thread = thread;
	}



	public void setUserContactLogService(
			UserContactLogService userContactLogService) {
		this.userContactLogService = userContactLogService;
	}




	public void setFriendService(FriendService friendService) {
		this.friendService = friendService;
	}

	/**
	 * Pool size used by init unless setThread is called first.
	 */
	private int thread = 32;
	
	/**
	 * Shared by the batch and the per-chunk lookup tasks. Created in init.
	 */
	protected ThreadPoolExecutor executor;




	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	/**
	 * Runs getValidTel on a fixed string and prints the result. No executor or services are needed
	 * for this path.
	 */
	public static void main(String[] args){
		String tel = "113000000000";
		System.out.println(new UserContactServiceImpl().getValidTel(tel));
	}
	
	
}
