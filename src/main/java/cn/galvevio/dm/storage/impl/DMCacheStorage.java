/*
 * Caches one descending long id array per key, with subclasses supplying the key, the DB loader,
 * the total count and the size cap. get reads through the cache and fills it from the DB on a
 * miss. update edits the array with getCas/cas, retrying CAS_RETRY_TIMES times before a forced
 * expiring set. delete drops the key. The size cap and the total count together decide whether a
 * delete is applied in place or drops the key.
 */
package cn.galvevio.dm.storage.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.util.CollectionUtil;
import cn.galvevio.dm.util.SearchUtil;
import cn.vika.memcached.CasValue;

import java.util.Date;
import java.util.List;

public abstract class DMCacheStorage extends BaseStorage
{
	
	public abstract int getTotalNumber(long... ownerid);
	
	public abstract long[] getFromDB(long... ownerid);
	
	public abstract String buildKey(long... ownerid);
	
	// 默认对象缓存数量
	public abstract int getSizeLimit();
	
	public List<Long> get(long... ownerid)
	{
		long start = System.currentTimeMillis();
		String key = buildKey(ownerid);
		long[] ids = (long[]) cacheStorage.get(key);
		if(ids == null)
		{
			if(ApiLogger.isDebugEnabled())
			{
				ApiLogger.debug(this.getClass().getName() + " : get uids " + CollectionUtil.arrToList(ownerid)
						+ " value is null");
			}
			ids = getFromDB(ownerid);
			cacheStorage.set(key, ids);
		}
		long end = System.currentTimeMillis();
		if((end - start) > 100)
		{
			ApiLogger.warn(new StringBuilder(256).append(this.getClass().getName() + " get , cost time=")
					.append((end - start)));
		}
		return CollectionUtil.arrToList(ids);
	}
	
	/**
	 * Same retry shape as the contact store: the result reflects only the CAS attempts, and the
	 * failure log reads ownerid[0].
	 */
	public boolean update(long id, UpdateType type, long... ownerid)
	{
		String key = buildKey(ownerid);
		try
		{
			long start = System.currentTimeMillis();
			boolean result = false;
			for(int t = 0; t < CAS_RETRY_TIMES; t++)
			{
				result = updateCache(id, type, key, false, ownerid);
				if(result)
					break;
			}
			if(!result)
			{
				ApiLogger.error(this.getClass().getName() + " fail to update cache, id=" + id + " owneruid="
						+ ownerid[0]);
				updateCache(id, type, key, true, ownerid);
			}
			
			long end = System.currentTimeMillis();
			if((end - start) > 100)
			{
				ApiLogger.warn(new StringBuilder(256).append(this.getClass().getName()).append(" update , cost time=")
						.append((end - start)));
			}
			return result;
		}
		catch(Exception e)
		{
			ApiLogger.error(this.getClass().getName() + " update fail, [key]=[" + key + "],[id]=[" + id + "],[type]=["
					+ type.name() + "]", e);
		}
		return false;
	}
	
	public boolean delete(long... ownerid)
	{
		String key = buildKey(ownerid);
		try
		{
			long start = System.currentTimeMillis();
			boolean result = cacheStorage.delete(key);
			long end = System.currentTimeMillis();
			if((end - start) > 100)
			{
				ApiLogger.warn(new StringBuilder(256).append(this.getClass().getName()).append(" delete , cost time=")
						.append((end - start)));
			}
			return result;
		}
		catch(Exception e)
		{
			ApiLogger
					.error(this.getClass().getName() + " delete fail, [key]=[" + key + "]", e);
		}
		return false;
	}
	
	/**
	 * 更新缓存
	 * 
	 * @param useSet
	 *            true表示使用set代替cas
	 */
	private boolean updateCache(long id, UpdateType type, String key, boolean useSet, long... ownerid)
	{
		CasValue<Object> casValues = cacheStorage.getCas(key);
		long[] arr = null;
		boolean loadFromDb = false;
		if(casValues == null)
		{
			arr = getFromDB(ownerid);
			loadFromDb = true;
		}
		else
		{
			arr = (long[]) casValues.getValue();
		}
		
		final boolean isEmpty = arr == null || arr.length == 0;
		
		if(isEmpty && UpdateType.add == type)
		{
			arr = new long[1];
			arr[0] = id;
		}
		else if(!isEmpty)
		{
			int index = SearchUtil.indexedBinarySearchDesc(arr, id); // 二分法查找id在降序数组中的位置
			final boolean exist = (index >= 0);
			// Adding an id that is already present, or deleting one that is absent, changes
			// nothing, though a DB-loaded array is still cached.
			if(exist && UpdateType.add == type || !exist && UpdateType.delete == type)
			{
				if(loadFromDb)
				{
					return cacheStorage.set(key, arr);
				}
				return true;
			}
			if(!exist && UpdateType.add == type)
			{
				index = -1 * (index + 1);
				if(arr.length < getSizeLimit())
				{
					long[] temp = new long[arr.length + 1];
					System.arraycopy(arr, 0, temp, 0, index);
					temp[index] = id;
					System.arraycopy(arr, index, temp, index + 1, arr.length - index);
					arr = temp;
				}
				else if(index >= 0 && index < arr.length)
				{
					for(int i = arr.length - 1; i > index; i--)
					{
						arr[i] = arr[i - 1];
					}
					arr[index] = id;
				}
			}
			else
			{
				// Deleting from a full array while the owner has more ids than it holds drops the
				// key, so the next read reloads from the DB. When the array was just loaded,
				// nothing was cached and nothing is dropped.
				if(arr.length == getSizeLimit() && arr.length < getTotalNumber(ownerid))
				{
					if(!loadFromDb)
					{
						cacheStorage.delete(key);
					}
					return true;
				}
				final long[] temp = new long[arr.length - 1];
				System.arraycopy(arr, 0, temp, 0, index);
				System.arraycopy(arr, index + 1, temp, index, arr.length - index - 1);
				arr = temp;
			}
		}
		if(useSet)
		{
			// 5分钟
			return cacheStorage.set(key, arr, new Date(300000L));
		}
		if(loadFromDb)
		{
			return cacheStorage.set(key, arr);
		}
		casValues.setValue(arr);
		return cacheStorage.cas(key, casValues);
	}
	
}
