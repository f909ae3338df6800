package at.evronix.pos.ecr.zvt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.SimulatorGateway;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZVTTerminalTest {

	private static final int PORT = 20017;

	@BeforeClass
	public static void startSimulator() throws Exception {
		SimulatorGateway.start(ZVTClientSimulator.class.getName(), PORT);
	}

	@AfterClass
	public static void stopSimulator() {
		SimulatorGateway.stop();
	}

	private ZVTClient terminal() {
		return new ZVTClient("127.0.0.1", PORT, 5000, 180000, "BE");
	}

	@Test
	public void purchaseReturnsReceipts() throws Exception {
		Response r = terminal().purchase(12.34, 0.0, "", 1);
		assertTrue(r.getResponseText(), r.isOk());
		assertFalse(r.getMerchantReceipt().isEmpty());
		assertFalse(r.getCustomerReceipt().isEmpty());
		assertTrue(r.getCustomerReceipt(), r.getCustomerReceipt().contains("EUR: 12.34"));
	}
}
