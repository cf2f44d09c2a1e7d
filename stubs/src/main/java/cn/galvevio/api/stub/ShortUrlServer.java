// Stand-in for the outside short-URL service (outside code): a loopback HTTP server over the platform.short_urls table.
package cn.galvevio.api.stub;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

import cn.galvevio.api.commons.util.Base62Parse;

import com.sun.net.httpserver.HttpExchange;

/**
 * GET /short_url/shorten.json?url_long=URL answers {"urls":[{"url_short":"http://host:port/CODE","url_long":URL}]},
 * the same URL always getting the same code (Base62 of its row id). GET /CODE redirects to the long URL.
 */
public class ShortUrlServer extends PlatformJdbc {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String host;
    private int port;
    private final LoopbackHttp http = new LoopbackHttp();

    public void init() throws IOException {
        http.on("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                if ("/short_url/shorten.json".equals(path)) {
                    shorten(ex);
                } else {
                    redirect(ex, path.substring(1));
                }
            } finally {
                ex.close();
            }
        });
        http.start(host, port);
    }

    public void destroy() {
        http.stop();
    }

    private void shorten(HttpExchange ex) throws IOException {
        String urlLong = LoopbackHttp.query(ex).get("url_long");
        if (urlLong == null || urlLong.isEmpty()) {
            LoopbackHttp.reply(ex, 400, "{\"error\":\"url_long missing\"}");
            return;
        }
        String hash = sha1(urlLong);
        jdbcTemplate.update("insert ignore into short_urls (url_long, url_hash) values (?,?)", urlLong, hash);
        long id = jdbcTemplate.queryForLong("select id from short_urls where url_hash=?", hash);
        ObjectNode json = MAPPER.createObjectNode();
        ObjectNode url = json.putArray("urls").addObject();
        url.put("url_short", "http://" + host + ":" + port + "/" + Base62Parse.encode(id));
        url.put("url_long", urlLong);
        LoopbackHttp.reply(ex, 200, json.toString());
    }

    private void redirect(HttpExchange ex, String code) throws IOException {
        List<String> urls = null;
        try {
            urls = jdbcTemplate.queryForList("select url_long from short_urls where id=?", String.class, Base62Parse.decode(code));
        } catch (IllegalArgumentException e) {
            // not a short code
        }
        if (urls == null || urls.isEmpty()) {
            LoopbackHttp.reply(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        ex.getResponseHeaders().set("Location", urls.get(0));
        ex.sendResponseHeaders(302, -1);
    }

    private static String sha1(String text) throws UnsupportedEncodingException {
        try {
            StringBuilder sb = new StringBuilder(40);
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
