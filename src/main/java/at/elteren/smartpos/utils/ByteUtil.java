package at.elteren.smartpos.utils;

public class ByteUtil {

	/**
	 * @return two lower-case hex digits per byte, without separators
	 */
	public static String bytes2HexStr_2(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xFF keeps negative bytes to two digits: -1 gives "ff".
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}
}
