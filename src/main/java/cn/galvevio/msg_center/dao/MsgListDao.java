/*
 * Contract for saving a user's messages and reading them back by message type, either for one type
 * or for several types at once.
 */
package cn.galvevio.msg_center.dao;

import cn.galvevio.msg_center.model.Message;

import java.util.List;
import java.util.Map;

public interface MsgListDao {

    public boolean saveNewMsg(Message msg);

    public Map<Integer, List<Message>> getMsgsByType(long uid, List<Integer> types);

    public List<Message> getMsgsByType(long uid, int type);

}
