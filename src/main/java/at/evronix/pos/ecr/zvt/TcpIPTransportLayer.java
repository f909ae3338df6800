package at.evronix.pos.ecr.zvt;

import at.evronix.pos.ecr.ECRException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

class TcpIPTransportLayer extends TransportLayer {

	/** IP address or hostname of the PED/PT */
	protected String host;

	/** Port of the PED/PT */
	private int port;

	/** TCP Connection Sockets */
	private Socket connection = null;

	/** Aborted flag for current connection */
	protected boolean connectionAborted = false;

	/** Queue for threads waiting for the connection to be available */
	private static Queue<CountDownLatch> connectionWaitQueue = new LinkedList<>();

	/** Lock object for synchronizing access to the connection queue */
	private static Object waitQueueLock = new Object();

	/** Lock object for synchronizing the connection setup */
	private static Object connectionLock = new Object();

	/**
	 * Create connection
	 * @param host:port
	 */
	protected TcpIPTransportLayer(List<IntermediateStatusInformationListener> listeners, String host, int port) {
		this(listeners, host, port, 5000, 180000, 0);
	}

	protected TcpIPTransportLayer(List<IntermediateStatusInformationListener> listeners, String host, int port, int timeout3, int timeout4, int delayBetweenCommands) {
		super(listeners, timeout3, timeout4, delayBetweenCommands);
		this.host = host;
		this.port = port;
	}

	/**
	 * Create socket connection to host:port
	 */
	@Override
	protected boolean initConnection() {
		CountDownLatch waitHandle = null;
		// A caller that finds a connection open queues a latch and blocks until stopConnection
		// releases every waiter.
		synchronized (waitQueueLock) {
			if (connectionEstablished) {
				waitHandle = new CountDownLatch(1);
				connectionWaitQueue.add(waitHandle);
			}
		}
		if (waitHandle != null) {
			try {
				log.debug("Waiting for connection to be released...");
				waitHandle.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				log.warn("Thread interrupted while waiting for connection.");
				return false;
			}
		}

		/** We are allowed to enter now */
		synchronized (connectionLock) {
			// After being released another waiter may already hold the connection; this caller
			// then gives up instead of opening a second one.
			if(connectionEstablished){
				log.debug("Already connected after wait.");
				return false;
			}
			try {
				connectionAborted = false;
				log.debug("Connecting to " + host + ":" + port + "...");
				connection = new Socket();
				// timeout4 limits both the connect call and every later read.
				connection.connect(new InetSocketAddress(host, port), super.getTimeout4());
				connection.setSoTimeout(super.getTimeout4());
				in = new BufferedInputStream(connection.getInputStream());
				out = new BufferedOutputStream(connection.getOutputStream());
				if (!connection.isConnected()) {
					return false;
				}
				connectionEstablished = true;

				log.debug("Connection successful.");
				return true;
			} catch (IOException e) {
				log.error("Communication failed: " + e.getMessage(), e);
				return false;
			}
		}
	}

	/**
	 * Close sockets
	 */
	@Override
	protected void closeConnection() {
		TRANSACTION_ONGOING = false;
		// TRANSACTION_ONGOING is cleared even when no connection exists.
		if(connectionEstablished == false) {
			return;
		}
		if (connectionEstablished) {
			// Close InStream and OutStream
			try {
				// mark the connection as aborted so pending sends and receives stop
				connectionAborted = true;
				log.debug("Closing connection...");
				in.close();
				out.close();
				connection.close();
				connectionEstablished = false;
			} catch (IOException e) {
				log.warn(e.getMessage());
				connectionEstablished = false;
			}
		}

	}

	/**
	 * Sending a command to host
	 * @param cmd Command which can be received via "getCommand"
	 */
	@Override
	protected boolean sendMessage(String cmd) {
		if(connectionEstablished && !connectionAborted) {
			try {
				byte[] message = Helper.hexStringToByteArray(cmd);

				// log the data we are going to send
				log.debug("[SEND - HEX] >> " + Helper.byteArrayToHex(message));

				// write the data to the OutputStream
				out.write(message,0,message.length);
				// Flushing is required because the output stream is buffered; without it the bytes
				// may never leave.
				out.flush();
				return true;
			} catch (IOException e) {
				log.warn("SendMessage failed: ", e);
				return false;
			}
		} else{
			return false;
		}
	}


	/**
	 * First receive the two header bytes, the length byte, HHLL (if needed) and the rest of the message bytes
	 * Return back complete response and parse the output
	 * @param response response object used to parse the received bytes
	 * @return the parsed response
	 * @throws ECRException if the connection was aborted or receiving failed
	 */
	@Override
	protected ZVTResponse receiveResponse(ZVTResponse response) throws ECRException{
		if (connectionAborted)
			throw new ECRException("Connection was aborted.");

		int receiveCounter = 0;
		ArrayList<Byte> frameData = new ArrayList();

		// lengths
		int frameLength = 0; // bytes in APDU field


		// Read until length bytes count read or error on receiving
		while (receiveCounter < 3)
		{
			try {
				frameData.add(readByte());
				frameData.add(readByte());

				// receive LL byte
				byte len = readByte();
				frameData.add(len);

				// check HHLL-length-bytes
				if (Helper.getUnsignedByte(len) == 0xFF) {
					byte loByte = readByte();
					byte hiByte = readByte();
					frameData.add(loByte);
					frameData.add(hiByte);
					frameLength = (Helper.getUnsignedByte(hiByte) * 256 + Helper.getUnsignedByte(loByte));
				} else {
					frameLength = Helper.getUnsignedByte(len);
				}

				for (int i = 0; i < frameLength; i++) {
					frameData.add(readByte());
				}
			}
			catch (Exception e) {
				// A failure before any byte was read is treated as an aborted connection.
				if(frameData.size() == 0) {
					log.debug("Connection was aborted and message was empty!");
					throw new ECRException("Connection was aborted");
				}
				else if(e.getMessage().contains("Connection was aborted.")) {
					log.debug(e.getMessage());
					byte[] temp = new byte[frameData.size()];
					for(int i = 0; i < frameData.size(); i++) {
						temp[i] = frameData.get(i);
					}
					return response.parse(temp);
				}
				throw new ECRException("Timeout: " + e.getMessage() + e.getMessage());
			}

			byte[] retVal = new byte[frameData.size()];
			int i = 0;
			for(Byte b:frameData){
				retVal[i++] = b;
			}

			// LOG FOR DEBUGGING
			log.debug("[RECV - HEX] << " + Helper.byteArrayToHex(retVal));

			// The loop only ever runs once; every path inside returns or throws.
			return response.parse(retVal);
		}
		return null;
	}

	public void stopConnection() {
		if(connectionEstablished == false) {
			return;
		}
		try {
			connectionAborted = true;
			log.debug("changed aborted to : " + connectionAborted);
			log.debug("Stopping connection...");

			if (in != null)
				in.close();
			if (out != null)
				out.close();
			if (connection != null && !connection.isClosed())
				connection.close();

			log.debug("Connection stopped.");
		} catch (Exception e) {
			log.error("Error while stopping connection: ", e);
		} finally {
			// Waiters are released even if closing failed, so they can try to connect again. Under
			// the queue lock, so no latch is queued between the drain and the status change.
			synchronized (waitQueueLock) {
				connectionEstablished = false;
				log.debug("Connection status set to false.");
				while (!connectionWaitQueue.isEmpty()) {
					CountDownLatch latch = connectionWaitQueue.poll();
					if (latch != null) {
						latch.countDown();
					}
				}
			}
		}
	}

	@Override
	protected String getCommand(String apdu) {
		log.debug("Cmd changed to: " + apdu);
		return apdu;
	}
}
