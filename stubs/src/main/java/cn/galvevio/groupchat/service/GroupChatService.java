// Stand-in for the group-chat service client (outside code): only the members this project calls.
package cn.galvevio.groupchat.service;

import java.util.List;
import java.util.Map;

import cn.galvevio.groupchat.bean.ActiveGroup;
import cn.galvevio.groupchat.bean.ActiveGroupDetail;

public interface GroupChatService {

    /** The groups uid is a member of that have messages, newest last message first. */
    List<ActiveGroup> getActiveGroups(long uid);

    /** Details of the given groups (gid -> id of the message to show as the last one) for uid. */
    List<ActiveGroupDetail> getActiveGroupDetail(long uid, Map<Long, Long> gidAndMids);
}
