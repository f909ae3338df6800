package at.evronix.pos.ecr;

/**
 * Which copy of a receipt is generated: the merchant's (SALES) or the cardholder's (CUSTOMER).
 */
public enum ReceiptHeader {
	/**
	 * SALES selects the merchant receipt in Response's ZVT branches.
	 */
	SALES,
	CUSTOMER
}
