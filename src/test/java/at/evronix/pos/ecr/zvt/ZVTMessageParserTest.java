/*
 * Checks the ZVT response parser and the APDU builders without a terminal. A captured print text
 * block is parsed into receipt text. The same block, wrapped in serial framing, must unescape to
 * identical bytes and parse to identical text. Small hand-built APDUs check the result code, the
 * status-count extraction and the currency handling. ApplicationLayer holds the currency as static
 * state, so the test that changes it sets EUR again in a finally block.
 */
package at.evronix.pos.ecr.zvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.evronix.apitester.helper.Helper;
import org.junit.Test;

/**
 * Extra > ZVT Message Parser: a captured APDU, or a serial capture framed with DLE STX ... DLE ETX CRC,
 * turned into the receipt text.
 */
public class ZVTMessageParserTest {

	/** A print text block (06 D3) of the simulator's merchant receipt, as captured on the line. */
	private static final String CAPTURED = "06D3FF73020682026F1F07010125820267071520202020204578616D706C65205061796D656E74730716202020205465726D696E616C2053696D756C61746F7207172020207777772E7061796D656E74732E6578616D706C650717202020656372407061796D656E74732E6578616D706C65071B2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D071B31322E31322E3230323620202020202020202031333A35343A3137071B3030303030303020202020303030302020202020203030303030340714202020202020202048C44E444C455242454C4547071B2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D2D07125465726D696E616C3A204148303030313031071142656C65672320203A20483030303030340712433A2A2A2A2A2A2A2A2A2A2A2A2A33323339070A4B617274653A2053564B070E564F524155542E2053544F524E4F0718526573657276696572756E673A3935303334343432393537070120070553554D4D4507122020202020202020204555523A20302E3030070120071B5472616365233A2034343335333936353935303334343432393537070120071A204175746F726973696572756E6773636F64653A363434343037071120202020202020202028524320303031290715202020202047656E65686D6967742036343434303707122020202020202020203739313332313334330701200710202020202020202020204E4F2043564D07012007192041563A202B30342E303320284A616E203239203230323029071B54493A20452044543A20302F302F204F463A20302F302F2043473A070F2020202020202020202020312F302F070120070120070120070120090181";

	/**
	 * Joins the merchant and customer receipts, so an assertion finds a line whichever receipt the
	 * parser put it in.
	 */
	private static String parse(byte[] apdu) throws Exception {
		ZVTResponse response = new ZVTResponse();
		response.parse(apdu);
		return response.getMerchantReceipt() + response.getCustomerReceipt();
	}

	@Test
	public void capturedApduGivesItsReceipt() throws Exception {
		String receipt = parse(Helper.hexStringToByteArray(CAPTURED));
		assertTrue(receipt, receipt.contains("VORAUT. STORNO"));
		assertTrue(receipt, receipt.contains("Terminal: AH000101"));
	}

	@Test
	public void framedCaptureIsUnescapedFirst() throws Exception {
		// DLE STX, the APDU with each DLE (10) doubled, DLE ETX and the CRC
		StringBuilder framed = new StringBuilder("1002");
		// Steps through the hex two characters, one byte, at a time, so only a whole 10 byte is
		// doubled; in "0102" the characters "10" straddle two bytes and must stay as they are.
		for (int i = 0; i < CAPTURED.length(); i += 2) {
			String b = CAPTURED.substring(i, i + 2);
			framed.append(b.equals("10") ? "1010" : b);
		}
		// The trailing two bytes sit where the CRC goes; the next assertion expects
		// unescapeResponse to drop them with DLE STX and DLE ETX and to leave the bare APDU.
		framed.append("1003").append("ABCD");
		byte[] apdu = Helper.unescapeResponse(Helper.hexStringToByteArray(framed.toString()));
		// The single-type import of the apitester Helper shadows this package's Helper, so the
		// package one needs its full name here.
		assertEquals(CAPTURED, at.evronix.pos.ecr.zvt.Helper.byteArrayToHex(apdu));
		// Framed and unframed input must yield the same receipt text, so no frame byte may reach
		// the parser.
		assertEquals(parse(Helper.hexStringToByteArray(CAPTURED)), parse(apdu));
	}

	@Test
	public void resultCodeWithoutItsOwnTextIsAnError() throws Exception {
		// 06 1E abort, result code 0x69 (105)
		ZVTResponse response = new ZVTResponse();
		// Class 06, instruction 1E, length 01, then the single result-code byte 69;
		// getResponseCode gives it as two uppercase hex digits.
		response.parse(Helper.hexStringToByteArray("061E0169"));
		assertFalse(response.isOk());
		assertEquals("69", response.getResponseCode());
	}

	/**
	 * The extractor must step over field 22 by its LL length (F0 F8 gives 8) instead of reading
	 * PAN bytes as tags; only then does tag 02 yield its one-byte value 3.
	 */
	@Test
	public void maxStatusCountFollowsAnLlvarField() {
		// 22: PAN with LL length F0 F8 (8 bytes), then 02: max status count 3
		assertEquals(Integer.valueOf(3), new ZVTResponse().extractMaxStatusCount("060112" + "22F0F8" + "4761739001010119" + "0203").get());
	}

	@Test
	public void unknownCurrencyIsNotWrittenIntoApdus() {
		// The reversal APDU built for an unknown currency code must not contain the text "null".
		assertFalse(ApplicationLayer.getReversalAPDU("0001", "XYZ").contains("null"));
		try {
			ApplicationLayer.setCurrencyName("XYZ");
			// Setting an unknown currency name must still leave 0978, the ISO 4217 code of EUR, in
			// the registration APDU.
			assertTrue(ApplicationLayer.getRegistrationAPDU().contains("0978"));
		} finally {
			ApplicationLayer.setCurrencyName("EUR");
		}
	}
}
