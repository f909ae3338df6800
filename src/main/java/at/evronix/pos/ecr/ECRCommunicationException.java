package at.evronix.pos.ecr;

/**
 * Exception that is thrown for communication errors that require a reversal.
 */
public class ECRCommunicationException extends Exception {
	/**
	 * Fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -3908820289705778093L;
	
	public ECRCommunicationException(Throwable cause) {
		super(cause);
	}

}
