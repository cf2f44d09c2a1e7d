// Stand-in for the notice-center client type (outside code): only the members this project calls.
package com.weibo.nc.common.define;

public enum ClientType {
    PC, MOBILE
}
