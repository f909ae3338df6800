/*
 * Simulates a payment terminal that speaks a hex-framed APDU protocol over a socket's input and
 * output streams. processInput reads one frame, picks a handler from the class and instruction
 * bytes, and each handler answers with a positive or negative ACK. A handler may then send fixed
 * intermediate status frames, a status-information message, receipts and a completion frame. Every
 * sendMessage waits for the cash register's ACK and resends when it does not get one.
 * Configuration, the receipt counter, the turnover and pre-authorisation lists and lastTransaction
 * are static, so all instances share them. In processTransaction, particular request amounts
 * choose a test outcome such as an abort, a system error, an age-check answer or a specific test
 * card.
 */
package at.evronix.pos.ecr.zvt;

import at.evronix.helper.CardTechnology;
import at.evronix.helper.CardholderAuthentication;
import at.evronix.helper.I18n;
import at.evronix.helper.ResponseCodes;
import at.evronix.helper.StringHelper;
import at.evronix.helper.TestCards;
import at.evronix.pos.ecr.TransactionType;
import at.evronix.pos.gateway.GatewayProtocolBase;
import at.evronix.pos.gateway.ProtocolType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * All of the terminal's state except the two streams, currentMessage and pendingRead is static, so
 * a second instance continues the first one's receipt numbering and batch.
 */
public class ZVTClientSimulator extends GatewayProtocolBase {

    private final static Logger log = Logger.getLogger(ZVTClientSimulator.class);

    /**
     * Pause in milliseconds before each repeated status-information frame in loopForStatusInfoAck.
     */
    public final static int WaitTimeForStatusInfo = 2000;

    /**
     * Completion frames chosen by sendCompletion: CompletionErrorCode when there is no
     * lastTransaction, CompletionAllClear when its result code is "00", and otherwise
     * CompletionErrorCodeE01 followed by the two-character result code.
     */
    public final static String CompletionErrorCode = "061E016C";
    public final static String CompletionAllClear = "060F00";
    public final static String CompletionErrorCodeE01 = "061E01";

    public final static double minVendingAmount = 28.10;
    public final static double maxVendingAmount = 28.30;

    /**
     * An empty tid makes the constructor call loadConfig, and resetConfig empties it again to
     * force a reload on the next construction.
     */
    private static String tid = "";
    private static boolean codepage437 = true;
    private static boolean useReference = false;
    /**
     * 0, 1 or 2 as logged in loadConfig; createStatusInformationMessage adds a fixed zero trace
     * field plus a long trace TLV tag for 1, and the transaction's own trace number for 2.
     */
    private static int traceNumberFormat = 0;
    private static boolean printByBlocks = true;
    private static String terminalLanguage = "EN";
    private static boolean terminalComputeNoWaitTime = false;
    private static boolean shortCustomerReceipt = false;
    private static String seasonsGreetings = "";
    /**
     * Once set to true by a registration, an age-check answer or the vending path, nothing in this
     * class sets it back to false, so every later status message carries a TLV container.
     */
    private static boolean useTLV = false;
    /**
     * Incremented for each receipt-producing command and copied into the transactions built from
     * it; processTurnoverTotalsCloseBatch resets it to 0 when a batch is closed.
     */
    private static int receiptNo = 0;
    private static int endOfDayCount = 0;
    /**
     * Taken from each payment request, and 0 when the request has none; a value above 0 makes
     * processTransaction use the vending flow for amounts that match no other scenario.
     */
    private static int countOfMaxStatusInfo = 0;

    /**
     * Currency name looked up in ApplicationLayer.currencyLookupDictionary when the currency field
     * of a status message is built.
     */
    private static String currency = "";

    /**
     * Successful purchases, refunds and captures, which batch totals summarize; a close batch
     * swaps in a new empty list.
     */
    private static List<ZVTSimulatorTransaction> turnOver = new LinkedList<>();
    /**
     * Open pre-authorisations, found by long trace number in processFormerPreAuth and removed once
     * cancelled or captured.
     */
    private static List<ZVTSimulatorTransaction> preAuths = new LinkedList<>();

    /**
     * Result of the most recent command; sendCompletion, sendReceipts, processRepeatReceipt and
     * processReversal all read it, so each handler must assign it before calling them.
     */
    private static ZVTSimulatorTransaction lastTransaction;

    /**
     * Format the transaction timestamp into the time and date fields of the status message.
     */
    private static SimpleDateFormat sdfDate = new SimpleDateFormat("MMdd");
    private static SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss");

    /**
     * Number of times sendMessage reads for an ACK, resending the frame after each answer that is
     * not one.
     */
    protected final int MAX_BLOCKREPEATS = 3;
    protected final int TIMEOUT4 = 180000;  //3 Minute timeout
    /**
     * Written as the ACK and compared, as uppercase hex, with each frame read back in sendMessage.
     */
    private final String POSITIVE_ACK = "800000";

    private InputStream in;
    private OutputStream out;

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Hex of the last frame read by readMessage; the vending flow checks it for the goods-vending
     * answers.
     */
    private String currentMessage = "";

    /**
     * Configuration is read only while tid is empty, so it loads once per run unless resetConfig
     * is called.
     */
    public ZVTClientSimulator() {
        if (tid.isEmpty())
            loadConfig();
    }

    /**
     * Reads evronix.gateway.properties from the working directory; only IOException is caught
     * here, so values set before an I/O failure stay set and the rest keep their earlier values.
     */
    private static void loadConfig() {
        try {
            Properties configFile = new Properties();
            FileInputStream fr = new FileInputStream(new File("evronix.gateway.properties"));
            configFile.load(fr);
            tid = configFile.getProperty("evronix.tid");
            codepage437 = Boolean.parseBoolean(configFile.getProperty("evronix.zvt.codepage437"));
            useReference = Boolean.parseBoolean(configFile.getProperty("evronix.zvt.reference"));
            traceNumberFormat = Integer.parseInt(configFile.getProperty("evronix.zvt.traceNumber"));
            printByBlocks = Boolean.parseBoolean(configFile.getProperty("evronix.zvt.printByBlocks"));
            if (!printByBlocks)
                log.warn("Terminal simulator is not supporting 'print by lines' at the moment!");
            terminalLanguage = configFile.getProperty("evronix.terminalLanguage").toUpperCase();
            I18n.setLanguage(terminalLanguage);
            terminalComputeNoWaitTime = Boolean.parseBoolean(configFile.getProperty("evronix.terminalComputeNoWaitTime"));
            shortCustomerReceipt = Boolean.parseBoolean(configFile.getProperty("evronix.zvt.shortCustomerReceipt"));
            seasonsGreetings = configFile.getProperty("evronix.zvt.seasonsGreetings");
            // Clears the config byte until a registration request supplies one.
            ConfigByte.setConfigByte(0b00000000);
        } catch (IOException e) {
            log.warn("Can't load zvt config params! " + e.getMessage());
        }

        // The currency is read in a separate block so that any exception, including a missing
        // file, falls back to ApplicationLayer's fallback name; a null or empty property leaves
        // currency as it is, with no fallback.
        try {
            Properties configFile = new Properties();
            FileInputStream fr = new FileInputStream(new File("evronix.gateway.properties"));
            configFile.load(fr);
            currency = configFile.getProperty("evronix.zvt.currency");
            if (currency != null && !currency.isEmpty()) {
                // A value that checkCurrencyInput rejects is replaced by the fallback name; an
                // accepted value is stored unchanged.
                if(!checkCurrencyInput(currency)){currency = ApplicationLayer.getCurrencyNameFallback();}
            }
        } catch (Exception e) {
            log.debug("currency was not in the config file.");
            currency = ApplicationLayer.getCurrencyNameFallback();
        }
        log.debug("ZVT Client Config");
        log.debug("-----------------");
        log.debug("Terminal ID (TID): " + tid);
        log.debug("Use codepage437: " + codepage437);
        log.debug("Use reference: " + useReference);
        log.debug("Use trace number (0=no, 1=long, 2=short): " + traceNumberFormat);
        log.debug("PrintByBlocks: " + printByBlocks);
        log.debug("Short customer receipt: " + shortCustomerReceipt);
        log.debug("Seasons Greetings: " + seasonsGreetings);
        log.debug("Terminal language: " + terminalLanguage);
        log.debug("Terminal currency: " + currency);
        log.debug("No wait time while terminal compute: " + terminalComputeNoWaitTime);
        log.debug("Config-Byte: " + ConfigByte.getConfigByte());
    }

    /**
     * Numeric codes get a leading zero when they lack one and are mapped through
     * numericToCurrency, so "978" is looked up as "0978"; other input is upper-cased and must be a
     * key of currencyLookupDictionary. On acceptance ApplicationLayer's currency name is set as a
     * side effect. The normalized string exists only inside this method; the caller keeps its own.
     */
    private static boolean checkCurrencyInput(String currency) {
        if(ZVTClient.isNumeric(currency)){
            if (!currency.startsWith("0")) {
                currency = new StringBuilder(currency).insert(0, "0").toString().replace(" ", "");
            }

            ApplicationLayer.setCurrencyName(ApplicationLayer.numericToCurrency.get(currency));
            return true;
        }else {
            currency = currency.toUpperCase();
            if(ApplicationLayer.currencyLookupDictionary.keySet().contains(currency)){
                ApplicationLayer.setCurrencyName(currency);
                return true;
            }
            else{
                log.error("Currency is not supported. Received: " + currency);return false;}
        }
    }



    protected static String getTid() {
        return tid;
    }

    protected static boolean isCodepage437() {
        return codepage437;
    }

    protected static boolean isUseReference() {
        return useReference;
    }

    protected static int getTraceNumberFormat() {
        return traceNumberFormat;
    }

    protected static int getReceiptNo() {
        return receiptNo;
    }

    protected static int getEndOfDayCount() {
        return endOfDayCount;
    }

    protected static boolean isUseTLV() {
        return useTLV;
    }

    protected static boolean isShortCustomerReceipt() {
        return shortCustomerReceipt;
    }

    protected static String getSeasonsGreetings() {
        return seasonsGreetings;
    }

    /**
     * The next constructor call reloads the properties file.
     */
    public static void resetConfig() {
        tid = "";
    }

    public static String getCurrencys() {return currency;}

    /**
     * Stores the given string only when checkCurrencyInput accepts it, and that check has already
     * updated ApplicationLayer's currency name.
     */
    public void setCurrency(String currency) {
        if(checkCurrencyInput(currency))
        {
            ZVTClientSimulator.currency = currency;
        }
    }

    /**
     * readMessage returns null on timeout and an empty string when the client closed the socket;
     * both end the call without a reply.
     */
    @Override
    public void processInput() {
        String apdu = readMessage();
        if (apdu == null || apdu.isEmpty()) return;
        processInput(apdu);
    }

    @Override
    public String processInput(String req) {

        log.debug("ZVTClientSimulator started...");
        log.debug("[REQ >>] " + req);

        log.debug("Evaluate request string for consistency...");
        byte[] data = Helper.hexStringToByteArray(req);

        if (data.length < 3) {
            sendNegativeACK();
            log.warn("APDU has not the minimum length");
        } else {
            // Every request of valid size gets a 250 ms pause before handling.
            terminalCompute(250);

            // Class and instruction are compared unsigned because ControlField holds them as int
            // values from 0 to 255.
            int cl = Helper.getUnsignedByte(data[0]);
            int inst = Helper.getUnsignedByte(data[1]);

            if(cl == ControlField.STATUS_ENQUIRY.CLASS && inst == ControlField.STATUS_ENQUIRY.INSTR) {
                log.debug("got status enquiry");
                processStatusEnquiry(data);
            }
            else if((cl == ControlField.REGISTRATION.CLASS && inst == ControlField.REGISTRATION.INSTR) || req.startsWith("0600")) {
                log.debug("got registration");
                processRegistration(data);
            }
            else if(cl == ControlField.LOGOFF.CLASS && inst == ControlField.LOGOFF.INSTR) {
                log.debug("got log off");
                processLogoff(data);
            }
            else if(cl == ControlField.DIAGNOSIS.CLASS && inst == ControlField.DIAGNOSIS.INSTR) {
                log.debug("got diagnosis");
                // The counter goes up before the handler builds its administrative transaction, so
                // the diagnosis receipt carries the new number.
                receiptNo++;
                processDiagnosis(data);
            }
            else if(cl == ControlField.TURNOVER_TOTALS.CLASS && inst == ControlField.TURNOVER_TOTALS.INSTR) {
                log.debug("got turnover totals/batch totals");
                receiptNo++;
                processTurnoverTotalsCloseBatch(data, false);
            }
            else if(cl == ControlField.END_OF_DAY.CLASS && inst == ControlField.END_OF_DAY.INSTR) {
                log.debug("got end of day/close batch");
                receiptNo++;
                processTurnoverTotalsCloseBatch(data, true);
            }
            else if(cl == ControlField.REPEAT_RECEIPT.CLASS && inst == ControlField.REPEAT_RECEIPT.INSTR) {
                log.debug("got receipt copy");
                processRepeatReceipt(data);
            }
            else if(cl == ControlField.AUTHORIZATION.CLASS && inst == ControlField.AUTHORIZATION.INSTR) {
                log.debug("got authorization/purchase");
                processAuthorization(data);
            }
            else if(cl == ControlField.REVERSAL.CLASS && inst == ControlField.REVERSAL.INSTR) {
                log.debug("got reversal/cancel");
                processReversal(data);
            }
            else if(cl == ControlField.REFUND.CLASS && inst == ControlField.REFUND.INSTR) {
                log.debug("got refund");
                processRefund(data);
            }
            else if(cl == ControlField.PRE_AUTHORISATION.CLASS && inst == ControlField.PRE_AUTHORISATION.INSTR) {
                log.debug("got pre authorisation");
                processPreAuth(data);
            }
            else if(cl == ControlField.PRE_AUTHORISATION_REVERSAL.CLASS && inst == ControlField.PRE_AUTHORISATION_REVERSAL.INSTR) {
                log.debug("got pre authorisation cancel ");
                processPreAuthCancel(data);
            }
            else if(cl == ControlField.BOOK_TOTAL.CLASS && inst == ControlField.BOOK_TOTAL.INSTR) {
                log.debug("got book total ");
                processBookTotal(data);
            }else{
                log.debug("Req is empty");
                log.debug("Not supported command!");
                try {
                    log.debug("Socket closed will reopen on next command.");
                    out.flush();
                    out.close();
                    in.close();

                }
                catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return null;
    }

    private void processPreAuth(byte[] data) {
        ZVTSimulatorTransaction tx = processTransaction(data, TransactionType.PREAUTH);
        // Only successful transactions are recorded; a refused APDU gives null.
        if (tx != null && tx.getRc() == ResponseCodes.NO_ERROR) {
            preAuths.add(tx);
        }
    }

    /**
     * On success processFormerPreAuth returns the same instance it found in preAuths, so it is
     * removed from that list.
     */
    private void processPreAuthCancel(byte[] data) {
        ZVTSimulatorTransaction tx = processFormerPreAuth(data, TransactionType.PREAUTH_CANCEL);
        if (tx != null && tx.getRc() == ResponseCodes.NO_ERROR) {
            preAuths.remove(tx);
        }
    }

    /**
     * A successful capture leaves preAuths and joins turnOver, so it is counted by the next batch
     * totals.
     */
    private void processBookTotal(byte[] data) {
        ZVTSimulatorTransaction tx = processFormerPreAuth(data, TransactionType.CAPTURE);
        if (tx != null && tx.getRc() == ResponseCodes.NO_ERROR) {
            preAuths.remove(tx);
            turnOver.add(tx);
        }
    }

    private void processRefund(byte[] data) {
        ZVTSimulatorTransaction tx = processTransaction(data, TransactionType.REFUND);
        if (tx != null && tx.getRc() == ResponseCodes.NO_ERROR) {
            turnOver.add(tx);
        }
    }

    private void processAuthorization(byte[] data) {
        ZVTSimulatorTransaction tx = processTransaction(data, TransactionType.PURCHASE);
        if (tx != null && tx.getRc() == ResponseCodes.NO_ERROR) {
            turnOver.add(tx);
        }
    }

    /**
     * Runs one payment-type command and returns lastTransaction, or null when the APDU is refused.
     * Specific amounts select a test scenario:
     */
    protected ZVTSimulatorTransaction processTransaction(byte[] data, TransactionType txType) {
        // Checks the length byte against the frame size; a mismatch gets a negative ACK and null.
        if (!checkAPDULength(data)) {
            sendNegativeACK();
            return null;
        } else {
            double amount = 0;
            double tip = 0;
            String reference = "";

            // If the request has no maximum status count, Optional.get throws and the count falls
            // back to 0, which keeps the non-vending flows.
            try
            {
                ZVTResponse tempResponse = new ZVTResponse();
                Optional<Integer> optionalMaxStatus = tempResponse.extractMaxStatusCount(Helper.byteArrayToHex(data));
                countOfMaxStatusInfo = optionalMaxStatus.get();
                log.debug("current max status set to: " + countOfMaxStatusInfo);
            }
            catch (Exception exc)
            {
                log.info("Parsing error with status count. (not provided)");
                countOfMaxStatusInfo = 0;
            }

            // A missing or unparsable amount leaves 0, which matches none of the scenario amounts
            // and reaches the default branch.
            try {
                amount =  Helper.BCDAmountToDouble(findBMP(BMP.AMOUNT, data));
            } catch (Exception e) {
                log.info("No amount was send!");
            }

            // Only requests whose hex begins with "060C" are searched for a tip; a positive tip
            // turns the type into PURCHASE_WITH_TIP.
            String tempApdu = Helper.byteArrayToHex(data);
            if (tempApdu.startsWith("060C")){
                String tmp = findTAG(TAG.TIP_AMOUNT, data);
                if (!tmp.isEmpty()) {
                    tip = Helper.BCDAmountToDouble(tmp);
                    if (tip > 0){
                       txType = TransactionType.PURCHASE_WITH_TIP;
                    }
                }
            }
            String ref = findTAG(TAG.REFERENCE, data);
            if (!ref.isEmpty()) {
                reference = Helper.hexToASCII(ref);
            }

            // An age-check tag with a zero amount makes an age-check-only authorisation, and with
            // any other amount a purchase with age check.
            String searchedAge = findTAG(TAG.AGE_CHECK, data);
            if(!searchedAge.isEmpty()) {
                    if(amount == 00.0){txType = TransactionType.AUTH_AGE_CHECK;}
                    else{txType = TransactionType.PURCHASE_WITH_AGE_CHECK;}
            }

            String cc = findBMP(BMP.CC, data);
            // A currency code unknown to ApplicationLayer is rejected with negative ACK 6F, and
            // the method returns null.
            if(!cc.isEmpty() && !ApplicationLayer.numericToCurrency.containsKey(cc)){
                // Lists every supported numeric code and its name for the log line.
                StringBuilder sb = new StringBuilder();
                boolean first = true;
                for (String key : ApplicationLayer.numericToCurrency.keySet()) {
                    if (!first)
                        sb.append(", ");
                    sb.append(key).append("=").append(ApplicationLayer.numericToCurrency.get(key));
                    first = false;

                }
                log.info("Got wrong currency code: " + cc + " only " + sb.toString() + " is supported!");
                sendNegativeACK("6F");
                return null;
            }
            else if(amount == 99.00 || amount == 9.90){
                sendPositiveACK();

                if(ConfigByte.isEcrRequiredStatusInformation()) {
                    sendMessage("04FF010A", 250);
                    sendMessage("04FF010D", 800);
                    sendMessage("04FF0157", 400);
                }
                else
                    terminalCompute(1000);

                if(!cc.isEmpty()) {
                    lastTransaction = new ZVTSimulatorTransaction(null, null, amount, tip, reference, getTraceNumberFormat(), ResponseCodes.ABORTKEY_OR_TIMEOUT, 0, currency);
                }
                else {
                    lastTransaction = new ZVTSimulatorTransaction(null, null, amount, tip, reference, getTraceNumberFormat(), ResponseCodes.ABORTKEY_OR_TIMEOUT, 0);
                }

                sendMessage(createStatusInformationMessage(lastTransaction), 550);
                sendCompletion(650);
            }
            else if(amount == 99.10 || amount == 9.10){
                sendPositiveACK();

                if(ConfigByte.isEcrRequiredStatusInformation()) {
                    sendMessage("04FF010E", 250);
                    sendMessage("04FF011D", 2300);
                }
                else
                    terminalCompute(2500);

                receiptNo++;

                if(!cc.isEmpty()) {
                    lastTransaction = new ZVTSimulatorTransaction(txType, TestCards.getRandomTestCard(), amount, tip, reference, getTraceNumberFormat(), ResponseCodes.ERROR_SYSTEMERROR, receiptNo, cc);
                }
                else {
                    lastTransaction = new ZVTSimulatorTransaction(txType, TestCards.getRandomTestCard(), amount, tip, reference, getTraceNumberFormat(), ResponseCodes.ERROR_SYSTEMERROR, receiptNo);
                }

                sendMessage(createStatusInformationMessage(lastTransaction), 550);
                sendReceipts();
                sendCompletion(650);
            }
            else if(amount >= 26.10 && amount <= 26.40){
                sendPositiveACK();

                if(ConfigByte.isEcrRequiredStatusInformation()) {
                    sendMessage("04FF010E", 250);
                    sendMessage("04FF011D", 2300);
                }
                else
                    terminalCompute(2500);

                receiptNo++;

                // The amount in cents selects the age-verification answer, for example 26.20 gives
                // 2620. Any other value in the range is a plain approved transaction.
                int temp = (int)(amount * 100);

                assignAgeResponse(txType, temp,amount, tip, reference);

                // With an age answer present the type becomes PURCHASE_WITH_AGE_CHECK and TLV
                // output is switched on, because the answer is only sent inside the TLV container.
                if(lastTransaction.ageCheckVar != null && !lastTransaction.ageCheckVar.isEmpty())
                {
                    log.debug("AgeCheck resp: " + AgeVerificationAnswer.fromHexValue(lastTransaction.ageCheckVar));
                    lastTransaction.setTransactionType(TransactionType.PURCHASE_WITH_AGE_CHECK);
                    useTLV = true;
                }

                // When the request gave a maximum status count, status-information frames are
                // repeated until the register answers with a vending response or the count is used
                // up.
                if(countOfMaxStatusInfo > 0)
                {
                    int currentCountStatus = 0;
                    currentCountStatus = loopForStatusInfoAck(currentCountStatus);
                }
                sendMessage(createStatusInformationMessage(lastTransaction), 550);
                sendReceipts();
                sendCompletion(650);
            }
            else
            {
                // With a status count and no scenario amount, the vending flow builds, answers and
                // returns the transaction itself.
                if(countOfMaxStatusInfo>0)
                    return getZvtSimulatorTransactionVending(txType, amount, reference);

                sendPositiveACK();

                // The extra frame is sent only for pre-authorisations; these frames are fixed
                // strings sent only when the config byte asks for status information.
                if(ConfigByte.isEcrRequiredStatusInformation()) {
                    log.debug("Config byte is required.");
                    sendMessage("04FF010A", 300);
                    if(txType == TransactionType.PREAUTH) {
                        sendMessage("04FF0117", 600);
                    }
                    sendMessage("04FF010E", 800);
                    sendMessage("04FF015C", 5200);
                }
                else
                    terminalCompute(5000);

                // A random card unless the amount picks one; for example 8.20 or 98.20 selects the
                // Visa test card.
                TestCards testcard = TestCards.getRandomTestCard();

                if(amount == 98.00 || amount == 8.00)
                    testcard = TestCards.getCreditCard();
                else if(amount == 98.10 || amount == 8.10)
                    testcard = TestCards.getMasterCard();
                else if(amount == 98.20 || amount == 8.20)
                    testcard = TestCards.getVisa();
                else if(amount == 98.30 || amount == 8.30)
                    testcard = TestCards.getSignatureBasedCreditCard();
                else if(amount == 97.00 || amount == 7.00)
                    testcard = TestCards.getDebitCard();
                else if(amount == 97.10 || amount == 7.10)
                    testcard = TestCards.getMaestro();
                else if(amount == 97.20 || amount == 7.20)
                    testcard = TestCards.getMasterCardDebit();
                else if(amount == 97.30 || amount == 7.30)
                    testcard = TestCards.getMaestroCtlsNoCVM();
                else if(amount == 97.40 || amount == 7.40)
                    testcard = TestCards.getMaestroCtlsPin();
                else if(amount == 97.50 || amount == 7.50)
                    testcard = TestCards.getMaestroChipPin();
                else if(amount == 110)
                {
                    Random rnd = new Random();
                    tip = 1.2 + rnd.nextDouble();
                    amount += tip;
                }

                // Pre-authorisations always use the credit test card, overriding any card chosen
                // by amount.
                if(txType == TransactionType.PREAUTH) {
                    testcard = TestCards.getCreditCard();
                }

                receiptNo++;

                // The constructor that takes a currency code is used only when the request carried
                // one.
                if(cc != null && !cc.isEmpty()) {
                    lastTransaction = new ZVTSimulatorTransaction(txType, testcard, amount, tip, reference,getTraceNumberFormat(),ResponseCodes.NO_ERROR, getReceiptNo(), cc);
                }
                else {
                    lastTransaction = new ZVTSimulatorTransaction(txType, testcard, amount,tip, reference, getTraceNumberFormat(), ResponseCodes.NO_ERROR, getReceiptNo());
                }

                // Status information, then receipts, then completion; completion reads
                // lastTransaction, which was just assigned.
                sendMessage(createStatusInformationMessage(lastTransaction), 500);
                sendReceipts();
                sendCompletion(800);
            }
        }
        return lastTransaction;
    }

    /**
     * Vending flow: after the ACK and waiting frames it repeats status information through
     * loopForStatusInfoAck. If the last frame read contains the goods-vending acknowledgement, the
     * approved transaction is completed with an administrative receipt. Otherwise the transaction
     * is rebuilt with an error result code before its receipts and completion are sent.
     */
    private ZVTSimulatorTransaction getZvtSimulatorTransactionVending(TransactionType txType, double amount, String reference) {
        receiptNo++;
        useTLV = true;
        sendPositiveACK();

        if(ConfigByte.isEcrRequiredStatusInformation()) {
            sendMessage("04FF010E", 250);
            sendMessage("04FF011D", 2300);
        }
        else
            terminalCompute(2500);

        int currentCountStatusInfo=0;

        lastTransaction = new ZVTSimulatorTransaction(txType, TestCards.getRandomTestCard(), amount, reference, getTraceNumberFormat(), ResponseCodes.NO_ERROR, getReceiptNo());

        if(countOfMaxStatusInfo > 0)
        {
            currentCountStatusInfo = loopForStatusInfoAck(currentCountStatusInfo);

            // currentMessage holds the last frame read in the loop, or null after a read timeout.
            if(currentMessage != null && currentMessage.contains(TransportLayer.ACK_GOODS_VENDING))
            {
                String receipTemp = ReceiptGenerator.getAdministrativeReceipt(lastTransaction);
                sendMessage(receipTemp, 200);
                sendReceipts();
                sendCompletion(650);
                return lastTransaction;
            }

            if (countOfMaxStatusInfo ==currentCountStatusInfo - 1 ) {
                lastTransaction = new ZVTSimulatorTransaction(txType, TestCards.getRandomTestCard(), amount, reference, getTraceNumberFormat(), ResponseCodes.REVERSAL_NOT_POSSIBLE, getReceiptNo());
            }
            else {
                lastTransaction = new ZVTSimulatorTransaction(txType, TestCards.getRandomTestCard(), amount, reference, getTraceNumberFormat(), ResponseCodes.ERROR_NOT_ALLOWED, getReceiptNo());
            }
            String receipTemp = ReceiptGenerator.getAdministrativeReceipt(lastTransaction);
            sendMessage(receipTemp, 200);
            sendReceipts();
            sendCompletion(800);
            return lastTransaction;
        }
        // Plain completion path used when no status repetition takes place.
        sendMessage(createStatusInformationMessage(lastTransaction), 500);
        sendReceipts();
        sendCompletion(650);
        log.debug("Send completed");
        return lastTransaction;
    }

    /**
     * Each round waits WaitTimeForStatusInfo, writes a status-information frame directly with send
     * (without waiting for an ACK), waits 650 ms and reads one frame. The loop stops early on a
     * vending deny or acknowledgement, and a failed write throws. It returns the number of rounds
     * done: with a maximum of 3 and no vending answer it returns 3.
     */
    private int loopForStatusInfoAck(int currentCountStatusInfo)
    {
        while(currentCountStatusInfo < countOfMaxStatusInfo) {
            currentCountStatusInfo++;
            String statusInfo = createStatusInformationMessage(lastTransaction);
            terminalCompute(WaitTimeForStatusInfo);
            if (!send(statusInfo))
                throw new RuntimeException("Not able to send message to PT!");
            terminalCompute(650);
            currentMessage = readMessage();

            // No answer within the read timeout (null) is no vending response
            if(currentMessage != null && (currentMessage.contains(TransportLayer.DENY_GOODS_VENDING) || currentMessage.contains(TransportLayer.ACK_GOODS_VENDING)))
            {
                log.debug("Stopped sending status info due to vending response.");
                break;
            }
        }
        return currentCountStatusInfo;
    }

    /**
     * Maps the amount in cents to a result code and age answer: 2610 is not allowed with minimum
     * age not reached, 2620 is approved with minimum age reached, and 2630 and 2640 are system
     * errors with card or verification not supported. Every other value is a plain approval with
     * no age answer. The static receipt counter has already been incremented by the caller.
     */
    private static void assignAgeResponse(TransactionType txType, int temp, double amount, double tip, String reference) {
        switch (temp) {
            case 2610:
                lastTransaction = new ZVTSimulatorTransaction(txType, TestCards.getRandomTestCard(), amount, tip, reference, getTraceNumberFormat(), ResponseCodes.ERROR_NOT_ALLOWED, receiptNo, AgeVerificationAnswer.MIN_AGE_NOT_REACHED);
                break;
            case 2620:
                lastTransaction = new ZVTSimulatorTransaction(txType, TestCards.getRandomTestCard(), amount, tip, reference, getTraceNumberFormat(), ResponseCodes.NO_ERROR, receiptNo, AgeVerificationAnswer.MIN_AGE_REACHED);
                break;
            case 2630:
                lastTransaction = new ZVTSimulatorTransaction(txType, TestCards.getRandomTestCard(), amount, tip, reference, getTraceNumberFormat(), ResponseCodes.ERROR_SYSTEMERROR, receiptNo, AgeVerificationAnswer.CARD_NOT_SUPPORTED);
                break;
            case 2640:
                lastTransaction = new ZVTSimulatorTransaction(txType, TestCards.getRandomTestCard(), amount, tip, reference, getTraceNumberFormat(), ResponseCodes.ERROR_SYSTEMERROR, receiptNo, AgeVerificationAnswer.VERIFICATION_NOT_SUPPORTED);
                break;
            default:
                lastTransaction = new ZVTSimulatorTransaction(txType, TestCards.getRandomTestCard(), amount, tip, reference, getTraceNumberFormat(), ResponseCodes.NO_ERROR, receiptNo);
                break;
        }
    }

    /**
     * Needs at least 9 bytes and a consistent length. The target is the newest pre-authorisation
     * when lastTransaction is a pre-authorisation, and otherwise the newest turnover entry. The
     * request's receipt number must equal both the target's and the current counter, so only the
     * most recent receipt can be reversed. Its amount must equal the target's amount or be lower.
     */
    public void processReversal(byte[] data) {
        if (data.length < 9) {
            sendNegativeACK();
            log.info("APDU has not the minimum length - 3 byte password + 2 byte receipt no");
        } else if (!checkAPDULength(data)) sendNegativeACK();
        else {
            Helper.byteArrayToHex(data);

            sendPositiveACK();

            terminalCompute(500);
            // Inside this method, plain receiptNo means this local value parsed from the request;
            // the static counter is written as ZVTClientSimulator.receiptNo.
            Integer receiptNo = null;
            Double amount = null;
            try {
                // The receipt-number field holds decimal digits, so its hex text is parsed as a
                // decimal number: "0012" gives 12.
                receiptNo = Integer.parseInt(findBMP(BMP.RECEIPT_NO, data));
            } catch (Exception e) {
                log.error("ReceiptNo parsing error!");
            }
            try {
                amount = Helper.BCDAmountToDouble(findBMP(BMP.AMOUNT, data));
            } catch (Exception e) {
                log.error("Parsing error with amount or not provided.");
                // An amount that is missing or cannot be parsed becomes 0.0, which is lower than
                // any positive original amount and so passes the amount check.
                amount = 0.0;
            }

            ZVTSimulatorTransaction transactionToCancel = null;
            if (lastTransaction != null && lastTransaction.getTransactionType() == TransactionType.PREAUTH) {
                if (preAuths != null && !preAuths.isEmpty()) transactionToCancel = preAuths.get(preAuths.size() - 1);
            } else {
                if (turnOver != null && !turnOver.isEmpty()) transactionToCancel = turnOver.get(turnOver.size() - 1);
            }

            if (transactionToCancel != null
                    && transactionToCancel.getReceiptNo() == receiptNo
                    && getReceiptNo() == receiptNo
                    && (amount == null || Double.compare(amount, transactionToCancel.getAmount()) == 0 || amount < transactionToCancel.getAmount())) {

                if (amount < transactionToCancel.getAmount())
                    log.debug("Adj transaction in cancel");

                // The transaction keeps its original type for the receipt, becomes a CANCEL, gets
                // a new trace number and takes the current counter value before the counter
                // advances.
                transactionToCancel.setOriginalTransactionType(transactionToCancel.getTransactionType());
                transactionToCancel.setTransactionType(TransactionType.CANCEL);
                transactionToCancel.createNewTracenumber();
                transactionToCancel.setReceiptNo(ZVTClientSimulator.receiptNo);
                transactionToCancel.resetReceiptByInitialTx();
                ZVTClientSimulator.receiptNo++;

                if(ConfigByte.isEcrRequiredStatusInformation()) {
                    sendMessage("04FF010E", 1000);
                    sendMessage("04FF015C", 5000);
                }
                else
                    terminalCompute(6000);

                sendMessage(createStatusInformationMessage(transactionToCancel), 650);
                lastTransaction = transactionToCancel;

                sendReceipts();
                sendCompletion(200);

                // The reversed transaction leaves turnOver so batch totals no longer count it.
                turnOver.remove(transactionToCancel);
            } else {
                log.debug("Wrong parameters were used!");
                terminalCompute(500);
                if(ConfigByte.isEcrRequiredStatusInformation()) {
                    sendMessage("04FF010D", 200);
                    terminalCompute(150);
                }
                // If the receipt number matched the target but another check failed, the answer is
                // abort/timeout; otherwise it is already reversed.
                if (transactionToCancel != null && transactionToCancel.getReceiptNo() == receiptNo) {
                    lastTransaction = new ZVTSimulatorTransaction(getTraceNumberFormat(), ResponseCodes.ABORTKEY_OR_TIMEOUT);
                } else {
                    lastTransaction = new ZVTSimulatorTransaction(getTraceNumberFormat(), ResponseCodes.ALREADY_REVERSED);
                }
                sendMessage(createStatusInformationMessage(lastTransaction), 150);
                sendCompletion(800);
            }
        }
    }

    /**
     * Looks up a pre-authorisation by the long trace-number tag, and the last match in preAuths
     * wins. A capture needs a non-zero amount no higher than the pre-authorised one. A cancel
     * needs no amount or exactly the same amount. For example, a 50.00 pre-authorisation captured
     * with 30.00 is rewritten in place with amount 30.00, while a capture of 60.00 is declined. It
     * returns null only when the frame is refused; otherwise it returns the new lastTransaction.
     */
    private ZVTSimulatorTransaction processFormerPreAuth(byte[] data, TransactionType txType) {
        if (data.length < 6) {
            sendNegativeACK();
            log.info("APDU has not the minimum length - 2 byte receipt no");
            return null;
        } else if (!checkAPDULength(data)) {
            sendNegativeACK();
            return null;
        } else {
            sendPositiveACK();

            terminalCompute(500);
            Double amount = null;
            try {
                // A missing amount stays null, which a cancel accepts and a capture refuses.
                amount = Helper.BCDAmountToDouble(findBMP(BMP.AMOUNT, data));
            } catch (Exception e) {
                amount = null;
            }
            String traceNumber = findTAG(TAG.TRACE_NUMBER_LONG, data);
            ZVTSimulatorTransaction transactionToProccess = null;

            for (ZVTSimulatorTransaction tx : preAuths) {
                if(tx.getTracenumber().equals(traceNumber))
                    transactionToProccess = tx;
            }

            if (transactionToProccess != null
                    &&  ((txType == TransactionType.CAPTURE && amount != null && amount!=0.0 && amount<=transactionToProccess.getAmount())
                        || (txType == TransactionType.PREAUTH_CANCEL && (amount == null || Double.compare(amount, transactionToProccess.getAmount()) == 0)))) {

                receiptNo++;

                if(txType == TransactionType.PREAUTH_CANCEL) {
                    // A cancelled pre-authorisation is shown with the SVK test card instead of its
                    // original card.
                    transactionToProccess.setCard(TestCards.getSVKCard());
                    transactionToProccess.setOriginalTransactionType(transactionToProccess.getTransactionType());
                    transactionToProccess.setTransactionType(TransactionType.PREAUTH_CANCEL);
                }
                else if(txType == TransactionType.CAPTURE) {
                    transactionToProccess.setOriginalTransactionType(transactionToProccess.getTransactionType());
                    transactionToProccess.setTransactionType(TransactionType.CAPTURE);
                    transactionToProccess.setAmount(amount);
                }

                // The found instance is updated in place, so the caller can remove it from
                // preAuths.
                transactionToProccess.resetReceiptByInitialTx();
                transactionToProccess.setReceiptNo(receiptNo);
                transactionToProccess.setRc(ResponseCodes.NO_ERROR);
                transactionToProccess.createNewTracenumber();


                if(ConfigByte.isEcrRequiredStatusInformation()) {
                    sendMessage("04FF010E", 1000);
                    sendMessage("04FF015C", 5000);
                }
                else
                    terminalCompute(6000);

                sendMessage(createStatusInformationMessage(transactionToProccess), 650);
                lastTransaction = transactionToProccess;

                sendReceipts();
                sendCompletion(200);
            } else {
                terminalCompute(500);

                if(ConfigByte.isEcrRequiredStatusInformation()) {
                    sendMessage("04FF010E", 200);
                    sendMessage("04FF011D", 600);
                }

                receiptNo++;

                // The failure result depends on the previous transaction: declined with its card
                // and amounts, a system error with the SVK card, or abort/timeout when there is no
                // previous transaction or the request has no trace number.
                if(lastTransaction != null && lastTransaction.getCard()!=null && !traceNumber.isEmpty())
                {
                    lastTransaction = new ZVTSimulatorTransaction(txType, lastTransaction.getCard(), lastTransaction.getAmount(), lastTransaction.getTipAmount(), null, traceNumberFormat, ResponseCodes.ERROR_DECLINED, getReceiptNo());
                }
                else if(lastTransaction != null && lastTransaction.getCard()==null && !traceNumber.isEmpty())
                {
                    if (currency != null && !currency.isEmpty()) {
                        lastTransaction = new ZVTSimulatorTransaction(txType, TestCards.getSVKCard(), 0.0, 0.0, "", traceNumberFormat, ResponseCodes.ERROR_SYSTEMERROR, getReceiptNo());
                    } else {
                        lastTransaction = new ZVTSimulatorTransaction(txType, TestCards.getSVKCard(), 0.0, null, traceNumberFormat, ResponseCodes.ERROR_SYSTEMERROR, getReceiptNo());
                    }
                }
                else {lastTransaction = new ZVTSimulatorTransaction(null, null, null, null, getTraceNumberFormat(), ResponseCodes.ABORTKEY_OR_TIMEOUT, getReceiptNo());}

                sendMessage(createStatusInformationMessage(lastTransaction), 150);
                sendReceipts();
                sendCompletion(800);
            }
        }
        return lastTransaction;
    }

    /**
     * Resends the status information and receipts of lastTransaction; with no previous transaction
     * it answers with abort/timeout and no receipts.
     */
    private void processRepeatReceipt(byte[] data) {
        if (data.length < 6) {
            sendNegativeACK();
            log.info("APDU has not the minimum length - 3 byte password");
        } else if (!checkAPDULength(data)) sendNegativeACK();
        else {
            sendPositiveACK();

            if (lastTransaction == null) {
                ZVTSimulatorTransaction tx = new ZVTSimulatorTransaction(null, null, null, null, getTraceNumberFormat(), ResponseCodes.ABORTKEY_OR_TIMEOUT, getReceiptNo());
                sendMessage(createStatusInformationMessage(tx), 150);
                sendCompletion(1200);
            } else {
                sendMessage(createStatusInformationMessage(lastTransaction), 650);
                sendReceipts();
                sendCompletion(800);
            }
        }
    }

    /**
     * Builds an administrative transaction from the current turnover list. For a close batch the
     * list is replaced, the end-of-day count increases and the receipt counter resets to 0 after
     * the receipts are sent but before the completion.
     */
    private void processTurnoverTotalsCloseBatch(byte[] data, boolean isCloseBatch) {
        if (!checkAPDULength(data)) sendNegativeACK();
        else {
            sendPositiveACK();

            if(ConfigByte.isEcrRequiredStatusInformation()) {
                sendMessage("04FF010E", 200);
                sendMessage("04FF015C", 2200);
            }
            else
                terminalCompute(2200);

            // The administrative transaction receives the old list object; replacing turnOver
            // afterwards does not empty it.
            lastTransaction = new ZVTSimulatorAdministrativeTransaction(isCloseBatch ? TransactionType.CLOSE_BATCH : TransactionType.BATCH_TOTALS, getTraceNumberFormat(), ResponseCodes.NO_ERROR, receiptNo, turnOver);
            sendMessage(createStatusInformationMessage(lastTransaction), 650);
            sendReceipts();
            if (isCloseBatch) {
                turnOver = new LinkedList<>();
                endOfDayCount++;
                receiptNo = 0;
            }

            sendCompletion(500);
        }
    }

    /**
     * Unlike the other handlers no status-information message is sent, only the diagnosis receipts
     * and the completion.
     */
    private void processDiagnosis(byte[] data) {
        if (!checkAPDULength(data)) sendNegativeACK();
        else {
            sendPositiveACK();
            if(ConfigByte.isEcrRequiredStatusInformation()) {
                sendMessage("04FF010E", 200);
                sendMessage("04FF015C", 2200);
            }
            else
                terminalCompute(2000);

            lastTransaction = new ZVTSimulatorAdministrativeTransaction(TransactionType.DIAGNOSIS, getTraceNumberFormat(), ResponseCodes.DIAGNOSIS_NO_ERROR, receiptNo);
            sendReceipts();

            sendCompletion(600);
        }
    }

    /**
     * Only an ACK is sent, with no completion, and the config byte is cleared until the next
     * registration.
     */
    private void processLogoff(byte[] data) {
        if (!checkAPDULength(data)) sendNegativeACK();
        else {
            sendPositiveACK();
            ConfigByte.setConfigByte(0b00000000);
        }
    }

    private void processStatusEnquiry(byte[] data) {
        if (!checkAPDULength(data)) sendNegativeACK();
        else {
            sendPositiveACK();
            // Fixed reply frame for every status enquiry, sent after the ACK.
            sendMessage("060F17F0F1F9686F626578205433205357323032303032313200", 200);
        }
    }

    /**
     * Bytes 3 to 5 are a password and byte 6 is the config byte; when the frame is longer than 8
     * bytes, bytes 7 and 8 are a currency code followed by optional fields. The reply carries the
     * tid only when a known currency code was sent; otherwise a fixed refusal frame is sent.
     */
    private void processRegistration(byte[] data) {
        if (data.length < 7) {
            sendNegativeACK();
            log.info("APDU has not the minimum length - 3 byte password + 1 byte config byte");
        } else if (!checkAPDULength(data)) sendNegativeACK();
        else {
            sendPositiveACK();
            String cc = "";
            log.debug("Password: " + Helper.byteArrayToHex(new byte[]{data[3], data[4], data[5]}));
            log.debug("ConfigByte: " + Helper.byteArrayToHex(new byte[]{data[6]}));
            ConfigByte.setConfigByte(data[6]);

            if (data.length > 8) {
                LinkedList<Byte> tmp = new LinkedList<>();
                for (int i = 7; i < data.length; i++)
                    tmp.add(data[i]);
                cc = Helper.byteArrayToHex(new byte[]{tmp.get(0), tmp.get(1)});
                log.debug("Currency: " + ApplicationLayer.numericToCurrency.get(cc));
                // An unknown code is left for the refusal below
                if (ApplicationLayer.numericToCurrency.containsKey(cc)) setCurrency(ApplicationLayer.numericToCurrency.get(cc));
                // Drops the two currency bytes so that parsing continues with the optional fields.
                tmp = new LinkedList<>(tmp.subList(2, tmp.size()));

                // 0x03 is followed by one service byte, 0x06 turns TLV output on and ends parsing,
                // and any other byte ends parsing with a log entry.
                while (tmp.size() > 0) {
                    switch (Helper.getUnsignedByte(tmp.get(0))) {
                        case 0x03:
                            if (tmp.size() < 2) {
                                log.debug("Can't parse all bytes: " + Helper.byteArrayToHex(Helper.byteListToByteArray(tmp)));
                                tmp = new LinkedList<>();
                                break;
                            }
                            log.debug("Service-Byte: " + Helper.byteArrayToHex(new byte[]{tmp.get(1)}));
                            tmp = new LinkedList<>(tmp.subList(2, tmp.size()));
                            break;
                        case 0x06:
                            log.debug("Got TLV-Container, will send TLV container after transaction..");
                            useTLV = true;
                            tmp = new LinkedList<>();
                            break;
                        default:
                            log.debug("Can't parse all bytes: " + Helper.byteArrayToHex(Helper.byteListToByteArray(tmp)));
                            tmp = new LinkedList<>();
                            break;
                    }
                }
            }

            if (!cc.isEmpty() && ApplicationLayer.numericToCurrency.containsKey(cc))
                sendMessage("060F0529" + String.format("%8s", tid).replace(' ', '0'), 200);
            else
                sendMessage("841E036F0978", 200);
        }
    }

    /**
     * Sends each receipt of lastTransaction with a 1000 ms pause, each waiting for its own ACK.
     */
    private void sendReceipts() {
        for (String receipt : lastTransaction.getReceipts()) {
            sendMessage(receipt, 1000);
        }
    }

    /**
     * Concatenates hex fields, each a BMP prefix followed by its value, then prefixes the
     * status-information control field and the computed length. Batch messages leave out the
     * leading amount, terminal ID and receipt number, and place the total amount after the trace
     * field. Diagnosis messages leave out the currency.
     */
    private String createStatusInformationMessage(ZVTSimulatorTransaction transaction) {
        String message = "";
        boolean isCloseBatch = (transaction.getTransactionType() == TransactionType.CLOSE_BATCH || transaction.getTransactionType() == TransactionType.BATCH_TOTALS);
        boolean isDiagnosis = transaction.getTransactionType() == TransactionType.DIAGNOSIS;
        boolean isPreAuth = transaction.getTransactionType() == TransactionType.PREAUTH;
        boolean isPreAuthCancel = transaction.getTransactionType() == TransactionType.PREAUTH_CANCEL;

        if (transaction.getRc() != null) message += BMP.RESULT_CODE + transaction.getRc().getRC();
        if (!isCloseBatch && !isPreAuthCancel && transaction.getAmount() != null) message += BMP.AMOUNT + Helper.getBCDAmount(transaction.getAmount());

        // Time and date both come from the same transaction timestamp.
        message += BMP.TIME + sdfTime.format(transaction.getTransactionDate());
        message += BMP.DATE + sdfDate.format(transaction.getTransactionDate());

        if (transaction.getCard() != null && transaction.getCard().getExp() != null) {
            message += BMP.EXPIRE + transaction.getCard().getExp();
        }

        if (transaction.getCard() != null && transaction.getCard().getPan() != null) {
            message += BMP.PAN + Helper.calcLLVARLength(transaction.getCard().getPan()) + transaction.getCard().getPan();
        }

        if (!isDiagnosis && ApplicationLayer.currencyLookupDictionary.containsKey(currency)) {
            message += BMP.CC + ApplicationLayer.currencyLookupDictionary.get(currency);
        }

        // The authorisation-system result code is added only for card transactions whose result
        // code carries one.
        if (transaction.getCard() != null && transaction.getRc().RC_FROM_AS != null) {
            message += BMP.RESULT_CODE_AS + "" + transaction.getRc().getRCfromAS();
        }

        if (!isCloseBatch) {
            // The format width is twice the field's byte length, so each byte holds two
            // zero-padded digits.
            message += BMP.TERMINAL_ID + String.format("%" + (BMP.TERMINAL_ID.length * 2) + "s", getTid()).replace(' ', '0');
        }

        if (!isCloseBatch) {
            message += BMP.RECEIPT_NO + "" + String.format("%" + (BMP.RECEIPT_NO.length * 2) + "s", transaction.getReceiptNo()).replace(' ', '0');
        }

        // Format 1 writes a fixed all-zero trace field here and the real trace number later in the
        // TLV container.
        if (getTraceNumberFormat() == 1 && (transaction.getAmount() != null || isDiagnosis)) {
            message += BMP.TRACE + "000000";
        }

        if (isCloseBatch && transaction.getAmount() != null && transaction.getAmount() >= 0) {
            message += BMP.AMOUNT + Helper.getBCDAmount(transaction.getAmount());
        }

        if (transaction.getCard() != null && transaction.getCard().getZVTCardTypeID() != null) {
            message += BMP.CARD_TYPE + transaction.getCard().getZVTCardTypeID();
        }

        if (transaction.getCard() != null && transaction.getCard().getBrand() != null) {
            message += BMP.CARD_NAME + Helper.calcLLVARLength(Helper.byteArrayToHex(Helper.decodeString(transaction.getCard().getBrand(), isCodepage437()))) + Helper.byteArrayToHex(Helper.decodeString(transaction.getCard().getBrand(), isCodepage437()));
        }

        if (getTraceNumberFormat() == 2)  message += BMP.TRACE + transaction.getTracenumber();

        // The TLV container is built from inner tags first, because each outer tag needs the
        // length of its already encoded content.
        if (isUseTLV()) {
            String tlv = "";
            String paymentType = "";

            if(transaction.getTipAmount() > 0){
                String tip = Helper.doubleToBCDAmount(transaction.getTipAmount());
                tlv += TAG.TIP_AMOUNT + Helper.calcTLVLength(tip) + tip;
            }

           // The reference is omitted for pre-authorisations even when one was given.
           if (isUseReference() && transaction.getReference() != null)
            {
                if (!StringHelper.isNullOrEmpty(transaction.getReference())
                && transaction.getTransactionType() != TransactionType.PREAUTH) {
                    String dec = transaction.getReference();
                    String ref = Helper.byteArrayToHex(Helper.decodeString(dec + "", isCodepage437()));
                    tlv += TAG.REFERENCE + Helper.calcTLVLength(ref) + ref;
                }
            }

            if(transaction.ageCheckVar != null && !transaction.ageCheckVar.isEmpty() && transaction.getTransactionType().equals(TransactionType.PURCHASE_WITH_AGE_CHECK))
            {
                // Drops the first two hex characters, which is one byte, of the stored age answer
                // before tagging it.
                String result = transaction.ageCheckVar.substring(2);
                tlv += TAG.AGE_VERIFICATION_RESULT + Helper.calcTLVLength(result) + result;
                log.debug("Set tag for this tx with ageCheck");
            }

            if(transaction.getCard() != null){
                paymentType += TAG.CARD_TECHNOLOGY +Helper.calcTLVLength(transaction.getCard().getZVTCardTechnology().toString())+ transaction.getCard().getZVTCardTechnology().toString();
                paymentType += TAG.CARDHOLDER_AUTHENTICATION +Helper.calcTLVLength(transaction.getCard().getZVTCardHolderAuthentication().toString())+ transaction.getCard().getZVTCardHolderAuthentication().toString();
                // The card technology and cardholder authentication tags are wrapped in a
                // payment-type tag whose length covers both.
                paymentType = TAG.PAYMENT_TYPE + Helper.calcTLVLength(paymentType) + paymentType;
            }else if (transaction.getCard() == null && !isDiagnosis && !isCloseBatch) {
                paymentType += TAG.CARD_TECHNOLOGY + Helper.calcTLVLength(CardTechnology.NFC.toString()) + CardTechnology.NFC;
                paymentType += TAG.CARDHOLDER_AUTHENTICATION + Helper.calcTLVLength(CardholderAuthentication.NO_CARDHOLDER_AUTHENTICATION.toString()) + CardholderAuthentication.NO_CARDHOLDER_AUTHENTICATION;
                paymentType = TAG.PAYMENT_TYPE + Helper.calcTLVLength(paymentType) + paymentType;
            }

            tlv += paymentType;

            if(transaction.getCard() != null && transaction.getCard().getAppID() !=null && !transaction.getCard().getAppID().isEmpty())
            {
                String application = "";
                application += TAG.APPLICATION_ID + Helper.calcTLVLength(transaction.getCard().getAppID())+ transaction.getCard().getAppID();
                // The preferred application name is always encoded with codepage 437, whatever the
                // configuration says.
                String prefName = Helper.byteArrayToHex(Helper.decodeString(transaction.getCard().getPrefAppName(), true));
                application += TAG.APPLICATION_PREFFERED_NAME +Helper.calcTLVLength(prefName)+ prefName;
                application = TAG.APPLICATION + Helper.calcTLVLength(application) + application;
                tlv += application;
            }

            if (getTraceNumberFormat() == 1 && (transaction.getAmount() != null || isDiagnosis || isCloseBatch))
            {
                tlv += TAG.TRACE_NUMBER_LONG + Helper.calcTLVLength(transaction.getTracenumber()) + transaction.getTracenumber();
            }

            // The container's own length is written after all inner tags are known.
            message += BMP.TLV_CONTAINER + Helper.calcTLVLength(tlv) + tlv;
        }
        return ControlField.STATUS_INFORMATION + Helper.calcAPDULength(message) + message;
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.CUSTOM;
    }

    @Override
    public void setInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * Reads one frame: class, instruction and a length byte; a length byte of 0xFF is followed by
     * a two-byte length, low byte first. The hex returned includes the header. A timeout drops the
     * bytes read so far and returns null.
     */
    private String readMessage() {
        int receiveCounter = 0;
        ArrayList<Byte> frameData = new ArrayList<>();
        int frameLength = 0;

        try {
            //header
            byte inp = readByte();
            try {
                if (inp == -1)
                {
                    log.debug("Client closed socket");
                    getClientSocket().close();
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            frameData.add(inp);
            frameData.add(readByte());

            byte len = readByte();
            frameData.add(len);

            // For example FF 2C 01 gives 0x01 * 256 + 0x2C = 300 body bytes.
            if (Helper.getUnsignedByte(len) == 0xFF) {
                byte loByte = readByte();
                byte hiByte = readByte();
                frameData.add(loByte);
                frameData.add(hiByte);
                frameLength = Helper.getUnsignedByte(hiByte) * 256 + Helper.getUnsignedByte(loByte);
            } else frameLength = Helper.getUnsignedByte(len);

            //data
            for (int i = 0; i < frameLength; i++) {
                frameData.add(readByte());
            }
        } catch (TimeoutException e) {
            log.error("Timeout: " + e.getMessage());
            return null;
        }

        byte[] retVal = new byte[frameData.size()];
        int i = 0;
        for (Byte b : frameData) {
            retVal[i++] = b;
        }

        String input = Helper.byteArrayToHex(retVal);
        log.debug("[RECV - HEX] << " + input);

        // Stored so the vending flow can inspect what the register sent.
        this.currentMessage = input;

        return input;
    }

    /**
     * No timeout argument means the 180000 ms default.
     */
    protected byte readByte() throws TimeoutException {
        return readByte(0);
    }

    /** A read that outlived its timeout; its byte belongs to the next readByte call. */
    private Future<Integer> pendingRead;

    /**
     * A blocking InputStream.read cannot be bounded by itself, so each byte is read on its own
     * single-thread executor and awaited with a timeout. A timeout of zero or less means TIMEOUT4
     * (180000 ms). A TimeoutException from Future.get propagates to the caller, and the read goes
     * on, so the next call takes its byte instead of starting a second read.
     */
    protected byte readByte(int timeout) throws TimeoutException {
        int inp = 0;
        timeout = timeout <= 0 ? TIMEOUT4 : timeout;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Callable<Integer> readTask = new Callable<Integer>() {
            int tmp = 0;
            @Override
            public Integer call() {
                try {
                    // An IOException is swallowed and the read yields 0.
                    tmp = in.read();
                } catch (IOException e) {
                }
                return tmp;
            }
        };

        // A read left over from an earlier timeout is awaited first, so its byte is not lost.
        Future<Integer> future = pendingRead != null ? pendingRead : executor.submit(readTask);
        pendingRead = null;
        try {
            inp = future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            pendingRead = future;
            throw e;
        } catch (InterruptedException | ExecutionException e) {
        } finally {
            // The executor is shut down on every path; a read still blocked after a timeout ends
            // with its byte, which the next call collects.
            if (pendingRead == null) future.cancel(true);
            executor.shutdown();
        }

        // The cast keeps the low eight bits, so an end-of-stream -1 becomes the byte -1.
        return (byte) inp;
    }

    protected void sendPositiveACK() {
        send(POSITIVE_ACK);
    }

    protected void sendNegativeACK() {
        sendNegativeACK("9A00");
    }

    /**
     * Deletes the stored receipt copy before refusing; the frame is "84", the error code and "00",
     * so the default becomes "849A0000".
     */
    protected void sendNegativeACK(String errorCode) {
        ReceiptGenerator.deleteReceiptCopy();
        send("84" + errorCode + "00");
    }

    /**
     * Must run after lastTransaction is set, because the completion frame is chosen from its
     * result code.
     */
    protected void sendCompletion(int terminalComputeTime) {
        if (lastTransaction == null) {
            sendMessage(CompletionErrorCode, terminalComputeTime);
        } else if (lastTransaction.getRc().getRC().equals("00")) {
            sendMessage(CompletionAllClear, terminalComputeTime);
        } else {
            sendMessage(CompletionErrorCodeE01 + lastTransaction.getRc().getRC(), terminalComputeTime);
        }

    }

    /**
     * After the pause, the frame is written and up to three answers are read; each answer that is
     * not an ACK triggers another write, so a frame can go out four times. No failure is reported
     * to the caller.
     */
    protected void sendMessage(String apdu, int terminalComputeTime) {
        terminalCompute(terminalComputeTime);

        if (send(apdu)) {
            for (int i = 0; i < MAX_BLOCKREPEATS; i++) {
                if (Objects.equals(readMessage(), POSITIVE_ACK)) {
                    return;
                }

                send(apdu);
            }
        }
    }

    /**
     * Writes the hex as raw bytes and flushes; an IOException is printed and gives false.
     */
    private boolean send(String apdu) {
        log.debug("[SEND - HEX] >> " + apdu);
        try {
            out.write(Helper.hexStringToByteArray(apdu));
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Compares byte 2 with the number of bytes after the three-byte header: 06 01 07 followed by
     * seven bytes passes. The byte is read signed, so only lengths from 0 to 127 pass.
     */
    private boolean checkAPDULength(byte[] apdu) {
        log.debug("Check APDU length");

        int length = apdu[2];

        if (apdu.length - 3 == length) {
            log.debug("APDU length ok");
            return true;
        } else {
            log.warn("APDU length not ok!");
            return false;
        }
    }

    /**
     * Skips the header, plus the three-byte password for reversal and refund, then walks the
     * fields in order, matching each leading byte against the BMP values. Fixed fields use the
     * enum length, and LLVAR and LLLVAR lengths are digits padded with F nibbles: F1 F2 gives
     * "F1F2", then "12", so 12 bytes. TLV lengths use the single-byte, 0x81 or 0x82 forms. It
     * returns the searched field as hex, or "" when it is absent, unknown or truncated.
     */
    public String findBMP(BMP searchedBMP, byte[] apdu) {
        if (apdu.length > 3) {
            boolean moreContentToParse = true;
            LinkedList<Byte> content = new LinkedList<>();

            int i = 3;
            if (Helper.getUnsignedByte(apdu[2]) == 0xFF) i = 5;

            int cl = Helper.getUnsignedByte(apdu[0]);
            int inst = Helper.getUnsignedByte(apdu[1]);

            if((cl == ControlField.REVERSAL.CLASS && inst == ControlField.REVERSAL.INSTR) ||
                    (cl == ControlField.REFUND.CLASS && inst == ControlField.REFUND.INSTR)) {
                i += 3; //skip the 3 byte password
            }

            for (; i < apdu.length; i++) {
                content.add(apdu[i]);
            }

            if (content.isEmpty()) return "";

            do {
                moreContentToParse = false;
                for(BMP b : BMP.values())
                {
                    if (Helper.getUnsignedByte(content.get(0)) != b.BMP) continue;

                    int length = b.length;
                    try {
                        if (b.type.equals("LLVAR")) {
                            if (content.size() < 3) break;
                            String tmp = String.format("%X%X", content.get(1), content.get(2));
                            content.subList(1, 3).clear();
                            tmp = tmp.replaceAll("F", "");
                            length = Integer.parseInt(tmp);
                        } else if (b.type.equals("LLLVAR")) {
                            if (content.size() < 4) break;
                            String tmp = String.format("%X%X%X", content.get(1), content.get(2), content.get(3));
                            content.subList(1, 4).clear();
                            tmp = tmp.replaceAll("F", "");
                            length = Integer.parseInt(tmp);
                        } else if (b.type.equals("TLV")) {
                            if (content.size() < 2) break;
                            if (Helper.getUnsignedByte(content.get(1)) < 0x81) {
                                length = Helper.getUnsignedByte(content.get(1));
                                content.subList(1, 2).clear();
                            } else if (Helper.getUnsignedByte(content.get(1)) == 0x81) {
                                if (content.size() < 3) break;
                                length = Helper.getUnsignedByte(content.get(2));
                                content.subList(1, 3).clear();
                            } else if (Helper.getUnsignedByte(content.get(1)) == 0x82) {
                                if (content.size() < 4) break;
                                length = Helper.getUnsignedByte(content.get(2)) * 256 + Helper.getUnsignedByte(content.get(3));
                                content.subList(1, 4).clear();
                            }
                        }
                    } catch (NumberFormatException e) {
                        break;
                    }

                    // A length that would run past the end stops the search instead of throwing.
                    if (length < 0 || content.size() < 1 + length) break;

                    List<Byte> values = new LinkedList<>(content.subList(1, 1 + length));
                    String value = Helper.byteArrayToHex(Helper.byteListToByteArray(values));
                    content.subList(0, 1 + length).clear();

                    // A field that is not the searched one has already been removed, so parsing
                    // restarts with the next field.
                    if (searchedBMP == b) {
                        return value;
                    } else {
                        moreContentToParse = true;
                        break;
                    }
                }

                if (!moreContentToParse)
                    log.warn("Can't parse all BMPs: " + Helper.byteArrayToHex(Helper.byteListToByteArray(content)));
            } while (content.size() > 0 && moreContentToParse);
        }
        return "";
    }

    /**
     * Walks the TLV container taken from the request. Bit 5 of a tag's first byte marks a
     * constructed tag, whose value is left in place so its children are parsed next. A first byte
     * of 0x1F starts a multi-byte tag that continues while bit 7 is set: 1F 15 gives tag 0x1F15.
     * It returns the value of the first tag equal to the searched one, and "" on absence or
     * truncation.
     */
    private String findTAG(TAG searchedTAG, byte[] data) {
        String tmp = findBMP(BMP.TLV_CONTAINER, data);
        data = Helper.hexStringToByteArray(tmp);
        LinkedList<Byte> tlvContainer = new LinkedList<>();
        for (byte d : data) {
            tlvContainer.add(d);
        }

        while (tlvContainer.size() > 0) {
            boolean isConstructed;
            do {
                if (tlvContainer.isEmpty()) return "";
                BitSet bitMask = BitSet.valueOf(new byte[]{tlvContainer.get(0)});
                isConstructed = bitMask.get(5);

                int tag = 0;
                int pos = 1;

                tag = tlvContainer.get(0);

                if (tlvContainer.get(0) == 0x1F || tlvContainer.get(0) == 0xFF) {
                    do {
                        if (pos >= tlvContainer.size()) return "";
                        bitMask = BitSet.valueOf(new byte[]{tlvContainer.get(pos)});
                        tmp = String.format("%02X", tag);
                        tmp += String.format("%02X", tlvContainer.get(pos));
                        try {
                            tag = Integer.parseInt(tmp, 16);
                        } catch (NumberFormatException e) {
                            return "";
                        }
                        pos++;
                    } while (bitMask.get(7));
                }

                tlvContainer.subList(0, pos).clear();

                if (tlvContainer.isEmpty()) return "";

                int len = 0;

                // Same length forms as in findBMP: below 0x81 the byte is the length, 0x81 takes
                // the next byte, and 0x82 takes the next two bytes, high byte first.
                if (Helper.getUnsignedByte(tlvContainer.get(0)) < 0x81) {
                    len = Helper.getUnsignedByte(tlvContainer.get(0));
                    tlvContainer.subList(0, 1).clear();
                } else if (Helper.getUnsignedByte(tlvContainer.get(0)) == 0x81) {
                    if (tlvContainer.size() < 2) return "";
                    len = Helper.getUnsignedByte(tlvContainer.get(1));
                    tlvContainer.subList(0, 2).clear();
                } else if (Helper.getUnsignedByte(tlvContainer.get(0)) == 0x82) {
                    if (tlvContainer.size() < 3) return "";
                    len = Helper.getUnsignedByte(tlvContainer.get(1)) * 256 + Helper.getUnsignedByte(tlvContainer.get(2));
                    tlvContainer.subList(0, 3).clear();
                }

                if (len > tlvContainer.size()) return "";

                byte[] values = new byte[len];
                for (int i = 0; i < len; i++) {
                    values[i] = tlvContainer.get(i);
                }

                // Only primitive values are consumed; a constructed tag's children stay in the
                // list for the next round.
                if (!isConstructed) tlvContainer.subList(0, len).clear();

                if (searchedTAG.TAG == tag) {
                    return Helper.byteArrayToHex(values);
                }

            } while (isConstructed);
        }
        return "";
    }

    /**
     * Simulates terminal processing time; with the no-wait option every pause becomes 200 ms, and
     * an interruption is only logged.
     */
    private void terminalCompute(long millis) {
        if (terminalComputeNoWaitTime) millis = 200;
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }
}
