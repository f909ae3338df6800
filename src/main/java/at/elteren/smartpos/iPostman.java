/*
 * Transport-neutral contract for a connection: connect asynchronously, send string messages,
 * listen for responses through a listener, disconnect and report the ConnectionType.
 */
package at.elteren.smartpos;

import at.elteren.smartpos.connector.ConnectionListener;
import at.elteren.smartpos.connector.ResponseListener;
import at.elteren.smartpos.data.ConnectionType;

import java.io.IOException;

interface iPostman
{
	public void connect(ConnectionListener listener);
	
	public void disconnect() throws IOException;
	
	public void sendMessage(String msg);
	
	public void startListening(ResponseListener listener);
	
	public boolean isConnected();
	
	public ConnectionType getType();
}
