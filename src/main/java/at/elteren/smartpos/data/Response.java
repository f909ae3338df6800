/*
 * Holds one payment terminal answer as plain String fields, so codes stay zero-padded text such as
 * "0000" or "0002" that callers compare with equals. The fields are public and written directly;
 * only extraData also has a setter.
 */
package at.elteren.smartpos.data;

/**
 * An answer of the payment terminal, field by field as MessageBuilder.readMessage cuts it.
 */
public class Response {
	/**
	 * The message length as text, kept as it was read and not used to cut the other fields here.
	 */
	public String length;
	public String transID;
	public String msgType;
	public String transactionDateTime;
	public String authorNum;
	public String responseCode;
	public String responseText;
	public String transactionType;
	public String cardNum;
	public String creditCardIssuer;
	public String VUNum;
	public String operatorID;
	public String serienNR;
	public String origTXID;
	public String stan;
	public String origStan;
	public String svc;
	public String ecrData;
	public String exchangeRate;
	public String foreignTXAmount;
	public String balanceAmount;
	public String merchantName;
	public String merchantAddress;
	public String receiptHeader;
	public String receiptFooter;
	public String bonusPoints;
	public String exFee;
	public String extraData;

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}
}
