package cn.galvevio.dm.service;

import cn.galvevio.api.SinaUser;
import cn.galvevio.api.data.model.CardInfo;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.model.CallFromType;
import cn.galvevio.dm.model.Contact;
import cn.galvevio.dm.model.DirectMessage;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 私信服务，提供通过UID获取DIRECT_MESSAGE的IDS，通过IDS获取DIRECT_MESSAGES对象，更新私信，发私信，删私信
 * 
 */
public interface DirectMessageService {

	/**
	 * 更新或创建私信
	 * 
	 * @param directMessage
	 *            私信创建成功后更新directMessage（dmId 、dmUuid 、 inboxId 、 outboxId）
	 * @return directMessage
	 */
	public DirectMessage saveDirectMessage(DirectMessage directMessage);

	/**
	 * 获取私信列表 0. 获取登录用户所有私信 1. 按收件箱或发件箱获取 2. 获取登录用户和其他用户会话内容
	 * @param uid
	 *            获取哪个用户的私信
	 * @param withUid
	 *            withUid用户是0获取所有收件箱 is 1收件箱 is 2发件箱，！=0和！=1获取以登录用户为查看位置与withUid用户间的私信
	 * @param maxId
	 *            字段 最大私信ID
	 * @param count
	 *            返回记录条数
	 * @param boxType
	 * @param countSum
	 * @return
	 */
	public List<Long> getDMIds(long uid, long withUid, long maxId, int count, int boxType, boolean countSum);

    /**
     * 
     * @param uid
     *            获取哪个用户的私信
     * @param withUid
     *            withUid用户是0获取所有收件箱 is 1收件箱 is 2发件箱，!=0 和!=1获取以登录用户为查看位置与
     *            withUid用户间的私信
     * @param cursor
     *            起始位置
     * @param maxId
     *            字段 最大私信ID
     * @param count
     *            返回记录条数
     * @param isCount
     *            是否需要统计
     * @return
     */
    public List<Long> getDMIdsByCursor(long uid, long withUid, long cursor, long maxId,
            int count, boolean isCount);

    /**
     * 以当前登录用户为查看位置，获取与withUid用户间的会话信息
     * 
     * @param uid
     *            获取哪个用户的私信
     * @param withUid
     *            withUid用户用户
     * @param cursor
     *            起始游标
     * @param maxId
     *            最大私信ID
     * @param count
     *            获取消息的条数
     * @return
     */
    public List<Long> getDMWithIds(long uid, long withUid, long cursor, long maxId, int count, int boxType);
    
    /**
     * 
     * 功能：获取与withUid用户进行游标会话
     * 
     * @param uid
     *            参考用户的id号
     * @param withUid
     *            指定用户的id号
     * @param cursor
     *            起始位置
     * @param maxId
     *            最大的ID号
     * @param sinceId
     *            最小的ID号
     * @param count
     *            每页返回的条数。
     * @return 会话列表
     */
    public List<Long> getDMWithIdsByCursor(long uid, long withUid, long cursor, long maxId, long sinceId,
            int count);

    /**
     * 获取私信联系人
     * 
     * @param uid
     *            登录用户
     * @return
     */
    public List<Long> getDMContact(long uid, int page, int count);


    /**
     * 获取私信联系人的用户ID
     * 
     * @param uid
     * @return
     */
    public List<Long> getUidContact(long uid, int page, int count);
    
    /**
     * 获取私信联系人的用户ID和私信ID
     * @param uid
     * @param page
     * @param count
     * @return
     */
    public List<long[]> getUidAndDmContact(long uid, int page, int count);
    
    /**
      * 批量获取用户最近一次和联系人的消息
      * @param uid
      * @param otherUids
      * @return
     */
    public Map<Long, Long> getRecentMessages(long uid, long[] otherUids);
    
 

    /**
     * 获取单个私信
     * 
     * @param dmId
     * @return
     */
    public DirectMessage getDm(long dmId);

    /**
     * 获取单个私信
     * 
     * @param dmId
     * @param uid
     *            用户ID
     * @return
     */
    public DirectMessage getDm(long dmId, long uid);

    /**
     * 批量获取私信
     * 
     * @param dmIds
     * @return
     */
    public List<DirectMessage> getDms(long[] dmIds);

    /**
     * 批量获取私信
     * 
     * @param dmIds
     * @param uid
     *            用户ID
     * @return
     */
    public List<DirectMessage> getDms(long[] dmIds, long uid);
    
    /**
     * 管理员删除私信
     * @param dmId 私信ID
     * @return
     */
    public DirectMessage deleteDirectMessageByAdmin(long dmId);
    /**
     * 删除私信
     * 
     * @param dmId
     * @param selfUid
     * @return
     */
    public DirectMessage deleteDirectMessage(long dmId, long selfUid);

    /**
     * 通过私信dm删除私信
     * 
     * @param dm
     * @param selfUid
     * @return
     */
    public DirectMessage deleteDirectMessage(DirectMessage dm, long selfUid);

    /**
     * 删除与withUid的所有私信
     * 
     * @param selfUid
     * @param withUid
     * @return
     */
    public boolean deleteDirectMessageWith(long selfUid, long withUid);
    
    /**
     * 管理员批量删除私信
     * @param dmIds 私信ID
     * @return
     */
    public List<DirectMessage> deleteDirectMessagesByAdmin(List<Long> dmIds);
    /**
     * 批量删除私信
     * 
     * @param dmIds 私信ID
     * @param selfUid
     * @return 私信对象
     */
    public List<DirectMessage> deleteDirectMessages(List<Long> dmIds, long selfUid);

    /** 
     * 删除用户的所有私信
     * @param uid 用户uid
     * @param isAdmin 是否通过admin后台调用
     * @return
     */
    public boolean deleteAllDirectMessagesByUid(long uid,boolean isAdmin);
    
    /**
     * 删除用户的所有私信
     * 
     * @param uid
     *          用户uid
     * @return
     */
    public boolean deleteAllDirectMessagesByUid(long uid);
    
    /**
     * 检测当前用户的当前私信是否为回复
     * @param uid
     * @param dmId
     * @return
     */
    public boolean hasDmReshipBefore(long uid, long dmId);
    
    /**
     * 获取两人间的私信列表
     * 
     * @param uid
     * @param otherUid
     * @return
     */
    public List<Long> getDMWithIdsFromCache(long uid, long otherUid);

    /**
     * 删除特定的DM列表
     * 
     * @param dms
     * @param uid
     * @param otherUid
     */
    public void deleteDirectMessagesWith(List<DirectMessage> dms, long uid, long otherUid);

    /**
     * 批量获取devid对应的uid
     * @param devids
     * @return
     */
    public Map<Long, Long> getMidsByUUIDs(long[] devids);
    /**
     * 批量获取uid对应的devid
     * @param uids
     * @return
     */
    public Map<Long, Long> getUUidsByMids(long[] uids);
    /**
     * 获取存在的私信ID
     * @param dmIds
     * @return ids
     */
    public List<Long> getDMIdsExist(long[] dmIds,long uid);
    /**
     * 获取 dmId 是否是存在的 dm
     * @param dmId
     * @return
     */
    public boolean isDmExist(long dmId,long uid);
    /**
     * 按游标获取私信列表
     * @param uid
     * @param withUid
     * @param cursor
     * @param count
     * @param boxType
     * @return
     */
    public List<Long> getDMIds(long uid, long withUid, long cursor, int count, int boxType);
    /**
     * 批量获取私信详细
     * 
     * @param dmIds
     * @param selfUid
     * @param selfUserResource 
     * @return
     */
    public List<DirectMessage> getDmsIncludeBatch(long[] dmIds, long selfUid, SinaUser selfUserResource);
    /**
     * 删除与withUid的所有私信(屏蔽)
     * 
     * @param selfUid
     * @param withUid
     * @return
     */
    public boolean deleteDirectMessagesWith(long selfUid, long withUid);
    
    /**
     * 更新私信信息
     * @param dm
     * @return
     */
    public boolean updateDm(DirectMessage dm);
    /**
     * 批量获取私信详细
     * 
     * @param dmIds
     * @param selfUid
     * @param selfUserResource 
     * @return
     */
    public List<DirectMessage> getDmsIncludeBatchWithCompleteParm(long[] dmIds, long selfUid, SinaUser selfUserResource, boolean isSailfish);
    /**
     * 对开发者的dm的回复
     * @param developer 开发者
     * @param expandUser 登陆用户
     */
    public void saveDevReply(DirectMessage developer, DirectMessage expandUser);
    
    /**
     * 转换有文本制卡后的包含卡片的私信
     * @param uid
     * @param text
     * @param lstDirect
     */
    public  void transferText2Card(long uid,String text, List<DirectMessage> lstDirect);
    
    /**
     * 转换有文本制卡后的包含卡片的私信
     * @param uid
     * @param text
     * @param direct
     */
    public void transferText2Card(long uid,String text, DirectMessage direct);
    /**
     * 对多个文本制卡
     * @param uid
     * @param zone
     * @param list_text
     * @return
     */
    public  Map<String, Set<CardInfo>> transferTexts2Card(long uid,String zone,List<String> list_text);
    
    /**
     * 获取私信好友列表
     * @param uid
     * @param page
     * @param count
     * @return
     */
    public List<SinaUser> getDMFriends(long uid, int page, int count);
    /**
     * 将uid与friendUid的私信关系删除
     * @param uid
     * @param friendUid
     * @return
     */
    public boolean deleteDMFriend(long uid, long friendUid);
    
    /**
     * 校验是否可以占位
     * @param user 占位者
     * @param otherUser 被关注者
     * @param rtCount
     * @return true可以增加私信关系
     */
    public boolean addDMFriendForOccupying(long user,long otherUser, long rtCount);
    
    /**
     * 获取商业联系人
     * 
     * @param uid
     *            登录用户
     * @return
     */
    public List<long[]> getCommerceDmContact(long uid);
    /**
     * 将所有的未读数清零
     * @param uid
     * @return
     */
    public boolean resetAllUnread(long uid);
    
    /**
     * 获取dm与groupChat的混合contact
     * @param user
     * @param page
     * @param count
     * @param add
     * @param callFrom
     * @param list 返回值 contact列表 
     * @return
     */
    public int getDMAndGroupChatContact(AuthUser user,int page,int count,int add,CallFromType callFrom, List<Contact> list);
}
