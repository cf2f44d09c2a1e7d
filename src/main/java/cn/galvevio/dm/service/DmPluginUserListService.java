package cn.galvevio.dm.service;

import java.util.Map;
import java.util.Set;

/**
 * Lookups against the plugin user whitelist, one id at a time, in batch, as a filtered subset, or
 * as the whole set.
 */
public interface DmPluginUserListService {
    /**
     * 是否位于插件用户列表中
     * @param uid
     * @return
     */
    public boolean isInPluginUserList(Long uid);
    /**
     * 是否位于插件用户列表中
     * @param uids
     * @return
     */
    public Map<Long,Boolean> isInPluginUserList(Long[] uids);
    /**
     * 筛选位于插件用户列表中
     * @param uids
     * @return
     */
    public Set<Long> screenPluginUserList(Long[] uids);
    /**
     * 获取所有的插件白名单用户id
     * @return
     */
    public Set<Long> getPluginUserList();
}
