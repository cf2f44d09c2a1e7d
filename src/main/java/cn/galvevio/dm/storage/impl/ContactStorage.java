/*
 * Caches each owner's contacts as one long array under owneruid + ".r": the first half holds
 * contact uids and the second half holds each contact's latest message id at the same offset, kept
 * in ascending order so binary searches work. Reads fill the cache from the DAO on a miss. update
 * edits the array through getCas/cas with a bounded retry, then falls back to an expiring set. The
 * add and delete helpers keep both halves aligned, and a 500-entry check matches what
 * getDataFromDb asks for.
 */
package cn.galvevio.dm.storage.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.vika.memcached.CasValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactStorage extends BaseStorage
{
	
	/**
	 * Walks the first half backwards, so uids come newest first; [a,b,c,10,20,30] yields [c,b,a].
	 */
	public List<Long> getUid(long owneruid)
	{
		long start = System.currentTimeMillis();
		long[] ids = get(owneruid);
		if(ids == null || ids.length == 0)
		{
			return new ArrayList<Long>();
		}
		List<Long> list = new ArrayList<Long>(ids.length / 2);
		int middle = ids.length / 2;
		for(int i = middle - 1; i >= 0; i--)
		{
			list.add(ids[i]);
		}
		long end = System.currentTimeMillis();
		if((end - start) > 100)
		{
			ApiLogger.warn(new StringBuilder(256).append("ContactStorage getUid , cost time=")
					.append((end - start)));
		}
		return list;
	}
	
	/**
	 * Walks the second half backwards, giving latest message ids newest first; [a,b,c,10,20,30]
	 * yields [30,20,10].
	 */
	public List<Long> getDM(long owneruid)
	{
		long start = System.currentTimeMillis();
		long[] ids = get(owneruid);
		if(ids == null || ids.length == 0)
		{
			return new ArrayList<Long>();
		}
		List<Long> list = new ArrayList<Long>(ids.length / 2);
		int middle = ids.length / 2;
		for(int i = ids.length - 1; i >= middle; i--)
		{
			list.add(ids[i]);
		}
		long end = System.currentTimeMillis();
		if((end - start) > 100)
		{
			ApiLogger.warn(new StringBuilder(256).append("ContactStorage getDM , cost time=")
					.append((end - start)));
		}
		return list;
	}
	
	/**
	 * Each uid's message id sits middle positions later; [a,b,c,10,20,30] yields [c,30], [b,20],
	 * [a,10].
	 */
	public List<long[]> getDmAndUid(long owneruid)
	{
		long start = System.currentTimeMillis();
		long[] ids = get(owneruid);
		if(ids == null || ids.length == 0)
		{
			return new ArrayList<long[]>();
		}
		List<long[]> list = new ArrayList<long[]>(ids.length / 2);
		int middle = ids.length / 2;
		for(int i = middle - 1; i >= 0; i--)
		{
			long[] arr = new long[2];
			arr[0] = ids[i];
			arr[1] = ids[i + middle];
			list.add(arr);
		}
		long end = System.currentTimeMillis();
		if((end - start) > 100)
		{
			ApiLogger.warn(new StringBuilder(256).append("ContactStorage getDmAndUid , cost time=")
					.append((end - start)));
		}
		return list;
	}
	
	/**
	 * 根据owneruid获取联系人id和最后一条消息id
	 */
	private long[] get(long owneruid)
	{
		String key = toKey(owneruid);
		// A miss loads from the DB and caches the result, even an empty array, so the next read
		// hits.
		long[] ids = (long[]) cacheStorage.get(key);
		if(ids == null)
		{
			if(ApiLogger.isDebugEnabled())
			{
				ApiLogger.debug(this.getClass().getName() + " : get owneruid " + owneruid + " value is null");
			}
			ids = getDataFromDb(owneruid);
			cacheStorage.set(key, ids);
		}
		return ids;
	}
	
	// 批量获取每个用户最后的联系人uid
	public Map<Long, Long> getLastContact(long[] ids)
	{
		// Null or empty input returns null rather than an empty map.
		if(ids == null || ids.length == 0)
		{
			return null;
		}
		long start = System.currentTimeMillis();
		String[] keys = new String[ids.length]; // 数组，用来取ids所对应的存储于memcache的key
		for(int i = 0; i < ids.length; i++)
		{
			keys[i] = toKey(ids[i]);
		}
		Map<Long, Long> result = new HashMap<Long, Long>(); // 数据map，结果集
		// One batch read covers every key; keys that are absent or map to null fall through to the
		// per-owner DB loads below.
		Map<String, Object> cache = cacheStorage.getMulti(keys);
		
		Map<String, Object> tmpCache = new HashMap<String, Object>();
		
		// 去掉cache中value为null的数据
		if(cache != null)
		{
			for(Map.Entry<String, Object> item : cache.entrySet())
			{
				if(item.getValue() != null)
				{
					tmpCache.put(item.getKey(), item.getValue());
				}
			}
		}
		cache = tmpCache;
		
		List<Long> noCacheIds = new ArrayList<Long>(); // 数组，从缓存中读取不到数据时用来进行数据库查询
		if(cache != null && !cache.isEmpty())
		{
			for(int i = 0; i < ids.length; i++)
			{
				long[] mappingContact = (long[]) cache.get(keys[i]); // 缓存中的ids对应的memcache的key的value 一维数组
				long lastContactUser = 0;
				if(mappingContact == null)
				{
					noCacheIds.add(ids[i]);
				}
				else if(mappingContact.length != 0)
				{
					// The uid at middle - 1 pairs with the largest message id, so it is the most
					// recent contact; an empty cached array adds no entry.
					int middle = (mappingContact.length / 2) - 1; // 取一维数组前半段中最后一条数据的Uid
					lastContactUser = mappingContact[middle];
					result.put(ids[i], lastContactUser);
				}
			}
		}
		else
		{
			for(long id : ids)
			{
				noCacheIds.add(id);
			}
		}
		
		// 表示没有缓存数据
		if(noCacheIds != null && !noCacheIds.isEmpty())
		{
			for(long noCacheId : noCacheIds)
			{
				long lastUser = 0;
				// Each missed owner costs one DAO query, and the array is cached even when empty.
				long[] tempContacts = getDataFromDb(noCacheId); // 从数据库中取数据一维数组结构数据
				if(tempContacts != null)
				{
					String key = toKey(noCacheId);
					cacheStorage.set(key, tempContacts); // 将符合数据格式的数据存入缓存
					if(tempContacts.length > 0)
					{
						lastUser = tempContacts[(tempContacts.length / 2) - 1];
						result.put(noCacheId, lastUser);
					}
				}
			}
		}
		
		long end = System.currentTimeMillis();
		if((end - start) > 100)
		{
			ApiLogger.warn(new StringBuilder(64).append("ContactStorage getMulti too slow, cost time=")
					.append((end - start)));
		}
		
		return result;
	}
	
	public boolean delete(long owneruid)
	{
		String key = toKey(owneruid);
		try
		{
			long start = System.currentTimeMillis();
			boolean result = cacheStorage.delete(key);
			long end = System.currentTimeMillis();
			if((end - start) > 100)
			{
				ApiLogger.warn(new StringBuilder(256).append("ContactStorage delete , cost time=")
						.append((end - start)));
			}
			return result;
		}
		catch(Exception e)
		{
			ApiLogger.error("ContactStorage delete fail, [key]=[" + key + "]", e);
		}
		return false;
	}
	
	/**
	 * Tries the CAS update CAS_RETRY_TIMES times and forces an expiring set if all fail. The
	 * return value reflects only the CAS attempts, so it is false even when the forced set
	 * succeeds; exceptions are logged and also give false.
	 */
	public boolean update(long owneruid, long otherid, long dmid, long preDmid, UpdateType type)
	{
		String key = toKey(owneruid);
		try
		{
			long start = System.currentTimeMillis();
			boolean result = false;
			for(int t = 0; t < CAS_RETRY_TIMES; t++)
			{
				result = updateCache(owneruid, otherid, key, dmid, preDmid, type, false);
				if(result)
					break;
			}
			
			if(!result)
			{
				ApiLogger.error("ContactStorage fail to update cache, id=" + dmid + " owneruid=" + owneruid
						+ " otheruid=" + otherid);
				updateCache(owneruid, otherid, key, dmid, preDmid, type, true);
			}
			
			long end = System.currentTimeMillis();
			if((end - start) > 100)
			{
				ApiLogger.warn(new StringBuilder(256).append("ContactStorage update , cost time=")
						.append((end - start)));
			}
			return result;
		}
		catch(Exception e)
		{
			ApiLogger.error("ContactStorage update fail, [key]=[" + key + "],[otheruid]=[" + otherid
					+ "],[dmid]=[" + dmid + "]", e);
		}
		return false;
	}
	
	/**
	 * 更新缓存
	 * 
	 * @param useSet
	 *            true表示使用set代替cas
	 */
	private boolean updateCache(long owneruid, long otherid, String key, long dmid, long preDmid, UpdateType type,
			boolean useSet)
	{
		// A null CAS value means no cached entry: the array comes from the DB and is written with
		// a plain set, as there is no CAS token to compare.
		CasValue<Object> casValues = cacheStorage.getCas(key);
		long[] ids = null;
		boolean loadFromDb = false;
		if(casValues == null)
		{
			ids = getDataFromDb(owneruid);
			loadFromDb = true;
		}
		else
		{
			ids = (long[]) casValues.getValue();
		}
		
		final boolean isEmpty = ids == null || ids.length == 0;
		// Deleting from an empty list changes nothing, but a DB-loaded empty array is still cached
		// so later reads skip the DB.
		if(isEmpty && type == UpdateType.delete)
		{
			if(loadFromDb)
			{
				return cacheStorage.set(key, ids);
			}
			return true;
		}
		// 说明新增消息，缓存处于不存在状态,走添加逻辑
		if(isEmpty && type == UpdateType.add)
		{
			ids = new long[2];
			ids[0] = otherid; // owneruid的联系人uid
			ids[1] = dmid;
		}
		else
		{
			if(UpdateType.delete == type)
			{
				ids = delete(owneruid, otherid, ids, dmid, preDmid);
			}
			else if(UpdateType.add == type)
			{
				ids = add(owneruid, otherid, ids, dmid, preDmid);
			}
		}
		// Null means delete dropped the whole key, so there is nothing to write and the update
		// counts as done.
		if(ids == null)
			return true;
		if(useSet)
		{
			// 5分钟
			return cacheStorage.set(key, ids, new Date(300000L));
		}
		if(loadFromDb)
		{
			return cacheStorage.set(key, ids);
		}
		casValues.setValue(ids);
		// cas fails if another writer changed the entry after getCas, which makes update retry
		// with fresh data.
		return cacheStorage.cas(key, casValues);
	}
	
	private long[] add(long ownerid, long otherid, long[] ids, long dmid, long preDmid)
	{
		int mid = ids.length / 2;
		int index = -1;
		for(int i = 0; i < ids.length / 2; i++)
		{
			if(otherid == ids[i])
			{
				index = i;
				break;
			}
		}
		if(index == -1) // index == -1,表示没找到,为新增
		{
			// A non-negative result means dmid is already cached, so the array is returned
			// unchanged.
			int idInsertIndex = Arrays.binarySearch(ids, mid, ids.length, dmid);
			if(idInsertIndex < 0)
			{
				idInsertIndex = -1 * (idInsertIndex + 1);
				// At 500 or more contacts the size stays fixed: pairs below the insertion point
				// shift left, dropping the pair with the smallest message id, and the new pair
				// goes in at idInsertIndex - 1; when dmid is below every cached id (idInsertIndex
				// == mid) nothing is inserted.
				if(mid >= 500)
				{
					for(int i = mid + 1; i < idInsertIndex; i++)
					{
						ids[i - 1] = ids[i];
						ids[i - 1 - mid] = ids[i - mid];
					}
					if(idInsertIndex != mid)
					{
						ids[idInsertIndex - 1] = dmid;
						ids[idInsertIndex - 1 - mid] = otherid;
					}
				}
				else
				{
					// Below that size the array grows by two. Example: [a,b,10,20] adding c with
					// 15 gives insertion point 3, and the copies build [a,c,b,10,15,20] with the
					// new middle at 3.
					long[] temp = new long[ids.length + 2];
					for(int i = mid; i < idInsertIndex; i++)
					{
						temp[i + 1] = ids[i];
						temp[i - mid] = ids[i - mid];
					}
					temp[idInsertIndex + 1] = dmid;
					temp[idInsertIndex - mid] = otherid;
					for(int i = idInsertIndex; i < ids.length; i++)
					{
						temp[i + 2] = ids[i];
						temp[i - mid + 1] = ids[i - mid];
					}
					ids = temp;
				}
			}
		}
		else
		{ // index != -1，找到,为更新
			int idInsertIndex = Arrays.binarySearch(ids, mid, ids.length, dmid); // idInsertIndex:消息id在后半段中的位置
			if(idInsertIndex > 0) // idInsertIndex > 0说明消息id重复
			{
				return ids;
			}
			idInsertIndex = -1 * (idInsertIndex + 1);
			if(idInsertIndex <= index + mid) // idInsertIndex <= index + mid说明不需要重排
			{
				return ids;
			}
			// Example: [a,b,c,10,20,30] updating a to 25 gives insertion point 5, past a's slot 3,
			// so the pairs between shift left and a lands in slot 1: [b,a,c,20,25,30].
			for(int i = index + mid; i < idInsertIndex - 1; i++)
			{
				ids[i] = ids[i + 1];
				ids[i - mid] = ids[i - mid + 1];
			}
			ids[idInsertIndex - 1] = dmid;
			ids[idInsertIndex - 1 - mid] = otherid;
		}
		return ids;
	}
	
	private long[] delete(long owneruid, long otherid, long[] ids, long dmid, long preDmid)
	{
		int middle = ids.length / 2;
		// preDmid is the contact's previous message id, or non-positive when there is none.
		int index = Arrays.binarySearch(ids, middle, ids.length, dmid);
		if(index < 0)
		{
			// cas uid为otherid,dmid不存在，说明有其它线程更新了uids
			return ids;
		}
		if(preDmid <= 0)
		{
			// When the array is full at 500 and the owner has more contacts than that, the key is
			// dropped and null stops updateCache, so the next read reloads from the DB.
			if(middle >= 500 && 500 < getTotalNumber(owneruid))
			{
				cacheStorage.delete(toKey(owneruid));
				return null;
			}
			// 没有前一条消息，移除该联系人
			long[] temp = new long[ids.length - 2];
			for(int i = middle; i < index; i++)
			{
				temp[i - 1] = ids[i];
				temp[i - middle] = ids[i - middle];
			}
			for(int i = index + 1; i < ids.length; i++)
			{
				temp[i - 2] = ids[i];
				temp[i - 1 - middle] = ids[i - middle];
			}
			ids = temp;
		}
		else
		{ // 用preDmid替换被删除的dmid
			int newIndex = Arrays.binarySearch(ids, middle, ids.length, preDmid);
			if(newIndex > 0)// 说明前一条消息已经存在，直接返回相同的结果
				return ids;
			// The loop below shifts the pairs from the insertion point up to the deleted slot
			// right by one, overwriting the deleted pair; [a,b,c,10,20,30] deleting b's 20 with
			// preDmid 5 gives [b,a,c,5,10,30].
			newIndex = -1 * (newIndex + 1);
			// 此处只需要更新index --> newIndex
			for(int i = index - 1; i >= newIndex; i--)
			{
				ids[i + 1] = ids[i];
				ids[i + 1 - middle] = ids[i - middle];
			}
			ids[newIndex] = preDmid;
			ids[newIndex - middle] = otherid;
		}
		return ids;
	}
	
	/**
	 * 从db获取联系人信息，并按缓存格式处理：前半段为联系人uid，后半段为对应的最后一条消息id
	 */
	private long[] getDataFromDb(long owneruid)
	{
		// The DAO rows are reversed into both halves, so the first row lands last.
		List<long[]> list = directMessageDao.getContact(owneruid, 0, 500);
		long[] ids = new long[list.size() * 2];
		if(list.isEmpty())
			return ids; // 由于读取不到数据时set空数组，这样经过类型转换不会出现异常
		// [0]:联系人 [1]:最后一条消息id
		int mid = list.size();
		for(int i = list.size() - 1, j = 0; i >= 0; i--, j++)
		{
			ids[j] = list.get(i)[0];
			ids[j + mid] = list.get(i)[1];
		}
		return ids;
	}
	
	private int getTotalNumber(long owneruid)
	{
		return dmTotalCounterService.getContactCount(owneruid);
	}
	
	private String toKey(long ownerid)
	{
		// Example: owner 123 maps to key "123.r".
		return ownerid + ".r";
	}
}
