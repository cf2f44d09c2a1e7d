/*
 * Caches, per owner, recent two-way messages as one long[] under "<owneruid>_w". The first half
 * holds message ids oldest first, which add's binary search treats as ascending, and the second
 * half holds the other party's uid at the same offset. get fills a miss from
 * directMessageDao.getWithAll with up to 150 rows, and getDMids, getDMidAndUid and getDMwithOther
 * read the array back newest first. update and deletePubWithCache change it through memcached
 * gets/cas on the same key. The private add and delete keep both halves aligned and cap the id
 * half at 150 entries.
 */
package cn.galvevio.dm.storage.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.service.DMPubCounterService;
import cn.vika.memcached.CasValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 双向私信的msgid和otheruid缓存
 * 前半部分存msgid，后半部分存对应的otheruid
 */
public class WithPubStorage extends BaseStorage
{
    /**
     * Used only by getTotalNumber. It must be injected through the setter before delete runs on a
     * full array.
     */
    protected DMPubCounterService dmPubCounterService;

    /**
     * 获取最近的双向mid和otheruid的set
     * @param owneruid
     * @return
     */
    public long[] get(long owneruid)
    {
        // Returns null for a non-positive uid, without touching the cache. On a cache miss the
        // array is rebuilt from the DB and stored with no expiry argument.
        long s = System.currentTimeMillis();
        if (owneruid <= 0L)
        {
            return null;
        }

        String key = toWithKey(owneruid);

        long[] ids = (long[]) cacheStorage.get(key);
        if (ids == null)
        {
            if (ApiLogger.isDebugEnabled())
            {
                ApiLogger.debug("WithPubStorage get owneruid " + owneruid + " value is null");
            }
            ids = getFromDB(owneruid);
            cacheStorage.set(key, ids);
        }

        long e = System.currentTimeMillis();
        if ((e - s) > 100L)
        {
            ApiLogger.warn(new StringBuilder(128)
                    .append("WithPubStorage get too slow, t=")
                    .append(e - s));
        }

        return ids;
    }

    /**
     * 更新双向缓存
     * @param owneruid
     * @param otheruid
     * @param msgid
     * @param type
     * @return
     */
    public boolean update(long owneruid, long otheruid, long msgid, UpdateType type)
    {
        String key = toWithKey(owneruid);
        try
        {
            long s = System.currentTimeMillis();
            boolean result = false;
            // Makes up to two CAS-based attempts. If both fail, the error is logged and one forced
            // write with useSet=true follows. Its result is not returned, so the caller still gets
            // false in that case. Any exception is logged and also yields false.
            for(int t=0;t<2;t++)
            {
                result = updateCache(owneruid, otheruid, key, msgid, type, false);
                if(result)
                {
                    break;
                }
            }
            if(!result)
            {
                ApiLogger.error("WithPubStorage fail to update cache, msgid="+msgid+" owneruid="+owneruid+" otheruid="+otheruid);
                updateCache(owneruid, otheruid, key, msgid, type, true);
            }
            long e = System.currentTimeMillis();
            if ((e - s) > 100L)
            {
                ApiLogger.warn(new StringBuilder(256)
                        .append("WithPubStorage update too slow, cost time=").append((e - s)));
            }
            return result;

        }
        catch (Exception e)
        {
            ApiLogger.error("WithPubStorage update failed, owneruid="
                    + owneruid, e);
            return false;
        }
    }


    /**
     * 获取最近的双向消息
     *
     * @param owneruid
     * @return
     */
    public List<Long> getDMids(long owneruid)
    {
        long s = System.currentTimeMillis();
        long[] ids = get(owneruid);

        if (ids == null || ids.length == 0)
        {
            return new ArrayList<Long>();
        }
        // With msgids [10,20,30] and uids [a,b,c] stored as [10,20,30,a,b,c], middle is 3 and the
        // loop returns 30,20,10, newest first.
        List<Long> list = new ArrayList<Long>(ids.length / 2);

        int middle = ids.length / 2;

        // 由于短的db返回结果按照时间降序,最近的时间最大。所以从大的开始入set
        for (int i = middle - 1; i >= 0; i--)
        {
            list.add(ids[i]);
        }

        long e = System.currentTimeMillis();
        if ((e - s) > 100L)
        {
            ApiLogger.warn(new StringBuilder(256)
                    .append("WithPubStorage getDMids too slow , cost time=")
                    .append((e - s)));
        }
        return list;
    }

    /**
     * 获取最近的双向消息的msgid和otheruid
     *
     * @param owneruid
     * @return
     */
    public List<long[]> getDMidAndUid(long owneruid)
    {
        long s = System.currentTimeMillis();
        long[] ids = get(owneruid);

        if (ids == null || ids.length == 0)
        {
            return new ArrayList<long[]>();
        }
        List<long[]> list = new ArrayList<long[]>(ids.length / 2);

        int middle = ids.length / 2;

        // 由于短的db返回结果按照时间降序,最近的时间最大。所以从大的开始入set
        for (int i = middle - 1; i >= 0; i--)
        {
            // Each pair is {msgid, otheruid}, taken from the same offset in the two halves.
            long[] arr = new long[2];
            arr[0] = ids[i];
            arr[1] = ids[i + middle];
            list.add(arr);
        }

        long e = System.currentTimeMillis();
        if ((e - s) > 100L)
        {
            ApiLogger.warn(new StringBuilder(256)
                    .append("WithPubStorage getDMidAndUid , cost time=")
                    .append((e - s)));
        }
        return list;
    }

    /**
     * 根据otheruid获取最近和对方的私信记录
     *
     * @param owneruid
     * @param otheruid
     * @return
     */
    public List<Long> getDMwithOther(long owneruid, long otheruid)
    {
        long s = System.currentTimeMillis();
        List<long[]> list = getDMidAndUid(owneruid);

        if (list == null || list.size() == 0)
        {
            return new ArrayList<Long>();
        }
        List<Long> result = new ArrayList<Long>();


        // Filters the newest-first pairs, so the msgids exchanged with otheruid keep that order.
        for (long[] item : list)
        {
            if (item[1] == otheruid)
            {
                result.add(item[0]);
            }
        }

        long e = System.currentTimeMillis();
        if ((e - s) > 100L)
        {
            ApiLogger.warn(new StringBuilder(256)
                    .append("WithPubStorage getDMwithOther , cost time=")
                    .append((e - s)));
        }
        return result;
    }

    /**
     * 更新双向缓存
     * @param owneruid
     * @param otheruid
     * @param key
     * @param msgid
     * @param type
     * @param useSet
     * @return
     */
    private boolean updateCache(long owneruid, long otheruid, String key, long msgid, UpdateType type, boolean useSet)
    {
        //从memcached简单获取
        CasValue<Object> casValues = cacheStorage.getCas(key);
        // A CAS miss loads from the DB, and that array is later written with a plain set because
        // there is no CAS token to compare against.
        long[] ids = null;
        boolean loadFromDb = false;
        if(casValues == null)
        {
            ids = getFromDB(owneruid);
            loadFromDb = true;
        }
        else
        {
            ids = (long[]) casValues.getValue();
        }
        boolean notExist = ids == null || ids.length == 0;


        // Deleting from an empty record changes nothing. Only an array freshly loaded from the DB
        // is stored, so the empty result is cached.
        if(notExist && type == UpdateType.delete)
        {
            //从db加载的结果写入缓存，否则无需更新
            if(loadFromDb)
            {
                return cacheStorage.set(key, ids);
            }
            return true;
        }

        if(notExist && type == UpdateType.add)
        {
            ids = new long[2];
            ids[0] = msgid;
            ids[1] = otheruid;
        }
        else if(!notExist && type == UpdateType.delete)
        {
            ids = delete(owneruid, otheruid, ids, msgid);
        }
        else if(!notExist && type == UpdateType.add)
        {
            ids = add(msgid, otheruid, ids);
        }

        // Null comes only from delete after it has removed the whole key, so there is nothing left
        // to write.
        if(ids == null)
        {
            return true;
        }

        if (useSet)
        {
            // Forced write used after the CAS attempts in update have failed. It passes new Date(5
            // * 60 * 1000) as the expiry argument.
            return cacheStorage.set(key, ids, new Date(5 * 60 * 1000));
        }
        else
        {
            //从db加载的用set，否则用cas
            if(loadFromDb)
            {
                return cacheStorage.set(key, ids);
            }
            else
            {
                // The CAS fails if the entry changed since getCas, and update then retries from a
                // fresh read.
                casValues.setValue(ids);
                return cacheStorage.cas(key, casValues);
            }

        }
    }



    public int deletePubWithCache(long owneruid, long otheruid, long maxMsgId)
    {
        String key = toWithKey(owneruid);
        //先参数校验
        if(owneruid < 0L || otheruid < 0L || maxMsgId <= 0L)
        {
            return -1;
        }
        try
        {
            long s = System.currentTimeMillis();
            int count = 0;
            boolean result = false;
            CasValue<Object> casValues = cacheStorage.getCas(key);
            long[] ids = null;
            //如果为null，则不需要删除
            if(casValues ==null )
            {
                return 0;
            }
            ids = (long[]) casValues.getValue();
            if(ids == null || ids.length == 0)
            {
                return 0;
            }

            List<Long[]> filterIds = new ArrayList<Long[]>();
            int middle = ids.length/2;
            //找出与otheruid的私信
            for(int i=middle;i<ids.length;i++)
            {
                if(ids[i] == otheruid && ids[i-middle] <= maxMsgId)
                {
                    Long[] item = new Long[2];
                    item[0] = ids[i-middle];
                    item[1] = ids[i];
                    filterIds.add(item);
                }
            }

            if(filterIds.isEmpty())
            {
                return 0;
            }

            long[] ret = new long[ids.length - filterIds.size()*2];
            int retMiddle = ret.length/2;
            //构造新的数组
            int k = 0;
            int j = 0;
            // Walks the id half with pointer j into the matches. Because both run in array order,
            // a match only has to be compared with filterIds[j], and j stops at the last match.
            // Example: msgids [5,7,9], uids [a,b,a], otheruid a, maxMsgId 9 gives matches
            // (5,a),(9,a), and ret becomes [7,b].
            for(int i=0;i<middle;i++)
            {
                Long[] item = filterIds.get(j);
                if(item[0] == ids[i])
                {
                    if(j<filterIds.size()-1)
                    {
                        j++;
                    }
                }
                else
                {
                    ret[k] = ids[i];
                    ret[k+retMiddle] = ids[i+middle];
                    k++;
                }
            }

            casValues.setValue(ret);
            //重试两次
            for(int t=0;t<2;t++)
            {
                result = cacheStorage.cas(key, casValues);
                if(result)
                {
                    break;
                }
            }
            if(!result)
            {
                ApiLogger.error("WithPubStorage fail to deletePubWith cache, owneruid="+owneruid+" otheruid="+otheruid);
                result = cacheStorage.set(key, ret, new Date(5 * 60 * 1000));
            }

            if(result)
            {
                count = filterIds.size();
            }
            long e = System.currentTimeMillis();
            if ((e - s) > 100L)
            {
                ApiLogger.warn(new StringBuilder(256)
                        .append("WithPubStorage deletePubWith too slow, cost time=")
                        .append((e - s)));
            }
            return count;

        }
        catch (Exception e)
        {
            ApiLogger.error("WithPubStorage update failed, owneruid="
                    + owneruid, e);
            return -1;
        }

    }

    public boolean deletePubWithCache(long owneruid)
    {
        String key = toWithKey(owneruid);

        try
        {
            long s = System.currentTimeMillis();
            // Drops the entry entirely, so the next get reloads it from the DB. It returns false
            // if the delete throws.
            boolean result = cacheStorage.delete(key);
            long e = System.currentTimeMillis();
            if ((e - s) > 100L)
            {
                ApiLogger.warn(new StringBuilder(256)
                        .append(this.getClass().getName())
                        .append(" deletePubWithCache , cost time=")
                        .append((e - s)));

            }
            return result;

        }
        catch (Exception e)
        {
            ApiLogger.error(this.getClass().getName()
                    + " deletePubWithCache fail, [key]=[" + key + "]", e);
        }
        return false;
    }

    public static void main(String[] args)
    {
        // Builds a two-entry array by hand, feeds add three new msgids in turn and prints the
        // resulting array.
        WithPubStorage wp = new WithPubStorage();

        int k = 4;
        long[] ids = new long[k];
        int middle = k / 2;
        int i = 2;
        int j = 0;
        for (; i > 0; i--)
        {
            ids[j] = i;
            ids[j + middle] = i;
            j++;
        }

        long[] ret = wp.add(151, 151, ids);
        ret = wp.add(152, 152, ret);
        ret = wp.add(153, 153, ret);

        for (long a : ret)
        {
            System.out.println(a);
        }
    }

    /**
     * 新加一条双向私信的otheruid和mid
     *
     * @param msgid
     * @param otheruid
     * @param ids
     * @return
     */
    private long[] add(long msgid, long otheruid, long[] ids)
    {
        // A msgid already in the id half leaves the array unchanged, so the binary search below
        // can only return a negative insertion point.
        int middleIndex = ids.length/2;
        for(int i=0;i<ids.length/2;i++)
        {
            if(msgid == ids[i])
            {
                return ids;
            }
        }
        int msgidInsertIndex = Arrays.binarySearch(ids, 0, middleIndex, msgid);

        if (msgidInsertIndex < 0)
        {
            msgidInsertIndex = -1 * (msgidInsertIndex + 1);
            // 如果到达上限则抛弃
            if (middleIndex >= 150)
            {
                if (msgidInsertIndex == 0)
                {
                    return ids;
                }
                for (int i = 0; i < msgidInsertIndex - 1; i++)
                {
                    ids[i] = ids[i + 1];
                    ids[i + middleIndex] = ids[i + middleIndex + 1];
                }
                ids[msgidInsertIndex - 1] = msgid;
                ids[msgidInsertIndex - 1 + middleIndex] = otheruid;
            }
            else
            {
                // Grows both halves by one. Example: ids [10,30,a,c] with msgid 20 and uid b has
                // insertion point 1; the copies give [10,20,30,a,b,c], with the middle copy moving
                // the remaining msgids plus the leading uids in one go.
                long[] temp = new long[ids.length + 2];
                System.arraycopy(ids, 0, temp, 0, msgidInsertIndex);
                temp[msgidInsertIndex] = msgid;
                System.arraycopy(ids, msgidInsertIndex, temp, msgidInsertIndex + 1, middleIndex);
                temp[msgidInsertIndex + 1 + middleIndex] = otheruid;
                System.arraycopy(ids, msgidInsertIndex + middleIndex, temp, msgidInsertIndex + middleIndex + 2,
                        ids.length - msgidInsertIndex - middleIndex);
                ids = temp;
            }
        }
        return ids;
    }

    /**
     * 删除一条双向私信的otheruid和mid
     *
     * @param owneruid
     * @param otherid
     * @param ids
     * @param msgid
     * @return
     */
    private long[] delete(long owneruid, long otherid, long[] ids, long msgid)
    {
        int deleteIndex;
        boolean exist = false;
        int middle = ids.length / 2;
        for (deleteIndex = 0; deleteIndex < middle; deleteIndex++)
        {
            if (msgid == ids[deleteIndex])
            {
                exist = true;
                break;
            }
        }

        if (!exist)
        {
            return ids;
        }

        // 如果大小已达到上限，且总数大于150则直接删除缓存
        if (middle >= 150
                && 150L < getTotalNumber(owneruid))
        {
            cacheStorage.delete(toWithKey(owneruid));
            return null;
        }
        else
        {
            // Shrinks both halves by one. Example: [10,20,30,a,b,c] deleting 20 gives [10,30,a,c].
            long[] temp = new long[ids.length - 2];
            System.arraycopy(ids, 0, temp, 0, deleteIndex);
            System.arraycopy(ids, deleteIndex + 1, temp, deleteIndex, middle - 1);
            System.arraycopy(ids, deleteIndex + 1 + middle, temp, deleteIndex + middle - 1, ids.length - deleteIndex
                    - middle - 1);
            return temp;
        }
    }

    /**
     * 从数据库获取双向消息的数据，返回mid和otheruid
     *
     * @param owneruid
     * @return
     */
    private long[] getFromDB(long owneruid)
    {
        // Offset 0, limit 150, the same cap add keeps. The DB rows arrive newest first, per the
        // comment above, so the loop reverses them into oldest-first order and splits each row
        // into the two halves.
        List<long[]> list = directMessageDao.getWithAll(owneruid, 0, 150);

        long[] ids = new long[list.size() * 2];
        if (list.isEmpty())
        {
            return ids;
        }

        int mid = list.size();
        int j = 0;
        for (int i = list.size() - 1; i >= 0; i--)
        {
            ids[j] = list.get(i)[0];
            ids[j + mid] = list.get(i)[1];
            j++;
        }

        return ids;
    }

    private long getTotalNumber(long owneruid)
    {
        return dmPubCounterService.getTotalCount(owneruid);
    }

    /**
     * 创建key值
     *
     * @param owneruid
     * @return
     */
    private String toWithKey(long owneruid)
    {
        // This key is shared by every cache read and write in this class.
        return owneruid + "_w";
    }

    public void setDmPubCounterService(
            DMPubCounterService dmPubCounterService)
    {
        this.dmPubCounterService = dmPubCounterService;
    }
    
}
