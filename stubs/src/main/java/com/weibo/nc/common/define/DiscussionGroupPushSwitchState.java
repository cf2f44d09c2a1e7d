// Stand-in for the notice-center group push switch state (outside code): only the members this project calls.
package com.weibo.nc.common.define;

/**
 * Push setting of a discussion group; get() is the number written to the client.
 */
public enum DiscussionGroupPushSwitchState {
    OFF(0), ON(1);

    private final int value;

    private DiscussionGroupPushSwitchState(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
