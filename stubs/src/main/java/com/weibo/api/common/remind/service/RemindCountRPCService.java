// Stand-in for the remind service's RPC client (outside code): only the members this project calls.
package com.weibo.api.common.remind.service;

import java.util.Map;

public interface RemindCountRPCService {

    /** Unread counts of uid by key (e.g. "msgbox"). */
    Map<String, Long> getUserUnreadCounts(long uid);

    /** Stores uid's message box privacy bits. */
    void saveMsgboxPrivacy(long uid, long value);
}
