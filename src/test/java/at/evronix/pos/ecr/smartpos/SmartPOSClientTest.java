package at.evronix.pos.ecr.smartpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import at.elteren.smartpos.data.RFReturnCode;
import at.elteren.smartpos.utils.Pair;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import at.elteren.smartpos.SmartPOSControllerTest;
import stubs.SmartPOSDevice;

/**
 * Contactless card reading through SmartPOSClient and CTLSCardListener against the device stand-in.
 */
public class SmartPOSClientTest {

	private static final byte[] UID = SmartPOSControllerTest.UID;
	private static final byte[] KEY = SmartPOSControllerTest.KEY;
	private SmartPOSDevice device;
	private final CompletableFuture<Object[]> read = new CompletableFuture<>();
	private final SmartPOSClient client = new SmartPOSClient();

	@Before
	public void start() throws Exception {
		device = SmartPOSControllerTest.device();
		client.addCTLSListener(new CTLSCardListener() {
			public void onCardRead(String uuid, byte[] rawData) {
				read.complete(new Object[] {uuid, rawData});
			}

			public void onCardRead(String uuid, byte[] rawData, Pair<RFReturnCode, byte[]> cardDigits) {
				read.complete(new Object[] {uuid, rawData, cardDigits});
			}

			public void onError(String code, String message) {
				read.complete(new Object[] {code, message});
			}
		});
	}

	@Test
	public void cardRead() throws Exception {
		client.startCTLSCardRead(5000);
		Object[] r = read.get(10, TimeUnit.SECONDS);
		assertEquals("04A1B2C3", r[0]);
		assertArrayEquals(UID, (byte[]) r[1]);
	}

	@Test
	public void cardReadWithKeyAndBlock() throws Exception {
		client.startCTLSCardRead(5000, KEY, (byte) 8);
		Object[] r = read.get(10, TimeUnit.SECONDS);
		assertEquals("04A1B2C3", r[0]);
		Pair<?, ?> digits = (Pair<?, ?>) r[2];
		assertEquals(RFReturnCode.SUCCESS, digits.first);
		assertArrayEquals(new byte[16], (byte[]) digits.second);
	}

	@Test
	public void wrongKeyIsHandedOn() throws Exception {
		// A key the device rejects still arrives through onCardRead with card digits, not through
		// onError.
		client.startCTLSCardRead(5000, new byte[6], (byte) 8);
		Pair<?, ?> digits = (Pair<?, ?>) read.get(10, TimeUnit.SECONDS)[2];
		// the device answers FAILED, which no host-side code stands for
		assertEquals(RFReturnCode.INTERNAL_ERROR, digits.first);
	}

	@Test
	public void timeoutWithoutCard() throws Exception {
		// With no card present, the 300 ms read ends in onError.
		device.setCardPresent(false);
		client.startCTLSCardRead(300);
		Object[] r = read.get(10, TimeUnit.SECONDS);
		// The error code is the numeric TIMEOUT value as text.
		assertEquals("" + RFReturnCode.TIMEOUT.value, r[0]);
		assertEquals("TIMEOUT", r[1]);
	}
}
