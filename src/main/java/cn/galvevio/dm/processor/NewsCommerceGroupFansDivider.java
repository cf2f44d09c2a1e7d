/*
 * Supplies a fixed fan list for a commerce group send instead of looking fans up, by wrapping
 * receiverUidAry as the fans.
 */
package cn.galvevio.dm.processor;

import cn.galvevio.api.user.UserAttentions;

import java.util.Map;

/**
 * 新闻代理号群发
 */
public class NewsCommerceGroupFansDivider extends CommerceGroupDmFansDivider {

    /**
     * 负责对指定receiverUid的标准化输出
     *
     * @param paramMap
     * @return
     */
    protected  UserAttentions getSpecifiedFans(Map<Object, Object> paramMap){
        // Without receiverUidAry there is no fan list to return, so the call fails.
        if (receiverUidAry == null){
            throw new RuntimeException(this.getClass().getName() + "; getSpecifiedFans(); receiverUidAry is null");
        }

        UserAttentions ua = new UserAttentions();
        ua.setLastAddtime(0L);
        ua.setAttentions(receiverUidAry);

        return ua;
    }
}
