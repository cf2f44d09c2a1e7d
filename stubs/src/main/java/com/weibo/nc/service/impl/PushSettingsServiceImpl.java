// Stand-in for the notice-center push-settings client (outside code): answers from the platform.dg_push_settings table.
package com.weibo.nc.service.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import cn.galvevio.api.stub.PlatformJdbc;

import com.weibo.nc.common.define.ClientType;
import com.weibo.nc.common.define.DiscussionGroupPushSwitchState;
import com.weibo.nc.service.PushSettingsService;

public class PushSettingsServiceImpl extends PlatformJdbc implements PushSettingsService {

    @Override
    public Map<Long, DiscussionGroupPushSwitchState[]> multiGetDiscussionGroupPushSettings(long uid, Set<Long> gids, ClientType type) {
        Map<Long, DiscussionGroupPushSwitchState[]> settings = new HashMap<Long, DiscussionGroupPushSwitchState[]>();
        if (gids == null || gids.isEmpty()) {
            return settings;
        }
        long[] arr = toArray(gids);
        Object[] args = new Object[arr.length + 2];
        args[0] = uid;
        args[1] = type.name();
        for (int i = 0; i < arr.length; i++) {
            args[i + 2] = arr[i];
        }
        for (Map<String, Object> row : jdbcTemplate.queryForList("select gid, state from dg_push_settings where uid=?"
                + " and client_type=? and gid in (" + marks(arr.length) + ")", args)) {
            DiscussionGroupPushSwitchState state = ((Number) row.get("state")).intValue() == DiscussionGroupPushSwitchState.ON.get()
                    ? DiscussionGroupPushSwitchState.ON : DiscussionGroupPushSwitchState.OFF;
            settings.put(((Number) row.get("gid")).longValue(), new DiscussionGroupPushSwitchState[] { state });
        }
        return settings;
    }
}
