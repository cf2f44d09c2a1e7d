package cn.galvevio.user.contact.dao;

import cn.galvevio.user.contact.model.UserContact;
import cn.galvevio.user.contact.model.UserContactInfo;

import java.util.List;

/**
 * Per-uid storage of the auth flag, basic info and contact list. The list can be read in pages or
 * in full. saveUserContacts adds only the increment, updateUserContact rewrites using the given
 * list, and updateUserContactTime changes only the time of entries. Boolean results report whether
 * the write finished.
 */
public interface UserContactDao {

    /**
     * 保存uid对应的用户授权标示
     * 
     * 
     * @param uid
     *            微博uid
     * @param perm
     *            用户授权标示
     * @return 是否保存完毕
     */
    boolean saveUserContactAuth(long uid, byte perm);

    /**
     * 获取用户授权标示
     * 
     * 
     * @param uid
     *            微博uid
     * @return
     */
    byte getUserContactAuth(long uid);

    
    /**
     * 获取用户基本信息
     * 
     * 
     * @param uid
     *            微博uid
     * @return
     */
    UserContactInfo getUserContactInfo(long uid);
    
    /**
     * 保存用户基本信息
     * 
     * 
     * @param userContactInfo
     * @return
     */
    boolean saveUserContactInfo(UserContactInfo userContactInfo);

    
    /**
     * 带分页功能的获取UID对应的通讯录列表
     * 
     * 
     * @param uid
     *            微博UID
     * @param startPos
     *            查询开始位置
     * @param step
     *            查询个数
     * @return
     */
    List<UserContact> getUserContacts(long uid, int startPos, int step);

    /**
     * 获取用户通讯录列表
     * 
     * 
     * @param uid
     *            微博UID
     * @return
     */
    List<UserContact> getAllUserContacts(long uid);

    /**
     * 增量更新用户通讯录列表
     * 
     * 
     * @param uid
     *            微博UID
     * @param userContacts
     *            所需增量的通讯录
     * @return
     */
    boolean saveUserContacts(long uid, List<UserContact> userContacts);

    /**
     * 更新用户通讯录列表
     * 
     * 
     * @param uid
     *            微博UID
     * @param rewriteUserContacts
     *            重写通讯录
     * @return
     */
    boolean updateUserContact(long uid, List<UserContact> rewriteUserContacts);

    /**
     * 更新用户通讯录多个元数据的time
     * 
     * 
     * @param uid
     *            微博uid
     * @param userContacts
     * @return
     */
    boolean updateUserContactTime(long uid, List<UserContact> userContacts);

    /**
     * 删除用户指定的通讯录列表
     * 
     * 
     * @param uid
     *            微博UID
     * @param userContacts
     *            删除的通讯录
     * @return
     */
    boolean deleteUserContact(long uid, List<UserContact> userContacts);

}
