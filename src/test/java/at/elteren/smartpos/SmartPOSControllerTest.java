/*
 * Exercises SmartPOSController's contactless card and printer calls against a SmartPOSDevice stub.
 * The stub is started once and, before each test, reset to a present card and a printer status of
 * SUCCESS. Card tests go through withCard, which opens the RF interface for an M1 card. It
 * completes a future with either the work function's result inside onDetected or the RFReturnCode
 * from onError, and the test waits up to 10 seconds for it. The printer test calls the printer
 * methods directly and checks the text the stub recorded.
 */
package at.elteren.smartpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.elteren.ControlParser.Command;
import at.elteren.smartpos.data.RFKeyMode;
import at.elteren.smartpos.data.RFReturnCode;
import at.elteren.smartpos.utils.Pair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import stubs.SmartPOSDevice;

/**
 * The card reader and printer calls against the device stand-in on localhost:9991.
 */
public class SmartPOSControllerTest {

	/**
	 * The card UID the stub reports; a transmitted FF CA 00 00 00 comes back as these four bytes
	 * followed by 90 00.
	 */
	public static final byte[] UID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3};
	/**
	 * The sector key the stub is built with; wrongKeyGivesTheDeviceStatus shows that a different
	 * key is refused.
	 */
	public static final byte[] KEY = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
	/** One device for the test run: a port in TIME_WAIT cannot always be bound again here. */
	private static SmartPOSDevice device;

	/**
	 * Creates and starts the stub on first use only. Every call then resets card presence and
	 * printer status, so a test that changed them leaves the next test unaffected.
	 */
	public static synchronized SmartPOSDevice device() throws Exception {
		if (device == null) {
			device = new SmartPOSDevice(UID, KEY);
			device.start();
		}
		device.setCardPresent(true);
		device.setPrinterStatus(Command.RETURN_CODES.SUCCESS);
		return device;
	}

	@Before
	public void startDevice() throws Exception {
		device();
	}

	/** Opens the RF interface and runs the card work in onDetected, as the reader hands it over. */
	private static <T> T withCard(java.util.function.Function<CardControl, T> work, int timeout) throws Exception {
		// Typed Object because it receives either the work's result or an RFReturnCode from
		// onError. The cast to T is unchecked, so the caller gets whichever of the two arrived.
		CompletableFuture<Object> result = new CompletableFuture<>();
		withCard("127.0.0.1", work, timeout, result);
		@SuppressWarnings("unchecked")
		T t = (T) result.get(10, TimeUnit.SECONDS);
		return t;
	}

	private static void withCard(String host, java.util.function.Function<CardControl, ?> work, int timeout, CompletableFuture<Object> result) {
		withCard(new SmartPOSController(host), work, timeout, result);
	}

	private static void withCard(SmartPOSController controller, java.util.function.Function<CardControl, ?> work, int timeout, CompletableFuture<Object> result) {
		// The timeout goes straight to RFOpen: card tests use 5000, while noCardTimesOut uses 300
		// with no card and expects TIMEOUT.
		controller.RFOpen(timeout, Command.CARD_TYPE.M1, new SmartPOSController.OpenListener() {
			public void onDetected(CardControl cardControl, int type, byte[] uid) {
				// The work runs inside the callback with the CardControl handed over there, and
				// its return value completes the future.
				result.complete(work.apply(cardControl));
			}

			public void onError(RFReturnCode returnCode) {
				result.complete(returnCode);
			}
		});
	}

	@Test
	public void cardOperations() throws Exception {
		List<Object> results = withCard(card -> {
			List<Object> r = new ArrayList<>();
			// Results are collected in call order and checked by index afterwards: 0 is the M0
			// auth, 1 the M1 auth, 2 the write, 3 the read, 4 and 5 the transmits, 6 and 7 the
			// closes.
			r.add(card.RFAuthenticateM0(new byte[] {0x01}));
			// Authenticates block 4 with key A and the stub's own UID and key before that block is
			// written and read.
			r.add(card.RFAuthenticateM1(RFKeyMode.KEY_A, UID, 4, KEY));
			byte[] data = "0123456789ABCDEF".getBytes();
			r.add(card.RFWriteBlock(4, data));
			r.add(card.RFReadBlock(4));
			r.add(card.RFTransmit(new byte[] {(byte) 0xFF, (byte) 0xCA, 0, 0, 0}));
			// Two commands in one call; the answer holds one byte array per command, the second
			// being 6D 00.
			r.add(card.RFTransmit(new ArrayList<>(Arrays.asList(new byte[] {(byte) 0xFF, (byte) 0xCA, 0, 0}, new byte[] {0, (byte) 0xA4, 4, 0}))));
			r.add(card.RFClose());
			// closed already: nothing to close over
			r.add(card.RFClose());
			return r;
		}, 5000);
		assertEquals(RFReturnCode.SUCCESS, results.get(0));
		assertEquals(RFReturnCode.SUCCESS, results.get(1));
		assertEquals(RFReturnCode.SUCCESS, results.get(2));
		// RFReadBlock returns a Pair of code and data; block 4 gives back the 16 bytes written
		// above.
		Pair<?, ?> read = (Pair<?, ?>) results.get(3);
		assertEquals(RFReturnCode.SUCCESS, read.first);
		assertArrayEquals("0123456789ABCDEF".getBytes(), (byte[]) read.second);
		Pair<?, ?> transmit = (Pair<?, ?>) results.get(4);
		assertArrayEquals(new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0x90, 0x00}, (byte[]) transmit.second);
		Pair<?, ?> transmitAll = (Pair<?, ?>) results.get(5);
		assertEquals(2, ((List<?>) transmitAll.second).size());
		assertArrayEquals(new byte[] {0x6D, 0x00}, (byte[]) ((List<?>) transmitAll.second).get(1));
		assertEquals(RFReturnCode.SUCCESS, results.get(6));
		assertEquals(RFReturnCode.CONNECTION_FAILED, results.get(7));
	}

	@Test
	public void secondOpenWhileOpenIsRefused() throws Exception {
		SmartPOSController controller = new SmartPOSController("127.0.0.1");
		CompletableFuture<Object> second = new CompletableFuture<>();
		CompletableFuture<Object> closed = new CompletableFuture<>();
		withCard(controller, card -> {
			// A second RFOpen on the same controller while the first is still open; its future
			// gets INTERNAL_ERROR, and the first open still closes with SUCCESS.
			withCard(controller, nothing -> null, 5000, second);
			return card.RFClose();
		}, 5000, closed);
		assertEquals(RFReturnCode.SUCCESS, closed.get(10, TimeUnit.SECONDS));
		assertEquals(RFReturnCode.INTERNAL_ERROR, second.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void wrongKeyGivesTheDeviceStatus() throws Exception {
		// A key other than KEY is refused, and the status the device reports comes out as
		// INTERNAL_ERROR.
		RFReturnCode code = withCard(card -> card.RFAuthenticateM1(RFKeyMode.KEY_A, UID, 4, new byte[6]), 5000);
		assertEquals(RFReturnCode.INTERNAL_ERROR, code);
	}

	@Test
	public void noCardTimesOut() throws Exception {
		// Uses the stub @Before already started. With no card, RFOpen ends in onError with TIMEOUT
		// after 300, and the next test's device() puts the card back.
		device.setCardPresent(false);
		assertEquals(RFReturnCode.TIMEOUT, withCard(card -> null, 300));
	}

	@Test
	public void noDeviceFailsToConnect() throws Exception {
		// nothing listens on 127.0.0.2
		CompletableFuture<Object> result = new CompletableFuture<>();
		withCard("127.0.0.2", card -> null, 300, result);
		// onError carries CONNECTION_FAILED when the controller cannot reach a device.
		assertEquals(RFReturnCode.CONNECTION_FAILED, result.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void printer() throws Exception {
		SmartPOSController controller = new SmartPOSController("127.0.0.1");
		// Each printer call answers 0 while the stub's printer status is the SUCCESS that device()
		// set.
		assertEquals(0, controller.PrinterOpen());
		assertEquals(0, controller.PrinterGetStatus());
		assertEquals(0, controller.PrinterPrint("Total EUR 12.34", Command.PRINT_TYPE.TEXT));
		assertEquals(0, controller.PrinterFeedLine(3));
		assertEquals(0, controller.PrinterClose());
		// The stub records the printed text, and FeedLine(3) shows up as three line breaks after
		// it.
		assertTrue(device.getPrinted().startsWith("Total EUR 12.34\n\n\n"));
		// The status is changed after PrinterClose, and PrinterGetStatus still reports the new
		// value.
		device.setPrinterStatus(Command.RETURN_CODES.OUT_OF_PAPER);
		assertEquals(Command.RETURN_CODES.OUT_OF_PAPER, controller.PrinterGetStatus());
	}
}
