package at.evronix.pos.ecr;

import at.evronix.pos.gateway.Gateway;

import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

/**
 * Serves one of the project's terminal simulators through Gateway.main on 127.0.0.1, as the
 * README's gateway command does, from the test working directory.
 */
public class SimulatorGateway {

	public static void start(String protocolClass, int port) throws Exception {
		start(protocolClass, port, null);
	}

	/** @param tid the simulator's terminal id, or null for the shipped one */
	public static void start(String protocolClass, int port, String tid) throws Exception {
		Properties p = new Properties();
		// Base settings come from the classpath copy; only protocol, port and tid are replaced.
		p.load(SimulatorGateway.class.getResourceAsStream("/evronix.gateway.properties"));
		p.setProperty("evronix.gateway.protocol", protocolClass);
		p.setProperty("evronix.gateway.com.port", String.valueOf(port));
		if (tid != null) {
			p.setProperty("evronix.tid", tid);
		}
		// Gateway.main reads this file from the working directory, overwriting any earlier one.
		try (FileWriter w = new FileWriter("evronix.gateway.properties")) {
			p.store(w, null);
		}
		// Daemon, so the server thread does not keep the test JVM alive.
		Thread t = new Thread(() -> Gateway.main(new String[0]));
		t.setDaemon(true);
		t.start();
		// Up to 100 attempts 100 ms apart, about 10 seconds.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("simulator did not start on port " + port);
	}

	public static void stop() {
		Gateway.stopService();
	}
}
