/*
 * Caches, per owner uid, a list of DMFriendsOpera records, serialized by DMFriendsOperasPBUtil
 * under the key "<owneruid>.fop". getOperas reads the cache and falls back to directMessageDao
 * when the entry is missing or unreadable, writing the reloaded list back. addOpera works on the
 * list getOperas returns: it replaces any record for the same other uid and friend type and
 * rewrites the whole list. delete drops the entry so the next getOperas reloads it. Each public
 * method logs a warning when it takes over 100 ms.
 */
package cn.galvevio.dm.storage.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.model.DMFriendsOpera;
import cn.galvevio.dm.model.DMFriendsOperasPBUtil;

import java.util.List;

public class FriendsOperaStorage extends BaseStorage
{

    public List<DMFriendsOpera> getOperas(long owneruid)
    {
        long s = System.currentTimeMillis();
        String key = toKey(owneruid);

        // The entry is expected to be the byte form written by toPB below; on a miss value stays
        // null and the DAO load runs.
        byte[] value = (byte[]) cacheStorage.get(key);
        List<DMFriendsOpera> retOperas = null;
        if (null != value)
        {
            retOperas = DMFriendsOperasPBUtil.parseFromPB(value);
            // A null from parseFromPB marks the entry as unreadable. It is deleted and retOperas
            // stays null, so the block below reloads and overwrites it.
            if (null == retOperas)
            {
                ApiLogger.warn("FriendsOperaStorage parse PB Data fail when getOperas. key="
                        + key);
                cacheStorage.delete(key);
            }
        }

        if (null == retOperas)
        {
            // Loads offset 0, limit 500, the same cap addOpera applies. The result is then cached
            // with no expiry argument.
            retOperas = directMessageDao.getDMFriendsOpera(owneruid, 0, 500);
            // cache on memcached
            value = DMFriendsOperasPBUtil.toPB(retOperas);
            cacheStorage.set(key, value);
        }

        long e = System.currentTimeMillis();
        if ((e - s) > 100L)
        {
            ApiLogger.warn(new StringBuilder(128)
                    .append("FriendsOperaStorage getOperas, cost time=")
                    .append(e - s));
        }
        return retOperas;
    }

    /**
     * 增加一条私信好友操作
     * 
     * @param opera
     * @return
     */
    public boolean addOpera(DMFriendsOpera opera)
    {
        long s = System.currentTimeMillis();
        // Because this goes through getOperas, a cache miss is filled from the DAO before the
        // change is applied. A null list means nothing is updated.
        List<DMFriendsOpera> operas = getOperas(opera.owneruid);
        if (null == operas)
        {
            return false;
        }

        int index = -1;
        // A record is matched by otheruid plus friendType. Only the first match is removed, so the
        // new record replaces it rather than sitting beside it.
        for (int i = 0; i < operas.size(); i++)
        {
            DMFriendsOpera operaItem = operas.get(i);
            if (operaItem.otheruid == opera.otheruid
                    && operaItem.friendType == opera.friendType)
            {
                index = i;
                break;
            }
        }

        if (index >= 0)
        {
            operas.remove(index);
        }

        index = -1;
        // The new record goes before the first entry with a strictly smaller time, which keeps
        // newest-first order if the list already has it. For times [30,20,10], a new 20 finds
        // index 2 and the list becomes [30,20,20,10]; a time older than every entry is appended.
        for (int i = 0; i < operas.size(); i++)
        {
            DMFriendsOpera operaItem = operas.get(i);
            if (operaItem.time < opera.time)
            {
                index = i;
                break;
            }
        }

        if (index >= 0)
            operas.add(index, opera);
        else
            operas.add(opera);

        // Keeps only the first 500 entries, so the oldest are dropped.
        if (operas.size() > 500)
        {
            operas = operas.subList(0, 500);
        }

        String key = toKey(opera.owneruid);
        byte[] value = DMFriendsOperasPBUtil.toPB(operas);
        boolean ret = cacheStorage.set(key, value);
        if (!ret)
        {
            ApiLogger.warn(new StringBuilder(128)
                    .append("FriendsOperaStorage addOpera fail. owneruid=")
                    .append(opera.owneruid).append(", otheruid=")
                    .append(opera.otheruid).append(",operaType=")
                    .append(opera.operaType).append(",time=")
                    .append(opera.time));
        }

        long e = System.currentTimeMillis();
        if ((e - s) > 100L)
        {
            ApiLogger.warn(new StringBuilder(128)
                    .append("FriendsOperaStorage addOpera fail. owneruid=")
                    .append(opera.owneruid).append(", otheruid=")
                    .append(opera.otheruid).append(",operaType=")
                    .append(opera.operaType).append(",time=")
                    .append(opera.time));
        }

        return ret;
    }

    public boolean delete(long owneruid)
    {
        long s = System.currentTimeMillis();
        String key = toKey(owneruid);
        boolean ret = cacheStorage.delete(key);
        long e = System.currentTimeMillis();
        if ((e - s) > 100L)
        {
            ApiLogger.warn(new StringBuilder(64)
                    .append("FriendsOperaStorage delete, cost time=")
                    .append(e - s));
        }
        return ret;
    }

    private String toKey(long owneruid)
    {
        return owneruid + ".fop";
    }
}
