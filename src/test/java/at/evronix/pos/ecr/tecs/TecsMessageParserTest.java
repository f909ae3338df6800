/*
 * Parses a fixed TECS answer string into a TecsResponse, then checks its fields and the merchant
 * and customer receipts built from it.
 */
package at.evronix.pos.ecr.tecs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Extra > TECS Message Parser: a TECS answer as captured on the line, turned into its receipt.
 */
public class TecsMessageParserTest {

	/** The simulator's answer to a purchase of 10.00 with a tip of 1.50. */
	public static final String CAPTURED = "099700020261212135736667000220261212135736941581   0000Genehmigt                                                                       L 12345678EEEE1227_9999                   EVRONIX UPC;MASTERCARD                  00000351000000100000542980 00 012 8000000000000000000000318533000000000TIP=150;TOTAL=1150;                                                                                                                                                                                                                                                                                                                                                                                                                                                                                  NO CVM;AID: A0000000041010;AC: FC080210C83561CA;CVM: FAF36B;RRN,116497816819;                                                                                                                           000000000000000000000004";

	@Test
	public void capturedAnswerGivesItsReceipt() {
		TecsResponse response = new TecsResponse(CAPTURED);
		assertTrue(response.isOk());
		// The message type is taken from the answer's opening fields.
		assertEquals("0002", response.getMessageType());
		assertEquals("MASTERCARD", response.getBrand());
		// The amount read back, 11.5, is the 10.00 purchase plus the 1.50 tip, while getTipAmount
		// returns the tip alone.
		assertEquals(11.5, response.getAmount(), 0.001);
		assertEquals(1.5, response.getTipAmount(), 0.001);
		assertEquals("99/99", response.getExpiry());
		String receipt = response.getMerchantReceipt() + response.getCustomerReceipt();
		// The receipt prints the AID directly followed by the brand, with no space between them.
		assertTrue(receipt, receipt.contains("A0000000041010MASTERCARD"));
		// The application cryptogram from the answer's trailing text is printed under the label
		// Crypto.
		assertTrue(receipt, receipt.contains("Crypto: FC080210C83561CA"));
		// The total follows the currency code, padded with spaces, as 11.50.
		assertTrue(receipt, receipt.contains("EUR    11.50"));
	}
}
