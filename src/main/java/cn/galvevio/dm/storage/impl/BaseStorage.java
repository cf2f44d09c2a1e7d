/*
 * Shared base for the direct-message cache stores: it holds the cache clients, the DAO and the
 * contact-count service, all injected through setters and read by subclasses, plus the add/delete
 * kind of an update and the CAS retry count. Its key-based delete removes one cache entry, logs a
 * warning when the call takes over 100 ms, and turns any exception into a logged false.
 */
package cn.galvevio.dm.storage.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.dao.DirectMessageDao;
import cn.galvevio.dm.service.DMTotalCounterService;

import com.weibo.api.commons.memcache.CacheAble;

public abstract class BaseStorage
{
	
	public static enum UpdateType
	{
		add, delete
	}
	
	protected CacheAble<Object> cacheStorage;
	
	protected CacheAble<Object> largedmCacheStorage;
	
	protected DirectMessageDao directMessageDao;
	
	protected DMTotalCounterService dmTotalCounterService;
	
	// 更新数据重试次数
	protected final static int CAS_RETRY_TIMES = 2;
	
	public CacheAble<Object> getCacheStorage()
	{
		return cacheStorage;
	}
	
	public void setCacheStorage(CacheAble<Object> cacheStorage)
	{
		this.cacheStorage = cacheStorage;
	}
	
	public CacheAble<Object> getLargedmCacheStorage()
	{
		return largedmCacheStorage;
	}
	
	public void setLargedmCacheStorage(CacheAble<Object> largedmCacheStorage)
	{
		this.largedmCacheStorage = largedmCacheStorage;
	}
	
	public void setDirectMessageDao(DirectMessageDao directMessageDao)
	{
		this.directMessageDao = directMessageDao;
	}
	
	public void setDmTotalCounterService(DMTotalCounterService dmTotalCounterService)
	{
		this.dmTotalCounterService = dmTotalCounterService;
	}
	
	public boolean delete(String key)
	{
		try
		{
			long start = System.currentTimeMillis();
			// The boolean comes straight from the cache client; this method decides false on its
			// own only when an exception is caught.
			boolean result = cacheStorage.delete(key);
			long end = System.currentTimeMillis();
			if((end - start) > 100)
			{
				ApiLogger.warn(new StringBuilder(256).append(this.getClass().getName() + " deleteByKey , cost time=")
						.append((end - start)));
			}
			return result;
		}
		catch(Exception e)
		{
			ApiLogger.error(this.getClass().getName() + " deleteByKey fail, [key]=[" + key + "]", e);
		}
		return false;
	}
	
}
