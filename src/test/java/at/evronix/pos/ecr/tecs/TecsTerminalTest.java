/*
 * Runs each TECS job through one shared TecsClient against the TECS simulator, which runs
 * in-process on port 20018, and checks each response and its printed receipts. The tests share the
 * simulator's state, so batch contents depend on earlier purchases. The tests that check batch
 * totals either close the batch first or assert only a lower bound. A few tests build their own
 * client to check argument validation or to talk through SplitRelay. One test captures log4j
 * output by adding an appender to the root logger for a single call and removing it in a finally
 * block.
 */
package at.evronix.pos.ecr.tecs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.ReceiptHeader;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.SimulatorGateway;
import at.evronix.pos.ecr.SplitRelay;
import at.evronix.pos.ecr.TransactionType;
import java.io.StringWriter;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TECS jobs of the test GUI's Terminal menu, each with the call and arguments its menu item
 * makes, against the TECS simulator served by Gateway on 127.0.0.1.
 */
public class TecsTerminalTest {

	private static final int PORT = 20018;
	/**
	 * These lines are passed as the header of both receipt copies.
	 */
	private static final String[] HEADER = {"Acme Payments", "JAVA API Test GUI"};
	private static TecsClient terminal;

	@BeforeClass
	public static void startSimulator() throws Exception {
		SimulatorGateway.start(TecsClientSimulator.class.getName(), PORT, "03123456");
		// SettingFrame: TECS-Client / TCP/IP, SSL unchecked
		terminal = new TecsClient("03123456", "", "127.0.0.1", PORT, 30000, false, "DE", "EUR");
	}

	@AfterClass
	public static void stopSimulator() {
		SimulatorGateway.stop();
	}

	/**
	 * Joins the sales copy and the customer copy, each 27 characters wide, so an assertion can
	 * match text in either.
	 */
	private static String receipt(Response r) {
		return r.GenerateReceipt(ReceiptHeader.SALES, HEADER, r.getLanguage(), 27)
				+ r.GenerateReceipt(ReceiptHeader.CUSTOMER, HEADER, r.getLanguage(), 27);
	}

	@Test
	public void purchaseWithTip() throws Exception {
		// A purchase of 10.00 with a 1.50 tip, so the receipt must show the total 11.50.
		Response r = terminal.purchase(10.0, 1.5, "", 1);
		assertTrue(r.getResponseText(), r.isOk());
		assertEquals(TransactionType.PURCHASE, r.getTransactionType());
		assertEquals(1.5, r.getTipAmount(), 0.001);
		assertTrue(receipt(r), receipt(r).contains("11.50"));
	}

	@Test
	public void cancelOfPurchase() throws Exception {
		Response sale = terminal.purchase(7.0, 0.0, "", 1);
		Response r = terminal.cancel(7.0, sale.getTransactionId(), 1);
		assertTrue(r.getResponseText(), r.isOk());
		assertEquals(TransactionType.CANCEL, r.getTransactionType());
		assertTrue(receipt(r), receipt(r).contains("7.00"));
	}

	@Test
	public void cancelOfPurchaseWithTip() throws Exception {
		Response sale = terminal.purchase(6.0, 1.0, "", 1);
		// Cancelling with sale.getAmount() includes the tip: 6.00 plus 1.00 gives the 7.00 on the
		// receipt.
		Response r = terminal.cancel(sale.getAmount(), sale.getTransactionId(), 1);
		assertTrue(r.getResponseText(), r.isOk());
		assertTrue(receipt(r), receipt(r).contains("7.00"));
	}

	@Test
	public void closeBatchHoldsCapturedAmountsAndTipsOnce() throws Exception {
		// Closing first empties whatever earlier tests left in the batch.
		terminal.closeBatch();
		terminal.purchase(7.4, 0.8, "", 1);
		Response pre = terminal.preauth(8.2, "");
		assertEquals(5.0, terminal.capture(5.0, pre.getTransactionId()).getAmount(), 0.001);
		Response close = terminal.closeBatch();
		// 13.2 is the 7.4 purchase with its 0.8 tip (8.2) plus the 5.0 capture. The 8.2
		// pre-authorisation itself is not counted, and the tip counts once.
		assertEquals(13.2, close.getTotalAmountCredit(), 0.001);
		assertEquals(1, close.getEodDetails().size());
		assertEquals("VISA", close.getEodDetails().get(0).getCardBrand());
		assertEquals(13.2, close.getEodDetails().get(0).getCreditTotal(), 0.001);
	}

	@Test
	public void refund() throws Exception {
		Response r = terminal.refund(5.0, "REF-1", 1);
		assertTrue(r.getResponseText(), r.isOk());
		assertEquals(TransactionType.REFUND, r.getTransactionType());
		assertTrue(receipt(r), receipt(r).contains("5.00"));
	}

	@Test
	public void preauthCaptureAndCancel() throws Exception {
		Response pre = terminal.preauth(50.0, "");
		assertTrue(pre.getResponseText(), pre.isOk());
		assertEquals(TransactionType.PREAUTH, pre.getTransactionType());
		Response capture = terminal.capture(40.0, pre.getTransactionId());
		assertTrue(capture.getResponseText(), capture.isOk());
		assertEquals(TransactionType.CAPTURE, capture.getTransactionType());

		Response pre2 = terminal.preauth(30.0, "");
		Response cancel = terminal.preauthCancel(30.0, pre2.getTransactionId());
		assertTrue(cancel.getResponseText(), cancel.isOk());
		assertEquals(TransactionType.PREAUTH_CANCEL, cancel.getTransactionType());
	}

	@Test
	public void moto() throws Exception {
		Response r = terminal.moto(8.2, "", 1);
		assertTrue(r.getResponseText(), r.isOk());
		assertTrue(receipt(r), receipt(r).contains("VISA"));
	}

	@Test
	public void diagnosis() throws Exception {
		Response r = terminal.diagnosis();
		assertTrue(r.getResponseText(), r.isOk());
		assertTrue(receipt(r), receipt(r).contains("WIFI"));
		assertTrue(receipt(r), receipt(r).contains("192.168.100.120"));
		// The diagnosis receipt reports the network connection and must not carry the terminal id
		// check line.
		assertFalse(receipt(r), receipt(r).contains("CHECK Terminal-ID"));
	}

	@Test
	public void batchTotalsAndCloseBatch() throws Exception {
		terminal.purchase(8.2, 0.0, "", 1);
		Response totals = terminal.batchTotals();
		assertTrue(totals.getResponseText(), totals.isOk());
		assertEquals(TransactionType.BATCH_TOTALS, totals.getTransactionType());
		// Only a lower bound is checked, since other tests may have added VISA sales to the same
		// batch.
		assertTrue(totals.getEodDetails().stream().anyMatch(d -> "VISA".equals(d.getCardBrand()) && d.getCreditTotal() >= 8.2));
		assertTrue(receipt(totals), receipt(totals).contains("VISA"));
		// the simulator answers batch totals with its close batch, so the batch is empty now
		Response close = terminal.closeBatch();
		assertTrue(close.getResponseText(), close.isOk());
		assertEquals(TransactionType.CLOSE_BATCH, close.getTransactionType());
		assertEquals("EOD:No Tx Found", close.getResponseText());
	}

	@Test
	public void status() throws Exception {
		Response r = terminal.status();
		assertTrue(r.getResponseText(), r.isOk());
	}

	@Test
	public void jobsTheSimulatorDoesNotServe() throws Exception {
		Response sale = terminal.purchase(7.0, 0.0, "", 1);
		Response details = terminal.getTransactionDetails(sale.getTransactionId());
		assertFalse(details.isOk());
		// Both jobs come back with response code 8002 instead of being carried out.
		assertEquals("8002", details.getResponseCode());
		Response menu = terminal.openSystemMenu();
		assertFalse(menu.isOk());
		assertEquals("8002", menu.getResponseCode());
	}

	@Test
	public void restartPaymentApp() throws Exception {
		Response restart = terminal.restartPaymentApplication();
		assertTrue(restart.getResponseText(), restart.isOk());
		assertEquals(TransactionType.RESTART_APPLICATION, restart.getTransactionType());
	}

	@Test
	public void unattendedReceipt() throws Exception {
		Response r = terminal.purchase(8.2, 0.0, "", 1);
		String receipt = r.GenerateUnattendedReceipt(ReceiptHeader.CUSTOMER, r.getLanguage(), 27);
		assertTrue(receipt, receipt.contains("VISA"));
		assertTrue(receipt, receipt.contains("8.20"));
	}

	@Test
	public void declinedPayment() throws Exception {
		Response r = terminal.purchase(9.1, 0.0, "", 1);
		assertFalse(r.isOk());
		// 9.1 is the amount the simulator declines, and the code 8003 must appear on the receipt
		// too.
		assertEquals("8003", r.getResponseCode());
		assertTrue(receipt(r), receipt(r).contains("8003"));
	}

	@Test
	public void cancelOfUnknownTransaction() throws Exception {
		// A 20-digit id that no purchase in these tests produced.
		Response r = terminal.cancel(5.0, "00000000000000000042", 1);
		assertFalse(r.isOk());
		assertEquals("INVALID TRANSACTION", r.getResponseText());
	}

	@Test
	public void invalidTidOrPasswordRejected() {
		try {
			// A four-digit terminal id makes the constructor throw.
			new TecsClient("1234", "", "127.0.0.1", PORT, 30000, false, "DE", "EUR");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().startsWith("TID must be"));
		}
		try {
			// The password abc makes the constructor throw with a message that names the password.
			new TecsClient("03123456", "abc", "127.0.0.1", PORT, 30000, false, "DE", "EUR");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().toLowerCase().contains("password"));
		}
	}

	@Test
	public void answerArrivingInPieces() throws Exception {
		try (SplitRelay relay = new SplitRelay(PORT)) {
			// The relay cuts the answer's length field between segments sent 300 ms apart, so the
			// client must keep reading until the whole length-prefixed answer has arrived.
			Response r = new TecsClient("03123456", "", "127.0.0.1", relay.port, 30000, false, "DE", "EUR").purchase(3.0, 0.0, "", 1);
			assertTrue(r.getResponseText(), r.isOk());
			assertEquals(3.0, r.getAmount(), 0.001);
		}
	}

	@Test
	public void invalidRequestIsNotSent() throws Exception {
		try {
			// The two-letter currency EU is rejected with an ECRException whose message mentions
			// the currency.
			terminal.purchase("1234", "EU", 4.0, 0.0, "", 1, false, "");
			fail();
		} catch (ECRException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("currency"));
		}
	}

	@Test
	public void cardTokenIsMaskedInTheLog() throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getRootLogger().addAppender(appender);
		try {
			// The last argument is a card token, and no logged SEND line may contain it in clear.
			terminal.purchase("1235", "EUR", 4.0, 0.0, "", 1, false, "4111111111111111");
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
		// At least one SEND line must exist, so the masking check cannot pass on an empty log.
		assertTrue(log.toString().contains("[SEND >>]"));
		assertTrue(log.toString().lines().filter(line -> line.contains("[SEND >>]")).noneMatch(line -> line.contains("4111111111111111")));
	}
}
