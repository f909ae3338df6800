package at.evronix.helper;

/**
 * String helpers for receipts, references and log output.
 */
public class StringHelper {

	/** Characters a reference may hold besides letters and digits. */
	private static final String REFERENCE_PATTERN = "[A-Za-z0-9\\-_+*#.()/%&!\"$\\\\=?:,;{\\[\\]}~<>|]{0,20}";

	/**
	 * Right-aligns s in a field of the given width; s is returned unchanged when it is already as
	 * long, or when the width is 0 or less.
	 */
	public static String padLeft(String s, int width) {
		if (width <= 0) {
			return s;
		}
		// The format pads on the left with spaces, so padLeft("7", 3) gives "  7". A null s is
		// formatted as "null" and padded like any other text.
		return String.format("%" + width + "s", s);
	}

	/**
	 * Puts s in the middle of the given width by spaces in front of it; a longer s is unchanged.
	 */
	public static String centerString(String s, int width) {
		if (s == null || s.length() >= width) {
			return s;
		}
		// The space in front is half the gap, rounded down. "ab" in width 7 gets 2 spaces, giving
		// "  ab", and nothing is added after it.
		return repeat(' ', (width - s.length()) / 2) + s;
	}

	/**
	 * Centers s and fills it with spaces on both sides to exactly the given width; a longer s is
	 * unchanged.
	 */
	public static String centerToWidth(String s, int width) {
		String centered = centerString(s, width);
		if (centered == null || centered.length() >= width) {
			return centered;
		}
		// Any space left over from the rounding goes after the text. "ab" in width 7 becomes "  ab
		// ".
		return centered + repeat(' ', width - centered.length());
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * @return true when the reference has at most 20 letters, digits and the special characters
	 *         -_+*#.()/%&!"$\=?:,;{[]}~<>| ; an empty (or no) reference passes
	 */
	public static boolean checkReference(String reference) {
		// matches tests the whole string, so one character outside the set fails the check. A 21st
		// character also fails.
		return reference == null || reference.matches(REFERENCE_PATTERN);
	}

	/**
	 * Replaces the characters from start (inclusive) to end (exclusive) with mask; end is clamped
	 * to the length of s.
	 */
	public static String maskString(String s, int start, int end, char mask) {
		if (s == null) {
			return null;
		}
		int to = Math.min(end, s.length());
		if (start >= to) {
			return s;
		}
		// start must lie between 0 and the length, or substring throws. maskString("123456", 2, 4,
		// '*') gives "12**56".
		return s.substring(0, start) + repeat(mask, to - start) + s.substring(to);
	}

	/**
	 * @return s cut to at most length characters
	 */
	public static String truncate(String s, int length) {
		if (s == null || s.length() <= length) {
			return s;
		}
		// A negative length throws StringIndexOutOfBoundsException for any non-null s.
		return s.substring(0, length);
	}

	/**
	 * @return a line of length times c
	 */
	public static String writeDivider(char c, int length) {
		return repeat(c, length);
	}

	private static String repeat(char c, int count) {
		StringBuilder sb = new StringBuilder();
		// A count of zero or less gives an empty string.
		for (int i = 0; i < count; i++) {
			sb.append(c);
		}
		return sb.toString();
	}
}
