package cn.galvevio.dm.service;

import cn.galvevio.api.SinaUser;
import cn.galvevio.dm.api.DMException;
import cn.galvevio.dm.constant.VerifyMiddleParam;
import cn.galvevio.dm.model.DirectMessage;

import java.util.Map;
import java.util.Set;

/**
 * API提供HTTP的调用Service，接口使用UID、TEXT、OTHER_UID和DMID作为参数
 * 
 */
public interface ApiService {
    /**
     * 根据uid/mid查询私信的ID
     * 
     * @param uid
     *            用户标识
     * @param mid
     *            消息的mid
     * @return 私信id
     */
    public long queryIdByMid(String uid, int mid);

    /**
     * 发私信通过EventCenter校验
     * 
     * @param dm
     *            私信
     * @param text
     *            私信内容
     * @param selfUid
     *            登陆用户id
     * @return 是否可以发私信
     */
    public boolean canDMPublish(DirectMessage dm, String text, int selfUid, Map<VerifyMiddleParam, Boolean> map,
            String otherScreenName, boolean proc) throws DMException;
    
    /**
     * 发私信通过EventCenter校验
     * 
     * @param dm
     *            私信
     * @param text
     *            私信内容
     * @param selfUid
     *            登陆用户id
     * @return 是否可以发私信
     */
    public boolean canDMPublish(DirectMessage dm, String text, int selfUid, Map<VerifyMiddleParam, Boolean> map,
            String otherScreenName) throws DMException;
    /**
     * 多收件人发私信通过EventCenter校验
     * 
     * @param dm
     *            私信
     * @param text
     *            私信内容
     * @param selfUid
     *            登陆用户id
     * @return 是否可以发私信
     */
    public boolean canDMBatchPublish(DirectMessage dm, String text, int selfUid, Map<VerifyMiddleParam, Boolean> map) throws DMException;

    /**
     * 删除私信通过EventCenter校验
     * 
     * @param selfUser
     *            登陆用户
     * @param otherUid
     *            私信对话者ID
     * @return
     */
    public boolean canDMDelete(SinaUser selfUser, long otherUid, String text, int selfUid, boolean proc) throws DMException;
    
    
    /**
     * 判断用户是否已经绑定手机
     * @param uid
     * @return
     */
    public boolean isBindMobile(long uid);
    
    /**
     * 获取客服UID列表
     * @return
     */
    public Set<Long> getCsrUids();
    /**
     * 判断用户是否为客服
     * @param uid
     * @return
     */
    public long getCsrByUid(long uid);
    /**
     * 获取员工UID列表
     * @return
     */
    public Set<Long> getStaffUids();
    /**
     * 判断用户是否为认证用户
     * @param uid
     * @return
     */
    public boolean isRealVerifyUser(long uid);
    
}
