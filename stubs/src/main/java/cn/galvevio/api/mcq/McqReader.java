// Stand-in for the platform library's MCQ reading client (outside code): reads the queue server by "get".
package cn.galvevio.api.mcq;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Dequeues messages (UTF-8 text) from the queue server. One shared connection, thread-safe.
 * Spring: constructor-args host and port.
 */
public class McqReader {

    private final String host;
    private final int port;
    private final McqConnection connection;

    public McqReader(String host, int port) {
        this.host = host;
        this.port = port;
        this.connection = new McqConnection(host, port);
    }

    /** The oldest message of queue key, or null when the queue is empty. */
    public String read(String key) {
        try {
            byte[] value = connection.get(key);
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("read queue " + key + " from " + host + ":" + port + " failed", e);
        }
    }
}
