/*
 * Defines the common client for driving a payment terminal over TCP, optionally with TLS, set up
 * from the evronix.properties classpath resource, from constructor arguments, or from both. Each
 * operation is a ladder of overloads that fill in the configured currency, client 1, an empty
 * reference, a zero tip and a fresh time-based transaction id, then call one wide method. The wide
 * purchase and cancel methods are abstract, and most other wide methods throw
 * UnsupportedOperationException unless a subclass overrides them. Subclasses talk to the terminal
 * through send, which opens a connection per request, writes the message, reads one reply line and
 * closes. The socket is kept in a field so that closeCommunication can end an exchange early.
 */
package at.evronix.pos.ecr;

import at.evronix.helper.StatusInformationListener;
import at.evronix.pos.ecr.tecs.TecsClient;
import at.evronix.pos.ecr.zvt.ApplicationLayer;
import at.evronix.pos.ecr.zvt.ZVTClient;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Class ECR a TCP/IP based library for integration in EFTPOS-ECR
 * applications with payment terminals.
 * 
 * please understand that not all functions are supported by all systems!
 * 
 */
public abstract class ECRBase {

	/**
	 * extracted from the evronix.properties
	 */
	protected Properties configFile;
	protected ILogger log = LogManager.getLogger();

	/**
	 * Milliseconds, applied as the socket read timeout in send, so 180 * 1000 lets a reply take up
	 * to three minutes. This default and the others below survive only in the eight-argument
	 * constructor, because the other constructors read the properties file over them.
	 */
	protected int timeout = 180 * 1000;
	protected String tid;
	protected String host = "127.0.0.1";
	protected int port = 9900;
	/**
	 * Holds the id from the latest newTransactionId call and stays empty until the first one.
	 */
	protected String transactionId = "";
	protected String password = "12345678";
	protected boolean sslflag = true;
	protected String ssl_cert = "";
	protected String ssl_password = "";
	protected String currency = "EUR";
	protected String language = "EN";
	/**
	 * Built at construction from the fixed version string, for example "Evronix - ECR - API V1.7.1
	 * (JAVA)".
	 */
	protected String sdkVersionText = "Evronix - ECR - API V" + getImplementationVersion() + " (JAVA)";

	/**
	 * Set by send on each request and read by closeCommunication; it keeps the last socket opened,
	 * even after that socket has been closed.
	 */
	Socket socket = null;

	/**
	 * ECR library.
	 * 
	 * requires a valid evronix.properties file
	 * 
	 * @throws IllegalArgumentException
	 */
	public ECRBase() {
		// Arguments given to the other constructors are applied only after this load succeeds, so
		// each of those constructors still needs the resource.
		configFile = new Properties();

		try {

			// Returns null when the resource is absent; load(null) then throws
			// NullPointerException, which the generic catch reports as a missing file.
			InputStream fr = getClass().getClassLoader().getResourceAsStream("evronix.properties");

			configFile.load(fr);

			this.tid = configFile.getProperty("tid");
			String to = configFile.getProperty("com.timeout");
			// Integer.decode accepts decimal, "0x" or "#" hex, and leading-zero octal, so "180000"
			// gives 180000 ms while "0180000" fails because 8 is not an octal digit. A missing key
			// throws NullPointerException and is reported as a missing file.
			this.timeout = Integer.decode(to);
			this.host = configFile.getProperty("com.host");
			// A missing or non-numeric port throws NumberFormatException, a subclass of
			// IllegalArgumentException, so the first catch passes it on unchanged.
			this.port = Integer.valueOf(configFile.getProperty("com.port"));
			// Boolean.valueOf yields true only for "true" in any case, so a missing or misspelled
			// com.ssl turns SSL off.
			this.sslflag = Boolean.valueOf(configFile.getProperty("com.ssl"));
			this.ssl_cert = configFile.getProperty("com.ssl.keyStore");
			this.ssl_password = configFile.getProperty("com.ssl.password");
			this.password = configFile.getProperty("password");
			// getProperty returns null for missing keys, so these fields become null rather than
			// keeping their declared defaults.
			this.currency = configFile.getProperty("currency");
			// optional language property, defaults to EN
			try {
				// A missing key makes toUpperCase throw NullPointerException, which is caught
				// here, so language keeps its declared "EN".
				this.language = configFile.getProperty("language").toUpperCase();
			} catch (NullPointerException e) {
				log.warn("Can't parse language property, using EN as default!");
			}

		} catch (IllegalArgumentException e) {
			// Caught first so that parse errors keep their own type and message instead of
			// becoming the not-found message.
			throw e;
		} catch (Exception e) {
			log.fatal("evronix.properties file not found!");
			// Any other failure ends up here, including a missing com.timeout key, not only a
			// missing resource.
			throw new IllegalArgumentException("evronix.properties file not found!");
		}

	}

	public ECRBase(String TID, String Password) {
		// The file values are loaded first and then overwritten by the arguments; the later
		// constructors that call this() follow the same order.
		this();

		this.tid = TID;
		this.password = Password;

	}

	public ECRBase(String TID, String Password, String Host, int Port) {
		this();

		this.tid = TID;
		this.password = Password;
		this.host = Host;
		this.port = Port;

	}

	public ECRBase(String TID, String Password, String Host, int Port, int Timeout, boolean SSL) {
		this();

		// Only this constructor trims TID, so " 1234 " is stored as "1234"; a null TID throws
		// NullPointerException here.
		this.tid = TID.trim();
		this.password = Password;
		this.host = Host;
		this.port = Port;
		this.sslflag = SSL;
		this.timeout = Timeout;

	}

	public ECRBase(String TID, String Password, String Host, int Port, int Timeout, boolean SSL, String Language) {
		this();

		this.tid = TID;
		this.password = Password;
		this.host = Host;
		this.port = Port;
		this.sslflag = SSL;
		this.timeout = Timeout;
		// Null or empty becomes "EN", and any other value is upper-cased, so "de" is stored as
		// "DE".
		this.language = Language == null || Language.isEmpty() ? "EN" : Language.toUpperCase();

	}

	/**
	 * This constructor never calls this(), so no evronix.properties file is read and fields not
	 * passed in keep their declared defaults.
	 */
	public ECRBase(String TID, String Password, String Host, int Port, int Timeout, boolean SSL, String Language,
			String Currency) {

		this.tid = TID;
		this.password = Password;
		this.host = Host;
		this.port = Port;
		this.sslflag = SSL;
		this.timeout = Timeout;
		this.language = Language == null || Language.isEmpty() ? "EN" : Language.toUpperCase();
		// Stored as passed, even when null, because no file value replaces it in this constructor.
		this.currency = Currency;

	}

	public static ECRBase getTecsClient() {
		// Callers get the subclass typed as ECRBase, so they work only through the methods
		// declared in this class.
		return new TecsClient();
	}

	public static ECRBase getZVTClient() {
		return new ZVTClient();
	}

	/**
	 * Returns the version of the implementation of the library.
	 * 
	 * @return the version of the implementation of the library
	 */
	protected static String getImplementationVersion() {
		// The field initializer of sdkVersionText reads this, so every instance reports the
		// version given here.
		return "1.7.1";
	}

	protected String getSdkVersionText() {
		return sdkVersionText;
	}

	/**
	 * Like the other optional operations in this class, this fails with
	 * UnsupportedOperationException until a subclass overrides it.
	 */
	public Response logoff() {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public void closeCommunication() {
		try {
			// Does nothing when no socket was opened yet or when send has already closed it.
			if (socket != null && !socket.isClosed()) {
				log.debug("Closing socket forced by operations.");
				// Ending both directions and then closing makes a read blocked in send on this
				// socket end, which send reports as ECRCommunicationException; errors here are
				// swallowed.
				socket.shutdownOutput();
				socket.shutdownInput();
				socket.close();
				log.debug("Socket closed!");
			}
		} catch (Exception e) {
			// should be ignored
		}

	}

	public void openCommunication() {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public Response logon() {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public Response logon(String currency) {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public String getCurrency() {
		return currency;
	}

	public String newTransactionId() {
		// Pattern letters are date fields and the zeros are literal, so an id has 20 digits:
		// "000", then year, month, day, hour, minute, second and millisecond (4+2+2+2+2+2+3). Two
		// calls in the same millisecond give equal ids.
		Format formatter = new SimpleDateFormat("000yyyyMMddHHmmssSSS");
		// The overloads below call this before sending, so getLastTransactionId returns the new id
		// even when the request later fails.
		transactionId = formatter.format(new Date());
		return transactionId;
	}

	public String getLastTransactionId() {
		return transactionId;
	}

	public void setLanguage(String language) {
		// Uses the same normalisation as the constructors: null or empty gives "EN", and other
		// values are upper-cased.
		this.language = language == null || language.isEmpty() ? "EN" : language.toUpperCase();
	}

	public final Response capture(double amount, String originalTxId) throws ECRException, ECRCommunicationException {
		// Each capture overload ends in the four-argument form, which creates the id and calls the
		// five-argument form; that form throws unless overridden.
		return capture(this.currency, amount, originalTxId);
	}

	public final Response capture(String currency, double amount, String originalTxId) throws ECRException, ECRCommunicationException {
		return capture(currency, amount, originalTxId, 1);
	}

	public final Response capture(double amount, String originalTxId, int client) throws ECRException, ECRCommunicationException {
		return capture(this.currency, amount, originalTxId, client);
	}

	public Response capture(String currency, double amount, String txId, String originalTxId, int client) throws ECRException, ECRCommunicationException {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public Response capture(String currency, double amount, String originalTxId, int client) throws ECRException, ECRCommunicationException {
		// The id is generated before the five-argument call, so it is recorded even when that call
		// throws.
		return capture(currency, amount, newTransactionId(), originalTxId, client);
	}

	public Response status() throws ECRException, ECRCommunicationException {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public Response openSystemMenu() throws ECRException, ECRCommunicationException {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public Response connectionStatus() throws ECRException, ECRCommunicationException {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public Response restartPaymentApplication() throws ECRException, ECRCommunicationException {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public Response diagnosis() throws ECRException, ECRCommunicationException {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public final Response closeBatch() throws ECRException, ECRCommunicationException {
		// The batch overloads without a client number use client 1.
		return closeBatch(1);
	}

	public Response closeBatch(int client) throws ECRException, ECRCommunicationException {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public final Response batchTotals() throws ECRException, ECRCommunicationException {
		return batchTotals(1);
	}

	public Response batchTotals(int client) throws ECRException, ECRCommunicationException {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public Response repeatReceipt() throws ECRException, ECRCommunicationException {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	/**
	 * Subclasses must implement cancel; the overloads below supply the configured currency, client
	 * 1 and a new id.
	 */
	public abstract Response cancel(String currency, double amount, String txId, String originalTxId, int client) throws ECRException, ECRCommunicationException;

	public Response cancel(String currency, double amount, String originalTxId, int client) throws ECRException, ECRCommunicationException {
		// A non-final overload, so a subclass can replace how the id is produced for cancels.
		return cancel(currency, amount, newTransactionId(), originalTxId, client);
	}

	public Response cancel(double amount, String originalTxId) throws ECRException, ECRCommunicationException {
		return cancel(this.currency, amount, originalTxId, 1);
	}

	public Response cancel(double amount, String originalTxId, int client) throws ECRException, ECRCommunicationException {
		return cancel(this.currency, amount, originalTxId, client);
	}

	public Response cancel(String currency, double amount, String originalTxId) throws ECRException, ECRCommunicationException {
		return cancel(currency, amount, originalTxId, 1);
	}

	public final Response refund(double amount) throws ECRException, ECRCommunicationException {
		// The empty reference from this overload flows on through the three-argument form, which
		// creates the id.
		return refund(this.currency, amount, "");
	}

	public final Response refund(double amount, String reference) throws ECRException, ECRCommunicationException {
		return refund(this.currency, amount, reference);
	}

	public final Response refund(double amount, String reference, int client) throws ECRException, ECRCommunicationException {
		String txId = newTransactionId();
		// The original transaction id is passed as empty for a refund started from here.
		return refund(txId, "", this.currency, amount, reference, client);
	}

	public final Response refund(String currency, double amount, String reference) throws ECRException, ECRCommunicationException {
		String txId = newTransactionId();
		return refund(txId, currency, amount, reference);
	}

	public final Response refund(String txId, String currency, double amount, String reference) throws ECRException, ECRCommunicationException {
		return refund(txId, "", currency, amount, reference, 1);
	}

	public Response refund(String txId, String originalTxId, String currency, double amount, String reference, int client) throws ECRException, ECRCommunicationException {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public final Response preauth(double amount) throws ECRException, ECRCommunicationException {
		String txId = newTransactionId();
		// The preauth overloads without a client number use client 1, and those without a
		// reference pass an empty string.
		return preauth(txId, this.currency, amount, "", 1);
	}

	public final Response preauth(String currency, double amount, String reference) throws ECRException, ECRCommunicationException {
		String txId = newTransactionId();
		return preauth(txId, currency, amount, reference, 1);
	}

	public Response preauth(String txId, String currency, double amount, String reference, int client) throws ECRException, ECRCommunicationException {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public final Response preauth(double amount, String reference) throws ECRException, ECRCommunicationException {
		return preauth(this.currency, amount, reference);
	}

	public final Response preauth(double amount, String reference, int client) throws ECRException, ECRCommunicationException {
		String txId = newTransactionId();
		return preauth(txId, this.currency, amount, reference, client);
	}

	public Response preauthCancel(String currency, double amount, String originalTxId, int client) throws ECRException, ECRCommunicationException {
		// Generates the new id, then calls the five-argument form, which throws unless overridden.
		return preauthCancel(currency, amount, newTransactionId(), originalTxId, client);
	}

	public Response preauthCancel(String currency, double amount, String txId, String originalTxId, int client) throws ECRException, ECRCommunicationException {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public final Response preauthCancel(double amount, String originalTxId) throws ECRException, ECRCommunicationException {
		return preauthCancel(this.currency, amount, originalTxId, 1);
	}

	public final Response preauthCancel(double amount, String originalTxId, int client) throws ECRException, ECRCommunicationException {
		return preauthCancel(this.currency, amount, originalTxId, client);
	}

	public final Response preauthCancel(String currency, double amount, String originalTxId) throws ECRException, ECRCommunicationException {
		return preauthCancel(currency, amount, originalTxId, 1);
	}

	public final Response moto(double amount) throws ECRException, ECRCommunicationException {
		// Every moto overload ends in purchase with forceMotoTransaction set to true.
		return moto(amount, "");
	}

	public final Response moto(String txId, double amount) throws ECRException, ECRCommunicationException {
		return moto(txId, this.currency, amount, "", 1);
	}

	public final Response moto(double amount, String reference) throws ECRException, ECRCommunicationException {
		return moto(this.currency, amount, reference);
	}

	public final Response moto(String currency, double amount, String reference) throws ECRException, ECRCommunicationException {
		return moto(currency, amount, reference, 1);
	}

	public final Response moto(double amount, String reference, int client) throws ECRException, ECRCommunicationException {
		return moto(this.currency, amount, reference, client);
	}

	public final Response moto(String currency, double amount, String reference, int client) throws ECRException, ECRCommunicationException {
		String txId = newTransactionId();
		return moto(txId, currency, amount, reference, client);
	}

	public final Response moto(String txId, String currency, double amount, String reference, int client) throws ECRException, ECRCommunicationException {
		return purchase(txId, currency, amount, reference, client, true);
	}

	public final Response purchase(double amount) throws ECRException, ECRCommunicationException {
		// The purchase overloads without a tip pass 0.0, reaching the abstract seven-argument
		// method through the six-argument form.
		return purchase(amount, 0.0);
	}

	public final Response purchase(double amount, double tip) throws ECRException, ECRCommunicationException {
		return purchase(amount, tip, "");
	}

	public final Response purchase(String txId, double amount) throws ECRException, ECRCommunicationException {
		// A txId supplied by the caller is passed through without being stored, so
		// getLastTransactionId still returns the last generated id.
		return purchase(txId, this.currency, amount, "", 1);
	}

	public final Response purchase(String txId, double amount, double tip) throws ECRException, ECRCommunicationException {
		return purchase(txId, this.currency, amount, tip, "", 1);
	}

	public final Response purchase(double amount, String reference) throws ECRException, ECRCommunicationException {
		return purchase(this.currency, amount, reference);
	}

	public final Response purchase(double amount, double tip, String reference) throws ECRException, ECRCommunicationException {
		return purchase(this.currency, amount, tip, reference);
	}

	public final Response purchase(String currency, double amount, String reference) throws ECRException, ECRCommunicationException {
		return purchase(currency, amount, reference, 1);
	}

	public final Response purchase(String currency, double amount, double tip, String reference) throws ECRException, ECRCommunicationException {
		return purchase(currency, amount, tip, reference, 1);
	}

	public final Response purchase(double amount, String reference, int client) throws ECRException, ECRCommunicationException {
		return purchase(this.currency, amount, reference, client);
	}

	public final Response purchase(double amount, double tip, String reference, int client) throws ECRException, ECRCommunicationException {
		return purchase(this.currency, amount, tip, reference, client);
	}

	public final Response purchase(String currency, double amount, String reference, int client) throws ECRException, ECRCommunicationException {
		String txId = newTransactionId();
		return purchase(txId, currency, amount, reference, client);
	}

	public final Response purchase(String currency, double amount, double tip, String reference, int client) throws ECRException, ECRCommunicationException {
		String txId = newTransactionId();
		return purchase(txId, currency, amount, tip, reference, client);
	}

	public final Response purchase(String txId, String currency, double amount, String reference, int client) throws ECRException, ECRCommunicationException {
		return purchase(txId, currency, amount, reference, client, false);
	}

	public final Response purchase(String txId, String currency, double amount, double tip, String reference, int client) throws ECRException, ECRCommunicationException {
		return purchase(txId, currency, amount, tip, reference, client, false);
	}

	public Response purchase(String txId, String currency, double amount, String reference, int client, boolean forceMotoTransaction) throws ECRException, ECRCommunicationException {
		// Non-final, so a subclass may handle the no-tip case itself instead of forwarding 0.0.
		return purchase(txId, currency, amount, 0.0, reference, client, forceMotoTransaction);
	}

	public abstract Response purchase(String txId, String currency, double amount, double tip, String reference, int client, boolean forceMotoTransaction) throws ECRException, ECRCommunicationException;

	protected String send(String message) throws UnknownHostException, IOException, ECRCommunicationException {
		// Uses the host and port held by the instance, as set by the constructors.
		return send(message, this.host, this.port);
	}

	public void startCTLSCardRead(int readTimeout) {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public void startCTLSCardRead(int readTimeout, byte[] authenticationKey, byte block) {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public void stopCTLSCardRead() {
		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	public Response abort() throws ECRException, ECRCommunicationException {

		// NotImplementedException is a RuntimeException but not an UnsupportedOperationException,
		// so code that catches the latter, which the other defaults throw, does not catch this.
		throw new NotImplementedException();
	}

	public Response abort(String txId) throws ECRException, ECRCommunicationException {

		// Logs an error before throwing, unlike the silent defaults above.
		log.error("Abort is not implemented/supported!");

		throw new UnsupportedOperationException("Not implemented/supported!");
	}

	/**
	 * Points are being collected.
	 * 
	 * @param bonusPointsEquivalentAmount
	 *            the subamount in the transaction amount that equivalents in
	 *            bonus points
	 * @return response
	 */
	public Response pointsCollect(double bonusPointsEquivalentAmount) throws ECRException, ECRCommunicationException {
		// The single-argument loyalty and voucher overloads create a new id and use the configured
		// currency, an empty reference and client 1.
		return pointsCollect(newTransactionId(), getCurrency(), bonusPointsEquivalentAmount, "", 1);
	}

	/**
	 * Points are being collected.
	 * 
	 * @param txId
	 *            the unique transaction id
	 * @param currency
	 *            the currency of the transaction amount
	 * @param bonusPointsEquivalentAmount
	 *            the subamount in the transaction amount that equivalents in
	 *            bonus points
	 * @param reference
	 *            the reference data
	 * @param client
	 *            the client id
	 * @return response
	 */
	public Response pointsCollect(String txId, String currency, double bonusPointsEquivalentAmount, String reference, int client) throws ECRException, ECRCommunicationException {
		log.error("PointsCollect is not implemented/supported!");

		throw new UnsupportedOperationException("PointsCollect is not implemented");

	}

	/**
	 * Points are being spent.
	 * 
	 * @param points
	 *            amount of points to be spent sent to the terminal to be
	 *            redeemed
	 * @return response
	 */
	protected Response pointsSpending(int points) throws ECRException, ECRCommunicationException {
		// Protected, unlike pointsCollect, so outside callers reach point spending only through a
		// subclass that exposes it.
		return pointsSpending(newTransactionId(), getCurrency(), points, "", 1);
	}

	/**
	 * Points are being spent.
	 * 
	 * @param txId
	 *            the unique transaction id
	 * @param currency
	 *            the currency of the transaction amount
	 * @param points
	 *            amount of points to be spent sent to the terminal to be
	 *            redeemed
	 * @param reference
	 *            the reference data
	 * @param client
	 *            the client id
	 * @return response
	 */
	protected Response pointsSpending(String txId, String currency, int points, String reference, int client) throws ECRException, ECRCommunicationException {
		log.error("PointsSpending is not implemented/supported!");

		throw new UnsupportedOperationException("PointsSpending is not implemented");

	}

	/**
	 * The current amount of points of the card are being returned.
	 * 
	 * @return response
	 */
	protected Response pointsBalance() throws ECRException, ECRCommunicationException {
		return pointsBalance(newTransactionId(), "", 1);
	}

	/**
	 * The current amount of points of the card are being returned.
	 * 
	 * @param txId
	 *            the unique transaction id
	 * @param reference
	 *            the reference data
	 * @param client
	 *            the client id
	 * @return response
	 */
	protected Response pointsBalance(String txId, String reference, int client) throws ECRException, ECRCommunicationException {
		log.error("PointsBalance is not implemented/supported!");

		throw new UnsupportedOperationException("PointsBalance is not implemented");

	}

	/**
	 * Loads a voucher sent by the POS.
	 * 
	 * @param amount
	 *            the loading amount
	 * @return response
	 */
	public Response voucherLoad(double amount) throws ECRException, ECRCommunicationException {
		// Public, while the five-argument voucherLoad it calls is protected, so outside callers
		// pass only the amount.
		return voucherLoad(newTransactionId(), getCurrency(), amount, "", 1);
	}

	/**
	 * Loads a voucher sent by the POS.
	 * 
	 * @param txId
	 *            the unique transaction id
	 * @param currency
	 *            the currency of the transaction amount
	 * @param amount
	 *            the loading amount
	 * @param reference
	 *            the reference data
	 * @param client
	 *            the client id
	 * @return response
	 */
	protected Response voucherLoad(String txId, String currency, double amount, String reference, int client) throws ECRException, ECRCommunicationException {
		log.error("VoucherLoad is not implemented/supported!");

		throw new UnsupportedOperationException("VoucherLoad is not implemented");

	}

	/**
	 * Pays a voucher sent by the POS.
	 * 
	 * @param amount
	 *            the paying amount
	 * @return response
	 */
	public Response voucherPay(double amount) throws ECRException, ECRCommunicationException {
		return voucherPay(newTransactionId(), getCurrency(), amount, "", 1);
	}

	/**
	 * Pays a voucher sent by the POS.
	 * 
	 * @param txId
	 *            the unique transaction id
	 * @param currency
	 *            the currency of the transaction amount
	 * @param amount
	 *            the paying amount
	 * @param reference
	 *            the reference data
	 * @param client
	 *            the client id
	 * @return response
	 */
	public Response voucherPay(String txId, String currency, double amount, String reference, int client) throws ECRException, ECRCommunicationException {
		log.error("VoucherPay is not implemented/supported!");

		throw new UnsupportedOperationException("VoucherPay is not implemented");

	}

	/**
	 * Retrieves the balance of a voucher.
	 * 
	 * @return response
	 */
	public Response voucherBalance() throws ECRException, ECRCommunicationException {
		return voucherBalance(newTransactionId(), "", 1);
	}

	/**
	 * Retrieves the balance of a voucher.
	 * 
	 * @param txId
	 *            the unique transaction id
	 * @param reference
	 *            the reference data
	 * @param client
	 *            the client id
	 * @return response
	 */
	public Response voucherBalance(String txId, String reference, int client) throws ECRException, ECRCommunicationException {
		log.error("VoucherBalance is not implemented/supported!");

		throw new UnsupportedOperationException("VoucherBalance is not implemented");

	}

	/**
	 * Request for further transaction information
	 * 
	 * @param originalTxId
	 *            the unique transaction id to query
	 * @return response
	 */
	public Response getTransactionDetails(String originalTxId) throws ECRException, ECRCommunicationException {
		// Logs an error and then throws, the same as the other unsupported lookups.
		log.error("GetTransactionDetails is not implemented/supported!");

		throw new UnsupportedOperationException("Not implemented/supported!");

	}

	/**
	 * Opens a new connection on each call and closes it before returning, so no session carries
	 * over between requests.
	 */
	protected String send(String message, String host, int port) throws UnknownHostException, IOException, ECRCommunicationException {

		// Returned as an empty string if the socket reports that it is not connected.
		String retString = new String();

		try {
			// sslflag comes from com.ssl or from a constructor argument, and it picks TLS or plain
			// TCP for every request.
			if (sslflag) {
				log.debug("Open SSL connection to " + host + ":" + port);

				SSLSocketFactory factory = getSSLSocketFactory();
				// createSocket connects at once; the TLS handshake and the host name check run on
				// the first write, and their failures surface as IOException.
				socket = verifyHostName((SSLSocket) factory.createSocket(host, port));

			} else {
				log.debug("Open Connection to " + host + ":" + port);

				socket = new Socket(host, port);
			}
			// Skips the exchange when not connected, and execution falls through to the finally
			// block and the empty return.
			if (socket.isConnected()) {
				log.debug("Host connected.");

				// The timeout applies to each blocking read, so a slow terminal ends the wait with
				// SocketTimeoutException.
				socket.setSoTimeout(timeout);
				log.debug("[SEND >>] " + message);

				// The reader and the getBytes call below both use the platform default charset, so
				// non-ASCII text depends on the JVM's settings.
				BufferedReader rein = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				OutputStream raus = socket.getOutputStream();

				raus.write(message.getBytes());
				raus.flush();
				// Reads up to the first \n, \r or \r\n. The terminal must end its reply with a
				// line terminator, and any later lines are not read.
				retString = rein.readLine();

				log.debug("[RECV <<] " + retString);

				if (retString == null) {

					// A null line means the stream ended before a full reply. This IOException is
					// caught below and wrapped as ECRCommunicationException.
					throw new IOException("Invalid response or connection lost.");

				}

				// Closing either stream closes the socket; the close in finally then has no
				// further effect.
				raus.close();
				rein.close();
			}

		} catch (ConnectException e) {
			// Rethrown unwrapped so that callers can tell a failed connect from a lost exchange;
			// it must precede the SocketException catch because it is a subclass of it.
			log.debug("Can't connect to host.");
			throw e;
		} catch (SocketTimeoutException e) {
			// Wrapped as ECRCommunicationException because the terminal may already be processing
			// the request.
			log.warn("Timeout is set to " + timeout + ". Probably too low! Need cleanup of transactions.");
			throw new ECRCommunicationException(e);
		} catch (SocketException e) {
			// Covers resets and sockets closed by closeCommunication while a read is waiting.
			log.warn("Socket Exception. Need transaction cleanup. " + e.getMessage());
			e.printStackTrace();
			throw new ECRCommunicationException(e);
		} catch (IOException e) {
			// Also covers UnknownHostException, TLS handshake failures and the missing-reply case
			// above, each wrapped as ECRCommunicationException.
			log.warn("Connection lost. Need cleanup of transactions.");
			e.printStackTrace();
			throw new ECRCommunicationException(e);
		} finally {
			try {
				log.debug("Closing client socket.");
				// Any Throwable here is printed and swallowed, including when no socket was ever
				// assigned, so it cannot replace the exception from the try.
				socket.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		return retString;
	}

	/**
	 * The JVM default factory is used unless setSSLSocketFactory replaces it before a send.
	 */
	private SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
	protected SSLSocketFactory getSSLSocketFactory() {
		return sslSocketFactory;
	}
	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		// A null argument throws NullPointerException here, before the field is changed.
		log.debug("Set custom SSLSocketFactory: " + sslSocketFactory.toString());
		this.sslSocketFactory = sslSocketFactory;
	}
	/** The handshake then also checks that the terminal's certificate names the host connected to. */
	protected static SSLSocket verifyHostName(SSLSocket sslSocket) {
		// getSSLParameters returns a copy, so the changed copy must be written back for the check
		// to apply.
		SSLParameters sslParameters = sslSocket.getSSLParameters();
		sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(sslParameters);
		return sslSocket;
	}

	public void addListener(StatusInformationListener listener) {
		// Throws the same NotImplementedException as abort(), not UnsupportedOperationException.
		throw new NotImplementedException();

	}

	/**
	 * Check if ISO4217 is valid.
	 * 
	 * @param currency
	 *            number or iso4217
	 * @return boolean
	 */
	public boolean checkCurrencyInput(String currency) {
		// Validates only and records the name in ApplicationLayer's static state, which all
		// instances share; it does not change this.currency.
		try {
			// Up to four numeric characters counts as a numeric code, for example "978" or "0978".
			if (isNumeric(currency) && currency.length() <= 4) {

				// Adds a leading zero so that "978" becomes "0978", the form used to look up
				// numericToCurrency.
				currency = checkCurrencyForShort(currency);

				// Returns true once setCurrencyName returns, whatever value the map lookup yields.
				ApplicationLayer.setCurrencyName(ApplicationLayer.numericToCurrency.get(currency));

				return true;
			} else {
				// Alphabetic codes are upper-cased before the lookup, so "eur" matches "EUR".
				currency = currency.toUpperCase();

				if (ApplicationLayer.currencyLookupDictionary.keySet().contains(currency)) {

					ApplicationLayer.setCurrencyName(currency);

					return true;
				}
			}
		} catch (Exception e) {
			// Exceptions without a message, such as the NullPointerException for a null currency,
			// are not logged here; the failure line below still is.
			if (e.getMessage() != null && e.getMessage().isEmpty() == false) {
				log.error("Exception: " + e.getMessage());
			}
		}
		// A null input ends here and is logged as "null".
		log.error("Currency is not supported. Received: " + currency);

		return false;
	}

	protected String checkCurrencyForShort(String currency) {

		// Only inputs without a leading zero change, so "0978" stays as it is.
		if (currency.startsWith("0") == false) {
			// Spaces are removed only when the zero is added, so "978 " becomes "0978" while "
			// 978" becomes "0978" too.
			currency = new StringBuilder(currency).insert(0, "0").toString().replace(" ", "");
		}
		return currency;

	}

	/**
	 * Null or empty input is not numeric.
	 */
	public static boolean isNumeric(String str) {
		if (str == null || str.isEmpty()) {
			return false;
		}
		try {
			// Double.parseDouble also accepts signs, decimals, exponents, "NaN" and surrounding
			// spaces, so "1.5" and "-97" count as numeric.
			Double.parseDouble(str);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

}
