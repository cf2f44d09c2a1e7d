package cn.galvevio.dm.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Text rewriting of message bodies.
 */
public class DmTextUtil {

    /**
     * Old messages were stored with links on the platform's former short-link host; they are shown
     * with the current host. Both hosts come from the system properties dm.link.oldHost and
     * dm.link.host; without them links are left unchanged.
     */
    private static final String OLD_LINK_HOST = System.getProperty("dm.link.oldHost", "");
    private static final String LINK_HOST = System.getProperty("dm.link.host", "");
    private static final Pattern OLD_LINK = OLD_LINK_HOST.length() == 0 ? null
            : Pattern.compile("(https?://)" + Pattern.quote(OLD_LINK_HOST) + "/", Pattern.CASE_INSENSITIVE);

    /** Rewrites links on the former short-link host to the current one; null stays null. */
    public static String dmReplaceSinaLink(String text) {
        if (text == null || OLD_LINK == null || LINK_HOST.length() == 0) {
            return text;
        }
        return OLD_LINK.matcher(text).replaceAll("$1" + Matcher.quoteReplacement(LINK_HOST) + "/");
    }

    /**
     * The longest prefix of text whose CommonUtil.msgLength is at most max; a surrogate pair is
     * never split. Null stays null.
     */
    public static String subString(String text, int max) {
        if (text == null || CommonUtil.msgLength(text) <= max) {
            return text;
        }
        int len = 0;
        int i = 0;
        while (i < text.length()) {
            int w = text.charAt(i) > 0xff ? 2 : 1;
            if (len + w > max) {
                break;
            }
            len += w;
            i++;
        }
        if (i > 0 && Character.isHighSurrogate(text.charAt(i - 1))) {
            i--;
        }
        return StringUtils.substring(text, 0, i);
    }
}
