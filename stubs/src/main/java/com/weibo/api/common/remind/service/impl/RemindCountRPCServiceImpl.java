// Stand-in for the remind service's RPC client (outside code): the same tables as the remind client stand-in.
package com.weibo.api.common.remind.service.impl;

import java.util.Map;

import cn.galvevio.remind.service.RemindServiceException;
import cn.galvevio.remind.service.impl.RemindServiceImpl;

import com.weibo.api.common.remind.service.RemindCountRPCService;

public class RemindCountRPCServiceImpl extends RemindServiceImpl implements RemindCountRPCService {

    @Override
    public Map<String, Long> getUserUnreadCounts(long uid) {
        try {
            return super.getUserUnreadCounts(uid);
        } catch (RemindServiceException e) {
            throw new IllegalStateException(e.getMessage(), e.getCause());
        }
    }

    @Override
    public void saveMsgboxPrivacy(long uid, long value) {
        try {
            super.saveMsgboxPrivacy(uid, value);
        } catch (RemindServiceException e) {
            throw new IllegalStateException(e.getMessage(), e.getCause());
        }
    }
}
