/*
 * Models one payment transaction as a terminal simulator sees it. A transaction can be built from
 * an id and message type, copied from another transaction, or parsed from a fixed-width request
 * string. The parsing constructor moves a position cursor through consecutive fixed-width fields
 * that follow a four-digit length prefix. It stores the fields it uses and only logs the ones it
 * ignores. Most other state is plain properties that callers fill in when they build a response,
 * and getReceiptFooter derives a footer from the processed flag, the AC/CVM data and the message
 * type.
 */
package at.evronix.pos.ecr.tecs;

import at.evronix.pos.ecr.zvt.Helper;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Repräsentiert eine Transaktion, die (an einen Simulator) gesendet wurde bzw. soeben angekommen ist.
 */
class TecsSimulatorTransaction {

    /**
     * Static, so every instance shares it; only the parsing constructor assigns it.
     */
    private static ILogger log;

    private String language = "";
    private TecsTxOriginIdentifier transactionOriginIdentifier;
    /**
     * Each instance owns its own formatter. It parses the request timestamp and renders it again
     * in getFormattedTransactionDateTime, so both directions use the same 14-digit pattern.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    private String transactionId = "";
    private String originalTransactionId = "";
    private TecsMessageType messageType;
    private Date transactionDateTime;
    private String authorizationNumber = "";
    private String transactionSourceId = "";
    /**
     * Holds currency units, not cents, because the parser divides the wire value by 100. tipAmount
     * likewise stays 0.0 until a TIP entry is parsed or set.
     */
    private Double amount = 0.0;
    private Double tipAmount = 0.0;
    private String currency = "";
    private String tid = "";
    private String receiptNo = "";
    private String transactionOriginIndicator = "";
    private String password = "";
    private String stan = "000000";
    private String operatorId = "";

    private String txType = "";
    private String authCode = "";
    private String originalStan = "000000";
    private String cardNumber = "";
    private String cardIssuer = "";
    private String vu = "";
    private String serialNo = "";
    private String ecrData = ";";
    private String cardHolderAuthentication;
    private String aid = "";
    private String ac = "";
    private String cvm = "";
    private String rrn = "";
    private boolean ctls = false;

    private String receiptHeader = "";
    private String receiptFooter = "";

    private String bonusPoints = "";

    /**
     * getReceiptFooter checks this flag first, and when it is true the footer shrinks to the RRN
     * entry alone.
     */
    private  boolean isProcessed = false;

    private String extras = "";
    private String cardBrand;

    public String getCardBrand() {
        return cardBrand;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public String getBonusPoints() {
        return bonusPoints;
    }

    public void setBonusPoints(String bonusPoints) {
        this.bonusPoints = bonusPoints;
    }

    public String getReceiptHeader() {
        return receiptHeader;
    }

    public void setReceiptHeader(String receiptHeader) {
        this.receiptHeader = receiptHeader;
    }

    private ResponseCodes rc;

    public ResponseCodes getRc() {
        return rc;
    }

    public void setRc(ResponseCodes rc) {
        this.rc = rc;
    }

    /**
     * Stamps the transaction with the current time; every other field keeps its declared default.
     */
    public TecsSimulatorTransaction(String transactionId, TecsMessageType messageType) {
        this.transactionId = transactionId;
        this.messageType = messageType;
        this.transactionDateTime = new Date();
    }

    /**
     * Copy-Constructor
     */
    public TecsSimulatorTransaction(TecsSimulatorTransaction tx) {
        // Copies field by field through the getters. receiptHeader, receiptFooter, bonusPoints and
        // rc are not copied and keep their defaults. The Date reference is shared with the source
        // rather than duplicated.
        this.language = tx.getLanguage();
        this.transactionOriginIdentifier = tx.getTransactionOriginIdentifier();
        this.transactionId = tx.getTransactionId();
        this.originalTransactionId = tx.getOriginalTransactionId();
        this.messageType = tx.getMessageType();
        this.transactionDateTime = tx.getTransactionDateTime();
        this.authorizationNumber = tx.getAuthorizationNumber();
        this.transactionSourceId = tx.getTransactionSourceId();
        this.amount = tx.getAmount();
        this.tipAmount = tx.getTipAmount();
        this.currency = tx.getCurrency();
        this.tid = tx.getTid();
        this.receiptNo = tx.getReceiptNo();
        this.transactionOriginIndicator = tx.getTransactionOriginIndicator();
        this.password = tx.getPassword();
        this.stan = tx.getStan();
        this.txType = tx.getTxType();
        this.authCode = tx.getAuthCode();
        this.originalStan = tx.getOriginalStan();
        this.isProcessed = tx.isProcessed();
        this.cardNumber = tx.getCardNumber();
        this.cardIssuer = tx.getCardIssuer();
        this.cardBrand = tx.getCardBrand();
        this.vu = tx.getVu();
        this.serialNo = tx.getSerialNo();
        this.ecrData = tx.getEcrData();
        this.cardHolderAuthentication = tx.getCardHolderAuthentication();
        this.aid = tx.getAid();
        this.ac = tx.getAc();
        this.cvm = tx.getCvm();
        this.rrn = tx.getRrn();
        this.ctls = tx.isCtls();
        this.operatorId = tx.getOperatorId();
        this.extras = tx.getExtras();
    }

    /**
     * Parses a request as received on the TECS interface.
     *
     * @param message: Binary netto transaction data as received on the TECS interface;
     *                 length must be exactly 508 bytes
     */
    public TecsSimulatorTransaction(String message) {
        log = LogManager.getLogger();
        log.debug("Parsing TecsClient request");

        int msgLength = -1, expectedLength = -1;

        try {
            // The first four characters are the declared length. A non-numeric prefix becomes an
            // IllegalArgumentException, but a string shorter than four characters throws
            // StringIndexOutOfBoundsException, which is not caught here.
            msgLength = Integer.parseInt(message.substring(0, 4));
            expectedLength = message.length();

            if (message.substring(message.length() - 1, message.length()).equals('\000')) expectedLength++;

        } catch (NumberFormatException e) {
            log.warn("Error during parsing length field for request: " + message);
            throw new IllegalArgumentException("Error during parsing length field for request: " + message);
        }

        // A length mismatch only logs a warning and parsing goes on. The 508 check runs only when
        // declared and actual lengths agree: prefix "0508" on a 508-character string passes, while
        // prefix "0500" on a 500-character string throws.
        if (msgLength != expectedLength) {
            log.warn("Message length field is wrong! - expected legth: " + expectedLength + " message length: " + msgLength);
        } else if (msgLength != 508) {
            log.warn("According to the specification message length has to be 508!");
            throw new IllegalArgumentException("According to the specification message length has to be 508!");
        }

        // Each field is read as substring(pos, pos + width), then pos advances by that width. From
        // here the widths sum to 504, so together with the prefix they end exactly at 508. A
        // shorter string makes substring throw StringIndexOutOfBoundsException.
        int pos = 4;
        // Length has been checked before ==> start parsing the message

        // TDM00 - TID 0 - 20 20
        this.transactionId = message.substring(pos, pos + 20);
        pos += 20;

        // TDM00 - Message Type 20 - 4 4
        String msgType = message.substring(pos, pos + 4);
        this.messageType = TecsMessageType.get(msgType);
        pos += 4;

        // TDM00 - Date and Time of transaction request 24 - 14 14
        // Format: yyyyMMddHHmmss
        try {
            String txDate = message.substring(pos, pos + 14);
            // If parsing fails, only an info line is logged and transactionDateTime stays null,
            // because this constructor sets no fallback.
            this.transactionDateTime = sdf.parse(txDate);
        } catch (ParseException e) {
            log.info("Try formatting transaction date: " + e.getMessage());
        }
        // Advances by 14 even after a failed parse, which keeps every later offset aligned.
        pos += 14;

        // TDM00 - ID of Request Sender 38 - 2 2
        this.transactionSourceId = message.substring(pos, pos + 2);
        pos += 2;

        // How this 40-character slot is read depends on the message type: a cancellation must
        // carry TXID plus the original id, and a purchase or credit note may carry a stored-card
        // reference.
        String tmp = message.substring(pos, pos + 40);
        if (this.messageType == TecsMessageType.CANCELLATION) {
            // For example, "TXID12345" padded with spaces to 40 yields originalTransactionId
            // "12345"; any other prefix rejects the whole request.
            if (!tmp.substring(0, 4).equals("TXID")) {
                throw new IllegalArgumentException("For cancel original transaction id is required in this format -> TXID{origninalTxID} 40AN!");
            } else {
                this.originalTransactionId = tmp.substring(4).trim();
            }
        } else if (this.messageType == TecsMessageType.PURCHASE || this.messageType == TecsMessageType.CREDIT_NOTE) {
            // The whole trimmed field, REF prefix included, becomes the card number; content with
            // any other prefix is left unused.
            if (tmp.substring(0, 3).equals("REF")) {
                // Use REF** card number directly - no parsing required
                this.cardNumber = tmp.trim();
            }
        }
        // Cardnumber, card data format 'REF**'
        // Transaction for saved card data

        if (!tmp.trim().isEmpty()) {
            log.info("Cardnumber is not processed!");
        }
        pos += 40;

        // Card date of birth CVC 80 - 4 4
        // WARNING: Should not be sent because of PCI guidelines (content must be empty)
        tmp = message.substring(pos, pos + 4);
        if (!tmp.trim().isEmpty()) {
            log.info("CVC is not processed!");
        }
        pos += 4;

        // TDM00 - Transaction amount 84 - 11 11
        this.amount = Double.parseDouble(message.substring(pos, pos + 11)) / 100.0;
        // The 11 characters are read as cents: "00000012345" gives 12345 / 100.0 = 123.45. A
        // non-numeric value throws NumberFormatException out of the constructor.
        pos += 11;

        // TDM00 - Transaction currency 95 - 3 3
        this.currency = message.substring(pos, pos + 3);
        pos += 3;

        // TDM00 - Terminal ID 98 - 8 8
        this.tid = message.substring(pos, pos + 8);
        pos += 8;

        // ECR system number 106 - 20 20
        this.receiptNo = message.substring(pos, pos + 20);
        pos += 20;

        // Payment reason 126 - 39 39
        tmp = message.substring(pos, pos + 39);

        if (!tmp.trim().isEmpty()) {
            // Payment reason has not been treated..
            log.info("payment reason is not processed!");
        }
        pos += 39;

        // Transaction place 165 - 13 13
        tmp = message.substring(pos, pos + 13);

        if (!tmp.trim().isEmpty()) {
            // Transaction place has not been treated..
            log.info("transaction place is not processed!");
        }
        pos += 13;

        // TDM00 - Authorisation number 178 - 9 9
        this.authorizationNumber = message.substring(pos, pos + 9);
        pos += 9;

        // TDM00 - ID for transaction origin 187 - 1 1 empty or 0 not necessary / recommended
        this.transactionOriginIndicator = message.substring(pos, pos + 1);
        pos += 1;

        // Password of payment terminal 188 - 8 8 Without specific value
        this.password = message.substring(pos, pos + 8);
        pos += 8;

        // Additional ECR data 196 - 250 250
        tmp = message.substring(pos, pos + 250);

        // The ECR data is a ';'-separated list. For each entry starting with TIP in any letter
        // case (such as "tip=..."), the text after '=' goes to Helper.BCDAmountToDouble, and a
        // later TIP entry overwrites an earlier one.
        if (!tmp.trim().isEmpty()) {
            // Only the TIP entry of the ';'-separated ECR data is evaluated
            String[] ecrDataArray = tmp.split(";");
            for (String element : ecrDataArray) {
                if (element.toUpperCase().startsWith("TIP")) {
                    try {
                        // An entry without '=' makes split("=")[1] throw. That error and any
                        // conversion error are only logged, leaving tipAmount unchanged.
                        setTipAmount(Helper.BCDAmountToDouble(element.split("=")[1]));
                    } catch (Exception e) {
                        log.debug("Can't parse TIP " + e);
                    }
                }
            }

            if (tmp.startsWith("TIP")) {
            }
        }
        pos += 250;

        // Terminal language 455 - 2 2
        this.language = message.substring(pos, pos + 2);
        pos += 2;

        // Pos terminal currency 457 - 3 3 Behaviour 1. value created after transaction currency
        tmp = message.substring(pos, pos + 3);

        // The value is compared with the transaction currency read at offset 95; a difference is
        // only logged and nothing is rejected.
        if (!tmp.equals(currency)) {
            // Only value EUR will be treated
            log.info("Only EUR can be processed!");
        }
        pos += 3;

        // optional receipt layout 460 - 2 2
        tmp = message.substring(pos, pos + 2);
        if (!tmp.trim().isEmpty()) {
            // optional receipt layout will be not be treated..
            log.info("receipt layout is not processed!");
        }
        pos += 2;

        // TDM00 - Identification of transaction origin 462 - 1 1
        tmp = message.substring(pos, pos + 1);
        // An unknown or absent code (PaymentService sends "0") counts as face-to-face, the ECR's
        // default.
        TecsTxOriginIdentifier origin = TecsTxOriginIdentifier.get(tmp);
        // For example, "4" maps to CAPTURE and "1" maps to FACE2FACE.
        this.transactionOriginIdentifier = origin != null ? origin : TecsTxOriginIdentifier.FACE2FACE;

        // A capture origin replaces the message type read from the header. The earlier TXID/REF
        // handling still followed the header type, but later callers see CAPTURE.
        if (this.transactionOriginIdentifier == TecsTxOriginIdentifier.CAPTURE) {
            this.setMessageType(TecsMessageType.CAPTURE);
        }
        pos += 1;

        // TDM00 Personal identification. If the value is empty then it will not be treated for any further
        tmp = message.substring(pos, pos + 50);
        // This is the last field and ends exactly at offset 508, so pos is not advanced
        // afterwards.
        if (!tmp.trim().isEmpty()) {
            // personal identification will not be treated..
            log.info("personal id is not processed!");
        }
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public TecsTxOriginIdentifier getTransactionOriginIdentifier() {
        return transactionOriginIdentifier;
    }

    public void setTransactionOriginIdentifier(TecsTxOriginIdentifier transactionOriginIdentifier) {
        this.transactionOriginIdentifier = transactionOriginIdentifier;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getOriginalTransactionId() {
        return originalTransactionId;
    }

    public void setOriginalTransactionId(String originalTransactionId) {
        this.originalTransactionId = originalTransactionId;
    }

    public TecsMessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(TecsMessageType messageType) {
        this.messageType = messageType;
    }

    public Date getTransactionDateTime() {
        return transactionDateTime;
    }

    public void setTransactionDateTime(Date transactionDateTime) {
        this.transactionDateTime = transactionDateTime;
    }

    /**
     * Uses the same 14-digit pattern as the parser, so a parsed timestamp renders back to its wire
     * form.
     */
    public String getFormattedTransactionDateTime() {
        return sdf.format(transactionDateTime);
    }

    public String getAuthorizationNumber() {
        return authorizationNumber;
    }

    public void setAuthorizationNumber(String authorizationNumber) {
        this.authorizationNumber = authorizationNumber;
    }

    public String getTransactionSourceId() {
        return transactionSourceId;
    }

    public void setTransactionSourceId(String transactionSourceId) {
        this.transactionSourceId = transactionSourceId;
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

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getTransactionOriginIndicator() {
        return transactionOriginIndicator;
    }

    public void setTransactionOriginIndicator(String transactionOriginIndicator) {
        this.transactionOriginIndicator = transactionOriginIndicator;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getStan() {
        return stan;
    }

    public void setStan(String stan) {
        this.stan = stan;
    }

    public String getTxType() {
        return txType;
    }

    public void setTxType(String txType) {
        this.txType = txType;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getOriginalStan() {
        return originalStan;
    }

    public void setOriginalStan(String originalStan) {
        this.originalStan = originalStan;
    }

    public boolean isProcessed() {
        return isProcessed;
    }

    public void setProcessed(boolean processed) {
        isProcessed = processed;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardIssuer() {
        return cardIssuer;
    }

    public void setCardIssuer(String cardIssuer) {
        this.cardIssuer = cardIssuer;
    }

    public String getVu() {
        return vu;
    }

    public void setVu(String vu) {
        this.vu = vu;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * Defaults to ";" rather than empty. The parsing constructor never fills it; it only extracts
     * the tip from the raw field.
     */
    public String getEcrData() {
        return ecrData;
    }

    public void setEcrData(String ecrData) {
        this.ecrData = ecrData;
    }

    /**
     * Null until set. getReceiptFooter concatenates it directly into the AC/CVM footer, where null
     * becomes the text "null".
     */
    public String getCardHolderAuthentication() {
        return cardHolderAuthentication;
    }

    public void setCardHolderAuthentication(String cardHolderAuthentication) {
        this.cardHolderAuthentication = cardHolderAuthentication;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getAc() {
        return ac;
    }

    public void setAc(String ac) {
        this.ac = ac;
    }

    public String getCvm() {
        return cvm;
    }

    public void setCvm(String cvm) {
        this.cvm = cvm;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public boolean isCtls() {
        return ctls;
    }

    public void setCtls(boolean ctls) {
        this.ctls = ctls;
    }

    public String getReceiptFooter() {

        // The branches are checked in order: the processed flag comes first, then the AC/CVM block
        // when both are non-empty, then the stored footer for diagnosis; anything else yields an
        // empty string.
        String footer = "";

        if (isProcessed()) {
            // For example, a processed transaction with rrn "123" yields "RRN,123;".
            footer = "RRN," + getRrn() + ";";
        } else if (!getAc().isEmpty() && !getCvm().isEmpty()) {
            // With cardholder text "S", aid "X", ac "A", cvm "C", rrn "R" and contactless set, the
            // result is "S;AID: X;AC: A;CVM: C;RRN,R;CTLS;".
            footer = getCardHolderAuthentication() + ";AID: " + getAid() + ";AC: " + getAc() + ";CVM: " + getCvm()
                    + ";RRN," + getRrn() + ";" + (isCtls() ? "CTLS;" : "");
        } else if (this.messageType == TecsMessageType.DIAGNOSIS) {
            // The value stored by setReceiptFooter is returned only here, for diagnosis messages
            // that have no processed flag and no AC/CVM data.
            return this.receiptFooter;
        }

        return footer;
    }

    public void setReceiptFooter(String receiptFooter) {
        this.receiptFooter = receiptFooter;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public String getOperatorId() {
        return operatorId;
    }
}
