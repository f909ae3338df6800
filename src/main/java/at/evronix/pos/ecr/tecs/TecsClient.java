package at.evronix.pos.ecr.tecs;

import at.evronix.helper.CardEvent;
import at.evronix.helper.CardInsertedListener;
import at.evronix.helper.StatusInformationListener;
import at.evronix.helper.StringHelper;
import at.evronix.pos.ecr.ECRBase;
import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import sun.net.www.protocol.http.HttpURLConnection;

/**
 * Diese Klasse enthält alle Methoden die für die Kommunikation zwischen E-Cash Registrierkasse und Zahlungsterminal.
 * Es sind alle notwendigen Methoden definiert um Transaktionen mittels TECS-Protokoll zu initiieren.
 */
public class TecsClient extends ECRBase {
    private static final String EXCEPTION_MESSAGE_TID_WRONG = "TID must be 7 or 8 digit and matching the acmepay requirements, please check!";
    private static final String EXCEPTION_MESSAGE_PASSWORD_WRONG = "Password must not be 'null' and exactly 8 characters long!";

	/**
	 * Compared with contains against each response code during sendToTecs.
	 */
	public static final String cardInsertedCode = "0701";
	private CardEvent event = new CardEvent(this);
	private final List<StatusInformationListener> listeners = new ArrayList<StatusInformationListener>();
	private TecsECR lastPurchase;
	private TecsECR lastTransaction;

	/**
	 * Konstruktor
	 */
	public TecsClient() {
	    // Both checks run after the superclass has set tid and password. An invalid value throws
	    // IllegalArgumentException, so no client object is returned.
	    checkTid(tid);
	    checkPassword(password);
	    // Masking starts at index 0 and uses 5 as the end argument, with '*' as the mask
	    // character, so the log shows no readable password prefix.
	    String pwd = StringHelper.maskString(password,0,5,'*');
	    String version = getImplementationVersion();
		log.debug("Initializing TecsClient V"+(version!=null?version:"?"));
		log.debug("TID: "+tid+", Password: "+pwd+", Host: "+host+", Port: "+port+", Timeout: "+timeout+", SSL: "+sslflag+", Language: "+language);
	}
	/**
	 * Konstruktor
	 * @param Tid Terminal ID
	 * @param Password Passwort des Terminals
	 */
	public TecsClient(String Tid, String Password) {
		super(Tid, Password);
		checkTid(tid);
		checkPassword(password);
		String pwd = StringHelper.maskString(password,0,5,'*');
		String version = getImplementationVersion();
		log.debug("Initializing TecsClient V"+(version!=null?version:"?"));
		log.debug("TID: "+tid+", Password: "+pwd+", Host: "+host+", Port: "+port+", Timeout: "+timeout+", SSL: "+sslflag+", Language: "+language);
	}

	/**
	 * Konstruktor
	 * @param TID Terminal ID
	 * @param Password Passwort des Terminals
	 * @param Host Hostname des Servers
	 * @param Port Port des Servers
	 * @param Timeout Socket-Timeout
	 * @param SSL true für eine SSL-Verbindung
	 */
	public TecsClient(String TID, String Password, String Host, int Port, int Timeout, boolean SSL) {
		super(TID, Password, Host, Port, Timeout, SSL);
		checkTid(tid);
		checkPassword(password);
		String pwd = StringHelper.maskString(password,0,5,'*');
		String version = getImplementationVersion();
		log.debug("Initializing TecsClient V"+(version!=null?version:"?"));
		log.debug("TID: " + tid + ", Password: " + pwd + ", Host: "+host+", Port: "+port+", Timeout: "+timeout+", SSL: "+sslflag+", Language: "+language);
	}

	/**
	 * Konstruktor
	 * @param TID Terminal ID
	 * @param Password Passwort des Terminals
	 * @param Host Hostname des Servers
	 * @param Port Port des Servers
	 * @param Timeout Socket-Timeout
	 * @param SSL true für eine SSL-Verbindung
	 * @param Language Sprache
	 */
	public TecsClient(String TID, String Password, String Host, int Port, int Timeout, boolean SSL, String Language) {
		super(TID, Password, Host, Port, Timeout, SSL, Language);
		checkTid(tid);
		checkPassword(password);
		String pwd = StringHelper.maskString(password,0,5,'*');
		String version = getImplementationVersion();
		log.debug("Initializing TecsClient V"+(version!=null?version:"?"));
		log.debug("TID: "+tid+", Password: "+pwd+", Host: "+host+", Port: "+port+", Timeout: "+timeout+", SSL: "+sslflag+", Language: "+language);
	}

	/**
	 * Konstruktor
	 * @param TID Terminal ID
	 * @param Password Passwort des Terminals
	 * @param Host Hostname des Servers
	 * @param Port Port des Servers
	 * @param Timeout Socket-Timeout
	 * @param SSL true für eine SSL-Verbindung
	 * @param Language Sprache
	 * @param Currency Währung
	 */
	public TecsClient(String TID, String Password, String Host, int Port, int Timeout, boolean SSL, String Language, String Currency) {
		super(TID, Password, Host, Port, Timeout, SSL, Language, Currency);
		checkTid(tid);
		checkPassword(password);
		String pwd = StringHelper.maskString(password,0,5,'*');
		String version = getImplementationVersion();
		log.debug("Initializing TecsClient V"+(version!=null?version:"?"));
		log.debug("TID: "+tid+", Password: "+pwd+", Host: "+host+", Port: "+port+", Timeout: "+timeout+", SSL: "+sslflag+", Language: "+language);
	}

	/**
	 * Konstruktor
	 * @param TID Terminal ID
	 * @param Password Passwort des Terminals
	 * @param Host Hostname des Servers
	 * @param Port Port des Servers
	 * @param Timeout Socket-Timeout
	 * @param SSL true für eine SSL-Verbindung
	 * @param Language Sprache
	 * @param Currency Währung
	 * @param MerchantHeader dient für die kundenspezifische Anpassung des Kopfes des Kassenbons
	 */
	public TecsClient(String TID, String Password, String Host, int Port, int Timeout, boolean SSL, String Language, String Currency, String[] MerchantHeader) {
		// The header is applied before validation, so it is already set even when the TID or
		// password check then throws.
		super(TID, Password, Host, Port, Timeout, SSL, Language, Currency);
		// The merchant header is set statically on Response, so it affects every Response, not
		// just this client.
		Response.setMerchantHeader(MerchantHeader);
		// The text is built only for the log line. With a null header it stays "{" without a
		// closing brace, and each entry is followed by a comma.
		String tmpHeader = "{";
		if (MerchantHeader != null) {
			for (String h : MerchantHeader) {
				tmpHeader = tmpHeader + h + ",";
			}
			tmpHeader += "}";
		}
		checkTid(tid);
		checkPassword(password);
		String pwd = StringHelper.maskString(password,0,5,'*');
		String version = getImplementationVersion();
		log.debug("Initializing TecsClient V"+(version!=null?version:"?"));
		log.debug("TID: "+tid+", Password: "+pwd+", Host: "+host+", Port: "+port+", Timeout: "+timeout+", SSL: "+sslflag+", Language: "+language+", MerchantHeader: "+tmpHeader);
	}
	/**
	 * Führt einen nachgelagerten Capture aus, der die vorher
	 * durchgeführte Vorautorisierung (“Preauthorization”) bestätigt, um den
	 * Betrag endgültig einzuziehen.
	 *
	 * @param currency Währung
	 * @param amount Endgültiger Betrag
	 * @param txId ID der Transaktion (TECS)
	 * @param originalTxId ID der ursprünglichen Vorautorisierung
	 * @param client Client ID
	 * @return Antwort des Terminals
	 * @throws ECRException bei einem Fehler in der Verarbeitung
	 * @throws ECRCommunicationException bei einem Fehler in der Verbindung zum Host
	 */
	@Override
	public Response capture(String currency, double amount, String txId, String originalTxId, int client) throws ECRException, ECRCommunicationException {
		log.debug("Entering capture (currency: {"+currency+"}, amount: {"+amount+"}, txId: {"+txId+"}, originalTxId: {"+originalTxId+"}, client: {"+client+"})");
		Response r = new Response();
		try {
			TecsECR t = new TecsECR();
			t.setTransactionId(txId);
			t.setMsgType(TecsMessageType.CAPTURE);
			// A missing or non-numeric TID turns into a generic exception, and the outer catch
			// wraps it as ECRException.
			try {
				t.setTerminal(Long.valueOf(tid));
			} catch(Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setPaymentReason("");
			t.setOriginalTransactionId(originalTxId);
			t.setCurrency(currency);
			t.setTxOriginIdentifier(TecsTxOriginIdentifier.CAPTURE);
			t.setAmount(amount);
			t.setSrcid(String.valueOf(client));
			t.setLanguage(language);
			// Kept so getMessage can regenerate the last request. Status, menu and batch calls do
			// not update it.
			lastTransaction = t;
			r = sendToTecs(t);
			((TecsResponse) r).setTransactionType(TransactionType.CAPTURE);
			if (r.isOk()) {
				log.info("Capture of " + amount + " successfully completed with TransactionID " + r.getTransactionId() + ".");
			} else {
				log.info("Capture with TransactionID " + r.getTransactionId() + " not successful.");
			}
		} catch (ECRCommunicationException e) {
			throw e;
		} catch(Exception e) {
			log.error("Capture failed: "+e.getMessage());
			throw new ECRException(e);
		}
		log.debug("Leaving Capture with OK "+r.isOk());
		// Stored only after a successful exchange. When an exception is thrown, the previous
		// transactionId is kept.
		transactionId = r.getTransactionId();
		return r;
	}

	/**
	 * Führt eine Vorautorisierung aus. Wird dazu genutzt, um eine Kreditkarte auf Gedeckung zu prüfen bzw. einen endgültigen Geldeinzug zu reservieren.
	 *
	 * @param txId ID der Transaktion (TECS)
	 * @param currency Währung
	 * @param amount Betrag
	 * @param reference Referenz z.B. Beleg- oder Rechnungsnummer
	 * @param client Client ID
	 * @return Antwort des Terminals
	 * @throws ECRException bei einem Fehler in der Verarbeitung
	 * @throws ECRCommunicationException bei einem Fehler in der Verbindung zum Host
	 */
	@Override
	public Response preauth(String txId, String currency, double amount, String reference, int client) throws ECRCommunicationException, ECRException {
		return preauth(txId, currency, amount, reference, client, null);
	}

	/**
	 * Führt eine Vorautorisierung aus. Wird dazu genutzt, um eine Kreditkarte auf Gedeckung zu prüfen bzw. einen endgültigen Geldeinzug zu reservieren.
	 *
	 * @param txId ID der Transaktion (TECS)
	 * @param currency Währung
	 * @param amount Betrag
	 * @param reference Referenz z.B. Beleg- oder Rechnungsnummer
	 * @param client Client ID
	 * @param cardToken tokenized card identifier
	 * @return Antwort des Terminals
	 * @throws ECRException bei einem Fehler in der Verarbeitung
	 * @throws ECRCommunicationException bei einem Fehler in der Verbindung zum Host
	 */
	public Response preauth(String txId, String currency, double amount, String reference, int client, String cardToken) throws ECRCommunicationException, ECRException {
		log.debug("Entering preauth (txId: {"+txId+"}, currency: {"+currency+"}, amount: {"+amount+"}, reference: {"+reference+"}, Client: {"+client+"}, CardToken: {"+maskSecret(cardToken, cardToken)+"})");
		// The reference is validated before anything is sent. An invalid reference throws
		// ECRException, and no connection is opened.
		if (!StringHelper.checkReference(reference)) {
			log.error("reference: "+reference+" A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
			throw new ECRException("A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\\\/=?:,;{[]}~<>|");
		}
		Response r = new Response();
		try {
			TecsECR t = new TecsECR();
			t.setTransactionId(txId);
			t.setMsgType(TecsMessageType.PURCHASE);
			try{
				t.setTerminal(Long.valueOf(tid));
			} catch(Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setReceiptNumber(reference);
			t.setPaymentReason("");
			t.setCurrency(currency);
			t.setTxOriginIdentifier(TecsTxOriginIdentifier.PRE_AUTHORIZATION);
			t.setAmount(amount);
			t.setCardNumber(cardToken);
			t.setSrcid(String.valueOf(client));
			t.setLanguage(language);
			lastTransaction = t;
			r = sendToTecs(t);
			((TecsResponse) r).setTransactionType(TransactionType.PREAUTH);
			r.setLanguage(language);
			if (r.isOk()) {
				log.info("PreAuthorization of "+amount+" successfully completed with TransactionID "+r.getTransactionId()+".");
			} else {
				log.info("PreAuthorization with TransactionID "+r.getTransactionId()+" not successful.");
			}
		} catch (ECRCommunicationException e) {
			throw e;
		} catch(Exception e) {
			log.error("PreAuthorization failed: "+e.getMessage());
			throw new ECRException(e);
		}
		transactionId = r.getTransactionId();
		log.debug("Leaving PreAuthorization with OK "+r.isOk());
		return r;
	}

	@Override
	public Response preauthCancel(String currency, double amount, String txId, String originalTxId, int client) throws ECRException, ECRCommunicationException {
		// Reuses the cancellation message and only relabels the response type, so both send the
		// same request.
		Response r = cancel(currency, amount, txId, originalTxId, client);
		((TecsResponse) r).setTransactionType(TransactionType.PREAUTH_CANCEL);
		r.setLanguage(language);
		return r;
	}

	/**
	 * Führt eine Zahlung/Verkauf/Belastung aus.
	 *
	 * @param txId ID der Transaktion (TECS)
	 * @param currency Währung
	 * @param amount Betrag
	 * @param tip Trinkgeld-Betrag, bei 0 ohne Trinkgeld
	 * @param reference Referenz z.B. Beleg- oder Rechnungsnummer
	 * @param client Client ID
	 * @param forceMotoTransaction falls true, es wird sicher eine MOTO-Transaktion gesendet
	 * @return Antwort des Terminals
	 * @throws ECRException bei einem Fehler in der Verarbeitung
	 * @throws ECRCommunicationException bei einem Fehler in der Verbindung zum Host
	 */
	@Override
	public Response purchase(String txId, String currency, double amount, double tip, String reference, int client, boolean forceMotoTransaction) throws ECRException, ECRCommunicationException {
		return purchase(txId, currency, amount, tip, reference, client, forceMotoTransaction, null);
	}

	/**
	 * Führt eine Zahlung/Verkauf/Belastung aus.
	 *
	 * @param txId ID der Transaktion (TECS)
	 * @param currency Währung
	 * @param amount Betrag
	 * @param tip Trinkgeld-Betrag, bei 0 ohne Trinkgeld
	 * @param reference Referenz z.B. Beleg- oder Rechnungsnummer
	 * @param client Client ID
	 * @param forceMotoTransaction falls true, es wird sicher eine MOTO-Transaktion gesendet
	 * @param cardToken tokenized card identifier
	 * @return Antwort des Terminals
	 * @throws ECRException bei einem Fehler in der Verarbeitung
	 * @throws ECRCommunicationException bei einem Fehler in der Verbindung zum Host
	 */
	public Response purchase(String txId, String currency, double amount, double tip, String reference, int client, boolean forceMotoTransaction, String cardToken) throws ECRException, ECRCommunicationException {
		log.debug("Entering purchase(txId: {"+txId+"}, currency: {"+currency+"}, amount: {"+amount+"}, tip: {"+tip+"}, Reference: {"+reference+"}, Client: {"+client+"}, CardToken: {"+maskSecret(cardToken, cardToken)+"})");
		if (!StringHelper.checkReference(reference)) {
			log.error("reference: "+reference+" A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
			throw new ECRException("A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
		}
		Response r = new Response();
		TecsECR t = new TecsECR();
		try {
			// A strictly positive tip selects the tip message type. A zero or negative tip sends a
			// plain purchase, although the absolute tip value is still set.
			if (tip > 0) {
				t.setMsgType(TecsMessageType.PURCHASE_WITH_TIP);
			} else {
				t.setMsgType(TecsMessageType.PURCHASE);
			}
			t.setTransactionId(txId);
			try{
				t.setTerminal(Long.valueOf(tid));
			} catch(Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setSrcid(String.valueOf(client));
			t.setPassword(password);
			t.setReceiptNumber(reference);
			t.setPaymentReason("");
			t.setCurrency(currency);
			t.setCardNumber(cardToken);
			// Amount and tip are sent as absolute values, so a negative input is sent as its
			// positive amount.
			t.setAmount(Math.abs(amount));
			t.setTip(Math.abs(tip));
			t.setLanguage(language);
			lastTransaction = t;
			
			// Without the MOTO flag the origin identifier keeps whatever default TecsECR has.
			if (forceMotoTransaction) {
				t.setTxOriginIdentifier(TecsTxOriginIdentifier.MOTO);
			}
			
			// Remembered for abort, which copies its fields. This is set before sending, so a
			// failed purchase can still be aborted.
			lastPurchase = t;
			r = sendToTecs(t);
			// The type is set only when the parser left it UNKNOWN, so a type reported by the
			// terminal is kept.
			if(r.getTransactionType() == TransactionType.UNKNOWN) {
				((TecsResponse) r).setTransactionType(TransactionType.PURCHASE);
			}
			
			if (r.isOk()) {
				// The log notes when the terminal returned a tip although the request had a zero
				// tip.
				log.info("Purchase of "+currency+" "+r.getAmount()+" (incl. EUR "+r.getTipAmount()+ " TIP"+(tip==0&&r.getTipAmount()>0?" overridden by ecr":"")+") successfully completed with TransactionID "+r.getTransactionId()+".");
			} else {
				log.info("Purchase of "+currency+" "+r.getAmount()+" (incl. EUR "+r.getTipAmount()+ " TIP"+(tip==0&&r.getTipAmount()>0?" overridden by ecr":"")+") with TransactionID "+r.getTransactionId()+" not successful."+" ("+r.getResponseCode()+") "+r.getResponseText()+".");
			}
		} catch(ECRCommunicationException e) {
			throw e;
		} catch(Exception e) {
			log.error("Error in Purchase: "+e.getMessage());
			throw new ECRException(e);
		}
		transactionId = r.getTransactionId();
		log.debug("Leaving Purchase with OK "+r.isOk());
		return r;
	}

	/**
	 * Führt eine Storno/Reversal einer Zahlung aus.
	 * Zur Ausführung des Stornos werden der Betrag (amount)
	 * und die ID der ursprünglichen Transaktion "originalTxId" benötigt.
	 *
	 * @param currency Währung
	 * @param amount Betrag
	 * @param txId ID der Transaktion (TECS)
	 * @param originalTxId ID der ursprünglichen Transaktion
	 * @param client Client ID
	 * @return Antwort des Terminals
	 * @throws ECRException bei einem Fehler in der Verarbeitung
	 * @throws ECRCommunicationException bei einem Fehler in der Verbindung zum Host
	 */
	@Override
	public Response cancel(String currency, double amount, String txId, String originalTxId, int client) throws ECRException, ECRCommunicationException {
		log.debug("Entering cancel(currency: {"+currency+"}, amount: {"+amount+"}, txId: {"+txId+"}, originalTxId: {"+originalTxId+"}, client: {"+client+"}");
		Response r = new Response();
		try {
			TecsECR t = new TecsECR();
			t.setTransactionId(txId);
			t.setMsgType(TecsMessageType.CANCELLATION);
			try {
				t.setTerminal(Long.valueOf(tid));
			} catch(Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setSrcid(String.valueOf(client));
			t.setOriginalTransactionId(originalTxId);
			// Cancels always go out as face-to-face, whatever the origin of the original
			// transaction.
			t.setTxOriginIdentifier(TecsTxOriginIdentifier.FACE2FACE);
			t.setCurrency(currency);
			t.setAmount(amount);
			t.setLanguage(language);
			lastTransaction = t;
			r = sendToTecs(t);
			r.setLanguage(language);
			((TecsResponse) r).setTransactionType(TransactionType.CANCEL);
			// Cancellation responses are always marked as needing no signature, whatever the
			// terminal reports.
			r.setSignature(false);

			if (r.isOk()) {
				log.info("Cancel of " + currency + " " + amount + " successfully completed with TransactionID " + r.getTransactionId() + ".");
			} else {
				log.info("Cancel of " + currency + " " + amount + " with TransactionID " + r.getTransactionId() + " not successful.");
			}
		} catch (ECRCommunicationException e) {
			throw e;
		} catch(Exception e) {
			throw new ECRException(e);
		}
		transactionId = r.getTransactionId();
		log.debug("Leaving cancel with OK "+r.isOk());
		return r;
	}

	/**
	 * Führt eine Rückerstattung aus.
	 * Benötigt originalTxId und reference, um eine Verbindung zur vorausgehenden Transaktion herzustellen.
	 * 
	 * @param txId ID der Transaktion (TECS)
	 * @param originalTxId ID der ursprünglichen Transaktion
	 * @param currency Währung
	 * @param amount Betrag
	 * @param reference Referenz z.B. Beleg- oder Rechnungsnummer
	 * @param client Client ID
	 * @return Antwort des Terminals
	 * @throws ECRException bei einem Fehler in der Verarbeitung
	 * @throws ECRCommunicationException bei einem Fehler in der Verbindung zum Host
	 */
	@Override
	public Response refund(String txId, String originalTxId, String currency, double amount, String reference, int client) throws ECRException, ECRCommunicationException {
		return refund(txId, originalTxId, currency, amount, reference, client, null);
	}

	/**
	 * Führt eine Rückerstattung aus.
	 * Benötigt originalTxId und reference, um eine Verbindung zur vorausgehenden Transaktion herzustellen.
	 * 
	 * @param txId ID der Transaktion (TECS)
	 * @param originalTxId ID der ursprünglichen Transaktion
	 * @param currency Währung
	 * @param amount Betrag
	 * @param reference Referenz z.B. Beleg- oder Rechnungsnummer
	 * @param client Client ID
	 * @param cardToken tokenized card identifier
	 * @return Antwort des Terminals
	 * @throws ECRException bei einem Fehler in der Verarbeitung
	 * @throws ECRCommunicationException bei einem Fehler in der Verbindung zum Host
	 */
	public Response refund(String txId, String originalTxId, String currency, double amount, String reference, int client, String cardToken) throws ECRException, ECRCommunicationException {
		log.debug("Entering refund(txId: {"+txId+"}, originalTxId: {"+originalTxId+"}, currency: {"+currency+"}, amount: {"+amount+"}, reference: {"+reference+"}, client: {"+client+"}, cardToken: {"+maskSecret(cardToken, cardToken)+"})");
		if (!StringHelper.checkReference(reference)) {
			log.error("reference: "+reference+" A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\/=?:,;{[]}~<>|");
			throw new ECRException("A maximum of 20 alphanumeric characters with the following special characters are allowed for the reference! -_+*#.()/%!\"$%\\\\/=?:,;{[]}~<>|");
		}
		Response r = new Response();
		try {
			TecsECR t = new TecsECR();
			t.setMsgType(TecsMessageType.CREDIT_NOTE);
			try {
				t.setTerminal(Long.valueOf(tid));
			} catch(Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setTransactionId(txId);
			t.setOriginalTransactionId(originalTxId);
			t.setCurrency(currency);
			t.setAmount(amount);
			t.setCardNumber(cardToken);
			t.setReceiptNumber(reference);
			t.setSrcid(String.valueOf(client));
			t.setLanguage(language);
			lastTransaction = t;
			r = sendToTecs(t);
			((TecsResponse) r).setTransactionType(TransactionType.REFUND);
			r.setLanguage(language);
			if (r.isOk()) {
				log.info("Refund of "+amount+" successfully completed with TransactionID "+r.getTransactionId()+".");
			} else {
				log.info("Refund with TransactionID "+r.getTransactionId()+" not successful.");
			}
		} catch (ECRCommunicationException e) {
			throw e;
		} catch (Exception e) {			
			throw new ECRException(e);
		}
		transactionId = r.getTransactionId();
		log.debug("Leaving refund with OK "+r.isOk());
		return r;
	}

	/**
	 * Führt einen GetTransactionDetails-Aufruf aus
	 *
	 * @param originalTxId die ID der Ursprungstransaktion
	 * @return Response ResponseObjekt mit Details der Transaktion
	 * @throws ECRException bei einem Fehler in der Verarbeitung
	 * @throws ECRCommunicationException bei einem Fehler in der Verbindung zum Host
	 */
	@Override
	public Response getTransactionDetails(String originalTxId) throws ECRException, ECRCommunicationException {
		log.debug("Entering GetTransactionDetails() with original transactionID {"+originalTxId+"}");
		Response r = new Response();
		try {
			TecsECR t = new TecsECR();
			// The original id is sent as the transaction id of this query.
			t.setTransactionId(originalTxId);
			t.setMsgType(TecsMessageType.GET_TRANSACTION_DETAILS);
			try {
				t.setTerminal(Long.valueOf(tid));
			} catch(Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setCurrency(currency);
			t.setLanguage(language);
			lastTransaction = t;
			r = sendToTecs(t);
			r.setLanguage(language);
			if (r.isOk()) {
				log.info("GetTransactionDetails successfully completed with TransactionID "+r.getTransactionId()+".");
			} else {
				log.info("GetTransactionDetails not successful.");
			}
		} catch (ECRCommunicationException e) {
			throw e;
		} catch (Exception e) {
			throw new ECRException(e);
		}
		transactionId = r.getTransactionId();
		log.debug("Leaving getTransactionDetails status with OK "+r.isOk());
		return r;
	}

	/**
	 * Diese Methode versendet den TECS-Request an den Host, verarbeitet die Antwort und gibt die TECS-Response an die aufrufende Methode zurück.
	 *
	 * @param t TECS-Objekt
	 * @return Das TECS-Response-Objekt
	 * @throws Exception bei einem Fehler in der Verbindung oder Verarbeitung
	 */
	private Response sendToTecs(TecsECR t) throws Exception {
		TecsResponse r = null;
		log.debug("Generate TECS-ECR Message");
		String message = t.generate();
		String res = "";
		Socket connection = null;
		log.debug("Sending Message to host");
		try {
			if (sslflag) {
				log.debug("Open SSL connection to "+host+":"+port);
				SSLSocketFactory factory = getSSLSocketFactory();
				// check if proxy is configured
				String proxyHost = System.getProperty("https.proxyHost");
				String proxyPort = System.getProperty("https.proxyPort");
				if (proxyHost != null && proxyPort != null) {
					log.debug("Using Proxy: "+proxyHost+":"+proxyPort);
					Socket tunnel = new Socket(proxyHost, Integer.parseInt(proxyPort));
					doTunnelHandshake(tunnel, host, port);
					// wrap with SSL Socket
					connection = verifyHostName((SSLSocket) factory.createSocket(tunnel, host, port, true));
				} else {
					// or create SSL Socket
					connection = verifyHostName((SSLSocket) factory.createSocket(host, port));
				}

			} else {
				log.debug("Open Connection to "+host+":"+port);
				connection = new Socket(host, port);
			}
			if (connection.isConnected()) {
				log.debug("Host connected.");
				// The timeout applies to every read in the loop below. When it expires, a
				// SocketTimeoutException is raised and is wrapped as ECRCommunicationException,
				// which callers rethrow unchanged.
				connection.setSoTimeout(timeout);
				// The password and the card token are masked before logging because the generated
				// message contains them in plain text.
				log.debug("[SEND >>] " + maskSecret(maskSecret(message, t.getPassword()), t.getCardNumber()));
				InputStream in = connection.getInputStream();
				OutputStream out = connection.getOutputStream();
				// getBytes() uses the platform default charset here, while the reply is decoded as
				// UTF-8.
				out.write(message.getBytes());
				out.flush();
				// Interim messages can arrive before the final answer, so the loop keeps reading.
				// It stops on an empty read or once the last parsed message has a terminating
				// type: code "0004", transaction response, terminal status, connection status or
				// reconciliation. Any other type causes another blocking read, bounded only by the
				// socket timeout.
				do {
					// Each pass reads until the messages received are complete by their length
					// prefixes, however many reads a reply takes.
					res = receiveResponse(connection.getReceiveBufferSize(), in);
					log.debug("Parsing Response and convert to TecsResponse");
					// One read may hold several concatenated messages. Each one is parsed in
					// order, and r ends up as the last of them.
					for (String m : getMessages(res)) {
						r = (TecsResponse) t.getResponse(m);
						// Any message whose response code contains "0701" notifies the card
						// listeners, including interim messages that are not final. The check uses
						// contains, not equals.
						if (r.getResponseCode().contains(cardInsertedCode)) {
							fireCardInserted();
						}
					}
					// keep reading until a final response message type arrives
				}	while (res != null && !res.trim().isEmpty() && (!r.getMessageType().equals("0004") && !r.getMessageType().equals(TecsMessageType.TRANSACTION_RESPONSE.getCode()) && !r.getMessageType().equals(TecsMessageType.TERMINAL_STATUS.getCode()) && !r.getMessageType().equals(TecsMessageType.CONNECTION_STATUS.getCode()) && !r.getMessageType().equals(TecsMessageType.RECONCILIATION.getCode())));
                // Only reached when the socket reports connected. The returned response is the
                // last message parsed from the final read, so earlier interim messages are used
                // only for their card-inserted side effect.
                log.debug("Closing in and out stream.");
				out.close();
				in.close();
				return r;
			}
		} catch (ConnectException e) {
			log.debug("Can't connect to host.");
			throw e;
		} catch (SocketTimeoutException e) {
			log.warn("Timeout is set to " + timeout + ". Probably too low! Need cleanup of transactions.");
			throw new ECRCommunicationException(e);
		} catch (SocketException e) {
			log.warn("Socket Exception. Need transaction cleanup. "+e.getMessage());
			e.printStackTrace();
			throw new ECRCommunicationException(e);
		} catch (IOException e) {
			log.warn("Connection lost. Need cleanup of transactions.");
			e.printStackTrace();
			throw new ECRCommunicationException(e);
		} finally {
			try {
				log.debug("Closing client socket.");
				connection.close();
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	/**
	 * Ersetzt alle Vorkommen eines geheimen Wertes im Text durch '*'.
	 *
	 * @param text Text, in dem ersetzt wird
	 * @param secret zu maskierender Wert
	 * @return Text mit maskiertem Wert
	 */
	private static String maskSecret(String text, String secret) {
		// Null text, a null secret or an empty secret leave the text unchanged. An empty secret
		// would otherwise match everywhere.
		if (text == null || secret == null || secret.isEmpty()) {
			return text;
		}
		// Each occurrence is replaced by the same number of asterisks, so the masked log keeps its
		// length. For example, "12345678" becomes "********". Callers that pass the card token as
		// both arguments mask the whole token.
		return text.replace(secret, new String(new char[secret.length()]).replace('\0', '*'));
	}

	/**
	 * Diese Methode empfängt die TECS-Antwort vom Host und gibt diese als String zurück.
	 *
	 * @param receiveBufferSize Maximale Größe des Empfangspuffers
	 * @param in Inputstream vom Host
	 * @return TECS-Message als String
	 * @throws IOException bei einem Lesefehler
	 */
	private String receiveResponse(int receiveBufferSize, InputStream in) throws IOException {
		byte[] b = new byte[receiveBufferSize];
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// A message may arrive over several reads, so reading goes on until the length prefixes
		// cover the text received, or the stream ends. The bytes are decoded as UTF-8, so the
		// length prefixes are compared against character counts, not byte counts.
		for (int n; (n = in.read(b, 0, b.length)) > 0; ) {
			received.write(b, 0, n);
			if (!isCut(received.toString("UTF-8"))) break;
		}
		String res = received.toString("UTF-8");
		// NUL characters are removed before the length-prefix split.
		res = res.replace("\0", "");
		log.debug("[RECV <<] " + res);
		return res;
	}

	/**
	 * @return true when the last message of the text is shorter than its 4-digit length prefix
	 */
	private static boolean isCut(String text) {
		int pos = 0;
		while (pos < text.length()) {
			if (pos + 4 > text.length()) return true;
			String prefix = text.substring(pos, pos + 4);
			// No length prefix here: getMessages reports the text
			if (!prefix.matches("\\d{4}") || Integer.parseInt(prefix) < 4) return false;
			pos += Integer.parseInt(prefix);
		}
		return pos > text.length();
	}

	/**
	 * Diese Methode teilt mehrere TECS-Nachrichten auf, wenn sie im Puffer in einem Stream zusammen zurückgekommen sind.
	 *
	 * @param tecsMessage Zusammengefasste TECS-Nachrichten als String
	 * @return Liste mit allen Nachrichten
	 * @throws IllegalArgumentException falls die Nachrichten nicht aufgeteilt werden können
	 */
	private String[] getMessages(String tecsMessage) {
		ArrayList<String> messageList = new ArrayList<String>();
		try {
			// An empty input gives an empty array. sendToTecs then leaves r unchanged for that
			// read.
			while (tecsMessage.length() > 0) {
				// Every message starts with a 4-digit decimal length that counts the whole
				// message, including those 4 digits. For example, "0012ABCDEFGH0008WXYZ" splits
				// into "0012ABCDEFGH" and "0008WXYZ". A prefix that is not a number, or a length
				// past the end of the remaining text, fails here and becomes an
				// IllegalArgumentException.
				int length = Integer.parseInt(tecsMessage.substring(0, 4));
				messageList.add(tecsMessage.substring(0, length));
				tecsMessage = tecsMessage.substring(length);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't parse tecs response: " + tecsMessage);
		}
		return messageList.toArray(new String[messageList.size()]);
	}

	/**
	 * Initialize TCP tunnel via HTTP Proxy
	 * 
	 * @param tunnel socket connected to the proxy
	 * @param proxyHost host name used in the error message
	 * @param proxyPort port used in the error message
	 * @throws IOException if the proxy does not accept the tunnel
	 */
	private void doTunnelHandshake(Socket tunnel, String proxyHost, int proxyPort) throws IOException {
		OutputStream out = tunnel.getOutputStream();
		// The request names the target host and port from the fields, not from the parameters,
		// which are used only in the error text. It ends with a blank line, so the proxy starts
		// its reply.
		String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n" + "User-Agent: " + HttpURLConnection.userAgent + "\r\n\r\n";
		byte b[];
		try {
			b = msg.getBytes("ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			/*
			 * If ASCII7 isn't there, something is seriously wrong!
			 */
			b = msg.getBytes();
		}
		out.write(b);
		out.flush();

		byte reply[] = new byte[200];
		int replyLen = 0;
		int newlinesSeen = 0;
		boolean headerDone = false; /* Done on first newline */

		InputStream in = tunnel.getInputStream();

		// The proxy reply header is read up to the first empty line, that is two newlines in a row
		// with carriage returns ignored. Only the first line, the status line, is kept, capped at
		// 200 bytes.
		while (newlinesSeen < 2) {
			int i = in.read();
			if (i < 0)
				throw new IOException("Unexpected EOF from proxy");
			if (i == '\n') {
				headerDone = true;
				newlinesSeen++;
			} else if (i != '\r') {
				newlinesSeen = 0;
				if (!headerDone && replyLen < reply.length) {
					reply[replyLen++] = (byte) i;
				}
			}
		}

		String replyStr;
		try {
			replyStr = new String(reply, 0, replyLen, "ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			replyStr = new String(reply, 0, replyLen);
		}

		/*
		 * Accept a 200 status from either HTTP/1.0 or HTTP/1.1 proxies
		 */
		if (!replyStr.startsWith("HTTP/1.0 200") && !replyStr.startsWith("HTTP/1.1 200")) {
			throw new IOException("Unable to tunnel through " + proxyHost + ":" + proxyPort + ".  Proxy returns \"" + replyStr + "\"");
		}

	}

	@Override
	public Response status() throws ECRException, ECRCommunicationException {
		log.debug("Entering status()");
		Response r = new Response();
		try {
			TecsECR t = new TecsECR();
			t.setMsgType(TecsMessageType.TERMINAL_STATUS);
			try {
				t.setTerminal(Long.valueOf(tid));
			} catch(Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setCurrency(currency);
			t.setLanguage(language);
			r = sendToTecs(t);
			((TecsResponse) r).setTransactionType(TransactionType.STATUS);
			r.setLanguage(language);
			if (r.isOk()) {
				log.info("Status successfully completed with TransactionID "+r.getTransactionId()+".");
			} else {
				log.info("Status not successful.");
			}
		} catch (ECRCommunicationException e) {
			throw e;
		} catch (Exception e) {
			throw new ECRException(e);
		}
		log.debug("Leaving status with OK "+r.isOk());
		return r;
	}

	@Override
	public Response openSystemMenu() throws ECRException, ECRCommunicationException {
		log.debug("Entering openSystemMenu()");
		Response r = new Response();
		try {
			TecsECR t = new TecsECR();
			t.setMsgType(TecsMessageType.SYSTEM_MENU);
			try {
				t.setTerminal(Long.valueOf(tid));
			} catch(Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setCurrency(currency);
			t.setLanguage(language);
			r = sendToTecs(t);
			((TecsResponse) r).setTransactionType(TransactionType.OPEN_SYSTEM_MENU);
			r.setLanguage(language);
			if (r.isOk()) {
				log.info("OpenSystemMenu successfully completed with TransactionID "+r.getTransactionId()+".");
			} else {
				log.info("OpenSystemMenu not successful.");
			}
		} catch (ECRCommunicationException e) {
			throw e;
		} catch (Exception e) {
			throw new ECRException(e);
		}
		log.debug("Leaving OpenSystemMenu with OK "+r.isOk());
		return r;
	}

	@Override
	public Response abort() throws ECRCommunicationException, ECRException {
		// Aborts the transaction id last stored by a purchase, refund, cancel, capture, preauth or
		// details call.
		return abort(getLastTransactionId());
	}

	/**
	 * Führt einen Abort der letzten Zahlung im Terminal aus.
	 *
	 * @param txId ID der Transaktion (TECS)
	 * @return Antwort des Terminals, oder eine leere Antwort, falls keine vorherige Zahlung vorhanden ist.
	 * 
	 * @throws ECRCommunicationException bei einem Fehler in der Verbindung zum Host
	 * @throws ECRException sonstiger Fehler in der Verarbeitung
	 */
	@Override
	public Response abort(String txId) throws ECRException, ECRCommunicationException {
		log.debug("Entering abort() witch transaction id "+txId);
		// An abort needs a prior purchase from this instance. Without one, no request is sent and
		// an empty Response is returned instead of an exception.
		if (lastPurchase != null) {
			Response r = new Response();
			try {
				TecsECR t = new TecsECR();
				t.setMsgType(TecsMessageType.ABORT);
				t.setTransactionId(txId);
				// Date, source id, password, receipt number, reason, currency, amount and language
				// are taken from the last purchase, not from the current fields. Only the TID is
				// read fresh.
				t.setTransactionDate(lastPurchase.getTransactionDate());
				t.setSrcid(lastPurchase.getSrcid());
				try {
					t.setTerminal(Long.valueOf(tid));
				} catch(Exception e) {
					log.error("Mandatory property tid is empty!");
					throw new Exception("Mandatory property tid is empty!");
				}
				t.setPassword(lastPurchase.getPassword());
				t.setReceiptNumber(lastPurchase.getReceiptNumber());
				t.setPaymentReason(lastPurchase.getPaymentReason());
				t.setCurrency(lastPurchase.getCurrency());
				t.setAmount(lastPurchase.getAmount());
				t.setLanguage(lastPurchase.getLanguage());
				r = sendToTecs(t);			
				((TecsResponse) r).setTransactionType(TransactionType.ABORT);
				r.setLanguage(language);
				if (r.isOk()) {
					log.info("Abort of purchase successfully completed with TransactionID "+r.getTransactionId()+".");
				} else {
					log.info("Abort of purchase was not successful with TransactionID "+r.getTransactionId()+" ("+r.getResponseCode()+") "+r.getResponseText()+".");
				}
			} catch (ECRCommunicationException e) {
				throw e;
			} catch (Exception e) {
				throw new ECRException(e);
			}
			log.debug("Leaving Abort with OK "+r.isOk());
			return r;
		} else {
			log.info("No previous purchase available, can't start abort.");
			return new Response();
		}

	}

	@Override
	public Response batchTotals(int client) throws ECRException, ECRCommunicationException {
		log.debug("Entering batchTotals() witch client id "+client);
		Response r = new Response();
		try {
			TecsECR t = new TecsECR();
			t.setMsgType(TecsMessageType.CLOSE_BATCH);
			try {
				t.setTerminal(Long.valueOf(tid));
			} catch(Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setCurrency(currency);
			t.setLanguage(language);
			// Batch totals reuse the close-batch message. This ECR data field is the only
			// difference from closeBatch.
			t.setEcrData("EOD=INFO;");
			r = sendToTecs(t);
			((TecsResponse) r).setTransactionType(TransactionType.BATCH_TOTALS);			
			r.setLanguage(language);
			if (r.isOk()) {
				log.info("Batch totals  successfully completed with TransactionID "+r.getTransactionId()+".");
			} else {
				log.info("Batch totals not successful.");
			}
		} catch (ECRCommunicationException e) {
			throw e;
		} catch (Exception e) {
			throw new ECRException(e);
		}
		log.debug("Leaving Batch totals with OK "+r.isOk());
		return r;
	}

	@Override
	public Response closeBatch(int client) throws ECRException, ECRCommunicationException {
		log.debug("Entering closeBatch() witch client id "+client);
		Response r = new Response();
		try {
			TecsECR t = new TecsECR();
			t.setMsgType(TecsMessageType.CLOSE_BATCH);
			try {
				t.setTerminal(Long.valueOf(tid));
			} catch(Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setCurrency(currency);
			t.setLanguage(language);
			r = sendToTecs(t);
			((TecsResponse) r).setTransactionType(TransactionType.CLOSE_BATCH);
			r.setLanguage(language);
			if (r.isOk()) {
				log.info("Close batch successfully completed with TransactionID "+r.getTransactionId()+".");
			} else {
				log.info("Close batch not successful.");
			}
		} catch (ECRCommunicationException e) {
			throw e;
		} catch (Exception e) {
			throw new ECRException(e);
		}
		log.debug("Leaving Close batch with OK "+r.isOk());
		return r;
	}

	/**
	 * Führt einen Reconciliation-Aufruf aus
	 *
	 * @return Response ResponseObjekt der Reconciliation
	 * @throws ECRException bei einem Fehler in der Verarbeitung
	 * @throws ECRCommunicationException bei einem Fehler in der Verbindung zum Host
	 */
	public Response reconciliation() throws ECRException, ECRCommunicationException {
		log.debug("Entering reconciliation() witch client id ");
		Response r = new Response();
		try {
			TecsECR t = new TecsECR();
			t.setMsgType(TecsMessageType.RECONCILIATION);
			try {
				t.setTerminal(Long.valueOf(tid));
			} catch(Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setCurrency(currency);
			t.setLanguage(language);
			r = sendToTecs(t);
			((TecsResponse) r).setTransactionType(TransactionType.RECONCILIATION);
			r.setLanguage(language);
			if (r.isOk()) {
				log.info("Reconciliation successfully completed with TransactionID "+r.getTransactionId()+".");
			} else {
				log.info("Reconciliation not successful.");
			}
		} catch (ECRCommunicationException e) {
			throw e;
		} catch (Exception e) {
			throw new ECRException(e);
		}
		log.debug("Leaving Reconciliation with OK "+r.isOk());
		return r;
	}

	@Override
	public Response diagnosis() throws ECRException, ECRCommunicationException {
		log.debug("Entering diagnosis()");
		Response r = new Response();
		try {
			TecsECR t = new TecsECR();
			t.setMsgType(TecsMessageType.DIAGNOSIS);
			try {
				t.setTerminal(Long.valueOf(tid));
			} catch(Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setCurrency(currency);
			t.setLanguage(language);
			r = sendToTecs(t);
			((TecsResponse) r).setTransactionType(TransactionType.DIAGNOSIS);
			r.setLanguage(language);
			if (r.isOk()) {
				log.info("diagnosis successfully completed with TransactionID "+r.getTransactionId()+".");
			} else {
				log.info("diagnosis not successful.");
			}
		} catch (ECRCommunicationException e) {
			throw e;
		} catch (Exception e) {
			throw new ECRException(e);
		}
		log.debug("Leaving diagnosis batch with OK "+r.isOk());
		return r;
	}

	@Override
	public Response restartPaymentApplication() throws ECRException, ECRCommunicationException {
		log.debug("Entering restart payment application");
		Response r = new Response();
		try {
			TecsECR t = new TecsECR();
			t.setMsgType(TecsMessageType.KILL_APPLICATION);
			try {
				t.setTerminal(Long.valueOf(tid));
			} catch(Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setCurrency(currency);
			t.setLanguage(language);
			r = sendToTecs(t);
			((TecsResponse) r).setTransactionType(TransactionType.RESTART_APPLICATION);
			r.setLanguage(language);
			if (r.isOk()) {
				log.info("restart payment application successfully completed with TransactionID "+r.getTransactionId()+".");
			} else {
				log.info("restart payment application not successful.");
			}
		} catch (ECRCommunicationException e) {
			throw e;
		} catch (Exception e) {
			throw new ECRException(e);
		}
		log.debug("Leaving restart payment application batch with OK "+r.isOk());
		return r;
	}

	@Override
	public Response connectionStatus() throws ECRException, ECRCommunicationException {
		log.debug("Entering connectionStatus()");
		Response r = new Response();
		try {
			TecsECR t = new TecsECR();
			t.setMsgType(TecsMessageType.CONNECTION_STATUS);
			try {
				t.setTerminal(Long.valueOf(tid));
			} catch(Exception e) {
				log.error("Mandatory property tid is empty!");
				throw new Exception("Mandatory property tid is empty!");
			}
			t.setPassword(password);
			t.setCurrency(currency);
			t.setLanguage(language);
			r = sendToTecs(t);
			((TecsResponse) r).setTransactionType(TransactionType.CONNECTION_STATUS);
			r.setLanguage(language);
			if (r.isOk()) {
				log.info("connectionStatus successfully completed with TransactionID "+r.getTransactionId()+".");
			} else {
				log.info("connectionStatus not successful.");
			}
		} catch (ECRCommunicationException e) {
			throw e;
		} catch (Exception e) {
			throw new ECRException(e);
		}
		log.debug("Leaving connectionStatus batch with OK "+r.isOk());
		return r;
	}

	/**
	 * check if TID is in correct format.
	 *
	 * @param tid              The tid to be checked.
	 */
	public void checkTid(String tid) {
		long tmpTID = 0;
		// Every call registers another logging card listener, so the listener list grows with each
		// check.
		addCardInsertedListener(new CardInsertedListener() {
			@Override
			public void onCardInserted(CardEvent e) {
				log.debug("Card here in partner client");
			}
		});
		try {
			// Rejects null and non-numeric TIDs before the format rule. A leading minus sign still
			// parses as a number here.
			tmpTID = Long.parseLong(tid);
		} catch (Exception e) {
			log.error("TID must be a number!");
			throw new IllegalArgumentException("TID must be a number!");
		}
		// Three forms are accepted. The first is 8 digits starting with "03", for example
		// "03123456". The second is 7 digits starting with "3", for example "3123456". The third
		// is any numeric TID that contains "0000000". All others are rejected.
		if ((tid.length() == 8 && tid.startsWith("03")) || (tid.length() == 7 && tid.startsWith("3")) || tid.contains("0000000")) {
			return;
		} else {
			log.error(EXCEPTION_MESSAGE_TID_WRONG);
			throw new IllegalArgumentException(EXCEPTION_MESSAGE_TID_WRONG);
		}
	}

	/**
	 * check if password is in correct format.
	 *
	 * @param password The password to be checked.
	 */
	private void checkPassword(String password) {
		// A null password is rejected. An empty password is allowed, and any other password must
		// be exactly 8 characters.
		if (password == null || (password.length() > 0 && password.length() != 8)) {
			log.error(EXCEPTION_MESSAGE_PASSWORD_WRONG);
			throw new IllegalArgumentException(EXCEPTION_MESSAGE_PASSWORD_WRONG);
		}
	}

	/**
	 * Throws NullPointerException when no transaction-type call has run yet, because
	 * lastTransaction is still null.
	 */
	public String getMessage() {
		return lastTransaction.generate();
	}

	@Override
	public void addListener(at.evronix.helper.StatusInformationListener listener) {
		// Only card-inserted listeners are accepted. Any other kind is logged and dropped.
		if(listener instanceof CardInsertedListener) {
			addCardInsertedListener((CardInsertedListener) listener);
		} else {
			log.error("The provided Interface was not the correct needed for this class. Needed: CardInsertedListener");
		}
	}

	public void addCardInsertedListener(CardInsertedListener listener) {
		listeners.add(listener);
	}

	public void removeCardInsertedListener(CardInsertedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Every registered listener receives the same CardEvent instance, created once per client.
	 */
	private void fireCardInserted() {
		for (StatusInformationListener listener : listeners) {
			log.debug("Card event is triggered.");
			if(listener instanceof CardInsertedListener) {
				((CardInsertedListener) listener).onCardInserted(event);
			}
		}
	}
}
