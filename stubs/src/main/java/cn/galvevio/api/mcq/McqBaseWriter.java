// Stand-in for the platform library's MCQ writer (outside code): enqueues on the queue server by "set".
package cn.galvevio.api.mcq;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes each message to queue writeKey. A failed write throws (callers log it, or let it through).
 * Spring: properties writeKey, host and port.
 */
public class McqBaseWriter {

    protected String writeKey;
    private String host;
    private int port;
    private McqConnection connection;

    public void setWriteKey(String writeKey) {
        this.writeKey = writeKey;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void writeMsg(String msg) {
        writeMsg(msg.getBytes(StandardCharsets.UTF_8));
    }

    public void writeMsg(byte[] msg) {
        boolean stored;
        try {
            stored = connection().set(writeKey, msg);
        } catch (IOException e) {
            throw new UncheckedIOException("write queue " + writeKey + " to " + host + ":" + port + " failed", e);
        }
        if (!stored) {
            throw new IllegalStateException("queue server did not store the message for " + writeKey);
        }
    }

    private synchronized McqConnection connection() {
        if (connection == null) {
            connection = new McqConnection(host, port);
        }
        return connection;
    }
}
