/*
 * Supplies DMCacheStorage with the id list of messages between two users. Every method expects
 * exactly {owneruid, otheruid}: getFromDB and buildKey return null for any other length. The key
 * is "<owneruid>.<otheruid>.w", up to 200 ids are loaded through directMessageDao.getDMWith, and
 * the total comes from dmTotalCounterService.getWithCount.
 */
package cn.galvevio.dm.storage.impl;

import cn.galvevio.dm.util.CollectionUtil;

import java.util.List;

public class WithStorage extends DMCacheStorage
{
    @Override
    public long[] getFromDB(long... uids)
    {
        if (uids == null || uids.length != 2)
        {
            return null;
        }
        long owneruid = uids[0];
        long otheruid = uids[1];
        // Offset 0, limit 200, matching getSizeLimit.
        List<Long> list = directMessageDao.getDMWith(owneruid, otheruid, 0, 200);
        long[] ids = CollectionUtil.listToArr(list);
        return ids;
    }

    @Override
    public String buildKey(long... uids)
    {
        if (uids == null || uids.length != 2)
        {
            return null;
        }
        long owneruid = uids[0];
        long otheruid = uids[1];
        // The key depends on argument order, so (owner, other) and (other, owner) map to separate
        // entries.
        return owneruid + "." + otheruid + ".w";
    }


    @Override
    public int getSizeLimit()
    {
        return 200;
    }

    @Override
    public int getTotalNumber(long... uids)
    {
        return dmTotalCounterService.getWithCount(uids[0], uids[1]);
    }
}
