// Stand-in for the platform library's base62 codec (outside code): only the members this project calls.
package cn.galvevio.api.commons.util;

/** Non-negative longs to and from base62 text (digits 0-9, a-z, A-Z; most significant first). */
public class Base62Parse {

    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static String encode(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("negative value: " + value);
        }
        if (value == 0) {
            return "0";
        }
        StringBuilder sb = new StringBuilder(12);
        while (value > 0) {
            sb.append(DIGITS.charAt((int) (value % 62)));
            value /= 62;
        }
        return sb.reverse().toString();
    }

    /** Throws IllegalArgumentException on empty text, a non-base62 character or overflow. */
    public static long decode(String text) {
        if (text == null || text.length() == 0) {
            throw new IllegalArgumentException("empty base62 text");
        }
        long value = 0;
        for (int i = 0; i < text.length(); i++) {
            int d = DIGITS.indexOf(text.charAt(i));
            if (d < 0) {
                throw new IllegalArgumentException("bad base62 text: " + text);
            }
            if (value > (Long.MAX_VALUE - d) / 62) {
                throw new IllegalArgumentException("base62 text too large: " + text);
            }
            value = value * 62 + d;
        }
        return value;
    }
}
