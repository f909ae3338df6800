/*
 * Swing worker that runs the gateway simulator off the event thread and stops it on request.
 * doInBackground starts Gateway.main only while isRunning is clear; stop shuts the service down
 * and resets both client simulator configurations; done clears the flag.
 */
package at.evronix.pos.ecr.testgui;

import at.evronix.pos.ecr.tecs.TecsClientSimulator;
import at.evronix.pos.ecr.zvt.ZVTClientSimulator;
import at.evronix.pos.gateway.Gateway;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import javax.swing.SwingWorker;

public class SimulatorWorker extends SwingWorker<Object, Object> {

	private boolean isRunning = false;
	private static ILogger log = LogManager.getLogger();
	
	@Override
	protected Object doInBackground() throws Exception {
		if (!isRunning) {
			isRunning = true;
			// Runs on the worker thread until the gateway returns.
			Gateway.main(null);
		}
		return null;
	}
	
	@Override
	protected void done() {
		super.done();
		isRunning = false;
	}
	
	protected void stop() {
		if (isRunning) {
			Gateway.stopService();
			TecsClientSimulator.resetConfig();
			ZVTClientSimulator.resetConfig();
			isRunning = false;
			
			log.info("Terminal Simulator stopped");
		}
	}

}
