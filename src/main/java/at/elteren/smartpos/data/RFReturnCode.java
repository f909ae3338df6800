package at.elteren.smartpos.data;

/**
 * Return codes of the RF (contactless card) calls. SUCCESS is the status byte 0x00 the device sends;
 * the others stand for failures on the host side and take values no status byte in
 * Command.RETURN_CODES takes.
 */
public enum RFReturnCode {
	SUCCESS((byte) 0x00),
	CONNECTION_FAILED((byte) 0xF1),
	DISCONNECTED((byte) 0xF2),
	TIMEOUT((byte) 0xF3),
	INTERNAL_ERROR((byte) 0xF4);

	public final byte value;

	RFReturnCode(byte value) {
		this.value = value;
	}

	/**
	 * @return the code whose value is the given status byte, INTERNAL_ERROR for any other byte
	 */
	public static RFReturnCode getEnum(byte value) {
		for (RFReturnCode code : values()) {
			if (code.value == value) {
				return code;
			}
		}
		return INTERNAL_ERROR;
	}
}
