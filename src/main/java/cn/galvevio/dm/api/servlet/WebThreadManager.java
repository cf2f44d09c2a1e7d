/*
 * Counts in-flight requests per unified URI and in total, and rates a URI's load so that callers
 * can refuse it. A caller first asks getBusyLevel, then brackets the request with addResource and
 * removeResource on the same raw URI; all three map the URI through unifyUri. The static counters
 * and the overcapacity table are shared by every thread, and only getBusyLevel adds or removes
 * overcapacity entries.
 */
package cn.galvevio.dm.api.servlet;

import cn.galvevio.api.commons.util.ApiLogger;

import com.weibo.api.tomcat.StandardThreadExecutor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * 管理资源对于Tomcat线程池的使用，避免个别请求较多的资源占用大量线程 并导致不应该因为少数资源服务不可用的情况。
 * 
 */
public class WebThreadManager {

    public final static int WARNING_TASK_COUNT = 100;
    /**
     * A resource may hold NORMAL_TASK_COUNT in-flight requests, falling to BUSY_TASK_COUNT once
     * totalCount exceeds RUNNING_TASK_LIMIT. FATAL_TOTAL_COUNT is the container thread count above
     * which isWebContainerBusy reports busy.
     */
    public final static int NORMAL_TASK_COUNT = 300;
    public final static int BUSY_TASK_COUNT = 50;
    public final static int RUNNING_TASK_LIMIT = 700;
    public final static int FATAL_TOTAL_COUNT = 2000;
    public static final int BUSY_WARNING = 1;
    public static final int BUSY_FATAL = 2;
    public static final int NOT_BUSY = 0;
    
    /**
     * Counters keyed by unified URI; entries are only ever added, and the table stops growing past
     * 10000 keys.
     */
    private static Map<String, AtomicInteger> uri = new ConcurrentHashMap<String, AtomicInteger>(200);
    /**
     * Resources currently being refused, each mapped to a countdown of refusals left before
     * getBusyLevel reassesses it.
     */
    private static Map<String, AtomicInteger> overcapacity = new ConcurrentHashMap<String, AtomicInteger>(
            10);
    private static AtomicInteger totalCount = new AtomicInteger();


	/**
	 * 在接收请求时，记录资源开始占用线程。
	 * @param src 待统计的资源
	 */
    public static void addResource(String src) {
        if("/".equals(src)) {
        	return;
        }
        String resource = unifyUri(src);
        AtomicInteger ai = uri.get(resource);
        if (ai == null) {
            // Past 10000 distinct keys, new URIs get no counter of their own but still count in the total.
            if (uri.size() > 10000) {
                ApiLogger.warn("WebThreadManager too many resources to add " + resource);
                totalCount.incrementAndGet();
                return;
            }
            // 资源首次记录时，初始化为0，随后累加为1
            synchronized (resource.intern()) {
                if ((ai = uri.get(resource)) == null) {
                    ai = new AtomicInteger(0);
                    uri.put(resource, ai);
                }
            }
        }
        // 资源对应的计数器累加记录
        ai.incrementAndGet();
        totalCount.incrementAndGet();
    }

	/**
	 * 在语句执行完以后，记录资源开始释放线程占用。
	 * @param src 待统计的资源
	 */
    public static void removeResource(String src) {
        if("/".equals(src)) {
        	return;
        }
        String resource = unifyUri(src);
        AtomicInteger ai = uri.get(resource);
        if (ai != null) {
            // A per-resource count below -30 is reset to -30, and a total below -100 is reset to
            // -30, which bounds how far unmatched removals can drag the counts.
            int count = ai.decrementAndGet();
            if (count < -30) {
                ApiLogger.warn("WebThreadManager fatal error, task count < -30 " + resource);
                ai.set(-30);
            }
        }
        if (totalCount.decrementAndGet() < -100) {
            totalCount.set(-30);
        }
    }

	/**
	 * 判断对待检测的资源，当前状态是否正处于超负载中。
	 * @param src 待检测的资源
	 * @return 是否过载。过载则返回BUSY_WARNING或BUSY_FATAL，其中后者对应于丢包情况，正常则返回NOT_BUSY。
	 */
    public static int getBusyLevel(String src) {
        if ("/".equals(src) || "/2/".equals(src)) {
            return NOT_BUSY;
        }
        String resource = unifyUri(src);
        AtomicInteger uriCounter = uri.get(resource);
        AtomicInteger overCount = overcapacity.get(resource);
        // 请求暂时抛弃处理
        if (overCount != null) {
            // While a resource is refused, each call spends one from its countdown and returns 2,
            // including the call that resumes it. At zero, the resource resumes only if its count
            // is under half the limit, the total is below RUNNING_TASK_LIMIT and the container is
            // not busy; otherwise the countdown restarts at half the count. Example: count 120,
            // total 500, limit 300 gives 120 < 150, so the entry is removed.
            if (overCount.decrementAndGet() <= 0 && uriCounter != null) {
                int limit = NORMAL_TASK_COUNT;
                if (totalCount.get() > RUNNING_TASK_LIMIT) {
                    limit = BUSY_TASK_COUNT;
                }
                int uric = uriCounter.get();
                if (uric < limit / 2 && totalCount.get() < RUNNING_TASK_LIMIT
                        && !isWebContainerBusy()) {
                    ApiLogger.warn("WebThreadManager resource resume request " + resource
                            + " while count=" + uric);
                    AtomicInteger tmp = overcapacity.remove(resource);
                    if (tmp != null) {
                        tmp = null;
                    }
                } else {
                    ApiLogger
                            .warn("WebThreadManager resource " + resource
                                    + " still busy after drops while count=" + uric);
                    overCount.set(uriCounter.get() / 2);
                }

            }
            return 2;
        }

        // 忙碌请求
        if (uriCounter != null) {
            int count = uriCounter.get();
            int limit = NORMAL_TASK_COUNT;
            if (totalCount.get() > RUNNING_TASK_LIMIT) {
                limit = BUSY_TASK_COUNT;
            }
            // Refusal starts only when the count is above the limit and a multiple of 50. Example:
            // a total of 800 lowers the limit to 50, so a resource at 100 gets a countdown of 50
            // and this call returns 2, while one at 120 is not caught until it reaches 150.
            if (count > limit && count % 50 == 0) {
                if (count > limit) {
                    // The containsKey check under the interned-string lock keeps a concurrent
                    // caller from resetting an existing countdown.
                    synchronized (resource.intern()) {
                        if (!overcapacity.containsKey(resource)) {
                            overcapacity.put(resource, new AtomicInteger(count / 2));
                        }
                    }

                    ApiLogger.warn("WebThreadManager begin to drop busy resource " + resource
                            + " " + count);
                    return 2;
                } else {
                    if (count % 100 == 0) {
                        ApiLogger.warn("WebThreadManager resource is busy " + resource + " "
                                + count);
                    }
                    return 1;
                }
            }
        }
        return NOT_BUSY;
    }

    /**
     * Skips counts of zero or below when skipBlank is true; each Total line counts every key
     * visited, skipped ones included, not the sum of the counts.
     */
    public static String dump(boolean skipBlank) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String key : uri.keySet()) {
            int count = uri.get(key).get();
            if (count > 0 || !skipBlank) {
                sb.append(key).append(": ").append(count).append("\n");
            }
            i++;
        }
        sb.append("Total: ").append(i).append("\n");
        i = 0;
        for (Map.Entry<String, AtomicInteger> entry : overcapacity.entrySet()) {
            String key = entry.getKey();
            int count = entry.getValue().get();
            if (count > 0 || !skipBlank) {
                sb.append(key).append(": ").append(count).append("\n");
            }
            i++;
        }
        sb.append("Total overcapacity: ").append(i).append("\n");
        return sb.toString();
    }

    // /test1.jsp -> /test1
    // /statuses/frineds_timeline.json-> /statuses/frineds_timeline
    // /2/test1.jsp -> /test1
    // /2/statuses/frineds_timeline.json -> /statuses/frineds_timeline
    // /2/statuses/frineds_timeline/ids.json-> /statuses/frineds_timeline/ids
    private static String unifyUri(String resource) {
        String src = resource;
        // Everything from the first dot anywhere in the path is dropped, so /a.b/c.json becomes
        // /a. A first segment of exactly one digit is then removed: /2/x/ids.json gives /x/ids,
        // while /22/x keeps its prefix. An empty result, as for .json, falls back to the raw
        // input.
        int pos = src.indexOf(".");
        if (pos != -1) {
            src = resource.substring(0, pos);
        }

        pos = src.indexOf('/', 1);
        if (pos > 0) {
            String version = src.substring(1, pos);
            if (version.length() == 1 && (version.charAt(0) >= '0' && version.charAt(0) <= '9')) {
                src = src.substring(pos);
            }
        }
        if (src.length() == 0) {
            src = resource;
        }
        return src;
    }

    /**
     * Returns the index of the order-th occurrence of c in src, counting from 1, or -1 when there
     * are fewer; an order of 0 or less always gives -1.
     */
    private static int find(String src, char c, int order) {
        char[] chars = src.toCharArray();
        int count = 0;
        int n = chars.length;
        for (int i = 0; i < n; i++) {
            if (chars[i] == c) {
                if (++count == order) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 判断Tomcat线程池是否繁忙，辅助判断当前过载情况。
     * @return 当前tomcat线程池繁忙时返回TRUE，否则返回FALSE。
     */
    private static boolean isWebContainerBusy() {
        // Reports busy only when the executor class loads, its task counter is set and that
        // counter exceeds FATAL_TOTAL_COUNT; in every other case it returns false.
        try {
            Class.forName("com.weibo.api.tomcat.StandardThreadExecutor");
        } catch (ClassNotFoundException e) {
            ApiLogger.warn("WebThreadManager can't get Tomcat TP class!");
            return false;
        }
        if (StandardThreadExecutor.weiboTasksCount == null) {
            if (System.currentTimeMillis() % 10 == 1) {
                ApiLogger.warn("WebThreadManager can't get Tomcat TP count!");
            }
            return false;
        }
        int threads = StandardThreadExecutor.weiboTasksCount.get();
        System.out.println("Tomcat thread from webapp " + threads);
        if (threads > FATAL_TOTAL_COUNT) {
            if (threads % 10 == 0) {
                ApiLogger.warn("WebThreadManager Tomcat TP is busy " + threads);
            }
            return true;
        } else {
            return false;
        }
    }
    
    public static void main(String[] args) {
        String str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        System.out.println(str);
        System.out.println(unifyUri("/test1.jsp"));
        System.out.println(unifyUri("/statuses/frineds_timeline.json"));
        System.out.println(unifyUri("/2/test1.jsp"));
        System.out.println(unifyUri("/2/statuses/frineds_timeline.json"));
        System.out.println(unifyUri("/2/statuses/frineds_timeline/ids.json"));
    }
}
