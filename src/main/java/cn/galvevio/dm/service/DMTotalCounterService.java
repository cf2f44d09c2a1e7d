package cn.galvevio.dm.service;

import java.util.List;
import java.util.Map;

/**
 * Description:私信信封和私信List的Counter服务
 * 
 */
public interface DMTotalCounterService {

    /**
     * 获取uid和withUid的共通私信数（收件+发件）
     * 
     * @param uid
     * @param withUid
     * @return
     */
    public int getWithCount(long uid, long withUid);
    
    /**
     * Overload of getWithCount(uid, withUid) that takes an extra effectiveCprCount. Nothing here
     * defines that value's meaning or range, so callers should not assume both forms return the
     * same count.
     */
    public int getWithCount(long uid, long withUid, int effectiveCprCount);

    /**
     * 批量获取uid和contacts中每一个人的共通私信数（收件+发件）
     * @param uid
     * @param withUids
     * @return
     */
    public Map<Long, Integer> getWithsCount(long uid, List<Long> withUids);
    
    /**
     * 获取所有联系人个数
     * 
     * @param uid
     * @return
     */
    public int getContactCount(long uid);

    /**
     * 获取uid的收件箱私信总数
     * 
     * @param uid
     * @return
     */
    public int getInCount(long uid);

    /**
     * 获取uid的发件箱私信总数
     * 
     * @param uid
     * @return
     */
    public int getOutCount(long uid);

    /**
     * 
     * @param uid
     * @param keyword
     * @return
     */
    public int getInKeywordCount(long uid, String keyword);

    /**
     * 
     * @param uid
     * @param keyword
     * @return
     */
    public boolean incrInKeywordCount(long uid, String keyword);
    
    /**
     * 
     * @param uid
     * @param keyword
     * @return
     */
    public boolean setInKeywordCount(long uid, String keyword, long count);

    /**
     * 获取uid的某天的收件箱私信出现次数
     * 
     * @param uid
     * @return
     */
    public int getInCountByDay(long uid, String day);
    
    /**
     * 增加uid的某天的收件箱私信总数
     * 
     * @param uid
     * @return
     */
    public boolean incrInCountByDay(long uid, String day);
    
    /**
     * 设置uid的某天的收件箱私信总数
     * 
     * @param uid
     * @return
     */
    public boolean setInCountByDay(long uid, String day, long count);
}
