// Stand-in for the outside uid look-up services by phone number (GetMultiUidTask, GetBamissoTask): a loopback server over platform.user_phones.
package cn.galvevio.api.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers on 127.0.0.1:port from platform.user_phones (contacts.sql), users in platform.users only:
 * GET /getmultiuid?phones=a,b            numbers bound to an account (kind 'bound'):
 *                                        {"a":{"status":"suc","code":"A00101","uid":["42"]},"b":{"status":"err","code":"A01004"}};
 * GET /api/bamisso.php?emails=["a","b"]  numbers used as a login name (kind 'login'):
 *                                        {"a":{"ret":0,"u":1,"data":{"uid":"42"}},"b":{"ret":0,"u":0}}.
 */
public class PhoneUidServer extends PlatformJdbc {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private int port;
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/getmultiuid", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String phones = query(ex).get("phones");
                List<String> list = phones == null ? Collections.<String>emptyList() : Arrays.asList(phones.split(","));
                Map<String, Long> uids = lookUp(list, "bound");
                ObjectNode root = MAPPER.createObjectNode();
                for (String phone : list) {
                    ObjectNode entry = root.putObject(phone);
                    if (uids.containsKey(phone)) {
                        entry.put("status", "suc");
                        entry.put("code", "A00101");
                        entry.putArray("uid").add(String.valueOf(uids.get(phone)));
                    } else {
                        entry.put("status", "err");
                        entry.put("code", "A01004");
                    }
                }
                reply(ex, root.toString());
            }
        });
        server.createContext("/api/bamisso.php", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String emails = query(ex).get("emails");
                if (emails == null) {
                    reply(ex, "{\"fail\":1}");
                    return;
                }
                List<String> list = new ArrayList<String>();
                for (JsonNode phone : MAPPER.readTree(emails)) {
                    list.add(phone.getTextValue());
                }
                Map<String, Long> uids = lookUp(list, "login");
                ObjectNode root = MAPPER.createObjectNode();
                for (String phone : list) {
                    ObjectNode entry = root.putObject(phone);
                    entry.put("ret", 0);
                    entry.put("u", uids.containsKey(phone) ? 1 : 0);
                    if (uids.containsKey(phone)) {
                        entry.putObject("data").put("uid", String.valueOf(uids.get(phone)));
                    }
                }
                reply(ex, root.toString());
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private Map<String, Long> lookUp(List<String> phones, String kind) {
        Map<String, Long> uids = new HashMap<String, Long>();
        if (phones.isEmpty()) {
            return uids;
        }
        Object[] args = new Object[phones.size() + 1];
        args[0] = kind;
        for (int i = 0; i < phones.size(); i++) {
            args[i + 1] = phones.get(i);
        }
        for (Map<String, Object> row : jdbcTemplate.queryForList("select p.phone, p.uid from user_phones p join users u on u.uid=p.uid"
                + " where p.kind=? and p.phone in (" + marks(phones.size()) + ")", args)) {
            uids.put((String) row.get("phone"), ((Number) row.get("uid")).longValue());
        }
        return uids;
    }

    private static Map<String, String> query(HttpExchange ex) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public void setPort(int port) {
        this.port = port;
    }
}
