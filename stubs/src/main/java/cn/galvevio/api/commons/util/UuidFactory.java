// Stand-in for the platform library's id generator (outside code): only the members this project calls.
package cn.galvevio.api.commons.util;

/**
 * Makes unique, increasing 64-bit ids: (second - epoch) << 22 | sequence (generator bits 18-21 left 0)
 * (the layout UuidHelper reads). Up to 262144 ids per second; past that the next second is
 * borrowed, and a clock that steps back never makes ids go down. Each second's sequence starts at a random
 * point, so that programs sharing one store (the app and test runs) seldom make the same id.
 */
public class UuidFactory {

    private static final int SEQ_BITS = 18;
    private static final long SEQ_LIMIT = 1L << SEQ_BITS;

    private long lastSecond = -1;
    private long sequence = 0;
    private final java.util.Random random = new java.util.Random();

    public synchronized long nextId() {
        long second = System.currentTimeMillis() / 1000L;
        if (second > lastSecond) {
            lastSecond = second;
            sequence = random.nextInt((int) (SEQ_LIMIT / 2));
        } else if (++sequence >= SEQ_LIMIT) {
            lastSecond++;
            sequence = 0;
        }
        return ((lastSecond - UuidHelper.ID_EPOCH_SECONDS) << UuidHelper.TIME_SHIFT) | sequence;
    }
}
