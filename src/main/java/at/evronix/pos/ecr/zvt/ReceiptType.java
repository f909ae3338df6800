package at.evronix.pos.ecr.zvt;

/**
 * Receipt type of ZVT tag 1F07; getType() gives its value as two hex digits.
 */
public enum ReceiptType {
	/**
	 * Each value is a two-digit hex string taken as it stands by getType.
	 */
	MERCHANT("01"),
	CUSTOMER("02"),
	ADMINISTRATIVE("03");

	private final String type;

	ReceiptType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
