/*
 * Simulates a payment terminal for a point-of-sale client. processInput parses one fixed-format
 * request string into a TecsSimulatorTransaction, answers it according to its message type, and
 * returns a length-prefixed, fixed-width reply built by generateResponse. The configuration, the
 * list of handled transactions and the two turnover lists are static, so all instances share them.
 * The first construction while tid is empty loads the configuration, and resetConfig makes the
 * next construction reload it. Accepted purchases, captures and credit notes feed the turnover
 * lists, cancellations and captures look up earlier transactions by id, and a batch close totals
 * and then empties the turnover lists. Intermediate status frames go straight to the output stream
 * through send, and terminalCompute inserts delays that mimic terminal processing.
 */
package at.evronix.pos.ecr.tecs;

import at.evronix.helper.CardTechnology;
import at.evronix.helper.I18n;
import at.evronix.helper.StringHelper;
import at.evronix.helper.TestCards;
import at.evronix.pos.gateway.GatewayProtocolBase;
import at.evronix.pos.gateway.ProtocolType;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

/**
 * This is a simulator for test purposes only! Please do not use in production
 * environment!
 */
public class TecsClientSimulator extends GatewayProtocolBase {
    // Fixed values returned in every simulated response
    private static final String VU = "3510000001";
    /**
     * These widths match the reply layout: OPERATOR_ID is 12 characters including its trailing
     * space and SERIAL_NO is 9. Those are the widths generateResponse formats them to, so neither
     * is cut or padded.
     */
    private static final String OPERATOR_ID = "00000542980 ";
    private static final String SERIAL_NO = "00 012 80";

    // Logger
    private static ILogger log;
    /**
     * An empty tid marks the configuration as not yet loaded. The constructor calls loadConfig
     * only while it is empty, and resetConfig empties it again. Like every static field here, it
     * is shared by all instances.
     */
    private static String tid = "";
    private static String password;
    private static String terminalLanguage;
    /**
     * The true default holds only until loadConfig runs. Boolean.parseBoolean returns false for a
     * missing property, so a file without this key turns the shortened delays off.
     */
    private static boolean terminalComputeNoWaitTime = true;
    private static boolean partialCancelAllowed = false;
    private static boolean unattendedMode = false;
    private static boolean useCardToken = false;

    /**
     * Accepted purchases and captures go into turnOverCredit and credit notes into turnOverDebit.
     * A cancellation removes its original from them, and CLOSE_BATCH totals both and then replaces
     * them with empty lists.
     */
    private static List<TecsSimulatorTransaction> turnOverCredit = new LinkedList<>();
    private static List<TecsSimulatorTransaction> turnOverDebit = new LinkedList<>();
    /**
     * Holds the final request object of every request that parsed, whatever its response code. A
     * batch close does not empty it, so cancellations and captures can still find transactions
     * from before the last close.
     */
    private static List<TecsSimulatorTransaction> transactions = new ArrayList<>();

    private InputStream in;
    /**
     * send writes intermediate status frames here. It must be set through setOutputStream before
     * processInput runs in unattended mode or with an amount that emits a status frame.
     */
    private OutputStream out;

    /**
     * Assigns the shared logger before loadConfig, which logs through it. The configuration is
     * loaded only on the first construction or after resetConfig.
     */
    public TecsClientSimulator() {
        log = LogManager.getLogger();
        if (tid.isEmpty()) {
            loadConfig();
        }
    }
    /**
     * Reads evronix.gateway.properties from the working directory into the shared static fields,
     * hands the terminal language to I18n, then logs the resulting settings. On an IOException the
     * fields keep their previous values.
     */
    private static void loadConfig() {
        try {
            Properties configFile = new Properties();
            FileInputStream fr = new FileInputStream(new File("evronix.gateway.properties"));
            configFile.load(fr);
            // The default is eight zeros. The value is brought to eight characters and spaces are
            // replaced by zeros, so request TIDs must match this zero-filled form exactly.
            tid = StringHelper.padLeft(configFile.getProperty("evronix.tid", "00000000"), 8).replace(' ', '0');
            // Unlike the TID, spaces in the padded password are kept. processInput compares the
            // request password against this padded string with equals.
            password = StringHelper.padLeft(configFile.getProperty("evronix.tecs.password", "        "), 8);
            terminalLanguage = configFile.getProperty("evronix.terminalLanguage").toUpperCase();
            terminalComputeNoWaitTime = Boolean.parseBoolean(configFile.getProperty("evronix.terminalComputeNoWaitTime"));
            partialCancelAllowed = Boolean.parseBoolean(configFile.getProperty("evronix.tecs.partialCancelAllowed"));
            unattendedMode = Boolean.parseBoolean(configFile.getProperty("evronix.tecs.unattendedMode"));
            useCardToken = Boolean.parseBoolean(configFile.getProperty("evronix.tecs.useCardToken"));
            I18n.setLanguage(terminalLanguage);
        } catch (IOException e) {
            // tid is assigned only after the file has loaded, so a failed load leaves it empty and
            // the next constructor call tries again.
            log.warn("Can't load zvt config params! " + e.getMessage());
        }
        log.debug("TECS Client Config");
        log.debug("-----------------");
        log.debug("Terminal ID (TID): " + tid);
        log.debug("Terminal Password: ********");
        log.debug("Terminal Language: " + terminalLanguage);
        log.debug("Unattended Mode: "+unattendedMode);
        log.debug("Partial Cancel allowed: "+partialCancelAllowed);
        log.debug("Use Card Token: "+useCardToken);
        log.debug("No wait time while terminal compute: "+terminalComputeNoWaitTime);

    }

    /**
     * Accessors for the loaded configuration. They return whatever loadConfig last stored, or the
     * initial value if it has not completed.
     */
    protected static String getTid() {
        return tid;
    }
    protected static String getPassword() {
        return password;
    }
    protected static String getTerminalLanguage() {
        return terminalLanguage;
    }
    /**
     * Clears only tid. The other settings, the turnover lists and the transaction list stay as
     * they are until the next construction reloads the configuration.
     */
    public static void resetConfig() {
        tid = "";
    }

    /**
     * Converts an amount in major units to an integer string of minor units, as used in the TIP,
     * TOTAL and EOD fields. For example, 12.5 becomes 1250.0 and is formatted as "1250".
     */
    private static String getBCDAmount(double amount) {
        double tempInput = amount;
        tempInput = tempInput * 100;

        BigDecimal output = BigDecimal.valueOf(tempInput);
        // The "#" pattern prints no fraction digits. Any remainder below one minor unit is rounded
        // away by DecimalFormat's default half-even mode rather than printed.
        DecimalFormat format = new DecimalFormat("#");
        format.setDecimalSeparatorAlwaysShown(false);

        // output in data element
        return format.format(output);
    }

    /**
     * Handles one request string end to end: parses it, checks TID and password, runs the branch
     * for its message type, stores the response code on the request, appends the request to
     * transactions, and returns the reply text. Parse failures return early without being
     * recorded, while every other path reaches the recording step. Some branches also push status
     * frames through send and sleep via terminalCompute before returning.
     */
    @Override
    public String processInput(String req) {
        TecsSimulatorTransaction request;
        ResponseCodes responseCode;
        // Used only when a cancellation or capture matches, to keep the client's new id across the
        // copy of the original.
        String transactionId;
        TecsSimulatorTransaction transactionToProcess;

        log.debug("TecsClientSimulator started...");
        log.debug("[REQ >>] " + req);

        // first evaluate the request string
        log.debug("Evaluate request string for consistency...");

        try {
            // The constructor rejects malformed input with IllegalArgumentException. That case is
            // answered without touching any shared list.
            request = new TecsSimulatorTransaction(req);
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage());
            // The reply uses transaction id "0" because the request's own id could not be read.
            return generateResponse(new TecsSimulatorTransaction("0", TecsMessageType.TRANSACTION_RESPONSE),
                    ResponseCodes.INVALID_MESSAGE);
        }

        // Starting from OK lets later branches test responseCode == OK to see whether an earlier
        // check already failed.
        responseCode = ResponseCodes.OK;

        // now check if passwort and tid ist correct
        if (!request.getPassword().equals(password) || !request.getTid().equals(tid)) {
            // The purchase and cancellation branches do their main work only while responseCode is
            // still OK, so this code carries through for them. Branches that assign their own code
            // replace it.
            responseCode = ResponseCodes.INVALID_TERMINAL;
            log.warn(
                    "Terminal ID (TID) or Password not match! Expected TID " + tid + " got from request: "
                            + request.getTid());
        }

        // Now respond depending on the message type
        switch (request.getMessageType()) {
            case TERMINAL_STATUS:
                // A status query waits about half a second, then reports PINPAD_READY. This
                // assignment replaces any earlier code.
                terminalCompute(500);
                responseCode = ResponseCodes.PINPAD_READY;
                break;
            case PURCHASE:
            case PURCHASE_WITH_TIP:
            case CREDIT_NOTE:
                // A random test card is the default. The checks below may replace it, or set a
                // failure code that skips the card data further down.
                TestCards testCard = TestCards.getRandomTestCard();

                // the amount selects the simulated outcome or the test card
                // to use; amounts above 500 get a random tip added

                // First check if we use CARD Tokens and if true, check the passed
                // card number/token if its correct
                if (useCardToken && !StringHelper.isNullOrEmpty(request.getCardNumber())) {
                    // Only the part before the first underscore is the card reference,
                    // upper-cased. For example, a token "abc_1" is looked up as "ABC".
                    String cardReference = request.getCardNumber().toUpperCase().split("_")[0];
                    // With tokens enabled and a card number present, the token decides the outcome
                    // and the amount-based choices below are skipped. A known reference selects
                    // its test card; an unknown one gives INVALID_MESSAGE.
                    if (TestCards.checkCardReference(cardReference)) {
                        responseCode = ResponseCodes.OK;
                        testCard = TestCards.getTestCardByCardReference(cardReference);
                    } else {
                        responseCode = ResponseCodes.INVALID_MESSAGE;
                    }
                } else if (request.getAmount() == 99 || request.getAmount() == 9.9) {
                    responseCode = ResponseCodes.TRANSACTION_CANCELLED;
                } else if (request.getAmount() == 99.1 || request.getAmount() == 9.1) {
                    // 99.1 or 9.1 simulates a device failure. Like every non-OK code, it skips the
                    // card data block.
                    responseCode = ResponseCodes.PINPAD_DEVICE_ERROR;

                    // for testing purposes you can change what payment method
                    // (debit or credit)
                } else if (request.getAmount() == 98 || request.getAmount() == 8) {
                    // The 98.x and 8.x amounts force a credit test card and the 97.x and 7.x
                    // amounts a debit one, while the response code stays OK. For example, 98 or 8
                    // selects TestCards.getCreditCard.
                    testCard = TestCards.getCreditCard();
                } else if (request.getAmount() == 98.1 || request.getAmount() == 8.1) {
                    testCard = TestCards.getMasterCard();
                } else if (request.getAmount() == 98.2 || request.getAmount() == 8.2) {
                    testCard = TestCards.getVisa();
                } else if (request.getAmount() == 98.3 || request.getAmount() == 8.3) {
                    testCard = TestCards.getSignatureBasedCreditCard();
                } else if (request.getAmount() == 97 || request.getAmount() == 7) {
                    testCard = TestCards.getDebitCard();
                } else if (request.getAmount() == 97.1 || request.getAmount() == 7.1) {
                    testCard = TestCards.getMaestro();
                } else if (request.getAmount() == 97.2 || request.getAmount() == 7.2) {
                    testCard = TestCards.getMasterCardDebit();
                } else if (request.getAmount() == 97.3 || request.getAmount() == 7.3) {
                    testCard = TestCards.getMaestroCtlsNoCVM();
                } else if (request.getAmount() == 97.4 || request.getAmount() == 7.4) {
                    testCard = TestCards.getMaestroCtlsPin();
                } else if (request.getAmount() == 97.5 || request.getAmount() == 7.5) {
                    testCard = TestCards.getMaestroChipPin();
                } else if (request.getAmount() == 9.8 || request.getAmount() == 7.6) {
                    // Transaction Status to wait while communicate with the
                    // bank
                    TecsSimulatorTransaction statusMessage = new TecsSimulatorTransaction(
                            request.getTransactionId(), TecsMessageType.STATUS_MESSAGE);
                    // For 9.8 or 7.6, a TX_IN_PROGRESS status frame goes straight to the output
                    // stream ahead of the final reply, and the credit test card is used.
                    send(generateResponse(statusMessage, ResponseCodes.TX_IN_PROGRESS));
                    testCard = TestCards.getCreditCard();
                    terminalCompute(500);
                } else if (request.getAmount() > 500) {
                    // we never return a negative tip amount
                    Random rnd = new Random();
                    // nextDouble lies in [0, 1), so the tip lies in [1.2, 2.2). For example, 600
                    // with a tip of 1.5 becomes an amount of 601.5.
                    double tip = 1.2 + rnd.nextDouble();
                    request.setTipAmount(tip);
                    // The stored amount now includes the tip. That is why the ECR data below
                    // reports it as TOTAL and the batch close counts it once.
                    request.setAmount(request.getAmount() + request.getTipAmount());
                }

                // Now if "unattended Mode" is set to true, throw an error if
                // the credit note message type was sent
                if (unattendedMode && request.getMessageType().equals(TecsMessageType.CREDIT_NOTE)) {
                    // In unattended mode, credit notes are rejected even when the card and amount
                    // checks above passed.
                    responseCode = ResponseCodes.INVALID_MESSAGE_TYPE;
                }

                // Everything below, including the delays, status frames, turnover entries and card
                // data, happens only for a request still marked OK.
                if (responseCode == ResponseCodes.OK) {
                    // Unattended mode waits longer, then emits a fixed sequence of five status
                    // frames with pauses between them. Otherwise there is a single five-second
                    // wait, which becomes 200 ms when terminalComputeNoWaitTime is set.
                    if (unattendedMode) {
                        // First wait for the customer to insert the card
                        TecsSimulatorTransaction statusMessage = new TecsSimulatorTransaction(
                                request.getTransactionId(), TecsMessageType.STATUS_MESSAGE);
                        // A zero auth code fills the nine-character auth field of these status
                        // frames.
                        statusMessage.setAuthCode("000000000");

                        terminalCompute(3000);

                        log.info("Card inserted by customer");

                        send(generateResponse(statusMessage, ResponseCodes.TX_INITIALSE));
                        terminalCompute(500);
                        send(generateResponse(statusMessage, ResponseCodes.TX_IN_PROGRESS));
                        terminalCompute(500);
                        send(generateResponse(statusMessage, ResponseCodes.STATUS_MESSAGE_SALE));
                        terminalCompute(500);
                        send(generateResponse(statusMessage, ResponseCodes.DATA_EXCHANGE_START));
                        terminalCompute(1000);
                        send(generateResponse(statusMessage, ResponseCodes.DATA_EXCHANGE_END));
                    } else {
                        // standard case
                        // now wait for 5 seconds to, wait that a real
                        // customer had inserted a card
                        terminalCompute(5000);
                    }

                    // now add all the data
                    String txType = "";
                    // Face-to-face and pre-authorisation map to "L", MOTO to "O", and every other
                    // origin to "N". The value goes into the two-character type field of the
                    // reply.
                    switch (request.getTransactionOriginIdentifier()) {
                        case FACE2FACE:
                        case PRE_AUTHORIZATION:
                            txType = "L";
                            break;
                        case MOTO:
                            txType = "O";
                            break;
                        default:
                            txType = "N";
                    }

                    // add the transaction to the turnover list to be able
                    // to calc the eod
                    if ((request.getMessageType() == TecsMessageType.PURCHASE
                            || request.getMessageType() == TecsMessageType.PURCHASE_WITH_TIP)
                            && request.getTransactionOriginIdentifier() != TecsTxOriginIdentifier.PRE_AUTHORIZATION) {
                        // The same object is stored, so the card and brand fields set after this
                        // point are visible when CLOSE_BATCH later groups by brand.
                        // Pre-authorisations stay out of the turnover; a capture adds its own
                        // entry.
                        turnOverCredit.add(request);
                    } else if (request.getMessageType() == TecsMessageType.CREDIT_NOTE) {
                        turnOverDebit.add(request);
                    }

                    request.setTxType(txType);
                    if (useCardToken) {
                        // With tokens, the card number field carries the test card's long-format
                        // reference; otherwise it carries the PAN and expiry joined by an
                        // underscore.
                        request.setCardNumber(testCard.getCardReferenceLongFormat());
                    } else {
                        request.setCardNumber(testCard.getPan() + "_" + testCard.getExp());
                    }
                    // The brand goes both into the issuer text and into cardBrand, which is the
                    // key CLOSE_BATCH groups by.
                    request.setCardIssuer("EVRONIX UPC;" + testCard.getBrand());
                    request.setCardBrand(testCard.getBrand());

                    // Calculate tip if true
                    if (request.getTipAmount() > 0) {
                        // Example: a tip of 1.5 on a total of 601.5 gives "TIP=150;TOTAL=60150;".
                        request.setEcrData("TIP=" + getBCDAmount(request.getTipAmount()) + ";TOTAL=" + getBCDAmount(request.getAmount()) + ";");
                    } else {
                        // Without a tip the ECR data is just ";", the same placeholder the failure
                        // branches use.
                        request.setEcrData(";");
                    }

                    // Set the cardHolderVerification if MOTO
                    if (request.getTransactionOriginIdentifier() == TecsTxOriginIdentifier.MOTO) {
                        // MOTO transactions report no cardholder verification and mark the receipt
                        // footer. Other origins take the verification text from the test card.
                        request.setCardHolderAuthentication("NO CVM");
                        request.setReceiptFooter("MOTO;");
                    } else {
                        request.setCardHolderAuthentication(testCard.getZVTCardHolderAuthentication().getCardHolderAuthenticationText());
                    }
                    request.setAid(testCard.getAppID());
                    // The values set with setAc and setCvm are random hexadecimal strings of 16
                    // and 6 characters. RRN, STAN and auth code are random digits of 12, 6 and 6.
                    request.setAc(getCrypto());
                    request.setCvm(getCVM());
                    request.setRrn(getRRN());
                    request.setStan(getStan());
                    request.setAuthCode(getAuthCode());
                    request.setSerialNo(SERIAL_NO);
                    request.setOperatorId(OPERATOR_ID);
                    request.setVu(VU);
                    // The contactless flag follows the test card's technology.
                    request.setCtls(testCard.getZVTCardTechnology() == CardTechnology.NFC);
                    request.setAuthCode(getAuthCode());
                }
                break;
            case CANCELLATION:
            case CAPTURE:
                // first we need a reference to the initial transaction
                transactionToProcess = null;

                // only proceed if the terminal credentials matched
                if (responseCode == ResponseCodes.OK) {
                    // These flags are reassigned for each candidate inside the loop, and after a
                    // break they describe the matched transaction. When nothing matches, the null
                    // check below comes first, so their values decide nothing.
                    boolean transactionToProcessIsPurchase = false;
                    boolean transactionToProcessIsPreAuth = false;
                    // A cancellation counts only with the FACE2FACE origin, and a capture only
                    // with the CAPTURE origin. Other combinations leave both false and end in
                    // INVALID_TRANSACTION, unless the original is a credit note of equal amount.
                    boolean requestIsCancel = request.getMessageType().equals(TecsMessageType.CANCELLATION)
                                && request.getTransactionOriginIdentifier().equals(TecsTxOriginIdentifier.FACE2FACE);
                    boolean requestIsCapture = request.getMessageType().equals(TecsMessageType.CAPTURE)
                                && request.getTransactionOriginIdentifier().equals(TecsTxOriginIdentifier.CAPTURE);

                    // Searches in insertion order for the first transaction that meets three
                    // tests: its id equals the request's original id, it was answered OK, and it
                    // is a face-to-face purchase, a pre-authorisation purchase or a credit note.
                    for (TecsSimulatorTransaction t : transactions) {
                        // We need to check if the transaction passed by the ECR
                        // Client was a purchase or if it was a pre-auth
                        transactionToProcessIsPurchase = (t.getMessageType().equals(TecsMessageType.PURCHASE)
                                || t.getMessageType().equals(TecsMessageType.PURCHASE_WITH_TIP))
                                && t.getTransactionOriginIdentifier().equals(TecsTxOriginIdentifier.FACE2FACE);
                        transactionToProcessIsPreAuth = t.getMessageType().equals(TecsMessageType.PURCHASE)
                                && t.getTransactionOriginIdentifier()
                                        .equals(TecsTxOriginIdentifier.PRE_AUTHORIZATION);

                        // For the moment we do not differ between reported and
                        // not reported. Take the first matching transaction
                        // that was answered with OK
                        if ((transactionToProcessIsPurchase || transactionToProcessIsPreAuth
                                || t.getMessageType().equals(TecsMessageType.CREDIT_NOTE))
                                && t.getTransactionId().equals(request.getOriginalTransactionId())
                                && t.getRc().getRC().equals(ResponseCodes.OK.getRC())) {
                            transactionToProcess = t;
                            break;
                        }
                    }

                    // some datavalidation
                    if (transactionToProcess == null) {
                        // No matching original: the reply keeps the request's own data, with the
                        // ";" placeholder and a zero auth code.
                        responseCode = ResponseCodes.INVALID_TRANSACTION;
                        request.setEcrData(";");
                        request.setAuthCode("000000000");

                        // Transaction already cancelled?
                    } else if (transactionToProcess.isProcessed()
                            && (transactionToProcessIsPurchase
                                    || transactionToProcess.getMessageType().equals(TecsMessageType.CREDIT_NOTE))
                            && requestIsCancel) {
                        // A repeated face-to-face cancel of an already processed purchase or
                        // credit note is answered with the original's STAN and RRN.
                        responseCode = ResponseCodes.TRANSACTION_ALREADY_CANCELLED;
                        request.setProcessed(true);
                        request.setOriginalStan(transactionToProcess.getStan());
                        request.setRrn(transactionToProcess.getRrn());

                        // match transaction source and total amount
                    } else if ((transactionToProcess.getTransactionSourceId().equals(request.getTransactionSourceId())
                            && (transactionToProcessIsPurchase || transactionToProcessIsPreAuth) && requestIsCancel
                            && (partialCancelAllowed && request.getAmount() <= transactionToProcess.getAmount()
                                    || transactionToProcess.getAmount().equals(request.getAmount())))
                            || (transactionToProcess.getMessageType().equals(TecsMessageType.CREDIT_NOTE)
                                    && transactionToProcess.getAmount().equals(request.getAmount()))
                            || (transactionToProcessIsPreAuth && requestIsCapture
                                    && request
                                            .getAmount() <= transactionToProcess.getAmount())) {
                        // to prevent to be cancelled twice
                        transactionToProcess.setProcessed(true);

                        // prevent cancel a capture money transaction!
                        if (requestIsCancel && transactionToProcessIsPreAuth && transactionToProcess.isProcessed()) {
                            log.error(
                                    "Do not try to cancel a capture transaction! - Cancel the former preAuth!");
                        }

                        // Save the incoming transactionID
                        transactionId = request.getTransactionId();
                        // Reaching here means one of three matches. The first is a cancel from the
                        // same source for a purchase or pre-auth whose amount is equal, or not
                        // larger when partial cancels are allowed. The second is a cancel or
                        // capture of a credit note of equal amount. The third is a capture not
                        // exceeding its pre-auth: a pre-auth of 100 captured with 80 matches, and
                        // the reply carries 80. The original was marked processed above, so a
                        // repeated cancel of a purchase or credit note takes the already-cancelled
                        // branch.
                        Double requestedAmount = request.getAmount();
                        // From here the response carries a copy of the original transaction: its
                        // amount, card and auth data. Only the incoming transactionId is kept (and
                        // a capture's amount), and the STAN is freshly drawn, so the reply
                        // identifies itself by the client's new id while reporting the original sale.
                        request = new TecsSimulatorTransaction(transactionToProcess);
                        request.setTransactionId(transactionId);
                        // Only a capture replaces the copied amount with the requested one. A
                        // partial cancel still reports the original amount.
                        if (requestIsCapture) {
                            request.setAmount(requestedAmount);
                        }
                        // The copy's type field is set to "N" whatever the original carried.
                        request.setTxType("N");

                        // The original TxID and original STAN are the
                        // transactionId and the stan of the transactionToProcess
                        request.setOriginalTransactionId(transactionToProcess.getTransactionId());
                        request.setOriginalStan(transactionToProcess.getStan());
                        // A fresh random STAN identifies the reply, while the original's STAN goes
                        // into the original STAN field.
                        request.setStan(getStan());
                        request.setSerialNo(SERIAL_NO);
                        request.setOperatorId(OPERATOR_ID);
                        request.setVu(VU);

                        // and remove it from the turnover
                        if (requestIsCancel) {
                            // A cancel removes the original from the turnover list that holds it,
                            // matched by transaction id, so it drops out of the next batch totals.
                            TecsSimulatorTransaction txToRemove = null;
                            for (TecsSimulatorTransaction tx : turnOverCredit) {
                                if (tx.getTransactionId().equals(request.getOriginalTransactionId())) {
                                    txToRemove = tx;
                                }
                            }
                            // List.remove with null returns false and changes nothing when no
                            // entry matched.
                            turnOverCredit.remove(txToRemove);

                            for (TecsSimulatorTransaction tx : turnOverDebit) {
                                if (tx.getTransactionId().equals(request.getOriginalTransactionId())) {
                                    txToRemove = tx;
                                }
                            }
                            turnOverDebit.remove(txToRemove);

                        } else {
                            // add to credit
                            turnOverCredit.add(request);
                        }

                        // Transaction exists but amount does not match
                        // For capture, we could get a lower amount and this is allowed
                    } else if (transactionToProcessIsPreAuth && requestIsCapture
                            && request.getAmount() > transactionToProcess.getAmount()) {
                        // If higher, we have to throw an error
                        responseCode = ResponseCodes.AMOUT_TO_HIGH;
                        // Example: a pre-auth of 100 captured with 120 gets AMOUT_TO_HIGH and
                        // carries the pre-auth's STAN and RRN.
                        request.setProcessed(true);
                        request.setEcrData(";");
                        request.setAuthCode("000000000");
                        request.setOriginalStan(transactionToProcess.getStan());
                        request.setRrn(transactionToProcess.getRrn());

                    } else {
                        // Any other matching goes here
                        responseCode = ResponseCodes.INVALID_TRANSACTION;
                        // Everything else ends here. Examples are a cancel of 30 against a
                        // purchase of 50 while partial cancels are disabled, or a cancel from a
                        // different transaction source id.
                        request.setEcrData(";");
                        request.setAuthCode("000000000");
                    }

                    // now wait a little for clearing and than send
                    // response
                    terminalCompute(1000);
                }

                break;

            case CLOSE_BATCH:
                // now calculate the sum of credit and debit transactions
                responseCode = ResponseCodes.TECS_EOD_OK;

                // first the credit transactions
                double creditAmount = 0;
                // Closing the batch reports TECS_EOD_OK unless both turnover lists are empty. It
                // totals counts and amounts per list and per card brand.
                int creditTxCount = 0;
                // Keyed by card brand. Each entry collects the credit-side count, amount, tip and
                // total from turnOverCredit, and the debit-side count and amount from
                // turnOverDebit.
                HashMap<String, TecsSimulatorDetailedEOD> detailedEOD = new HashMap<>();
                for (TecsSimulatorTransaction tx : turnOverCredit) {
                    creditAmount += tx.getAmount();
                    creditTxCount++;

                    // detailedEOD
                    if (detailedEOD.containsKey(tx.getCardBrand())) {
                        TecsSimulatorDetailedEOD tmpEOD = detailedEOD.get(tx.getCardBrand());
                        tmpEOD.setCardBrand(tx.getCardBrand());
                        // An existing brand entry is updated in place; the put afterwards stores
                        // the same object again.
                        tmpEOD.setCreditCount(tmpEOD.getCreditCount() + 1);
                        tmpEOD.setCreditAmount(tmpEOD.getCreditAmount() + tx.getAmount());
                        tmpEOD.setTipAmount(tmpEOD.getTipAmount() + tx.getTipAmount());
                        // a purchase amount already includes its tip
                        tmpEOD.setCreditTotal(tmpEOD.getCreditTotal() + tx.getAmount());
                        detailedEOD.put(tx.getCardBrand(), tmpEOD);
                    } else {
                        TecsSimulatorDetailedEOD tmpEOD = new TecsSimulatorDetailedEOD();
                        tmpEOD.setCardBrand(tx.getCardBrand());
                        tmpEOD.setCreditCount(1);
                        tmpEOD.setCreditAmount(tx.getAmount());
                        tmpEOD.setTipAmount(tx.getTipAmount());
                        tmpEOD.setCreditTotal(tx.getAmount());
                        detailedEOD.put(tx.getCardBrand(), tmpEOD);
                    }
                }

                // now the debit transactions
                double debitAmount = 0;
                int debitTxCount = 0;
                for (TecsSimulatorTransaction tx : turnOverDebit) {
                    debitAmount += tx.getAmount();
                    debitTxCount++;
                    // detailedEOD
                    if (detailedEOD.containsKey(tx.getCardBrand())) {
                        TecsSimulatorDetailedEOD tmpEOD = detailedEOD.get(tx.getCardBrand());
                        tmpEOD.setCardBrand(tx.getCardBrand());
                        tmpEOD.setDebitCount(tmpEOD.getDebitCount() + 1);
                        tmpEOD.setDebitAmount(tmpEOD.getDebitAmount() + tx.getAmount());
                        detailedEOD.put(tx.getCardBrand(), tmpEOD);
                    } else {
                        TecsSimulatorDetailedEOD tmpEOD = new TecsSimulatorDetailedEOD();
                        tmpEOD.setCardBrand(tx.getCardBrand());
                        tmpEOD.setDebitCount(1);
                        tmpEOD.setDebitAmount(tx.getAmount());
                        tmpEOD.setTipAmount(tx.getTipAmount());
                        detailedEOD.put(tx.getCardBrand(), tmpEOD);
                    }
                }

                // if both are empty, return the empty EOD response code
                if (debitTxCount == 0 && creditTxCount == 0) {
                    // Only when neither list had an entry does the code switch to TECS_EOD_EMPTY.
                    // The TOTAL string is still filled, with zeros.
                    responseCode = ResponseCodes.TECS_EOD_EMPTY;
                }

                // Example: one purchase of 601.5 and one credit note of 10 give
                // "EOD=TOTAL:1:60150:1:1000;". With both lists empty the result is
                // "EOD=TOTAL:0:0:0:0;".
                request.setEcrData("EOD=TOTAL:" + creditTxCount + ":" + getBCDAmount(creditAmount) + ":"
                        + debitTxCount + ":" + getBCDAmount(debitAmount) + ";");

                // Builds JSON-style text by string concatenation, one object per brand. HashMap
                // iteration order is unspecified, so brands can appear in any order.
                String tmpExtras = "EOD_DATA={\"CBD\":[";
                // now go through each cardbrand in turnover list end set
                // all the values for cb, dc, da, ta, dt, cc, ct
                for (Map.Entry<String, TecsSimulatorDetailedEOD> tmp : detailedEOD.entrySet()) {
                    TecsSimulatorDetailedEOD tmpDetailedEOD = tmp.getValue();
                    // Credit-side values fill DC, DA, TA and DT, and debit-side values fill CC and
                    // CT. For example, a purchase of 601.5 with a tip of 1.5 plus a credit note of
                    // 10 for the same brand B yield
                    // {"CB":"B","DC":1,"DA":60150,"TA":150,"DT":60150,"CC":1,"CT":1000}.
                    tmpExtras += "{\"CB\":\"" + tmpDetailedEOD.getCardBrand() + "\",";
                    tmpExtras += "\"DC\":" + tmpDetailedEOD.getCreditCount() + ",";
                    tmpExtras += "\"DA\":" + getBCDAmount(tmpDetailedEOD.getCreditAmount()) + ",";
                    tmpExtras += "\"TA\":" + getBCDAmount(tmpDetailedEOD.getTipAmount()) + ",";
                    tmpExtras += "\"DT\":" + getBCDAmount(tmpDetailedEOD.getCreditTotal()) + ",";
                    tmpExtras += "\"CC\":" + tmpDetailedEOD.getDebitCount() + ",";
                    tmpExtras += "\"CT\":" + getBCDAmount(tmpDetailedEOD.getDebitAmount()) + "},";
                }
                // strip the trailing comma of the last entry
                if (!detailedEOD.isEmpty()) {
                    // With no brands the comma strip is skipped, and the result is
                    // EOD_DATA={"CBD":[]}.
                    tmpExtras = tmpExtras.substring(0, tmpExtras.length() - 1);
                }
                tmpExtras += "]}";
                request.setExtras(tmpExtras);

                // Now create a empty list of turnover
                turnOverDebit = new LinkedList<>();
                // Fresh empty lists start the next batch. The transactions list is not cleared
                // here.
                turnOverCredit = new LinkedList<>();
                break;
            case DIAGNOSIS:
                // Diagnosis test for network status of the terminal
                responseCode = ResponseCodes.KEEPALIVE_SUCCESSFULLY;
                // Diagnosis returns fixed key=value network and version data, spread over the ECR
                // data, receipt header, receipt footer and bonus points fields. Only the TID part
                // comes from the configuration.
                request.setEcrData("TID=0" + tid
                        + ";HOST=terminal-host.example;PORT=23443;MEDIA=WIFI;NAT=1.30.0;APP=5.254.0;EMV=EMV Version 001;PKG=1.15.0;SWNAME=SUNMI_ANDROID_TC_AT_1111_1100T;");
                request.setReceiptHeader("IP=192.168.100.120;SM=255.255.255.0;GW=192.168.100.1;MAC=0C:25:76:4F:D3:C2;");
                request.setReceiptFooter("DNS1=192.168.100.1;DNS2=10.0.0.1;");
                request.setBonusPoints("SN=P211199V00034;HW=1.00;FW=1.5.3;BOOT=1.01;SDK=2.03;");
                break;
            case KILL_APPLICATION:
                // Answered with KILL_APP; this class takes no other action for it.
                responseCode = ResponseCodes.KILL_APP;
                break;
            default:
                // Any message type without its own case gets INVALID_MESSAGE_TYPE, and the request
                // is still recorded with that code.
                responseCode = ResponseCodes.INVALID_MESSAGE_TYPE;
        }

        // set the response code to the transaction
        request.setRc(responseCode);

        // first add the transaction to the list of transaction
        transactions.add(request);

        // Last step is to build the response string;
        // the test flags switch to malformed responses
        boolean testBug76 = false;
        // The flags are checked in order below, and the first true one decides the reply. As
        // declared, all are false, so finalMessage is returned.
        boolean testBug76withCorrupt2ndMessage = false;
        boolean testBugXXMessage = false;
        boolean testCorruptMessage = false;
        boolean testWhitespaceMessage = false;
        boolean testEmptyMessage = false;
        boolean testRc8999Message = false;

        // A DATA_EXCHANGE_END status frame for the same transaction id, used only by the two
        // double-message variants.
        TecsSimulatorTransaction statusMessage = new TecsSimulatorTransaction(request.getTransactionId(),
                TecsMessageType.STATUS_MESSAGE);
        statusMessage.setAuthCode("000000000");
        String firstMessage = generateResponse(statusMessage, ResponseCodes.DATA_EXCHANGE_END);
        // The regular reply, carrying the response code just stored on the request.
        String finalMessage = generateResponse(request);
        // A fixed literal returned unchanged. It is not built by generateResponse, so it does not
        // reflect the current request.
        String bugXXMessage = "0993000202301261117123205747202301261117120000000000701TX_IN_PROGRESS                                                                                                                                                                                        00000000000000000000000000000000000                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                             000000000000000000000993000202301261117123205747202301261117120000000000100SALE                                                                                                                                                                                                  00000000000000000000000000000000000                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                             000000000000000000000993000202301261117123205747202301261117120000000003001DATA_EXCHANGE_START                                                                                                                                                                                   00000000000000000000000000000000000                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                             000000000000000000000993000202301261117123205747202301261117120000000003002DATA_EXCHANGE_END                                                                                                                                                                                     00000000000000000000000000000000000                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                             00000000000000000000099300020230126111712320000220230126111728895784   0000Genehmigt                                                                       L 491520******3410_3006                   EVRONIX UPC VI;Visa Debit                 00000035112541200000542980 00 000 0200000000000000000000554234000000000;OTS=20230126111712;                                                                                                                                                                                                                                                                                                                                                                                                                                                                                 NO CVM;AID: A0000000031010;AC: BCA4488CEC02D6D6;RRN,302611554234;CTLS;                                                                                                                                  0                   ";

        // double message test
        if (testBug76) {
            // Returns the status frame and the final reply joined into one string.
            return (firstMessage + finalMessage);
        }

        // double message test with corrupt second message
        if (testBug76withCorrupt2ndMessage) {
            return (finalMessage + firstMessage.substring(0, finalMessage.length() - 10));
        }

        // Corrupt message test
        if (testCorruptMessage) {
            // Drops the last ten characters, so the length prefix no longer matches the text.
            return finalMessage.substring(0, finalMessage.length() - 10);
        }

        // Whitespace message test
        if (testWhitespaceMessage) {
            // A reply made only of spaces, with no length prefix.
            return "                                  ";
        }

        // Empty message test
        if (testEmptyMessage) {
            // A single NUL character instead of a frame.
            return "\0";
        }

        // Several concatenated messages test
        if (testBugXXMessage) {
            return bugXXMessage;
        }

        // Message with pinpad error
        if (testRc8999Message) {
            // The normal reply layout, but with PINPAD_ERROR in place of the stored code. The code
            // recorded in transactions is unchanged.
            return generateResponse(request, ResponseCodes.PINPAD_ERROR);
        }

        return finalMessage;
    }

    /**
     * Uses the response code already stored on the transaction. Status frames call the
     * two-argument form, which sets their code without touching the transaction's own.
     */
    private String generateResponse(TecsSimulatorTransaction request) {
        return generateResponse(request, request.getRc());
    }
    /**
     * Builds one reply frame in this order: the transaction id, a message-type code, the date and
     * time, fixed-width fields in a set order, and a length-prefixed extras block. A four-digit
     * total length goes in front last.
     */
    private String generateResponse(TecsSimulatorTransaction request, ResponseCodes responseCode) {
        String response = "";

        // now generate the response by using the fields of the request
        response += request.getTransactionId();

        // Only terminal status and status frames keep their own type code. Every other type is
        // answered with the TRANSACTION_RESPONSE code.
        switch (request.getMessageType()) {
            case TERMINAL_STATUS:
                response += TecsMessageType.TERMINAL_STATUS.getCode();
                break;
            case STATUS_MESSAGE:
                response += TecsMessageType.STATUS_MESSAGE.getCode();
                break;
            default:
                response += TecsMessageType.TRANSACTION_RESPONSE.getCode();
        }

        response += request.getFormattedTransactionDateTime();
        // %-N.Ns left-justifies and cuts each value to exactly N characters, so every field stays
        // at a fixed offset. For example, a 6-digit auth code is padded with three spaces to 9.
        response += String.format("%-9.9s", request.getAuthCode());
        response += String.format("%-4.4s", responseCode.getRC());
        response += String.format("%-80.80s", responseCode.getResponseText());
        response += String.format("%-2.2s", request.getTxType());
        response += String.format("%-40.40s", request.getCardNumber());
        response += String.format("%-40.40s", request.getCardIssuer());
        // An empty VU becomes 15 spaces. Otherwise the value is padded to 15 and spaces are turned
        // into zeros, as with the TID.
        response += request.getVu().isEmpty() ? String.format("%-15.15s", "") : StringHelper.padLeft(request.getVu(), 15).replace(' ', '0');
        response += String.format("%-12.12s", request.getOperatorId());
        response += String.format("%-9.9s", request.getSerialNo());
        // The original transaction id is padded to 20 characters, with any spaces turned into
        // zeros.
        response += StringHelper.padLeft(request.getOriginalTransactionId(), 20).replace(' ', '0');
        response += String.format("%-6.6s", request.getStan());
        response += String.format("%-6.6s", request.getOriginalStan());
        response += "000"; // Agreement ID
        response += String.format("%-250.250s", request.getEcrData());
        response += String.format("%-20.20s", ""); // sonderbetreibernr
        response += String.format("%-20.20s", ""); // Merchantcontract
        response += String.format("%-20.20s", ""); // Filialnummer
        response += String.format("%-25.25s", ""); // Agreement mit den anderen
        response += String.format("%-50.50s", ""); // kartenartnummer
        response += String.format("%-100.100s", request.getReceiptHeader());
        response += String.format("%-100.100s", request.getReceiptFooter());
        response += String.format("%-100.100s", request.getBonusPoints());
        response += "00000000000000000000"; // TAC
        // The extras block is preceded by its length plus four. Empty extras give "0004", and a
        // 20-character extras string gives "0024".
        response += String.format("%04d", request.getExtras().length() + 4);
        response += request.getExtras();

        // Now add the message marker
        response = String.format("%04d", response.length() + 4) + response;

        // The four-digit prefix added above equals the full frame length including itself. For
        // example, a 1200-character body yields "1204".
        return response;
    }

    /**
     * Simulates terminal processing time by blocking the calling thread. When
     * terminalComputeNoWaitTime is set, every delay becomes 200 ms, so the five-second purchase
     * wait also takes 200 ms.
     */
    private void terminalCompute(long millis) {
        if (terminalComputeNoWaitTime) {
            millis = 200;
        }

        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            // An interrupt is only logged, and processing continues with the next step.
            log.error(e.getMessage());
        }
    }

    /**
     * Six random decimal digits, drawn anew on every call, so different transactions can receive
     * the same STAN.
     */
    private String getStan() {
        return getRandomAlphanumeric(6, true);
    }

    /**
     * Six random decimal digits, drawn the same way as the STAN.
     */
    private String getAuthCode() {
        return getRandomAlphanumeric(6, true);
    }

    /**
     * Six random hexadecimal characters.
     */
    private String getCVM() {
        return getRandomAlphanumeric(6, false);
    }

    /**
     * Sixteen random hexadecimal characters, stored with setAc.
     */
    private String getCrypto() {
        return getRandomAlphanumeric(16, false);
    }

    /**
     * Twelve random decimal digits for the RRN field.
     */
    private String getRRN() {
        return getRandomAlphanumeric(12, true);
    }
    /**
     * Returns n characters drawn independently from the ten digits, or from the digits plus A-F
     * when onlyNumbers is false. An n of zero gives an empty string.
     */
    private String getRandomAlphanumeric(int n, boolean onlyNumbers) {

        String alphaNumericString = "0123456789";
        // if not only numbers, append the hexadecimal charset
        if (!onlyNumbers) {
            alphaNumericString += "ABCDEF";
        }

        StringBuilder sb = new StringBuilder(n);

        for (int i = 0; i < n; i++) {
            // Math.random lies in [0, 1), so the index lies in 0..length-1, for example 0..15 for
            // the hexadecimal set.
            int index = (int) (alphaNumericString.length() * Math.random());

            sb.append(alphaNumericString.charAt(index));
        }

        return sb.toString();
    }

    @Override
    public void setInputStream(InputStream in) {
        // Stored only; processInput receives its input as a string argument.
        this.in = in;
    }

    @Override
    public void setOutputStream(OutputStream out) {
        // send relies on this stream to write the intermediate status frames.
        this.out = out;
    }

    @Override
    public ProtocolType getProtocolType() {
        // Constant framing type reported through the GatewayProtocolBase override.
        return ProtocolType.FIXED_LENGTH;
    }

    @Override
    public int getLengthField() {
        // Constant value reported through the GatewayProtocolBase override.
        return 508;
    }

    /**
     * Writes a frame at once and flushes it, so status frames reach the client before the final
     * reply that processInput returns. getBytes uses the platform default charset.
     */
    private void send(String message) {
        try {
            log.debug("[SEND >>] " + message);
            out.write(message.getBytes());
            out.flush();
        } catch (IOException ex) {
            // A write failure is printed and not rethrown, so processInput continues and still
            // returns its final reply.
            ex.printStackTrace();
        }
    }
}
