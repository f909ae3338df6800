package at.elteren.smartpos.exception;

public class TransactionFieldException extends Exception {

    /**
     * Kept apart from the message so callers can tell which field failed without parsing text.
     */
    private String TransactionFieldName;


    /**
     * Thrown when a transaction field exceeds its maximum length
     *
     * @param transactionFieldName is the name of transactionField with wrong size
     * @param length               is the current field length
     * @param rightLength          is the maximum allowed field length
     */
    public TransactionFieldException(String transactionFieldName, int length, int rightLength) {
        // Message example: field "amount", length 14, limit 12 gives "Transaction field (amount)
        // length (14) is over the limit (12).".
        super("Transaction field (" + transactionFieldName + ") length (" + length + ") is over the limit (" + rightLength + ").");
        TransactionFieldName = transactionFieldName;
    }


    /**
     * Thrown when a mandatory transaction field is null or empty
     *
     * @param transactionFieldName is the name of the mandatory transactionField
     */
    public TransactionFieldException(String transactionFieldName) {
        super("Transaction field : " + transactionFieldName + " is mandatory, it cannot be null or empty.");
        TransactionFieldName = transactionFieldName;
    }


    /**
     * Returns the name as passed to either constructor, which may be null.
     */
    public String getTransactionFieldName() {
        return TransactionFieldName;
    }

}
