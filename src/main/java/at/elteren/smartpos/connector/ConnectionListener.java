/*
 * Callbacks for the outcome of an asynchronous connect: success, unresolved host, or socket
 * failure.
 */
package at.elteren.smartpos.connector;

import java.io.IOException;
import java.net.UnknownHostException;

public interface ConnectionListener
{
	void onConnected();
	void onUnknownHost(UnknownHostException e);
	void onSocketFail(IOException e);
}
