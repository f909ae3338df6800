package at.evronix.pos.ecr.zvt;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between bytes, hex strings, BCD amounts and receipt text used by the ZVT protocol.
 */
public class Helper {

	/**
	 * Charset.forName throws when the runtime has no IBM437 charset, and that failure happens
	 * while the class is being loaded.
	 */
	private static final Charset CP437 = Charset.forName("IBM437");

	/**
	 * @return two upper-case hex digits per byte, without separators
	 */
	public static String byteArrayToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking to an int keeps negative bytes from being sign-extended. For example, byte
			// -1 formats as FF and byte 10 as 0A.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Converts each pair of hex digits into one byte; with an odd length the last digit is ignored.
	 */
	public static byte[] hexStringToByteArray(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int index = i * 2;
			// Integer.parseInt throws NumberFormatException when a pair is not valid hex.
			int v = Integer.parseInt(s.substring(index, index + 2), 16);
			b[i] = (byte) (v & 0xff);
		}
		return b;
	}

	public static int getUnsignedByte(byte b) {
		return b & 0xFF;
	}

	public static byte[] byteListToByteArray(List<Byte> list) {
		byte[] bytes = new byte[list.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = list.get(i);
		}
		return bytes;
	}

	/**
	 * @return the amount in cents as 12 BCD digits (6 bytes), e.g. 12.34 gives "000000001234"
	 */
	public static String getBCDAmount(double amount) {
		// The amount is rounded to whole cents. For example, 0.1 gives 000000000010. A negative
		// amount keeps its minus sign within the 12 characters.
		return String.format("%012d", Math.round(amount * 100));
	}

	/**
	 * Unboxing a null amount throws NullPointerException.
	 */
	public static String doubleToBCDAmount(Double amount) {
		return getBCDAmount(amount);
	}

	/**
	 * @return the BCD digits read as cents, e.g. "000000001234" gives 12.34
	 */
	public static double BCDAmountToDouble(String bcd) {
		// The trim lets surrounding spaces through. Any other non-digit throws
		// NumberFormatException.
		return Long.parseLong(bcd.trim()) / 100.0;
	}

	/**
	 * @return the BER length of a TLV value given as hex: one byte below 0x80, else 81xx or 82xxxx
	 */
	public static String calcTLVLength(String hex) {
		int length = hex.length() / 2;
		if (length < 0x80) {
			return String.format("%02X", length);
		} else if (length <= 0xFF) {
			// For example, 200 bytes give 81C8 and 300 bytes give 82012C.
			return String.format("81%02X", length);
		}
		return String.format("82%04X", length);
	}

	/**
	 * @return the APDU length byte of the data given as hex, or FF followed by the length low byte
	 *         first when it does not fit in one byte
	 */
	public static String calcAPDULength(String hex) {
		int length = hex.length() / 2;
		// Exactly 255 bytes already takes the three-byte form. For example, 300 bytes (0x012C)
		// give FF2C01.
		if (length < 0xFF) {
			return String.format("%02X", length);
		}
		return String.format("FF%02X%02X", length & 0xFF, length >> 8);
	}

	/**
	 * @return the LL length of the data given as hex, each decimal digit as F0-F9, e.g. 12 bytes give
	 *         "F1F2"
	 */
	public static String calcLLVARLength(String hex) {
		// Only two digits are taken, so this covers 0 to 99 bytes. For example, 5 bytes give F0F5.
		String digits = String.format("%02d", hex.length() / 2);
		return "F" + digits.charAt(0) + "F" + digits.charAt(1);
	}

	public static String getOneByteHex(int value) {
		return String.format("%02X", value & 0xFF);
	}

	/**
	 * @return the characters whose codes the hex digit pairs give
	 */
	public static String hexToASCII(String hex) {
		// ISO-8859-1 maps every byte value 0 to 255 to the character with the same code, so no
		// byte is lost.
		return new String(hexStringToByteArray(hex), StandardCharsets.ISO_8859_1);
	}

	public static String byteArrayToCP437(byte[] bytes) {
		return new String(bytes, CP437);
	}

	/**
	 * @return the bytes of s in code page 437 or else ISO-8859-1
	 */
	public static byte[] decodeString(String s, boolean cp437) {
		return s.getBytes(charset(cp437));
	}

	public static List<byte[]> decodeReceipt(List<String> receipt, boolean cp437) {
		List<byte[]> lines = new ArrayList<>();
		for (String line : receipt) {
			lines.add(decodeString(line, cp437));
		}
		return lines;
	}

	/**
	 * @return the receipt lines as text, each ended by a line break
	 */
	public static String encodeReceipt(List<byte[]> receipt, boolean cp437) {
		StringBuilder sb = new StringBuilder();
		for (byte[] line : receipt) {
			sb.append(new String(line, charset(cp437))).append('\n');
		}
		return sb.toString();
	}

	public static String encodeReceipt(List<byte[]> receipt) {
		return encodeReceipt(receipt, false);
	}

	private static Charset charset(boolean cp437) {
		return cp437 ? CP437 : StandardCharsets.ISO_8859_1;
	}
}
