// Stand-in for the outside IM host table service (GET imsTableUrl?type=&ver=): a loopback HTTP server listing the stand-in IM servers.
package cn.galvevio.api.stub;

import java.io.IOException;

/**
 * Answers a JSON array [{"id":0,"host":"127.0.0.1","port":18472,"flag":1}, ...] built from the
 * hosts setting ("host:port,host:port"); ids run 0..n-1 in that order. Started by its bean's
 * init-method on the port of the settings.
 */
public class ImsTableServer {

    private int port;
    private String path;
    private String hosts;
    private final LoopbackHttp http = new LoopbackHttp();

    public void start() throws IOException {
        http.on(path, ex -> {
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
            LoopbackHttp.reply(ex, 200, sb.append(']').toString());
        });
        http.start("127.0.0.1", port);
    }

    public void stop() {
        http.stop();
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
