/*
 * Base for memcache-backed caches: holds the cache client and the plugin props DAO, both set
 * through setters before use, plus a retry count constant for subclasses.
 */
package cn.galvevio.msg_center.cache.impl;

import cn.galvevio.msg_center.dao.MsgPluginPropsDao;

import com.weibo.api.commons.memcache.CacheAble;

public abstract class BaseMCCache {
    protected CacheAble<Object> mcStorage;
    protected MsgPluginPropsDao msgPluginPropsDao;
    
    protected static final int CAS_RETRY_TIMES = 2;
    
    public void setMcStorage(CacheAble<Object> mcStorage) {
        this.mcStorage = mcStorage;
    }
    
    public void setMsgPluginPropsDao(MsgPluginPropsDao msgPluginPropsDao) {
        this.msgPluginPropsDao = msgPluginPropsDao;
    }
}
