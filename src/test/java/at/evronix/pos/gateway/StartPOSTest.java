package at.evronix.pos.gateway;

import static org.junit.Assert.assertTrue;

import at.evronix.pos.ecr.SimulatorGateway;
import at.evronix.pos.ecr.tecs.TecsClientSimulator;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import org.junit.Test;

/**
 * The console POS driven through its standard input, against the TECS simulator on the port that
 * evronix.properties names.
 */
public class StartPOSTest {

	/** Standard input as typed: each read gives at most one line. */
	private static InputStream typed(String... lines) {
		return new InputStream() {
			private final byte[] data = (String.join("\n", lines) + "\n").getBytes();
			private int pos = 0;

			@Override
			public int read() {
				return pos < data.length ? data[pos++] : -1;
			}

			@Override
			public int read(byte[] b, int off, int len) {
				// Stops after copying a newline, so each read returns at most one line as a
				// console would: with "1\n12.34\n" the first read gives 2 bytes and the next gives
				// 6.
				int n = 0;
				while (n < len && pos < data.length) {
					b[off + n++] = data[pos];
					if (data[pos++] == '\n') {
						break;
					}
				}
				// Returns -1 once all the data has been read, which tells the reader the input has
				// ended.
				return n == 0 ? -1 : n;
			}
		};
	}

	@Test
	public void purchasePrintsTheSalesReceipt() throws Exception {
		SimulatorGateway.start(TecsClientSimulator.class.getName(), 20007, "03123456");
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		try {
			System.setIn(typed("1", "12.34", "X"));
			System.setOut(new PrintStream(console, true));
			StartPOS.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
			SimulatorGateway.stop();
		}
		String text = console.toString();
		assertTrue(text, text.contains("HÄNDLERBELEG") || text.contains("MERCHANT"));
		assertTrue(text, text.contains("13.34"));
		assertTrue(text, text.contains("Good Bye!"));
	}
}
