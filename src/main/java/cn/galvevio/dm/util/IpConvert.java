package cn.galvevio.dm.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * IPv4 addresses as text and as the 32-bit int stored with a message.
 */
public class IpConvert {

    private static volatile String localIp;

    /**
     * Dotted text to its 32-bit value ("1.2.3.4" gives 0x01020304; high addresses are negative),
     * as the platform's IpConvert reads it. Throws IllegalArgumentException (NumberFormatException
     * for non-digits) on null or malformed text.
     */
    public static int ipToInt(String ip) {
        return cn.galvevio.api.commons.util.IpConvert.ipToInt(ip);
    }

    /** The 32-bit value as dotted text; 0 gives "0.0.0.0". */
    public static String intToIp(int ip) {
        return new StringBuilder(15).append((ip >>> 24) & 0xff).append('.').append((ip >>> 16) & 0xff)
                .append('.').append((ip >>> 8) & 0xff).append('.').append(ip & 0xff).toString();
    }

    /**
     * The client's address: the first address in X-Forwarded-For, else X-Real-IP, else the
     * connection's remote address.
     */
    public static String getRealIpAddr(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwarded)) {
            for (String ip : forwarded.split(",")) {
                ip = ip.trim();
                if (ip.length() > 0 && !"unknown".equalsIgnoreCase(ip)) {
                    return ip;
                }
            }
        }
        String realIp = request.getHeader("X-Real-IP");
        if (StringUtils.isNotBlank(realIp) && !"unknown".equalsIgnoreCase(realIp)) {
            return realIp.trim();
        }
        return request.getRemoteAddr();
    }

    /**
     * This server's IPv4 address: the first site-local one of the up interfaces, else any
     * non-loopback one, else the loopback address. Found once and kept.
     */
    public static String getLocalIp() {
        String ip = localIp;
        if (ip == null) {
            ip = findLocalIp();
            localIp = ip;
        }
        return ip;
    }

    private static String findLocalIp() {
        String other = null;
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        if (addr.isSiteLocalAddress()) {
                            return addr.getHostAddress();
                        }
                        if (other == null) {
                            other = addr.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // fall through to the loopback address
        }
        return other != null ? other : InetAddress.getLoopbackAddress().getHostAddress();
    }
}
