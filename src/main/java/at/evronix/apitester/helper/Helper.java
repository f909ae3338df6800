package at.evronix.apitester.helper;

import java.io.ByteArrayOutputStream;

/**
 * Turns a captured ZVT serial frame (hex text) back into its APDU.
 */
public class Helper {

	private static final byte DLE = 0x10;

	public static byte[] hexStringToByteArray(String s) {
		return at.evronix.pos.ecr.zvt.Helper.hexStringToByteArray(s);
	}

	/**
	 * Removes the leading DLE STX, the trailing DLE ETX and CRC, and the doubling of each DLE in the
	 * data, as SerialTransportLayer does with a frame it receives.
	 */
	public static byte[] unescapeResponse(byte[] frame) throws Exception {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		boolean lastByteWasDLE = false;
		// Index 2 skips DLE STX; stopping at length - 4 skips DLE ETX and the two CRC bytes. A
		// frame of 6 bytes or fewer gives an empty result.
		for (int i = 2; i < frame.length - 4; i++) {
			byte b = frame[i];
			// A DLE in the data must be followed by a second DLE; anything else throws. A lone DLE
			// as the last data byte is dropped.
			if (lastByteWasDLE && b != DLE) {
				throw new Exception("Invalid Escaped APDU data, DLE was not escaped");
			}
			if (b == DLE && !lastByteWasDLE) {
				lastByteWasDLE = true;
			} else {
				result.write(b);
				lastByteWasDLE = false;
			}
		}
		return result.toByteArray();
	}
}
