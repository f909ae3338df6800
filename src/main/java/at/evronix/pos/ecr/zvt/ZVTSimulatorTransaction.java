/*
 * Holds the data of one simulated terminal transaction: type, test card, amounts, reference, date,
 * response code, currency, receipt number and an optional age-check result. Every constructor
 * delegates to the ten-argument one, which fills in the default currency, sets the receipt flag
 * from ConfigByte, draws a random trace number and, for a pre-authorisation, a reservation number.
 * getReceipts rebuilds the receipt and copy lists on each call, so getReceiptCopy returns copies
 * only after getReceipts has run and only when the ECR requests receipts.
 */
package at.evronix.pos.ecr.zvt;

import at.evronix.helper.ResponseCodes;
import at.evronix.helper.TestCards;
import at.evronix.pos.ecr.ReceiptHeader;
import at.evronix.pos.ecr.TransactionType;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

class ZVTSimulatorTransaction {
    /**
     * Boxed, but every constructor sets it through resetReceiptByInitialTx, so it is not null
     * after construction.
     */
    protected Boolean receiptByInitialTx = null;
    protected List<String> receipts = new LinkedList<>();
    protected List<String> receiptCopy = new LinkedList<>();

    private TransactionType transactionType;
    private TestCards card;
    private Double amount;
    private Double tipAmount;
    private String reference;
    private String tracenumber;
    /**
     * Stays empty except for a pre-authorisation, so getTracenumber normally returns the trace
     * number unchanged.
     */
    private String reservationNumber = "";
    private int tracenumberFormat;
    private Date transactionDate;
    private ResponseCodes rc;
    /**
     * Kept when the constructor receives a null or empty currency, as the two-argument constructor
     * always does.
     */
    private String currency = "0978";
    private int receiptNo;
    private TransactionType originalTransactionType;
    protected String ageCheckVar;

    private static final Logger log  = Logger.getLogger(ZVTSimulatorTransaction.class);

    /**
     * No type, card or reference, zero amounts, the current date, the default currency and receipt
     * number 0.
     */
    public ZVTSimulatorTransaction(int tracenumberFormat, ResponseCodes rc) {
        this(null, null, 0.0, 0.0, null, tracenumberFormat, new Date(), rc, null, 0);
    }

    public ZVTSimulatorTransaction(TransactionType transactionType, TestCards card, Double amount, String reference, int tracenumberFormat, ResponseCodes rc, int receiptNo) {
        this(transactionType, card, amount, 0.0, reference, tracenumberFormat, new Date(), rc, "0978", receiptNo);
    }

    public ZVTSimulatorTransaction(TransactionType transactionType, TestCards card, Double amount, Double tipAmount, String reference, int tracenumberFormat, ResponseCodes rc, int receiptNo) {
        this(transactionType, card, amount, tipAmount, reference, tracenumberFormat, new Date(), rc, "0978", receiptNo);
    }

    public ZVTSimulatorTransaction(TransactionType txType, TestCards randomTestCard, double amount, double tip, String reference, int traceNumberFormat, ResponseCodes responseCodes, int receiptNo, AgeVerificationAnswer ageResult) {
        this(txType, randomTestCard, amount, tip, reference, traceNumberFormat, new Date(), responseCodes, "0978", receiptNo);
        // Stores the answer's toString form; its description is only logged.
        this.ageCheckVar = ageResult.toString();
        log.debug("Set of ageChecker: " + ageResult.getDescription());
    }

    public ZVTSimulatorTransaction(TransactionType txType, TestCards randomTestCard, double amount, double tip, String reference, int traceNumberFormat, ResponseCodes responseCodes, int receiptNo, AgeVerificationAnswer ageResult, String currency) {
        this(txType, randomTestCard, amount, tip, reference, traceNumberFormat, new Date(), responseCodes, currency, receiptNo);
        this.ageCheckVar = ageResult.toString();
        log.debug("Set of ageChecker: " + ageResult.getDescription());
    }

    public ZVTSimulatorTransaction(TransactionType txType, TestCards randomTestCard, double amount, double tip, String reference, int traceNumberFormat, ResponseCodes responseCodes, int receiptNo, String currency) {
        this(txType, randomTestCard, amount, tip, reference, traceNumberFormat, new Date(), responseCodes, currency, receiptNo);
    }


    public ZVTSimulatorTransaction(TransactionType transactionType, TestCards card, Double amount, Double tipAmount, String reference, int tracenumberFormat, Date transactionDate, ResponseCodes rc, String currency, int receiptNo) {
        this.transactionType = transactionType;
        this.card = card;
        this.amount = amount;
        this.tipAmount = tipAmount;
        this.reference = reference;
        this.tracenumberFormat = tracenumberFormat;
        this.transactionDate = transactionDate;
        this.rc = rc;
        if ((currency != null) && !(currency.isEmpty())) {
            this.currency = currency;
            log.debug("Set currency: " + currency);
        }
        this.receiptNo = receiptNo;
        // Reads ConfigByte now, so a later configuration change affects this transaction only
        // after resetReceiptByInitialTx is called again.
        this.resetReceiptByInitialTx();

        // Must follow the rc assignment, since an abort-or-timeout code selects the fixed trace
        // number. A PREAUTH reservation number has 11 random digits plus the trailing 0, giving 12
        // characters.
        createNewTracenumber();

        // A PRE-AUTH always gets a reservation number ending with 0
        if (this.transactionType == TransactionType.PREAUTH)
            this.reservationNumber = createTraceNumber(11) + "0";
    }

    public TestCards getCard() {
        return card;
    }

    public void setCard(TestCards card) {
        this.card = card;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Double getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(Double tipAmount) {
        this.tipAmount = tipAmount;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getTracenumber() {
        // Example: format 1 on a PREAUTH yields 8 random digits followed by the 12-character
        // reservation number, 20 characters in all.
        return tracenumber + this.reservationNumber;
    }

    /**
     * Format 0 gives an empty trace number, 1 gives 8 random digits, and any other value gives 6;
     * calling this again replaces the number but not the reservation number.
     */
    public void createNewTracenumber() {
        // if ResponseCode is an abort or a timeout, tracenumber is always 10000000
        if (this.rc != null && this.rc == ResponseCodes.ABORTKEY_OR_TIMEOUT)
            this.tracenumber = "10000000";
        else
            this.tracenumber = createTraceNumber(tracenumberFormat != 0 ? tracenumberFormat == 1 ? 8 : 6 : 0);
    }

    public String getReservationNumber() {
        return this.reservationNumber;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public ResponseCodes getRc() {
        return rc;
    }

    public void setRc(ResponseCodes rc) {
        this.rc = rc;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {

        // A numeric code is stored as given; any other code is upper-cased and kept only if it is
        // a key of ApplicationLayer.currencyLookupDictionary, otherwise the current currency stays
        // and an error is logged.
        if (ZVTClient.isNumeric(currency)) {
            this.currency = currency;
            return;
        }

        currency = currency.toUpperCase();
        if (ApplicationLayer.currencyLookupDictionary.keySet().contains(currency)) {
            this.currency = currency;
        } else {
            log.error("Currency is not supported. Received: " + currency);
        }
    }

    public int getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(int receiptNo) {
        this.receiptNo = receiptNo;
    }

    /**
     * pattern.length() times Math.random() lies in [0, 10) and truncates to an index 0 to 9, so
     * every position is an independent uniform digit and leading zeros are possible; zero digits
     * give an empty string.
     */
    private String createTraceNumber(int digits) {
        String pattern = "0123456789";

        StringBuilder sb = new StringBuilder(digits);
        for (int i = 0; i < digits; i++)
            sb.append(pattern.charAt((int) (pattern.length() * Math.random())));

        return sb.toString();
    }

    public TransactionType getOriginalTransactionType() {
        return originalTransactionType;
    }

    public void setOriginalTransactionType(TransactionType originalTransactionType) {
        this.originalTransactionType = originalTransactionType;
    }

    public void setReceiptByInitialTx(boolean receiptByInitialTx) {
        this.receiptByInitialTx = receiptByInitialTx;
    }

    /**
     * Follows ConfigByte.isEcrRequestsReceipt as it is at the moment of the call.
     */
    public void resetReceiptByInitialTx() {
        if (ConfigByte.isEcrRequestsReceipt())
            this.receiptByInitialTx = true;
        else
            this.receiptByInitialTx = false;
    }

    /**
     * For the payment types, when payment receipts are enabled, adds the sales receipt and then
     * the customer receipt, each followed by one entry in the copy list, so both lists keep the
     * same order.
     */
    public List<String> getReceipts() {
        receipts = new LinkedList<>();
        receiptCopy = new LinkedList<>();

        // receipts print depending on parameters
        if (transactionType != null && ConfigByte.isEcrRequestsReceipt() && receiptByInitialTx) {
            switch (transactionType) {
                case PURCHASE:
                case PURCHASE_WITH_TIP:
                case CANCEL:
                case REFUND:
                case PREAUTH:
                case PREAUTH_CANCEL:
                case CAPTURE:
                    if (ConfigByte.isEcrPrintsPaymentReceipt()) {
                        receipts.add(ReceiptGenerator.getTransactionReceipt(ReceiptHeader.SALES, this));
                        receiptCopy.add(ReceiptGenerator.getReceiptCopy());
                        receipts.add(ReceiptGenerator.getTransactionReceipt(ReceiptHeader.CUSTOMER, this));
                        receiptCopy.add(ReceiptGenerator.getReceiptCopy());
                    }
                    break;
                default:
                    break;
            }
        }

        return receipts;
    }

    /**
     * A fresh empty list is returned when the ECR does not request receipts, so adding to it then
     * has no effect on the stored copies.
     */
    public List<String> getReceiptCopy() {
        if (ConfigByte.isEcrRequestsReceipt())
            return receiptCopy;
        else
            return new LinkedList<>();
    }
}
