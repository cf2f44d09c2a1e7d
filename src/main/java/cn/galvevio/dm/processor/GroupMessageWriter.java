package cn.galvevio.dm.processor;

import cn.galvevio.dm.constant.DmBoxType;
import cn.galvevio.dm.model.DirectMessage;

import java.util.List;

/**
 * Writes group DM content, relations and batch notes for a sender.
 */
public interface GroupMessageWriter {

    /**
     * write dm only; uid 是发消息的用户
     *
     * @param dm
     * @param uid
     * @return
     */
    DirectMessage addDirectMessageContent(DirectMessage dm, long uid, String ip);

    /**
     * 保证dm.id存在，且createdAt存在；利用msgid会计算created_at;
     * 表明dm是在content库已经存在过，群消息恢复时服务调用；
     * 所以如果uid+ip发送时，引起错误对调用者无任何影响
     *
     * @param dm
     * @param uid
     * @param ip
     * @return
     */
    public DirectMessage recoveryAddDirectMessageContent(DirectMessage dm, long uid, String ip);

    /**
     * receiverIds is passed on as a single string. The recovery divider passes one uid per call.
     */
    void publicCommerceGroupDm(DirectMessage dm, String receiverIds, DmBoxType receiverBoxType, String jdbcKey, String logicDbName, String pushText);

    /**
     * 增加dm_batch_note记录;每个用户每次群聊，只插入一条记录!
     * 仅仅当用户聊天内容大于等于2人(包括2人)
     *
     * @param dm
     * @param dmBoxUidList  接收者已私信箱列表
     * @param pubBoxUidList 普通私信箱列表
     */
    public void addDmBatchNote(DirectMessage dm, List<Long> dmBoxUidList, List<Long> pubBoxUidList);


}
