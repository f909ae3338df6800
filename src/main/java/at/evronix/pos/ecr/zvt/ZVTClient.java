/*
 * Drives a ZVT payment terminal over TCP/IP or a serial COM port. Most command methods follow the
 * same path, though some skip steps. They optionally run a forced registration and apply the
 * currency through setApplicationLayerCurrency. They then build an APDU string with
 * ApplicationLayer and send it with the TransportLayer chosen at construction. Finally they type
 * and adjust the returned ZVTResponse, store it in lastTransaction, close the connection and
 * return it. Several values are static and shared by all instances: the ConfigByte,
 * ApplicationLayer's currency name and TransportLayer.TRANSACTION_ONGOING, which most commands
 * clear at their end. Failed payment answers usually reset the currency to ApplicationLayer's
 * fallback, and approved card responses from terminals that fail the terminal-origin check are
 * replaced by an empty response.
 */
package at.evronix.pos.ecr.zvt;

import at.evronix.helper.StatusInformationListener;
import at.evronix.helper.StringHelper;
import at.evronix.helper.VendingReadyRequest;
import at.evronix.pos.ecr.ECRBase;
import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

/**
 * ZVT-Client für Zahlungsterminals (PT), angebunden über TCP/IP oder RS232.
 * <br>
 * Ist force registration aktiv, wird vor jedem Befehl eine Anmeldung am Terminal versucht.
 */

public class ZVTClient extends ECRBase {

    /**
     * Holds the response of the most recent command. Each command method replaces it, marks and
     * returns it. setFallbackCurrencyVariables writes its currency, so that method relies on a
     * command having stored a response first.
     */
    private ZVTResponse lastTransaction;
    /**
     * Chosen once at construction and never replaced. Commands send through execute and end with
     * closeConnection, or with stopConnection on the TCP variant in the abort paths.
     */
    private TransportLayer transportLayer;
    /**
     * When true, most commands first run registration() and carry on even if it fails. Only the
     * no-argument constructor also registers during construction. logon() then pauses 500 ms after
     * the registration reply.
     */
    private boolean forceRegistration;
    /**
     * Logged, not thrown, when authorization or a loyalty or voucher command discards an approved
     * card response from a terminal that fails the terminal-origin check.
     */
    private String errorText = "This API may be used exclusively with examplepay terminals," +
            " it is not allowed to use terminals of other providers!" +
            " For further information, please contact www.examplepay.example or call + 430000000-0";
    /**
     * True only while abort() runs its steps; it is set at the start of abort and reset near its
     * end.
     */
    private boolean abortMessage;
    /**
     * Intermediate status listeners, given to the transport layer's constructor; addListener and
     * removeListener change this list after construction.
     */
    private List<IntermediateStatusInformationListener> listeners = new ArrayList<>();


    /**
     * Configuration-file constructor. Host and port come from the base class, the rest from a
     * properties resource on the classpath, and the host text picks the transport.
     */
    public ZVTClient() {
        String version = ECRBase.getImplementationVersion();
        log.debug("Initializing ZVT Client V" + (version != null ? version : "?") + " (from property file)");
    	
        // The default "BE" applies until evronix.properties is read. ConfigByte is static, so the
        // last constructor run wins for all instances.
        ConfigByte.setConfigByte("BE");

        // These defaults are overwritten from the file before the transport is set up, because a
        // missing or non-numeric entry throws inside the try and ends construction.
        int timeout3 = 5000;
        int timeout4 = 180000;
        int baudRate = 9600;
        int stopBits = 2;
        int delayBetweenCommands = 0;

        configFile = new Properties();
        try {
            // getResourceAsStream gives null when the resource is absent. load then throws, and
            // the catch turns that into the same IllegalArgumentException as a bad value does.
            InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("evronix.properties");
            configFile.load(inputStream);
            // Boolean.valueOf yields false for a missing or non-true value, so an absent key
            // switches forced registration off without failing.
            forceRegistration = Boolean.valueOf(configFile.getProperty("forceRegistration"));
            ConfigByte.setConfigByte(configFile.getProperty("configByte"));
            timeout3 = Integer.valueOf(configFile.getProperty("timeout3"));
            // The terminal's long timeout is read from the com.timeout key, not from a key named
            // timeout4.
            timeout4 = Integer.valueOf(configFile.getProperty("com.timeout"));

            baudRate = Integer.valueOf(configFile.getProperty("baudRate"));
            stopBits = Integer.valueOf(configFile.getProperty("stopBits"));
            delayBetweenCommands = Integer.valueOf(configFile.getProperty("delayBetweenCommands"));

            // Copies the base-class currency into ApplicationLayer's static currency name, which
            // all instances share.
            ApplicationLayer.setCurrencyName(this.currency);

        } catch (Exception e) {
            // Every failure inside the block ends here with this message, including a value that
            // is not a number, not only a missing file.
            log.fatal("evronix.properties file not found!");
            throw new IllegalArgumentException("evronix.properties file not found!");
        }

        //Prüfung ob die angegebene HOST Variable sich auf RS 232 Verbindung bezieht
        if (super.host != null && super.host.toUpperCase().contains("COM")) {
            // A host that contains COM in any case selects the serial transport, so COM3 or com3
            // gives RS232. A null host, or any host text without those letters, gives TCP with the
            // base-class port.
            transportLayer = new SerialTransportLayer(this.listeners, super.host, baudRate, stopBits, timeout3, timeout4, delayBetweenCommands);
            log.debug("Port: " + super.host + ", Baud: " + baudRate + " Stopbits: " + stopBits + ", Timeout3: " + timeout3 +
                    ", Timeout4: " + timeout4 + ", Config-Byte: " + ConfigByte.getConfigByte() +
                    ", Force registration: " + forceRegistration + ", Delay between commands: " + delayBetweenCommands);
        } else {
            transportLayer = new TcpIPTransportLayer(this.listeners, super.host, super.port, timeout3, timeout4, delayBetweenCommands);
            log.debug("IP: " + super.host + ":" + super.port + ", Timeout3: " + timeout3 + ", Timeout4: " + timeout4 +
                    ", Config-Byte: " + ConfigByte.getConfigByte() + ", Force registration: " + forceRegistration + ", Delay between commands: " + delayBetweenCommands);
        }

        // Unlike the parameterised constructors, this one registers at once when the file enables
        // it. A failure is only logged, so construction still succeeds.
        if (forceRegistration) {
            try {
                registration();
            } catch (ECRException e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }
    }

    /**
     * TCP shortcut: timeout3 5000, timeout4 180000, config byte BE, no forced registration and no
     * delay between commands.
     */
    public ZVTClient(String host, int port) {
        this(host, port, 5000, 180000);
    }

    public ZVTClient(String host, int port, int timeout3, int timeout4) {
        this(host, port, timeout3, timeout4, "BE");
    }

    /**
     * The byte becomes two upper-case hex digits, and Formatter treats a negative byte as
     * unsigned. For example, (byte) 0xBE, which is -66, gives "BE" and 0x05 gives "05".
     */
    public ZVTClient(String host, int port, int timeout3, int timeout4, byte configByte) {
        this(host, port, timeout3, timeout4, String.format("%02X", configByte), false);
    }

    public ZVTClient(String host, int port, int timeout3, int timeout4, byte configByte, boolean forceRegistration) {
        this(host, port, timeout3, timeout4, String.format("%02X", configByte), forceRegistration);
    }

    public ZVTClient(String host, int port, int timeout3, int timeout4, byte configByte,
                     boolean forceRegistration, int delayBetweenCommands) {
        this(host, port, timeout3, timeout4, String.format("%02X", configByte), forceRegistration, delayBetweenCommands);
    }

    public ZVTClient(String host, int port, int timeout3, int timeout4, String configByte) {
        this(host, port, timeout3, timeout4, configByte, false);
    }

    public ZVTClient(String host, int port, int timeout3, int timeout4, String configByte, boolean forceRegistration) {
        this(host, port, timeout3, timeout4, configByte, forceRegistration, 0);
    }

    /**
     * Full TCP constructor that every TCP overload ends in. It sets the static config byte for all
     * instances and builds the TCP transport, but does not register here even when
     * forceRegistration is true.
     */
    public ZVTClient(String host, int port, int timeout3, int timeout4, String configByte, boolean forceRegistration, int delayBetweenCommands) {
        super("", "", host, port, timeout4, false, "EN", "EUR");

        String version = ECRBase.getImplementationVersion();
        log.debug("Initializing ZVT Client V" + (version != null ? version : "?") + " (TCP/IP)");

        ConfigByte.setConfigByte(configByte);
        this.forceRegistration = forceRegistration;

        transportLayer = new TcpIPTransportLayer(this.listeners, super.host, super.port, timeout3, timeout4, delayBetweenCommands);
        log.debug("IP: " + super.host + ":" + super.port + ", Timeout3: " + timeout3 + ", Timeout4: " + timeout4 +
                ", Config-Byte: " + ConfigByte.getConfigByte() + ", Force registration: " + forceRegistration + ", Delay between commands: " + delayBetweenCommands);
    }

    /**
     * Serial shortcut: 9600 baud and 2 stop bits, then the same default timeouts and config byte
     * as the TCP shortcuts.
     */
    public ZVTClient(String comPort) {
        this(comPort, 9600, 2);
    }

    public ZVTClient(String comPort, int baudRate, int stopBits) {
        this(comPort, baudRate, stopBits, 5000, 180000);
    }

    public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4) {
        this(comPort, baudRate, stopBits, timeout3, timeout4, "BE");
    }

    public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4, byte configByte) {
        this(comPort, baudRate, stopBits, timeout3, timeout4, String.format("%02X", configByte), false);
    }

    public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4, byte configByte,
                     boolean forceRegistration) {
        this(comPort, baudRate, stopBits, timeout3, timeout4, String.format("%02X", configByte), forceRegistration);
    }

    public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4, byte configByte,
                     boolean forceRegistration, int delayBetweenCommands) {
        this(comPort, baudRate, stopBits, timeout3, timeout4, String.format("%02X", configByte), forceRegistration, delayBetweenCommands);
    }

    public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4, String configByte) {
        this(comPort, baudRate, stopBits, timeout3, timeout4, configByte, false);
    }

    public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4, String configByte, boolean forceRegistration) {
        this(comPort, baudRate, stopBits, timeout3, timeout4, configByte, forceRegistration, 0);
    }

    /**
     * Full serial constructor that every serial overload ends in. The COM port name is kept as the
     * base-class host with port 0, and like the TCP variant it does not register during
     * construction.
     */
    public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4,
                     String configByte, boolean forceRegistration, int delayBetweenCommands) {
        super("", "", comPort, 0, timeout4, false, "EN", "EUR");

        String version = ECRBase.getImplementationVersion();
        log.debug("Initializing ZVT Client V" + (version != null ? version : "?") + " (RS232)");

        ConfigByte.setConfigByte(configByte);
        this.forceRegistration = forceRegistration;
        transportLayer = new SerialTransportLayer(this.listeners, super.host, baudRate, stopBits, timeout3, timeout4, delayBetweenCommands);
        log.debug("Port: " + super.host + ", Baud: " + baudRate + " Stopbits: " + stopBits + ", Timeout3: " + timeout3 +
                ", Timeout4: " + timeout4 + ", Config-Byte: " + ConfigByte.getConfigByte() +
                ", Force registration: " + this.forceRegistration + ", Delay between commands: " + delayBetweenCommands);

    }

    /**
     * Only the intermediate listener subtype is stored. Any other StatusInformationListener is
     * logged as an error and dropped without an exception. A null listener takes the same path
     * because instanceof is false for null.
     */
    @Override
    public void addListener(StatusInformationListener listener) {
        if (listener instanceof IntermediateStatusInformationListener) {
            addListener((IntermediateStatusInformationListener) listener);
        } else {
            log.error("The provided Interface was not the correct needed for this class. Needed: StatusInformationListener");
        }
    }

    /**
     * Adds to the list given to the transport layer; ArrayList keeps duplicates, so adding one
     * listener twice stores it twice.
     */
    public void addListener(IntermediateStatusInformationListener listener) {
        this.listeners.add(listener);
    }
    
    /**
     * ArrayList.remove drops only the first matching entry, so a listener that was added twice
     * needs two calls.
     */
    public void removeListener(IntermediateStatusInformationListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Called by the forced-registration step of the commands. All three overloads end in logon()
     * and return the response it stored in lastTransaction.
     */
    private ZVTResponse registration() throws ECRException {
        return registration(ConfigByte.getConfigByte());
    }

    /**
     * Writes the integer config byte to the static ConfigByte before registering, so it changes
     * the byte for every instance from then on.
     */
    private ZVTResponse registration(int configByte) throws ECRException {
        ConfigByte.setConfigByte(configByte);
        return registration(ConfigByte.getConfigByte());
    }

    /**
     * Registration runs the whole logon(). That also closes the connection and clears
     * TransportLayer.TRANSACTION_ONGOING before the calling command sends its own APDU.
     */
    private ZVTResponse registration(String configByte) throws ECRException {
        this.logon();
        return this.lastTransaction;
    }

    /**
     * Anmeldung am Terminal mit der angegebenen Währung.
     *
     * @param currency -- ISO Code!
     * @return Antwort der Anmeldung, null bei nicht unterstützter Währung
     */
    @Override
    public Response logon(String currency) {


        // The currency is checked and applied before anything is sent, so an unsupported currency
        // returns null without contacting the terminal.
        try {
            if (!checkCurrencyInput(currency)) {
                // The empty message makes the catch skip logging, because checkCurrencyInput has
                // already logged the rejected currency.
                throw new ECRException("");
            }
            setApplicationLayerCurrency(currency);
        } catch (ECRException e) {
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                log.error("Exception: " + e.getMessage());
            }
            return null;
        }

        final var response = logon();

        if (response.isOk()) {

            // A numeric code goes through checkCurrencyForShort and is then mapped to its letter
            // code. If the map has no entry, currency becomes null and the instance currency stays
            // as it was.
            if (isNumeric(currency)) {
                currency = ApplicationLayer.numericToCurrency.get(checkCurrencyForShort(currency));
            }

            if (currency != null) {
                this.currency = currency.toUpperCase();
                this.lastTransaction.setCurrency(ApplicationLayer.currencyLookupDictionary.get(currency));
            }
        } else {
            // A refused registration puts the static and instance currency back to the fallback,
            // so the currency just tried does not stay active for later commands.
            setFallbackCurrencyVariables();
        }

        return response;
    }

    /**
     * Resettet die currency von der kompletten verwendeten Variabeln
     */
    private void setFallbackCurrencyVariables() {
        // Resets three places in order: ApplicationLayer's static name, this instance's currency
        // and the currency on lastTransaction. The last step looks up the name set in the first,
        // so the order matters.
        ApplicationLayer.setCurrencyName(ApplicationLayer.getCurrencyNameFallback());
        log.debug("ApplicationLayer currency was reseted.");
        this.currency = ApplicationLayer.getCurrencyNameFallback();
        log.debug("Currency variable of this instance was changed to: " + this.currency);
        // lastTransaction must not be null here. This holds at every call site, since each one
        // runs after a command has stored its response.
        this.lastTransaction.setCurrency(ApplicationLayer.currencyLookupDictionary.get(ApplicationLayer.getCurrencyName()));
    }

    /**
     * Registration command. It sends the registration APDU and rewrites a completion message as
     * success. An ECRException is logged and turned into an empty ZVTResponse instead of being
     * thrown, and the connection is then closed.
     */
    @Override
    public Response logon() {
        log.info("########## Start registration command " + ControlField.REGISTRATION + getSdkVersionText() + " ##########");
        String apdu = ApplicationLayer.getRegistrationAPDU();
        log.debug("APDU: " + apdu);

        try {

            // Each command replaces lastTransaction. The returned object is the same one later
            // commands overwrite only by reassignment, not by mutation.
            lastTransaction = this.transportLayer.execute(apdu);
            // OPEN_COMMUNICATION marks registration answers, including those set off by forced
            // registration before another command.
            this.lastTransaction.setTransactionType(TransactionType.OPEN_COMMUNICATION);
            this.lastTransaction.setLanguage(this.language);

            // With forced registration on, the command that set off this registration sends its
            // own APDU at least 500 ms after the registration reply.
            if (this.forceRegistration) {
                log.debug("Sleep for 500ms");
                Thread.sleep(500);
            }

            // A completion message alone counts as success. The response is rewritten to ok, code
            // 00 and text OK, and given the lookup entry of the instance currency.
            if (this.lastTransaction.isCompletionMessage()) {
                this.lastTransaction.setOk(true);
                this.lastTransaction.setResponseCode("00");
                this.lastTransaction.setResponseText("OK");
                this.lastTransaction.setCurrency(ApplicationLayer.currencyLookupDictionary.get(this.currency));
            }

        } catch (ECRException e) {
            log.warn(e.getMessage());
            // A failed registration answers with an empty, not ok response, not the previous one
            lastTransaction = new ZVTResponse();
        } catch (InterruptedException e) {
            log.warn(e.getMessage());
            // Restores the interrupt flag. The response received before the sleep is returned
            // unchanged, without the completion-message rewrite.
            Thread.currentThread().interrupt();
        }

        // Clears the static ongoing flag, shared by all instances, so no transaction counts as
        // running after registration.
        TransportLayer.TRANSACTION_ONGOING = false;
        this.transportLayer.closeConnection();
        log.info("########## End command  ##########");

        return lastTransaction;
    }

    /**
     * Deprecated alias that runs logon() and discards its response.
     */
    @Override
    @Deprecated
    public void openCommunication() {
        this.logon();
    }

    /**
     * Abmeldung vom Terminal. Die Antwort wird immer als erfolgreich gesetzt.
     */
    @Override
    public Response logoff() {
        log.info("########## Start logoff command " + ControlField.LOGOFF + getSdkVersionText() + " ##########");
        String apdu = ApplicationLayer.getLogOffAPDU();
        log.debug("APDU: " + apdu);
        try {
            // An ECRException here is only logged; the response that replaces lastTransaction is
            // typed CLOSE_COMMUNICATION only when execute returned.
            this.lastTransaction = this.transportLayer.execute(apdu);
            this.lastTransaction.setTransactionType(TransactionType.CLOSE_COMMUNICATION);
            this.lastTransaction.setLanguage(this.language);
        } catch (ECRException e) {
            log.warn(e.getMessage());
            this.lastTransaction = new ZVTResponse();
        }

        // Logoff always reports success, even when execute threw. In that case a fresh response,
        // not the previous command's, is marked ok and returned.
        this.lastTransaction.setOk(true);
        this.lastTransaction.setResponseCode("00");
        this.lastTransaction.setResponseText("OK");

        // Like registration, logoff clears the static ongoing flag and closes the connection after
        // each attempt.
        TransportLayer.TRANSACTION_ONGOING = false;
        this.transportLayer.closeConnection();
        log.info("########## End command ##########");

        return lastTransaction;
    }

    /**
     * Deprecated alias that runs logoff() and discards its response.
     */
    @Override
    @Deprecated
    public void closeCommunication() {
        this.logoff();
    }

    /**
     * Bricht ein laufendes Kommando ab. Liefert das Terminal einen Result Code, wird dieser auf "6C" gesetzt.
     */
    @Override
    public Response abort() throws ECRException {
        abortMessage = true;

        log.info("########## Start abort command " + getSdkVersionText() + " ##########");
        // The static ongoing flag is cleared and the existing link torn down before the abort APDU
        // goes out: TCP uses stopConnection, serial the ordinary closeConnection. A purchase cut
        // off this way can end with a connection-aborted or end-of-stream exception, which
        // authorization turns into an empty response.
        TransportLayer.TRANSACTION_ONGOING = false;

        if (this.transportLayer instanceof TcpIPTransportLayer) {
            ((TcpIPTransportLayer) this.transportLayer).stopConnection();
        } else {
            this.transportLayer.closeConnection();
        }

        String apdu = ApplicationLayer.getAbortAPDU();
        log.debug("APDU: " + apdu);

        // An ECRException from sending the abort APDU propagates to the caller.
        this.lastTransaction = this.transportLayer.execute(apdu);
        this.lastTransaction.setTransactionType(TransactionType.ABORT);
        this.lastTransaction.setLanguage(this.language);

        // Any non-empty result code from the terminal is replaced with 6C and the connection is
        // closed. For example, a terminal answer of 05 comes back as 6C and is marked ok below.
        if (this.lastTransaction.getResponseCode() != null && !this.lastTransaction.getResponseCode().isEmpty()) {
            log.debug("User aborted tx, tx-code changed manually.");
            this.lastTransaction.setResponseCode("6C");
            this.transportLayer.closeConnection();
        }

        // Success here means only that the code is 6C, so an answer without a result code stays
        // not ok.
        if (this.lastTransaction.getResponseCode().equals("6C")) {
            this.lastTransaction.setOk(true);
        }

        TransportLayer.TRANSACTION_ONGOING = false;

        abortMessage = false;

        log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");

        return this.lastTransaction;
    }

    /**
     * Status enquiry: an optional forced registration, then the enquiry APDU. The terminal's
     * result code is passed through unchanged, an ECRException from execute propagates, and unlike
     * the payment commands the static ongoing flag is left alone.
     */
    @Override
    public ZVTResponse status() throws ECRException {
        if (this.forceRegistration) {
            try {
                registration();
            } catch (ECRException e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }

        log.info("########## Start status enquiry " + ControlField.STATUS_ENQUIRY + getSdkVersionText() + " ##########");
        String apdu = ApplicationLayer.getStatusEnquiryAPDU();
        log.debug("APDU: " + apdu);
        this.lastTransaction = this.transportLayer.execute(apdu);
        this.lastTransaction.setTransactionType(TransactionType.STATUS);
        this.lastTransaction.setLanguage(this.language);
        this.transportLayer.closeConnection();
        log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");

        return this.lastTransaction;
    }

    /**
     * Diagnosis works like status() but, as logon() does, rewrites a completion message to ok,
     * code 00 and text OK.
     */
    @Override
    public ZVTResponse diagnosis() throws ECRException {
        if (this.forceRegistration) {
            try {
                registration();
            } catch (ECRException e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }

        log.info("########## Start diagnosis " + ControlField.DIAGNOSIS + getSdkVersionText() + " ##########");
        String apdu = ApplicationLayer.getDiagnosisAPDU();
        log.debug("APDU: " + apdu);
        this.lastTransaction = this.transportLayer.execute(apdu);
        this.lastTransaction.setTransactionType(TransactionType.DIAGNOSIS);
        this.lastTransaction.setLanguage(this.language);

        if (this.lastTransaction.isCompletionMessage()) {
            this.lastTransaction.setOk(true);
            this.lastTransaction.setResponseCode("00");
            this.lastTransaction.setResponseText("OK");
        }
        this.transportLayer.closeConnection();
        log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");

        return this.lastTransaction;
    }

    /**
     * Receipt copy: the same flow as status(), with the response typed RECEIPT_COPY and the
     * terminal's result kept as received.
     */
    @Override
    public ZVTResponse repeatReceipt() throws ECRException {
        if (this.forceRegistration) {
            try {
                registration();
            } catch (ECRException e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }

        log.info("########## Start repeat receipt " + ControlField.REPEAT_RECEIPT + getSdkVersionText() + " ##########");
        String apdu = ApplicationLayer.getRepeatReceiptAPDU();
        log.debug("APDU: " + apdu);
        this.lastTransaction = this.transportLayer.execute(apdu);
        this.lastTransaction.setTransactionType(TransactionType.RECEIPT_COPY);
        this.lastTransaction.setLanguage(this.language);
        this.transportLayer.closeConnection();
        log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");

        return this.lastTransaction;
    }

    /**
     * End of day: the APDU takes no parameters. The flow matches status(), and the response is
     * typed CLOSE_BATCH.
     */
    @Override
    public ZVTResponse closeBatch(int client) throws ECRException {
        if (this.forceRegistration) {
            try {
                registration();
            } catch (ECRException e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }

        log.info("########## Start close batch/end of day " + ControlField.END_OF_DAY + getSdkVersionText() + " ##########");
        String apdu = ApplicationLayer.getEndOfDayAPDU();
        log.debug("APDU: " + apdu);
        this.lastTransaction = this.transportLayer.execute(apdu);
        this.lastTransaction.setTransactionType(TransactionType.CLOSE_BATCH);
        this.lastTransaction.setLanguage(this.language);
        this.transportLayer.closeConnection();
        log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");

        return this.lastTransaction;
    }

    /**
     * Turnover totals: the same flow as closeBatch(), with the turnover-totals APDU and the type
     * BATCH_TOTALS.
     */
    @Override
    public ZVTResponse batchTotals(int client) throws ECRException {
        if (this.forceRegistration) {
            try {
                registration();
            } catch (ECRException e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }

        log.info("########## Start batch totals/turnover totals " + ControlField.TURNOVER_TOTALS + getSdkVersionText() + " ##########");
        String apdu = ApplicationLayer.getTurnoverTotalsAPDU();
        log.debug("APDU: " + apdu);
        this.lastTransaction = this.transportLayer.execute(apdu);
        this.lastTransaction.setTransactionType(TransactionType.BATCH_TOTALS);
        this.lastTransaction.setLanguage(this.language);
        this.transportLayer.closeConnection();
        log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");

        return this.lastTransaction;
    }

    /**
     * These shorthand overloads fill in the instance currency and client 1 before reaching the
     * longer cancel overloads.
     */
    @Override
    public Response cancel(double amount, String receiptNo) throws ECRException, ECRCommunicationException {
        return cancel(this.currency, amount, receiptNo, 1);
    }

    @Override
    public Response cancel(double amount, String receiptNo, int client) throws ECRException, ECRCommunicationException {
        return cancel(this.currency, amount, receiptNo, client);
    }

    @Override
    public Response cancel(String currency, double amount, String receiptNo) throws ECRException, ECRCommunicationException {
        return cancel(currency, amount, receiptNo, 1);
    }

    @Override
    public Response cancel(String currency, double amount, String receiptNo, int client) throws ECRException, ECRCommunicationException {
        return cancel(currency, amount, "", receiptNo, 1);
    }

    /**
     * Reversal. The amount, the currency and the receipt number decide which of four APDU forms is
     * built. After the exchange, a failed answer resets the currency and a successful one is made
     * to carry the requested amount.
     */
    @Override
    public ZVTResponse cancel(String currency, double amount, String txId, String receiptNo, int client) throws ECRException {
        if (this.forceRegistration) {
            try {
                registration();
            } catch (ECRException e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }

        // An empty or null receipt number is only logged; the reversal is still sent with it.
        if (receiptNo == null || receiptNo.length() == 0) {
            log.error("ReceiptNo is empty!");
        }

        log.info("########## Start cancel/reversal " + ControlField.REVERSAL + " " + getSdkVersionText() + " ##########");
        String apdu = "";

        // checkCurrencyInput both validates and stores the currency, so getCurrencyName() below
        // already returns the normalised name; for example, eur becomes EUR.
        if (currency != null && !currency.isEmpty() && checkCurrencyInput(currency)) {
            if (amount > 0) {
                apdu = ApplicationLayer.getReversalAPDU(receiptNo, ApplicationLayer.getCurrencyName(), amount);
            } else {
                apdu = ApplicationLayer.getReversalAPDU(receiptNo, ApplicationLayer.getCurrencyName());
            }

            // Runs after the APDU is built. It can still throw ECRException, and then nothing is
            // sent.
            setApplicationLayerCurrency(currency);
        } else if (amount > 0) {
            // When checkCurrencyInput rejects the currency or none is given, a positive amount
            // still goes out with an empty currency name. With no amount either, only the receipt
            // number is sent.
            apdu = ApplicationLayer.getReversalAPDU(receiptNo, "", amount);
        } else {
            apdu = ApplicationLayer.getReversalAPDU(receiptNo);
        }

        log.debug("APDU: " + apdu);

        this.lastTransaction = this.transportLayer.execute(apdu);
        this.lastTransaction.setTransactionType(TransactionType.CANCEL);
        this.lastTransaction.setLanguage(this.language);

        // A failed reversal resets the static and instance currency to the fallback.
        if (!this.lastTransaction.isOk()) {
            setFallbackCurrencyVariables();
        }


        // On a successful reversal, the requested amount replaces a different amount reported by
        // the terminal. For example, a request for 12.50 answered with 0.0 is returned as 12.50.
        // An amount of 0 or less skips this step.
        if (amount > 0 && this.lastTransaction.isOk() &&
                this.lastTransaction.getAmount() != amount) {
            this.lastTransaction.setAmount(amount);
            log.debug("Transaction amount was adjusted to: " + this.lastTransaction.getAmount());
        }

        // Unlike refund, preauth and capture, cancel closes the connection without clearing
        // TransportLayer.TRANSACTION_ONGOING.
        this.transportLayer.closeConnection();
        log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");

        return this.lastTransaction;
    }

    /**
     * Interface entry point for purchases. Only amount, tip, reference and currency are passed on,
     * with client 0.
     */
    @Override
    public ZVTResponse purchase(String txId, String currency, double amount, double tip, String reference, int client, boolean forceMotoTransaction) throws ECRException {
        return authorization(amount, tip, reference, 0, currency);
    }

    /**
     * Fills in no cashback, no age check and no vending request.
     */
    private ZVTResponse authorization(double amount, double tip, String reference, int client, String currency) throws ECRException {
        return authorization(amount, tip, reference, 0.0, 0, currency, null);
    }

    /**
     * The BigDecimal cashback is converted with doubleValue before the amount-versus-cashback
     * check.
     */
    public ZVTResponse purchase(final double amount, final BigDecimal cashBackAmount) throws ECRException {
        return authorization(amount, 0.0, "", cashBackAmount.doubleValue());
    }

    public ZVTResponse purchase(final double amount, final String reference, final double instantCashBackAmount) throws ECRException {
        return authorization(amount, 0.0, reference, instantCashBackAmount);
    }

    /**
     * The age-check overloads with an int age pass an empty currency string to
     * setApplicationLayerCurrency, not the instance currency.
     */
    public ZVTResponse purchase(final double amount, final int currentAgeCheck) throws ECRException {
        return authorization(amount, 0.0, "", 0.0, currentAgeCheck, "", null);
    }

    public ZVTResponse purchase(final double amount, final int currentAgeCheck, final String reference) throws ECRException {
        return authorization(amount, 0.0, reference, 0.0, currentAgeCheck, "", null);
    }

    /**
     * NO_AGE_REQ becomes age 0, and the instance currency is used. Any other tag name must parse
     * as an int from index 2 on, or Integer.parseInt throws NumberFormatException before anything
     * is sent.
     */
    public ZVTResponse purchase(final double amount, final AgeTags currentAgeCheck) throws ECRException {
        return currentAgeCheck.equals(AgeTags.NO_AGE_REQ) ? authorization(amount, 0.0, "", 0.0, 0, this.currency, null) : authorization(amount, 0.0, "", 0.0, Integer.parseInt(currentAgeCheck.toString().substring(2)), this.currency, null);
    }

    public ZVTResponse purchase(final double amount, final String reference, final AgeTags currentAgeCheck) throws ECRException {
        // The tag name is parsed from index 2 onward and must give an integer within 0..100;
        // NO_AGE_REQ is age 0.
        return authorization(amount, 0.0, reference, 0.0, currentAgeCheck.equals(AgeTags.NO_AGE_REQ) ? 0 : Integer.parseInt(currentAgeCheck.toString().substring(2)), this.currency, null);
    }

    /**
     * Runs the vending purchase on the common ForkJoinPool through supplyAsync. An ECRException is
     * wrapped in a RuntimeException, so the future completes exceptionally and join or get
     * rethrows it wrapped.
     */
    public CompletableFuture<ZVTResponse> purchase(final double amount, final String reference, final VendingReadyRequest isReadyAllocation) {
        return CompletableFuture.supplyAsync(() -> {
            ZVTResponse result = null;

            try {
                result = authorization(amount, 0, reference, isReadyAllocation);
            } catch (ECRException e) {
                // This overload keeps the ECRException as the cause; the other two async overloads
                // keep only its message.
                throw new RuntimeException(e);
            }

            return result;
        });
    }

    /**
     * Like the vending overload above, plus the age tag. The tag is parsed inside the async task,
     * so a NumberFormatException from a bad tag also completes the future exceptionally.
     */
    public CompletableFuture<ZVTResponse> purchase(final double amount, final String reference, final VendingReadyRequest isReadyAllocation, final AgeTags currentAgeCheck) {
        return CompletableFuture.supplyAsync(() -> {
            ZVTResponse result = null;

            try {
                result = authorization(amount, 0.0, reference, 0.0, currentAgeCheck.equals(AgeTags.NO_AGE_REQ) ? 0 : Integer.parseInt(currentAgeCheck.toString().substring(2)), this.currency, isReadyAllocation);
            } catch (ECRException e) {
                throw new RuntimeException(e.getMessage());
            }

            return result;
        });
    }

    /**
     * Takes the same path as the first vending overload, but wraps only the ECRException message.
     */
    public CompletableFuture<ZVTResponse> purchase(final double amount, final String reference, final VendingReadyRequest isReadyAllocation, final int maxStatusInfoResend) {
        return CompletableFuture.supplyAsync(() -> {
            ZVTResponse result = null;

            try {
                result = authorization(amount, 0, reference, isReadyAllocation);
            } catch (ECRException e) {
                throw new RuntimeException(e.getMessage());
            }

            return result;
        });
    }


    /**
     * Vending entry point: tip and cashback 0, no age check, instance currency.
     */
    private ZVTResponse authorization(final double amount, final int tip, final String reference, final VendingReadyRequest isReadyAllocation) throws ECRException {
        return authorization(amount, 0.0, reference, 0.0, 0, this.currency, isReadyAllocation);
    }

    /**
     * Tip or cashback entry point without an age check or vending request, using the instance
     * currency.
     */
    private ZVTResponse authorization(final double amount, final double tip, final String reference, final double cashBackAmount) throws ECRException {
        return authorization(amount, tip, reference, cashBackAmount, 0, this.currency, null);
    }

    /**
     * Central purchase path. It checks age, amount and cashback, may register, applies the
     * currency, checks the reference and picks one of six APDU forms to send. It then adjusts and
     * types the response and decides whether to close the connection.
     */
    private ZVTResponse authorization(final double amount, final double tip, final String reference, final double cashBackAmount, final int currentAgeCheck, final String currency, final VendingReadyRequest isReadyAllocation) throws ECRException {
        // Ages outside 0..100 go to the final else; for example, 120 throws Provided age not
        // supported before any other check.
        if (currentAgeCheck >= 0 && currentAgeCheck <= 100) {
            // A zero or negative amount is allowed only with an age check. For example, amount 0
            // with age 18 passes this test, while amount 0 with age 0 throws.
            if (amount <= 0.0 && currentAgeCheck == 0) {
                throw new ECRException("Amount can not be null.");
            } else if (amount < cashBackAmount) {
                throw new ECRException("Amount can not be smaller than cashback");
            } else {
                if (this.forceRegistration) {
                    try {
                        registration();
                    } catch (ECRException e) {
                        log.warn("Can't perform force registration! " + e.getMessage());
                    }
                }

                // The currency is applied before the reference check, so an unsupported currency
                // raises its ECRException first.
                setApplicationLayerCurrency(currency);
                log.info("########## Start purchase/authorization command " + ControlField.AUTHORIZATION + getSdkVersionText() + " ##########");
                // StringHelper.checkReference decides what is valid. A rejected reference is
                // logged with its value and thrown without it.
                if (!StringHelper.checkReference(reference)) {
                    log.error("reference: " + reference + " A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\/=?:,;{[]}~<>|");
                    throw new ECRException("A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\\\/=?:,;{[]}~<>|");
                } else if (tip > 0.0 && cashBackAmount > 0.0) {
                    // Tip and cashback together are refused after currency and reference are
                    // handled, before anything is sent.
                    log.error("This action is not allowed! Cashback and tip cannot performed together");
                    throw new ECRException("This action is not allowed! Cashback and tip cannot performed together");
                } else {
                    try {
                        String apdu = "";
                        // The branch order sets precedence: tip, then cashback, then age with
                        // vending, age alone, vending alone, and plain. For example, age 18 with a
                        // vending request takes the third form, and age 18 without one the fourth.
                        // Since the age is at least 0 here, the != 0 and > 0 tests mean the same.
                        if (tip > 0.0) {
                            apdu = ApplicationLayer.getAuthorizationAPDU(amount, tip, reference, cashBackAmount);
                        } else if (cashBackAmount > 0.0) {
                            apdu = ApplicationLayer.getAuthorizationAPDU(amount, reference, cashBackAmount);
                        } else if (currentAgeCheck != 0 && isReadyAllocation != null) {
                            apdu = ApplicationLayer.getAuthorizationAPDU(amount, isReadyAllocation, reference, currentAgeCheck);
                        } else if (currentAgeCheck > 0) {
                            apdu = ApplicationLayer.getAuthorizationAPDU(amount, reference, currentAgeCheck);
                        } else if (isReadyAllocation != null) {
                            apdu = ApplicationLayer.getAuthorizationAPDU(amount, tip, reference, 0.0, 0, isReadyAllocation);
                        } else {
                            apdu = ApplicationLayer.getAuthorizationAPDU(amount, tip, reference);
                        }

                        log.debug("APDU: " + apdu);
                        // A vending request switches to the execute overload that also receives
                        // it.
                        if (isReadyAllocation == null) {
                            this.lastTransaction = this.transportLayer.execute(apdu);
                        } else {
                            this.lastTransaction = this.transportLayer.execute(apdu, isReadyAllocation);
                        }

                        // A vending request that is not ready turns a terminal approval into a
                        // failure; getStateChanged only chooses which log message explains it.
                        if (isReadyAllocation != null && !isReadyAllocation.isReady() && this.lastTransaction.isOk()) {
                            this.lastTransaction.setOk(false);
                            if (!isReadyAllocation.getStateChanged()) {
                                log.debug("The tx was aborted. Vending response was not set accordingly!");
                            } else {
                                log.debug("The TX was aborted. Goods were not available.");
                            }
                        }

                        // The type follows the same precedence as the APDU choice, except that a
                        // vending request alone still gives PURCHASE.
                        this.lastTransaction.setReference(reference);
                        if (tip > 0.0) {
                            this.lastTransaction.setTransactionType(TransactionType.PURCHASE_WITH_TIP);
                            this.lastTransaction.setTipAmount(tip);
                        } else if (cashBackAmount > 0.0) {
                            this.lastTransaction.setCashbackAmount(cashBackAmount);
                            this.lastTransaction.setTransactionType(TransactionType.PURCHASE_WITH_CASHBACK);
                        } else if (currentAgeCheck > 0) {
                            this.lastTransaction.setTransactionType(TransactionType.PURCHASE_WITH_AGE_CHECK);
                        } else {
                            this.lastTransaction.setTransactionType(TransactionType.PURCHASE);
                        }

                        this.lastTransaction.setLanguage(this.language);
                        // Erfolgreiche Zahlungen von fremden Terminals werden verworfen
                        if (!this.lastTransaction.isEvronixTerminal() && this.lastTransaction.isOk() && this.lastTransaction.getPAN().length() > 0) {
                            this.lastTransaction = new ZVTResponse();
                            log.error(this.errorText);
                        }

                        // Only a failed response with code 1E resets the currency; other failures
                        // keep the currency applied for this purchase.
                        if (!this.lastTransaction.isOk() && this.lastTransaction.getResponseCode().equals("1E")) {
                            setFallbackCurrencyVariables();
                        }

                        // The age tag is cleared for every type except PURCHASE_WITH_AGE_CHECK, so
                        // only age-check purchases report one.
                        if (!this.lastTransaction.getTransactionType().equals(TransactionType.PURCHASE_WITH_AGE_CHECK)) {
                            this.lastTransaction.setAgeTag(null);
                            log.debug("AgeResonse set to default: null");
                        }

                        // The ongoing flag is cleared and the connection closed only when a result
                        // code arrived; a response without one returns with both left as they
                        // were.
                        if (this.lastTransaction.getResponseCode() != null && !this.lastTransaction.getResponseCode().isEmpty()) {
                            TransportLayer.TRANSACTION_ONGOING = false;
                            this.transportLayer.closeConnection();
                            log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");
                        }
                    } catch (Exception e) {
                        // Messages about an aborted connection or end of stream, such as after
                        // abort() stopped the link, are absorbed: the link is stopped or closed
                        // and an empty response is returned. Other exceptions are rethrown
                        // unchanged, except for the send failure handled next.
                        if (!e.getMessage().contains("Connection was aborted.") && !e.getMessage().contains("End of stream reached.") && !e.getMessage().contains("Connection was aborted")) {
                            // A failure to send while no connection was established returns an
                            // empty response instead of throwing.
                            if (e.getMessage().equals("Can't send message to PT") && !this.transportLayer.connectionEstablished) {
                                log.debug(e.getMessage());
                                return new ZVTResponse();
                            }

                            throw e;
                        }

                        log.debug(e.getMessage());
                        if (this.transportLayer instanceof TcpIPTransportLayer) {
                            ((TcpIPTransportLayer) this.transportLayer).stopConnection();
                        } else {
                            this.transportLayer.closeConnection();
                        }
                        return new ZVTResponse();
                    }

                    // Returned even when the connection was left open above.
                    return this.lastTransaction;
                }
            }
        } else {
            throw new ECRException("Provided age not supported.");
        }
    }

    /**
     * Refund: the reference is checked first, then the currency applied. The APDU carries only
     * amount and reference, and a failed answer resets the currency to the fallback.
     */
    @Override
    public ZVTResponse refund(String txId, String originalTxId, String currency, double amount, String reference, int client) throws ECRException {
        if (this.forceRegistration) {
            try {
                registration();
            } catch (ECRException e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }
        log.info("########## Start refund command " + ControlField.REFUND + getSdkVersionText() + " ##########");
        if (!StringHelper.checkReference(reference)) {
            log.error("reference: " + reference + " A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\/=?:,;{[]}~<>|");
            throw new ECRException("A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\\\/=?:,;{[]}~<>|");
        }

        setApplicationLayerCurrency(currency);

        String apdu = ApplicationLayer.getRefundAPDU(amount, reference);

        log.debug("APDU: " + apdu);
        this.lastTransaction = this.transportLayer.execute(apdu);
        this.lastTransaction.setReference(reference);
        this.lastTransaction.setTransactionType(TransactionType.REFUND);
        this.lastTransaction.setLanguage(this.language);

        if (!this.lastTransaction.isOk()) {
            setFallbackCurrencyVariables();
        }

        TransportLayer.TRANSACTION_ONGOING = false;
        this.transportLayer.closeConnection();
        log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");

        return this.lastTransaction;
    }

    /**
     * Pre-authorisation: only the amount goes into the APDU and the response reference is set to
     * empty. As in refund, a failure resets the currency.
     */
    @Override
    public ZVTResponse preauth(String txId, String currency, double amount, String reference, int client) throws ECRException {
        if (this.forceRegistration) {
            try {
                registration();
            } catch (ECRException e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }
        log.info("########## Start pre-authorisation command " + ControlField.PRE_AUTHORISATION + getSdkVersionText() + " ##########");

        setApplicationLayerCurrency(currency);
        String apdu = ApplicationLayer.getPreAuthorisationAPDU(amount);
        log.debug("APDU: " + apdu);
        this.lastTransaction = this.transportLayer.execute(apdu);
        this.lastTransaction.setReference("");
        this.lastTransaction.setTransactionType(TransactionType.PREAUTH);
        this.lastTransaction.setLanguage(this.language);

        if (!this.lastTransaction.isOk()) {
            setFallbackCurrencyVariables();
        }

        TransportLayer.TRANSACTION_ONGOING = false;
        this.transportLayer.closeConnection();
        log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");

        return this.lastTransaction;

    }

    /**
     * Fills in an empty txId.
     */
    @Override
    public ZVTResponse capture(String currency, double amount, String originalTxId, int client) throws ECRException {
        return capture(currency, amount, "", originalTxId, client);
    }

    /**
     * Capture: the APDU is built from the amount and the original transaction id; otherwise the
     * flow matches preauth().
     */
    @Override
    public ZVTResponse capture(String currency, double amount, String txId, String originalTxId, int client) throws ECRException {
        if (this.forceRegistration) {
            try {
                registration();
            } catch (ECRException e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }
        log.info("########## Start capture/book total command " + ControlField.PRE_AUTHORISATION + getSdkVersionText() + " ##########");

        setApplicationLayerCurrency(currency);
        String apdu = ApplicationLayer.getBookTotalAPDU(amount, originalTxId);
        log.debug("APDU: " + apdu);
        this.lastTransaction = this.transportLayer.execute(apdu);
        this.lastTransaction.setReference("");
        this.lastTransaction.setTransactionType(TransactionType.CAPTURE);
        this.lastTransaction.setLanguage(this.language);

        if (!this.lastTransaction.isOk()) {
            setFallbackCurrencyVariables();
        }

        TransportLayer.TRANSACTION_ONGOING = false;
        this.transportLayer.closeConnection();
        log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");

        return this.lastTransaction;
    }

    /**
     * Fills in an empty txId.
     */
    @Override
    public ZVTResponse preauthCancel(String currency, double amount, String originalTxId, int client) throws ECRException {
        return preauthCancel(currency, amount, "", originalTxId, client);
    }

    /**
     * Pre-authorisation reversal: the APDU is built from the amount and the original transaction
     * id, with the same flow as capture().
     */
    @Override
    public ZVTResponse preauthCancel(String currency, double amount, String txId, String originalTxId, int client) throws ECRException {
        if (this.forceRegistration) {
            try {
                registration();
            } catch (ECRException e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }
        log.info("########## Start pre-authorisation cancel total command " + ControlField.PRE_AUTHORISATION_REVERSAL + getSdkVersionText() + " ##########");

        setApplicationLayerCurrency(currency);
        String apdu = ApplicationLayer.getPreAutorisationReversalAPDU(amount, originalTxId);
        log.debug("APDU: " + apdu);
        this.lastTransaction = this.transportLayer.execute(apdu);
        this.lastTransaction.setReference("");
        this.lastTransaction.setTransactionType(TransactionType.PREAUTH_CANCEL);
        this.lastTransaction.setLanguage(this.language);

        if (!this.lastTransaction.isOk()) {
            setFallbackCurrencyVariables();
        }

        TransportLayer.TRANSACTION_ONGOING = false;
        this.transportLayer.closeConnection();
        log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");

        return this.lastTransaction;
    }

    /**
     * Loyalty credit: sends a load APDU of type CREDIT_BONUS_POINTS for the points-equivalent
     * amount and types the response REFUND. Its forced-registration step catches any Exception, a
     * wider catch than the payment commands use.
     */
    @Override
    public Response pointsCollect(String txID, String currency, double bonusPointsEquivalentAmount, String reference, int client) throws ECRException {
        log.info("########## Start PointsCollect command " + getSdkVersionText() + "##########");

        if (this.forceRegistration) {
            try {
                registration();
            } catch (Exception e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }

        // A reference is only logged as unused for loyalty operations, yet it is still stored on
        // the response below.
        if (!StringHelper.isNullOrEmpty(reference)) {
            log.info("Reference is not used due to loyalty operations!");
        }

        setApplicationLayerCurrency(currency);
        String apdu = ApplicationLayer.getLoyaltyLoadAPDU(bonusPointsEquivalentAmount, BonusPointsTransactionType.CREDIT_BONUS_POINTS);
        log.debug("APDU: " + apdu);
        this.lastTransaction = this.transportLayer.execute(apdu);

        this.lastTransaction.setReference(reference);
        this.lastTransaction.setTransactionType(TransactionType.REFUND);
        this.lastTransaction.setLanguage(this.language);

        // The same terminal-origin rule as in authorization: an approved response with a card
        // number from a terminal that fails the check is replaced by a fresh ZVTResponse, and the
        // error text is logged.
        if (!this.lastTransaction.isEvronixTerminal() && this.lastTransaction.isOk() && this.lastTransaction.getPAN().length() > 0) {
            this.lastTransaction = new ZVTResponse();
            log.error(this.errorText);
        }

        if (!this.lastTransaction.isOk()) {
            setFallbackCurrencyVariables();
        }

        TransportLayer.TRANSACTION_ONGOING = false;
        this.transportLayer.closeConnection();
        log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");

        return this.lastTransaction;
    }

    /**
     * Points spending: the spend APDU gets amount 0.0 and the point count, and the response is
     * typed PURCHASE. Unlike pointsCollect, a failed answer does not reset the currency.
     */
    @Override
    protected Response pointsSpending(String txID, String currency, int points, String reference, int client) throws ECRException {
        log.info("########## Start PointsCollect command " + getSdkVersionText() + "##########");

        if (this.forceRegistration) {
            try {
                registration();
            } catch (Exception e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }

        if (!StringHelper.isNullOrEmpty(reference)) {
            log.info("Reference is not used due to loyalty operations!");
        }

        String apdu = ApplicationLayer.getLoyaltySpendAPDU(0.0, points);
        log.debug("APDU: " + apdu);
        setApplicationLayerCurrency(currency);
        this.lastTransaction = this.transportLayer.execute(apdu);
        this.lastTransaction.setReference(reference);
        this.lastTransaction.setTransactionType(TransactionType.PURCHASE);
        this.lastTransaction.setLanguage(this.language);

        if (!this.lastTransaction.isEvronixTerminal() && this.lastTransaction.isOk() && this.lastTransaction.getPAN().length() > 0) {
            this.lastTransaction = new ZVTResponse();
            log.error(this.errorText);
        }

        TransportLayer.TRANSACTION_ONGOING = false;
        this.transportLayer.closeConnection();
        log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");

        return this.lastTransaction;
    }

    /**
     * Points balance: an enquiry APDU with the flag true. There is no currency step and no
     * currency reset, and the static ongoing flag is not cleared before closing.
     */
    @Override
    protected Response pointsBalance(String txID, String reference, int client) throws ECRException {
        log.info("########## Start PointsBalance command " + getSdkVersionText() + "##########");

        if (this.forceRegistration) {
            try {
                registration();
            } catch (Exception e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }

        if (!StringHelper.isNullOrEmpty(reference)) {
            log.info("Reference is not used due to loyalty operations!");
        }

        String apdu = ApplicationLayer.getLoyaltyBalanceAPDU(BonusPointsTransactionType.ENQUIRE_BONUS_POINTS, true);
        log.debug("APDU: " + apdu);
        this.lastTransaction = this.transportLayer.execute(apdu);
        this.lastTransaction.setReference(reference);
        this.lastTransaction.setTransactionType(TransactionType.PURCHASE);
        this.lastTransaction.setLanguage(this.language);

        if (!this.lastTransaction.isEvronixTerminal() && this.lastTransaction.isOk() && this.lastTransaction.getPAN().length() > 0) {
            this.lastTransaction = new ZVTResponse();
            log.error(this.errorText);
        }

        this.transportLayer.closeConnection();
        log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");

        return this.lastTransaction;
    }

    /**
     * Voucher payment: a spend APDU with the amount and zero points, no currency step, and the
     * response typed PURCHASE. The currency is not reset on failure.
     */
    @Override
    public Response voucherPay(String txID, String currency, double amount, String reference, int client) throws ECRException {
        log.info("########## Start VoucherPay command " + getSdkVersionText() + "##########");

        if (this.forceRegistration) {
            try {
                registration();
            } catch (Exception e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }

        if (!StringHelper.isNullOrEmpty(reference)) {
            log.info("Reference is not used due to loyalty operations!");
        }

        String apdu = ApplicationLayer.getLoyaltySpendAPDU(amount, 0);
        log.debug("APDU: " + apdu);
        this.lastTransaction = this.transportLayer.execute(apdu);
        this.lastTransaction.setReference(reference);
        this.lastTransaction.setTransactionType(TransactionType.PURCHASE);
        this.lastTransaction.setLanguage(this.language);

        if (!this.lastTransaction.isEvronixTerminal() && this.lastTransaction.isOk() && this.lastTransaction.getPAN().length() > 0) {
            this.lastTransaction = new ZVTResponse();
            log.error(this.errorText);
        }

        TransportLayer.TRANSACTION_ONGOING = false;
        this.transportLayer.closeConnection();
        log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");

        return this.lastTransaction;
    }


    /**
     * Voucher top-up: a load APDU of type CARD_TOPUP, typed REFUND. As in pointsCollect, the
     * currency is applied first and reset on failure.
     */
    @Override
    public Response voucherLoad(String txID, String currency, double amount, String reference, int client) throws ECRException {
        log.info("########## Start VoucherLoad command " + getSdkVersionText() + "##########");

        if (this.forceRegistration) {
            try {
                registration();
            } catch (Exception e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }

        if (!StringHelper.isNullOrEmpty(reference)) {
            log.info("Reference is not used due to loyalty operations!");
        }

        setApplicationLayerCurrency(currency);
        String apdu = ApplicationLayer.getLoyaltyLoadAPDU(amount, BonusPointsTransactionType.CARD_TOPUP);
        log.debug("APDU: " + apdu);
        this.lastTransaction = this.transportLayer.execute(apdu);
        this.lastTransaction.setReference(reference);
        this.lastTransaction.setTransactionType(TransactionType.REFUND);
        this.lastTransaction.setLanguage(this.language);

        if (!this.lastTransaction.isEvronixTerminal() && this.lastTransaction.isOk() && this.lastTransaction.getPAN().length() > 0) {
            this.lastTransaction = new ZVTResponse();
            log.error(this.errorText);
        }

        if (!this.lastTransaction.isOk()) {
            setFallbackCurrencyVariables();
        }

        TransportLayer.TRANSACTION_ONGOING = false;
        this.transportLayer.closeConnection();
        log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");

        return this.lastTransaction;
    }

    /**
     * Voucher balance: the same enquiry as pointsBalance but with the flag false, and this one
     * clears the static ongoing flag before closing.
     */
    @Override
    public Response voucherBalance(String txID, String reference, int client) throws ECRException {
        log.info("########## Start VoucherBalance command " + getSdkVersionText() + "##########");

        if (this.forceRegistration) {
            try {
                registration();
            } catch (Exception e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }

        if (!StringHelper.isNullOrEmpty(reference)) {
            log.info("Reference is not used due to loyalty operations!");
        }

        String apdu = ApplicationLayer.getLoyaltyBalanceAPDU(BonusPointsTransactionType.ENQUIRE_BONUS_POINTS, false);
        log.debug("APDU: " + apdu);
        this.lastTransaction = this.transportLayer.execute(apdu);
        this.lastTransaction.setReference(reference);
        this.lastTransaction.setTransactionType(TransactionType.PURCHASE);
        this.lastTransaction.setLanguage(this.language);

        if (!this.lastTransaction.isEvronixTerminal() && this.lastTransaction.isOk() && this.lastTransaction.getPAN().length() > 0) {
            this.lastTransaction = new ZVTResponse();
            log.error(this.errorText);
        }

        TransportLayer.TRANSACTION_ONGOING = false;
        this.transportLayer.closeConnection();
        log.info("########## End command with RC: " + this.lastTransaction.getResponseCode() + "-" + this.lastTransaction.getResponseText() + " ##########");

        return this.lastTransaction;
    }

    /**
     * Sends the registration APDU and handles the reply like logon(), but sets no currency on
     * completion. On an ECRException or interrupt the stored response is kept, so it returns the
     * previous command's response, or null if no command has run yet.
     */
    public Response CheckAgeVerification(double amount) {
        log.info("########## Start registration command " + ControlField.DIAGNOSIS + " ##########");

        String apdu = ApplicationLayer.getRegistrationAPDU();
        log.debug("APDU: " + apdu);

        try {

            this.lastTransaction = this.transportLayer.execute(apdu);
            this.lastTransaction.setTransactionType(TransactionType.OPEN_COMMUNICATION);
            this.lastTransaction.setLanguage(this.language);

            if (this.forceRegistration) {
                log.debug("Sleep for 500ms");
                Thread.sleep(500);
            }

            if (this.lastTransaction.isCompletionMessage()) {
                this.lastTransaction.setOk(true);
                this.lastTransaction.setResponseCode("00");
                this.lastTransaction.setResponseText("OK");
            }

        } catch (ECRException e) {
            log.warn(e.getMessage());
        } catch (InterruptedException e) {
            log.warn(e.getMessage());
        }

        TransportLayer.TRANSACTION_ONGOING = false;
        this.transportLayer.closeConnection();
        log.info("########## End command  ##########");

        return lastTransaction;

    }

    /**
     * Validates the currency and, on success, stores it in ApplicationLayer's static name. Letter
     * codes must be a key of the lookup dictionary after upper-casing. Numeric strings of up to
     * four characters go through checkCurrencyForShort and numericToCurrency. Exceptions are
     * logged and end in false.
     */
    @Override
    public boolean checkCurrencyInput(String currency) {
        try {
            // For example, eur becomes EUR and passes if EUR is a dictionary key. 12345 is numeric
            // but five characters long, so it is also looked up as a letter code.
            if (!isNumeric(currency) || currency.length() > 4) {
                currency = currency.toUpperCase();
                if (ApplicationLayer.currencyLookupDictionary.keySet().contains(currency)) {
                    ApplicationLayer.setCurrencyName(currency);
                    return true;
                }
            } else {
                currency = checkCurrencyForShort(currency);
                ApplicationLayer.setCurrencyName(ApplicationLayer.numericToCurrency.get(currency));
                return true;
            }
        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                log.error("Exception: " + e.getMessage());
            }
        }

        // Reached when the code is not a dictionary key or an exception occurred; the log shows
        // the text after any upper-casing.
        log.error("Currency is not supported. Received: " + currency);
        return false;
    }

    /**
     * Normalises and applies a currency. Numeric input goes through checkCurrencyForShort, a
     * numeric key is replaced by its letter code, and the result must pass checkCurrencyInput, or
     * an ECRException is thrown and nothing is stored by this method.
     */
    protected void setApplicationLayerCurrency(String currency) throws ECRException {
        if (isNumeric(currency)) {
            currency = checkCurrencyForShort(currency);
        }

        if (ApplicationLayer.numericToCurrency.containsKey(currency)) {
            currency = ApplicationLayer.numericToCurrency.get(currency);
        }

        // A value that is empty or null at this point becomes EUR.
        if (currency == null || currency.isEmpty()) {
            currency = "EUR";
            log.debug("Currency was empty set to standard: " + currency);
        }

        if (!checkCurrencyInput(currency)) {
            throw new ECRException("Currency provided is not supported, please contact: ecr@examplepay.example");
        } else {
            ApplicationLayer.setCurrencyName(currency);
        }
    }

    /**
     * Returns a new list of the dictionary keys, so changing it does not touch the dictionary; the
     * order follows the map's iteration.
     */
    public static ArrayList<String> getCurrencyList() {
        return new ArrayList<String>(ApplicationLayer.currencyLookupDictionary.keySet());
    }
}
