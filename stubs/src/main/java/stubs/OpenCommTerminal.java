package stubs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * STAND-IN for an Open-Comm card-payment terminal on a serial line (a device this project has no
 * code for). It sits on one end of a pseudo-terminal pair (socat) and plays the terminal side of
 * the protocol FirstDataOCP and OpenProt speak: the init message "B1D<id>" CR is answered with
 * ENQ, each STX ... ETX LRC request with ACK (NAK on a wrong LRC) and then with its RS1 answer
 * frame, which the ECR acknowledges; EOT ends the session. The answer carries the request's
 * transaction type, amount and reference; an amount of 9.10 is declined (05).
 * Start: socat pty,raw,echo=0,link=/tmp/ttyOCP0 pty,raw,echo=0,link=/tmp/ttyOCP1 &
 *        java -cp target/ecr-1.0-SNAPSHOT.jar stubs.OpenCommTerminal /tmp/ttyOCP1
 */
public class OpenCommTerminal {

	private static final int STX = 0x02, ETX = 0x03, EOT = 0x04, ENQ = 0x05, ACK = 0x06, NAK = 0x15, CR = 0x0D;
	private final RandomAccessFile line;
	private int sequence = 0;

	public OpenCommTerminal(String device) throws IOException {
		line = new RandomAccessFile(device, "rw");
	}

	public static void main(String[] args) throws IOException {
		new OpenCommTerminal(args[0]).run();
	}

	public void run() throws IOException {
		for (int b; (b = line.read()) != -1; ) {
			if (b == 'B') {
				while (line.read() != CR) {
					// "1D" and the cash register id
				}
				line.write(ENQ);
			} else if (b == STX) {
				StringBuilder request = new StringBuilder();
				int lrc = 0;
				for (int c; (c = line.read()) != ETX; ) {
					request.append((char) c);
					lrc ^= c;
				}
				lrc ^= ETX;
				if ((line.read() & 0xFF) != (lrc & 0xFF)) {
					line.write(NAK);
					continue;
				}
				line.write(ACK);
				line.write(frame(answer(request.toString())));
				line.read(); // the ECR's ACK
			}
			// EOT, and the NUL padding of the init message, need no answer
		}
	}

	/** REQ|RQx, type (2), filler (4), amount in cents (12), reference (12), ... */
	private String answer(String request) {
		String type = request.substring(3, 5);
		String amount = request.substring(9, 21);
		boolean declined = Long.parseLong(amount) == 910;
		Date now = new Date();
		return "RS1"
				+ (declined ? "05" : "00")
				+ String.format("%-16s", "OCP0001")
				+ String.format("%-16s", "VISA")
				+ String.format("%-8s", declined ? "" : String.format("%06d", (Long.parseLong(amount) * 7919) % 1000000))
				+ new SimpleDateFormat("yyyyMMddHHmmss").format(now)
				+ ("05".equals(type) ? "11" : type)
				+ amount
				+ String.format("%04d", ++sequence)
				+ String.format("%-39s", ";4761739001010119=2512")
				+ String.format("%-16s", "A0000000031010")
				+ "N"
				+ (declined ? "005" : "000")
				+ String.format("%03d", sequence)
				+ "AT"
				+ String.format("%-9s", "123456789")
				+ String.format("%018d", 0)
				+ (declined ? "DECLINED" : "APPROVED") + " REF " + request.substring(21, 33).trim();
	}

	private static byte[] frame(String payload) {
		byte[] data = payload.getBytes(StandardCharsets.US_ASCII);
		byte[] frame = new byte[data.length + 3];
		frame[0] = STX;
		int lrc = ETX;
		for (int i = 0; i < data.length; i++) {
			frame[i + 1] = data[i];
			lrc ^= data[i];
		}
		frame[data.length + 1] = ETX;
		frame[data.length + 2] = (byte) lrc;
		return frame;
	}
}
