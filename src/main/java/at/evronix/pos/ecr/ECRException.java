/*
 * Checked exception for failed ECR operations. It can carry a message, a cause, both or neither,
 * and it is declared throughout ECRBase.
 */
package at.evronix.pos.ecr;

/**
 * A generic ECR exception.
 * 
 */
public class ECRException extends Exception {

	private static final long serialVersionUID = -7829395854333530093L;

	public ECRException() {
		super();
	}

	public ECRException(String message) {
		super(message);
	}

	public ECRException(Throwable cause) {
		super(cause);
	}

	public ECRException(String message, Throwable cause) {
		super(message, cause);
	}

}
