package cn.galvevio.dm.service;

import cn.galvevio.dm.constant.McqProcessType;
import cn.galvevio.dm.model.DirectMessage;

/**
 * Push DM 提示到移动终端
 * 
 * 
 */
public interface DmPushToMobileService {
	
	/**
	 * 推送新私信消息或者通知
	 * 
	 * @param dm
	 * @param rank
	 */
	public boolean pushNewDmToMobile(DirectMessage dm, String rank);
	
	/**
     * 删除私信消息或者通知
     * 
     * @param uid
     * @param dmId
     * @param otherUid
     * @param text
     * @param processType
     */
    public boolean pushDelDmToWesync(long uid, long dmId, long otherUid, String text,
            McqProcessType processType);
    
    
    /**
     * 与otherUid间私信设置已读
     * @param uid
     * @param otherUid
     * @return
     */
    public boolean pushReadDmToWesync(long uid, long otherUid);
    
    /**
     * uid的所有私信设置已读
     * @param uid
     * @return
     */
    public boolean pushReadAllDmToWesync(long uid);
    
    /**
     * 开发者私信
     * @param uid
     * @return
     */
    public boolean pushReadPubDmToWesync(long uid);
}
