/*
 * Abstract generic key-value cache contract keyed by String: plain and expiring add and set, reads
 * of one value, of a CAS-wrapped value or of many keys, CAS writes with optional expiry, and
 * delete.
 */
package cn.galvevio.dm.storage.cache;

import cn.vika.memcached.CasValue;

import java.util.Date;
import java.util.Map;

public abstract class StorageAble<T>
{
	
	public abstract boolean add(String key, T value);
	
	public abstract boolean add(String key, T value, Date expdate);
	
	public abstract T get(String key);
	
	public abstract CasValue<T> getCas(String key);
	
	public abstract Map<String, T> getMulti(String[] key);
	
	public abstract boolean set(String key, T value);
	
	public abstract boolean setCas(String key, CasValue<T> cas);
	
	public abstract boolean set(String key, T value, Date expdate);
	
	public abstract boolean setCas(String key, CasValue<T> cas, Date expdate);
	
	/**
	 * Subclasses without counters inherit this default, which throws IllegalArgumentException
	 * carrying the key; decr behaves the same way.
	 */
	public long incr(String key)
	{
		throw new IllegalArgumentException(new StringBuffer(32).append("Unsupport incr for key=").append(key).toString());
	}
	
	public long decr(String key)
	{
		throw new IllegalArgumentException(new StringBuffer(32).append("Unsupport incr for key=").append(key).toString());
	}
	
	public abstract boolean delete(String key);
	
}
