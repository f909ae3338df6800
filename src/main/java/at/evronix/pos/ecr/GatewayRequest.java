/*
 * Answers one framed request on its own thread. It passes the text to the protocol object and
 * writes the reply plus the delimiter bytes to the socket.
 */
package at.evronix.pos.ecr;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

class GatewayRequest extends Thread
{
    PrintWriter out;
    Logger log = Logger.getLogger(GatewayRequest.class);
    String requestLine = "";
    GatewayProtocolBase protocol;

    public GatewayRequest(GatewayProtocolBase protocolImpl, String request)
    {
        protocol = protocolImpl;
        requestLine = request;
        try {
            // Each request gets its own writer over the same socket output stream, encoding with
            // the platform default charset.
            out = new PrintWriter(protocolImpl.getClientSocket().getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        log.debug("Processing request...");
        String outputLine = protocol.processInput(requestLine);
        out.write(outputLine);
        log.debug("SEND [" + outputLine + "]");
        log.trace("Writing delimiters for request.");
        for(byte b : protocol.getDelimiter()) { out.write(b); }
        // Needed because this PrintWriter does not flush on its own, so without it the reply can
        // stay buffered.
        out.flush();
        log.debug("Request completed.");
    }
}
