package at.evronix.pos.ecr.zvt;

import at.evronix.helper.StringHelper;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * This class contains the APDUs for the different commands.
 */
class ApplicationLayer {

    /**
     * Sent as-is after the CC bitmap, so it must stay four hex characters (two bytes).
     */
    private static final String CC = "0978";       // EURO
    /**
     * Prefixes the data block of registration, reversal, refund, end-of-day, turnover,
     * repeat-receipt and loyalty-load requests, so it must stay six characters.
     */
    private static final String PASSWORD = "123456";

    private static ILogger log = LogManager.getLogger();

    protected ApplicationLayer() {}

    /**
     * Create APDU to initiate a registration on the PT.
     * @return  APDU
     */
    protected static String getRegistrationAPDU() {
        String apdu = "";

        // Create data block
        String datablock = PASSWORD;
        // The config byte follows the password directly, before the currency code; the order is
        // fixed.
        datablock += ConfigByte.getConfigByte();

        log.info("Config byte: 0x" + ConfigByte.getConfigByte());

        datablock += CC;

        // Add optional TLV container
        datablock += BMP.TLV_CONTAINER.toString() + calcLength("") + "";

        // The length is computed after the empty TLV container is appended, so the container's two
        // bytes are counted.
        apdu = ControlField.REGISTRATION.toString();
        String len = calcLength(datablock);

        apdu += len + datablock;

        return apdu;
    }

    /**
     * Create APDU to initiate a logoff on the PT.
     * @return  APDU
     */
    protected static String getLogOffAPDU() {
        String apdu = "" + ControlField.LOGOFF; // ControlField
        // No data block, so the length is zero.
        String len = "00";

        apdu += len;

        return apdu;
    }

    /**
     * Calculates the length of the specified data block and returns the result a 2-char hex string.
     * @param datablock  data block
     * @return  length as string (hex)
     */
    private static String calcLength(String datablock) {
        // Assumes an even number of hex characters; an odd count loses its last character in the
        // integer division. Lengths above 255 bytes give three or more characters and shift the
        // frame. Example: a 12-character block gives "06".
        return String.format("%02X", datablock.length() / 2); // 2 chars form 1 byte
    }

    /**
     * Create APDU to initiate an authorization on the PT.
     * @param amount the amount to authorize in Euro.
     * @return  APDU
     */
    public static String getAuthorizatonAPDU(double amount, double tipAmount, String reference, double cashbackAmount) {
        // Overloads route to the five-argument form with zero for every optional value left out;
        // zero means the field is omitted.
        return getAuthorizatonAPDU(amount, tipAmount, reference, cashbackAmount, 0);
    }

    public static String getAuthorizatonAPDU(double amount, double tipAmount, String reference) {
        return getAuthorizatonAPDU(amount, tipAmount, reference, 0);
    }

    public static String getAuthorizatonAPDU(double amount, String reference, double cashbackAmount) {
        return getAuthorizatonAPDU(amount, 0, reference, cashbackAmount);
    }

    public static String getAuthorizatonAPDU(double amount, String reference, int currentReqAge) {
        return getAuthorizatonAPDU(amount, 0, reference, 0, currentReqAge);
    }

    /**
     * Create APDU to initiate an authorization on the PT.
     * @param amount            the amount to authorize in Euro.
     * @param tipAmount         an optional TIP amount to add to the final amount
     * @param reference         an optional reference to the original transaction
     * @return  APDU
     */
    protected static String getAuthorizatonAPDU(double amount, double tipAmount, String reference, double cashbackAmount, int currentReqAge) {

        String tlvData = "";
        String apdu = ControlField.AUTHORIZATION.toString(); // ControlField

        // Add optional TIP amount to the amount
        if (tipAmount > 0) {

            // BigDecimal keeps the addition from picking up binary noise before rounding to cents.
            // Example: 10.10 + 0.20 becomes 10.30 rather than 10.299999....
            BigDecimal a = new BigDecimal(amount);
            BigDecimal am = a.add(new BigDecimal(tipAmount)).setScale(2, RoundingMode.HALF_EVEN);
            // The sent amount includes the tip, and the tip is also sent on its own in the TLV.
            amount = am.doubleValue();

            String tipAmountStr = Helper.getBCDAmount(tipAmount); // TIP amount
            tlvData += TAG.TIP_AMOUNT.toString() + calcLength(tipAmountStr) + tipAmountStr;
        }

        // Add optional CASHBACK amount to the amount
        if (cashbackAmount > 0) {
            BigDecimal a = new BigDecimal(amount);
            BigDecimal am = a.add(new BigDecimal(cashbackAmount)).setScale(2, RoundingMode.HALF_EVEN);
            amount = am.doubleValue();

            String cashbackStr = Helper.getBCDAmount(cashbackAmount); // Cashback amount
            tlvData += TAG.CASHBACK_AMOUNT.toString() + calcLength(cashbackStr) + cashbackStr;
        }


        // Only single-digit ages come out as the one byte announced by "01": 18 appends "18", but
        // 5 appends only "5" and leaves an odd character count.
        if (currentReqAge > 0) {
            // Append age check request
            tlvData += TAG.AGE_CHECK.toString() + "01" + currentReqAge;
        }

        // Create data block
        String datablock = BMP.AMOUNT.toString() + Helper.getBCDAmount(amount); // Amount (including optional tip amount)
        datablock += BMP.CC.toString() + CC;                                    // Currency Code

        // Optionally add reference to a previous transaction
        String ref = "";
        if (!StringHelper.isNullOrEmpty(reference)) {
            try {
                // Produces one byte per character in CP437. If the encoding is missing, ref stays
                // empty and a zero-length reference tag is still sent.
                ref = Helper.byteArrayToHex(reference.getBytes("Cp437"));
            } catch (UnsupportedEncodingException e) {
                log.warn("Can't convert ref " + reference + " to CP437");
            }

            tlvData += TAG.REFERENCE.toString() + calcLength(ref) + ref;
        }

        // If at least one optional field is filled, add the TLV container to the apdu
        if (!StringHelper.isNullOrEmpty(tlvData)) {
            datablock += BMP.TLV_CONTAINER.toString() + calcLength(tlvData) + tlvData;
        }

        String len = calcLength(datablock);

        apdu += len + datablock;

        return apdu;
    }

    /**
     * Create APDU to initiate a reversal on the PT.
     * @param receiptNumber The receipt number which should be reversed.
     * @return  APDU
     */
    protected static String getReversalAPDU(String receiptNumber) {

        String apdu = ControlField.REVERSAL.toString(); // ControlField

        String datablock = PASSWORD;
        // Append receipt number if set
        if (receiptNumber != null && !receiptNumber.isEmpty()) {
            // A non-numeric receipt number is sent as 0000 after the warning rather than rejected.
            int tmp = 0;
            try {
                tmp = Integer.parseInt(receiptNumber);
            } catch (NumberFormatException e) {
                log.warn("ReceiptNo must be a number");
            }
            // Four decimal digits are sent as two BCD bytes; numbers above 9999 yield more digits
            // and break the two-byte field.
            datablock += BMP.RECEIPT_NO + String.format("%04d", tmp);
        }

        String len = calcLength(datablock);

        apdu += len + datablock;

        return apdu;
    }

    /**
     * Create APDU to initiate a refund on the PT.
     * @param amount        the refund amount.
     * @param reference     an optional reference to another transaction.
     * @return              APDU
     */
    protected static String getRefundAPDU(double amount, String reference) {

        String datablock;
        String apdu = ControlField.REFUND.toString(); // ControlField

        datablock = PASSWORD;
        // The password comes before the amount here, unlike the authorization block, which starts
        // with the amount.
        datablock += BMP.AMOUNT + Helper.getBCDAmount(amount); // Amount
        datablock += BMP.CC.toString() + CC;                                    // Currency Code

        // Optionally add reference to a previous transaction
        String ref = "";
        if (!StringHelper.isNullOrEmpty(reference)) {
            try {
                ref = Helper.byteArrayToHex(reference.getBytes("Cp437"));
            } catch (UnsupportedEncodingException e) {
                log.warn("Can't convert ref " + reference + " to CP437");
            }

            String tlvData = TAG.REFERENCE.toString() + calcLength(ref) + ref;
            datablock += BMP.TLV_CONTAINER.toString() + calcLength(tlvData) + tlvData;
        }

        String len = calcLength(datablock);

        apdu += len + datablock;

        return apdu;
    }

    /**
     * Create APDU to initiate a pre authorisation on the PT.
     * @param amount The amount to authorise in Euro
     * @return  APDU
     */
    protected static String getPreAuthorisationAPDU(double amount) {
        String apdu = ControlField.PRE_AUTHORISATION.toString();

        String datablock = BMP.AMOUNT.toString() + Helper.getBCDAmount(amount); // Amount
        datablock += BMP.CC.toString() + CC;                                    // Currency Code

        String len = calcLength(datablock);

        apdu += len + datablock;

        return apdu;
    }

    /**
     * Create APDU to initiate a book total command on the PT.
     * @param amount The amount to book in Euro
     * @param traceNumber The trace number of the transaction to book the total amount upon
     * @return  APDU
     */
    protected static String getBookTotalAPDU(double amount, String traceNumber) {
        String apdu = ControlField.BOOK_TOTAL.toString();

        // Receipt number and trace are sent as zeros; the actual trace goes in the long-trace TLV
        // tag.
        String datablock = BMP.RECEIPT_NO + "0000"; // Receipt number
        datablock += BMP.AMOUNT.toString() + Helper.getBCDAmount(amount); // Amount
        datablock += BMP.CC.toString() + CC;
        // traceNumber must not be null. It is inserted raw, so it must already be an even-length
        // hex string.
        if (!traceNumber.isEmpty()) {
            datablock += BMP.TRACE + "000000";

            String tlvData = TAG.TRACE_NUMBER_LONG.toString() + calcLength(traceNumber) + traceNumber;
            datablock += BMP.TLV_CONTAINER.toString() + calcLength(tlvData) + tlvData;
        }

        String len = calcLength(datablock);

        apdu += len + datablock;

        return apdu;
    }

    /**
     * Create APDU for a pre authorisation reversal.
     * @param amount The amount to reverse in Euro
     * @param traceNumber The trace number of the transaction to reverse
     * @return  APDU
     */
    protected static String getPreAutorisationReversalAPDU(double amount, String traceNumber) {
        String apdu = ControlField.PRE_AUTHORISATION_REVERSAL.toString();

        String datablock = BMP.RECEIPT_NO + "0000"; // Receipt number
        datablock += BMP.AMOUNT.toString() + Helper.getBCDAmount(amount); // Amount
        datablock += BMP.CC.toString() + CC;
        // The same layout as the book-total request, with a different control field.
        if (!traceNumber.isEmpty()) {
            datablock += BMP.TRACE + "000000";

            String tlvData = TAG.TRACE_NUMBER_LONG.toString() + calcLength(traceNumber) + traceNumber;
            datablock += BMP.TLV_CONTAINER.toString() + calcLength(tlvData) + tlvData;
        }

        String len = calcLength(datablock);

        apdu += len + datablock;

        return apdu;
    }

    /**
     * Create APDU to get the status of the PT.
     * @return  APDU
     */
    protected static String getStatusEnquiryAPDU() {
        String apdu = ControlField.STATUS_ENQUIRY.toString();

        // An empty block gives a length of "00".
        String len = calcLength("");

        apdu += len;

        return apdu;
    }

    /**
     * Create APDU to initiate a diagnosis on the PT.
     * @return  APDU
     */
    protected static String getDiagnosisAPDU() {
        String apdu = ControlField.DIAGNOSIS.toString();

        String len = calcLength("");

        apdu += len;

        return apdu;
    }

    /**
     * Create APDU to end the cash register on the PT.
     * @return  APDU
     */
    protected static String getEndOfDayAPDU() {
        String apdu = ControlField.END_OF_DAY.toString();

        // Create data block
        String datablock = PASSWORD;

        String len = calcLength(datablock);

        apdu += len + datablock;

        return apdu;
    }

    /**
     * Create APDU to get the daily turnover totals on the PT.
     * @return  APDU
     */
    protected static String getTurnoverTotalsAPDU() {
        String apdu = ControlField.TURNOVER_TOTALS.toString();

        // Create data block
        String datablock = PASSWORD;

        String len = calcLength(datablock);

        apdu += len + datablock;

        return apdu;
    }

    /**
     * Create APDU to get the receipt again.
     * @return APDU
     */
    protected static String getRepeatReceiptAPDU() {
        String apdu = ControlField.REPEAT_RECEIPT.toString();

        // Create data block
        String datablock = PASSWORD;

        String len = calcLength(datablock);

        apdu += len + datablock;

        return apdu;
    }

    /**
     * Create APDU to abort the current card reader transaction and clear the PT screen.
     * @return APDU
     */
    protected static String getAbortAPDU() {
        String apdu = ControlField.ABORT.toString();

        String datablock = "";

        String len = calcLength(datablock);

        apdu += len + datablock;

        return apdu;
    }

    /**
     * Create APDU to make a loyalty load.
     * @param value Loyalty load value
     * @param bonusPointsTransactionType Type of the bonus transaction
     * @return APDU
     */
    protected static String getLoyaltyLoadAPDU(double value, BonusPointsTransactionType bonusPointsTransactionType) {
        String tlvData = "";
        // Uses the refund control field; the bonus-points container marks this as a loyalty load.
        String apdu = "" + ControlField.REFUND;         // ControlField

        // Create data block
        String datablock = PASSWORD;
        datablock += BMP.AMOUNT + Helper.getBCDAmount(value);   // Amount
        datablock += BMP.CC + CC;                   // Currency Code

        // The length is taken from the type's string form, which must be hex with an even length.
        String bonusPointsTlvData = TAG.BONUS_POINTS_TRANSACTION_TYPE.toString() +
                calcLength(bonusPointsTransactionType.toString()) + bonusPointsTransactionType;

        tlvData += TAG.BONUS_POINTS_CONTAINER.toString() +
                calcLength(bonusPointsTlvData) + bonusPointsTlvData;

        // Always true here, since the bonus container is always added.
        if (!StringHelper.isNullOrEmpty(tlvData)) {
            datablock += BMP.TLV_CONTAINER.toString() + calcLength(tlvData) + tlvData;
        }

        String len = calcLength(datablock);
        apdu += len + datablock;

        return apdu;
    }

    /**
     * Create APDU to make a loyalty spend.
     * @param amount The loyalty spend amount
     * @param points The amount of points to spend
     * @return APDU
     */
    protected static String getLoyaltySpendAPDU(double amount, int points) {
        String tlvData = "";
        // Uses the authorization control field; when the amount is zero or less, the block has no
        // amount or currency and holds only the TLV.
        String apdu = "" + ControlField.AUTHORIZATION;         // ControlField

        // Create data block
        String datablock = "";

        if (amount > 0) {
            datablock = BMP.AMOUNT + Helper.getBCDAmount(amount);   // Amount
            datablock += BMP.CC + CC;                   // Currency Code
        }

        String bonusPointsTlvData = TAG.BONUS_POINTS_TRANSACTION_TYPE.toString() +
                calcLength(BonusPointsTransactionType.REDEEM_BONUS_POINTS.toString()) + BonusPointsTransactionType.REDEEM_BONUS_POINTS;

        if (points > 0) {
            // The result is discarded; the points are encoded by the format call below.
            Helper.getBCDAmount(points);
            // Number of points as 16 digits, zero padded
            bonusPointsTlvData += TAG.NUMBER_OF_BONUS_POINTS.toString() +
                    calcLength(String.format("%016d", points)) +
                    String.format("%016d", points);
        }

        tlvData += TAG.BONUS_POINTS_CONTAINER.toString() +
                calcLength(bonusPointsTlvData) + bonusPointsTlvData;

        if (!StringHelper.isNullOrEmpty(tlvData)) {
            datablock  += BMP.TLV_CONTAINER + calcLength(tlvData) + tlvData;
        }

        String len = calcLength(datablock);
        apdu += len + datablock;

        return apdu;
    }

    /**
     * Create APDU to request the loyalty balance.
     * @param bonusPointsTransactionType The type of the bonus transaction
     * @param zeroAmount If set, a number of bonus points of 0 is added to the request
     * @return APDU
     */
    protected static String getLoyaltyBalanceAPDU(BonusPointsTransactionType bonusPointsTransactionType, boolean zeroAmount) {

        String tlvData = "";
        String apdu = "" + ControlField.ACCOUNT_BALANCE_REQUEST;         // ControlField
        String datablock = "";

        String bonusPointsTlvData = TAG.BONUS_POINTS_TRANSACTION_TYPE.toString() +
                calcLength(bonusPointsTransactionType.toString()) + bonusPointsTransactionType;

        // An explicit zero point count is sent, eight bytes of zeros, under the
        // number-of-bonus-points tag.
        if (zeroAmount) {
            // Number of points as 16 digits, zero padded
            bonusPointsTlvData += TAG.NUMBER_OF_BONUS_POINTS.toString() +
                    calcLength("" + String.format("%016d", 0)) +
                    String.format("%016d", 0);
        }

        tlvData += TAG.BONUS_POINTS_CONTAINER.toString() +
                calcLength(bonusPointsTlvData) + bonusPointsTlvData;

        if (!StringHelper.isNullOrEmpty(tlvData)) {
            datablock += BMP.TLV_CONTAINER + calcLength(tlvData) + tlvData;
        }

        String len = calcLength(datablock);
        apdu += len + datablock;

        return apdu;
    }

}
