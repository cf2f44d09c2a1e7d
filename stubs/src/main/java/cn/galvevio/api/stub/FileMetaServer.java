// Stand-in for the outside file meta service (GET /2/mss/meta_query.json?fid=): a loopback HTTP server answering from its table.
package cn.galvevio.api.stub;

import java.io.IOException;
import java.util.List;

/**
 * Answers {"fid":..,"extension":".."} for a file id found in platform.file_meta, else a JSON error
 * with status 404. Started by its bean's init-method on the port of the settings.
 */
public class FileMetaServer extends PlatformJdbc {

    private int port;
    private final LoopbackHttp http = new LoopbackHttp();

    public void init() throws IOException {
        http.on("/2/mss/meta_query.json", ex -> {
            long fid = 0;
            try {
                fid = Long.parseLong(LoopbackHttp.query(ex).get("fid"));
            } catch (NumberFormatException e) {
                // no fid or not a number: not found
            }
            List<String> ext = jdbcTemplate.queryForList("select extension from platform.file_meta where fid=?", String.class, fid);
            String body = ext.isEmpty() ? "{\"error\":\"file not exist\",\"error_code\":20404}"
                    : "{\"fid\":" + fid + ",\"extension\":\"" + ext.get(0) + "\"}";
            LoopbackHttp.reply(ex, ext.isEmpty() ? 404 : 200, body);
        });
        http.start("127.0.0.1", port);
    }

    public void destroy() {
        http.stop();
    }

    public void setPort(int port) {
        this.port = port;
    }
}
