/*
 * Names the two-byte command codes, a class byte then an instruction byte, that pass between the
 * cash register and the payment terminal. Each code renders as four uppercase hex digits.
 */
package at.evronix.pos.ecr.zvt;

enum ControlField {
	
	// Class 06: ECR --> PT
	REGISTRATION(0x06,0x00),
	AUTHORIZATION(0x06,0x01),
	LOGOFF(0x06,0x02),
	COMPLETION(0x06,0x0F),
	REVERSAL(0x06,0x30),
	PRINT_TEXTBLOCK(0x06,0xD3),
	ABORT(0x06,0xB0),
	ABORT_MESSAGE(0x06,0x1E),
	INTERMEDIATE_STATUS(0x04,0xFF),
	STATUS_INFORMATION(0x04,0x0F),
	STATUS_ENQUIRY(0x05,0x01),
	END_OF_DAY(0x06,0x50),
	TURNOVER_TOTALS(0x06,0x10),
	REFUND(0x06,0x31),
	DIAGNOSIS(0x06,0x70),
	REPEAT_RECEIPT(0x06,0x20),
	PRE_AUTHORISATION(0x06,0x22),
	BOOK_TOTAL(0x06,0x24),
	PRE_AUTHORISATION_REVERSAL(0x06,0x25),
	
	// Class 84: PT --> ECR
	NEGATIVE_COMPLETION(0x84,0xFF),
	/**
	 * Uses the same bytes as ABORT_MESSAGE, so both print "061E".
	 */
	ERROR_MESSAGE(0x06,0x1E),
	
	ACCOUNT_BALANCE_REQUEST(0x06,0x03),
	VENDING_STATUS(0x84,0x9C)
	
	;
	
		
	protected final int CLASS;
	protected final int INSTR;
	
	ControlField(int CLASS, int INSTR) {
		this.CLASS = CLASS;
		this.INSTR = INSTR;
	}
		
	/**
	 * Each byte is padded to two digits, so AUTHORIZATION gives "0601" and NEGATIVE_COMPLETION
	 * gives "84FF".
	 */
	public String toString() {
		StringBuilder ctrField = new StringBuilder();

		ctrField.append(String.format("%02X", CLASS));
		ctrField.append(String.format("%02X", INSTR));
		
		return ctrField.toString();
	}
	
}
