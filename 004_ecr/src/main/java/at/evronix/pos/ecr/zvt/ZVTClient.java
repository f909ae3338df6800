package at.evronix.pos.ecr.zvt;

import at.evronix.helper.StringHelper;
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

/**
 * Thin ZVT Client.
 *
 * <p>
 *     Whenever an error occurs on an ZVT transaction via {@link ZVTClient},<br/>
 *     at first check the response code,<br/>
 *     then check and change the config byte.
 * </p>
 *
 */
public class ZVTClient extends ECRBase {

	/**
	 * List of listeners.
	 */
	private List<IntermediateStatusInformationListener> listeners = new ArrayList<>();

	/**
	 * Last transaction executed via this {@link ZVTClient}.
	 */
	private ZVTResponse lastTransaction;

	/**
	 * Transport layer configured within this {@link ZVTClient}.
	 */
	private TransportLayer transportLayer;

	/**
	 * When true, each command first sends a registration. A failed registration is only logged,
	 * and the command is still sent.
	 */
	private boolean forceRegistration;

	/**
	 * Create a {@link ZVTClient} with properties set in the evronix.properties config file.<br/><br/>
	 */
	public ZVTClient() {
		String version = ECRBase.getImplementationVersion();
		log.debug("Initializing ZVT Client V" + (version != null ? version : "?") + " (from property file)");

		int timeout3 = 5 * 1000;
		int timeout4 = 180 * 1000;
		int baudRate = 9600;
		int stopBits = 2;
		int delayBetweenCommands = 0;

		// The library default is set first, so the config byte is always defined even if the
		// properties file cannot be read.
		ConfigByte.setConfigByte("BE");

		configFile = new Properties();
		try {
			InputStream fr = this.getClass().getClassLoader().getResourceAsStream("evronix.properties");
			configFile.load(fr);
			// Every key is required. A missing value makes Integer.valueOf throw, and the catch
			// below reports it as a missing file.
			this.forceRegistration = Boolean.valueOf(configFile.getProperty("forceRegistration"));
			// A value from the properties file overrides the default "BE" set above.
			ConfigByte.setConfigByte(configFile.getProperty("configByte"));
			timeout3 = Integer.valueOf(configFile.getProperty("timeout3"));
			timeout4 = Integer.valueOf(configFile.getProperty("com.timeout"));
			baudRate = Integer.valueOf(configFile.getProperty("baudRate"));
			stopBits = Integer.valueOf(configFile.getProperty("stopBits"));
			delayBetweenCommands = Integer.valueOf(configFile.getProperty("delayBetweenCommands"));
		} catch (Exception e) {
			log.fatal("evronix.properties file not found!");
			throw new IllegalArgumentException("evronix.properties file not found!");
		}

		// The transport is chosen from the host field. Any host whose upper-case form contains
		// "COM" (for example "com3") is treated as a serial port; every other host goes over
		// TCP/IP.
		if (host != null && host.toUpperCase().contains("COM")) {
			this.transportLayer = new SerialTransportLayer(listeners, host, baudRate, stopBits, timeout3, timeout4, delayBetweenCommands);
			log.debug("Port: " + host + ", Baud: " + baudRate + " Stopbits: " + stopBits + ", Timeout3: " + timeout3 + ", Timeout4: " + timeout4 + ", Config-Byte: " + ConfigByte.getConfigByte() + ", Force registration: " + this.forceRegistration + ", Delay between commands: " + delayBetweenCommands);
		} else {
			this.transportLayer = new TcpIPTransportLayer(listeners, host, port, timeout3, timeout4, delayBetweenCommands);
			log.debug("IP: " + host + ":" + port + ", Timeout3: " + timeout3 + ", Timeout4: " + timeout4 + ", Config-Byte: " + ConfigByte.getConfigByte() + ", Force registration: " + this.forceRegistration + ", Delay between commands: " + delayBetweenCommands);
		}

		// Registration runs only after the transport layer exists, because registration sends
		// through it. A failure is logged and does not stop construction.
		if (forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}
	}

	/**
	 * Create a {@link ZVTClient} for connecting to a terminal via TCP/IP using a speaking host name.
	 *
	 * <p><b>Only for LAN!</b></p>
	 *
	 * @param host the speaking host name or IP address, e.g. "POS-Terminal".
	 * @param port the port number, e.g. 8888 for PAX Terminals, 1234 for IWL 2xx serial versions via WLAN connector. <br/><br/>
	 * @see #ZVTClient(String, int, int, int) if you want to set own connection timeouts for TCP/IP.
	 */
	public ZVTClient(String host, int port) {
		this(host, port, 5000, 180000);
	}

	/**
	 * Create a {@link ZVTClient} for connecting to a terminal via TCP/IP using a speaking host name.
	 *
	 * <p><b>Only for LAN!</b></p>
	 *
	 * @param host the speaking host name or IP address, e.g. "POS-Terminal".
	 * @param port the port number, e.g. 8888 for PAX Terminals, 1234 for IWL 2xx serial versions via WLAN connector.
	 * @param timeout3 the timeout for the stage before financial transactions are executed in milli seconds, e.g. 5000 ms.
	 * @param timeout4 the overall connection timeout in milli seconds, e.g. 180000 ms.
	 */
	public ZVTClient(String host, int port, int timeout3, int timeout4) {
		this(host, port, timeout3, timeout4, "BE");
	}

	/**
	 * Create a {@link ZVTClient} for connecting to a terminal via TCP/IP using a speaking host name.
	 *
	 * <p><b>Only for LAN!</b></p>
	 *
	 * @param host the speaking host name or IP address, e.g. "POS-Terminal".
	 * @param port the port number, e.g. 8888 for PAX Terminals, 1234 for IWL 2xx serial versions via WLAN connector.
	 * @param timeout3 the timeout for the stage before financial transactions are executed in milli seconds, e.g. 5000 ms.
	 * @param timeout4 the overall connection timeout in milli seconds, e.g. 180000 ms.
	 * @param configByte the config byte, formatted as two hex digits (e.g. 0x20 (Japan), 0x80/0x98 (Austria), 0xa0 (Switzerland)).
	 */
	public ZVTClient(String host, int port, int timeout3, int timeout4, byte configByte) {
		// The byte is formatted as two upper-case hex digits. For example, (byte) 0xBE becomes
		// "BE", matching the String constructors.
		this(host, port, timeout3, timeout4, String.format("%02X", configByte), false);
	}

	public ZVTClient(String host, int port, int timeout3, int timeout4, byte configByte, boolean forceRegistration) {
		this(host, port, timeout3, timeout4, String.format("%02X", configByte), forceRegistration);
	}

	public ZVTClient(String host, int port, int timeout3, int timeout4, byte configByte, boolean forceRegistration, int delayBetweenCommands) {
		this(host, port, timeout3, timeout4, String.format("%02X", configByte), forceRegistration, delayBetweenCommands);
	}

	/**
	 * Create a {@link ZVTClient} for connecting to a terminal via TCP/IP using a speaking host name.
	 *
	 * <p><b>Only for LAN!</b></p>
	 *
	 * @param host the speaking host name or IP address, e.g. "POS-Terminal".
	 * @param port the port number, e.g. 8888 for PAX Terminals, 1234 for IWL 2xx serial versions via WLAN connector.
	 * @param timeout3 the timeout for the stage before financial transactions are executed in milli seconds, e.g. 5000 ms.
	 * @param timeout4 the overall connection timeout in milli seconds, e.g. 180000 ms.
	 * @param configByte the hexadecimal config byte (e.g. "20" (Japan), "80", "BE" (library default), "98"/"a0" (Switzerland / TWINT payment by barcode).
	 */
	public ZVTClient(String host, int port, int timeout3, int timeout4, String configByte) {
		this(host, port, timeout3, timeout4, configByte, false);
	}

	public ZVTClient(String host, int port, int timeout3, int timeout4, String configByte, boolean forceRegistration) {
		this(host, port, timeout3, timeout4, configByte, forceRegistration, 0);
	}

	public ZVTClient(String host, int port, int timeout3, int timeout4, String configByte, boolean forceRegistration, int delayBetweenCommands) {
		// Merchant and password are empty, and language and currency are fixed to English and EUR.
		// timeout4 is also passed to the base class.
		super("", "", host, port, timeout4, false, "EN", "EUR");
		String version = ECRBase.getImplementationVersion();
		log.debug("Initializing ZVT Client V" + (version != null ? version : "?") + " (TCP/IP)");

		// The config byte is held by ConfigByte, not by this instance. A client built later
		// replaces the value for every client.
		ConfigByte.setConfigByte(configByte);
		this.forceRegistration = forceRegistration;

		// this.host and this.port are the values stored by the super constructor.
		transportLayer = new TcpIPTransportLayer(listeners, this.host, this.port, timeout3, timeout4, delayBetweenCommands);
		log.debug("IP: " + this.host + ":" + this.port + ", Timeout3: " + timeout3 + ", Timeout4: " + timeout4 + ", Config-Byte: " + ConfigByte.getConfigByte() + ", Force registration: " + this.forceRegistration + ", Delay between commands: " + delayBetweenCommands);
	}

	/**
	 * Create a {@link ZVTClient} for connecting to a terminal via COM port using the default configuration
	 * (9600 baud, 2 stop bits).
	 *
	 * @param comPort name of COM port, e.g. "COM1"
	 * @see #ZVTClient(String, int, int, int, int)  if you want to set own connection timeouts and config byte.
	 */
	public ZVTClient(String comPort) {
		this(comPort, 9600, 2);
	}

	/**
	 * Create a {@link ZVTClient} for connecting to a terminal via COM port using the default timeouts.
	 *
	 * @param comPort name of COM port, e.g. "COM1"
	 * @param baudRate the baud rate on port of PC, normally 9600 (e.g. BBPOS), special 38400 (e.g. PAX S90)
	 * @see #ZVTClient(String, int, int, int, int)  if you want to set own connection timeouts and config byte.
	 */
	public ZVTClient(String comPort, int baudRate, int stopBits) {
		this(comPort, baudRate, stopBits, 5 * 1000, 180 * 1000);
	}

	/**
	 * Create a {@link ZVTClient} for connecting to a terminal via COM port.
	 *
	 * @param comPort name of COM port, e.g. "COM1"
	 * @param baudRate the baud rate on port of PC, normally 9600 (e.g. BBPOS), special 38400 (e.g. PAX S90)
	 * @param timeout3 the timeout for the stage before financial transactions are executed in milli seconds, e.g. 5000 ms.
	 * @param timeout4 the overall connection timeout in milli seconds, e.g. 180000 ms.
	 */
	public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4) {
		this(comPort, baudRate, stopBits, timeout3, timeout4, "BE");
	}

	/**
	 * Create a {@link ZVTClient} for connecting to a terminal via COM port.
	 *
	 * @param comPort name of COM port, e.g. "COM1"
	 * @param baudRate the baud rate on port of PC, normally 9600 (e.g. BBPOS), special 38400 (e.g. PAX S90)
	 * @param timeout3 the timeout for the stage before financial transactions are executed in milli seconds, e.g. 5000 ms.
	 * @param timeout4 the overall connection timeout in milli seconds, e.g. 180000 ms.
	 * @param configByte the config byte, formatted as two hex digits (e.g. 0x20 (Japan), 0x80/0x98 (Austria), 0xa0 (Switzerland), 0xBE (library default))
	 */
	public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4, byte configByte) {
		// The byte is converted to its two-digit upper-case hex form, e.g. 0x98 becomes "98", and
		// then follows the String path.
		this(comPort, baudRate, stopBits, timeout3, timeout4, String.format("%02X", configByte), false);
	}

	public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4, byte configByte, boolean forceRegistration) {
		this(comPort, baudRate, stopBits, timeout3, timeout4, String.format("%02X", configByte), forceRegistration);
	}

	public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4, byte configByte, boolean forceRegistration, int delayBetweenCommands) {
		this(comPort, baudRate, stopBits, timeout3, timeout4, String.format("%02X", configByte), forceRegistration, delayBetweenCommands);
	}

	/**
	 * Create a {@link ZVTClient} for connecting to a terminal via COM port.
	 *
	 * @param comPort name of COM port, e.g. "COM1"
	 * @param baudRate the baud rate on port of PC, normally 9600 (e.g. BBPOS), special 38400 (e.g. PAX S90)
	 * @param timeout3 the timeout for the stage before financial transactions are executed in milli seconds, e.g. 5000 ms.
	 * @param timeout4 the overall connection timeout in milli seconds, e.g. 180000 ms.
	 * @param configByte the hexadecimal config byte (e.g. "20" (Japan), "80", "BE" (library default), "98"/"a0" (Switzerland / TWINT payment by barcode).
	 */
	public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4, String configByte) {
		this(comPort, baudRate, stopBits, timeout3, timeout4, configByte, false);
	}

	/**
	 * Create a {@link ZVTClient} for connecting to a terminal via COM port.
	 *
	 * @param comPort name of COM port, e.g. "COM1"
	 * @param baudRate the baud rate on port of PC, normally 9600 (e.g. BBPOS), special 38400 (e.g. PAX S90)
	 * @param timeout3 the timeout for the stage before financial transactions are executed in milli seconds, e.g. 5000 ms.
	 * @param timeout4 the overall connection timeout in milli seconds, e.g. 180000 ms.
	 * @param configByte the hexadecimal config byte (e.g. "20" (Japan), "80", "BE" (library default), "98"/"a0" (Switzerland / TWINT payment by barcode).
	 * @param forceRegistration true, to perform a registration before each command.
	 */
	public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4, String configByte, boolean forceRegistration) {
		this(comPort, baudRate, stopBits, timeout3, timeout4, configByte, forceRegistration, 0);
	}

	/**
	 * Create a {@link ZVTClient} for connecting to a terminal via COM port.
	 *
	 * @param comPort name of COM port, e.g. "COM1"
	 * @param baudRate the baud rate on port of PC, normally 9600 (e.g. BBPOS), special 38400 (e.g. PAX S90)
	 * @param timeout3 the timeout for the stage before financial transactions are executed in milli seconds, e.g. 5000 ms.
	 * @param timeout4 the overall connection timeout in milli seconds, e.g. 180000 ms.
	 * @param configByte the hexadecimal config byte (e.g. "20" (Japan), "80", "BE" (library default), "98"/"a0" (Switzerland / TWINT payment by barcode).
	 * @param forceRegistration true, to perform a registration before each command.
	 * @param delayBetweenCommands timeout in msec which is waited between the commands
	 */
	public ZVTClient(String comPort, int baudRate, int stopBits, int timeout3, int timeout4, String configByte, boolean forceRegistration, int delayBetweenCommands) {
		// Port 0 is passed because a serial connection needs no port. The COM port name is stored
		// as the host.
		super("", "", comPort, 0, timeout4, false, "EN", "EUR");
		String version = ECRBase.getImplementationVersion();
		log.debug("Initializing ZVT Client V" + (version != null ? version : "?") + " (RS232)");

		// Same shared config byte as the TCP/IP constructor: the last client constructed sets it
		// for all clients.
		ConfigByte.setConfigByte(configByte);
		this.forceRegistration = forceRegistration;

		transportLayer = new SerialTransportLayer(listeners, host, baudRate, stopBits, timeout3, timeout4, delayBetweenCommands);
		log.debug("Port: " + host + ", Baud: " + baudRate + " Stopbits: " + stopBits + ", Timeout3: " + timeout3 + ", Timeout4: " + timeout4 + ", Config-Byte: " + ConfigByte.getConfigByte() + ", Force registration: " + this.forceRegistration + ", Delay between commands: " + delayBetweenCommands);
	}

	/**
	 * Add the given {@link IntermediateStatusInformationListener}.
	 *
	 * @param listener the {@link IntermediateStatusInformationListener}, which shall be added to the list of listeners.
	 */
	public void addListener(IntermediateStatusInformationListener listener) {
		// There is no duplicate check, so the same listener added twice is stored twice.
		listeners.add(listener);
	}

	/**
	 * Remove the given {@link IntermediateStatusInformationListener}.
	 *
	 * @param listener the {@link IntermediateStatusInformationListener}, which shall be removed from the list of listeners.
	 */
	public void removeListener(IntermediateStatusInformationListener listener) {
		// Removes a single occurrence, using equals.
		listeners.remove(listener);
	}

	/**
	 * Registers using the config byte currently held by ConfigByte.
	 */
	private ZVTResponse registration() throws ECRException {
		return registration(ConfigByte.getConfigByte());
	}

	/**
	 * The int is stored in the shared ConfigByte before registering, so it also changes the value
	 * seen by other clients.
	 */
	private ZVTResponse registration(int configByte) throws ECRException {
		ConfigByte.setConfigByte(configByte);
		return registration(ConfigByte.getConfigByte());
	}

	/**
	 * The argument is not passed on: logon builds its APDU without it. The result is read from
	 * lastTransaction, which logon sets.
	 */
	private ZVTResponse registration(String configByte) throws ECRException {
		logon();
		return lastTransaction;
	}

	/**
	 * Registers this ZVT client and opens communication. Use this operation before calling other communication functions.
	 */
	@Override
	public Response logon() {
		log.info("########## Start registration command " + ControlField.REGISTRATION + " ##########");
		String apdu = ApplicationLayer.getRegistrationAPDU();
		log.debug("APDU: " + apdu);

		try {
			// On ECRException an empty, not ok response is returned.
			lastTransaction = transportLayer.execute(apdu);
			lastTransaction.setTransactionType(TransactionType.OPEN_COMMUNICATION);
			lastTransaction.setLanguage(language);

			// The 500 ms pause runs only with forced registration, where a command is sent right
			// after this one.
			if (forceRegistration) {
				log.debug("Sleep for 500ms");
				Thread.sleep(500L);
			}

			// Only a completion message is marked OK with response code "00". Other replies keep
			// the code the terminal sent.
			if (lastTransaction.isCompletionMessage()) {
				lastTransaction.setOk(true);
				lastTransaction.setResponseCode("00");
				lastTransaction.setResponseText("OK");
			}
		} catch (ECRException e) {
			log.warn(e.getMessage());
			// A failed registration answers with an empty, not ok response, not the previous one
			lastTransaction = new ZVTResponse();
		} catch (InterruptedException e) {
			log.warn(e.getMessage());
			Thread.currentThread().interrupt();
		}

		log.info("########## End command  ##########");
		return lastTransaction;
	}

	/**
	 * Registers this ZVT client and opens communication. Use this operation before calling other communication functions.
	 */
	@Deprecated
	@Override
	public void openCommunication() {
		logon();
	}

	/**
	 * Terminate communication with the POS terminal, send log-off command.
	 */
	@Override
	public Response logoff() {
		log.info("########## Start logoff command " + ControlField.LOGOFF + " ##########");
		String apdu = ApplicationLayer.getLogOffAPDU();
		log.debug("APDU: " + apdu);
		try {
			// If execute throws, the status fields below are set on a fresh response.
			lastTransaction = transportLayer.execute(apdu);
			lastTransaction.setTransactionType(TransactionType.CLOSE_COMMUNICATION);
			lastTransaction.setLanguage(language);
		} catch (ECRException e) {
			log.warn(e.getMessage());
			lastTransaction = new ZVTResponse();
		}
		// Logoff is always reported as OK with code "00", whatever the terminal answered.
		lastTransaction.setOk(true);
		lastTransaction.setResponseCode("00");
		lastTransaction.setResponseText("OK");

		log.info("########## End command ##########");
		return lastTransaction;
	}

	/**
	 * Terminate communication with the POS terminal, send log-off command.
	 */
	@Deprecated
	@Override
	public void closeCommunication() {
		logoff();
	}

	/**
	 * Abort the current operation.
	 *
	 * @return standard response.
	 * @throws ECRException is always thrown!
	 */
	@Override
	public Response abort() throws ECRException {
		log.warn("Abort is not implemented yet!");

		// This always throws, so callers must handle ECRException here.
		throw new ECRException("Abort is not implemented yet!");
	}

	/**
	 * Get the status information of the payment terminal.
	 *
	 * @return the transaction with status information.
	 * @throws ECRException if the communication with the terminal fails.
	 */
	@Override
	public ZVTResponse status() throws ECRException {
		// Forced registration failures are only logged; the status enquiry is still sent.
		if (forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}
		log.info("########## Start status enquiry " + ControlField.STATUS_ENQUIRY + " ##########");
		String apdu = ApplicationLayer.getStatusEnquiryAPDU();
		log.debug("APDU: " + apdu);

		// Unlike logon, transport errors propagate to the caller here.
		lastTransaction = transportLayer.execute(apdu);
		lastTransaction.setTransactionType(TransactionType.STATUS);
		lastTransaction.setLanguage(language);

		log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
		return lastTransaction;
	}

	/**
	* Get the current (technical) status of the payment terminal.
	*
	* @return the transaction with status information.
	* @throws ECRException if the communication with the terminal fails.
	*/
	@Override
	public ZVTResponse diagnosis() throws ECRException {
		if (forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}
		log.info("########## Start diagnosis " + ControlField.DIAGNOSIS + " ##########");
		String apdu = ApplicationLayer.getDiagnosisAPDU();
		log.debug("APDU: " + apdu);

		lastTransaction = transportLayer.execute(apdu);
		lastTransaction.setTransactionType(TransactionType.DIAGNOSIS);
		lastTransaction.setLanguage(language);
		// As in logon, a completion message is turned into code "00" and OK. A non-completion
		// reply keeps the terminal's code.
		if (lastTransaction.isCompletionMessage()) {
			lastTransaction.setOk(true);
			lastTransaction.setResponseCode("00");
			lastTransaction.setResponseText("OK");
		}

		log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
		return lastTransaction;
	}

	/**
	 * Repeat the last receipt print out from the payment terminal.
	 *
	 * @return the transaction with status information.
	 * @throws ECRException if the communication with the terminal fails.
	 */
	@Override
	public ZVTResponse repeatReceipt() throws ECRException {
		if (forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}
		log.info("########## Start repeat receipt " + ControlField.REPEAT_RECEIPT + " ##########");
		String apdu = ApplicationLayer.getRepeatReceiptAPDU();
		log.debug("APDU: " + apdu);

		lastTransaction = transportLayer.execute(apdu);
		lastTransaction.setTransactionType(TransactionType.RECEIPT_COPY);
		lastTransaction.setLanguage(language);

		log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
		return lastTransaction;
	}

	/**
	 * Close the current batch (end of day).
	 *
	 * <p>
	 *    Usually used to end a business day.
	 * </p>
	 *
	 * @param client the number of the cash desk, not used by this client.
	 * @return the transaction with status information.
	 * @throws ECRException if the communication with the terminal fails.
	 */
	@Override
	public ZVTResponse closeBatch(int client) throws ECRException {
		if (forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}
		log.info("########## Start close batch/end of day " + ControlField.END_OF_DAY + " ##########");
		String apdu = ApplicationLayer.getEndOfDayAPDU();
		log.debug("APDU: " + apdu);

		lastTransaction = transportLayer.execute(apdu);
		lastTransaction.setTransactionType(TransactionType.CLOSE_BATCH);
		lastTransaction.setLanguage(language);

		log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
		return lastTransaction;
	}

	/**
	 * Retrieve the totals of the current batch from the payment terminal.
	 *
	 * @param client the number of the cash desk, not used by this client.
	 * @return the transaction with status information.
	 * @throws ECRException if the communication with the terminal fails.
	 */
	@Override
	public ZVTResponse batchTotals(int client) throws ECRException {
		if (forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}
		log.info("########## Start batch totals/turnover totals " + ControlField.TURNOVER_TOTALS + " ##########");
		String apdu = ApplicationLayer.getTurnoverTotalsAPDU();
		log.debug("APDU: " + apdu);

		lastTransaction = transportLayer.execute(apdu);
		lastTransaction.setTransactionType(TransactionType.BATCH_TOTALS);
		lastTransaction.setLanguage(language);

		log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
		return lastTransaction;
	}

	/**
	 * Cancels a certain payment with the payment receipt number received during the original transaction.
	 *
	 * <p><b>Attention: Always use the transaction receipt number!</b></p>
	 *
	 * @param amount The amount payed in Euro and cent.
	 * @param receiptNo The transaction number which was send with the last receipt
	 * @return the transaction with status information.
	 * @throws ECRException if the communication with the terminal fails.
	 **/
	@Override
	public Response cancel(double amount, String receiptNo) throws ECRException, ECRCommunicationException {
		// Defaults to cash desk 1 and the currency configured in the base class.
		return cancel(currency, amount, receiptNo, 1);
	}

	/**
	 * Cancels a certain payment with the payment receipt number received during the original transaction.
	 *
	 * <p><b>Attention: Always use the transaction receipt number!</b></p>
	 *
	 * @param amount The amount payed in Euro and cent.
	 * @param receiptNo The transaction number which was send with the last receipt
	 * @param client The number of the cash desk running the transaction.
	 * @return the transaction with status information.
	 * @throws ECRException if the communication with the terminal fails.
	 **/
	@Override
	public Response cancel(double amount, String receiptNo, int client) throws ECRException, ECRCommunicationException {
		return cancel(currency, amount, receiptNo, client);
	}

	/**
	 * Cancels a certain payment with the payment receipt number received during the original transaction.
	 *
	 * <p><b>Attention: Always use the transaction receipt number!</b></p>
	 *
	 * @param currency The currency of the payment, e.g. "EUR"
	 * @param amount The amount payed in Euro and cent.
	 * @param receiptNo The transaction number which was send with the last receipt
	 * @return the transaction with status information.
	 * @throws ECRException if the communication with the terminal fails.
	 **/
	@Override
	public Response cancel(String currency, double amount, String receiptNo) throws ECRException, ECRCommunicationException {
		return cancel(currency, amount, receiptNo, 1);
	}

	/**
	 * Cancels a certain payment with the payment receipt number received during the original transaction.
	 *
	 * <p><b>Attention: Always use the transaction receipt number!</b></p>
	 *
	 * @param currency The currency of the payment, e.g. "EUR"
	 * @param amount The amount payed in Euro and cent.
	 * @param receiptNo The transaction number which was send with the last receipt
	 * @param client The number of the cash desk running the transaction.
	 * @return the transaction with status information.
	 * @throws ECRException if the communication with the terminal fails.
	 **/
	@Override
	public Response cancel(String currency, double amount, String receiptNo, int client) throws ECRException, ECRCommunicationException {
		// Only receiptNo reaches the terminal; txId is sent as empty and the desk as 1.
		return cancel(currency, amount,"", receiptNo, 1);
	}

	/**
	 * Cancels a payment with the payment receipt number received during the original transaction.
	 *
	 * <p><b>Attention: Always use the receipt number!</b></p>
	 *
	 * @param currency The currency of the payment, e.g. "EUR"
	 * @param amount The amount payed in Euro and cent.
	 * @param txId The transactionId of this payment, not used by this client.
	 * @param receiptNo The transaction number which was send with the last receipt
	 * @param client The number of the cash desk running the transaction.
	 * @return the transaction with status information.
	 * @throws ECRException if the communication with the terminal fails.
	 **/
	@Override
	public ZVTResponse cancel(String currency, double amount, String txId, String receiptNo, int client) throws ECRException {
		if (forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}
		log.info("########## Start cancel/reversal " + ControlField.REVERSAL + " ##########");
		// The reversal APDU is built from the receipt number alone. Currency and amount are not
		// sent.
		String apdu = ApplicationLayer.getReversalAPDU(receiptNo);
		log.debug("APDU: " + apdu);

		lastTransaction = transportLayer.execute(apdu);
		lastTransaction.setTransactionType(TransactionType.CANCEL);
		lastTransaction.setLanguage(language);

		log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
		return lastTransaction;
	}

	/**
	 * Performs a purchase operation via payment terminal. The terminal asks the buyer to pay.<br/>
	 *
	 * @param txId              The transactionId of this payment, not used by this client.
	 * @param currency          The currency of the payment, e.g. "EUR", or an empty String, if unknown.
	 * @param amount            the amount to be payed (e.g. 0.69 EUR  or: 47.11 EUR).
	 * @param tip               the amount paid from the customer to the clerk/merchant or 0.0 if no tips are given.
	 * @param reference         your unique transaction number for a later identification in your accounting system, maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\/=?:,;{[]}~<>|
	 * @param client            the number of the cash desk, not used by this client.
	 * @param forceMotoTransaction not used by this client.
	 * @return the transaction with status information.
	 * @throws ECRException is thrown on technical errors or invalid input.
	 */
	@Override
	public ZVTResponse purchase(String txId, String currency, double amount, double tip, String reference, int client, boolean forceMotoTransaction) throws ECRException {
		// txId, currency, client and the MOTO flag are not used; no cashback is sent.
		return authorization(amount, tip, reference, 0.0);
	}

	/**
	 * Performs an authorisation operation via payment terminal. The terminal asks the buyer to pay.<br/>
	 *
	 * @param amount            the amount to be payed (e.g. 0.69 EUR  or: 47.11 EUR).
	 * @param tip               the amount paid from the customer to the clerk/merchant or 0.0 if no tips are given.
	 * @param reference         your unique transaction number for a later identification in your accounting system, maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\/=?:,;{[]}~<>|
	 * @return the transaction with status information.
	 * @throws ECRException is thrown on technical errors or invalid input.
	 */
	private ZVTResponse authorization(double amount, double tip, String reference) throws ECRException {
		return authorization(amount, tip, reference, 0.0);
	}

	/**
	 * Performs a purchase operation with cashback via payment terminal. The terminal asks the buyer to pay.<br/>
	 *
	 * @param amount            the amount to be payed (e.g. 0.69 EUR  or: 47.11 EUR).
	 * @param cashback          the part of the amount payed with cash (cash back) from the clerk/merchant to the customer.
	 * @return the transaction with status information.
	 * @throws ECRException is thrown on technical errors or invalid input.
	 */
	public ZVTResponse purchase(double amount, BigDecimal cashback) throws ECRException {
		// The BigDecimal cashback is converted to double before validation, so checks use the
		// rounded double value.
		return authorization(amount, 0.0 , "", cashback.doubleValue());
	}

	/**
	 * Performs a purchase operation with cashback via payment terminal. The terminal asks the buyer to pay.<br/>
	 *
	 * @param amount            the amount to be payed (e.g. 0.69 EUR  or: 47.11 EUR).
	 * @param reference         your unique transaction number for a later identification in your accounting system,
	 *                          maximum of 20 alphanumeric characters with the following special characters are allowed
	 *                          for the reference! -_+*#.()/%&!\"$%&\\/=?:,;{[]}~<>|*
	 * @param cashback          the part of the amount payed with cash (cash back) from the clerk/merchant to the customer.
	 * @return the transaction with status information.
	 * @throws ECRException is thrown on technical errors or invalid input.
	 */
	public ZVTResponse purchase(double amount, String reference, double cashback) throws ECRException {
		return authorization(amount, 0.0 , reference, cashback);
	}

	/**
	 * Performs a purchase operation with age verification via payment terminal. The terminal asks the buyer to pay.<br/>
	 * @param amount                    the amount to be payed (e.g. 0.69 EUR  or: 47.11 EUR).
	 * @param currentAgeCheck the age to be checked (e.g. 12,14,16,18)
	 * @return the transaction with status information.
	 * @throws ECRException is thrown on technical errors or invalid input.
	 */
	public ZVTResponse purchase(double amount, int currentAgeCheck) throws ECRException {
		return authorization(amount, 0.0 , "", 0.0,currentAgeCheck);
	}

	/**
	 * Performs a purchase operation with age verification via payment terminal. The terminal asks the buyer to pay.<br/>
	 * @param amount                    the amount to be payed (e.g. 0.69 EUR  or: 47.11 EUR).
	 * @param currentAgeCheck the age to be checked (e.g. 12,14,16,18)
	 * @param reference the reference string for the transaction
	 * @return the transaction with status information.
	 * @throws ECRException is thrown on technical errors or invalid input.
	 */
	public ZVTResponse purchase(double amount, int currentAgeCheck,String reference) throws ECRException {
		return authorization(amount, 0.0 , reference, 0.0,currentAgeCheck);
	}

	/**
	 * Performs a purchase operation with age verification via payment terminal. The terminal asks the buyer to pay.<br/>
	 * @param amount                    the amount to be payed (e.g. 0.69 EUR  or: 47.11 EUR).
	 * @param currentAgeCheck the age to be checked (e.g. 12,14,16,18)
	 * @return the transaction with status information.
	 * @throws ECRException is thrown on technical errors or invalid input.
	 */
	public ZVTResponse purchase(double amount, AgeTags currentAgeCheck) throws ECRException {
		// AgeTags values other than NO_AGE_REQ must be named with a two-character prefix followed
		// by the age digits, because substring(2) is parsed as the age. A name that does not fit
		// this pattern throws NumberFormatException.
		return currentAgeCheck.equals(AgeTags.NO_AGE_REQ) ? authorization(amount, 0.0 , "", 0.0,0) : authorization(amount, 0.0 , "", 0.0,Integer.parseInt(currentAgeCheck.toString().substring(2)));
	}

	/**
	 * Performs a purchase operation with age verification via payment terminal. The terminal asks the buyer to pay.<br/>
	 * @param amount                    the amount to be payed (e.g. 0.69 EUR  or: 47.11 EUR).
	 * @param reference the reference string for the transaction
	 * @param currentAgeCheck the age to be checked (e.g. 12,14,16,18)
	 * @return the transaction with status information.
	 * @throws ECRException is thrown on technical errors or invalid input.
	 */
	public ZVTResponse purchase(double amount, String reference, AgeTags currentAgeCheck) throws ECRException {
		// Same age parsing as the overload without a reference: NO_AGE_REQ maps to 0, and every
		// other tag is parsed from its name after the first two characters.
		return currentAgeCheck.equals(AgeTags.NO_AGE_REQ) ? authorization(amount, 0.0 , reference, 0.0,0) : authorization(amount, 0.0 , reference, 0.0,Integer.parseInt(currentAgeCheck.toString().substring(2)));
	}

	/**
	 * Performs a purchase operation via payment terminal. The terminal asks the buyer to pay.<br/>
	 *
	 * @param amount            the amount to be payed (e.g. 0.69 EUR  or: 47.11 EUR).
	 * @param tip               the amount paid from the customer to the clerk/merchant or 0.0 if no tips are given.
	 * @param reference         your unique transaction number for a later identification in your accounting system, maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\/=?:,;{[]}~<>|
	 * @param cashBackAmount    the part of the amount payed with cash (cash back) from the clerk/merchant to the customer.
	 * @return the transaction with status information.
	 * @throws ECRException is thrown on technical errors or invalid input.
	 */
	private ZVTResponse authorization(double amount, double tip, String reference, double cashBackAmount) throws ECRException {
		return authorization(amount, tip, reference, cashBackAmount, 0);
	}

	/**
	 * Performs a purchase operation with tip, cashback or age verification via payment terminal. The terminal asks the buyer to pay.<br/>
	 *
	 * @param amount            the amount to be payed (e.g. 0.69 EUR  or: 47.11 EUR).
	 * @param tip               the amount paid from the customer to the clerk/merchant or 0.0 if no tips are given.
	 * @param reference         your unique transaction number for a later identification in your accounting system, maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\/=?:,;{[]}~<>|
	 * @param cashBackAmount    the part of the amount paid with cash (cash back) from the clerk/merchant to the customer.
	 * @param currentAgeCheck the age to be checked (e.g. 12,14,16,18), 0 for none
	 * @return the transaction with status information.
	 * @throws ECRException is thrown on technical errors or invalid input.
	 */
	private ZVTResponse authorization(double amount, double tip, String reference, double cashBackAmount, int currentAgeCheck) throws ECRException {
		// Age must be between 0 and 100 inclusive; 0 means no age check. This is checked before
		// any registration or terminal traffic, so a rejected call sends nothing.
		if (currentAgeCheck < 0 || currentAgeCheck > 100) throw new ECRException("Provided age not supported.");
		// A zero or negative amount is allowed only together with an age check. For example,
		// amount 0.0 with age 18 passes, while amount 0.0 with age 0 throws.
		if (amount <= 0.0 && currentAgeCheck == 0) throw new ECRException("Amount can not be null.");
		// Cashback is part of the amount, so it may not exceed it. Amount 10.00 with cashback
		// 10.00 passes; amount 10.00 with cashback 10.01 throws.
		if (amount < cashBackAmount) throw new ECRException("Amount can not be smaller than cashback");

		if (forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}

		log.info("########## Start purchase/authorization command " + ControlField.AUTHORIZATION + " ##########");

		// The reference is checked after the forced registration. An invalid reference still
		// causes a registration round trip before the exception is thrown.
		if (!StringHelper.checkReference(reference)){
			log.error("reference: " + reference + " A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\/=?:,;{[]}~<>|");
			throw new ECRException("A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\\\/=?:,;{[]}~<>|");
		}

		// Tip and cashback are exclusive. Without this check, the tip branch below would be chosen
		// and the cashback would go into the tip APDU.
		if (tip > 0.0 && cashBackAmount > 0.0) {
			log.error("This action is not allowed! Cashback and tip cannot performed together");
			throw new ECRException("This action is not allowed! Cashback and tip cannot performed together");
		}

		String apdu = "";
		// The branch order sets the priority: tip, then cashback, then age check, then plain
		// purchase. An age check combined with a tip or cashback is never encoded, because those
		// branches win first.
		if (tip > 0.0 ) {
			apdu = ApplicationLayer.getAuthorizatonAPDU(amount, tip, reference, cashBackAmount);
		} else if (cashBackAmount > 0.0 ) {
			apdu = ApplicationLayer.getAuthorizatonAPDU(amount, reference, cashBackAmount);
		} else if (currentAgeCheck > 0) {
			apdu = ApplicationLayer.getAuthorizatonAPDU(amount, reference, currentAgeCheck);
		} else {
			apdu = ApplicationLayer.getAuthorizatonAPDU(amount, tip, reference);
		}

		log.debug("APDU: " + apdu);

		lastTransaction = transportLayer.execute(apdu);
		lastTransaction.setReference(reference);
		// The transaction type follows the same priority as the APDU choice above, so the reported
		// type matches the command that was sent.
		if (tip > 0.0) {
			lastTransaction.setTransactionType(TransactionType.PURCHASE_WITH_TIP);
		} else if (cashBackAmount > 0.0) {
			// The cashback amount is stored from the argument, not read back from the terminal
			// response.
			lastTransaction.setCashbackAmount(cashBackAmount);
			lastTransaction.setTransactionType(TransactionType.PURCHASE_WITH_CASHBACK);
		} else if (currentAgeCheck > 0 ) {
			lastTransaction.setTransactionType(TransactionType.PURCHASE_WITH_AGE_CHECK);
		} else {
			lastTransaction.setTransactionType(TransactionType.PURCHASE);
		}

		lastTransaction.setLanguage(language);

		// The result is discarded only when all three hold: the terminal is not recognised by
		// isEvronixTerminal, the terminal approved the payment, and a card number was read. The
		// caller then gets a fresh, empty ZVTResponse instead of the approval, so an approved
		// payment on such a terminal is not reported as approved.
		if (!lastTransaction.isEvronixTerminal() && lastTransaction.isOk() && lastTransaction.getPAN().length() > 0) {
			String errorText = "This API may be used exclusively with examplepay terminals, it is not allowed to use terminals of other providers! For further information, please contact www.examplepay.example or call + 431234567-0";
			lastTransaction = new ZVTResponse();
			log.error(errorText);
		}

		// This runs after the terminal check, so it also applies to the empty replacement
		// response. Any age tag the terminal sent is cleared for every transaction type except
		// PURCHASE_WITH_AGE_CHECK.
		if (!lastTransaction.getTransactionType().equals(TransactionType.PURCHASE_WITH_AGE_CHECK)) {
			lastTransaction.setAgeTag(null);
			log.debug("AgeResonse set to default: null");
		}
		log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
		return lastTransaction;
	}

	/**
	 * Refund/Return the payment amount to the customer on payment terminal.<br/>
	 *
	 * @param txId              The transactionId of this payment, not used by this client.
	 * @param originalTxId      The transactionId of the original payment, not used by this client.
	 * @param currency          The currency of the payment, e.g. "EUR"
	 * @param amount            the amount to be payed (e.g. 0.69 EUR  or: 47.11 EUR).
	 * @param reference         this is your unique transaction number for a later identification in your accounting system,
	 *                          maximum of 20 alphanumeric characters with the following special characters are allowed
	 *                          for the reference! -_+*#.()/%&!\"$%&\\/=?:,;{[]}~<>|
	 * @param client            the number of the cash desk, not used by this client.
	 * @return the transaction with status information.
	 * @throws ECRException is thrown if any technical problems occur.
	 */
	@Override
	public ZVTResponse refund(String txId, String originalTxId, String currency, double amount, String reference, int client) throws ECRException {
		if (forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}

		log.info("########## Start refund command " + ControlField.REFUND + " ##########");
		if (!StringHelper.checkReference(reference)){
			log.error("reference: " + reference + " A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\/=?:,;{[]}~<>|");
			throw new ECRException("A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%&!\"$%&\\\\/=?:,;{[]}~<>|");
		}

		// The refund carries only the amount and reference. Currency, txId and the original
		// transaction are not sent.
		String apdu = ApplicationLayer.getRefundAPDU(amount, reference);
		log.debug("APDU: " + apdu);

		lastTransaction = transportLayer.execute(apdu);
		lastTransaction.setReference(reference);
		lastTransaction.setTransactionType(TransactionType.REFUND);
		lastTransaction.setLanguage(language);

		log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
		return lastTransaction;
	}

	/**
	 * Perform a pre-authorize operation of the given amount.
	 * A pre-authorize is used to block an amount on the card of the buyer for a later capture.
	 *
	 * @param txId              The transactionId of this payment, not used by this client.
	 * @param currency          The currency of the payment, e.g. "EUR"
	 * @param amount The amount to be pre-authorized on the card of the buyer.
	 * @param reference The reference string for the transaction, not used.
	 * @param client the number of the cashdesk, not used by this client.
	 * @return the transaction with status information.
	 * @throws ECRException is thrown if any technical problems occur.
	 */
	@Override
	public ZVTResponse preauth(String txId, String currency, double amount, String reference, int client) throws ECRException {
		if (forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}

		log.info("########## Start pre-authorisation command " + ControlField.PRE_AUTHORISATION + " ##########");

		// Only the amount is sent, and the stored reference is blanked.
		String apdu = ApplicationLayer.getPreAuthorisationAPDU(amount);
		log.debug("APDU: " + apdu);

		lastTransaction = transportLayer.execute(apdu);
		lastTransaction.setReference("");
		lastTransaction.setTransactionType(TransactionType.PREAUTH);
		lastTransaction.setLanguage(language);

		log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
		return lastTransaction;
	}

	/**
	 * Capture a given amount of money from a credit card of the buyer after a successful pre-authorize.
	 *
	 * @param currency          The currency of the payment, e.g. "EUR"
	 * @param amount the amount to be captured/book total.
	 * @param originalTxId the receipt number of the pre-authorize operation to be captured/booked total.
	 * @param client the number of the cashdesk initiating this transaction e.g. "1".
	 * @return the transaction with status information.
	 * @throws ECRException is thrown if any technical problems occur.
	 */
	@Override
	public ZVTResponse capture(String currency, double amount, String originalTxId, int client) throws ECRException {
		return this.capture(currency, amount, "", originalTxId, client);
	}

	/**
	 * Capture a given amount of money from a credit card of the buyer after a successful pre-authorize.
	 *
	 * @param currency          The currency of the payment, e.g. "EUR"
	 * @param amount the amount to be captured/book total.
	 * @param txId              The transactionId of this capture, not used by this client.
	 * @param originalTxId the receipt number of the pre-authorize operation to be captured/booked total.
	 * @param client the number of the cashdesk, not used by this client.
	 * @return the transaction with status information.
	 * @throws ECRException is thrown if any technical problems occur.
	 */
	@Override
	public ZVTResponse capture(String currency, double amount, String txId, String originalTxId, int client) throws ECRException {
		if (forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}
		log.info("########## Start capture/book total command " + ControlField.PRE_AUTHORISATION + " ##########");
		// The original receipt number links this capture to its pre-authorisation.
		String apdu = ApplicationLayer.getBookTotalAPDU(amount, originalTxId);

		log.debug("APDU: " + apdu);

		lastTransaction = transportLayer.execute(apdu);
		lastTransaction.setReference("");
		lastTransaction.setTransactionType(TransactionType.CAPTURE);
		lastTransaction.setLanguage(language);

		log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
		return lastTransaction;
	}

	/**
	 * Cancels (frees) a given amount of money got from a credit card of the buyer after a successful pre-authorize
	 * when no booking total is wanted.
	 *
	 * @param currency	The currency of the payment, e.g. "EUR"
	 * @param amount the amount of the pre-authorize to be cancelled.
	 * @param originalTxId the receipt number of the pre-authorize operation to be cancelled.
	 * @param client the number of the cashdesk initiating this transaction e.g. "1".
	 * @return the transaction with status information.
	 * @throws ECRException is thrown if any technical problems occur.
	 */
	@Override
	public ZVTResponse preauthCancel(String currency, double amount, String originalTxId, int client) throws ECRException {
		return this.preauthCancel(currency, amount, "", originalTxId, client);
	}

	/**
	 * Cancels (frees) a given amount of money got from a credit card of the buyer after a successful pre-authorize
	 * when no booking total is wanted.
	 *
	 * @param currency	The currency of the payment, e.g. "EUR"
	 * @param amount the amount of the pre-authorize to be cancelled.
	 * @param txId              The transactionId of this cancel, not used by this client.
	 * @param originalTxId the receipt number of the pre-authorize operation to be cancelled.
	 * @param client the number of the cashdesk, not used by this client.
	 * @return the transaction with status information.
	 * @throws ECRException is thrown if any technical problems occur.
	 */
	@Override
	public ZVTResponse preauthCancel(String currency, double amount, String txId, String originalTxId, int client) throws ECRException {
		if (forceRegistration) {
			try {
				registration();
			} catch (ECRException e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}

		log.info("########## Start pre-authorisation cancel total command " + ControlField.PRE_AUTHORISATION_REVERSAL + " ##########");
		// The pre-authorisation is released by amount and original receipt number.
		String apdu = ApplicationLayer.getPreAutorisationReversalAPDU(amount, originalTxId);

		log.debug("APDU: " + apdu);

		lastTransaction = transportLayer.execute(apdu);
		lastTransaction.setReference("");
		lastTransaction.setTransactionType(TransactionType.PREAUTH_CANCEL);
		lastTransaction.setLanguage(language);

		log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
		return lastTransaction;
	}

	/**
	 * Credits bonus points for the loyalty card.
	 *
	 * @param txID                    The transactionId of the loyalty action, not used by this client.
	 * @param currency                The currency of the payment, e.g. "EUR"
	 * @param bonusPointsEquivalentAmount the amount to be transformed to points via card configuration.
	 * @param reference               empty or null or not used on this api call.
	 * @param client                  the number of the cashdesk, not used by this client.
	 * @return the transaction with status information.
	 * @throws ECRException is thrown if any technical problems occur.
	 */
	@Override
	public Response pointsCollect(String txID, String currency, double bonusPointsEquivalentAmount, String reference, int client) throws ECRException {
		log.info("########## Start PointsCollect command ##########");
		if (forceRegistration) {
			try {
				registration();
			} catch (Exception e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}

		// The reference is not sent to the terminal, but it is still stored on the response below.
		if (!StringHelper.isNullOrEmpty(reference)) log.info("Reference is not used due to loyalty operations!");

		// The amount is turned into points by the card configuration, not by this client.
		String apdu = ApplicationLayer.getLoyaltyLoadAPDU(bonusPointsEquivalentAmount, BonusPointsTransactionType.CREDIT_BONUS_POINTS);
		log.debug("APDU: " + apdu);

		lastTransaction = transportLayer.execute(apdu);
		lastTransaction.setReference(reference);
		// Point crediting is reported with type REFUND.
		lastTransaction.setTransactionType(TransactionType.REFUND);
		lastTransaction.setLanguage(language);

		if (!lastTransaction.isEvronixTerminal() && lastTransaction.isOk() && lastTransaction.getPAN().length() > 0) {
			String errorText = "This API may be used exclusively with examplepay terminals, it is not allowed to use terminals of other providers! For further information, please contact www.examplepay.example or call + 431234567-0";
			lastTransaction = new ZVTResponse();
			log.error(errorText);
		}

		log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
		return lastTransaction;
	}

	/**
	 * Subtracts points from the loyalty card.
	 *
	 * <p>
	 *     Reference text is not supported on this api call but you may pass an empty string!
	 * </p>
	 *
	 * @param txID                        The transactionId of the loyalty action, not used by this client.
	 * @param currency                    The currency of the payment, e.g. "EUR"
	 * @param points 				      the amount of bonus points to redeem.
	 * @param reference                   you may pass an empty string.
	 * @param client                      the number of the cashdesk, not used by this client.
	 * @return the transaction with status information.
	 * @throws ECRException is thrown if any technical problems occur.
	 */
	@Override
	protected Response pointsSpending(String txID, String currency, int points, String reference, int client) throws ECRException {
		log.info("########## Start PointsCollect command ##########");
		if (forceRegistration) {
			try {
				registration();
			} catch (Exception e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}

		if (!StringHelper.isNullOrEmpty(reference)) log.info("Reference is not used due to loyalty operations!");

		// Points are redeemed with amount 0.0; the points count goes in the second argument.
		String apdu = ApplicationLayer.getLoyaltySpendAPDU(0.0, points);
		log.debug("APDU: " + apdu);

		lastTransaction = transportLayer.execute(apdu);
		lastTransaction.setReference(reference);
		lastTransaction.setTransactionType(TransactionType.PURCHASE);
		lastTransaction.setLanguage(language);

		if (!lastTransaction.isEvronixTerminal() && lastTransaction.isOk() && lastTransaction.getPAN().length() > 0) {
			String errorText = "This API may be used exclusively with examplepay terminals, it is not allowed to use terminals of other providers! For further information, please contact www.examplepay.example or call + 431234567-0";
			lastTransaction = new ZVTResponse();
			log.error(errorText);
		}

		log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
		return lastTransaction;
	}

	/**
	 * Retrieves the balance of the bonus points for the loyalty card.
	 *
	 * <p>
	 *     Reference text is not supported on this api call but you may pass an empty string!
	 * </p>
	 *
	 * @param txID                        The transactionId of the loyalty action, not used by this client.
	 * @param reference                   empty/null or not used on this api call.
	 * @param client                      the number of the cashdesk, not used by this client.
	 * @return the transaction with status information.
	 * @throws ECRException is thrown if any technical problems occur.
	 */
	@Override
	protected Response pointsBalance(String txID, String reference, int client) throws ECRException {
		log.info("########## Start PointsBalance command ##########");
		if (forceRegistration) {
			try {
				registration();
			} catch (Exception e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}

		if (!StringHelper.isNullOrEmpty(reference)) log.info("Reference is not used due to loyalty operations!");

		// The true flag selects the bonus points balance. voucherBalance sends the same request
		// type with false.
		String apdu = ApplicationLayer.getLoyaltyBalanceAPDU(BonusPointsTransactionType.ENQUIRE_BONUS_POINTS, true);
		log.debug("APDU: " + apdu);

		lastTransaction = transportLayer.execute(apdu);
		lastTransaction.setReference(reference);
		lastTransaction.setTransactionType(TransactionType.PURCHASE);
		lastTransaction.setLanguage(language);

		if (!lastTransaction.isEvronixTerminal() && lastTransaction.isOk() && lastTransaction.getPAN().length() > 0) {
			String errorText = "This API may be used exclusively with examplepay terminals, it is not allowed to use terminals of other providers! For further information, please contact www.examplepay.example or call + 431234567-0";
			lastTransaction = new ZVTResponse();
			log.error(errorText);
		}

		log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
		return lastTransaction;
	}

	/**
	 * Pays the given amount with a voucher.
	 *
	 * <p>
	 *     Reference text is not supported on this api call but you may pass an empty string!
	 * </p>
	 *
	 * @param txID                        The transactionId of the voucher action, not used by this client.
	 * @param currency                    The currency of the voucher action, e.g. "EUR"
	 * @param amount                      amount to pay with the voucher.
	 * @param reference                   empty/null or not used on this api call.
	 * @param client                      the number of the cashdesk, not used by this client.
	 * @return the transaction with status information.
	 * @throws ECRException is thrown if any technical problems occur.
	 */
	@Override
	public Response voucherPay(String txID, String currency, double amount, String reference, int client) throws ECRException {
		log.info("########## Start VoucherPay command ##########");
		if (forceRegistration) {
			try {
				registration();
			} catch (Exception e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}

		if (!StringHelper.isNullOrEmpty(reference)) log.info("Reference is not used due to loyalty operations!");

		// A voucher payment uses the same spend APDU with a point count of 0 and the money amount
		// set.
		String apdu = ApplicationLayer.getLoyaltySpendAPDU(amount, 0);
		log.debug("APDU: " + apdu);

		lastTransaction = transportLayer.execute(apdu);
		lastTransaction.setReference(reference);
		lastTransaction.setTransactionType(TransactionType.PURCHASE);
		lastTransaction.setLanguage(language);

		if (!lastTransaction.isEvronixTerminal() && lastTransaction.isOk() && lastTransaction.getPAN().length() > 0) {
			String errorText = "This API may be used exclusively with examplepay terminals, it is not allowed to use terminals of other providers! For further information, please contact www.examplepay.example or call + 431234567-0";
			lastTransaction = new ZVTResponse();
			log.error(errorText);
		}

		log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
		return lastTransaction;
	}

	/**
	 * Loads (tops up) the given amount onto a voucher.
	 *
	 * <p>
	 *     Reference text is not supported on this api call but you may pass an empty string!
	 * </p>
	 *
	 * @param txID                        The transactionId of the voucher action, not used by this client.
	 * @param currency                    The currency of the voucher action, e.g. "EUR"
	 * @param amount                      amount to load onto the voucher.
	 * @param reference                   empty/null or not used on this api call.
	 * @param client                      the number of the cashdesk, not used by this client.
	 * @return the transaction with status information.
	 * @throws ECRException is thrown if any technical problems occur.
	 */
	@Override
	public Response voucherLoad(String txID, String currency, double amount, String reference, int client) throws ECRException {
		log.info("########## Start VoucherLoad command ##########");
		if (forceRegistration) {
			try {
				registration();
			} catch (Exception e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}

		if (!StringHelper.isNullOrEmpty(reference)) log.info("Reference is not used due to loyalty operations!");

		// A voucher top-up uses the load APDU with type CARD_TOPUP instead of CREDIT_BONUS_POINTS.
		String apdu = ApplicationLayer.getLoyaltyLoadAPDU(amount, BonusPointsTransactionType.CARD_TOPUP);
		log.debug("APDU: " + apdu);

		lastTransaction = transportLayer.execute(apdu);
		lastTransaction.setReference(reference);
		// The top-up is reported with type REFUND, like point crediting.
		lastTransaction.setTransactionType(TransactionType.REFUND);
		lastTransaction.setLanguage(language);

		if (!lastTransaction.isEvronixTerminal() && lastTransaction.isOk() && lastTransaction.getPAN().length() > 0) {
			String errorText = "This API may be used exclusively with examplepay terminals, it is not allowed to use terminals of other providers! For further information, please contact www.examplepay.example or call + 431234567-0";
			lastTransaction = new ZVTResponse();
			log.error(errorText);
		}

		log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
		return lastTransaction;
	}

	/**
	 * Retrieves the remaining balance of a voucher.
	 *
	 * <p>
	 *     Reference text is not supported on this api call but you may pass an empty string!
	 * </p>
	 *
	 * @param txID                        The transactionId of the voucher action, not used by this client.
	 * @param reference                   empty/null or not used on this api call.
	 * @param client                      the number of the cashdesk, not used by this client.
	 * @return the transaction with status information.
	 * @throws ECRException is thrown if any technical problems occur.
	 */
	@Override
	public Response voucherBalance(String txID, String reference, int client) throws ECRException {
		log.info("########## Start VoucherBalance command ##########");
		if (forceRegistration) {
			try {
				registration();
			} catch (Exception e) {
				log.warn("Can't perform force registration! " + e.getMessage());
			}
		}

		if (!StringHelper.isNullOrEmpty(reference)) log.info("Reference is not used due to loyalty operations!");

		// With false, this is the voucher balance form of the loyalty balance request.
		String apdu = ApplicationLayer.getLoyaltyBalanceAPDU(BonusPointsTransactionType.ENQUIRE_BONUS_POINTS, false);
		log.debug("APDU: " + apdu);

		lastTransaction = transportLayer.execute(apdu);
		lastTransaction.setReference(reference);
		lastTransaction.setTransactionType(TransactionType.PURCHASE);
		lastTransaction.setLanguage(language);

		if (!lastTransaction.isEvronixTerminal() && lastTransaction.isOk() && lastTransaction.getPAN().length() > 0) {
			String errorText = "This API may be used exclusively with examplepay terminals, it is not allowed to use terminals of other providers! For further information, please contact www.examplepay.example or call + 431234567-0";
			lastTransaction = new ZVTResponse();
			log.error(errorText);
		}

		log.info("########## End command with RC: " + lastTransaction.getResponseCode() + "-" + lastTransaction.getResponseText() + " ##########");
		return lastTransaction;
	}

	/**
	 * Sends a registration command to the terminal; the amount is not used.
	 *
	 * @param amount not used
	 * @return the transaction with status information.
	 */
	public Response CheckAgeVerification(double amount) {
		// The log text shows DIAGNOSIS, but the APDU sent is the registration APDU.
		log.info("########## Start registration command " + ControlField.DIAGNOSIS + " ##########");
		String apdu = ApplicationLayer.getRegistrationAPDU();
		log.debug("APDU: " + apdu);

		try {
			// Same flow as logon: transport errors and interrupts are logged, and a failure
			// returns an empty response.
			lastTransaction = transportLayer.execute(apdu);
			lastTransaction.setTransactionType(TransactionType.OPEN_COMMUNICATION);
			lastTransaction.setLanguage(language);

			if (forceRegistration) {
				log.debug("Sleep for 500ms");
				Thread.sleep(500L);
			}

			// Only a completion message is rewritten as OK with code "00".
			if (lastTransaction.isCompletionMessage()) {
				lastTransaction.setOk(true);
				lastTransaction.setResponseCode("00");
				lastTransaction.setResponseText("OK");
			}
		} catch (ECRException e) {
			log.warn(e.getMessage());
			// A failed registration answers with an empty, not ok response, not the previous one
			lastTransaction = new ZVTResponse();
		} catch (InterruptedException e) {
			log.warn(e.getMessage());
			Thread.currentThread().interrupt();
		}

		log.info("########## End command  ##########");
		return lastTransaction;
	}
}
