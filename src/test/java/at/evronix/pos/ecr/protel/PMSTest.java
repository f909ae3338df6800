/*
 * Exercises the hotel PMS gateway and its database-backed counterpart, each in its own JVM, with
 * XML requests ended by a NUL byte and answers read up to the next NUL. start() runs the TECS
 * simulator first, then both gateways, and stop() ends them. send() opens a new connection per
 * request; only aliveTimeoutClosesConnection keeps one socket across two reads. The last test
 * builds a TerminalDatabase directly, without any gateway.
 */
package at.evronix.pos.ecr.protel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.evronix.pos.ecr.GatewayProcess;
import at.evronix.pos.ecr.SimulatorGateway;
import at.evronix.pos.ecr.data.TerminalDatabase;
import at.evronix.pos.ecr.tecs.TecsClientSimulator;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Hotel PMS requests (NUL-delimited XML) over a socket to PMS (README: gateway/pms with terminal data
 * from the properties file, gateway/pms-db from H2), paid through the TECS simulator.
 */
public class PMSTest {

	private static GatewayProcess pms;
	private static GatewayProcess pmsDatabase;

	@BeforeClass
	public static void start() throws Exception {
		SimulatorGateway.start(TecsClientSimulator.class.getName(), 20007, "03123456");
		// UTF-8 as the default encoding lets requestKeepsItsUmlauts round-trip non-ASCII text.
		// aliveTimeoutClosesConnection expects the alive setting of 6000 to close an idle
		// connection within its 20 s read timeout.
		pms = new GatewayProcess("pms", "-Dfile.encoding=UTF-8", "evronix.gateway.pms.alive=6000");
		pmsDatabase = new GatewayProcess("pms-db", null);
	}

	@AfterClass
	public static void stop() {
		pms.stop();
		pmsDatabase.stop();
		SimulatorGateway.stop();
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// Stops at the NUL terminator (0) or at end of stream (-1), so a connection closed without
		// an answer yields an empty string.
		for (int b; (b = in.read()) > 0; ) {
			answer.write(b);
		}
		return answer.toString(StandardCharsets.UTF_8);
	}

	private static String send(GatewayProcess gateway, String xml) throws Exception {
		try (Socket s = new Socket("127.0.0.1", gateway.port)) {
			s.setSoTimeout(60000);
			// The request is encoded as UTF-8, and the trailing NUL marks its end for the gateway.
			s.getOutputStream().write((xml + "\0").getBytes(StandardCharsets.UTF_8));
			return read(s.getInputStream());
		}
	}

	private static String request(String type, String amount, String sequence, String chain) {
		// The type becomes the element name, and the answers tested here echo Sequence and
		// ChainSequence back.
		return "<" + type + " TerminalID=\"03123456\" Amount=\"" + amount + "\" Sequence=\"" + sequence + "\" ChainSequence=\"" + chain + "\"/>";
	}

	@Test
	public void greetingAndAlive() throws Exception {
		assertTrue(send(pms, "<Greeting/>").startsWith("<Greeting Name=\"HPG ECR-API\""));
		assertEquals("<Alive />", send(pms, "<Alive/>"));
	}

	@Test
	public void debitAndVoid() throws Exception {
		String answer = send(pms, request("Debit", "12.34", "1", "301"));
		// The answer carries the terminal id without its leading zero, as 3123456.
		assertTrue(answer, answer.startsWith("<Debit Sequence=\"1\" TerminalID=\"3123456\" ChainSequence=\"301\""));
		assertTrue(answer, answer.contains("<HotelReceipt>") && answer.contains("<GuestReceipt>"));
		assertTrue(answer, answer.contains("Hotel Example") && answer.contains("12.34"));
		// The void reuses the debit's chain sequence 301 with a new sequence number.
		answer = send(pms, request("Void", "12.34", "2", "301"));
		assertTrue(answer, answer.startsWith("<Void Sequence=\"2\""));
	}

	@Test
	public void authorisationAndCompletion() throws Exception {
		assertTrue(send(pms, request("Authorisation", "50.00", "3", "302")).startsWith("<Authorisation Sequence=\"3\""));
		String answer = send(pms, request("Completion", "50.00", "4", "302"));
		assertTrue(answer, answer.startsWith("<Completion Sequence=\"4\""));
	}

	@Test
	public void credit() throws Exception {
		String answer = send(pms, request("Credit", "5.00", "5", "303"));
		assertTrue(answer, answer.startsWith("<Credit Sequence=\"5\"") && answer.contains("CardType=\""));
	}

	@Test
	public void notSupported() throws Exception {
		assertTrue(send(pms, request("TopUp", "5.00", "6", "304")).contains("FaultText=\"Not Supported\""));
		assertTrue(send(pms, request("Cancel", "5.00", "7", "305")).contains("FaultText=\"Not Supported\""));
	}

	@Test
	public void declinedAndUnknownTerminal() throws Exception {
		String declined = send(pms, request("Debit", "9.10", "8", "306"));
		assertTrue(declined, declined.startsWith("<Error") && declined.contains("FaultCode=\"8003\""));
		// Splitting on TerminalID= gives one more piece than there are occurrences, so after
		// subtracting one the attribute must appear exactly once.
		assertEquals(declined, 1, declined.split("TerminalID=").length - 1);
		// Swapping the id for 03999999 names a terminal the gateway has no data for.
		String unknown = send(pms, request("Debit", "1.00", "9", "307").replace("03123456", "03999999"));
		assertTrue(unknown, unknown.contains("FaultCode=\"9009\" FaultText=\"INVALID TERMINAL\""));
	}

	@Test
	public void malformedRequestGetsEmptyAnswer() throws Exception {
		// An unterminated element gets no XML back, so read() meets the NUL or end of stream
		// straight away.
		assertEquals("", send(pms, "<Debit TerminalID=\"03123456\""));
	}

	@Test
	public void aliveTimeoutClosesConnection() throws Exception {
		try (Socket s = new Socket("127.0.0.1", pms.port)) {
			s.setSoTimeout(20000);
			s.getOutputStream().write("<Alive/>\0".getBytes());
			// The first read takes the Alive answer. The second then waits past the alive period
			// until the gateway closes the socket.
			assertEquals("<Alive />", read(s.getInputStream()));
			// no data for longer than evronix.gateway.pms.alive
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	public void terminalDataFromDatabase() throws Exception {
		String answer = send(pmsDatabase, request("Debit", "7.00", "10", "308"));
		// Hotel Database comes from the pms-db gateway's terminal data, while the pms gateway's
		// receipts show Hotel Example.
		assertTrue(answer, answer.startsWith("<Debit") && answer.contains("Hotel Database"));
	}

	@Test
	public void failedPaymentGetsAnErrorAnswer() throws Exception {
		String answer = send(pms, request("Debit", "abc", "11", "309"));
		// A non-numeric amount makes the payment fail, yet the answer still uses the request type
		// as its element and echoes chain sequence 309.
		assertTrue(answer, answer.startsWith("<Debit FaultCode=\"1\"") && answer.contains("ChainSequence=\"309\""));
	}

	@Test
	public void requestKeepsItsUmlauts() throws Exception {
		String answer = send(pms, request("TopUp", "5.00", "Zimmer \u00c4", "310"));
		// TopUp is not supported, but its answer still echoes the sequence, which holds an umlaut
		// that must survive UTF-8 on both sides.
		assertTrue(answer, answer.contains("Sequence=\"Zimmer \u00c4\""));
	}

	@Test(expected = IOException.class)
	public void unreachableDatabaseIsReportedAtOnce() throws Exception {
		File settings = File.createTempFile("terminals", ".properties");
		try (FileWriter w = new FileWriter(settings)) {
			// The settings name the H2 driver with a connection string in an unknown JDBC scheme,
			// so the constructor must fail with IOException.
			w.write("evronix.gateway.data.driver=org.h2.Driver\nevronix.gateway.data.connectionString=jdbc:nosuchdb:terminals\nevronix.gateway.data.headers_count=3\n");
		}
		new TerminalDatabase(settings.getPath());
	}
}
