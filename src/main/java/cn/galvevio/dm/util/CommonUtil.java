package cn.galvevio.dm.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.Util;
import cn.galvevio.dm.model.DirectMessage;

/**
 * Small helpers shared by the servlets, processors and services.
 */
public class CommonUtil {

    /** HTML-escapes text for is_encoded responses; null stays null. */
    public static String encode(String text) {
        return text == null ? null : StringEscapeUtils.escapeHtml(text);
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** yyyy-MM-dd HH:mm:ss */
    public static String formateDateTime(Date date) {
        return formatDate(date, "yyyy-MM-dd HH:mm:ss");
    }

    /** The other party of a message seen by ownerUid: the recipient if ownerUid sent it. */
    public static long getOtheruid(DirectMessage dm, long ownerUid) {
        return dm.sender.id == ownerUid ? dm.recipient.id : dm.sender.id;
    }

    /** A null list gives an empty array. */
    public static long[] listLong2Array(List<Long> ids) {
        return CollectionUtil.listToArr(ids);
    }

    /**
     * Length of a message text as the limits count it: a character beyond Latin-1 (CJK and other
     * wide characters) counts 2, any other character 1. Null is 0.
     */
    public static int msgLength(String text) {
        if (text == null) {
            return 0;
        }
        int len = 0;
        for (int i = 0; i < text.length(); i++) {
            len += text.charAt(i) > 0xff ? 2 : 1;
        }
        return len;
    }

    /** 0 when null or not a number. */
    public static int parseInteger(String value) {
        return Util.convertInt(value, 0);
    }

    /** 0 when null or not a number. */
    public static long parseLong(String value) {
        return Util.convertLong(value);
    }

    /**
     * Logs a warning when any step failed: each step that failed sets its bit in bitMap, and code
     * is the error code of the last failure. Nothing is logged for a zero bitMap.
     */
    public static void printErrorBitMap(int bitMap, int code, String msg) {
        if (bitMap != 0) {
            ApiLogger.warn(new StringBuilder(msg.length() + 32).append(msg).append(", errorBitMap=")
                    .append(Integer.toBinaryString(bitMap)).append(", code=").append(code));
        }
    }

    /**
     * Logs msg followed by the milliseconds since start when they exceed thresholdMs; capacity
     * sizes the log line's buffer.
     */
    public static void printTimeLog(long start, long thresholdMs, String msg, int capacity) {
        long cost = System.currentTimeMillis() - start;
        if (cost > thresholdMs) {
            ApiLogger.warn(new StringBuilder(capacity).append(msg).append(cost));
        }
    }

    /** Sleeps, keeping the thread's interrupt flag if woken early. */
    public static void safeSleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The int's 32 bits as an unsigned number (IPv4 addresses, app ids). */
    public static long unsignedIntToLong(int value) {
        return value & 0xffffffffL;
    }

    /** URL-encodes text in the given charset; an unknown charset leaves the text as is. */
    public static String urlencoder(String text, String charset) {
        try {
            return URLEncoder.encode(text, charset);
        } catch (UnsupportedEncodingException e) {
            ApiLogger.warn("urlencoder unsupported charset " + charset);
            return text;
        }
    }
}
