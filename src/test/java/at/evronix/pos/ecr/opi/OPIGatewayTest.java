/*
 * Drives a separately started OPI gateway over TCP with length-prefixed XML requests, then checks
 * its XML answers and the receipt prints that show up in the device gateway's log. start() brings
 * up the TECS simulator, then the device gateway, then the OPI gateway, and stop() ends them in
 * reverse order. Each request opens its own connection through send(). All tests share the
 * simulator and both gateway processes for the whole class.
 */
package at.evronix.pos.ecr.opi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.evronix.pos.ecr.GatewayProcess;
import at.evronix.pos.ecr.SimulatorGateway;
import at.evronix.pos.ecr.tecs.TecsClientSimulator;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OPI requests over a socket to OPIGateway (README: gateway/opi, with Windows line ends towards the
 * device), paid through the TECS simulator, receipts printed by DeviceRequestSimulator (gateway/opi-device).
 */
public class OPIGatewayTest {

	private static GatewayProcess device;
	private static GatewayProcess opi;

	@BeforeClass
	public static void start() throws Exception {
		// Terminal id 03123456 matches the POPID that card() puts in every request.
		SimulatorGateway.start(TecsClientSimulator.class.getName(), 20007, "03123456");
		device = new GatewayProcess("opi-device", null);
		// The JVM option makes the OPI gateway's default line separator CR LF.
		opi = new GatewayProcess("opi", "-Dline.separator=\r\n");
	}

	@AfterClass
	public static void stop() {
		opi.stop();
		device.stop();
		SimulatorGateway.stop();
	}

	/** Sends one request with its 4-digit length and reads the answer until the line goes quiet. */
	private static String send(String xml) throws Exception {
		try (Socket s = new Socket("127.0.0.1", opi.port)) {
			s.setSoTimeout(60000);
			OutputStream out = s.getOutputStream();
			// The prefix is the character count padded to four digits, so a 115-character request
			// goes out as 0115 followed by the XML. This equals the byte count only for ASCII
			// text.
			out.write((String.format("%04d", xml.length()) + xml).getBytes());
			out.flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			try {
				// The first read may wait up to 60 s while the payment runs. After each chunk the
				// timeout drops to 1 s, so the loop ends once the gateway stays silent for a
				// second or closes the stream.
				for (int n; (n = in.read(buffer)) > 0; s.setSoTimeout(1000)) {
					answer.write(buffer, 0, n);
				}
			} catch (SocketTimeoutException quiet) {
				// the gateway keeps the connection open for the next request
			}
			return answer.toString();
		}
	}

	private static String card(String type, String id, String amount) {
		return "<CardServiceRequest RequestType=\"" + type + "\" WorkstationID=\"POS1\" RequestID=\"" + id
				+ "\" POPID=\"03123456\"><POSdata><POSTimeStamp>2026-12-12T12:00:00</POSTimeStamp></POSdata>"
				+ "<TotalAmount Currency=\"EUR\">" + amount + "</TotalAmount></CardServiceRequest>";
	}

	@Test
	public void login() throws Exception {
		String answer = send("<ServiceRequest RequestType=\"Login\" WorkstationID=\"POS1\" RequestID=\"1\"/>");
		assertTrue(answer, answer.startsWith("<ServiceResponse") && answer.contains("OverallResult=\"Success\""));
	}

	@Test
	public void paymentPrintsReceiptThenReversalReprintAndRepeat() throws Exception {
		String answer = send(card("CardPayment", "2001", "12.34"));
		assertTrue(answer, answer.contains("OverallResult=\"Success\""));
		assertTrue(answer, answer.contains("PaymentAmount=\"12.34\" OriginalAmount=\"12.34\" Currency=\"EUR\""));
		assertTrue(device.log(), device.log().contains("OutDeviceTarget=\"PrinterReceipt\""));
		assertTrue(device.log(), device.log().contains("RequestID=\"2001\""));

		answer = send(card("PaymentReversal", "2001", "12.34"));
		assertTrue(answer, answer.contains("RequestType=\"PaymentReversal\"") && answer.contains("OverallResult=\"Success\""));

		// Comparing the split counts before and after the reprint shows that the reprint added
		// more PrinterReceipt output to the device log.
		int printed = device.log().split("PrinterReceipt").length;
		answer = send(card("TicketReprint", "2002", "0"));
		assertTrue(answer, answer.contains("OverallResult=\"Success\""));
		assertTrue(device.log().split("PrinterReceipt").length > printed);

		answer = send(card("RepeatLastMessage", "2003", "0"));
		// Repeating the last message returns the preceding TicketReprint answer again.
		assertTrue(answer, answer.contains("RequestType=\"TicketReprint\""));
	}

	@Test
	public void preAuthorisationAndRefund() throws Exception {
		String answer = send(card("CardPreAuthorisation", "2004", "50.00"));
		// These answers write the amount with one decimal, 50.0 and 5.0, unlike the payment
		// answer's 12.34.
		assertTrue(answer, answer.contains("OverallResult=\"Success\"") && answer.contains("PaymentAmount=\"50.0\""));
		answer = send(card("PaymentRefund", "2005", "5.00"));
		assertTrue(answer, answer.contains("OverallResult=\"Success\"") && answer.contains("PaymentAmount=\"5.0\""));
	}

	@Test
	public void declinedPayment() throws Exception {
		String answer = send(card("CardPayment", "2006", "9.10"));
		assertTrue(answer, answer.contains("OverallResult=\"PartialFailure\""));
	}

	@Test
	public void requestsThatCannotBePaidAreAnswered() throws Exception {
		String answer = send(card("CardFinancialAdvice", "2007", "1.00"));
		assertTrue(answer, answer.contains("OverallResult=\"Failure\""));
		answer = send(card("CardPreAuthorisation", "2008", "abc"));
		assertTrue(answer, answer.contains("OverallResult=\"Failure\""));
		// Without a RequestID the gateway answers with nothing but a bare Error element.
		answer = send("<ServiceRequest RequestType=\"Login\" WorkstationID=\"POS1\"/>");
		assertEquals("<Error Number=\"-1\" Description=\"Invalid Request\"></Error>", answer);
	}

	@Test
	public void lengthThatIsNoNumberClosesTheConnection() throws Exception {
		try (Socket s = new Socket("127.0.0.1", opi.port)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write("abcd<ServiceRequest/>".getBytes());
			// A non-numeric length prefix makes the gateway close the socket, so read returns -1
			// before the 10 s timeout would throw.
			assertEquals(-1, s.getInputStream().read());
		}
	}
}
