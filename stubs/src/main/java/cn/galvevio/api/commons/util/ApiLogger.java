// Stand-in for the platform library's static logger (outside code): only the members this project calls.
package cn.galvevio.api.commons.util;

import org.apache.log4j.Logger;

/**
 * Static logging through log4j 1.2. Messages are Strings or StringBuilders (any Object). Redo records
 * (messages to replay by hand) go to the "redo" logger, timing records to the "test" logger.
 */
public class ApiLogger {

    private static final Logger log = Logger.getLogger("api");
    private static final Logger redoLog = Logger.getLogger("redo");
    private static final Logger testLog = Logger.getLogger("test");

    public static boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public static void debug(Object msg) {
        log.debug(msg);
    }

    public static void info(Object msg) {
        log.info(msg);
    }

    public static void warn(Object msg) {
        log.warn(msg);
    }

    public static void warn(Object msg, Throwable t) {
        log.warn(msg, t);
    }

    public static void error(Object msg) {
        log.error(msg);
    }

    public static void error(Object msg, Throwable t) {
        log.error(msg, t);
    }

    public static void logRedo(Object msg, Throwable t) {
        redoLog.error(msg, t);
    }

    public static void logForTest(Object msg) {
        testLog.info(msg);
    }
}
