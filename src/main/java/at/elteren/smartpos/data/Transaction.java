package at.elteren.smartpos.data;

/**
 * A request to the payment terminal, field by field as MessageBuilder.buildMessage writes it.
 */
public class Transaction {
	/**
	 * buildMessage requires ID, msgType and dateTime; it fills in and writes back sourceID and
	 * originInd when they are empty.
	 */
	public String ID;
	public String msgType;
	public String dateTime;
	public String sourceID;
	public String cardNum;
	public String cvc2;
	public String amount;
	public String currency;
	public String terminalNum;
	public String receiptNum;
	public String paymentReason;
	public String transPlace;
	public String authorNum;
	public String originInd;
	public String password;
	public String ecrdata;
	public String langCode;
	public String desCurrency;
	public String receiptLayout;
	public String txOrigin;
	public String personalID;
}
