/*
 * Builds ZVT command APDUs as uppercase hex strings for a payment terminal. Each builder starts
 * from a ControlField value, fills a data block from BMP codes, BCD amounts from Helper and TLV
 * tags, and then puts the block's byte count in front of it with calcLength. Amounts get a
 * currency code through assignCurrency, which reads the shared static currencyName that
 * setCurrencyName sets. Optional data, such as a tip, cashback, age check or reference, goes into
 * a single BMP 06 TLV container. That container is only added when something was put in it.
 */
package at.evronix.pos.ecr.zvt;

import at.evronix.helper.StringHelper;
import at.evronix.helper.VendingReadyRequest;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ApplicationLayer {

    /**
     * Maps an uppercase currency name to its four-digit numeric code, which is sent as BCD after
     * BMP.CC.
     */
    public final static Map<String, String> currencyLookupDictionary;

    static {
        Map<String, String> temp = new HashMap<>();
        temp.put("EUR", "0978");
        temp.put("CHF", "0756");

        currencyLookupDictionary = Collections.unmodifiableMap(temp);
    }


    public final static Map<String, String> numericToCurrency;

    static {
        Map<String, String> reverse = new HashMap<>();

        // Durch die currencyLookupDictionary iterieren und die umgekehrte Map erstellen
        for (Map.Entry<String, String> entry : currencyLookupDictionary.entrySet()) {
            reverse.put(entry.getValue(), entry.getKey());  // Vertauscht Schlüssel und Wert
        }

        numericToCurrency = Collections.unmodifiableMap(reverse);
    }

    /**
     * Every member is static; the protected constructor only lets subclasses in this package
     * exist.
     */
    protected ApplicationLayer() {
    }

    private static final String PASSWORD = "123456";
    private static ILogger log = LogManager.getLogger();
    private static String currencyName = "EUR";
    /**
     * Takes the value of currencyName once, at class initialization, so it stays "EUR" after
     * setCurrencyName changes currencyName.
     */
    private static String currencyNameFallback = currencyName;

    /**
     * Registration body: password, the config byte, the currency code, then an empty TLV container
     * ("06" + "00") that announces TLV support.
     */
    protected static String getRegistrationAPDU() {
        String controlField = ControlField.REGISTRATION.toString();

        String dataBlock = PASSWORD;  // Password assuming default is used

        dataBlock += ConfigByte.getConfigByte();
        log.info("Config byte: 0x" + ConfigByte.getConfigByte());

        // An unmapped currencyName is registered as the fallback currency, as assignCurrency does.
        dataBlock += currencyLookupDictionary.getOrDefault(currencyName, currencyLookupDictionary.get(currencyNameFallback));

        String tlv = BMP.TLV_CONTAINER + calcLength("") + "";
        dataBlock += tlv;
        String length = calcLength(dataBlock);
        return controlField + length + dataBlock;
    }

    /**
     * Appends BMP 49 and the code; any currencyName other than "CHF", including unmapped ones, is
     * sent as EUR (0978).
     */
    private static String assignCurrency(String dataBlock) {
        dataBlock += BMP.CC;
        if ("CHF".equals(currencyName)) {
            dataBlock += (currencyLookupDictionary.get("CHF"));
        } else {
            dataBlock += (currencyLookupDictionary.get("EUR"));
        }

        return dataBlock;
    }

    protected static String getLogOffAPDU() {
        String controlField = ControlField.LOGOFF + "";
        String length = "00";
        return controlField + length;
    }

    /**
     * Counts bytes in a hex string as two characters each, and prints the count as uppercase hex;
     * e.g. "123456" gives 3, written "03". Only counts up to 255 fit in the two digits.
     */
    private static String calcLength(String dataBlock) {
        return String.format("%02X", dataBlock.length() / 2);
    }

    public static String getAuthorizationAPDU(double amount, double tip, String reference, double cashbackAmount) {
        return getAuthorizationAPDU(amount, tip, reference, cashbackAmount, 0, null);
    }

    public static String getAuthorizationAPDU(double amount, double tip, String reference) {
        return getAuthorizationAPDU(amount, tip, reference, 0.0);
    }

    public static String getAuthorizationAPDU(double amount, String reference, double cashback) {
        return getAuthorizationAPDU(amount, 0.0, reference, cashback);
    }

    public static String getAuthorizationAPDU(double amount, String reference, int currentAgeCheck) {
        return getAuthorizationAPDU(amount, 0.0, reference, 0.0, currentAgeCheck, null);
    }

    public static String getAuthorizationAPDU(double amount, VendingReadyRequest isReadyAllocation, String reference, int currentAgeCheck) {
        return getAuthorizationAPDU(amount, 0.0, reference, 0.0, currentAgeCheck, isReadyAllocation);
    }

    /**
     * Field order is amount, currency, optional max status info, then the TLV container; the
     * length is taken last so it covers every appended field.
     */
    protected static String getAuthorizationAPDU(double amount, double tip, String reference, double cashbackAmount,
                                                 int currentReqAge, VendingReadyRequest vendingReadyRequest) {
        String tlvContent = "";
        String controlField = ControlField.AUTHORIZATION.toString();

        // The terminal gets the sum as the amount and the tip again on its own in the TLV
        // container; e.g. 10.00 plus 1.50 is sent as 11.50, with a tip tag holding 1.50.
        // BigDecimal rounds the double sum to 2 places with HALF_EVEN.
        if (tip > 0) {
            BigDecimal total = new BigDecimal(amount)
                    .add(new BigDecimal(tip))
                    .setScale(2, RoundingMode.HALF_EVEN);
            amount = total.doubleValue();
            String bcdTIP = Helper.getBCDAmount(tip);
            tlvContent += TAG.TIP_AMOUNT + calcLength(bcdTIP) + bcdTIP;
        }

        // Cashback is added on top of the amount, which may already include the tip, and it is
        // also sent separately in its own tag.
        if (cashbackAmount > 0) {
            BigDecimal total = new BigDecimal(amount)
                    .add(new BigDecimal(cashbackAmount))
                    .setScale(2, RoundingMode.HALF_EVEN);
            amount = total.doubleValue();
            String bcdCashback = Helper.getBCDAmount(cashbackAmount);
            tlvContent += TAG.CASHBACK_AMOUNT + calcLength(bcdCashback) + bcdCashback;
        }

        if (currentReqAge > 0) {
            // The decimal digits of currentReqAge are written directly as hex characters with a
            // fixed one-byte length, so 18 becomes the byte 0x18.
            tlvContent += TAG.AGE_CHECK + "01" + currentReqAge;
        }

        String dataBlock = BMP.AMOUNT + Helper.getBCDAmount(amount);
        dataBlock = assignCurrency(dataBlock);

        // Max status info is sent only for a request with a positive retry count, as a single
        // byte.
        if (vendingReadyRequest != null && vendingReadyRequest.getCountOfMaxRetry() > 0) {
            log.debug("current max status set to: " + vendingReadyRequest.getCountOfMaxRetry());
            dataBlock += BMP.MAX_STATUS_INFO + Helper.getOneByteHex(vendingReadyRequest.getCountOfMaxRetry());
        }

        String ref = "";
        if (!StringHelper.isNullOrEmpty(reference)) {
            try {
                // The reference is sent as its CP437 bytes in hex. If the encoding is unavailable,
                // ref stays empty and the reference tag still goes out with length 00.
                ref = Helper.byteArrayToHex(reference.getBytes("Cp437"));
            } catch (UnsupportedEncodingException e) {
                log.warn("Can't convert ref " + reference + " to CP437");
            }
            tlvContent += (TAG.REFERENCE + calcLength(ref)) + ref;
        }

        if (!StringHelper.isNullOrEmpty(tlvContent)) {
            dataBlock += BMP.TLV_CONTAINER + calcLength(tlvContent) + tlvContent;
        }

        String length = calcLength(dataBlock);
        return controlField + length + dataBlock;
    }



    protected static String getReversalAPDU(String receiptNo) {
        return getReversalAPDU(receiptNo, "");
    }

    /**
     * Refund body: password, then amount and currency, then the reference wrapped in its own TLV
     * container, but only when a reference is given.
     */
    protected static String getRefundAPDU(double amount, String reference) {
        String controlField = ControlField.REFUND.toString();
        String dataBlock = PASSWORD;
        dataBlock += BMP.AMOUNT + Helper.getBCDAmount(amount);
        dataBlock = assignCurrency(dataBlock);

        String ref = "";
        if (!StringHelper.isNullOrEmpty(reference)) {
            try {
                ref = Helper.byteArrayToHex(reference.getBytes("Cp437"));
            } catch (UnsupportedEncodingException e) {
                log.warn("Can't convert ref " + reference + " to CP437");
            }
            String tmp = TAG.REFERENCE + calcLength(ref) + ref;
            dataBlock += BMP.TLV_CONTAINER + calcLength(tmp) + tmp;
        }

        String length = calcLength(dataBlock);
        return controlField + length + dataBlock;
    }

    protected static String getPreAuthorisationAPDU(double amount) {
        String controlField = ControlField.PRE_AUTHORISATION.toString();
        String dataBlock = BMP.AMOUNT + Helper.getBCDAmount(amount);
        dataBlock = assignCurrency(dataBlock);

        String length = calcLength(dataBlock);
        return controlField + length + dataBlock;
    }

    /**
     * The receipt number BMP is sent as 0000. With a trace number, BMP 0B carries zeros, and the
     * real value goes into a TLV tag. traceNumber must not be null and must already be hex,
     * because its length is counted as hex bytes.
     */
    protected static String getBookTotalAPDU(double amount, String traceNumber) {
        String controlField = ControlField.BOOK_TOTAL.toString();
        String dataBlock = BMP.RECEIPT_NO + "0000";
        dataBlock += BMP.AMOUNT + Helper.getBCDAmount(amount);
        dataBlock = assignCurrency(dataBlock);

        if (!traceNumber.isEmpty()) {
            dataBlock += BMP.TRACE + "000000";
            String tmp = TAG.TRACE_NUMBER_LONG + calcLength(traceNumber) + traceNumber;
            dataBlock += BMP.TLV_CONTAINER + calcLength(tmp) + tmp;
        }

        String length = calcLength(dataBlock);
        return controlField + length + dataBlock;
    }

    /**
     * Built like getBookTotalAPDU under the pre-authorisation reversal control field: zero receipt
     * number, amount, currency and an optional trace number.
     */
    protected static String getPreAutorisationReversalAPDU(double amount, String traceNumber) {
        String controlField = ControlField.PRE_AUTHORISATION_REVERSAL.toString();
        String dataBlock = BMP.RECEIPT_NO + "0000";
        dataBlock += BMP.AMOUNT + Helper.getBCDAmount(amount);
        dataBlock = assignCurrency(dataBlock);

        if (!traceNumber.isEmpty()) {
            dataBlock += BMP.TRACE + "000000";
            String tmp = TAG.TRACE_NUMBER_LONG + calcLength(traceNumber) + traceNumber;
            dataBlock += BMP.TLV_CONTAINER + calcLength(tmp) + tmp;
        }

        String length = calcLength(dataBlock);
        return controlField + length + dataBlock;
    }

    /**
     * Has no data block, so the command ends with the length "00".
     */
    protected static String getStatusEnquiryAPDU() {
        String controlField = ControlField.STATUS_ENQUIRY.toString();
        String length = calcLength("");
        return controlField + length;
    }

    protected static String getDiagnosisAPDU() {
        String controlField = ControlField.DIAGNOSIS.toString();
        String length = calcLength("");
        return controlField + length;
    }

    /**
     * The body is only the password, so the length is always "03".
     */
    protected static String getEndOfDayAPDU() {
        String controlField = ControlField.END_OF_DAY.toString();
        String dataBlock = PASSWORD;
        String length = calcLength(dataBlock);
        return controlField + length + dataBlock;
    }

    protected static String getTurnoverTotalsAPDU() {
        String controlField = ControlField.TURNOVER_TOTALS.toString();
        String dataBlock = PASSWORD;
        String length = calcLength(dataBlock);
        return controlField + length + dataBlock;
    }

    protected static String getRepeatReceiptAPDU() {
        String controlField = ControlField.REPEAT_RECEIPT.toString();
        String dataBlock = PASSWORD;
        String length = calcLength(dataBlock);
        return controlField + length + dataBlock;
    }

    protected static String getAbortAPDU() {
        String controlField = ControlField.ABORT.toString();
        String dataBlock = "";
        String length = calcLength(dataBlock);
        return controlField + length + dataBlock;
    }

    // Protected functions for loyalty
    protected static String getLoyaltyLoadAPDU(double value, BonusPointsTransactionType bonusPointsTransactionType) {
        String tlvContent = "";
        String controlField = ControlField.REFUND + "";
        String dataBlock = PASSWORD;

        dataBlock += BMP.AMOUNT + Helper.getBCDAmount(value);
        dataBlock = assignCurrency(dataBlock);

        String bonusPointContainer = TAG.BONUS_POINTS_TRANSACTION_TYPE + calcLength(bonusPointsTransactionType.toString()) + bonusPointsTransactionType;
        tlvContent += TAG.BONUS_POINTS_CONTAINER + calcLength(bonusPointContainer) + bonusPointContainer;

        if (!StringHelper.isNullOrEmpty(tlvContent)) {
            dataBlock += BMP.TLV_CONTAINER + calcLength(tlvContent) + tlvContent;
        }

        String length = calcLength(dataBlock);
        return controlField + length + dataBlock;
    }

    /**
     * Sent under the AUTHORIZATION control field. The amount and currency are left out when amount
     * is not positive, so the data block can start directly with the TLV container.
     */
    protected static String getLoyaltySpendAPDU(double amount, int points) {
        String tlvContent = "";
        String controlField = ControlField.AUTHORIZATION + "";
        String dataBlock = "";

        if (amount > 0) {
            dataBlock = BMP.AMOUNT + Helper.getBCDAmount(amount);
            dataBlock = assignCurrency(dataBlock);
        }

        String bonusPointContainer = TAG.BONUS_POINTS_TRANSACTION_TYPE + calcLength(BonusPointsTransactionType.REDEEM_BONUS_POINTS.toString()) + BonusPointsTransactionType.REDEEM_BONUS_POINTS;

        // Points are written as 16 decimal digits read as hex characters, i.e. 8 bytes with length
        // "08"; e.g. 250 becomes "0000000000000250".
        if (points > 0) {
            Helper.getBCDAmount(points);
            bonusPointContainer += TAG.NUMBER_OF_BONUS_POINTS + calcLength(String.format("%016d", points)) + String.format("%016d", points);
        }

        tlvContent += TAG.BONUS_POINTS_CONTAINER + calcLength(bonusPointContainer) + bonusPointContainer;

        if (!StringHelper.isNullOrEmpty(tlvContent)) {
            dataBlock += BMP.TLV_CONTAINER + calcLength(tlvContent) + tlvContent;
        }

        String length = calcLength(dataBlock);
        return controlField + length + dataBlock;
    }

    /**
     * Sent under the account balance request control field with no amount. When points is true, an
     * all-zero points field of 8 bytes is added to the container.
     */
    protected static String getLoyaltyBalanceAPDU(BonusPointsTransactionType bonusPointsTransactionType, boolean points) {
        String tlvContent = "";
        String controlField = ControlField.ACCOUNT_BALANCE_REQUEST + "";
        String dataBlock = "";

        String bonusPointContainer = TAG.BONUS_POINTS_TRANSACTION_TYPE + calcLength(bonusPointsTransactionType.toString()) + bonusPointsTransactionType;

        if (points) {
            bonusPointContainer += TAG.NUMBER_OF_BONUS_POINTS + calcLength("" + String.format("%016d", 0)) + String.format("%016d", 0);
        }

        tlvContent += TAG.BONUS_POINTS_CONTAINER + calcLength(bonusPointContainer) + bonusPointContainer;

        if (!StringHelper.isNullOrEmpty(tlvContent)) {
            dataBlock += BMP.TLV_CONTAINER + calcLength(tlvContent) + tlvContent;
        }

        String length = calcLength(dataBlock);
        return controlField + length + dataBlock;
    }

    /**
     * Stored in uppercase so that the lookups by name match; a null argument throws when
     * toUpperCase is called.
     */
    public static void setCurrencyName(String currency) {
        currencyName = currency.toUpperCase();
    }


    public static String getReversalAPDU(String receiptNo, String currency) {

        return getReversalAPDU(receiptNo, currency, 0.0);
    }

    /**
     * Reversal body: password, then the receipt number, amount and currency. Each is added only
     * when it is present or positive.
     */
    public static String getReversalAPDU(String receiptNo, String currency, double amount) {
        String controlField = ControlField.REVERSAL.toString();
        String dataBlock = PASSWORD;

        if (receiptNo != null && !receiptNo.isEmpty()) {
            int tmp = 0;
            try {
                // A non-numeric receiptNo is logged and sent as 0000; a number is zero-padded to
                // four digits, e.g. "42" becomes "0042".
                tmp = Integer.parseInt(receiptNo);
            }
            catch (NumberFormatException e) {
                log.warn("ReceiptNo must be a number");
            }
            dataBlock += BMP.RECEIPT_NO + String.format("%04d", tmp);
        }

        if (amount > 0) {
            dataBlock += BMP.AMOUNT + Helper.getBCDAmount(amount);
        }

        // A currency without a code is left out like an absent one.
        if (currency != null && currencyLookupDictionary.containsKey(currency.toUpperCase())) {
            dataBlock += BMP.CC + currencyLookupDictionary.get(currency.toUpperCase());
        }

        String length = calcLength(dataBlock);
        return controlField + length + dataBlock;
    }

    public static String getCurrencyNameFallback() {
        return currencyNameFallback;
    }

    public static String getCurrencyName() {
        return currencyName;
    }
}
