package cn.galvevio.dm.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Value-to-text conversions for outgoing messages.
 */
public class ConvertUtil {

    /** yyyy-MM-dd HH:mm:ss in the server's time zone. */
    public static String formateDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
