package at.evronix.pos.ecr.tecs;

/**
 * The different TECS message types and their codes.
 * Note that CANCELLATION and CAPTURE share the same code.
 */
enum TecsMessageType {
	PURCHASE("0001"),
	PURCHASE_WITH_AUTHORIZATION("0005"),
	PURCHASE_WITH_TIP("0907"),
	GRATUITY("0009"),
	CREDIT_NOTE("0011"),
	CANCELLATION("0013"),
	CAPTURE("0013"),
	PRE_PAID("0015"),
	VOUCHER("0027"),
	CARD_TO_CARD("0029"),
	TERMINAL_STATUS("9043"),
	ABORT("0017"),
	STATUS_MESSAGE("5747"),
	TRANSACTION_RESPONSE("0002"),
	SYSTEM_MENU("7976"),
	CLOSE_BATCH("0034"),
	CONNECTION_STATUS("2667"),
	DIAGNOSIS("2668"),
	KILL_APPLICATION("4544"),
	RECONCILIATION("0033"),
	GET_TRANSACTION_DETAILS("0040");

	private String code;
	

	TecsMessageType(String c) {
		this.code = c;
	}

	/**
	 * Returns the first constant with this code, or null if none matches. "0013" therefore always
	 * maps to CANCELLATION, never CAPTURE.
	 */
	public static TecsMessageType get(String code) {
		// Iterate through all possible values and return the matching one.
		for (TecsMessageType type : TecsMessageType.values()) {
			if (type.getCode().equals(code)) {
				return type;
			}
		}
		return null;
	}
	
	public String getCode() {
		return code;
	}
						
}
