package cn.galvevio.dm.service;

import cn.galvevio.dm.model.DirectMessage;

import java.util.List;

/**
 * Description: 粉丝服务私信客服
 * 
 */
public interface FansServiceDmService {
    

  /**
  * 获取发给粉丝服务的私信
  *   
  * @param uid 粉丝服务UID
  * @param cursor
  * @param maxId
  * @param sinceId
  * @param count
  * @return
  */
  public List<DirectMessage> getInboxByCursor(long uid, long cursor, long maxId, long sinceId,int count);
  
  /**
  * 获取发给粉丝服务的私信
  *   
  * @param uid 粉丝服务UID
  * @param cursor
  * @param maxId
  * @param sinceId
  * @param count
  * @param isRead
  * @return
  */
  public List<DirectMessage> getInboxByCursor(long uid, long cursor, long maxId, long sinceId,int count,boolean isRead);
  /**
  * 获得用户与粉丝服务的私信
  * @param uid 粉丝服务UID
  * @param withUid
  * @param cursor
  * @param maxId
  * @param sinceId
  * @param count
  * @return
  */
  public List<DirectMessage> getConversionByCursor(long uid, long withUid, long cursor, long maxId, long sinceId, int count);
}
