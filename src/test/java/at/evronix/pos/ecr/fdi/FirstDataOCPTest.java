package at.evronix.pos.ecr.fdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.SerialLine;
import at.evronix.pos.ecr.TransactionType;
import java.io.File;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.OpenCommTerminal;

/**
 * Open-Comm over a serial line: FirstDataOCP on one end of a socat pseudo-terminal pair, the
 * terminal stand-in on the other.
 */
public class FirstDataOCPTest {

	private static final String PORT = "/tmp/ttyOCPtest0";
	private static SerialLine line;

	@BeforeClass
	public static void start() throws Exception {
		new File("/var/lock").mkdirs();
		System.setProperty("gnu.io.rxtx.SerialPorts", PORT);
		line = new SerialLine(PORT, "/tmp/ttyOCPtest1");
		SerialLine.serve(new OpenCommTerminal("/tmp/ttyOCPtest1")::run);
	}

	@AfterClass
	public static void stop() {
		line.close();
	}

	@Test
	public void purchase() throws Exception {
		Response r = new FirstDataOCP(PORT, 1).purchase(0.29, 0.0, "4711", 1);
		assertTrue(r.getResponseText(), r.isOk());
		// 0.29 * 100 is 28.999999999999996 in binary; the terminal must get 29 cents
		assertEquals(0.29, r.getAmount(), 0.001);
		assertEquals(TransactionType.PURCHASE, r.getTransactionType());
		assertEquals("12/25", r.getExpiry());
		String receipt = r.GenerateReceipt();
		assertTrue(receipt, receipt.contains("0.29") && receipt.contains("4711") && receipt.contains("VISA"));
	}

	@Test
	public void refundAndCancel() throws Exception {
		Response refund = new FirstDataOCP(PORT, 1).refund(5.0, "REF5", 1);
		assertTrue(refund.isOk());
		assertEquals(TransactionType.REFUND, refund.getTransactionType());
		Response cancel = new FirstDataOCP(PORT, 1).cancel(5.0, "1", 1);
		assertTrue(cancel.isOk());
		assertEquals(5.0, cancel.getAmount(), 0.001);
	}

	@Test
	public void ecrPrintsReceipt() throws Exception {
		FirstDataOCP terminal = new FirstDataOCP(PORT, 1);
		terminal.setECRPrinting(true);
		Response r = terminal.purchase(7.0, 0.0, "77", 1);
		assertTrue(r.isOk());
		assertTrue(r.GenerateReceipt(), r.GenerateReceipt().contains("7.00"));
	}

	@Test
	public void declinedPayment() throws Exception {
		Response r = new FirstDataOCP(PORT, 1).purchase(9.10, 0.0, "1", 1);
		assertFalse(r.isOk());
		assertEquals("05", r.getResponseCode());
	}

	@Test
	public void portThatDoesNotExist() throws Exception {
		Response r = new FirstDataOCP("/tmp/noSuchPort", 1).purchase(1.0, 0.0, "1", 1);
		assertFalse(r.isOk());
	}
}
