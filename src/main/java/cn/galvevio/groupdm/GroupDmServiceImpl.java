/*
 * Serves a user's group direct-message inbox. Whole-inbox reads go through a per-user index list
 * cached in GroupIdxRedis, which is loaded from CommerceGroupDmDao on a miss; paged and cursor
 * reads go straight to the DAO. Deletes follow one order: delete in the DAO, adjust
 * GroupConversationCountStorage, drop the user's cached index so the next read rebuilds it from
 * the database, then reset unread counts in DMUnreadHashCounterService. Collaborators arrive
 * through setters and must be set before use. Most storage errors are logged and turned into empty
 * lists or a true/false result instead of being thrown.
 */
package cn.galvevio.groupdm;

import cn.galvevio.api.commons.util.ApacheHttpClient;
import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.UuidHelper;
import cn.galvevio.dm.dao.CommerceGroupDmDao;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.CommerceGroupDmService;
import cn.galvevio.dm.service.DMUnreadHashCounterService;
import cn.galvevio.dm.storage.impl.ContentStorage;
import cn.galvevio.dm.util.CommonUtil;
import cn.galvevio.groupdm.storage.GroupConversationCountStorage;

import com.weibo.platform.commons.switcher.SwitcherManagerFactoryLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupDmServiceImpl implements CommerceGroupDmService{
	private static final Logger log = LoggerFactory.getLogger(GroupDmServiceImpl.class);

	/**
	 * Default is 2,592,000 seconds (30 days). getIdxs adds it to the current epoch seconds to
	 * build an absolute expiry time.
	 */
	private long idxExpireSeconds = 60 * 60 * 24 * 30;
	
	private CommerceGroupDmDao groupDmDao;
	private DMUnreadHashCounterService dmUnreadHashCounterService;
	protected ContentStorage contentStorage;
	
	private String indexCacheInitNotifyUrl;
	private ApacheHttpClient httpClient;
	/**
	 * Three threads, used only to send the cache-initialisation notification in getIdxs off the
	 * caller's thread.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(3);
	private GroupIdxRedis idxRedis;
	private GroupConversationCountStorage groupConversationCountStorage;

	public void setGroupConversationCountStorage(GroupConversationCountStorage groupConversationCountStorage) {
		this.groupConversationCountStorage = groupConversationCountStorage;
	}

	@Override
	public void saveGroupDmInBox(DirectMessage dm, long[] receiverIdAry,
			String jdbcKey, String logicDbName) {
		// Always throws; this class does not store inbox entries through this method.
		throw new UnsupportedOperationException();
	}
	
	public void init() {
		// Obtains the switcher manager through the factory loader; the returned manager is not
		// kept.
		SwitcherManagerFactoryLoader.getSwitcherManagerFactory().getSwitcherManager();
	}
	
	/**
	 * Cache-aside read. If the uid's Redis list exists, the whole list is read (range 0 to -1).
	 * Otherwise the sender/dmid pairs are loaded from the DAO, pushed to Redis and announced to
	 * the notify URL. In both cases the key's expiry is pushed forward. Any exception is logged,
	 * and the method returns whatever was collected so far, possibly an empty list.
	 */
	private List<GroupDmIdx> getIdxs(long uid) {
		List<GroupDmIdx> idxs = new ArrayList<GroupDmIdx>();
		try {
			if(idxRedis.exists(uid)){				
				List<GroupDmIdx> list = idxRedis.lrange(uid, 0, -1);
				long now = System.currentTimeMillis();
				for(GroupDmIdx idx : list) {
					idxs.add(idx);
				}
				if(idxs.size() > 0 && idxs.size() < list.size()) {
					int count = idxs.size();
					if(count > Constants.MAX_INDEXCOUNT_IN_REDIS) {
						count = Constants.MAX_INDEXCOUNT_IN_REDIS;
					}
					if(log.isInfoEnabled()) {
						log.info("clear redisIdx, uid:" + uid + ", old:" + list.size() + ", new:" + count);
					}
					idxRedis.ltrim(uid, 0, count - 1);
				}
			}else {
				List<long[]> list = null;
				// Each DAO row is a pair: element 0 is the sender uid and element 1 is the dmid.
				list = groupDmDao.getDmInAndUid(uid);
				for(long[] item : list) {
					GroupDmIdx idx = new GroupDmIdx();
					idx.senderId = item[0];
					idx.dmid = item[1];
					idxs.add(idx);
				}
				if(log.isInfoEnabled()) {
					log.info(getClass().getSimpleName() + " getIdxs from db! uid:" + uid + ", size:" + list.size());
				}
				
				idxRedis.rpush(uid, idxs);
				// Notifies only when both the URL and the client are configured. The uid is
				// appended directly to the URL, and the response is ignored.
				if(indexCacheInitNotifyUrl != null && httpClient != null){
					executor.execute(new Runnable() {
						
						@Override
						public void run() {
							httpClient.get(indexCacheInitNotifyUrl + uid);
							
						}
					});
				}
			}
			// expireAt takes absolute epoch seconds. For example, at 1,700,000,000 s with the
			// default setting, the key expires at 1,702,592,000 s.
			idxRedis.expireAt(uid, System.currentTimeMillis()/1000 + idxExpireSeconds);
		}catch(Exception e) {
			log.warn(getClass().getSimpleName() + " getIdxs error! uid:" + uid, e);
		}
		if(log.isDebugEnabled()) {
			log.debug(getClass().getSimpleName() + " getIdxs success! uid:" + uid + ", idxs:" + idxs);
		}
		return idxs;
	}
	
	
	/**
	 * Takes the senders from the cached index list in stored order; duplicates are kept.
	 */
	@Override
	public List<Long> getInUid(long owneruid) {
		List<GroupDmIdx> idxs = getIdxs(owneruid);
		List<Long> uids = new ArrayList<Long>(idxs.size());
		for(GroupDmIdx idx : idxs) {
			uids.add(idx.senderId);
		}
		return uids;
	}
	
	/**
	 * Takes the dmids from the cached index list in stored order.
	 */
	@Override
	public List<Long> getInDM(long owneruid) {
		List<GroupDmIdx> idxs = getIdxs(owneruid);
		List<Long> uids = new ArrayList<Long>(idxs.size());
		for(GroupDmIdx idx : idxs) {
			uids.add(idx.dmid);
		}
		return uids;
	}
	
	@Override
	public List<long[]> getInUidAndDMByPageCount(long owneruid, int page, int count){
		try{
			return groupDmDao.getInboxByPageCount(owneruid, page, count);
		}catch(Exception e){
			log.error("error getGroupInboxConversationIdxByCursor,uid:" + owneruid + ",page:" + page + ",count:" + count,e);
			return new ArrayList<long[]>();
		}
	}

	/**
	 * Returns one {senderId, dmid} pair per cached index entry.
	 */
	@Override
	public List<long[]> getUidAndDm(long owneruid) {
		List<GroupDmIdx> idxs = getIdxs(owneruid);
		List<long[]> uids = new ArrayList<long[]>(idxs.size());
		for(GroupDmIdx idx : idxs) {
			long[] u = new long[2];
			u[0] = idx.senderId;
			u[1] = idx.dmid;
			uids.add(u);
		}
		return uids;
	}
	
	@Override
	public DirectMessage deleteDirectMessageByAdmin(long dmId) {
		DirectMessage dm = contentStorage.get(dmId);
		if(dm == null) {
			return null;
		}
		return deleteDirectMessage(dm,dm.recipient.id);
	}
	
	@Override
	public DirectMessage deleteDirectMessage(long dmId,long owneruid) {
		DirectMessage dm = contentStorage.get(dmId);
		if(dm == null) {
			log.info("deleteDirectMessage not found dmId:" + dmId + ", owneruid:" + owneruid);
			return null;
		}
		return deleteDirectMessage(dm, owneruid);
	}
	
	public static void main(String[] args) {
		Date dmDate = UuidHelper.getDateFromId(3704722704039939l);
		System.out.println(dmDate);
	}
	@Override
	public DirectMessage deleteDirectMessage(DirectMessage dm,long owneruid) {
		if(dm == null) {
			return null;
		}
		long start = System.currentTimeMillis();
		
		boolean ret = false;
		boolean retClearUnread = false;
		try {
			ret = groupDmDao.deleteGroupDirectMessage(dm, owneruid);
			if(ret){
				groupConversationCountStorage.addConversationCount(owneruid, dm.getSendId(), -1);
			}
		} catch (Exception e) {
			log.error("delete dm error!dmid:" + dm.id + ",owner uid:" + owneruid, e);
		}
		
		// Runs even when the delete failed or threw, so the next read rebuilds the index from the
		// database.
		clearRedisIdxCache(owneruid);

		long otherUid=0;
		if(ret) {
			otherUid = CommonUtil.getOtheruid(dm, owneruid);
			retClearUnread = dmUnreadHashCounterService.resetUnreadCount(owneruid, otherUid);
		}
		
		
		if(log.isInfoEnabled()) {
			log.info("deleteDirectMessage result, ret:" + ret + ", retClearUnread:" + retClearUnread 
					+ ", owneruid:" + owneruid + ", dmid:" + dm.id
					+ ", otherUid:" + otherUid);
		}
		
		long end = System.currentTimeMillis();
		long t = end - start;
		if(t > 100) {
			ApiLogger.warn("deleteDirectMessage too slow, t" + t);
		}
		return dm;
	}
	
	private void clearRedisIdxCache(long owneruid) {
		if(log.isInfoEnabled()){
			log.info("clearRedisIdxCache, owneruid:" + owneruid);
		}
		idxRedis.del(owneruid);
	}
	
	@Override
	public boolean deleteDirectMessageWith(long owneruid, long otheruid) {
		try {
			long start = System.currentTimeMillis();
			
			boolean ret = false;
			
			try {
				ret = groupDmDao.deleteGroupDirectMessageWith(owneruid, otheruid);
				if(ret){
					boolean resetRtn = groupConversationCountStorage.resetConversationCount(owneruid, otheruid);
					if(!resetRtn){
						log.error("resetConversation error,owneruid:" + owneruid + ",otheruid:" + otheruid);
					}
				}
				
			} catch (Exception e) {
				log.error("error deleting direct message with!", e);
			}
				
			clearRedisIdxCache(owneruid);

			boolean retClearUnread = false;
			if(ret) {
				retClearUnread = dmUnreadHashCounterService.resetUnreadCount(owneruid, otheruid);
			}
			
			if(log.isInfoEnabled()) {
				log.info("deleteDirectMessageWith result, ret:" + ret + ", retClearUnread:" + retClearUnread 
						+ ", owneruid:" + owneruid + ", otheruid:" + otheruid);
			}

			
			long end = System.currentTimeMillis();
			long t = end - start;
			if(t > 100) {
				ApiLogger.warn("CommerceGroupDmServiceImpl deleteDirectMessageWith too slow, t" + t);
			}	
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean deleteDirectMessagesByAdmin(List<Long> ids){
		for(Long id : ids){
			deleteDirectMessageByAdmin(id);
		}
		return false;
	}

	@Override
	public boolean deleteDirectMessages(List<Long> ids, long owneruid) {
		long start = System.currentTimeMillis();
		
		if(ids == null || ids.isEmpty()) {
			return true;
		}
		
		List<Long> validIds = new ArrayList<Long>();
		for(long id : ids) {
			validIds.add(id);
		}
		
		Map<Long, DirectMessage> dms = contentStorage.getMulti(CommonUtil.listLong2Array(validIds));
		if(dms == null || dms.isEmpty()) {
			return true;
		}

		List<DirectMessage> dmList = new ArrayList<DirectMessage>();
		for(Map.Entry<Long, DirectMessage> entry : dms.entrySet()) {
			DirectMessage dm = entry.getValue();
			dmList.add(dm);
		}
		
		try {
			// rtns is indexed in the same order as dmList. For example, if three ids are
			// requested, two are found, and the DAO returns [true, false], only the first
			// message's sender count drops by one.
			boolean[] rtns = groupDmDao.deleteGroupDirectMessages(dmList, owneruid);
			for(int i=0;i<dmList.size();i++){
				if(rtns[i]){
					DirectMessage message = dmList.get(i);
					long senderId = message.getSendId();
					groupConversationCountStorage.addConversationCount(owneruid, senderId, -1);
				}
			}
		} catch (Exception e) {
			log.error("error delete groupdms:" + dmList + ",owneruid:" + owneruid, e);
		}
		
		clearRedisIdxCache(owneruid);
		

		// Unread counts are reset for every fetched message, including ones the DAO did not report
		// as deleted.
		for(DirectMessage dm : dmList) {			
			long otherUid = CommonUtil.getOtheruid(dm, owneruid);
			boolean retClearUnread = dmUnreadHashCounterService.resetUnreadCount(owneruid, otherUid);
			
			if(log.isInfoEnabled()) {
				log.info("deleteDirectMessages retClearUnread:" + retClearUnread 
						+ ", owneruid:" + owneruid + ", dmid:" + dm.id
						+ ", otherUid:" + otherUid);
			}
		}
		
		long end = System.currentTimeMillis();
		long t = end - start;
		if(t > 100) {
			ApiLogger.warn("CommerceGroupDmServiceImpl deleteDirectMessage too slow, t" + t);
		}
		return true;
	}
	
	
	@Override
	public boolean deleteAllDirectMessagesByUid(long uid, boolean inbox) {
		long start = System.currentTimeMillis();
		List<Long> contractUidInCache = getInUid(uid);
		Set<Long> otherUids = new HashSet<Long>();
		// If the cached list has reached MAX_INDEXCOUNT_IN_REDIS (100) entries, senders come from
		// the first DB page of up to 5000 rows instead. With 40 cached entries, those 40 senders
		// are used directly.
		if(contractUidInCache.size() >= Constants.MAX_INDEXCOUNT_IN_REDIS) {
			try {
				List<long[]> inUidAndDms = groupDmDao.getInboxByPageCount(uid, 0, 5000);
				for(long[] inUidAndDm:inUidAndDms){
					long otheruid = inUidAndDm[0];
					otherUids.add(otheruid);
				}
			}catch(Exception e) {
				log.error("deleteAllDirectMessagesByUid:error preparing otherdmid,uid:" + uid, e);
			}
		}else {
			otherUids.addAll(contractUidInCache);
		}
		
		try {
			groupDmDao.deleteGroupDirectMessagesByUid(uid);
			for(Long otheruid : otherUids) {				
				groupConversationCountStorage.resetConversationCount(uid, otheruid);
			}
		} catch (Exception e) {
			log.error("deleteAllDirectMessagesByUid:error delete dm,uid:" + uid, e);
		}
		clearRedisIdxCache(uid);
		
		long end = System.currentTimeMillis();
		long t = end - start;
		if(t > 100) {
			ApiLogger.warn("CommerceGroupDmServiceImpl deleteDirectMessageWith too slow, t" + t);
		}
		return true;
	}  
	
	@Override
	public boolean deleteAllDirectMessagesByUid(long uid) {
		return deleteAllDirectMessagesByUid(uid, true);
	}

	@Override
	public int getGroupInboxConversationIdxNum(long uid, long fromUid) {
		return groupConversationCountStorage.getConversationCount(uid, fromUid);
	}

	@Override
	public List<Long> getGroupInboxConversationIdxByCursor(long uid, long fromuid, long fromDmid, int count) {
		try{
			return groupDmDao.getConversationByCursor(uid, fromuid, fromDmid, count);
		}catch(Exception e){
			log.error("error getGroupInboxConversationIdxByCursor,uid:" + uid + ",fromuid:" + fromuid+ ",cursor:" + fromDmid + ",count:" + count,e);
			return new ArrayList<Long>();
		}
	}

	@Override
	public List<Long> getGroupInboxConversationIdxByPageCount(long uid, long fromuid, int page, int count) {
		try{
			return groupDmDao.getConversationByPageCount(uid, fromuid, page, count);
		}catch(Exception e){
			log.error("error getGroupInboxConversationIdxByPageCount,uid:" + uid + ",fromuid:" + fromuid+ ",page:" + page + ",count:" + count,e);
			return new ArrayList<Long>();
		}
	}
	
	
	public void setGroupDmDao(CommerceGroupDmDao groupDmDao) {
		this.groupDmDao = groupDmDao;
	}

	public void setDmUnreadHashCounterService(
			DMUnreadHashCounterService dmUnreadHashCounterService) {
		this.dmUnreadHashCounterService = dmUnreadHashCounterService;
	}
	
	public void setContentStorage(ContentStorage contentStorage) {
		this.contentStorage = contentStorage;
	}

	public void setIndexCacheInitNotifyUrl(String indexCacheInitNotifyUrl) {
		this.indexCacheInitNotifyUrl = indexCacheInitNotifyUrl;
	}

	public void setHttpClient(ApacheHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public void setIdxExpireSeconds(long idxExpireSeconds) {
		this.idxExpireSeconds = idxExpireSeconds;
	}
	public void setIdxRedis(GroupIdxRedis idxRedis) {
		this.idxRedis = idxRedis;
	}
}
