package at.elteren.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.elteren.smartpos.connector.ConnectionListener;
import at.elteren.smartpos.connector.MessageBuilder;
import at.elteren.smartpos.connector.ResponseListener;
import at.elteren.smartpos.data.Response;
import at.evronix.pos.ecr.SimulatorGateway;
import at.evronix.pos.ecr.SplitRelay;
import at.evronix.pos.ecr.tecs.TecsClientSimulator;
import at.evronix.pos.ecr.tecs.TecsMessageParserTest;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PaymentService's TECS requests against the project's TECS simulator served by Gateway on 127.0.0.1.
 */
public class PaymentServiceTest {

	private static final int PORT = 20021;
	/**
	 * The terminal id the requests carry: the simulator's "03123456" without its leading zero.
	 */
	private static final int TID = 3123456;

	@BeforeClass
	public static void startSimulator() throws Exception {
		// Runs once for the whole class, so every test talks to the same simulator; stopSimulator
		// ends it after the last test.
		SimulatorGateway.start(TecsClientSimulator.class.getName(), PORT, "03123456");
	}

	@AfterClass
	public static void stopSimulator() {
		SimulatorGateway.stop();
	}

	/**
	 * Static and shared by every service a test connects: answers are queued in arrival order and
	 * answer() takes the oldest, so a test must read exactly as many answers as it triggers.
	 */
	private static final BlockingQueue<Response> responses = new LinkedBlockingQueue<>();

	private static PaymentService connected() throws Exception {
		return connected(PORT);
	}

	/**
	 * Waits up to 5 seconds for onConnected before registering the response listener; a socket
	 * failure or unknown host leaves the latch at 1 and fails the assertion.
	 */
	private static PaymentService connected(int port) throws Exception {
		PaymentService service = new PaymentService();
		service.setHostname("127.0.0.1");
		service.setPort(port);
		CountDownLatch connected = new CountDownLatch(1);
		service.connect(new ConnectionListener() {
			public void onConnected() { connected.countDown(); }
			public void onUnknownHost(UnknownHostException e) { }
			public void onSocketFail(IOException e) { }
		});
		assertTrue(connected.await(5, TimeUnit.SECONDS));
		service.listen(new ResponseListener() {
			public void onResponseReceived(Response response) { responses.add(response); }
			public void onReadFailed() { }
			public void onDisconnected() { }
		});
		return service;
	}

	private static String txId() {
		// Gives at most 11 digits, e.g. 123456789012345 ns gives "56789012345".
		return String.valueOf(System.nanoTime() % 100000000000L);
	}

	private static Response answer() throws InterruptedException {
		// Blocks up to 30 seconds; null means no answer arrived and fails the test.
		Response r = responses.poll(30, TimeUnit.SECONDS);
		assertNotNull(r);
		return r;
	}

	@Test
	public void saleAndCancellation() throws Exception {
		PaymentService service = connected();
		String sale = txId();
		service.sale(TID, sale, "20261212120000", 820, "EUR");
		Response r = answer();
		assertEquals("0000", r.responseCode);
		assertEquals("0002", r.msgType);
		// The issuer text is the failure message, so a mismatch shows which issuer came back.
		assertTrue(r.creditCardIssuer, r.creditCardIssuer.contains("VISA"));
		// Refers to the sale by its id zero-padded to 20 digits, e.g. "56789012345" becomes
		// "00000000056789012345"; the cancellation itself gets a new id.
		service.cancellation(TID, txId(), "20261212120100", String.format("%020d", Long.parseLong(sale)), 820, "EUR");
		r = answer();
		assertEquals(r.responseText, "0000", r.responseCode);
		service.disconnect();
	}

	@Test
	public void answerArrivingInPieces() throws Exception {
		try (SplitRelay relay = new SplitRelay(PORT)) {
			// The service connects to the relay's port instead of the simulator's, and the relay
			// passes the traffic on to PORT.
			PaymentService service = connected(relay.port);
			service.sale(TID, txId(), "20261212120000", 1234, "EUR");
			Response r = answer();
			assertEquals("0000", r.responseCode);
			// a field from past the first segments
			assertFalse(r.creditCardIssuer.trim().isEmpty());
			service.disconnect();
		}
	}

	@Test
	public void answerWhoseExtraDataLengthIsZero() {
		// Cuts a captured answer after 993 characters and ends it with "0000" as the extra-data
		// length, so the parser meets a zero length with no data after it.
		Response r = MessageBuilder.readMessage(TecsMessageParserTest.CAPTURED.substring(0, 993) + "0000");
		assertEquals("0000", r.responseCode);
	}

	@Test
	public void saleWithTip() throws Exception {
		PaymentService service = connected();
		service.sale(TID, txId(), "20261212120000", 1000, 150, "EUR");
		Response r = answer();
		assertEquals("0000", r.responseCode);
		// The simulator puts the tip and the total at the start of ecrData: 1000 plus 150 gives
		// 1150.
		assertTrue(r.ecrData, r.ecrData.startsWith("TIP=150;TOTAL=1150;"));
		service.disconnect();
	}

	@Test
	public void refund() throws Exception {
		PaymentService service = connected();
		service.refund(TID, txId(), "20261212120000", 500, "EUR");
		assertEquals("0000", answer().responseCode);
		service.disconnect();
	}

	@Test
	public void declinedSale() throws Exception {
		PaymentService service = connected();
		service.sale(TID, txId(), "20261212120000", 910, "EUR");
		// This amount comes back with response code 8003, as a normal answer rather than a
		// connection failure.
		assertEquals("8003", answer().responseCode);
		service.disconnect();
	}

	@Test
	public void requestsTheSimulatorDoesNotServe() throws Exception {
		// abort, connection status and reconciliation are answered "Invalid message type"
		PaymentService service = connected();
		service.abort(txId(), "20261212120000");
		assertEquals("8002", answer().responseCode);
		service.connectionStatus(txId(), "20261212120000");
		assertEquals("8002", answer().responseCode);
		service.requestReconciliation(txId(), "20261212120000");
		assertEquals("8002", answer().responseCode);
		service.disconnect();
	}

	@Test
	public void connectionRefused() throws Exception {
		PaymentService service = new PaymentService();
		service.setHostname("127.0.0.1");
		// The port next to the simulator's, where the connect is expected to fail.
		service.setPort(PORT + 1);
		CountDownLatch failed = new CountDownLatch(1);
		service.connect(new ConnectionListener() {
			public void onConnected() { }
			public void onUnknownHost(UnknownHostException e) { }
			public void onSocketFail(IOException e) { failed.countDown(); }
		});
		// onSocketFail must fire within 5 seconds, and the service must then report that it is not
		// connected.
		assertTrue(failed.await(5, TimeUnit.SECONDS));
		assertFalse(service.isConnected());
	}
}
