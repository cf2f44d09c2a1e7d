/*
 * Wraps one connected socket and sends protobuf VikaPacket frames over it, each prefixed by two
 * fixed varints and the packet length. deliverObject frames and flushes one packet, counts each
 * success in the static sendCount, and closes the socket on any error, so later calls return false
 * at once. close is synchronized and skips an already-closed socket, and systemShutdown simply
 * delegates to it.
 */
package cn.galvevio.dm.protobuf;

import cn.galvevio.api.commons.util.ApiLogger;

import com.google.protobuf.CodedOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.util.concurrent.atomic.AtomicInteger;

public class CommConnection  {
	private Socket socket;
	private OutputStream outputStream;

	/**
	 * Number of packets successfully delivered. The counter is static, so it
	 * is shared by all connections in the JVM.
	 */
	public static AtomicInteger sendCount = new AtomicInteger(0);

	public static final String CHARSET = "UTF-8";

	/**
	 * isSecure is not read. A socket opened from a SocketChannel gets a channel-backed stream;
	 * otherwise the socket stream is buffered, which is why deliverObject flushes after every
	 * write.
	 */
	public CommConnection(Socket socket, boolean isSecure) throws IOException {
		if (socket == null)
			throw new NullPointerException("Socket channel must be non-null");
		this.socket = socket;

		if (socket.getChannel() != null)

			outputStream = Channels.newOutputStream(socket.getChannel());
		else
			outputStream = new BufferedOutputStream(socket.getOutputStream());
	}


	public byte[] getAddress() throws UnknownHostException {
		return socket.getInetAddress().getAddress();
	}

	public String getHostAddress() throws UnknownHostException {
		return socket.getInetAddress().getHostAddress();
	}

	public String getHostName() throws UnknownHostException {
		return socket.getInetAddress().getHostName();
	}

	public int getPort() {
		return socket.getPort();
	}

	public boolean isClosed() {
		return socket.isClosed();
	}

	public void close() {
		synchronized (this) {
			if (!isClosed()) {
				closeConnection();
			}
		}
	}

	public void systemShutdown() {
		close();
	}

	private void closeConnection() {
		try {
			socket.close();
			if(ApiLogger.isDebugEnabled())
			 ApiLogger.debug("Socket close! socket:"+socket);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// writes two header varints, the packet size and then the packet itself
	private final void writeObject(OutputStream os, VikaPacketProto.VikaPacket protocol)
			throws IOException {
		// The frame is assembled in memory and handed to the stream in one write call; for a
		// 20-byte packet it is 23 bytes: 0x08, 0x09, the one-byte varint length 20, then the
		// packet bytes.
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		CodedOutputStream cos = CodedOutputStream.newInstance(baos);
		cos.writeRawVarint32(0x08);
		cos.writeRawVarint32(0x09);
		cos.writeRawVarint32(protocol.getSerializedSize());
		protocol.writeTo(cos);
		cos.flush();
		os.write(baos.toByteArray());
		baos.close();
	}

	/**
	 * Sends the packet over the socket; the connection is closed if sending
	 * fails.
	 * 
	 * @return true if the packet was sent
	 */
	public boolean deliverObject(VikaPacketProto.VikaPacket stanza) {
		if (isClosed())
			return false;
		boolean errorDelivering = false;
		try {
			ApiLogger.debug("--deliverObject to "+socket.getRemoteSocketAddress()+"--pkg:"+stanza);
			writeObject(outputStream, stanza);
			outputStream.flush();
			// Counted only after both the write and the flush succeed.
			sendCount.addAndGet(1);
		} catch (Exception e) {
			ApiLogger.warn("Error delivering raw text:" + stanza, e);
			errorDelivering = true;
		}
		if (errorDelivering) {
			// Closing after a failure makes isClosed true, so the worker thread's next heartbeat
			// fails and it opens a new connection.
			close();
		}
		return !errorDelivering;
	}

	@Override
	public String toString() {
		return super.toString() + " socket: " + socket;
	}

	

}
