package at.evronix.helper;

/**
 * How the cardholder was verified; toString() gives the value of ZVT tag 1F10 as two hex digits.
 */
public enum CardholderAuthentication {
	NO_CARDHOLDER_AUTHENTICATION(0x00, "NO CVM"),
	SIGNATURE(0x01, "SIGNATURE"),
	ONLINE_PIN(0x02, "ONLINE PIN");

	private final int value;
	private final String text;

	CardholderAuthentication(int value, String text) {
		this.value = value;
		this.text = text;
	}

	/**
	 * @return the text of the verification method as receipts print it
	 */
	public String getCardHolderAuthenticationText() {
		return text;
	}

	@Override
	public String toString() {
		// Two upper-case hex digits, zero-padded, so SIGNATURE gives "01". The receipt text plays
		// no part in this value.
		return String.format("%02X", value);
	}
}
