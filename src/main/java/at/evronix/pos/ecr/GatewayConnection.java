/*
 * Reads one client's byte stream on its own thread and cuts it into requests using the framing
 * type, which it asks the protocol object for again before each request. Each complete request is
 * decoded with the platform default charset and handed to a new GatewayRequest thread. End of
 * stream, an IO error or a bad length prefix ends the loop and closes the socket.
 */
package at.evronix.pos.ecr;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

class GatewayConnection extends Thread
{
    Logger log = Logger.getLogger(GatewayConnection.class);
    Socket socket;
    GatewayProtocolBase protocol;
    // Bytes, not characters: requests are collected and their lengths counted byte by byte
    private InputStream in;
    /**
     * Static, so one flag is shared by every connection thread, and SetBlock changes it for all of
     * them.
     */
    public static boolean Block = false;

    public static void SetBlock(boolean val)
    {
        Block = val;
    }

    public GatewayConnection(GatewayProtocolBase protocolImpl) throws IOException {
        protocol = protocolImpl;
        socket = protocolImpl.getClientSocket();
        in = new BufferedInputStream(socket.getInputStream());
    }

    @Override
    public void run() {
        try
        {
            while (!socket.isClosed()) {
                int inp = 0;
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                switch (protocol.getProtocolType()) {
                case DELIMITED:
                    // Each delimiter byte is searched for in turn and left out of the request.
                    // With CR LF, "AB\r\n" gives "AB", and bytes between the CR and the LF are
                    // kept, so "AB\rX\n" gives "ABX".
                    for (byte b : protocol.getDelimiter()) {
                        log.debug("searching for delimiter '" + (char)b + "'");
                        for (inp = in.read(); (inp != b & inp != -1); inp = in.read()) {
                            log.trace("RECV [" + inp + "]");
                            bo.write(inp);
                        }
                        if (inp == -1) {
                            log.debug("Client closed socket");
                            socket.close();
                            return;
                        }
                    }
                    log.debug("Passing request to protocol...");
                    // The reply is written on another thread, so reading resumes at once and one
                    // client's requests can be answered concurrently.
                    new GatewayRequest(protocol, bo.toString()).start();
                    break;
                case LENGTH:
                    log.debug("Reading length field");
                    ByteArrayOutputStream boLength = new ByteArrayOutputStream();
                    // Reads exactly getLengthField() bytes as a decimal number that excludes the
                    // prefix, so with length 4 the input "0003abc" gives the request "abc".
                    for (int i=0; i < protocol.getLengthField(); i++) {
                        inp=in.read();
                        boLength.write(inp);
                    }
                    // A non-numeric prefix throws NumberFormatException, caught below, and the
                    // socket is closed.
                    int streamLength = Integer.parseInt(boLength.toString());
                    log.debug("Reading " + streamLength + " bytes from socket");
                    // A zero length skips the loop and passes an empty request.
                    for (int i=0; i < streamLength & inp != -1; i++) {
                        inp = in.read();
                        log.trace("RECV [" + inp + "]");
                        bo.write(inp);
                    }
                    if (inp == -1) {
                        log.debug("Client closed socket");
                        socket.close();
                        return;
                    }
                    log.debug("Passing request to protocol...");
                    new GatewayRequest(protocol, bo.toString()).start();
                    break;
                case UNTIL_STOP:
                    log.debug("Reading until class decides to stop...");
                    while (inp != -1) {
                        inp = in.read();
                        log.debug("RECV [" + inp + "]");
                        // End of stream reaches getStop as the byte -1 before the loop test sees
                        // it. The byte that getStop accepts is left out of the request, and the
                        // base getStop never accepts one.
                        if (!protocol.getStop((byte)inp))
                            bo.write(inp);
                        else
                            break;
                    }
                    if (inp == -1) {
                        log.debug("Client closed socket");
                        socket.close();
                        return;
                    }
                    log.debug("Passing request to protocol...");
                    new GatewayRequest(protocol, bo.toString()).start();
                    break;
                case CUSTOM:
                    log.debug("Protocol handles data reading...");
                    // The protocol object reads the socket itself, and these calls repeat after
                    // each return until the socket is closed.
                    protocol.setStreams();
                    protocol.processInput();
                    break;
                }
            }
        }
        catch (SocketException e) {
            // Listed before IOException because it is a subclass, and the broader catch coming
            // first would not compile.
            log.debug("Socket closed.");
        }
        catch (IOException e) {
            log.warn("IOException: " + e.getMessage());
        }
        catch (NumberFormatException e) {
            log.warn("Invalid length field: " + e.getMessage());
        }
        try
        {
            if (!socket.isClosed()) {
                log.debug("Trying to close socket.");
                socket.close();
            }
        }
        catch (IOException e) {
            log.warn("IOException: " + e.getMessage());
        }
    }
}
