// Stand-in for an outside IM server (ImusConnectionPool's peers): a loopback socket server that reads and decodes the packets it is sent.
package cn.galvevio.api.stub;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import com.google.protobuf.CodedInputStream;

import cn.galvevio.dm.protobuf.VikaPacketProto;

/**
 * Accepts connections on the port of the settings and reads frames as CommConnection writes them:
 * varint 8, varint 9, varint length, then a VikaPacket of that length. Each decoded packet is logged
 * and kept in arrival order. Started by its bean's init-method.
 */
public class ImServer {

    private static final Logger log = Logger.getLogger(ImServer.class);

    private int port;
    private ServerSocket serverSocket;
    private final List<VikaPacketProto.VikaPacket> received = new CopyOnWriteArrayList<VikaPacketProto.VikaPacket>();

    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
        Thread acceptor = new Thread("im-stand-in-accept") {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        log.info("IM stand-in: connection from " + socket.getRemoteSocketAddress());
                        Thread reader = new Thread("im-stand-in-read") {
                            @Override
                            public void run() {
                                read(socket);
                            }
                        };
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void read(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            int first;
            while ((first = in.read()) >= 0) {
                int h1 = CodedInputStream.readRawVarint32(first, in);
                int h2 = CodedInputStream.readRawVarint32(in.read(), in);
                if (h1 != 0x08 || h2 != 0x09) {
                    log.warn("IM stand-in: bad frame header " + h1 + "," + h2 + " from " + socket.getRemoteSocketAddress());
                    break;
                }
                int size = CodedInputStream.readRawVarint32(in.read(), in);
                byte[] data = new byte[size];
                for (int n = 0; n < size;) {
                    int r = in.read(data, n, size - n);
                    if (r < 0) {
                        throw new IOException("frame cut short");
                    }
                    n += r;
                }
                VikaPacketProto.VikaPacket packet = VikaPacketProto.VikaPacket.parseFrom(data);
                log.info("IM stand-in: packet sort=" + packet.getSort() + " subSort=" + packet.getSubSort() + " srcHost="
                        + packet.getSrcHost() + " from=" + packet.getSender() + " to=" + packet.getRecipient());
                received.add(packet);
            }
        } catch (IOException e) {
            log.info("IM stand-in: connection " + socket.getRemoteSocketAddress() + " ended: " + e);
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** The packets decoded so far, heartbeats included, in arrival order. */
    public List<VikaPacketProto.VikaPacket> getReceived() {
        return received;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    public void setPort(int port) {
        this.port = port;
    }
}
