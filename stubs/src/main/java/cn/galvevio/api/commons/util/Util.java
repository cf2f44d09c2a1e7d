// Stand-in for the platform library's general helpers (outside code): only the members this project calls.
package cn.galvevio.api.commons.util;

public class Util {

    /** Decimal text to long; 0 when null or not a number. */
    public static long convertLong(String value) {
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Decimal text to int; the default when null or not a number. */
    public static int convertInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isLatitude(String value) {
        return inRange(value, 90.0);
    }

    public static boolean isLongitude(String value) {
        return inRange(value, 180.0);
    }

    private static boolean inRange(String value, double limit) {
        if (value == null) {
            return false;
        }
        try {
            double d = Double.parseDouble(value.trim());
            return d >= -limit && d <= limit;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Escapes text for placing inside a JSON string literal written by hand (quotes, backslash,
     * control characters); null stays null.
     */
    public static String toEscChar(String value) {
        return value == null ? null : JsonUtil.toJsonStr(value);
    }
}
