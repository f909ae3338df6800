package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the serial line of a ZVT terminal (a device this project has no code for). It sits
 * on one end of a pseudo-terminal pair (socat) and does only the RS-232 transport: each DLE STX
 * APDU DLE ETX CRC frame from the ECR is checked (ACK, or NAK on a wrong CRC), unescaped and handed
 * to the project's ZVT simulator over TCP, a new connection for each command; each APDU the simulator answers is framed the same way,
 * sent, and sent again on NAK. The terminal logic stays the simulator's.
 * Start: socat pty,raw,echo=0,link=/dev/ttyUSB9 pty,raw,echo=0,link=/tmp/ttyZVT1 &
 *        java -cp target/ecr-1.0-SNAPSHOT.jar stubs.ZVTSerialTerminal /tmp/ttyZVT1 127.0.0.1 20007
 * and choose ZVT-Client / Serial with the port ttyUSB9.
 */
public class ZVTSerialTerminal {

	private static final int DLE = 0x10, STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15;
	private final RandomAccessFile line;
	private final String host;
	private final int port;
	private final BlockingQueue<Integer> acknowledgements = new LinkedBlockingQueue<>();
	private Socket simulator;
	private volatile boolean corruptNext;

	public ZVTSerialTerminal(String device, String host, int port) throws IOException {
		this.line = new RandomAccessFile(device, "rw");
		this.host = host;
		this.port = port;
	}

	/** The next frame to the ECR goes out with a wrong CRC once (the ECR answers NAK, it is resent). */
	public void corruptNextFrame() {
		corruptNext = true;
	}

	public static void main(String[] args) throws IOException {
		new ZVTSerialTerminal(args[0], args[1], Integer.parseInt(args[2])).run();
	}

	/** Reads the ECR side: frames, and the ACK/NAK bytes that acknowledge the terminal's frames. */
	public void run() throws IOException {
		for (int b; (b = line.read()) != -1; ) {
			if (b == ACK || b == NAK) {
				acknowledgements.add(b);
			} else if (b == DLE && line.read() == STX) {
				ByteArrayOutputStream apdu = new ByteArrayOutputStream();
				for (int c = line.read(); ; c = line.read()) {
					if (c == DLE) {
						c = line.read();
						if (c == ETX) {
							break;
						}
					}
					apdu.write(c);
				}
				int crc = line.read() | line.read() << 8;
				if (crc != crc(apdu.toByteArray())) {
					write(new byte[] {NAK});
					continue;
				}
				write(new byte[] {ACK});
				toSimulator(apdu.toByteArray());
			}
		}
	}

	/** Each command (class 06) gets a connection of its own, as the ECR's TCP transport opens one. */
	private synchronized void toSimulator(byte[] apdu) throws IOException {
		if (simulator != null && apdu[0] == 0x06) {
			simulator.close();
		}
		if (simulator == null || simulator.isClosed()) {
			simulator = new Socket(host, port);
			Socket s = simulator;
			new Thread(() -> fromSimulator(s)).start();
		}
		simulator.getOutputStream().write(apdu);
	}

	/** Reads whole APDUs (class, instruction, length or FF low high, data) and frames them. */
	private void fromSimulator(Socket s) {
		try (DataInputStream in = new DataInputStream(s.getInputStream())) {
			while (true) {
				ByteArrayOutputStream apdu = new ByteArrayOutputStream();
				byte[] head = new byte[3];
				in.readFully(head);
				apdu.write(head);
				int length = head[2] & 0xFF;
				if (length == 0xFF) {
					int low = in.read(), high = in.read();
					apdu.write(low);
					apdu.write(high);
					length = high << 8 | low;
				}
				byte[] data = new byte[length];
				in.readFully(data);
				apdu.write(data);
				byte[] frame = frame(apdu.toByteArray());
				for (int i = 0; i < 3; i++) {
					if (corruptNext) {
						corruptNext = false;
						byte[] corrupt = frame.clone();
						corrupt[corrupt.length - 1] ^= 0x01;
						write(corrupt);
					} else {
						write(frame);
					}
					Integer answer = acknowledgements.poll(5, TimeUnit.SECONDS);
					if (answer == null || answer == ACK) {
						break;
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			// the simulator closed the connection
		}
	}

	private synchronized void write(byte[] bytes) throws IOException {
		line.write(bytes);
	}

	private static byte[] frame(byte[] apdu) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(DLE);
		frame.write(STX);
		for (byte b : apdu) {
			frame.write(b);
			if (b == DLE) {
				frame.write(DLE);
			}
		}
		frame.write(DLE);
		frame.write(ETX);
		int crc = crc(apdu);
		frame.write(crc & 0xFF);
		frame.write(crc >> 8);
		return frame.toByteArray();
	}

	/** CRC-16 with the reflected polynomial 0x8408 (CCITT), start 0, over the APDU and ETX. */
	private static int crc(byte[] apdu) {
		int crc = 0;
		for (int i = 0; i <= apdu.length; i++) {
			crc ^= (i < apdu.length ? apdu[i] : ETX) & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? crc >> 1 ^ 0x8408 : crc >> 1;
			}
		}
		return crc;
	}
}
