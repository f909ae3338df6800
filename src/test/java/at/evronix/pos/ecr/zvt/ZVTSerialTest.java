/*
 * Runs ZVT jobs end to end over a serial line. Class setup starts the ZVT simulator on a TCP port
 * and links a pseudo-terminal pair between the two device paths. ZVTSerialTerminal serves the far
 * end and forwards the APDUs it reads to that port. All tests share the one line and terminal, and
 * the checksum test arms that terminal to corrupt its next frame.
 */
package at.evronix.pos.ecr.zvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.SerialLine;
import at.evronix.pos.ecr.SimulatorGateway;
import at.evronix.pos.ecr.TransactionType;
import java.io.File;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.ZVTSerialTerminal;

/**
 * ZVT over RS-232 (SerialTransportLayer, jSerialComm) on a socat pseudo-terminal whose other end
 * is the serial stand-in, which hands the APDUs to the ZVT simulator. jSerialComm lists a pty only
 * when its link sits under /dev, so the port is /dev/ttyUSB7.
 */
public class ZVTSerialTest {

	private static final int PORT = 20022;
	private static SerialLine line;
	private static ZVTSerialTerminal terminal;

	@BeforeClass
	public static void start() throws Exception {
		SimulatorGateway.start(ZVTClientSimulator.class.getName(), PORT);
		line = new SerialLine("/dev/ttyUSB7", "/tmp/ttyZVTtest1");
		terminal = new ZVTSerialTerminal("/tmp/ttyZVTtest1", "127.0.0.1", PORT);
		// The terminal must be serving the far end before any test opens the near end through
		// ZVTClient.
		SerialLine.serve(terminal::run);
	}

	@AfterClass
	public static void stop() {
		line.close();
		SimulatorGateway.stop();
	}

	/** SettingFrame: ZVT-Client / Serial */
	private static ZVTClient client(String port) {
		// The port is passed by its bare name; the client is given "ttyUSB7" for the link
		// /dev/ttyUSB7.
		return new ZVTClient(port, 9600, 2, 5000, 180000, "BE");
	}

	@Test
	public void logonPurchaseAndCancel() throws Exception {
		ZVTClient ecr = client("ttyUSB7");
		// The config byte is static state and is set before the logon sends it.
		ConfigByte.setConfigByte("BE");
		assertTrue(ecr.logon().isOk());
		Response sale = ecr.purchase(12.34, 0.0, "", 1);
		assertTrue(sale.getResponseText(), sale.isOk());
		assertTrue(sale.getCustomerReceipt(), sale.getCustomerReceipt().contains("EUR: 12.34"));
		// Cancel takes the sale's receipt number as four zero-padded digits, so "12" becomes
		// "0012".
		Response cancel = ecr.cancel(12.34, String.format("%04d", Integer.parseInt(sale.getReceiptNo())), 1);
		assertTrue(cancel.getResponseText(), cancel.isOk());
		assertEquals(TransactionType.CANCEL, cancel.getTransactionType());
	}

	@Test
	public void checksumErrorIsAnsweredWithNakAndResent() throws Exception {
		// The diagnosis can only succeed if the client answers the corrupted frame with NAK and
		// then accepts the resent one.
		terminal.corruptNextFrame();
		Response r = client("ttyUSB7").diagnosis();
		assertTrue(r.getResponseText(), r.isOk());
	}

	@Test
	public void portThatDoesNotExist() throws Exception {
		try {
			client("ttyNOPE").status();
			fail();
		} catch (ECRException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Can't init connection"));
		}
		// A failed open must not leave a device node behind.
		assertFalse(new File("/dev/ttyNOPE").exists());
	}
}
