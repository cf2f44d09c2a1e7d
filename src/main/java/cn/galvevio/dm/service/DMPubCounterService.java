package cn.galvevio.dm.service;

/**
 * Description:私信信封Counter服务
 * 
 */
public interface DMPubCounterService {

    /**
     * Increase unread count of direct msg for uid.
     * @param uid
     * @return
     */
    public boolean incrUnreadCount(long uid);

    /**
     * Increase total count of direct msg for uid.
     * @param uid
     * @return
     */
    public boolean incrTotalCount(long uid);

    /**
     * Decrease total count of direct msg for uid.
     * @param uid
     * @param count
     * @return
     */
    public boolean decrTotalCount(long uid, long count);
    
    /**
     * Reset unread count of direct msg for uid.
     * @param uid
     * @return
     */
    public boolean resetUnreadCount(long uid);

    /**
     * 获取uid的私信未读数
     * 
     * @param uid
     * @return
     */
    public int getUnreadCount(long uid);

    /**
     * 获取uid的私信总数
     * 
     * @param uid
     * @return
     */
    public int getTotalCount(long uid);

    /**
     * 获取含有关键字keyword的私信数
     * 
     * @param uid
     * @return
     */
    public int getInKeywordCount(long uid, String keyword);

    /**
     * 增加含有关键字keyword的私信数
     * 
     * @param uid
     * @return
     */
    public boolean incrInKeywordCount(long uid, String keyword);
    
    /**
     * 设置含有关键字keyword的私信数
     * 
     * @param uid
     * @return
     */
    public boolean setInKeywordCount(long uid, String keyword, long count);

    /**
     * 取得特定日期的私信发信数目
     * @param uid
     * @param keyword
     * @return
     */
    public int getCountByDay(long uid, String keyword) ;
    
    /**
     * 增加特定日期的私信发信数目
     * @param uid
     * @param keyword
     * @return
     */
    public boolean incrCountByDay(long uid, String keyword) ;
    
    /**
     * 设置特定日期的私信发信数目
     * @param uid
     * @param keyword
     * @return
     */
    public boolean setCountByDay(long uid, String keyword, long count);
    
}
