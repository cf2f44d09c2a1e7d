// Stand-in for the outside uid look-up services by phone number (GetMultiUidTask, GetBamissoTask): a loopback server over platform.user_phones.
package cn.galvevio.api.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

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
    private final LoopbackHttp http = new LoopbackHttp();

    public void start() throws IOException {
        http.on("/getmultiuid", ex -> {
            String phones = LoopbackHttp.query(ex).get("phones");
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
            LoopbackHttp.reply(ex, 200, root.toString());
        });
        http.on("/api/bamisso.php", ex -> {
            String emails = LoopbackHttp.query(ex).get("emails");
            if (emails == null) {
                LoopbackHttp.reply(ex, 200, "{\"fail\":1}");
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
            LoopbackHttp.reply(ex, 200, root.toString());
        });
        http.start("127.0.0.1", port);
    }

    public void stop() {
        http.stop();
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

    public void setPort(int port) {
        this.port = port;
    }
}
