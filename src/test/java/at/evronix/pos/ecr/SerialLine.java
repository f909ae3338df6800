package at.evronix.pos.ecr;

import java.io.File;

/**
 * A socat pseudo-terminal pair: the ECR opens one end, a stand-in device serves the other.
 */
public class SerialLine {

	/** The serving loop of a stand-in device. */
	public interface Device {
		void run() throws Exception;
	}

	private final Process socat;

	public SerialLine(String ecrEnd, String deviceEnd) throws Exception {
		// socat creates both pseudo-terminals and links them at the two given paths.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + ecrEnd, "pty,raw,echo=0,link=" + deviceEnd).start();
		// Waits up to 50 × 100 ms for the device end to appear, then continues whether it exists
		// or not.
		for (int i = 0; i < 50 && !new File(deviceEnd).exists(); i++) {
			Thread.sleep(100);
		}
	}

	/** Runs the device on a daemon thread until the line goes away. */
	public static void serve(Device device) {
		Thread t = new Thread(() -> {
			try {
				device.run();
			} catch (Exception e) {
				// the line is gone
			}
		});
		// Daemon, so a device blocked on the line does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	public void close() {
		socat.destroy();
	}
}
