/*
 * Escapes JSONP callback names for writing into a script, and tests whether text parses as a JSON
 * object or array. The two methods are independent; isJson reuses one ObjectMapper for every call.
 */
package cn.galvevio.dm.util;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Helpers for JSONP responses.
 */
public class JsonpUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The callback name made safe to write into a script: letters, digits, '_', '$', '.', '['
     * and ']' are kept, any other character is written %XX per UTF-8 byte.
     */
    public static String encodeURL(String callback) {
        if (callback == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(callback.length());
        for (int i = 0; i < callback.length(); i++) {
            char c = callback.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '$'
                    || c == '.' || c == '[' || c == ']') {
                sb.append(c);
            } else {
                // A character outside the kept set is encoded to UTF-8 and each byte is written as
                // two upper-case hex digits. A space gives "%20", and 'é' (bytes C3 A9) gives
                // "%C3%A9".
                byte[] bytes;
                try {
                    bytes = String.valueOf(c).getBytes("UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
                for (byte b : bytes) {
                    // The & 0xf drops the sign-extended bits of a negative byte, so 0xC3 still
                    // yields "C" then "3".
                    sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                            .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
                }
            }
        }
        return sb.toString();
    }

    /** Whether text is a JSON object or array. */
    public static boolean isJson(String text) {
        if (text == null) {
            return false;
        }
        String t = text.trim();
        // Text not starting with '{' or '[' is rejected without parsing, so scalars such as "42"
        // answer false.
        if (!(t.startsWith("{") || t.startsWith("["))) {
            return false;
        }
        try {
            JsonNode node = MAPPER.readTree(t);
            return node != null && (node.isObject() || node.isArray());
        } catch (Exception e) {
            return false;
        }
    }
}
