/*
 * Connects to a payment terminal over a TCP socket and moves ZVT frames across it: hex command
 * strings are written as bytes, and each reply is read byte by byte and handed to a ZVTResponse
 * for parsing. A caller on an instance that is already connected queues a latch in a queue shared
 * by all instances and blocks until stopConnection releases every queued latch. Connecting is done
 * under a static lock, and the status reset is done under another, while the streams themselves
 * are the in and out fields inherited from TransportLayer.
 */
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

	/**
	 * Opened by initConnection and closed by closeConnection or stopConnection; data passes only
	 * through the inherited in and out streams built on it.
	 */
	private Socket connection = null;

	/**
	 * Set by both close paths so sendMessage refuses to write and receiveResponse throws before
	 * reading; cleared again only when a new connection is being opened.
	 */
	protected boolean connectionAborted = false;
	private String host;

	private int port;

	/**
	 * Static, so latches from every instance share one queue; stopConnection drains it while
	 * holding waitQueueLock.
	 */
	private static Queue<CountDownLatch> connectionWaitQueue = new LinkedList<CountDownLatch>();
	private static Object waitQueueLock = new Object();
	private static Object connectionLock = new Object();

	protected TcpIPTransportLayer(List<IntermediateStatusInformationListener> listeners, String host, int port) {
		this(listeners, host, port, 5000, 180000, 0);
	}

	protected TcpIPTransportLayer(List<IntermediateStatusInformationListener> listeners, String host, int port, int timeout3, int timeout4,
			int delayBetweenCommands) {
		super(listeners, timeout3, timeout4, delayBetweenCommands);
		this.host = host;
		this.port = port;
	}

	@Override
	protected boolean initConnection() {
		CountDownLatch waitHandle = null;

		// Only a caller that finds this instance connected queues a latch; the check and the add
		// use the same lock as the reset in stopConnection.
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
				Thread.currentThread().interrupt(); // Set interrupt flag
				log.warn("Thread interrupted while waiting for connection.");
				return false;
			}
		}

		synchronized (connectionLock) {
			if (connectionEstablished) {
				log.debug("Already connected after wait.");
				// A second connect is refused rather than replacing a socket that is in use, and
				// the caller treats false as a failed init.
				return false;
			}

			try {
				connectionAborted = false;
				log.debug("Connecting to " + host + ":" + port + "...");
				connection = new Socket();
				// Timeout4 serves both as the connect timeout and as the socket read timeout.
				connection.connect(new InetSocketAddress(host, port), super.getTimeout4());
				connection.setSoTimeout(super.getTimeout4());
				in = new BufferedInputStream(connection.getInputStream());
				out = new BufferedOutputStream(connection.getOutputStream());
				if (!connection.isConnected()) return false;

				connectionEstablished = true;
				log.debug("Connection successful.");
				return true;
			} catch (IOException e) {
				log.error("Communication failed: " + e.getMessage(), e);
				return false;
			}
		}
	}



	@Override
	protected void closeConnection() {
		if (!connectionEstablished) {
			return;
		}
		if (connectionEstablished) {
			// The link is marked down even when a close fails, so the next initConnection can open
			// a new socket.
			try {
				connectionAborted = true;
				log.debug("Closing connection...");
				in.close();
				out.close();
				connection.close();
				connectionEstablished = false;
				log.debug("Connection closed.");
			} catch (IOException e) {
				log.warn(e.getMessage());
				connectionEstablished = false;
			}
		}
	}

	@Override
	protected String getCommand(String apdu) {
		return apdu;
	}

	@Override
	protected boolean sendMessage(String cmd) {
		if (connectionEstablished && !connectionAborted) {
			try {
				byte[] message = Helper.hexStringToByteArray(cmd);
				log.debug("[SEND - HEX] >> " + Helper.byteArrayToHex(message));
				out.write(message, 0, message.length);
				out.flush();
				return true;
			} catch (IOException e) {
				log.warn("SendMessage failed: ", e);
				return false;
			}
		}
		return false;
	}

	@Override
	protected ZVTResponse receiveResponse(ZVTResponse response) throws ECRException {
		if(connectionAborted) {
			throw new ECRException("Connection was aborted.");
		}
		int receiveCounter = 0;
		ArrayList<Byte> frameData = new ArrayList<Byte>();
		int frameLength = 0;
		// The loop body either breaks after one complete frame or leaves by throwing or returning,
		// so at most one frame is read per call.
		while (receiveCounter < 3) {
			try {
				frameData.add(readByte());// CID // APRC
				frameData.add(readByte());// Instr
				// A length byte of 0xFF means a two-byte length follows, low byte first: FF 10 01
				// gives 0x01*256+0x10 = 272 payload bytes, while a length byte of 0x05 gives 5.
				byte len = readByte();
				frameData.add(len);
				if (Helper.getUnsignedByte(len) == 0xff) {
					byte loByte = readByte();
					byte hiByte = readByte();
					frameData.add(loByte);
					frameData.add(hiByte);
					frameLength = Helper.getUnsignedByte(hiByte) * 256 + Helper.getUnsignedByte(loByte);
				} else {
					frameLength = Helper.getUnsignedByte(len);
				}
				// APDU payload data
				for (int i = 0; i < frameLength; i++) {
					frameData.add(readByte());
				}
				break;
			} catch (Exception e) {				
				// A failure before the first byte means nothing arrived, so there is no partial
				// frame to parse.
				if (frameData.size() == 0) {
					log.debug("Connection was aborted and message was empty!");
					throw new ECRException("Connection was aborted");
				}
				// When the read failed with the abort text, the bytes gathered so far are parsed
				// as they are instead of failing the command.
				if (e.getMessage().contains("Connection was aborted.")) {
					log.debug(e.getMessage());
					byte[] temp = new byte[frameData.size()];
					for (int i = 0; i < frameData.size(); i++) {
						temp[i] = frameData.get(i);
					}
					return response.parse(temp);
				}
				throw new ECRException("Timeout: " + e.getMessage() + e.getMessage());
			}
		}
		byte[] retVal = new byte[frameData.size()];
		int i = 0;
		for (Byte b : frameData) {
			retVal[i++] = b;
		}

		log.debug("[RECV - HEX] << " + Helper.byteArrayToHex(retVal));

		return response.parse(retVal);
	}

	public void stopConnection() {
		if(!connectionEstablished) {
			return;
		}
		try {
			connectionAborted = true;
			log.debug("changed aborted to : " + connectionAborted);
			log.debug("Stopping connection...");

			// Schließe die Streams und den Socket sicher
			if (in != null)  in.close();
			if (out != null) out.close();
			if (connection != null && !connection.isClosed()) connection.close();

			log.debug("Connection stopped.");
		} catch (Exception e) {
			log.error("Error while stopping connection: ", e);
		} finally {
			// Reset in finally so that a failing close still frees the connection for the waiting
			// threads; under the queue lock, so no latch is queued between the drain and the reset.
			synchronized (waitQueueLock) {
				connectionEstablished = false; // Status immer zurücksetzen
				log.debug("Connection status set to false.");

				// Entferne und signalisiere alle wartenden Threads
				while (!connectionWaitQueue.isEmpty()) {
					CountDownLatch latch = connectionWaitQueue.poll();
					if (latch != null) {
						latch.countDown();
					}
				}
			}
		}
	}
}
