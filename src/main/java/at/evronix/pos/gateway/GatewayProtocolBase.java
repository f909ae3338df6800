/*
 * Base class for the protocol classes that Gateway loads. By default it frames requests with
 * DELIMITED CR LF, uses a length field of 4, never reports a stop byte, and has empty CUSTOM
 * hooks. Subclasses override these and must implement processInput(String), which turns one
 * request into the reply text.
 */
package at.evronix.pos.gateway;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class GatewayProtocolBase extends Thread {
	Socket clientSocket;
	String request;
	/**
	 * Bytes 13 and 10 are CR and LF.
	 */
	byte[] newLineDelimiter = new byte[] { (byte) 13, (byte) 10 };
	ProtocolType ptype = ProtocolType.DELIMITED;
	
	public ProtocolType getProtocolType() {
		return this.ptype;
	}

	protected void setProtocolType(ProtocolType val) {
		this.ptype = val;
	}

	public abstract String processInput(String request);
	
	public void processInput() {
	}
	
	public void setInputStream(InputStream in) {
	}

	public void setOutputStream(OutputStream out) {
	}
	
	/**
	 * In LENGTH mode this is the number of header digits. In FIXED_LENGTH mode it is the size of
	 * every request.
	 */
	public int getLengthField() {
		return 4;
	}

	public byte[] getDelimiter() {
		return newLineDelimiter;
	}
	
	public String getRequest() {
		return request;
	}

	public boolean getStop(byte request) {
		return false;
	}

	protected void setRequest(String request) {
		this.request = request;
	}

	public Socket getClientSocket() {
		return clientSocket;
	}

	protected void setClientSocket(Socket clientSocket) {
		this.clientSocket = clientSocket;
	}
}
