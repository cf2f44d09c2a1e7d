/*
 * A do-nothing StorageAble: every write, CAS write and delete reports success without storing
 * anything, single and CAS reads return null, and incr and decr return -1 instead of the base
 * class's exception.
 */
package cn.galvevio.dm.storage.cache;

import cn.vika.memcached.CasValue;

import java.util.Date;
import java.util.Map;

public class EmptyStorage<T> extends StorageAble<T>
{

	@Override
	public boolean add(String key, T value)
	{
		return true;
	}

	@Override
	public boolean add(String key, T value, Date expdate)
	{
		return true;
	}

	@Override
	public T get(String key)
	{
		return null;
	}

	@Override
	public CasValue<T> getCas(String key)
	{
		return null;
	}
	
	@Override
	public Map<String, T> getMulti(String[] key)
	{
		// Callers get null here, not an empty map, so a batch read through this store must be
		// null-checked.
		return null;
	}

	@Override
	public boolean set(String key, T value)
	{
		return true;
	}
	
	@Override
	public boolean set(String key, T value, Date expdate)
	{
		return true;
	}
	
	@Override
	public boolean setCas(String key, CasValue<T> cas)
	{
		return true;
	}
	
	@Override
	public boolean setCas(String key, CasValue<T> cas, Date expdate)
	{
		return true;
	}

	@Override
	public boolean delete(String key)
	{
		return true;
	}

	@Override
	public long incr(String key)
	{
		return -1L;
	}

	@Override
	public long decr(String key)
	{
		return -1L;
	}
	
}
