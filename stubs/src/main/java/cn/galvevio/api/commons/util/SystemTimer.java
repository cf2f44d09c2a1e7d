// Stand-in for the platform library's clock (outside code): only the members this project calls.
package cn.galvevio.api.commons.util;

public class SystemTimer {

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
