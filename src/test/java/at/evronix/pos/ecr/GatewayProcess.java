/*
 * Starts a gateway in a separate JVM from a copy of one gateway folder and waits until its port
 * accepts connections. The constructor copies the folder's files into a working directory named
 * after the folder. It then rewrites evronix.gateway.properties with the given settings and
 * launches the Gateway class on the current class path in that directory, with all output going to
 * gateway.log. Finally it polls the port. log() reads that file back and stop() ends the process.
 */
package at.evronix.pos.ecr;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Runs the README's gateway command in its own JVM (Gateway serves one protocol per process), from
 * a copy of one of the shipped gateway/ folders with some settings changed.
 */
public class GatewayProcess {

	private final Process process;
	public final File dir;
	public final int port;

	public GatewayProcess(String folder, String jvmArg, String... settings) throws Exception {
		// The directory is relative to the test working directory, and a slash in the folder name
		// becomes a dash, so opi-device stays one level deep.
		dir = new File(folder.replace('/', '-'));
		dir.mkdirs();
		for (File f : new File("../../gateway/" + folder).listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		File config = new File(dir, "evronix.gateway.properties");
		Properties p = new Properties();
		try (FileReader r = new FileReader(config)) {
			p.load(r);
		}
		for (String setting : settings) {
			// Each setting is split at its first '=', so a value may itself contain '='. A setting
			// without '=' throws here.
			p.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		}
		try (FileWriter w = new FileWriter(config)) {
			p.store(w, null);
		}
		port = Integer.parseInt(p.getProperty("evronix.gateway.com.port"));
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		if (jvmArg != null) {
			command.add(jvmArg);
		}
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("at.evronix.pos.gateway.Gateway");
		process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "gateway.log")).start();
		// Readiness is a successful TCP connect, tried up to 150 times 100 ms apart, about 15 s in
		// all.
		for (int i = 0; i < 150; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException(folder + " did not start on port " + port);
	}

	public String log() throws IOException {
		return new String(Files.readAllBytes(new File(dir, "gateway.log").toPath()));
	}

	public void stop() {
		process.destroy();
	}
}
