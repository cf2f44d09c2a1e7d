// Stand-in for the platform library's request trace context (outside code): only the members this project calls.
package cn.galvevio.api.commons.thead;

import java.util.concurrent.atomic.AtomicLong;

/** A per-thread request id for tracing: init(name) starts a new one, getRefreshId() reads it. */
public class RequestTraceContext {

    private static final AtomicLong SEQ = new AtomicLong();
    private static final ThreadLocal<String> ID = new ThreadLocal<String>();

    /** Gives this thread a new id: name, time in ms and a sequence number. */
    public static void init(String name) {
        ID.set(name + "-" + System.currentTimeMillis() + "-" + SEQ.incrementAndGet());
    }

    /** This thread's current id, or null before init. */
    public static String getRefreshId() {
        return ID.get();
    }
}
