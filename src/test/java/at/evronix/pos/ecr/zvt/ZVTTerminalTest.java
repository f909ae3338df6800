/*
 * Drives each ZVT job of ZVTClient over TCP against the ZVT simulator, which SimulatorGateway
 * serves once for the whole class. Setup logs on one shared client with config byte BE, and most
 * tests reuse it, so a test that logs off or changes currency logs on again before it ends. The
 * simulator picks its outcome from the amount: 9.90 aborts with 6C, 9.10 is declined, and 26.20
 * and 26.10 give the two age-check answers. Some tests bypass the client, write raw APDUs to the
 * socket and compare the reply bytes.
 */
package at.evronix.pos.ecr.zvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.SimulatorGateway;
import at.evronix.pos.ecr.TransactionType;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ZVT jobs of the test GUI's Terminal menu, each with the call and arguments its menu item makes,
 * against the ZVT simulator served by Gateway on 127.0.0.1.
 */
public class ZVTTerminalTest {

	private static final int PORT = 20017;
	/**
	 * Gets every status line the client reports through its listener; the list is shared by all
	 * tests, so a test that checks it clears it first.
	 */
	private static final List<IntermediateStatusInformation> statusLines = new ArrayList<>();
	private static ZVTClient terminal;

	@BeforeClass
	public static void startSimulator() throws Exception {
		SimulatorGateway.start(ZVTClientSimulator.class.getName(), PORT);
		// SettingFrame: ZVT-Client / TCP/IP, MainFrame as status listener
		terminal = new ZVTClient("127.0.0.1", PORT, 5000, 180000, "BE");
		terminal.addListener(statusLines::add);
		ConfigByte.setConfigByte("BE");
		// The logon must succeed, since after a logoff the terminal sends no receipts and most
		// tests check receipt text.
		assertTrue(terminal.logon().isOk());
	}

	@AfterClass
	public static void stopSimulator() {
		SimulatorGateway.stop();
	}

	private static String receipt(Response r) {
		return r.getMerchantReceipt() + r.getCustomerReceipt();
	}

	/** Sends one APDU as an ECR would and returns the terminal's next bytes, in hex. */
	private static String raw(String apdu, int replyBytes) throws Exception {
		// Opens a connection of its own, apart from the shared client's; the 10 s read timeout
		// makes a missing reply fail the test instead of hanging it.
		try (Socket s = new Socket("127.0.0.1", PORT)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(Helper.hexStringToByteArray(apdu));
			// readNBytes blocks until replyBytes bytes arrive or the stream ends, so the caller
			// must know the reply length: 9 is the 3-byte ACK plus a 6-byte refusal.
			return Helper.byteArrayToHex(s.getInputStream().readNBytes(replyBytes));
		}
	}

	private static List<String> totalsLines(Response r) {
		// Keeps only the lines with Bezahlt or Gutschrift totals, so two reports can be compared
		// by their figures alone.
		return receipt(r).lines().filter(line -> line.contains("Bezahlt") || line.contains("Gutschrift")).collect(Collectors.toList());
	}

	@Test
	public void purchaseReturnsReceipts() throws Exception {
		// Clearing first means the non-empty check sees only status lines from this purchase.
		statusLines.clear();
		Response r = terminal.purchase(12.34, 0.0, "", 1);
		assertTrue(r.getResponseText(), r.isOk());
		assertFalse(r.getMerchantReceipt().isEmpty());
		assertTrue(r.getCustomerReceipt(), r.getCustomerReceipt().contains("EUR: 12.34"));
		assertFalse(statusLines.isEmpty());
	}

	@Test
	public void purchaseWithTip() throws Exception {
		Response r = terminal.purchase(20.0, 2.5, "", 1);
		assertTrue(r.getResponseText(), r.isOk());
		assertEquals(2.5, r.getTipAmount(), 0.001);
		// The receipt shows amount plus tip, 20.00 + 2.50 = 22.50.
		assertTrue(receipt(r), receipt(r).contains("22.50"));
	}

	@Test
	public void purchaseWithAgeCheckReached() throws Exception {
		ZVTResponse r = terminal.purchase(26.20, "", AgeTags.EIGHTEEN);
		assertTrue(r.getResponseText(), r.isOk());
		assertEquals(AgeVerificationAnswer.MIN_AGE_REACHED, r.getAgeResponse());
	}

	@Test
	public void purchaseWithAgeCheckRefused() throws Exception {
		ZVTResponse r = terminal.purchase(26.10, "", AgeTags.SIXTEEN);
		assertFalse(r.isOk());
		assertEquals(AgeVerificationAnswer.MIN_AGE_NOT_REACHED, r.getAgeResponse());
	}

	@Test
	public void ageTagsOutsideTheAnswerTable() throws Exception {
		// an amount in the age-check range without an answer of its own is a plain approval
		assertTrue(terminal.purchase(26.15, "", AgeTags.EIGHTEEN).isOk());
		assertTrue(terminal.purchase(5.0, "", AgeTags.NO_AGE_REQ).isOk());
	}

	@Test
	public void cancelByReceiptNumber() throws Exception {
		Response sale = terminal.purchase(7.0, 0.0, "", 1);
		// The receipt number is padded to four digits, so "7" becomes "0007".
		Response r = terminal.cancel(7.0, String.format("%04d", Integer.parseInt(sale.getReceiptNo())), 1);
		assertTrue(r.getResponseText(), r.isOk());
		assertEquals(TransactionType.CANCEL, r.getTransactionType());
		assertTrue(receipt(r), receipt(r).contains("7.00"));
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
		Response pre = terminal.preauth(20.0, "");
		assertTrue(pre.getResponseText(), pre.isOk());
		assertEquals(TransactionType.PREAUTH, pre.getTransactionType());
		// The capture books 18.40 of the 20.00 pre-authorised amount and finds the pre-auth by its
		// transaction id.
		Response capture = terminal.capture(18.4, pre.getTransactionId());
		assertTrue(capture.getResponseText(), capture.isOk());
		assertEquals(TransactionType.CAPTURE, capture.getTransactionType());
		assertEquals(18.4, capture.getAmount(), 0.001);
		assertTrue(receipt(capture), receipt(capture).contains("EUR: 18.40"));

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
	public void administrativeJobs() throws Exception {
		Response diagnosis = terminal.diagnosis();
		assertTrue(diagnosis.getResponseText(), diagnosis.isOk());
		assertEquals(TransactionType.DIAGNOSIS, diagnosis.getTransactionType());
		Response status = terminal.status();
		assertTrue(status.getResponseText(), status.isOk());
		terminal.purchase(7.0, 0.0, "", 1);
		// The refund makes sure the totals report has a Gutschrift line.
		terminal.refund(7.5, "", 1);
		Response totals = terminal.batchTotals();
		assertTrue(totals.getResponseText(), totals.isOk());
		assertTrue(receipt(totals), receipt(totals).contains("Gutschrift"));
		Response copy = terminal.repeatReceipt();
		assertTrue(copy.getResponseText(), copy.isOk());
		// the copy of the report gives the same figures
		assertEquals(totalsLines(totals), totalsLines(copy));
		Response close = terminal.closeBatch();
		assertTrue(close.getResponseText(), close.isOk());
		assertEquals(TransactionType.CLOSE_BATCH, close.getTransactionType());
		assertFalse(receipt(close).isEmpty());
	}

	@Test
	public void loyalty() throws Exception {
		Response points = terminal.pointsCollect(10.0);
		assertTrue(points.getResponseText(), points.isOk());
		Response load = terminal.voucherLoad(15.0);
		assertTrue(load.getResponseText(), load.isOk());
		Response pay = terminal.voucherPay(5.0);
		assertTrue(pay.getResponseText(), pay.isOk());
	}

	@Test
	public void voucherBalanceIsNotServedBySimulator() throws Exception {
		try {
			// the simulator does not answer the account balance request (06 03) and drops the line
			new ZVTClient("127.0.0.1", PORT, 5000, 180000, "BE").voucherBalance();
			fail();
		} catch (ECRException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Connection was aborted"));
		}
	}

	@Test
	public void unreachableTerminal() throws Exception {
		int closedPort;
		// Binding to port 0 gets a free port, and closing it at once leaves a port where connects
		// are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		ZVTClient offline = new ZVTClient("127.0.0.1", closedPort, 5000, 180000, "BE");
		// An unreachable terminal makes logon return a failed response, not throw.
		assertFalse(offline.logon("EUR").isOk());
		// logoff is always reported as done
		assertTrue(offline.logoff().isOk());
	}

	@Test
	public void refusedApdusChangeNothing() throws Exception {
		// registration in a currency the terminal does not know (0999): ACK, then refused
		assertEquals("800000841E036F0978", raw("060006123456BE0999", 9));
		// a payment in that currency is refused at once and books nothing
		List<String> before = totalsLines(terminal.batchTotals());
		// Only three bytes come back, the refusal 84 6F 00, with no ACK before it.
		assertEquals("846F00", raw("06010A04000000000100490999", 3));
		assertEquals(before, totalsLines(terminal.batchTotals()));
		// a capture of a known pre-auth without its amount field (04 + 6 bytes) is declined
		String capture = ApplicationLayer.getBookTotalAPDU(1.0, terminal.preauth(20.0, "").getTransactionId());
		// The 04 tag and its six BCD bytes, which hold 1.00 as 000000000100 cents, make 7 bytes.
		// So the length byte in hex characters 4 to 6 drops by 7 (0x1B would become 0x14), and
		// replace removes that field.
		String withoutAmount = capture.substring(0, 4) + String.format("%02X", Integer.parseInt(capture.substring(4, 6), 16) - 7)
				+ capture.substring(6).replace("04000000000100", "");
		// Six bytes are read: the ACK 80 00 00 and the three bytes that follow it.
		assertEquals("80000004FF01", raw(withoutAmount, 6));
		// the simulator plays the declined capture to its end on the closed line
		Thread.sleep(3000);
	}

	@Test
	public void cashbackInTheLoggedOnCurrency() throws Exception {
		try {
			assertTrue(terminal.logon("CHF").isOk());
			// This is the cashback overload with 5.00 cashback; the currency set by the CHF logon
			// must still be CHF after it, and the finally restores EUR because the currency is
			// static state.
			assertTrue(terminal.purchase(20.0, "", 5.0).isOk());
			assertEquals("CHF", ApplicationLayer.getCurrencyName());
		} finally {
			terminal.logon("EUR");
		}
	}

	@Test
	public void logoff() throws Exception {
		assertTrue(terminal.logoff().isOk());
		// the terminal sends no receipts and status lines until the next logon
		assertTrue(terminal.purchase(1.0, 0.0, "", 1).getCustomerReceipt().isEmpty());
		ConfigByte.setConfigByte("BE");
		// The config byte is set again before the logon that restores receipts for the tests that
		// follow.
		assertTrue(terminal.logon().isOk());
	}

	@Test
	public void abortedPayment() throws Exception {
		Response r = terminal.purchase(9.9, 0.0, "", 1);
		assertFalse(r.isOk());
		// 9.90 is the amount the simulator aborts, reported with code 6C.
		assertEquals("6C", r.getResponseCode());
	}

	@Test
	public void declinedPayment() throws Exception {
		Response r = terminal.purchase(9.1, 0.0, "", 1);
		assertFalse(r.isOk());
	}

	@Test
	public void referenceRejected() throws Exception {
		try {
			// The reference has 24 characters, hyphens included, which is over the limit of 20
			// that the error message names.
			terminal.purchase(1.0, 0.0, "REFERENCE-LONGER-THAN-20", 1);
			fail();
		} catch (ECRException e) {
			assertTrue(e.getMessage().contains("20 alphanumeric"));
		}
	}
}
