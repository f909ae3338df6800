/*
 * Thread subclass taking a host, a port and a document string; the gateway starts it for display
 * messages.
 */
package at.evronix.pos.ecr.opi;

import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

public class SendDeviceRequest extends Thread {

	ILogger log = LogManager.getLogger();

	public SendDeviceRequest(String host, int port, String doc) {
	}

	@Override
	public void run() {
	}

}
