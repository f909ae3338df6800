package at.evronix.pos.ecr.tecs;

import at.evronix.helper.StringHelper;
import at.evronix.pos.ecr.Response;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds TECS request messages and maps the terminal's responses.
 */
class TecsECR {
	
	// The transaction parameters
	TecsMessageType msgType;
	TecsTxOriginIdentifier txoriginidentifier;
	String transactionId;
	Date transactionDate;
	String cardNumber;
	double amount;
	double tip;
	String currency;
	long terminal;
	String receiptNumber="";
	String paymentReason;
	String transactionPlace;
	String authorizationNumber;
	String ecrData = ""; // Can be used for separate tips ("TIP=123;" -> tip = 1,23)
	String originalTransactionId; // Referenced by cancellation, capture, gratuity and credit note
	String password;
	String srcid;
	String language;
	
	/**
	 * The transaction ID is the literal "0000" followed by a timestamp down to milliseconds.
	 * generate() parses it with Long.parseLong, so it must stay all digits.
	 */
	public TecsECR () {
		// Create the transaction ID
		SimpleDateFormat fmt = new SimpleDateFormat("0000yyyyMMddHHmmssSS");
		this.transactionDate = new Date();
		this.transactionId = fmt.format(this.transactionDate);
		// Default values
		this.paymentReason = "";
		this.transactionPlace = "";
		this.authorizationNumber = ""; 
		this.srcid = "01";
		this.txoriginidentifier = TecsTxOriginIdentifier.FACE2FACE;
		this.language = "EN";
	}
	
	public String getSrcid() {
		return srcid;
	}

	public void setSrcid(String srcid) {
		this.srcid = srcid;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String pwd) {
		this.password = pwd;
	}

	/**
	 * Get a response formatted with the data from this request.
	 * @param message The raw message to be formatted.
	 * @return The formatted response.
	 */
	public Response getResponse (String message) {
		// Amount and tip are copied from the request only when the response left them at zero.
		// Currency, terminal, reference, client ID and language always come from the request.
		TecsResponse res = new TecsResponse (message);
		// Initialize response with request values. 
		// Be aware that these values might be overwritten by values from the response.
		if (res.getAmount() == 0) {
			res.setAmount(getAmount());
		}
		if (res.getTipAmount() == 0) {
			res.setTipAmount(getTip());
		}
		res.setCurrency(getCurrency());
		res.setTerminal(this.getTerminal()+"");
		// A hardware TID reported by the terminal that differs from the configured terminal is
		// flagged, not rejected.
		if(!StringHelper.isNullOrEmpty(res.getHardwareTerminalID()) && !res.getHardwareTerminalID().equals(this.getTerminal()+""))
		{
			res.setDiagnosisReturnsDifferentTID(true);
		}
		res.setReference(getReceiptNumber());
		res.setClientId(getSrcid());
		res.setLanguage(getLanguage());
		return res;
	}
	
	/**
	 * Generate a TECS request message.
	 * @return The request.
	 */
	public String generate() {	
		// Builds the fixed-width request. Any exception, such as an invalid currency, is rethrown
		// as IllegalArgumentException, so no incomplete request is sent.
		String msg = new String();
		try {					
			// Create the message clear text.
			msg = "";
			
			msg += String.format("%020d", Long.parseLong(this.transactionId));
			msg += this.msgType.getCode();
			Format fmt = new SimpleDateFormat("yyyyMMddHHmmss");
			msg += fmt.format(this.transactionDate);
			msg += String.format("%02d", Integer.valueOf(this.getSrcid()));
			String indicator="0";
			
			boolean msgset=false;
			
				// A card number takes precedence over the message type and forces MOTO. A capture
				// or cancellation with a card number therefore sends the card, not the TXID
				// reference.
				if (!StringHelper.isNullOrEmpty(this.cardNumber)) {
					indicator="2";
					this.setTxOriginIdentifier(TecsTxOriginIdentifier.MOTO);
					msg += String.format("%1$-40s", this.cardNumber);
					msgset=true;
				} 
				else if (this.msgType.equals(TecsMessageType.CAPTURE)) {
					indicator="2";
					this.setTxOriginIdentifier(TecsTxOriginIdentifier.CAPTURE);
					// The original id is zero-padded to 20 digits, as the host's transaction ids are.
					msg += String.format("%1$-40s", String.format("TXID%1$20s", this.originalTransactionId).replace(' ', '0'));
					msgset=true;
				}
				else if (this.msgType.equals(TecsMessageType.GRATUITY)) {
					indicator="2";
					msg += String.format("%1$-40s", "TXID"+this.originalTransactionId);
					msgset=true;
				}
				else if (this.msgType.equals(TecsMessageType.CANCELLATION)) {
					indicator="2";
					msg += String.format("%1$-40s", String.format("TXID%1$20s", this.originalTransactionId).replace(' ', '0'));
					msgset=true;
				}
				else if (this.msgType.equals(TecsMessageType.GET_TRANSACTION_DETAILS)) {
					indicator="2";
					this.setTxOriginIdentifier(TecsTxOriginIdentifier.MOTO);
				}				
				else if (this.msgType.equals(TecsMessageType.CREDIT_NOTE)) {
					if(!StringHelper.isNullOrEmpty(this.originalTransactionId))
					{
						indicator="2";
						this.setTxOriginIdentifier(TecsTxOriginIdentifier.MOTO);
						// Example: original ID "123", srcid "01", terminal 12345 gives
						// "TXID00000000000000000123_01_00012345". The replace turns every space
						// into '0', including spaces inside the values.
						String tmp=String.format("TXID%1$20s_%2$2s_%3$8s",this.originalTransactionId,this.srcid,this.terminal).replace(' ','0');
						msg += String.format("%1$-40s", tmp);
						msgset=true;
					}
				}	
				else if (this.msgType.equals(TecsMessageType.PURCHASE)) {
					// A zero-amount purchase is sent as AVT with indicator 0.
					if(this.getAmount() == 0) {
						indicator="0";
						this.setTxOriginIdentifier(TecsTxOriginIdentifier.AVT);
					}
				}	
			
			// 40 character parameter, blank if not set above
			msg += msgset?"":"                                        ";
			msg += "    ";
					
			// Pass a separate tip in cents via the ECR data
			if (this.getTip() > 0) {
				// Tip in cents, e.g. tip 1.5 gives "TIP=150;". This replaces any earlier ECR data.
				this.setEcrData("TIP=" + (int)Math.round(100 *this.getTip()) + ";");
			}
			// Create the total amount by combining amount and tip
			BigDecimal totalAmount = new BigDecimal(amount);
			totalAmount = totalAmount.add(BigDecimal.valueOf(tip));
			this.setAmount(totalAmount.doubleValue());
			// Amount in cents, padded with leading zeros
			fmt = new DecimalFormat("00000000000");
			// Example: 12.34 becomes "00000001234". DecimalFormat rounds half-even, so a fraction
			// of a cent is rounded rather than cut off.
			msg += fmt.format(this.getAmount()*100);
						
			// The terminal currency
			if (3 != this.currency.length()) {
				throw new Exception ("Invalid length for currency field! Must be 3 chars.");
			}
			msg += this.currency;
			
			// The terminal ID
			fmt = new DecimalFormat("00000000");
			msg += fmt.format(this.terminal);
			
			// The receipt number
			msg += String.format("%-20s", this.receiptNumber);
			
			msg += String.format("%-39s", this.paymentReason);
			
			msg += String.format("%-13s", this.transactionPlace);
			
			msg += String.format("%-9s", this.authorizationNumber);
			
			// The indicator
			msg += indicator;
					
			// The password 
			msg += String.format("%-8s", this.password);
			
			// The ECR data (e.g. the tip)
			msg += String.format("%-250s", this.ecrData);
			
			// The language of the terminal messages
			msg += this.language;
			// The currency again
			msg += this.currency;
			msg += "01";
			
			// The transaction origin identifier
			msg+= this.txoriginidentifier.getCode();
			
			// Another 50 blank characters
			msg += String.format("%-50s", "");

			// The message length, including the four length digits, is prefixed.
			fmt = new DecimalFormat("0000");
			// Example: a body of 600 characters gives the prefix "0604", because the count
			// includes the four length digits themselves.
			msg = fmt.format(msg.length() + 4) + msg;

		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		return msg;
	}
	
	public TecsMessageType getMsgType() {
		return this.msgType;
	}

	public void setMsgType(TecsMessageType msgType) {
		this.msgType = msgType;
	}
	
	public TecsTxOriginIdentifier getTxOriginIdentifier() {
		return this.txoriginidentifier;
	}

	public void setTxOriginIdentifier(TecsTxOriginIdentifier txoriginidentifier) {
		this.txoriginidentifier = txoriginidentifier;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getTip() {
		return tip;
	}

	public void setTip(double tip) {
		this.tip = tip;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public long getTerminal() {
		return terminal;
	}

	public void setTerminal(long terminal) {
		this.terminal = terminal;
	}

	public String getReceiptNumber() {
		return receiptNumber;
	}

	public void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	public String getPaymentReason() {
		return paymentReason;
	}

	public void setPaymentReason(String paymentReason) {
		this.paymentReason = paymentReason;
	}

	public String getTransactionPlace() {
		return transactionPlace;
	}

	public void setTransactionPlace(String transactionPlace) {
		this.transactionPlace = transactionPlace;
	}

	public String getAuthorizationNumber() {
		return authorizationNumber;
	}

	public void setAuthorizationNumber(String authorizationNumber) {
		this.authorizationNumber = authorizationNumber;
	}

	public String getEcrData() {
		return ecrData;
	}

	protected void setEcrData(String ecrData) {
		this.ecrData = ecrData;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getOriginalTransactionId() {
		return originalTransactionId;
	}

	public void setOriginalTransactionId(String originalTransactionId) {
		this.originalTransactionId = originalTransactionId;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

}
