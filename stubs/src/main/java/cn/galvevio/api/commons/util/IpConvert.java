// Stand-in for the platform library's IP helper (outside code): only the members this project calls.
package cn.galvevio.api.commons.util;

public class IpConvert {

    /**
     * Dotted IPv4 text to its 32-bit value ("1.2.3.4" gives 0x01020304; high addresses are
     * negative). Throws on null or malformed text.
     */
    public static int ipToInt(String ip) {
        if (ip == null) {
            throw new IllegalArgumentException("ip is null");
        }
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("bad ip: " + ip);
        }
        int value = 0;
        for (String part : parts) {
            int b = Integer.parseInt(part);
            if (b < 0 || b > 255) {
                throw new IllegalArgumentException("bad ip: " + ip);
            }
            value = (value << 8) | b;
        }
        return value;
    }
}
