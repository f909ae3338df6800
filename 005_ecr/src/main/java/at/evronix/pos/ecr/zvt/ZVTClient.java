package at.evronix.pos.ecr.zvt;

import at.evronix.helper.StringHelper;
import at.evronix.pos.ecr.ECRBase;
import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ZVTClient extends ECRBase {

    /**
     * Each command overwrites this field, so it always holds the response of the most recent
     * command that completed execute().
     */
    private ZVTResponse lastTransaction;
    private TransportLayer transportLayer;
    private boolean forceRegistration;
    /**
     * The same list object is handed to the transport layer. Listeners added or removed after
     * construction are therefore seen by the transport while it executes commands.
     */
    private List<IntermediateStatusInformationListener> listeners = new ArrayList<IntermediateStatusInformationListener>();

    /**
     * Use values from evronix.properties file in resource folder.
     */
    public ZVTClient() {
        final String version = getImplementationVersion();
        log.debug("Initializing ZVT Client V" + (version != null ? version : "?") + " (from property file)");
        // ConfigByte is set through static calls, so every ZVTClient in the process shares one
        // configuration byte, and the most recently constructed or registering client decides it.
        // "BE" is set here as the default before the property file may override it.
        ConfigByte.setConfigByte("BE");
        {
            int timeout3 = 5000;
            int timeout4 = 180000;
            int baudRate = 9600;
            int stopBits = 2;
            configFile = new Properties();
            try {
                // Any failure in this block ends in the same IllegalArgumentException with a "not
                // found" message: a missing resource, a load error, or a missing or non-numeric
                // timeout3 or com.timeout value in Integer.valueOf.
                final InputStream fr = this.getClass().getClassLoader().getResourceAsStream("evronix.properties");
                configFile.load(fr);
                // Boolean.valueOf returns false for a missing or unrecognised value, so
                // forceRegistration is off unless the property says "true".
                this.forceRegistration = Boolean.valueOf(configFile.getProperty("forceRegistration"));
                ConfigByte.setConfigByte(configFile.getProperty("configByte"));
                timeout3 = Integer.valueOf(configFile.getProperty("timeout3"));
                timeout4 = Integer.valueOf(configFile.getProperty("com.timeout"));
            } catch (final Exception e) {
                log.fatal("evronix.properties file not found!");
                throw new IllegalArgumentException("evronix.properties file not found!");
            }
            // The transport is chosen by text alone: any host containing "COM", in any case,
            // selects the serial layer, and every other value, including null, selects TCP/IP.
            if (host != null && host.toUpperCase().contains("COM")) {
                transportLayer = new SerialTransportLayer(listeners, host, 9600, 2, timeout3, timeout4);
                log.debug("Port: " + host + ", Baud: " + baudRate + " Stopbits: " + stopBits + ", Timeout3: " + timeout3 + ", Timeout4: " + timeout4 + ", Config-Byte: "
                        + ConfigByte.getConfigByte() + ", Force registration: " + forceRegistration);
            } else {
                transportLayer = new TcpIPTransportLayer(listeners, host, port, timeout3, timeout4);
                log.debug("IP: " + host + ":" + port + ", Timeout3: " + timeout3 + ", Timeout4: " + timeout4 + ", Config-Byte: " + ConfigByte.getConfigByte() + ", Force registration: "
                        + forceRegistration);
            }
            // With forceRegistration on, the terminal is registered while the object is being
            // constructed. A failure is only logged, so construction still succeeds.
            if (forceRegistration)
                try {
                    registration();
                } catch (final ECRException e) {
                    log.warn("Can't perform force registration! " + e.getMessage());
                }
        }
    }

    /**
     * Create an instance of the evronix ZVT class with the terminal IP address and the port number.
     *
     * @param host    IP address of the terminal eg. 192.168.10.58
     * @param port    TCP/IP port number for terminal communication eg. 20007
     */
    public ZVTClient(String host, int port) {
        this(host, port, 5000, 180000);
    }

    /**
     * Create an instance of the evronix ZVT class with the terminal IP address and the port number.
     *
     * @param host    IP address of the terminal eg. 192.168.10.58
     * @param port    TCP/IP port number for terminal communication eg. 20007
     * @param timeout3 timeout for the ack message
     * @param timeout4 timeout for the last response message
     */
    public ZVTClient(String host, int port, int timeout3, int timeout4) {
        this(host, port, timeout3, timeout4, "BE");
    }

    /**
     * Create an instance of the evronix ZVT class with the terminal IP address and the port number.
     *
     * @param host       IP address of the terminal eg. 192.168.10.58
     * @param port       TCP/IP port number for terminal communication eg. 20007
     * @param timeout3   timeout for the ack message
     * @param timeout4   timeout for the last response message
     * @param configByte {@link ConfigByte}
     */
    public ZVTClient(String host, int port, int timeout3, int timeout4, byte configByte) {
        // The byte is rendered as two upper-case hex digits, for example (byte) 0xBE becomes "BE",
        // and then passed on as the String form of the configuration byte.
        this(host, port, timeout3, timeout4, String.format("%02X", configByte), false);
    }

    /**
     * Create an instance of the evronix ZVT class with the terminal IP address and the port number.
     *
     * @param host              IP address of the terminal eg. 192.168.10.58
     * @param port              TCP/IP port number for terminal communication eg. 20007
     * @param timeout3          timeout for the ack message
     * @param timeout4          timeout for the last response message
     * @param configByte        {@link ConfigByte}
     * @param forceRegistration true, will force the registration, before executing any other command.
     */
    public ZVTClient(String host, int port, int timeout3, int timeout4, byte configByte, boolean forceRegistration) {
        // The byte is converted to its two-digit hex String in the same way as in the shorter byte
        // constructor.
        this(host, port, timeout3, timeout4, String.format("%02X", configByte), forceRegistration);
    }

    /**
     * Create an instance of the evronix ZVT class with the terminal IP address and the port number.
     *
     * @param host       IP address of the terminal eg. 192.168.10.58
     * @param port       TCP/IP port number for terminal communication eg. 20007
     * @param timeout3   timeout for the ack message
     * @param timeout4   timeout for the last response message
     * @param configByte {@link ConfigByte}
     */
    public ZVTClient(String host, int port, int timeout3, int timeout4, String configByte) {
        this(host, port, timeout3, timeout4, configByte, false);
    }

    /**
     * Create an instance of the evronix ZVT class with the terminal IP address and the port number.
     *
     * @param host              IP address of the terminal eg. 192.168.10.58
     * @param port              TCP/IP port number for terminal communication eg. 20007
     * @param timeout3          timeout for the ack message
     * @param timeout4          timeout for the last response message
     * @param configByte        {@link ConfigByte}
     * @param forceRegistration true, will force the registration, before executing any other command.
     */
    public ZVTClient(String host, int port, int timeout3, int timeout4, String configByte, boolean forceRegistration) {
        // Timeout4 is passed to the base class as well as to the transport layer below.
        super("", "", host, port, timeout4, false, "EN", "EUR");
        final String version = getImplementationVersion();
        log.debug("Initializing ZVT Client V" + (version != null ? version : "?") + " (TCP/IP)");
        ConfigByte.setConfigByte(configByte);
        this.forceRegistration = forceRegistration;
        // this.host and this.port are read after super() has stored them, so the transport uses
        // the values the base class holds.
        transportLayer = new TcpIPTransportLayer(listeners, this.host, this.port, timeout3, timeout4);
        log.debug("IP: " + this.host + ":" + this.port + ", Timeout3: " + timeout3 + ", Timeout4: " + timeout4 + ", Config-Byte: " + ConfigByte.getConfigByte() + ", Force registration: "
                + this.forceRegistration);
    }

    /**
     * Create an instance of the evronix ZVT class with the COM Port name
     *
     * @param comPort name of the COM Port eg. COM3, this parameter defines also the com mode
     */
    public ZVTClient(String comPort) {
        this(comPort, 9600, 2);
    }

    /**
     * Create an instance of the evronix ZVT class with the COM Port name
     *
     * @param comPort  name of the COM Port eg. COM3, this parameter defines also the com mode
     * @param baudRate {@link SerialCommBaudRate}
     * @param stopBits {@link SerialCommASCIIConstants}
     */
    public ZVTClient(String comPort, int baudRate, int stopBits) {
        this(comPort, baudRate, stopBits, 5000, 180000);
    }

    /**
     * Create an instance of the evronix ZVT class with the COM Port name
     *
     * @param comPort  name of the COM Port eg. COM3, this parameter defines also the com mode
     * @param baudRate {@link SerialCommBaudRate}
     * @param stopBits {@link SerialCommASCIIConstants}
     * @param timeout3 timeout for the ack message
     * @param timeout4 timeout for the last response message
     */
    public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4) {
        this(comPort, baudRate, stopBits, timeout3, timeout4, "BE");
    }

    /**
     * Create an instance of the evronix ZVT class with the COM Port name
     *
     * @param comPort    name of the COM Port eg. COM3, this parameter defines also the com mode
     * @param baudRate   {@link SerialCommBaudRate}
     * @param stopBits   {@link SerialCommASCIIConstants}
     * @param timeout3   timeout for the ack message
     * @param timeout4   timeout for the last response message
     * @param configByte {@link ConfigByte}
     */
    public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4, byte configByte) {
        this(comPort, baudRate, stopBits, timeout3, timeout4, String.format("%02X", configByte), false);
    }

    /**
     * Create an instance of the evronix ZVT class with the COM Port name
     *
     * @param comPort           name of the COM Port eg. COM3, this parameter defines also the com mode
     * @param baudRate          {@link SerialCommBaudRate}
     * @param stopBits          {@link SerialCommASCIIConstants}
     * @param timeout3          timeout for the ack message
     * @param timeout4          timeout for the last response message
     * @param configByte        {@link ConfigByte}
     * @param forceRegistration true, will force the registration, before executing any other command.
     */
    public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4, byte configByte, boolean forceRegistration) {
        this(comPort, baudRate, stopBits, timeout3, timeout4, String.format("%02X", configByte), forceRegistration);
    }

    /**
     * Create an instance of the evronix ZVT class with the COM Port name
     *
     * @param comPort    name of the COM Port eg. COM3, this parameter defines also the com mode
     * @param baudRate   {@link SerialCommBaudRate}
     * @param stopBits   {@link SerialCommASCIIConstants}
     * @param timeout3   timeout for the ack message
     * @param timeout4   timeout for the last response message
     * @param configByte {@link ConfigByte}
     */
    public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4, String configByte) {
        this(comPort, baudRate, stopBits, timeout3, timeout4, configByte, false);
    }

    /**
     * Create an instance of the evronix ZVT class with the COM Port name
     *
     * @param comPort            name of the COM Port eg. COM3, this parameter defines also the com mode
     * @param baudRate           {@link SerialCommBaudRate}
     * @param stopBits           {@link SerialCommASCIIConstants}
     * @param timeout3           timeout for the ack message
     * @param timeout4           timeout for the last response message
     * @param configByte         {@link ConfigByte}
     * @param forceRegistration  true, will force the registration, before executing any other command.
     */
    public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4, String configByte, boolean forceRegistration) {
        // A serial connection has no port number, so 0 is passed to the base class, and the COM
        // port name takes the place of the host.
        super("", "", comPort, 0, timeout4, false, "EN", "EUR");
        final String version = getImplementationVersion();
        log.debug("Initializing ZVT Client V" + (version != null ? version : "?") + " (RS232)");
        ConfigByte.setConfigByte(configByte);
        this.forceRegistration = forceRegistration;
        // The transport layer is created from the host set by the base class, which is the COM
        // port name passed above.
        transportLayer = new SerialTransportLayer(listeners, host, baudRate, stopBits, timeout3, timeout4);
        log.debug("Port: " + host + ", Baud: " + baudRate + " Stopbits: " + stopBits + ", Timeout3: " + timeout3 + ", Timeout4: " + timeout4 + ", Config-Byte: " + ConfigByte.getConfigByte()
                + ", Force registration: " + this.forceRegistration);
    }

    /**
     * Add listeners before starting a command so they receive that command's intermediate status
     * information.
     */
    public void addListener(IntermediateStatusInformationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IntermediateStatusInformationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Execute a registration command with the current configuration byte.
     *
     * @return response of the terminal
     * @throws ECRException if an error occurs while connecting to or communicating with the terminal
     */
    private ZVTResponse registration() throws ECRException {
        return registration(ConfigByte.getConfigByte());
    }

    /**
     * Execute a registration command with the given configuration byte.
     *
     * @param configByte Configuration Byte of the registration command
     * @return response of the terminal
     * @throws ECRException if an error occurs while connecting to or communicating with the terminal
     */
    private ZVTResponse registration(int configByte) throws ECRException {
        // The int is stored in the shared ConfigByte first, then read back as a String, so the
        // registration uses the stored form.
        ConfigByte.setConfigByte(configByte);
        return registration(ConfigByte.getConfigByte());
    }

    /**
     * Execute a registration command with the given configuration byte.
     *
     * @param configByte Configuration Byte of the registration command
     * @return response of the terminal
     * @throws ECRException if an error occurs while connecting to or communicating with the terminal
     */
    private ZVTResponse registration(String configByte) throws ECRException {
        // logon() logs ECRException and InterruptedException without rethrowing them. This
        // therefore returns whatever response was stored last, which can come from an earlier
        // command if registration failed.
        logon();
        return lastTransaction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void logon() {
        log.info("########## Start registration command " + ControlField.REGISTRATION + " ##########");

        final String apdu = ApplicationLayer.getRegistrationAPDU();
        log.debug("APDU: " + apdu);
        try {
            lastTransaction = transportLayer.execute(apdu);
            lastTransaction.setTransactionType(TransactionType.OPEN_COMMUNICATION);
            lastTransaction.setLanguage(language);
            // The pause happens only in force-registration mode, where a registration immediately
            // precedes the next command sent to the terminal.
            if (forceRegistration) {
                log.debug("Sleep for 500ms");
                Thread.sleep(500); // We need a break, after registration.
            }
        } catch (final ECRException e) {
            log.warn(e.getMessage());
            // registration() then returns an empty, not ok response, not the previous one
            lastTransaction = new ZVTResponse();
        } catch (final InterruptedException e) {
            log.warn(e.getMessage());
            Thread.currentThread().interrupt();
        }

        log.info("########## End command  ##########");
    }

    /**
     * @deprecated Use {@link #logon()} instead.
     */
    @Override
    @Deprecated
    public void openCommunication() {
        logon();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void logoff() {
        log.info("########## Start logoff command " + ControlField.LOGOFF + " ##########");

        final String apdu = ApplicationLayer.getLogOffAPDU();
        log.debug("APDU: " + apdu);
        try {
            lastTransaction = transportLayer.execute(apdu);
            lastTransaction.setTransactionType(TransactionType.CLOSE_COMMUNICATION);
            lastTransaction.setLanguage(language);
        } catch (final ECRException e) {
            log.warn(e.getMessage());
        }
        log.info("########## End command ##########");
    }

    /**
     * @deprecated Use {@link #logoff()} instead.
     */
    @Override
    @Deprecated
    public void closeCommunication() {
        logoff();
    }

    /**
     * Aborting a running command is not supported.
     *
     * @throws ECRException always, since abort is not implemented.
     */
    private void abort() throws ECRException {
        log.warn("Abort is not implemented yet!");
        throw new ECRException("Abort is not implemented yet!");
    }

    /**
     * {@inheritDoc}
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
        log.info("########## Start status enquiry " + ControlField.STATUS_ENQUIRY + " ##########");

        final String apdu = ApplicationLayer.getStatusEnquiryAPDU();
        log.debug("APDU: " + apdu);
        // Unlike logon() and logoff(), an ECRException here propagates to the caller, and
        // lastTransaction keeps its previous value.
        lastTransaction = transportLayer.execute(apdu);
        lastTransaction.setTransactionType(TransactionType.STATUS);
        lastTransaction.setLanguage(language);
        log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
        return lastTransaction;
    }

    /**
     * {@inheritDoc}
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
        log.info("########## Start diagnosis " + ControlField.DIAGNOSIS + " ##########");

        final String apdu = ApplicationLayer.getDiagnosisAPDU();
        log.debug("APDU: " + apdu);
        lastTransaction = transportLayer.execute(apdu);
        lastTransaction.setTransactionType(TransactionType.DIAGNOSIS);
        lastTransaction.setLanguage(language);
        log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
        return lastTransaction;
    }

    /**
     * {@inheritDoc}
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
        log.info("########## Start repeat receipt " + ControlField.REPEAT_RECEIPT + " ##########");

        final String apdu = ApplicationLayer.getRepeatReceiptAPDU();
        log.debug("APDU: " + apdu);
        lastTransaction = transportLayer.execute(apdu);
        lastTransaction.setTransactionType(TransactionType.RECEIPT_COPY);
        lastTransaction.setLanguage(language);
        log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
        return lastTransaction;
    }

    /**
     * {@inheritDoc}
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
        log.info("########## Start close batch/end of day " + ControlField.END_OF_DAY + " ##########");

        final String apdu = ApplicationLayer.getEndOfDayAPDU();
        log.debug("APDU: " + apdu);
        lastTransaction = transportLayer.execute(apdu);
        lastTransaction.setTransactionType(TransactionType.CLOSE_BATCH);
        lastTransaction.setLanguage(language);
        log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
        return lastTransaction;
    }

    /**
     * {@inheritDoc}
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
        log.info("########## Start batch totals/turnover totals " + ControlField.TURNOVER_TOTALS + " ##########");

        final String apdu = ApplicationLayer.getTurnoverTotalsAPDU();
        log.debug("APDU: " + apdu);
        lastTransaction = transportLayer.execute(apdu);
        lastTransaction.setTransactionType(TransactionType.BATCH_TOTALS);
        lastTransaction.setLanguage(language);
        log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
        return lastTransaction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response cancel(double amount, String receiptNo) throws ECRException, ECRCommunicationException {
        return cancel(this.currency, amount, receiptNo, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response cancel(double amount, String receiptNo, int client) throws ECRException, ECRCommunicationException {
        return cancel(this.currency, amount, receiptNo, client);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response cancel(String currency, double amount, String receiptNo) throws ECRException, ECRCommunicationException {
        return cancel(currency, amount, receiptNo, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response cancel(String currency, double amount, String receiptNo, int client) throws ECRException, ECRCommunicationException {
        return cancel(currency, amount, "", receiptNo, 1);
    }

    /**
     * {@inheritDoc}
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
        log.info("########## Start cancel/reversal " + ControlField.REVERSAL + " ##########");

        // Only the receipt number goes into the reversal APDU; currency, amount and txId do not
        // change what is sent.
        final String apdu = ApplicationLayer.getReversalAPDU(receiptNo);
        log.debug("APDU: " + apdu);
        lastTransaction = transportLayer.execute(apdu);
        lastTransaction.setTransactionType(TransactionType.CANCEL);
        lastTransaction.setLanguage(language);
        log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");

        return lastTransaction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ZVTResponse purchase(String txId, String currency, double amount, double tip, String reference, int client, boolean forceMotoTransaction) throws ECRException {
        // Only amount, tip and reference are used for the authorization APDU.
        return authorization(amount, tip, reference);
    }

    /**
     * Execute authorization (payment) command.
     * Allows a maximum of 20 alphanumeric characters
     * with the following special characters for the reference number:
     * -_+*#.()/%&!"$%&\/=?:,;{[]}~<>|
     *
     * @param amount    amount of the payment (decimal)
     * @param tip       tip amount, added to the amount of the payment
     * @param reference reference string, which can be freely defined by the POS client developer.
     * @return response of the terminal
     * @throws ECRException if an error occurs while connecting to or communicating with the terminal
     */
    private ZVTResponse authorization(double amount, double tip, String reference) throws ECRException {
        if (this.forceRegistration) {
            try {
                registration();
            } catch (ECRException e) {
                log.warn("Can't perform force registration! " + e.getMessage());
            }
        }
        log.info("########## Start purchase/authorization command " + ControlField.AUTHORIZATION + " ##########");

        // An invalid reference throws before anything is sent for the payment. A forced
        // registration above has already run by this point.
        if (!StringHelper.checkReference(reference)) {
            log.error("reference: " + reference + " "
                    + "A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\/=?:,;{[]}~<>|");
            throw new ECRException("A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\\\/=?:,;{[]}~<>|");
        }

        // The amount and tip are summed as BigDecimal and rounded to two decimals with HALF_EVEN
        // before reaching the APDU, so cents are fixed there. Example: 12.50 + 1.25 gives 13.75.
        // new BigDecimal(double) keeps the exact binary value of each double, so a sum whose
        // decimal form sits exactly on a half cent may round either way.
        final String apdu = ApplicationLayer.getAuthorizatonAPDU(new BigDecimal(amount).add(new BigDecimal(tip)).setScale(2, RoundingMode.HALF_EVEN).doubleValue(), reference);
        log.debug("APDU: " + apdu);
        lastTransaction = transportLayer.execute(apdu);
        lastTransaction.setReference(reference);
        lastTransaction.setTransactionType(TransactionType.PURCHASE);
        lastTransaction.setLanguage(language);
        // The tip is recorded on the response separately, although it is already included in the
        // amount sent to the terminal.
        lastTransaction.setTipAmount(tip);

        // The response is checked only when it is OK and carries a non-empty PAN. If the terminal
        // is not a evronix terminal, the terminal's response is replaced by an empty ZVTResponse,
        // and that empty response is what gets logged and returned.
        if (!lastTransaction.isEvronixTerminal() && lastTransaction.isOk() && lastTransaction.getPAN().length() > 0) {
            final String errorText = "This API may be used exclusively with evronix terminals, it is not allowed to use terminals of other providers! For further information, please contact www.terminal-vendor.example or call + 430000000-0";
            lastTransaction = new ZVTResponse();
            log.error(errorText);
        }

        log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");

        return lastTransaction;
    }

    /**
     * {@inheritDoc}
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
        log.info("########## Start refund command " + ControlField.REFUND + " ##########");

        // The reference is validated the same way as for a purchase, so an invalid reference
        // throws before the refund APDU is built.
        if (!StringHelper.checkReference(reference)) {
            log.error("reference: " + reference + " "
                    + "A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\/=?:,;{[]}~<>|");
            throw new ECRException("A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\\\/=?:,;{[]}~<>|");
        }
        // The refund amount goes to the APDU unchanged, with no BigDecimal rounding as in
        // authorization.
        final String apdu = ApplicationLayer.getRefundAPDU(amount, reference);
        log.debug("APDU: " + apdu);
        lastTransaction = transportLayer.execute(apdu);
        lastTransaction.setReference(reference);
        lastTransaction.setTransactionType(TransactionType.REFUND);
        lastTransaction.setLanguage(language);
        log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
        return lastTransaction;
    }

    /**
     * {@inheritDoc}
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
        log.info("########## Start pre-authorisation command " + ControlField.PRE_AUTHORISATION + " ##########");

        // Only the amount is sent, and the response's reference is set to an empty string.
        final String apdu = ApplicationLayer.getPreAuthorisationAPDU(amount);
        log.debug("APDU: " + apdu);
        lastTransaction = transportLayer.execute(apdu);
        lastTransaction.setReference("");
        lastTransaction.setTransactionType(TransactionType.PREAUTH);
        lastTransaction.setLanguage(language);
        log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
        return lastTransaction;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ZVTResponse capture(String currency, double amount, String originalTxId, int client) throws ECRException {
        return capture(currency, amount, "", originalTxId, client);
    }

    /**
     * {@inheritDoc}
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
        log.info("########## Start capture/book total command " + ControlField.PRE_AUTHORISATION + " ##########");

        // The original transaction id is used to identify the pre-authorisation being booked.
        final String apdu = ApplicationLayer.getBookTotalAPDU(amount, originalTxId);
        log.debug("APDU: " + apdu);
        lastTransaction = transportLayer.execute(apdu);
        lastTransaction.setReference("");
        lastTransaction.setTransactionType(TransactionType.CAPTURE);
        lastTransaction.setLanguage(language);
        log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
        return lastTransaction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ZVTResponse preauthCancel(String currency, double amount, String originalTxId, int client) throws ECRException {
        return preauthCancel(currency, amount, "", originalTxId, client);
    }

    /**
     * {@inheritDoc}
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
        log.info("########## Start pre-authorisation cancel total command " + ControlField.PRE_AUTHORISATION_REVERSAL + " ##########");

        // The amount and original transaction id identify the pre-authorisation to reverse.
        final String apdu = ApplicationLayer.getPreAutorisationReversalAPDU(amount, originalTxId);
        log.debug("APDU: " + apdu);
        lastTransaction = transportLayer.execute(apdu);
        lastTransaction.setReference("");
        lastTransaction.setTransactionType(TransactionType.PREAUTH_CANCEL);
        lastTransaction.setLanguage(language);
        log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
        return lastTransaction;
    }

}
