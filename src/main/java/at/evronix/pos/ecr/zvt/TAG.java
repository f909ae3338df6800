package at.evronix.pos.ecr.zvt;

enum TAG
{
	/** For PRINT_TEXT */
	TEXT_LINES					(0x07), // 07 string ASCII

	/**
	 * An empty tag with no value bytes.
	 */
	RECEIPT_END					(0x09), // 09 empty, marks the end of a receipt-printing cmd
	PRINT_TEXTS					(0x25), // 25 false=single line / true=all lines

	// String id (always public constant strings inside spec)
	RECEIPT_TYPE   			    (0x1F07), // merchant,customer,full differentiates the receipt
	/**
	 * The 1F-prefixed values are two-byte tags; toString prints them as four hex digits, e.g.
	 * 1F10.
	 */
	CARDHOLDER_AUTHENTICATION	(0x1F10), // automatic,manual,biometric
	CARD_TECHNOLOGY			    (0x1F12), // contact,contactless,magnetic
	// Total
	REFERENCE					(0x1F24), // int 4byte unique number
	TRACE_NUMBER_LONG			(0x1F2B), // int

	// National Extensions
	APPLICATION					(0x60), // 60 constructed
	/**
	 * 0x43 and 0x44 are read as tags nested inside the constructed APPLICATION tag 0x60.
	 */
	APPLICATION_ID				(0x43), // c string ASCII
	APPLICATION_PREFFERED_NAME	(0x44), // c string ASCII

	// Amount national extensions
	PAYMENT_TYPE			 	(0x2F),	// 2F bcd n2
	TIP_AMOUNT					(0x1F36), // bcd n6rr /6n
	BONUS_POINTS_CONTAINER	    (0xE1),	// constructed
	BONUS_POINTS_TRANSACTION_TYPE     (0xC1), // binary
	NUMBER_OF_BONUS_POINTS		(0xC2), // bcd n10 (count of points the customer has earned by this transaction)
	NUMBER_OF_REMAINING_POINTS	(0xC3),	// bcd n10 (overall count of points the custom has collected so far)
	BONUS_POINTS_EQUIVALENT_AMOUNT	(0xC5), // bcd Reward amount received by converting the collected points
	CASHBACK_AMOUNT			    (0x1F25), // bcd n6rr /6n
	// Age Check
	AGE_CHECK                   (0x1F6B), // whether an age control should be done for this transaction
	// Answers to Age Check
	AGE_VERIFICATION_RESULT     (0x1F6C), // result of the age control

	// Currency
	CURRENCY					(0x1F21); // bcd decimal-byte



	/** The mapped Tag */
	protected final int TAG;

	TAG(int tag) {
		this.TAG = tag;
	}

	@Override
	public String toString() {
		// %02X pads to at least two digits, so 0x07 prints as 07 and 0x1F07 as 1F07.
		return String.format("%02X", TAG);
	}

}
