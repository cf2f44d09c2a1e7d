package cn.galvevio.dm.service;

import cn.galvevio.dm.constant.VerifyMiddleParam;
import cn.galvevio.dm.model.DirectMessage;

import java.util.Map;

/**
 * 提供私信是否有共通评论
 * 
 */
public interface CommonCommentService {
    /**
     * 有共通评论，鉴别回复私信,
     * uid:为此DM的接收者 ，otherUser:为此DM的发送者。此方法非常消耗资源，需慎用。
     * @param uid 即登陆用户id
     * @param screenName 
     * @param map 检测结果
     * @param dm DIRECT_MESSAGE_DTO
     */
    public void hasCommonComments(String uid, String screenName,Map<VerifyMiddleParam, Boolean> map,DirectMessage dm);
    
}
