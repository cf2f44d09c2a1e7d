// Stand-in for the platform library's MCQ client connection (outside code): the memcached text protocol over a socket.
package cn.galvevio.api.mcq;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One connection to the queue server, opened on first use and again after a failure. "set"
 * enqueues, "get" dequeues one message. Shared by McqReader and McqBaseWriter.
 */
class McqConnection {

    private static final int TIMEOUT_MS = 5000;

    private final String host;
    private final int port;
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    McqConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    synchronized boolean set(String key, byte[] value) throws IOException {
        try {
            connect();
            out.write(("set " + key + " 0 0 " + value.length + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(value);
            out.write(CRLF);
            out.flush();
            return "STORED".equals(readLine(in));
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /** The next message of the queue, or null when it is empty. */
    synchronized byte[] get(String key) throws IOException {
        try {
            connect();
            out.write(("get " + key + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String line = readLine(in);
            if ("END".equals(line)) {
                return null;
            }
            if (!line.startsWith("VALUE ")) {
                throw new IOException("queue server answered: " + line);
            }
            String[] parts = line.split(" ");
            byte[] value = readBytes(in, Integer.parseInt(parts[3]));
            readLine(in);
            String end = readLine(in);
            if (!"END".equals(end)) {
                throw new IOException("queue server answered: " + end);
            }
            return value;
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    private void connect() throws IOException {
        if (socket == null) {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            s.setSoTimeout(TIMEOUT_MS);
            socket = s;
            in = new BufferedInputStream(s.getInputStream());
            out = new BufferedOutputStream(s.getOutputStream());
        }
    }

    private void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already broken
            }
            socket = null;
        }
    }

    static final byte[] CRLF = {'\r', '\n'};

    /** A line without its CRLF; IOException at end of stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(64);
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            line.write(b);
        }
        byte[] bytes = line.toByteArray();
        int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        return new String(bytes, 0, len, StandardCharsets.UTF_8);
    }

    static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                throw new IOException("connection closed");
            }
            read += n;
        }
        return data;
    }
}
