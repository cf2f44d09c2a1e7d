package cn.galvevio.dm.service;

import cn.galvevio.api.SinaUser;
import cn.galvevio.dm.constant.VerifyMiddleParam;
import cn.galvevio.dm.model.DirectMessage;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 私信关系验证接口
 * 
 */
public interface DMVerifyService {

	/**
	 * other是否可以给uid发私信
	 * 
	 * @param user
	 *            uid
	 * @param other
	 *            otherUid
	 * @return 返回是否满足条件
	 */
	public boolean valid(SinaUser user, SinaUser other);

	/**
	 * other是否可以给uid发私信
	 * 
	 * @param user
	 *            uid
	 * @param other
	 *            otherUid
	 * @param map
	 *            M/D/W/L/Q
	 * @return 返回是否满足条件
	 */
	public boolean valid(SinaUser user, SinaUser other, Map<VerifyMiddleParam, Boolean> map);

	/**
	 * other是否可以给uid发私信
	 * 
	 * @param user
	 *            收件人
	 * @param other
	 *            uid
	 * @param map
	 *            M/D/W/L/Q
	 * @param dm
	 *            私信
	 * @return true可以根据dm发私信
	 */
	public boolean valid(SinaUser user, SinaUser other, Map<VerifyMiddleParam, Boolean> map, DirectMessage dm);

	/**
	 * 批量校验是否可以给 user 发私信
	 * 
	 * @param user
	 *            用户
	 * @param multi
	 *            多用户
	 * @param map
	 *            M/D/W
	 * @param valids
	 *            多uid
	 * @return 多uid
	 */
	public List<Long> validBatch(SinaUser user, Map<Long, SinaUser> multi, Map<VerifyMiddleParam, Boolean> map,
			List<Long> valids);
	
	/**
     * uid和otherUid是否存在互通或群组私信
     * @param uid
     * @param otherUid
     * @return
     */
    public boolean hasDM(long uid, long otherUid);

    /**
     * otherUid是否关注了uid
     * @param uid
     * @param otherUid
     * @return
     */
    public boolean isAttention(long uid, long otherUid);

    /**
     * 校验uid是否为客服
     * @param uid
     * @return
     */
    public boolean isCustomer(long uid);
    
    /**
     * 判断uid是否可以给otherUid发私信
     * @param uid
     * @param otherUid
     * @return
     */
    public boolean canSendDm(long uid, long otherUid);
    
    /**
     * 判断官微搬运
     * @param uid
     * @param otherUid
     * @return
     */
    public boolean isStaffReship(long uid, long otherUid);
    
    /**
     * 验证otherUid是否为uid亲友团
     * 
     * @param uid
     * @param otherUid
     * @return
     */
    public boolean isCloseFriend(long uid, long otherUid);
    /**
     * 获取uid中的亲友团
     * @param uid
     * @param otherUids
     * @return
     */
    public List<Long> getCloseFriends(long uid, List<Long> otherUids);
    /**
     * 获取uid中的亲友团
     * @param uid
     * @return
     */
    public List<Long> getCloseFriends(long uid);

    /**
     * 过滤黑名单
     * @param uid
     * @param otherUids
     * @return
     */
    public List<Long> filtBlack(long uid, Set<Long> otherUids);
    
    /**
     * 验证uid是否可以给otherUid进行评论/转发回复
     * @param uid
     * @param otherUid
     * @param map
     * @return
     */
    public boolean valid4Reply(SinaUser uid, SinaUser otherUid, Map<VerifyMiddleParam, Boolean> map);
    
    /**
     * 验证otherUid是否在uid的黑名单中
     * @param uid
     * @param otherUid
     * @return
     */
    public boolean isInBlackList(long uid, long otherUid);

    /**
     * 验证otherUid是否被uid屏蔽
     * @param uid
     * @param otherUid
     * @return
     */
    public boolean isInBlockList(long uid, long otherUid); 
    
    /**
     * 黑名单验证（黑名单返回失败）
     * @param uid
     * @param otherUid
     * @return
     */
    public boolean isCapable(long uid, long otherUid); 
    /**
     * uid是否在otherUid得权限列表里面
     * @param uid
     * @param otherUid
     * @return
     */
    public boolean isAuthorized(String uid, Long otherUid); 
}
