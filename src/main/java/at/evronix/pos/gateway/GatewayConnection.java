/*
 * Runs a reader thread for one client. While the socket is open, it reads bytes and splits them
 * into single requests according to the protocol's ProtocolType, then starts a GatewayRequest
 * thread that works out the reply and sends it. Each request gets its own thread on the same
 * protocol object, so replies can reach the client in any order. For CUSTOM, the protocol does its
 * own reading. End of stream, socket or IO errors, and a length field that cannot be parsed all
 * end the loop and close the socket.
 */
package at.evronix.pos.gateway;

import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;

class GatewayConnection extends Thread {
	public static boolean Block = false;
	ILogger log = LogManager.getLogger();
	Socket socket;
	GatewayProtocolBase protocol;
	// Bytes, not characters: requests are collected and their lengths counted byte by byte
	private InputStream in;

	public GatewayConnection(GatewayProtocolBase p) throws IOException {
		this.protocol = p;
		this.socket = p.getClientSocket();
		// Framing reads go through this buffer. The protocol gets the raw stream below, so it
		// cannot see bytes that this buffer has already read ahead.
		this.in = new BufferedInputStream(this.socket.getInputStream());
		this.protocol.setInputStream(this.socket.getInputStream());
		this.protocol.setOutputStream(this.socket.getOutputStream());
	}
	
	public static void SetBlock(boolean val) {
		Block = val;
	}

	@Override
	public void run() {
		try {
			while (!this.socket.isClosed()) {
				int inp = 0;
				// A fresh buffer for each request, so no bytes carry over from one request to the
				// next.
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				switch (this.protocol.getProtocolType()) {
					case CUSTOM:
						this.log.debug("Protocol handles data reading...");
						this.protocol.processInput();
						break;
					case DELIMITED:
						// The delimiter bytes are matched one after another and are never stored.
						// With CR LF, the input "AB\r\n" gives "AB". The input "AB\rX\n" gives
						// "ABX", because X comes before the LF that is being searched for.
						for (byte b : this.protocol.getDelimiter()) {
							this.log.debug("searching for delimiter '" + (char) b + "'");
							while (((inp = this.in.read()) != b) & (inp != -1)) {
								this.log.debug("RECV [" + inp + "]");
								bo.write(inp); //appending char to buffer
							}
							if (inp == -1) {
								this.log.debug("Client closed socket");
								this.socket.close();
								return; //finishing thread
							}
						}
						// toString decodes the bytes with the platform default charset.
						this.log.debug("RECV [" + bo.toString() + "]");
						this.log.debug("Passing request to protocol...");
						new GatewayRequest(this.protocol, bo.toString()).start(); //outputting request
						break;
					// The header is getLengthField() ASCII decimal digits, 4 by default. For
					// example, "0005HELLO" gives a length of 5 and the request "HELLO". A header
					// that is not a number throws NumberFormatException, which ends the thread and
					// closes the socket.
					case LENGTH: // byte count set as first 4 bytes (string),
						// recieve message by using length
						ByteArrayOutputStream boLength = new ByteArrayOutputStream();
						this.log.debug("Reading length field");
						for (int i = 0; i < this.protocol.getLengthField(); i++) {
							inp = this.in.read();
							boLength.write(inp);
						}
						int streamLength = Integer.parseInt(boLength.toString());
						this.log.debug("Reading " + streamLength + " bytes from socket");
						// With a length of 0 this loop never runs, and inp still holds the last
						// header byte, so an empty request is sent on.
						for (int i = 0; (i < streamLength) && (inp != -1); i++) {
							inp = this.in.read();
							this.log.debug("RECV [" + inp + "]");
							bo.write(inp); //appending char to buffer
						}

						if (inp == -1) {
							this.log.debug("Client closed socket");
							this.socket.close();
							return;
						} else {
							this.log.debug("Passing request to protocol...");
							new GatewayRequest(this.protocol, bo.toString()).start();
						}
						break;
					// No header here: every request is exactly getLengthField() bytes, for example
					// always 4 bytes.
					case FIXED_LENGTH: // every message has getLengthField() bytes
						this.log.debug("Message length is set to " + this.protocol.getLengthField());
						for (int i = 0; (i < this.protocol.getLengthField()) && (inp != -1); i++) {
							inp = this.in.read();
							bo.write(inp); //appending char to buffer
						}
						if (inp == -1) {
							this.log.debug("Client closed socket");
							this.socket.close();
							return;
						} else {
							this.log.debug("Passing request to protocol...");
							new GatewayRequest(this.protocol, bo.toString()).start();
						}
						break;
					// Each byte is passed to getStop. The byte that makes it return true ends the
					// request and is not stored.
					case UNTIL_STOP: // read until a defined value occurs in stream
						this.log.debug("Reading until class decides to stop...");
						while (inp != -1) {
							inp = this.in.read();
							this.log.debug("RECV [" + inp + "]");
							if (this.protocol.getStop((byte) inp)) {
								break;
							} else {
								bo.write(inp); //appending char to buffer
							}
						}
						if (inp == -1) {
							this.log.debug("Client closed socket");
							this.socket.close();
							return;
						} else {
							this.log.debug("Passing request to protocol...");
							new GatewayRequest(this.protocol, bo.toString()).start();
						}
						break;
				}
			}
		} catch (SocketException e) {
			this.log.debug("Socket closed.");
		} catch (IOException e) {
			this.log.warn("IOException: " + e.getMessage());
		} catch (NumberFormatException e) {
			this.log.warn("Invalid length field: " + e.getMessage());
		}
		// Exits through the catches above can leave the socket open, so it is closed here.
		try {
			if (!this.socket.isClosed()) {
				this.log.debug("Trying to close socket.");
				this.socket.close();
			}
		} catch (IOException e) {
			this.log.warn("IOException: " + e.getMessage());
		}
	}
}
