/*
 * Keeps one connection to a single server alive: the constructor connects once and starts the
 * thread, which every 20 seconds sends a heartbeat packet and reconnects when delivery fails. The
 * volatile connection field is replaced as a whole, so deliver and notifySystemShutdown read it
 * once into a local and act on that snapshot.
 */
package cn.galvevio.dm.protobuf;

import cn.galvevio.api.commons.util.ApiLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ConnectionWorkerThread extends Thread {
	private volatile CommConnection connection;
	private static int defaultSleepTime=20000;
	private     String serverName;
	private int serverPort;
	public ConnectionWorkerThread(String serverName,int serverPort)
	{
		this.serverName=serverName;
		this.serverPort=serverPort;
		createConnection();
		// Starting even after a failed connect lets the heartbeat loop retry: with connection
		// null, deliver returns false and createConnection runs again after 20 seconds.
		start();
		
	}
    public boolean isValid()
    {
    	return  connection!=null && !connection.isClosed();
    }
    public CommConnection getConnection()
    {
    	return connection;
    }
	/**
	 * Connects to the configured server and port and wraps the socket in a
	 * new connection.
	 * 
	 * @return true if the connection was created
	 */
	private boolean createConnection() {
		 int port=serverPort;
		 Socket socket = new Socket();
		 String hostname=serverName;
		try {
			// Blocks the caller, including the constructor, for up to 30 seconds when the host
			// does not answer.
			socket.connect(new InetSocketAddress(hostname, port),30000);
			ApiLogger.info("US CONNECT "+hostname+":"+port+" *:"+socket.getLocalPort());
		} catch (IOException e) {
			ApiLogger.error("US CON_FAILED "+hostname+":"+port);
			return false;
		}

		try {
			// A failed connect above returns early and leaves the previous connection in the
			// field.
			connection=new CommConnection(socket,false);
			return true;
		} catch (Exception e) {
			ApiLogger.error(
					"Error while connecting to server: " + hostname
							+ "(:" + port + "):" + e.getMessage());
			if (connection != null) {
				connection.close();
				connection = null;
			}
			return false;
		} 
	}
	@Override
	public void run() {
		// The loop has no exit; any exception, an interrupt during sleep included, is printed and
		// the loop continues.
		while (true) {
			try {
				Thread.sleep(defaultSleepTime);
				boolean isdelivered=deliver(ProtoBuffUtil.getHeartbeatPacket());
				ApiLogger.debug("SEND HearbeatPacket to Host :"+serverName+":"+serverPort+"--result:"+isdelivered);
				if(!isdelivered)
				{
					createConnection();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void notifySystemShutdown() {
		CommConnection current = connection;
		if (current != null)
			current.systemShutdown();
	}
	

	public boolean deliver(VikaPacketProto.VikaPacket packet) {
		CommConnection current = connection;
		if (current != null)
			return current.deliverObject(packet);
		return false;
	}
}
