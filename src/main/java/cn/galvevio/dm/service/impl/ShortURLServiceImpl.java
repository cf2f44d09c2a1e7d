/*
 * Finds every http or https link in a text with a regex, sends each link that is not already under
 * shortUrlPrefix to the shortening service, and rebuilds the text with the answers in place. Each
 * link costs one HTTP GET bounded by timeoutMs for connect and for read. On any failure the
 * warning is logged and the original link kept, so a service failure never throws out of
 * checkAndConvertToShortUrl.
 */
package cn.galvevio.dm.service.impl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.dm.model.AuthUser;
import cn.galvevio.dm.service.ShortURLService;

/**
 * Shortens links through the short-URL service: GET {shortenUrl}?url_long=..&source=<appkey>
 * answers {"urls":[{"url_short":"..","url_long":".."}]}. Links that already start with
 * shortUrlPrefix are left alone; a link the service cannot shorten stays as it is.
 */
public class ShortURLServiceImpl implements ShortURLService {

    private static final Pattern LINK = Pattern.compile("https?://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String shortenUrl;
    private String shortUrlPrefix;
    /**
     * Used for both the connect and the read timeout, so one link can wait up to about two
     * seconds.
     */
    private int timeoutMs = 1000;

    @Override
    public String checkAndConvertToShortUrl(AuthUser user, String text) {
        if (text == null) {
            return null;
        }
        Matcher m = LINK.matcher(text);
        // Matcher.appendReplacement takes a StringBuffer in this API.
        StringBuffer sb = new StringBuffer(text.length());
        while (m.find()) {
            String link = m.group();
            String replacement = link.startsWith(shortUrlPrefix) ? link : shorten(link, user.getAppkey());
            // quoteReplacement keeps "$" and "\" in a link from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last link; a text without links comes back unchanged.
        m.appendTail(sb);
        return sb.toString();
    }

    private String shorten(String link, String appkey) {
        HttpURLConnection conn = null;
        try {
            String url = shortenUrl + "?url_long=" + URLEncoder.encode(link, "UTF-8")
                    + "&source=" + URLEncoder.encode(appkey == null ? "" : appkey, "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            InputStream in = conn.getInputStream();
            try {
                JsonNode urls = MAPPER.readTree(in).get("urls");
                // A missing "urls" array, an empty one, or a first entry without "url_short" falls
                // through to return the original link.
                if (urls != null && urls.size() > 0 && urls.get(0).get("url_short") != null) {
                    return urls.get(0).get("url_short").getTextValue();
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            ApiLogger.warn("ShortURLServiceImpl shorten fail, link=" + link, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return link;
    }

    public void setShortenUrl(String shortenUrl) {
        this.shortenUrl = shortenUrl;
    }

    public void setShortUrlPrefix(String shortUrlPrefix) {
        this.shortUrlPrefix = shortUrlPrefix;
    }
}
