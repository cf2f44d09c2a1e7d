// Stand-in for the platform library's statistics log (outside code): only the members this project calls.
package cn.galvevio.api.commons.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Named counters, written to the "stat" log once a minute and then reset.
 * incProcessTime keeps a count and a total time per name.
 */
public class StatLog {

    private static final Map<String, AtomicLong> COUNTS = new ConcurrentHashMap<String, AtomicLong>();
    private static final Map<String, AtomicLong> TIMES = new ConcurrentHashMap<String, AtomicLong>();
    private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger("stat");

    static {
        Thread t = new Thread("StatLog") {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(60000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    flush();
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private static AtomicLong counter(Map<String, AtomicLong> map, String name) {
        AtomicLong c = map.get(name);
        if (c == null) {
            synchronized (map) {
                c = map.get(name);
                if (c == null) {
                    c = new AtomicLong();
                    map.put(name, c);
                }
            }
        }
        return c;
    }

    public static void inc(String name) {
        counter(COUNTS, name).incrementAndGet();
    }

    public static void incProcessTime(String name, long count, long timeMs) {
        counter(COUNTS, name).addAndGet(count);
        counter(TIMES, name).addAndGet(timeMs);
    }

    private static void flush() {
        StringBuilder sb = new StringBuilder("stat");
        for (Map.Entry<String, AtomicLong> e : COUNTS.entrySet()) {
            long count = e.getValue().getAndSet(0);
            if (count == 0) {
                continue;
            }
            sb.append(' ').append(e.getKey()).append('=').append(count);
            AtomicLong time = TIMES.get(e.getKey());
            if (time != null) {
                long ms = time.getAndSet(0);
                sb.append("(avg ").append(ms / count).append("ms)");
            }
        }
        if (sb.length() > 4) {
            LOG.info(sb);
        }
    }
}
