/*
 * Models a simulated administrative transaction whose amount is the net of an optional list of
 * other simulated transactions, with refunds counted negative. Its receipts are produced only for
 * diagnosis, close-batch and batch-totals types, and only when the configuration asks for
 * administrative receipts.
 */
package at.evronix.pos.ecr.zvt;

import at.evronix.helper.ResponseCodes;
import at.evronix.pos.ecr.TransactionType;

import java.util.LinkedList;
import java.util.List;

class ZVTSimulatorAdministrativeTransaction extends ZVTSimulatorTransaction {
    /**
     * May be null; it is also passed to the administrative receipt generator.
     */
    private List<ZVTSimulatorTransaction> turnOver;

    public ZVTSimulatorAdministrativeTransaction(TransactionType transactionType, int traceNumberFormat, ResponseCodes rc, int receiptNo) {
        this(transactionType, traceNumberFormat, rc, receiptNo, null);
    }

    public ZVTSimulatorAdministrativeTransaction(TransactionType transactionType, int traceNumberFormat, ResponseCodes rc, int receiptNo, List<ZVTSimulatorTransaction> turnOver) {
        super(transactionType, null, null, null, traceNumberFormat, rc, receiptNo);

        this.turnOver = turnOver;
        // When null the amount stays null, since the super call passes no amount. Example: a
        // purchase of 10.0 and a refund of 3.0 give 7.0; an empty list gives 0.0.
        if (turnOver != null) {
            double sum = 0;
            for (ZVTSimulatorTransaction tx : turnOver) {
                Double amount = tx.getAmount();
                if (tx.getTransactionType() == TransactionType.REFUND)
                    amount *= -1.0;

                sum += amount;
            }
            setAmount(sum);
        }
    }

    @Override
    public List<String> getReceipts() {
        // Both lists are replaced on every call, so a list returned earlier does not see later
        // receipts.
        receipts = new LinkedList<>();
        receiptCopy = new LinkedList<>();

        if (getTransactionType() != null && ConfigByte.isEcrRequestsReceipt() && receiptByInitialTx) {
            switch (getTransactionType()) {
                case DIAGNOSIS:
                case CLOSE_BATCH:
                case BATCH_TOTALS:
                    if (ConfigByte.isEcrPrintsAdministrativeReceipt()) {
                        receipts.add(ReceiptGenerator.getAdministrativeReceipt(this, turnOver));
                        // getReceiptCopy returns the field here because the guard above already
                        // requires ConfigByte.isEcrRequestsReceipt.
                        getReceiptCopy().add(ReceiptGenerator.getReceiptCopy());
                    }
                    break;
                default:
                    break;
            }
        }

        return receipts;
    }
}
