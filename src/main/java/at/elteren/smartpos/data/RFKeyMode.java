package at.elteren.smartpos.data;

/**
 * Which key of an M1 card sector authenticates (the first parameter of an AUTHENTICATE_M1 request).
 */
public enum RFKeyMode {
	/**
	 * The value is the byte sent as that parameter.
	 */
	KEY_A((byte) 0x60),
	KEY_B((byte) 0x61);

	public final byte value;

	RFKeyMode(byte value) {
		this.value = value;
	}
}
