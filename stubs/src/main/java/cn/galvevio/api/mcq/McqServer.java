// Stand-in for the MCQ queue server (memcacheq; no package serves one): queues in memory, memcached text protocol.
package cn.galvevio.api.mcq;

import cn.galvevio.api.commons.util.ApiLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

/**
 * Each key names a queue. "set key flags exptime bytes [noreply]" + data enqueues (STORED);
 * "get key" dequeues the oldest message (VALUE key flags bytes + data + END) or answers END when the
 * queue is empty; "version" and "quit" as in memcached. Spring: properties host and port,
 * init-method "start", destroy-method "stop".
 */
public class McqServer {

    private static class Item {
        final int flags;
        final byte[] data;

        Item(int flags, byte[] data) {
            this.flags = flags;
            this.data = data;
        }
    }

    private final ConcurrentMap<String, Queue<Item>> queues = new ConcurrentHashMap<String, Queue<Item>>();
    private String host;
    private int port;
    private volatile ServerSocket serverSocket;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        Thread acceptor = new Thread("mcq-server-" + port) {
            @Override
            public void run() {
                accept();
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        ApiLogger.info("MCQ queue server listening on " + host + ":" + port);
    }

    public void stop() throws IOException {
        ServerSocket s = serverSocket;
        serverSocket = null;
        if (s != null) {
            s.close();
        }
    }

    private void accept() {
        while (serverSocket != null) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread("mcq-conn-" + socket.getRemoteSocketAddress()) {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                };
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (serverSocket != null) {
                    ApiLogger.error("MCQ queue server accept failed", e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (true) {
                String line = McqConnection.readLine(in);
                String[] parts = line.trim().split(" +");
                String command = parts[0];
                if (command.equals("set") && parts.length >= 5) {
                    byte[] data = McqConnection.readBytes(in, Integer.parseInt(parts[4]));
                    McqConnection.readLine(in);
                    queue(parts[1]).add(new Item(Integer.parseInt(parts[2]), data));
                    if (parts.length < 6 || !parts[5].equals("noreply")) {
                        write(out, "STORED\r\n");
                    }
                } else if (command.equals("get") && parts.length >= 2) {
                    for (int i = 1; i < parts.length; i++) {
                        Item item = queue(parts[i]).poll();
                        if (item != null) {
                            write(out, "VALUE " + parts[i] + " " + item.flags + " " + item.data.length + "\r\n");
                            out.write(item.data);
                            out.write(McqConnection.CRLF);
                        }
                    }
                    write(out, "END\r\n");
                } else if (command.equals("version")) {
                    write(out, "VERSION mcq-stand-in\r\n");
                } else if (command.equals("quit")) {
                    break;
                } else {
                    write(out, "ERROR\r\n");
                }
                out.flush();
            }
        } catch (IOException e) {
            // client went away
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private Queue<Item> queue(String key) {
        Queue<Item> queue = queues.get(key);
        if (queue == null) {
            queues.putIfAbsent(key, new ConcurrentLinkedQueue<Item>());
            queue = queues.get(key);
        }
        return queue;
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }
}
