package at.elteren.smartpos.data;

/**
 * How a postman reaches the payment terminal.
 */
public enum ConnectionType {
	/**
	 * getType of a postman returns one of these.
	 */
	TCP,
	BLUETOOTH
}
