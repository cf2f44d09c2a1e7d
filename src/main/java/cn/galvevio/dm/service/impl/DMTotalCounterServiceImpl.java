package cn.galvevio.dm.service.impl;

import cn.galvevio.dm.dao.DirectMessageDao;
import cn.galvevio.dm.service.DMTotalCounterService;

import com.weibo.api.commons.memcache.CacheAble;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Box counts of the DM box, counted from the relation and contact rows (directMessageDao): a
 * conversation counts received plus sent. The per-day and keyword counts are plain counters kept
 * in memcached (cacheStorage) under "uid.day.ic" and "uid.keyword.ik".
 */
public class DMTotalCounterServiceImpl implements DMTotalCounterService {

    protected DirectMessageDao directMessageDao;

    protected CacheAble<Object> cacheStorage;

    @Override
    public int getWithCount(long owneruid, long otheruid) {
        int[] counts = directMessageDao.getWithCount(owneruid, otheruid);
        return counts[0] + counts[1];
    }

    /**
     * The messages of one relation type only: 0 received from otheruid, 1 sent to it (as the
     * commerce count the aggregate adds for type 0, and the processor's first-conversation check).
     */
    @Override
    public int getWithCount(long owneruid, long otheruid, int type) {
        return directMessageDao.getWithCount(owneruid, otheruid)[type];
    }

    @Override
    public Map<Long, Integer> getWithsCount(long owneruid, List<Long> otheruids) {
        Map<Long, Integer> counts = new HashMap<Long, Integer>();
        for (Long otheruid : otheruids) {
            counts.put(otheruid, getWithCount(owneruid, otheruid));
        }
        return counts;
    }

    @Override
    public int getContactCount(long owneruid) {
        return directMessageDao.getContactCount(owneruid);
    }

    @Override
    public int getInCount(long owneruid) {
        return directMessageDao.getInCount(owneruid);
    }

    @Override
    public int getOutCount(long owneruid) {
        return directMessageDao.getOutCount(owneruid);
    }

    @Override
    public int getInKeywordCount(long uid, String keyword) {
        return getCounter(uid + "." + keyword + ".ik");
    }

    @Override
    public boolean incrInKeywordCount(long uid, String keyword) {
        return incrCounter(uid + "." + keyword + ".ik");
    }

    @Override
    public boolean setInKeywordCount(long uid, String keyword, long count) {
        return cacheStorage.set(uid + "." + keyword + ".ik", Long.valueOf(count));
    }

    @Override
    public int getInCountByDay(long uid, String day) {
        return getCounter(uid + "." + day + ".ic");
    }

    @Override
    public boolean incrInCountByDay(long uid, String day) {
        return incrCounter(uid + "." + day + ".ic");
    }

    @Override
    public boolean setInCountByDay(long uid, String day, long count) {
        return cacheStorage.set(uid + "." + day + ".ic", Long.valueOf(count));
    }

    private int getCounter(String key) {
        Object value = cacheStorage.get(key);
        return value == null ? 0 : ((Number) value).intValue();
    }

    private synchronized boolean incrCounter(String key) {
        return cacheStorage.set(key, Long.valueOf(getCounter(key) + 1L));
    }

    public void setDirectMessageDao(DirectMessageDao directMessageDao) {
        this.directMessageDao = directMessageDao;
    }

    public void setCacheStorage(CacheAble<Object> cacheStorage) {
        this.cacheStorage = cacheStorage;
    }
}
