// Stand-in for the outside IM host table service (GET imsTableUrl?type=&ver=): a loopback HTTP server listing the stand-in IM servers.
package cn.galvevio.api.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers a JSON array [{"id":0,"host":"127.0.0.1","port":18472,"flag":1}, ...] built from the
 * hosts setting ("host:port,host:port"); ids run 0..n-1 in that order. Started by its bean's
 * init-method on the port of the settings.
 */
public class ImsTableServer {

    private int port;
    private String path;
    private String hosts;
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StringBuilder sb = new StringBuilder("[");
                String[] list = hosts.split(",");
                for (int i = 0; i < list.length; i++) {
                    String[] hostPort = list[i].trim().split(":");
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append("{\"id\":").append(i).append(",\"host\":\"").append(hostPort[0]).append("\",\"port\":")
                            .append(hostPort[1]).append(",\"flag\":1}");
                }
                byte[] data = sb.append(']').toString().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, data.length);
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setHosts(String hosts) {
        this.hosts = hosts;
    }
}
