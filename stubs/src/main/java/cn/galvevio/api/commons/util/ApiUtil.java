// Stand-in for the platform library's API helpers (outside code): only the members this project calls.
package cn.galvevio.api.commons.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.CRC32;

public class ApiUtil {

    /** The API's date text, e.g. "Tue May 31 17:46:55 +0800 2011". */
    private static final String DEFAULT_DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";

    /** Formats with the given pattern, or the API's date format when the pattern is empty; null gives "". */
    public static String formatDate(Date date, String format) {
        if (date == null) {
            return "";
        }
        String pattern = (format == null || format.length() == 0) ? DEFAULT_DATE_FORMAT : format;
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** Parses text in the API's date format (what formatDate(d, "") gives); the default when it can't. */
    public static Date parseDate(String text, Date defaultValue) {
        if (text == null || text.length() == 0) {
            return defaultValue;
        }
        try {
            return new SimpleDateFormat(DEFAULT_DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return defaultValue;
        }
    }

    /** Spreads ids over splitCount slots: CRC32 of the decimal id, modulo splitCount (0..splitCount-1). */
    public static int getHash4split(long id, int splitCount) {
        CRC32 crc = new CRC32();
        crc.update(String.valueOf(id).getBytes());
        return (int) (crc.getValue() % splitCount);
    }
}
