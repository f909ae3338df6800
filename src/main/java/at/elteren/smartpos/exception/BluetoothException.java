/*
 * Checked exception that carries only a message string.
 */
package at.elteren.smartpos.exception;

public class BluetoothException extends Exception {

	public BluetoothException(String message) {
		// No cause is attached, so only the message describes the failure.
		super(message);
	}
}
