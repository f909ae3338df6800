/*
 * Base for per-client protocol objects. The connection thread reads its framing settings and calls
 * processInput. The defaults are CR LF delimited requests, a 4-byte length prefix and a stop test
 * that never stops.
 */
package at.evronix.pos.ecr;

import java.net.Socket;

public abstract class GatewayProtocolBase extends Thread
{
    Socket clientSocket;
    String request;

    byte[] newLineDelimiter = { 0x0d,0x0a };
    ProtocolType ptype = ProtocolType.DELIMITED; // Default Behavior

    /**
     * Read by the connection before every request, so a subclass can switch framing between
     * requests.
     */
    public ProtocolType getProtocolType()
    {
        return ptype;
    }

    protected void setProtocolType(ProtocolType val)
    {
        ptype = val;
    }

    public void setStreams()
    {
        // custom method for processing at the class
        // do nothing
        return;
    }

    public int getLengthField()
    {
        return 4;
    }

    public byte[] getDelimiter()
    {
        return newLineDelimiter;
    }

    public String getRequest()
    {
        return request;
    }

    public boolean getStop(byte request)
    {
        return false;
    }

    protected void setRequest(String request)
    {
        this.request = request;
    }

    public Socket getClientSocket()
    {
        return clientSocket;
    }

    protected void setClientSocket(Socket clientSocket)
    {
        this.clientSocket = clientSocket;
    }

    /**
     * The returned text is written back to the client, followed by the getDelimiter bytes.
     */
    public abstract String processInput(String input);

    public void processInput() { }
}
