// Stand-in for the notice-center push-settings client (outside code): only the members this project calls.
package com.weibo.nc.service;

import java.util.Map;
import java.util.Set;

import com.weibo.nc.common.define.ClientType;
import com.weibo.nc.common.define.DiscussionGroupPushSwitchState;

public interface PushSettingsService {

    /** uid's push switch states of the given groups for one client type; groups without a setting are left out. */
    Map<Long, DiscussionGroupPushSwitchState[]> multiGetDiscussionGroupPushSettings(long uid, Set<Long> gids, ClientType type);
}
