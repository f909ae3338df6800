package at.evronix.pos.ecr.fdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.SerialLine;
import at.evronix.pos.ecr.TransactionType;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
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
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getRootLogger().addAppender(appender);
		Response r;
		try {
			r = new FirstDataOCP(PORT, 1).purchase(0.29, 0.0, "4711", 1);
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
		assertTrue(r.getResponseText(), r.isOk());
		assertEquals("APPROVED REF 4711", r.getResponseText());
		// the card number is logged masked
		assertTrue(log.toString(), log.toString().contains("PAN: ************0119"));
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
		try {
			new FirstDataOCP("/tmp/noSuchPort", 1).purchase(1.0, 0.0, "1", 1);
			fail();
		} catch (ECRCommunicationException e) {
			// the failed exchange is reported, not answered with an empty response
		}
	}

	/** A terminal answer as received: STX, type, the fixed fields, the text from offset 169. */
	private static OpenProtResponse answer(String type, String terminal, String brand, String track, String text) {
		String message = "\u0002" + type + "00" + String.format("%-16s%-16s%-8s", terminal, brand, "123456") + "20261212120000"
				+ "01" + "000000001000" + "0001" + String.format("%-39s%-16s", track, "A0000000031010") + "N000001AT"
				+ String.format("%-9s%018d", "", 0) + text;
		return new OpenProtResponse(Arrays.copyOf(message.getBytes(StandardCharsets.US_ASCII), 250));
	}

	@Test
	public void answersOfOtherShapes() {
		Response rs2 = answer("RS2", "OCP0001", "VISA", ";4761739001010119=2512", "APPROVED");
		assertEquals("00", rs2.getResponseCode());
		assertEquals(10.0, rs2.getAmount(), 0.001);
		// ELV (terminal id AE...): the text is kept whole, and may be blank
		assertEquals("LASTSCHRIFT OK", answer("RS1", "AE000001", "GIROCARD", ";4761739001010119=2512", "LASTSCHRIFT OK").getResponseText());
		assertEquals("", answer("RS1", "AE000001", "GIROCARD", ";4761739001010119=2512", "").getResponseText());
		// a track field without '=' holds the card number alone
		Response masked = answer("RS1", "OCP0001", "VISA", ";476173******0119", "APPROVED");
		assertEquals("476173******0119", masked.getCardNumber());
	}
}
