/*
 * A one-shot thread that passes one framed request to the protocol's processInput(String) and
 * writes the returned text to the client socket. For DELIMITED protocols it adds the delimiter
 * bytes, so the reply is framed the same way as the request.
 */
package at.evronix.pos.gateway;

import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.IOException;
import java.io.PrintWriter;

class GatewayRequest extends Thread {
	PrintWriter out;
	ILogger log = LogManager.getLogger();
	String requestLine = "";
	GatewayProtocolBase protocol;

	public GatewayRequest(GatewayProtocolBase p, String request) {
		protocol = p;
		requestLine = request;
		try {
		// Characters are encoded with the default charset.
		out = new PrintWriter(p.getClientSocket().getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void run() {
		this.log.debug("Processing request...");
		String outputLine = protocol.processInput(requestLine);
		out.write(outputLine);
		log.debug("SEND [" + outputLine + "]");
		// write delimiters if needed
		if (protocol.getProtocolType() == ProtocolType.DELIMITED) {
			this.log.debug("Writing delimiters for request.");
			for (byte b : protocol.getDelimiter()) {
				out.write(b);
			}
		}
		// The PrintWriter buffers and does not flush on its own, so nothing reaches the client
		// until this flush.
		out.flush();
		this.log.debug("Request completed.");
	}
}
