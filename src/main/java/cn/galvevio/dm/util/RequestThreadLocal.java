package cn.galvevio.dm.util;

/**
 * Per-request values kept on the serving thread.
 */
public class RequestThreadLocal {

    private static final ThreadLocal<Integer> ERRNO = new ThreadLocal<Integer>();

    /** Records the content check's errno for the current request (e.g. 5: content corrected). */
    public static void setErrno(int errno) {
        ERRNO.set(errno);
    }
}
