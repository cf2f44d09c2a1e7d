/*
 * Caches each user's property JSON per plugin in memcache, one entry per uid and plugin id, stored
 * as a char array. set writes an entry, get reads one and getMulti reads many. On a miss both
 * readers load from the DAO, use "{}" when no row exists, and write the value back so the next
 * read hits the cache. Every method catches its own exceptions, logs them and returns a fallback,
 * and warns when a call takes over 100 ms.
 */
package cn.galvevio.msg_center.cache.impl;

import cn.galvevio.api.commons.util.ApiLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgPluginPropsMCCache extends BaseMCCache {

    /**
     * Returns the cache client's result; null props count as success without writing, and any
     * exception gives false.
     */
    public boolean set(long uid,byte pluginid, String props) {
        if (null == props) {
            return true;
        }
        
        try {
            long start = System.currentTimeMillis();
            String key = toKey(uid, pluginid);
            // Stored as char[] because get and getMulti cast cached values back to char[].
            char[] propsBytes = props.toCharArray();
            boolean result = mcStorage.set(key, propsBytes);
            
            long end = System.currentTimeMillis();
            if ((end - start) > 100) {
                ApiLogger.warn(new StringBuilder(64)
                        .append("MsgPluginSetMCCache set too slow, cost time=")
                        .append(end - start));
            }
            return result;
        } catch (Exception e) {
            ApiLogger.error("MsgPluginSetMCCache set fail, uid=" + uid
                    + ",pluginid=" + pluginid + ",props=" + props, e);
        }

        return false;
    }
    
    public String get(long uid,byte pluginid) {
        try {
            long start = System.currentTimeMillis();
            String key = toKey(uid, pluginid);
            char[] propsBytes=(char[]) mcStorage.get(key);
            String props;
            if (null == propsBytes) {
                // cache miss: load from DB and write it back to the cache
                props = getFromDB(uid, pluginid);
                propsBytes = props.toCharArray();
                // A failed or throwing write-back is only logged; the loaded props are still
                // returned.
                try {
                    boolean ret = mcStorage.set(key, propsBytes);
                    if (!ret) {
                        ApiLogger.error("MsgPluginSetMCCache get add back cache fail, uid="
                                    + uid + ",pluginid=" + pluginid);
                    }
                } catch (Exception e) {
                    ApiLogger.error("MsgPluginSetMCCache get add back cache error, uid="
                                    + uid + ",pluginid=" + pluginid,e);
                }
            }else{
                props=new String(propsBytes);
            }
            long end = System.currentTimeMillis();
            if ((end - start) > 100) {
                ApiLogger.warn(new StringBuilder(64)
                        .append("MsgPluginSetMCCache get too slow, cost time=")
                        .append(end - start));
            }
            return props;
        } catch (Exception e) {
            ApiLogger.error("MsgPluginSetMCCache get fail, uid=" + uid
                    + ",pluginid=" + pluginid,e);
        }
        return "{}";
    }
    
    public Map<Byte,String> getMulti(long uid,byte[] pluginids){
        try {
            Map<Byte, String> retPropsList = new HashMap<Byte, String>();
            // Null or empty input returns an empty map without touching the cache.
            if (null == pluginids || 0 == pluginids.length) {
                return retPropsList;
            }
            
            long start = System.currentTimeMillis();
            // keys[i] corresponds to pluginids[i], so the loop below reads cache results by the
            // same index.
            String[] keys = new String[pluginids.length];
            for (int i = 0; i < pluginids.length; i++) {
                keys[i] = toKey(uid, pluginids[i]);
            }
            
            Map<String, Object> propsListFromCache = mcStorage.getMulti(keys);
            List<Byte> noCachePluginids = new ArrayList<Byte>();
            for (int i = 0; i < pluginids.length; i++) {
                char[] propsBytes = (char[]) propsListFromCache.get(keys[i]);
                if (null == propsBytes) {
                    noCachePluginids.add(pluginids[i]);
                } else {
                    retPropsList.put(pluginids[i], new String(propsBytes));
                }
            }
            
            // fill cache misses from DB; plugins without stored props get "{}"
            if (!noCachePluginids.isEmpty()) {
                // All misses are loaded in one DAO call.
                Map<Byte, String> propsListFromDB = msgPluginPropsDao
                        .getPluginProps(uid, noCachePluginids);
                for (byte noCachePluginid : noCachePluginids) {
                    // Each write-back has its own try, so one failure does not stop the rest; if
                    // set throws, the put after it is skipped and that plugin is missing from the
                    // result.
                    try {
                        String key = toKey(uid, noCachePluginid);
                        boolean mcOperaRet;
                        if(propsListFromDB.containsKey(noCachePluginid)){
                            mcOperaRet =mcStorage.set(key,
                                    propsListFromDB.get(noCachePluginid).toCharArray());
                            retPropsList.put(noCachePluginid,
                                    propsListFromDB.get(noCachePluginid));
                        }else{
                            // Caching "{}" for plugins with no stored row keeps later reads from
                            // going to the DAO again.
                            mcOperaRet =mcStorage.set(key,"{}".toCharArray());
                            retPropsList.put(noCachePluginid,"{}");
                        }
                        if (!mcOperaRet) {
                            ApiLogger.error("MsgPluginSetMCCache getMulti add back cache fail, uid="
                                            + uid
                                            + ",pluginid="
                                            + noCachePluginid);
                        }
                    } catch (Exception e) {
                        ApiLogger.error("MsgPluginSetMCCache getMulti add back cache error, uid="
                                        + uid
                                        + ",pluginid="
                                        + noCachePluginid,e);
                    }
                }
            }
            
            long end = System.currentTimeMillis();
            if ((end - start) > 100) {
                ApiLogger.warn(new StringBuilder(64)
                        .append("MsgPluginSetMCCache getMulti too slow, cost time=")
                        .append(end - start));
            }
            return retPropsList;
        } catch (Exception e) {
            ApiLogger.error("MsgPluginSetMCCache getMulti fail, uid=" + uid
                    + ",pluginids=" + Arrays.toString(pluginids),e);
        }

        return new HashMap<Byte, String>();
    }
    
    /**
     * Example: uid 42 with plugin id 3 gives "42_3.ps"; a negative byte such as -1 gives
     * "42_-1.ps".
     */
    private String toKey(long uid, byte pluginid) {
        return uid + "_" + pluginid + ".ps";
    }
    
    /**
     * Never returns null: a missing row becomes "{}", which get relies on when it calls
     * toCharArray.
     */
    private String getFromDB(long uid, byte pluginid) {
        String props = msgPluginPropsDao.getPluginProps(uid, pluginid);
        if (null == props) {
            return "{}";
        }
        return props;
    }
}
