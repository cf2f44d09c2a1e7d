/*
 * Supplies DMCacheStorage with the outbox id list of one user. It builds the key "<uid>.o", loads
 * up to 200 ids through directMessageDao.getDMOut, caps the list at 200 and takes the total from
 * dmTotalCounterService.getOutCount. Only the first uid argument is used.
 */
package cn.galvevio.dm.storage.impl;

import cn.galvevio.dm.util.CollectionUtil;

import java.util.List;

public class OutStorage extends DMCacheStorage
{
    @Override
    public long[] getFromDB(long... owneruid)
    {
        if (owneruid == null)
        {
            return null;
        }
        // Offset 0, limit 200, matching getSizeLimit.
        List<Long> list = directMessageDao.getDMOut(owneruid[0], 0, 200);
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
        return uids[0] + ".o";
    }


    @Override
    public int getSizeLimit()
    {
        return 200;
    }

    @Override
    public int getTotalNumber(long... uids)
    {
        return dmTotalCounterService.getOutCount(uids[0]);
    }


}
