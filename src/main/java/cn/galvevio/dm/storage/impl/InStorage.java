/*
 * Supplies DMCacheStorage with the inbox id list of one user. It builds the key "<uid>.i", loads
 * up to 200 ids through directMessageDao.getDMIn, caps the list at 200 and takes the total from
 * dmTotalCounterService.getInCount. Only the first uid argument is used.
 */
package cn.galvevio.dm.storage.impl;

import cn.galvevio.dm.util.CollectionUtil;

import java.util.List;

public class InStorage extends DMCacheStorage
{
    @Override
    public long[] getFromDB(long... owneruid)
    {
        if (owneruid == null)
        {
            return null;
        }
        // Offset 0, limit 200, matching getSizeLimit.
        List<Long> list = directMessageDao.getDMIn(owneruid[0], 0, 200);
        long[] ids = CollectionUtil.listToArr(list);
        return ids;
    }

    @Override
    public String buildKey(long... uids)
    {
        if (uids == null || uids.length == 0)
        {
            return null;
        }
        return uids[0] + ".i";
    }

    @Override
    public int getSizeLimit()
    {
        return 200;
    }

    @Override
    public int getTotalNumber(long... uids)
    {
        return dmTotalCounterService.getInCount(uids[0]);
    }

}
