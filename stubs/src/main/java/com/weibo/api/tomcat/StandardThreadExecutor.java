// Stand-in for the platform's servlet-container thread pool (outside code): only the members this project calls.
package com.weibo.api.tomcat;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The container's count of running request tasks. This web app runs in a container without that
 * executor, so the count stays null, which callers read as "container not busy".
 */
public class StandardThreadExecutor {

    public static AtomicInteger weiboTasksCount;
}
