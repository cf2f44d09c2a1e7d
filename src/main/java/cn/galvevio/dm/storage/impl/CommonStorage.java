package cn.galvevio.dm.storage.impl;

import cn.galvevio.api.commons.util.ApiLogger;

/**
 * Small per-user answers kept in cache under "<uid><suffix>", e.g. "42.cb".
 */
public class CommonStorage extends BaseStorage
{

    /**
     * @return the cached value, or -1 when there is none or the cache fails
     */
    public int getInteger(long uid, String suffix)
    {
        String key = uid + suffix;
        try
        {
            Object value = cacheStorage.get(key);
            if (value instanceof Integer)
            {
                return (Integer) value;
            }
        }
        catch (Exception e)
        {
            ApiLogger.error("CommonStorage getInteger fail, [key]=[" + key + "]", e);
        }
        return -1;
    }

    public boolean set(long uid, String suffix, int value)
    {
        String key = uid + suffix;
        try
        {
            return cacheStorage.set(key, Integer.valueOf(value));
        }
        catch (Exception e)
        {
            ApiLogger.error("CommonStorage set fail, [key]=[" + key + "]", e);
        }
        return false;
    }
}
