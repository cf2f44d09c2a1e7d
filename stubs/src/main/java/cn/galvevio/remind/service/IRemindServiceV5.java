// Stand-in for the remind service client (outside code): only the members this project calls.
package cn.galvevio.remind.service;

import java.util.Map;

public interface IRemindServiceV5 {

    /** Unread counts of uid by key (e.g. "msgbox": DMs from people uid does not follow). */
    Map<String, Long> getUserUnreadCounts(long uid) throws RemindServiceException;
}
