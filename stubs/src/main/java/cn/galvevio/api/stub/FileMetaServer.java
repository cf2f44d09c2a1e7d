// Stand-in for the outside file meta service (GET /2/mss/meta_query.json?fid=): a loopback HTTP server answering from its table.
package cn.galvevio.api.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers {"fid":..,"extension":".."} for a file id found in platform.file_meta, else a JSON error
 * with status 404. Started by its bean's init-method on the port of the settings.
 */
public class FileMetaServer extends PlatformJdbc {

    private int port;
    private HttpServer server;

    public void init() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/2/mss/meta_query.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                long fid = 0;
                if (query != null) {
                    for (String pair : query.split("&")) {
                        if (pair.startsWith("fid=")) {
                            try {
                                fid = Long.parseLong(pair.substring(4));
                            } catch (NumberFormatException e) {
                                fid = 0;
                            }
                        }
                    }
                }
                List<String> ext = jdbcTemplate.queryForList("select extension from platform.file_meta where fid=?", String.class, fid);
                String body = ext.isEmpty() ? "{\"error\":\"file not exist\",\"error_code\":20404}"
                        : "{\"fid\":" + fid + ",\"extension\":\"" + ext.get(0) + "\"}";
                byte[] data = body.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(ext.isEmpty() ? 404 : 200, data.length);
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
            }
        });
        server.start();
    }

    public void destroy() {
        if (server != null)
            server.stop(0);
    }

    public void setPort(int port) {
        this.port = port;
    }
}
