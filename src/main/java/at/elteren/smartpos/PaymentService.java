package at.elteren.smartpos;

import at.elteren.smartpos.connector.ConnectionListener;
import at.elteren.smartpos.connector.MessageBuilder;
import at.elteren.smartpos.connector.ResponseListener;
import at.elteren.smartpos.data.ConnectionType;
import at.elteren.smartpos.data.Transaction;
import at.elteren.smartpos.exception.BluetoothException;
import at.elteren.smartpos.exception.TransactionFieldException;

import java.io.IOException;
import java.io.Serializable;

/**
 * Each operation fills a Transaction and passes it through MessageBuilder to the postman. None of
 * these methods returns a reply.
 */
public class PaymentService implements Serializable {
	
	/**
	 * The connected postman
	 */
	private final iPostman postman;
	
	/**
	 * Constructor if there is no active connection
	 */
	public PaymentService() {
		this.postman = PostmanFactory.getInstance(ConnectionType.TCP);
	}

	/**
	 * Constructor if there is no active connection
	 */
	public PaymentService(ConnectionType type) throws BluetoothException {
		// PostmanFactory yields a TCPPostman for every type.
		this.postman = PostmanFactory.getInstance(type);
	}

	/**
	 * Connect to server, disconnect()-Method has to be called!
	 */
	public void connect(ConnectionListener connectionListener) {
		this.postman.connect(connectionListener);
	}

	/**
	 * Check if the connection to the terminal is established
	 * @return true if there is an connection
	 */
	public boolean isConnected(){
		return this.postman.isConnected();
	}

	/**
	 * Start listening for responses
	 * @param responseListener response listener
     */
	public void listen(ResponseListener responseListener) {
		this.postman.startListening(responseListener);
	}
	
	/**
	 * Close a connection which has been established with the connect-Method
	 * @throws IOException IO error
	 */
	public void disconnect() throws IOException {
		this.postman.disconnect();
	}
	
	/**
	 * Send a custom transaction
	 * @param transaction transaction to send
	 * @throws TransactionFieldException TransactionFieldException
	 */
	public void sendTransaction(Transaction transaction) throws TransactionFieldException {
		this.postman.sendMessage(MessageBuilder.buildMessage(transaction));
	}
	
	/**
	 * Toggle the scanner
	 * @param terminalNum TerminalNum
	 * @param transactionID TransactionID
	 * @throws TransactionFieldException TransactionFieldException
	 */
	public void scan(
			int terminalNum,
			String transactionID,
			String dateTime
	) throws TransactionFieldException {
		// Only ID, dateTime, terminalNum, amount and msgType are assigned here. The other fields
		// keep what the Transaction constructor gives them.
		Transaction transaction = new Transaction();
		transaction.amount = "";
		transaction.ID = transactionID;
		transaction.dateTime = dateTime;
		transaction.terminalNum = String.valueOf(terminalNum);
		transaction.msgType = "7363";
		this.sendTransaction(transaction);
	}
	
	/**
	 * Toggle the camera
	 * @param terminalNum TerminalNum
	 * @param transactionID TransactionID
	 * @throws TransactionFieldException TransactionFieldException
	 */
	public void scanCamera(
			int terminalNum,
			String transactionID,
			String dateTime
	) throws TransactionFieldException {
		Transaction transaction = new Transaction();
		transaction.amount = "";
		transaction.ID = transactionID;
		transaction.dateTime = dateTime;
		transaction.terminalNum = String.valueOf(terminalNum);
		transaction.msgType = "7364";
		this.sendTransaction(transaction);
	}
	
	/**
	 * Create a sale transaction
	 * @param terminalNum TerminalNum
	 * @param transactionID TransactionID
	 * @param amount amount
	 * @param desCurrency Currency EUR
	 * @throws TransactionFieldException TransactionFieldException
	 */
	public void sale(
			int terminalNum,
			String transactionID,
			String dateTime,
			int amount,
			String desCurrency
	) throws TransactionFieldException {
		Transaction transaction = new Transaction();
		transaction.amount = String.valueOf(amount);
		transaction.ID = transactionID;
		transaction.dateTime = dateTime;
		transaction.terminalNum = String.valueOf(terminalNum);
		transaction.msgType = "0001";
		transaction.sourceID = "1";
		transaction.cardNum = "";
		transaction.cvc2 = "";
		// The desCurrency argument goes into currency; the desCurrency field itself is sent empty.
		transaction.currency = desCurrency;
		transaction.receiptNum = "1";
		transaction.paymentReason = "";
		transaction.transPlace = "";
		transaction.authorNum = "";
		transaction.originInd = "0";
		transaction.password = "";
		transaction.ecrdata = "";
		transaction.langCode = "";
		transaction.desCurrency = "";
		transaction.receiptLayout = "";
		transaction.txOrigin = "";
		transaction.personalID = "";
		this.sendTransaction(transaction);
	}

	/**
	 * Create a sale transaction
	 * @param terminalNum TerminalNum
	 * @param transactionID TransactionID
	 * @param amount amount
	 * @param desCurrency Currency EUR
	 * @throws TransactionFieldException TransactionFieldException
	 */
	public void sale(
			int terminalNum,
			String transactionID,
			String dateTime,
			int amount,
			int tip,
			String desCurrency
	) throws TransactionFieldException {
		Transaction transaction = new Transaction();
		// The amount sent already includes the tip, and the tip is repeated in ecrdata. Amount
		// 1000 and tip 150 give amount "1150" and ecrdata "TIP=150;". The sum uses int arithmetic,
		// so a total above Integer.MAX_VALUE wraps negative.
		transaction.amount = String.valueOf(amount + tip);
		transaction.ID = transactionID;
		transaction.dateTime = dateTime;
		transaction.terminalNum = String.valueOf(terminalNum);
		transaction.msgType = "0907";
		transaction.sourceID = "1";
		transaction.cardNum = "";
		transaction.cvc2 = "";
		transaction.currency = desCurrency;
		transaction.receiptNum = "1";
		transaction.paymentReason = "";
		transaction.transPlace = "";
		transaction.authorNum = "";
		transaction.originInd = "0";
		transaction.password = "";
		transaction.ecrdata = "TIP="+tip+";";
		transaction.langCode = "";
		transaction.desCurrency = "";
		transaction.receiptLayout = "";
		transaction.txOrigin = "";
		transaction.personalID = "";
		this.sendTransaction(transaction);
	}
	
	/**
	 * Create a refund transaction (not payout)
	 * @param terminalNum TerminalNum
	 * @param transactionID TransactionID
	 * @param amount amount
	 * @param desCurrency Currency EUR
	 * @throws TransactionFieldException TransactionFieldException
	 */
	public void refund(
			int terminalNum,
			String transactionID,
			String dateTime,
			int amount,
			String desCurrency
	) throws TransactionFieldException {
		Transaction transaction = new Transaction();
		transaction.ID = transactionID;
		transaction.dateTime = dateTime;
		transaction.terminalNum = String.valueOf(terminalNum);
		transaction.msgType = "0011";
		transaction.sourceID = "1";
		transaction.cardNum = "";
		transaction.cvc2 = "";
		transaction.amount = String.valueOf(amount);
		transaction.currency = desCurrency;
		transaction.receiptNum = "1";
		transaction.paymentReason = "";
		transaction.transPlace = "";
		transaction.authorNum = "";
		transaction.originInd = "0";
		transaction.password = "";
		transaction.ecrdata = "";
		transaction.langCode = "";
		transaction.desCurrency = "";
		transaction.receiptLayout = "";
		transaction.txOrigin = "";
		transaction.personalID = "";
		this.sendTransaction(transaction);
	}
	
	/**
	 * cancellation
	 * @param terminalNum TerminalNum
	 * @param transactionID TransactionID
	 * @param targetID target transactionID
	 * @param amount amount
	 * @param desCurrency Currency EUR
	 * @throws TransactionFieldException TransactionFieldException
	 */
	public void cancellation(
			int terminalNum,
			String transactionID,
			String dateTime,
			String targetID,
			int amount,
			String desCurrency
	) throws TransactionFieldException {
		Transaction transaction = new Transaction();
		transaction.ID = transactionID;
		transaction.dateTime = dateTime;
		transaction.terminalNum = String.valueOf(terminalNum);
		transaction.msgType = "0013";
		transaction.sourceID = "1";
		// The cancelled transaction is identified by putting "TXID" and targetID in the cardNum
		// field. originInd is "2" here, where sale and refund send "0".
		transaction.cardNum = "TXID" + targetID;
		transaction.cvc2 = "";
		transaction.amount = String.valueOf(amount);
		transaction.currency = desCurrency;
		transaction.receiptNum = "1";
		transaction.paymentReason = "";
		transaction.transPlace = "";
		transaction.authorNum = "";
		transaction.originInd = "2";
		transaction.password = "";
		transaction.ecrdata = "";
		transaction.langCode = "";
		transaction.desCurrency = "";
		transaction.receiptLayout = "";
		transaction.txOrigin = "";
		transaction.personalID = "";
		this.sendTransaction(transaction);
	}
	
	/**
	 * Abort the last action on the payment terminal
	 * @param transactionID TransactionID
	 * @throws TransactionFieldException TransactionFieldException
	 */
	public void abort(
			String transactionID,
			String dateTime
	) throws TransactionFieldException {
		// No terminalNum is set. Amount and currency are fixed at "1" and "EUR" whatever is being
		// aborted.
		Transaction transaction = new Transaction();
		transaction.ID = transactionID;
		transaction.dateTime = dateTime;
		transaction.msgType = "0017";
		transaction.sourceID = "1";

		transaction.cardNum = "";
		transaction.cvc2 = "";
		transaction.amount = "1";
		transaction.currency = "EUR";
		transaction.receiptNum = "1";

		transaction.originInd = "0";
		transaction.paymentReason = "";
		transaction.transPlace = "";
		transaction.authorNum = "";
		transaction.password = "";
		transaction.ecrdata = "";
		transaction.langCode = "";
		transaction.desCurrency = "";
		transaction.receiptLayout = "";
		transaction.txOrigin = "";
		transaction.personalID = "";
		this.sendTransaction(transaction);
	}
	
	/**
	 * Get the status of the connection to the payment terminal
	 * @param transactionID TransactionID
	 * @throws TransactionFieldException TransactionFieldException
	 */
	public void connectionStatus(
			String transactionID,
			String dateTime
	) throws TransactionFieldException {
		// As in requestReconciliation, only ID, dateTime and msgType are set.
		Transaction transaction = new Transaction();
		transaction.ID = transactionID;
		transaction.dateTime = dateTime;
		transaction.msgType = "2667";
		this.sendTransaction(transaction);
	}
	
	/**
	 * Need to be send at the end of a day to finalize everything
	 * @param transactionID TransactionID
	 * @throws TransactionFieldException TransactionFieldException
	 */
	public void requestReconciliation(
			String transactionID,
			String dateTime
	) throws TransactionFieldException {
		Transaction transaction = new Transaction();
		transaction.ID = transactionID;
		transaction.dateTime = dateTime;
		transaction.msgType = "0033";
		this.sendTransaction(transaction);
	}
	
	/* Getter & Setter */
	public String getPort() {
		// Host and port exist only on iTCP postmans. For any other postman the getters return null
		// and the setters do nothing.
		if(this.postman instanceof iTCP){
			return ((iTCP) this.postman).getPort();
		}else{
			return null;
		}
	}

	public void setPort(int port) {
		// The port is stored as a string, so 9991 becomes "9991".
		if(this.postman instanceof iTCP){
			((iTCP) this.postman).setPort(String.valueOf(port));
		}
	}

	public void setHostname(String hostname) {
		if(this.postman instanceof iTCP){
			((iTCP) this.postman).setHostname(hostname);
		}
	}

	public String getHostname() {
		if(this.postman instanceof iTCP){
			return ((iTCP) this.postman).getHostname();
		}else{
			return null;
		}
	}
	
	public ConnectionType getType() {
		return this.postman.getType();
	}
}
