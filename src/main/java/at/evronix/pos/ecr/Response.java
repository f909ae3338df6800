/*
 * Holds the outcome of one card-terminal transaction and turns it into fixed-width text receipts.
 * Subclasses and package code fill the fields through the protected setters. The two receipt
 * getters either return text stored from the terminal or fall back to GenerateReceipt.
 * GenerateReceipt (full layout) and GenerateUnattendedReceipt (compact layout) pick a batch-close,
 * diagnosis or card-payment layout from transactionType, write lines into a StringWriter, and
 * append each placed text to one of three alignment lists, which nothing in this class clears. The
 * merchant header and the signature image path are static, so every instance shares them.
 */
package at.evronix.pos.ecr;

import at.evronix.helper.I18n;
import at.evronix.helper.StringHelper;
import at.evronix.pos.ecr.tecs.DetailedEODData;
import at.evronix.pos.ecr.tecs.TecsResponse;
import at.evronix.pos.ecr.zvt.ReceiptGenerator;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class Response {
	/**
	 * Static logger shared by all instances; it logs a missing properties file, signature flag
	 * changes, VU parse failures and requested widths below the minimum.
	 */
	protected static ILogger log = LogManager.getLogger();
	
	/**
	 * Per-instance formatters for the time and date cells of the receipt headers and the short
	 * receipt; both format TransactionDate, e.g. 08:17:42 and 04.07.2011.
	 */
	private SimpleDateFormat sdfReceiptTime = new SimpleDateFormat("HH:mm:ss");
	private SimpleDateFormat sdfReceiptDate = new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * Drives the OK or error status line, whether batch totals and diagnosis details are printed,
	 * whether the response text is added, and whether the signature block appears.
	 */
	private boolean isOk = false;
	private String TransactionId = "";
	private String responseCode = "";
	private String responseText = "";
	/**
	 * Defaults to the moment the Response was created, so a receipt shows that time until
	 * setTransactionDate replaces it.
	 */
	private Date TransactionDate = new Date();
	private String AuthCode = "";
	private String expiry = "";
	private String cardNumber = "";
	/**
	 * Chooses the receipt layout: CLOSE_BATCH and BATCH_TOTALS print batch totals, DIAGNOSIS
	 * prints terminal details, and any other value gets the card-payment layout.
	 */
	private TransactionType transactionType = TransactionType.UNKNOWN;
	private String acquirer = "";
	private String vu = "";
	private String operator = "";
	private String serialNo = "";
	private String stan = "";
	private String serviceCode = "";
	private double foreignAmount;
	private String merchantName = "";
	private String terminal = "";
	private String hardwareTerminal = "";
	private String brand = "";
	/**
	 * Gross amount, including any tip; the base line on receipts is this minus tipAmount.
	 * setTotalAmountCredit writes this same field, so in batch responses it holds the credit
	 * total.
	 */
	private double amount;
	private double totalAmountDebit;
	private double tipAmount;
	private String applicationIdentifier = "";
	private String actionCode = "";
	/**
	 * Starts true; the two receipt setters can set it to true again, and only setSignature can set
	 * it to false. It gates the signature line in addELVTextToReceipt and
	 * addSectionForSignatureOnReceiptForCustomerToSign.
	 */
	private boolean useSignature = true;
	private String currency = "";
	private String reference = "";
	private String clientId = "";
	private String countryCode = "";
	private String CVM = "";
	private boolean contactless = false;
	/**
	 * Matched by substring after upper-casing, so "de" or "DE-AT" select German texts. It is also
	 * the default language for every receipt overload.
	 */
	private String language = "EN";
	/**
	 * Receipt text delivered ready-made by the terminal; while it is empty or null, the getters
	 * generate a receipt instead, unless this is a ZVT response.
	 */
	private String merchantReceipt = "";
	private String customerReceipt = "";
	/**
	 * Chunks added one per setAdministrativeReceipt call and joined in insertion order by
	 * getAdministrativeReceipt.
	 */
	private List<String> administrativeReceipt;
	private String swVersion = "";
	/**
	 * When true, both generators return the stored merchant or customer text and no layout is
	 * done.
	 */
	private boolean isZVTResponse = false;
	private int totalCountCredit = 0;
	private int totalCountDebit = 0;
	private String host = "";
	private String networkMedia = "";
	private String terminalIpAddress = "";
	private String terminalSubnetMask = "";
	private String terminalGateway = "";
	private String packageVersion = "";
	private String sdkVersion = "";
	private String firmwareVersion = "";
	private String macAddress = "";
	private String connectionStatus = "";
	private String cardToken = "";
	/**
	 * When set on a successful diagnosis, a warning line and the hardware terminal ID are printed
	 * before the network details.
	 */
	private boolean diagnosisReturnsDifferentTID = false;
	/**
	 * Static, so a header set by one instance or by GenerateReceipt becomes the default for every
	 * later receipt of every instance; null skips the header block.
	 */
	private static String[] merchantHeader = null;
	private String reconciliationData = "";
	/**
	 * Per-brand batch rows, printed in list order before the terminal totals; the getter hands out
	 * this same list.
	 */
	private List<DetailedEODData> eodDetails = new ArrayList<>();
	private int bonusPoints = 0;
	private int remainingBonusPoints = 0;
	private double bonusPointsEquivalentAmount = 0;
	protected double cashbackAmount = 0.0;
	/**
	 * Stored and returned only; the receipt layouts print stan under the receipt-number label, not
	 * this value.
	 */
	private String mReceiptNo = "";

	// default and minimum receipt width in columns
	private final int columnSpace = 27;

	private String PaymentReceiver;
	/**
	 * Every placed text is appended to one of these three lists by position. Nothing here clears
	 * them, so repeated generation on one instance keeps growing them. The public getters return
	 * copies.
	 */
	protected List<String> leftSideAlignmentOfReceipt = new ArrayList<>();
	protected List<String> rightSideAlignmentOfReceipt = new ArrayList<>();
	protected List<String> centerSideAlignmentReceipt =  new ArrayList<>();
	/**
	 * Static, so setSignatureImagePath on any instance changes the path returned by all instances.
	 */
	protected static String StorageOFSignatureOnDevice =  "/storage/emulated/0/Pictures/signature.png";
	/**
	 * Printed centred, one entry per line, before the signature line of a successful purchase
	 * whose brand is exactly "ELV"; getLinesBeforeSignatureOfElvTx joins the entries without
	 * separators.
	 */
	protected String[] linesBeforeSignature = new String[] { "Ich ermächtige hiermit die", "EXAMPLE PAY AG einmalig eine", "Zahlung von meinem Konto", "mittels SEPA Lastschrift", "gemäß umseitigen","Bedingungen einzuziehen." };
	/**
	 * Printed centred after the signature line under the same "ELV" condition;
	 * getLinesAfterSignatureOfElvTx joins the entries without separators.
	 */
	protected String[] linesAfterSignature = new String[] { "Die Belastung erfolgt zum", "nächstmöglichen", "Bankarbeitstag. Im Fall", "einer Rücklastschrift kann", "die o.g. Bankverbindung zur", "Adressermittlung an die","SCHUFA Holding AG","weitergegeben werden.", "Nähere Informationen unter","www.schufa.de/datenschutz" };


	/**
	 * Defaults for terminal and currency are loaded from evronix.properties on the classpath. If the
	 * file is missing, the error is only logged; a missing key keeps the field's "".
	 */
	public Response() {
		// Created before the properties are read, so setAdministrativeReceipt can always append
		// even when loading fails.
		administrativeReceipt = new ArrayList<>();
		Properties configFile = new Properties();
		try {
			// getResourceAsStream returns null when the resource is absent; load then throws
			// NullPointerException, which the catch-all below turns into a debug log line.
			InputStream stream = getClass().getClassLoader().getResourceAsStream("evronix.properties");
			configFile.load(stream);
			this.terminal = configFile.getProperty("tid", this.terminal);
			this.currency = configFile.getProperty("currency", this.currency);
		} 
		catch (Exception e) {
			log.debug("Response - evronix.properties file not found!");
		}
	}

	/*
	 * example receipt
	 */
	public static String SampleReceipt() {
		// Static fixed 24-column example that uses no instance state and is not produced by
		// GenerateReceipt.
		StringWriter sw = new StringWriter();
		sw.write("------------------------\n");
		sw.write("04.07.2011      08:17:42\n");
		sw.write("------------------------\n");
		sw.write("Terminal:        0000007\n");
		sw.write("Receipt:          006006\n");
		sw.write("                        \n");
		sw.write("MASTERCARD              \n");
		sw.write("CARD:   xxxxxxxxxxxx2222\n");
		sw.write("EXPIRATION: 05/15       \n");
		sw.write("                        \n");
		sw.write("PURCHASE                \n");
		sw.write("AMOUNT:             1.00\n");
		sw.write("APPROVAL CODE:  11111111\n");
		sw.write("                        \n");
		sw.write("AID: A0000000041010     \n");
		sw.write("AC:  XXXXXX             \n");
		sw.write("     GENEHMIGT          \n");
		sw.write("                        \n");
		sw.write("                        \n");
		sw.write("                        \n");
		sw.write("                        \n");
		sw.write("                        \n");
		sw.write("------------------------\n");
		sw.write(" Please keep this copy  \n");
		sw.write("       THANK YOU        \n");
		sw.write("                        \n");
		sw.write("                        \n");
		sw.write("     HPG-ECR API 1.0    \n");

		return sw.toString();
	}

	public String getCountryCode() {
		return this.countryCode;
	}

	protected void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getClientId() {
		return this.clientId;
	}

	protected void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public boolean isSignature() {
		return this.useSignature;
	}

	public void setSignature(boolean sig) {
		
		// Each change is logged at debug level, including the automatic switch-on from the receipt
		// setters.
		this.useSignature = sig;
		log.debug("Signature set: "+this.useSignature );
	}
	
	public String getSignatureImagePath() {
		return StorageOFSignatureOnDevice;
	}
	
	public void setSignatureImagePath(String path) {
		// Writes the static field, so this changes the path returned by every instance.
		StorageOFSignatureOnDevice = path; 
	}
	
	public double getAmount() {
		// new BigDecimal(double) takes the exact binary value before rounding to 2 places with
		// HALF_EVEN. So 12.345, stored as 12.34499..., gives 12.34, and the exact tie 0.125 gives
		// 0.12.
		BigDecimal decVal = new BigDecimal(this.amount);
		decVal = decVal.setScale(2, RoundingMode.HALF_EVEN);
		return decVal.doubleValue();
	}

	protected void setAmount(double amount) {
		this.amount = amount;
	}
	
	public double getTipAmount() {
		// Rounded the same way as getAmount; the receipts subtract this from getAmount to print
		// the base amount.
		BigDecimal decVal = new BigDecimal(this.tipAmount);
		decVal = decVal.setScale(2, RoundingMode.HALF_EVEN);
		return decVal.doubleValue();
	}

	public void setTipAmount(double tipAmount) {
		this.tipAmount = tipAmount;
	}

	public String getCurrency() {
		return this.currency;
	}

	protected void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getReference() {
		return this.reference;
	}

	protected void setReference(String reference) {
		this.reference = reference;
	}

	public String getApplicationIdentifier() {
		return this.applicationIdentifier;
	}

	protected void setApplicationIdentifier(String applicationIdentifier) {
		this.applicationIdentifier = applicationIdentifier;
	}
	
	public String getActionCode() {
		return this.actionCode;
	}
	
	protected void setActionCode(String actionCode) {
		this.actionCode = actionCode;
	}
	
	public String getBrand() {
		return this.brand;
	}
	
	protected void setBrand(String brand) {
		this.brand = brand;
	}
	
	public String getTerminal() {
		return this.terminal;
	}

	protected void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	public String getTerminalID() {
		// Same value as getTerminal: the "tid" property or the last setTerminal value, and "" when
		// neither is present.
		return getTerminal();
	}

	protected String getHardwareTerminal() {
		// Terminal ID reported by the hardware; printed only when diagnosis flags a mismatch, and
		// "N/A" is shown when it is empty.
		return hardwareTerminal;
	}

	protected void setHardwareTerminal(String hardwareTerminal) {
		this.hardwareTerminal = hardwareTerminal;
	}

	protected String getHardwareTerminalID() {
		return getHardwareTerminal();
	}

	public String getCardNumber() {
		return this.cardNumber;
	}

	protected void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getPAN() {
		// PAN and cardNumber are one field: setPAN and setCardNumber overwrite each other.
		return this.cardNumber;
	}

	protected void setPAN(String pan) {
		this.cardNumber = pan;
	}
	
	public String getCardToken() {
		return this.cardToken;
	}
	
	protected void setCardToken(String cardToken) {
		this.cardToken = cardToken;
	}

	public TransactionType getTransactionType() {
		return this.transactionType;
	}

	protected void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public String getAcquirer() {
		return acquirer;
	}

	protected void setAcquirer(String acquirer) {
		this.acquirer = acquirer;
	}

	public String getVu() {
		return vu;
	}

	protected void setVu(String vu) {
		this.vu = vu;
	}

	public String getOperator() {
		return operator;
	}

	protected void setOperator(String operator) {
		this.operator = operator;
	}

	public String getSerialNo() {
		return serialNo;
	}

	protected void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	
	public String getStan() {
		return stan;
	}

	protected void setStan(String stan) {
		this.stan = stan;
	}
	public void setReceiptNo(String mReceiptNo) {
		// Independent of stan; the receipt layouts print stan under the receipt-number label, not
		// this value.
		this.mReceiptNo = mReceiptNo;
	}
	
	public String getReceiptNo() {
		return mReceiptNo;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	protected void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public double getForeignAmount() {
		return foreignAmount;
	}

	protected void setForeignAmount(double foreignAmount) {
		this.foreignAmount = foreignAmount;
	}

	public String getMerchantName() {
		return this.merchantName;
	}

	protected void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public Date getTransactionDate() {
		return this.TransactionDate;
	}

	protected void setTransactionDate(Date transactionDate) {
		this.TransactionDate = transactionDate;
	}

	public String getExpiry() {
		return this.expiry;
	}

	protected void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public String getAuthCode() {
		return this.AuthCode;
	}

	protected void setAuthCode(String authCode) {
		this.AuthCode = authCode;
	}

	public boolean isOk() {
		return this.isOk;
	}

	protected void setOk(boolean isOk) {
		this.isOk = isOk;
	}

	public String getResponseCode() {
		return this.responseCode;
	}

	protected void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseText() {
		return this.responseText;
	}

	protected void setResponseText(String responseText) {
		this.responseText = responseText;
	}

	public String getTransactionId() {
		return TransactionId;
	}

	protected void setTransactionId(String transactionId) {
		this.TransactionId = transactionId;
	}

	public String getCVM() {
		return this.CVM;
	}

	protected void setCVM(String cvm) {
		this.CVM = cvm;
	}

	public boolean isContactless() {
		return this.contactless;
	}

	protected void setContactless(boolean contactless) {
		this.contactless = contactless;
	}

	public String getLanguage() {
		return this.language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getSwVersion() {
		return swVersion;
	}

	protected void setSwVersion(String swVersion) {
		this.swVersion = swVersion;
	}

	protected boolean isZVTResponse() {
		return this.isZVTResponse;
	}

	protected void setZVTResponse(boolean isZVTResponse) {
		this.isZVTResponse = isZVTResponse;
	}

	public double getTotalAmountCredit() {
		// Returns the shared amount field without the rounding that getAmount applies; batch
		// receipts compare it with 0 to detect an empty batch.
		return this.amount;
	}

	protected void setTotalAmountCredit(double totalAmountCredit) {
		// Overwrites amount, so a later setAmount replaces the credit total, and the reverse.
		this.amount = totalAmountCredit;
	}

	public double getTotalAmountDebit() {
		return this.totalAmountDebit;
	}

	protected void setTotalAmountDebit(double totalAmountDebit) {
		this.totalAmountDebit = totalAmountDebit;
	}

	public int getTotalCountCredit() {
		return totalCountCredit;
	}

	protected void setTotalCountCredit(int totalCountCredit) {
		this.totalCountCredit = totalCountCredit;
	}

	public int getTotalCountDebit() {
		return totalCountDebit;
	}

	protected void setTotalCountDebit(int totalCountDebit) {
		this.totalCountDebit = totalCountDebit;
	}

	public String getHost() {
		return host;
	}

	protected void setHost(String host) {
		this.host = host;
	}

	public String getNetworkMedia() {
		return networkMedia;
	}

	protected void setNetworkMedia(String networkMedia) {
		this.networkMedia = networkMedia;
	}

	public String getTerminalIpAddress() {
		return terminalIpAddress;
	}

	protected void setTerminalIpAddress(String terminalIpAddress) {
		this.terminalIpAddress = terminalIpAddress;
	}

	public String getTerminalSubnetMask() {
		return terminalSubnetMask;
	}

	protected void setTerminalSubnetMask(String terminalSubnetMask) {
		this.terminalSubnetMask = terminalSubnetMask;
	}

	public String getTerminalGateway() {
		return terminalGateway;
	}

	protected void setTerminalGateway(String terminalGateway) {
		this.terminalGateway = terminalGateway;
	}

	public String getPackageVersion() {
		return packageVersion;
	}

	protected void setPackageVersion(String packageVersion) {
		this.packageVersion = packageVersion;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	protected void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	protected void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getMacAddress() {
		return macAddress;
	}

	protected void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getConnectionStatus() {
		return connectionStatus;
	}

	protected void setConnectionStatus(String connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	protected boolean isDiagnosisReturnsDifferentTID() {
		return diagnosisReturnsDifferentTID;
	}

	protected void setDiagnosisReturnsDifferentTID(boolean diagnosisReturnsDifferentTID) {
		this.diagnosisReturnsDifferentTID = diagnosisReturnsDifferentTID;
	}
	
	public static String[] getMerchantHeader() {
		// Returns the static array itself, not a copy.
		return merchantHeader;
	}

	public static String getEcrVersionText() {
		return "ECR V";
	}
	
	public static String getEvronixWebPage() {
		return "www.payments.example";
	}
	
	public String getMandatText() {
		return "Mandats ID :";
	}
	
	public List<String> getLeftSideAlignments() {
		return new ArrayList<String>(leftSideAlignmentOfReceipt);
	}
	public List<String> getMiddleSideAlignments() {
		return new ArrayList<String>(centerSideAlignmentReceipt);
	}
	public List<String> getRightSideAlignments() {
		return new ArrayList<String>(rightSideAlignmentOfReceipt);
	}
	
	public String getSepaMandateText() throws ECRException {
		// Matches after upper-casing; "DE" is checked first, so a value containing both codes gets
		// German. Any other language throws, and the ELV section of GenerateReceipt rethrows that
		// as a RuntimeException.
		if(getLanguage().toUpperCase().contains("DE")) {
			return "SEPA-Lastschrift-Mandat: ";
		}else if(getLanguage().toUpperCase().contains("EN")) {
			return "Direct debit mandate: ";
		}
		else {
			throw new ECRException("Language not implemented");
		}
	}
	
	public String getTxIdText() {
		return "TxID: ";
	}
	
	public String getIBANText() {
		return "IBAN: ";
	}
	
	private String getCreditorIdIBAN() {
		// Fixed creditor identifier, printed right-aligned under the creditor ID label in the ELV
		// block.
		return "AT00ZZZ00000000000";
	}
	
	protected String getCreditorID() {
		return "Creditor ID: ";
	}
	
	public String getEvronixAGAdress() {
		return "Beispielstraße 1";
	}
	
	private String getEvronixAGAdressPostalCode() {
		return "1234 Musterstadt, AT";
	}
	
	public String getEvronixAGCompanyName() {
		return "Example Pay AG";
	}
	
	public static void setMerchantHeader(String[] mMerchantHeader) {
		// Also called from GenerateReceipt for each header line it prints, so a header passed
		// there becomes the static default.
		merchantHeader = mMerchantHeader;
	}

	public String getReconciliationData() {
		return reconciliationData;
	}

	protected void setReconciliationData(String reconciliationData) {
		this.reconciliationData = reconciliationData;
	}

	public List<DetailedEODData> getEodDetails() {
		// Live list: changes made by callers show up in later batch receipts.
		return eodDetails;
	}

	protected void setEodDetails(List<DetailedEODData> eodDetails) {
		this.eodDetails = eodDetails;
	}

	public int getBonusPoints() {
		return bonusPoints;
	}

	protected void setBonusPoints(int bonusPoints) {
		this.bonusPoints = bonusPoints;
	}

	public int getRemainingBonusPoints() {
		return remainingBonusPoints;
	}

	protected void setRemainingBonusPoints(int remainingBonusPoints) {
		this.remainingBonusPoints = remainingBonusPoints;
	}

	public double getBonusPointsEquivalentAmount() {
		return bonusPointsEquivalentAmount;
	}

	protected void setBonusPointsEquivalentAmount(double bonusPointsEquivalentAmount) {
		this.bonusPointsEquivalentAmount = bonusPointsEquivalentAmount;
	}

	public double getCashbackAmount() {
		return cashbackAmount;
	}

	protected void setCashbackAmount(double cashbackAmount) {
		this.cashbackAmount = cashbackAmount;
	}
	
	private String getPaymentReceiver()  {
		// Same language matching as getSepaMandateText, but an unknown language gives "" instead
		// of an exception. The company name is then padded to the full cols width.
		if(language.toUpperCase().contains("DE")) {
			return "Zahlungsempfaenger: ";
		}
		else if(language.toUpperCase().contains("EN")) {
			return "Payment receiver: ";
		}
		else {
			return "";
		}		
	}
	
	public String getMerchantReceipt() {
		// First case: no stored merchant text, no administrative chunks and not ZVT, so a SALES
		// receipt is generated at 27 columns with the shared header. GenerateReceipt only calls
		// back here for ZVT responses, and that path never generates, so the two cannot loop.
		if ((this.merchantReceipt == null || this.merchantReceipt.isEmpty())
				&& (getAdministrativeReceipt().isEmpty() && !isZVTResponse())) {
			return GenerateReceipt(ReceiptHeader.SALES, getMerchantHeader(), getLanguage(), columnSpace);
		}
		else if (this.merchantReceipt != null && !this.merchantReceipt.isEmpty()) {
			return this.merchantReceipt;
		}
		else if (getAdministrativeReceipt() != null && !getAdministrativeReceipt().isEmpty()) {
			return getAdministrativeReceipt();
		}
		// Reached when nothing is stored and this is a ZVT response, or when only the ZVT flag
		// blocked generation.
		return "";
	}

	public String getCustomerReceipt() {
		// Defaults to the 27-column minimum, while GenerateReceipt without a width uses 32.
		return getCustomerReceipt(columnSpace);
	}
	
	public String getCustomerReceipt(int columnSpace) {
		// Generates only when nothing is stored and this is not a ZVT response; otherwise the
		// stored text is returned as it is, even if empty.
		if ((this.customerReceipt == null || this.customerReceipt.isEmpty()) && !isZVTResponse()) {
			return GenerateReceipt(ReceiptHeader.CUSTOMER, getMerchantHeader(), getLanguage(), columnSpace);
		}
		return this.customerReceipt;
	}

	protected void setCustomerReceipt(String customerReceipt) {
		this.customerReceipt = customerReceipt;
		// Case-insensitive search for either signature word; a match only switches the flag on and
		// never off.
		if(customerReceipt.toUpperCase().contains("UNTERSCHRIFT") || customerReceipt.toUpperCase().contains("SIGNATURE")) {
			setSignature(true);
		}
	}

	protected String getAdministrativeReceipt() {
		// Concatenates the chunks with no separator; an empty list gives "".
		String tmp = "";
		for (String receipt : administrativeReceipt) {
			tmp += receipt;
		}
		return tmp;
	}

	protected void setAdministrativeReceipt(String administrativeReceipt) {
		// Appends rather than replaces, so each call adds one more chunk to the administrative
		// receipt.
		this.administrativeReceipt.add(administrativeReceipt);
	}
	
	public String getShortCustomerReceipt() {
		// Stored text and ZVT responses take priority, and non-purchase types get the full
		// customer receipt. Only a purchase with no stored text gets the compact form built below.
		if ((this.customerReceipt != null && !this.customerReceipt.isEmpty()) || isZVTResponse()) {
			return this.customerReceipt;
		} 
		else if(this.transactionType != TransactionType.PURCHASE) {
			return getCustomerReceipt(); // TODO check center-length of return
		} else {
			
			// Set first because every I18n label read below depends on it.
			I18n.setLanguage(this.language);
			
			StringWriter sw = new StringWriter();
			sw.write(getBrand() + ", " + getApplicationIdentifier());
			sw.write(System.lineSeparator());
			sw.write(I18n.getType(getTransactionType()));
			sw.write(" "+ getCVM());
			sw.append(System.lineSeparator());

			// "0.00" always gives two decimals and at least one integer digit, using the default
			// locale's separator: 10 gives 10.00, or 10,00 in a German locale.
			DecimalFormat df = new DecimalFormat("0.00");
			sw.append(I18n.getSum());
			sw.append(": ");
			sw.append("EUR ");
			// getAmount already includes the tip, so amount 25.00 with tip 3.00 prints 25.00
			// followed by the tip 3.00 in parentheses.
			String amtStr = df.format(getAmount());
			sw.append(amtStr);

			if(getTipAmount() > 0) {
				String tipStr = df.format(getTipAmount());
				sw.append(" (" + I18n.getTip()+" "+tipStr + ")");
			}
			
			sw.append(System.lineSeparator());

			// One space-separated line: TID, optional "-clientId", date, time, STAN, PAN,
			// transaction ID and "RC:" with the response code.
			sw.append(getTerminalID());
			if (!StringHelper.isNullOrEmpty(getClientId())) {
				sw.append("-" + getClientId());
			}

			sw.write(" ");
			sw.write(sdfReceiptDate.format(getTransactionDate()));
			sw.write(" ");
			sw.write(sdfReceiptTime.format(getTransactionDate()));
			sw.write(" ");
			sw.write(getStan());
			sw.write(" ");
			sw.write(getPAN());
			sw.write(" ");
			sw.write(getTransactionId());
			sw.write(" ");
			sw.write("RC:" + getResponseCode());
			return sw.toString();
		}
	}

	public String GenerateReceipt() {
		// Overload chain: CUSTOMER header, then the static merchant header, then the instance
		// language, then 32 columns.
		return GenerateReceipt(ReceiptHeader.CUSTOMER);
	}
	
	public String GenerateReceipt(ReceiptHeader header) {
		return GenerateReceipt(header, getMerchantHeader());
	}
	
	public String GenerateReceipt(ReceiptHeader header, String[] merchantHeader) {
		return GenerateReceipt(header, merchantHeader, getLanguage());
	}
	
	public String GenerateReceipt(ReceiptHeader header, String[] merchantHeader, String language) {
		return GenerateReceipt(header, merchantHeader, language, 32);
	}
	
	public String GenerateReceipt(ReceiptHeader header, String[] merchantHeader, String language, int columns) {
		// ZVT responses reuse the stored texts: SALES gets the merchant text and every other
		// header gets the customer text. Neither getter regenerates for ZVT, so there is no
		// recursion.
		if(isZVTResponse()) {
			return header == ReceiptHeader.SALES ? getMerchantReceipt() : getCustomerReceipt();
		}
		I18n.setLanguage(language);
		// Clamps the width to at least 27: a request of 20 gives 27 plus an info log, and 40 stays
		// 40. Some lines below use the raw columns argument instead of cols.
		int cols=columnSpace;
		if(columns >= cols) {
			cols=columns;
		}
		else {
			log.info("Min width -> " + columnSpace +" cols!");
		}

		StringWriter sw = new StringWriter();

		// Each header line is cut to cols and centred; a null header skips both the block and its
		// trailing blank line.
		if(merchantHeader != null) {
			for(String h : merchantHeader) {
				sw.write(StringHelper.centerString(StringHelper.truncate(h, cols), cols));
				centerSideAlignmentReceipt.add(h);
				sw.write(System.lineSeparator());
				// Stores the header passed in as the static default, which affects later calls on
				// every instance.
				setMerchantHeader(merchantHeader);
			}			
			sw.write(System.lineSeparator());
		}		
		
		String vu = "";
		String text = "";
		// Builds the TID text, e.g. terminal 0000007 with client 3 gives "TID 0000007-3".
		text = "TID " + getTerminal();
		if (!StringHelper.isNullOrEmpty(getClientId())) {
			text=text+ "-" + getClientId();
		}

		if(!StringHelper.isNullOrEmpty(getVu())) {
			try {
			// parseLong drops leading zeros, so "00012345" prints as "VU 12345". A non-numeric VU
			// leaves vu empty, and the TID text is then padded to the full width on the right.
			vu = "VU " + Long.parseLong(getVu());
			}
			catch(Exception e) {
				log.debug("VU is not set");
			}
			// With cols 32, "VU 12345" (8 chars) and "TID 0000007" (11 chars) total 19, so they
			// share one line with the TID padded to 24. Past cols, each gets its own centred line.
			if(vu.length() + text.length() > cols) {
				sw.write(StringHelper.centerString(vu, cols));
				centerSideAlignmentReceipt.add(vu);
				sw.write(System.lineSeparator());
				sw.write(StringHelper.centerString(text, cols));
				centerSideAlignmentReceipt.add(text);
			}
			else {
				sw.write(vu);
				sw.write(StringHelper.padLeft(text, cols - vu.length()));
				rightSideAlignmentOfReceipt.add(text);
			}
		}
		else {			
			sw.write(StringHelper.centerString(text, cols));
			centerSideAlignmentReceipt.add(text);
		}
		sw.write(System.lineSeparator());
		sw.write(System.lineSeparator());

		text= I18n.getReceipt();
		// The receipt title is optional; an empty translation drops the line entirely.
		if(!text.isEmpty()) {
			sw.write(StringHelper.centerString(text, cols));
			centerSideAlignmentReceipt.add(text);
			sw.write(System.lineSeparator());
		}
		text = I18n.getHeader(header);
		sw.write(StringHelper.centerString(text, cols));
		centerSideAlignmentReceipt.add(text);
		sw.write(System.lineSeparator());
		// ELV brands get one extra blank line after the header.
		if(getBrand().toUpperCase().contains("ELV")) {
			sw.write(System.lineSeparator());
		}
		// For odd widths both halves round up: cols 27 gives 13.5, rounded to 14, so the date/time
		// line is 28 characters. Even widths such as 32 fill exactly 16 plus 16.
		int halfCols=Math.round(cols/2f);
		String left=sdfReceiptDate.format(getTransactionDate());
		String right= sdfReceiptTime.format(getTransactionDate());
		String format = "%-"+halfCols+"s%"+halfCols+"s"; // date left-aligned, time right-aligned, each half of the width
		sw.write(String.format(format, left, right));
		leftSideAlignmentOfReceipt.add(left);
		rightSideAlignmentOfReceipt.add(right);
		sw.write(System.lineSeparator());
		 
		// Bare label here; the batch branch wraps it with the code at the end, and the other
		// branches rebuild it as "(RC code)".
		String responseCodeString = "RC";
		// Batch layout: translated type, then the transaction ID right-aligned, then totals on
		// success.
		if(this.transactionType ==TransactionType.CLOSE_BATCH || this.transactionType == TransactionType.BATCH_TOTALS) {
			text = I18n.getType(getTransactionType());
			sw.write((String.format("%s", text)));
			sw.append(System.lineSeparator());
			 leftSideAlignmentOfReceipt.add(text);
			sw.write(StringHelper.padLeft(getTransactionId(), cols));
			rightSideAlignmentOfReceipt.add(getTransactionId());

			sw.write(System.lineSeparator());
			sw.write(System.lineSeparator());

			if(isOk) {
				// Exact zero on both totals means nothing was booked, and only the empty-batch
				// message is printed.
				if(getTotalAmountCredit() == 0 && getTotalAmountDebit() == 0) {
					sw.append(StringHelper.centerString(I18n.getEmptyCloseBatchMsg(), cols));			
					centerSideAlignmentReceipt.add(I18n.getEmptyCloseBatchMsg());
				}else {
					DecimalFormat df = new DecimalFormat("0.00");
					// One block per brand, laid out on the raw columns width: credit count,
					// optional tip, credit amount, debit count, debit amount, then a dash divider.
					for(DetailedEODData detail : getEodDetails()) {
						// central card brand
						sw.write(StringHelper.centerString(detail.getCardBrand(), columns));
						sw.write(System.lineSeparator());
						centerSideAlignmentReceipt.add(detail.getCardBrand());

						text = I18n.getCreditCount();
						sw.write(text);
						leftSideAlignmentOfReceipt.add(text);
						String cnt = StringHelper.padLeft("" + detail.getCreditCount(), columns - text.length());
						sw.write(StringHelper.padLeft(cnt, columns - text.length()));
						rightSideAlignmentOfReceipt.add(cnt);

						sw.write(System.lineSeparator());
						
						if(detail.getTipAmount()>0) {
							text = I18n.getTip();
							sw.write(text);
							leftSideAlignmentOfReceipt.add(text);
							cnt = getCurrency() + StringHelper.padLeft(df.format(detail.getTipAmount()),10);
							sw.write(StringHelper.padLeft(cnt, columns - text.length()));
							rightSideAlignmentOfReceipt.add(cnt);
							sw.write(System.lineSeparator());

						}
						
						text =  I18n.getBatchTotalsAmount();
						sw.write(text);
						leftSideAlignmentOfReceipt.add(text);
						cnt = "EUR" + StringHelper.padLeft(df.format(detail.getCreditTotal()),10);
						sw.write(StringHelper.padLeft(cnt, columns - text.length()));
						rightSideAlignmentOfReceipt.add(cnt);
						
						sw.write(System.lineSeparator());
						
						text = I18n.getDebitCount();
						sw.write(text);
						leftSideAlignmentOfReceipt.add(text);
						cnt = StringHelper.padLeft("" + detail.getDebitCount(), columns - text.length());
						sw.write(StringHelper.padLeft(cnt, columns - text.length()));
						rightSideAlignmentOfReceipt.add(cnt);
						
						sw.write(System.lineSeparator());
						
						text =  I18n.getBatchTotalsAmount();
						sw.write(text);
						leftSideAlignmentOfReceipt.add(text);
						cnt = "EUR" + StringHelper.padLeft(df.format(detail.getDebitTotal()),10);
						sw.write(StringHelper.padLeft(cnt, columns - text.length()));
						rightSideAlignmentOfReceipt.add(cnt);
						sw.write(System.lineSeparator());
									
						sw.write(StringHelper.writeDivider('-', columns));
						sw.write(System.lineSeparator());
					}

					sw.write(StringHelper.centerString(I18n.getTerminalTotals(), columns));
					sw.write(System.lineSeparator());
					centerSideAlignmentReceipt.add(I18n.getTerminalTotals());

					text = I18n.getCreditCount();
					sw.write(text);
					leftSideAlignmentOfReceipt.add(text);
					String count = StringHelper.padLeft("" + getTotalCountCredit(), 10);
					sw.append(StringHelper.padLeft(count, cols - text.length()));
					sw.append(System.lineSeparator());
					rightSideAlignmentOfReceipt.add(String.valueOf(getTotalCountCredit()));

					text =  I18n.getBatchTotalsAmount();
					sw.write(text);
					leftSideAlignmentOfReceipt.add(text);
					String amount = "EUR" + StringHelper.padLeft(df.format(getTotalAmountCredit()), 10);
					sw.append(StringHelper.padLeft(amount,	cols - text.length()));
					sw.append(System.lineSeparator());
					rightSideAlignmentOfReceipt.add(amount);
				
					sw.write(StringHelper.padLeft("-------------", cols));
					sw.append(System.lineSeparator());

					text = I18n.getDebitCount();
					sw.write(text);
					leftSideAlignmentOfReceipt.add(text);
					count = StringHelper.padLeft("" + getTotalCountDebit(), 10);
					sw.append(StringHelper.padLeft(count, cols - text.length()));
					sw.append(System.lineSeparator());
					rightSideAlignmentOfReceipt.add(count);

					text =  I18n.getBatchTotalsAmount();
					sw.write(text);
					leftSideAlignmentOfReceipt.add(text);
					amount = getCurrency().toUpperCase() + StringHelper.padLeft(df.format(getTotalAmountDebit()), 10);
					sw.append(StringHelper.padLeft(amount, cols - text.length()));
					sw.append(System.lineSeparator());
					rightSideAlignmentOfReceipt.add(amount);
					rightSideAlignmentOfReceipt.add(getCurrency().toUpperCase());
					sw.write(StringHelper.padLeft("-------------", cols));
					sw.append(System.lineSeparator());

					// The difference is taken in double before valueOf, e.g. credit 150.00 minus
					// debit 20.50 prints as 129.50.
					BigDecimal total = BigDecimal.valueOf(getTotalAmountCredit() - getTotalAmountDebit());
					amount = getCurrency().toUpperCase() + StringHelper.padLeft(df.format(total.doubleValue()), 10);
					sw.append(StringHelper.padLeft(amount,  cols));
					rightSideAlignmentOfReceipt.add(amount);
		            sw.append(System.lineSeparator());
					sw.write("\n");
					// Underlines span the currency-plus-amount string, e.g. a 13-char amount at
					// cols 32 gives 19 spaces and 14 '=' characters.
					String lineOfUnderlines = getUnderlinesOnRightSide(cols, amount.length());
					sw.write(StringHelper.padLeft(lineOfUnderlines,columns));
					sw.write("\n");
					rightSideAlignmentOfReceipt.add(lineOfUnderlines);
				}
				

				sw.append(System.lineSeparator());
				sw.append(System.lineSeparator());
			}
			
			if(isOk) {
				sw.write(StringHelper.centerString(I18n.getTxOK(), cols));	
				centerSideAlignmentReceipt.add(I18n.getTxOK());
			}
			else {
				sw.write(StringHelper.centerString(I18n.getTXError(), cols));			
				centerSideAlignmentReceipt.add(I18n.getTXError());
				sw.append(System.lineSeparator());
			}
			sw.write(System.lineSeparator());

			// Texts of more than 2 characters are upper-cased and broken after every cols
			// characters, so 60 characters at cols 27 become lines of 27, 27 and 6.
			if(!isOk && getResponseText().length() > 2) {
				sw.write(System.lineSeparator());
				text = getResponseText().toUpperCase().replaceAll("(.{"+cols+"})", "$1" + System.lineSeparator());
				sw.write(StringHelper.centerString(text, cols));
				sw.write(System.lineSeparator());
				centerSideAlignmentReceipt.add(text);
			}
			
			sw.write(StringHelper.centerString("("+responseCodeString+" "+getResponseCode()+")", cols));			
			// The centre list receives the label and the code as two entries, not the bracketed
			// string that was printed.
			centerSideAlignmentReceipt.add(responseCodeString);centerSideAlignmentReceipt.add(getResponseCode());
		
		
		}else {
			// Non-batch layouts print "(RC 05)"-style text, e.g. for response code "05".
			responseCodeString="("+responseCodeString+" "+getResponseCode()+")";
			// Diagnosis layout: type and transaction ID first, then on success one line per
			// network or version detail.
			if(transactionType == TransactionType.DIAGNOSIS) {
				text = I18n.getType(getTransactionType());
				sw.write(String.format("%s", text));
				leftSideAlignmentOfReceipt.add(text);
				sw.append(System.lineSeparator());
				sw.write(StringHelper.padLeft(getTransactionId(), cols));
				sw.write(System.lineSeparator());
				sw.write(System.lineSeparator());
				
				rightSideAlignmentOfReceipt.add(getTransactionId());

				if(isOk) {
					if(isDiagnosisReturnsDifferentTID()) {
						String tempString = "CHECK Terminal-ID (TID)!";
						sw.write(StringHelper.centerString(tempString,cols));
						centerSideAlignmentReceipt.add(tempString);
						sw.append(System.lineSeparator());
						sw.write(System.lineSeparator());

						text = "TID:";
						sw.write(text);
						leftSideAlignmentOfReceipt.add(text);
						// Each detail puts its label on the left and its value padded to cols
						// minus the label length; an empty value prints "N/A", and versions get a
						// "V" prefix.
						sw.write(StringHelper.padLeft(getHardwareTerminalID().isEmpty() ? "N/A" : getHardwareTerminalID(), cols-text.length()));
						sw.write(System.lineSeparator());
					}

					text = "MEDIA:";
					sw.write(text);
					sw.write(StringHelper.padLeft(getNetworkMedia().isEmpty() ? "N/A" : getNetworkMedia(), cols-text.length()));
					sw.write(System.lineSeparator());

					text = "HOST:";
					sw.write(text);
					sw.write(StringHelper.padLeft(getHost().isEmpty() ? "N/A" : getHost(), cols-text.length()));
					sw.write(System.lineSeparator());

					text = "IP Address:";
					sw.write(text);
					sw.write(StringHelper.padLeft(getTerminalIpAddress().isEmpty() ? "N/A" : getTerminalIpAddress(), cols-text.length()));
					sw.write(System.lineSeparator());

					text = "Subnet-Mask:";
					sw.write(text);
					sw.write(StringHelper.padLeft(getTerminalSubnetMask().isEmpty() ? "N/A" : getTerminalSubnetMask(), cols-text.length()));
					sw.write(System.lineSeparator());

					text = "Gateway:";
					sw.write(text);
					sw.write(StringHelper.padLeft(getTerminalGateway().isEmpty() ? "N/A" : getTerminalGateway(), cols-text.length()));
					sw.write(System.lineSeparator());

					text = "SN:";
					sw.write(text);
					sw.write(StringHelper.padLeft(getSerialNo().isEmpty() ? "N/A" : getSerialNo(), cols - text.length()));
					sw.write(System.lineSeparator());

					text = "MAC:";
					sw.write(text);
					sw.write(StringHelper.padLeft(getMacAddress().isEmpty() ? "N/A" : getMacAddress(), cols - text.length()));
					sw.write(System.lineSeparator());

					text = "SW (NAT/PS):";
					sw.write(text);
					sw.write(StringHelper.padLeft(getSwVersion().isEmpty() ? "N/A" : "V"+getSwVersion(),
																	cols - text.length()));
					sw.write(System.lineSeparator());
					
					text = "SW (PKG):";
					sw.write(text);
					sw.write(StringHelper.padLeft(getPackageVersion().isEmpty() ? "N/A" : "V"+getPackageVersion(),
																	cols - text.length()));
					sw.write(System.lineSeparator());
					
					text = "FW:";
					sw.write(text);
					sw.write(StringHelper.padLeft(getFirmwareVersion().isEmpty() ? "N/A" : "V"+getFirmwareVersion(),
																	cols - text.length()));
					sw.write(System.lineSeparator());
					sw.write(System.lineSeparator());
					
					sw.write(StringHelper.centerString(I18n.getTxOK(), cols));

				} 
				else {
					sw.write(StringHelper.centerString(I18n.getTXError(), cols));				
					centerSideAlignmentReceipt.add(I18n.getTXError());
				}
				sw.write(System.lineSeparator());

				if (!isOk && getResponseText().length() > 2) {
					sw.write(System.lineSeparator());
					text = getResponseText().toUpperCase().replaceAll("(.{" + cols + "})", "$1" + System.lineSeparator());
					sw.write(StringHelper.centerString(text, cols));
					centerSideAlignmentReceipt.add(text);
					sw.write(System.lineSeparator());
				}
				sw.write(StringHelper.centerString(responseCodeString, cols));				
				centerSideAlignmentReceipt.add(responseCodeString);
				
			}
			else {

				// Card holder receipt printing section start
		
				if (!StringHelper.isNullOrEmpty(getStan())) {
					text = I18n.getReceiptNo() + ":";
					// Labels are right-aligned in cols minus 11 characters so the values fill an
					// 11-column field, e.g. at cols 32 the label is padded to 21.
					sw.write(StringHelper.padLeft(text, cols - 11));
					rightSideAlignmentOfReceipt.add(text);
									
					sw.write(StringHelper.padLeft(getStan(), 11));
					sw.write(System.lineSeparator());

					rightSideAlignmentOfReceipt.add(getStan());
					
					
				}
	
				if (!StringHelper.isNullOrEmpty(getAuthCode())) {
					text = I18n.getAuthorizationCode() + ":";
					sw.write(StringHelper.padLeft(text, cols - 11));
					rightSideAlignmentOfReceipt.add(text);
					sw.write(StringHelper.padLeft(getAuthCode(), 11));
					sw.write(System.lineSeparator());
					rightSideAlignmentOfReceipt.add(getAuthCode());

				}
	
				if (!StringHelper.isNullOrEmpty(getReference())) {
					// Values longer than 10 characters do not fit the 11-column field, so the
					// label is padded to cols minus the reference length instead. A 16-char
					// reference at cols 32 pads the label to 16.
					if (getReference().length() > 10) {
						text = I18n.getReference() + ": ";
						sw.write(StringHelper.padLeft(text, cols - getReference().length()));
						rightSideAlignmentOfReceipt.add(text);
						sw.write(getReference());
						sw.write(System.lineSeparator());
						rightSideAlignmentOfReceipt.add(getReference());

	
					} else {
						text = I18n.getReference() + ":";
						sw.write(StringHelper.padLeft(text, cols - 11));
						rightSideAlignmentOfReceipt.add(text);
						sw.write(StringHelper.padLeft(getReference(), 11));
						sw.write(System.lineSeparator());
						rightSideAlignmentOfReceipt.add(getReference());

					}
					
				}
				if(!StringHelper.isNullOrEmpty(getActionCode())) {
					String actionString = "Crypto: ";
					// The action code sits flush right, with the label padded to take up the
					// remaining width.
					sw.write(StringHelper.padLeft(actionString, cols - getActionCode().length()));
					rightSideAlignmentOfReceipt.add(actionString);
					sw.write(getActionCode());
					leftSideAlignmentOfReceipt.add(getAuthCode());
					sw.write(System.lineSeparator());
				}
				sw.write(System.lineSeparator());

				String transactionName = I18n.getType(getTransactionType());
				sw.write((String.format("%s", transactionName)));
				leftSideAlignmentOfReceipt.add(transactionName);
	
				// Substring match on the upper-cased brand; this branch casts to TecsResponse for
				// the IBAN and mandate ID, so an ELV brand needs a TecsResponse instance.
				if(this.brand.toUpperCase().contains("ELV")) {
					sw.write(StringHelper.padLeft(this.brand.toUpperCase(), cols - transactionName.length()));
					rightSideAlignmentOfReceipt.add(this.brand.toUpperCase());
					sw.write(System.lineSeparator());
	
					// ELV: IBAN, TxId, SEPA mandate, creditor id and payment receiver
					sw.write(getIBANText());
					leftSideAlignmentOfReceipt.add(getIBANText());
									
					sw.append(StringHelper.padLeft(((TecsResponse)this).getIBAN(), 
												   cols - getIBANText().length() - ((TecsResponse)this).getIBAN().length()));
					rightSideAlignmentOfReceipt.add(((TecsResponse)this).getIBAN());
					sw.write(System.lineSeparator());
					
					sw.write(getTxIdText());
					leftSideAlignmentOfReceipt.add(getTxIdText());				
					sw.write(StringHelper.padLeft(getTransactionId(), cols- getTxIdText().length()));
					rightSideAlignmentOfReceipt.add(getTransactionId());
					sw.write(System.lineSeparator());
					// The mandate title is the only call here that declares ECRException, which is
					// thrown for a language other than DE or EN; it is rethrown unchecked.
					try {
						sw.write(System.lineSeparator());
						sw.write(StringHelper.centerString(getSepaMandateText(), cols));
						centerSideAlignmentReceipt.add(getSepaMandateText());
						sw.write(System.lineSeparator());
						sw.write(System.lineSeparator());
						sw.write(getMandatText());
						leftSideAlignmentOfReceipt.add(getMandatText());
						sw.write(System.lineSeparator());
						sw.write(StringHelper.padLeft(((TecsResponse)this).getMandateId(), cols));
						rightSideAlignmentOfReceipt.add(((TecsResponse)this).getMandateId());
						sw.write(System.lineSeparator());
					} catch (ECRException e) {
						throw new RuntimeException(e);
					}
					sw.write(getCreditorID());
					leftSideAlignmentOfReceipt.add(getCreditorID());
					sw.write(System.lineSeparator());
					sw.write(StringHelper.padLeft(getCreditorIdIBAN(), cols));
					rightSideAlignmentOfReceipt.add(getCreditorIdIBAN());
					sw.write(System.lineSeparator());
					sw.write(getPaymentReceiver());
					sw.write(StringHelper.padLeft(getEvronixAGCompanyName(), cols - getPaymentReceiver().length()));
					rightSideAlignmentOfReceipt.add(getEvronixAGCompanyName());
					sw.write(System.lineSeparator());
					sw.write(StringHelper.padLeft(getEvronixAGAdress(), cols));
					rightSideAlignmentOfReceipt.add(getEvronixAGAdress());
					sw.write(System.lineSeparator());
					sw.write(StringHelper.padLeft(getEvronixAGAdressPostalCode(), cols));
					rightSideAlignmentOfReceipt.add(getEvronixAGAdressPostalCode());
					sw.write(System.lineSeparator());
					
				}else{
					sw.append(System.lineSeparator());
					
					// Printed only when a brand or an AID exists: the AID padded to cols minus the
					// brand length, then the upper-cased brand. When both together reach cols, the
					// AID is written again in upper case.
					if (!StringHelper.isNullOrEmpty(getBrand()) || !StringHelper.isNullOrEmpty(getApplicationIdentifier())) {
						String brand = !StringHelper.isNullOrEmpty(getBrand()) ? this.getBrand() : "";
						String appID = !StringHelper.isNullOrEmpty(getApplicationIdentifier()) ? getApplicationIdentifier() : "";
						sw.write(StringHelper.padLeft(appID, cols - brand.length()));
						rightSideAlignmentOfReceipt.add(appID);
						sw.write(brand.toUpperCase());
						leftSideAlignmentOfReceipt.add(brand.toUpperCase());
						 if((brand.length()+appID.length()) >=cols) {
							sw.write(appID.toUpperCase());
							leftSideAlignmentOfReceipt.add(appID.toUpperCase());
						} 
						sw.write(System.lineSeparator());
					}

				}

				// Needs the brand exactly "ELV" and a card number with exactly one 'D' separator,
				// e.g. "12345678D0123456789" prints bank code 12345678 and account 0123456789 in
				// 16-character fields.
				if (!this.getBrand().isEmpty() && this.getBrand().equals("ELV") && getCardNumber().split("D").length == 2) {
					String bnkNumber = "Bankleitzahl:";
					sw.write(String.format("%1$-16s", bnkNumber));
					leftSideAlignmentOfReceipt.add(bnkNumber);				
					sw.write(String.format("%1$16s", getCardNumber().split("D")[0]));
					leftSideAlignmentOfReceipt.add(getCardNumber());
					sw.write(System.lineSeparator());

					String konto = "Konto:";
					sw.write(String.format("%1$-16s", konto));
					rightSideAlignmentOfReceipt.add(konto);
					sw.write(String.format("%1$16s", getCardNumber().split("D")[1]));
					leftSideAlignmentOfReceipt.add(getCardNumber());
					sw.write(System.lineSeparator());
				}
				
				// Card number on the left, expiry padded to fill the rest of the line; the line is
				// skipped when there is no card number.
				if (!StringHelper.isNullOrEmpty(getCardNumber())) {
					sw.write(getCardNumber());
					String exp = !StringHelper.isNullOrEmpty(getExpiry()) ? this.getExpiry() : "";
					sw.write(StringHelper.padLeft(exp, cols - getCardNumber().length()));
					rightSideAlignmentOfReceipt.add(exp);
					sw.write(System.lineSeparator());
				}				
				// The CVM and contactless line is always written, even when both are empty.
				String cvm = !StringHelper.isNullOrEmpty(getCVM()) ? this.getCVM() : "";
				String ctls = this.isContactless() ? I18n.getContactless(): "";
				sw.write(cvm);
				sw.write(StringHelper.padLeft(ctls, cols - cvm.length()));
				sw.write(System.lineSeparator());
				
				
				text = "";
				// The service code is shown as "SVC" plus its value on the left, and the
				// transaction ID fills the rest of the line.
				if (!StringHelper.isNullOrEmpty(getServiceCode())) {
					text = "SVC" + getServiceCode();
				}
				sw.write(text);
				sw.write(StringHelper.padLeft(getTransactionId(), cols - text.length()));
				sw.write(System.lineSeparator());
				
				sw.write(System.lineSeparator());
							
				DecimalFormat df = new DecimalFormat("0.00");
				// The amount line shows the base amount: total 25.00 with tip 3.00 prints 22.00,
				// then the tip 3.00, a divider and the sum 25.00.
				double amount = getTipAmount()>0 ? getAmount()-getTipAmount(): getAmount();
				text = I18n.getAmount();
				sw.write(text);
				// "EUR" plus a 9-wide number gives a 12-character string, which also sets the
				// underline length below.
				String amtStr = "EUR" + StringHelper.padLeft(df.format(amount), 9);
				sw.append(StringHelper.padLeft(amtStr, cols - text.length()));
				sw.append(System.lineSeparator());

				if(getTipAmount()>0) {
					text = I18n.getTip();
					sw.write(text);
					String tipStr = "EUR" + StringHelper.padLeft(df.format(getTipAmount()), 9);
					sw.append(StringHelper.padLeft(tipStr, cols - text.length()));
					sw.append(System.lineSeparator());
					sw.write(StringHelper.padLeft("------------", cols));
					sw.append(System.lineSeparator());

					String sumStr = "EUR" + StringHelper.padLeft(df.format(getAmount()), 9);
					sw.append(StringHelper.padLeft(sumStr, cols));
					sw.append(System.lineSeparator());
				}
				
				// With the 12-char amount string at cols 32: 20 spaces plus 13 '=' characters.
				String lineOfUnderlines = getUnderlinesOnRightSide(cols, amtStr.length());
				sw.write(StringHelper.padLeft(lineOfUnderlines, columns));
				sw.append(System.lineSeparator());			
				sw.write(System.lineSeparator());
				
				if(isOk) {
					sw.write(StringHelper.centerString(I18n.getTxOK(), cols));			
				}
				else {
					sw.write(StringHelper.centerString(I18n.getTXError(), cols));			
					centerSideAlignmentReceipt.add(I18n.getTXError());
					sw.write(System.lineSeparator());
				}
				sw.write(System.lineSeparator());
				
				if(!isOk && getResponseText().length() > 2) {
					text = getResponseText().toUpperCase().replaceAll("(.{"+cols+"})", "$1" + System.lineSeparator());
					sw.write(StringHelper.centerString(text, cols));
					sw.write(System.lineSeparator());
				}
				sw.write(StringHelper.centerString(responseCodeString, cols));				
				centerSideAlignmentReceipt.add(responseCodeString);

				// Successful purchases with any brand get the signature block; the mandate text
				// inside it is added only for brand exactly "ELV".
				if(!this.getBrand().isEmpty() && this.getTransactionType() == TransactionType.PURCHASE && this.isOk()) {
					sw.write(System.lineSeparator());
					sw.write("\n");
					addELVTextToReceipt(columns, sw);
					sw.write(System.lineSeparator());
				}
			}
			
		}
		sw.write(System.lineSeparator());
		sw.write(System.lineSeparator());

		text=getEvronixWebPage();

		sw.write(StringHelper.centerString(text, cols));			
		centerSideAlignmentReceipt.add(text);
		sw.write(System.lineSeparator());

		// A null implementation version prints "ECR V-DEBUG".
		String version = ECRBase.getImplementationVersion();
		if(version == null) {
			version = "-DEBUG";
		}
		String ecr = getEcrVersionText();
		sw.write(StringHelper.centerString(ecr +version, cols));			
		centerSideAlignmentReceipt.add(ecr);
		sw.write(System.lineSeparator());
		sw.write("\n");
		sw.write(System.lineSeparator());
		sw.write("\n");
		sw.write(System.lineSeparator());

		return sw.toString();
	}
	
	public String getLinesBeforeSignatureOfElvTx() {
		String result = "";
		// Joins the entries with no separator or line break.
		for(int index=0; index < linesBeforeSignature.length;index++) {
			result+=linesBeforeSignature[index];
		}
		return result;
	}
	
	
	public String getLinesAfterSignatureOfElvTx() {
		String result = "";
		// Joins the entries with no separator or line break.
		for(int index=0; index < linesAfterSignature .length;index++) {
			result+=linesAfterSignature [index];
		}	
		return result;
	}
	
	// ELV mandate text around the signature line, followed by blank lines
	private void addELVTextToReceipt(int columns, StringWriter sw) {
		// Exact match here, unlike the substring match used in the ELV receipt section.
		if(getBrand().equals(("ELV"))) {
			addLinesToStream(linesBeforeSignature, columns, sw);
		}

		// The shared line and the translated signature caption are centred on the raw columns
		// width.
		if (useSignature) {														
			String spacer = "\n\n\n";
			sw.write(spacer);
			sw.write(StringHelper.centerString(ReceiptGenerator.line, columns));
			sw.write("\n");
			sw.write(StringHelper.centerString(I18n.getSignature(), columns));	
			sw.write("\n\n\n\n");
		}

		if(getBrand().equals(("ELV"))) {
			addLinesToStream(linesAfterSignature, columns, sw);
		}

		sw.write("\n\n");
	}

	//adds centered lines to stream
	private  void addLinesToStream(String[] lines, int columns, StringWriter sw) {
		for( String text : lines) {
			// Ends lines with "\n" rather than the platform separator, and records each line in
			// the centre list.
			sw.write(StringHelper.centerToWidth(text,columns)+"\n");
			centerSideAlignmentReceipt.add(text);
		}
	}
	
	//Section for customer to sign card 
	private void addSectionForSignatureOnReceiptForCustomerToSign(String text, StringWriter sw, int cols) {
		// The passed text is overwritten with the signature caption; nothing is printed unless the
		// signature flag is on and the transaction succeeded.
		if(isSignature() && isOk) {							
			text = I18n.getSignature();
			sw.write(System.lineSeparator());
			sw.write(System.lineSeparator());
			sw.write(System.lineSeparator());
			sw.write(StringHelper.centerString("___________________________", cols));
			sw.write(System.lineSeparator());
			sw.write(StringHelper.centerString(text,cols));
		}
	}
	
	public String GenerateUnattendedReceipt() {
		// Overload chain: CUSTOMER header, instance language, then the 27-column minimum and 0 for
		// totalWidthPrint.
		return GenerateUnattendedReceipt(ReceiptHeader.CUSTOMER);
	}

	public String GenerateUnattendedReceipt(ReceiptHeader header) {
		return GenerateUnattendedReceipt(header, getLanguage());
	}

	public String GenerateUnattendedReceipt(ReceiptHeader header, String language) {
		return GenerateUnattendedReceipt(header, language, columnSpace);
	}
	
	public String GenerateUnattendedReceipt(ReceiptHeader header, String language, int columns) {
		return GenerateUnattendedReceipt(header, language, columns, 0);
	}
	
	public String GenerateUnattendedReceipt(ReceiptHeader header, String language, int columns, int totalWidthPrint) {
		// Compact layout: same ZVT shortcut and width clamp as GenerateReceipt, with fewer blank
		// lines and no merchant header.
		if(isZVTResponse()) {
			return header == ReceiptHeader.SALES ? getMerchantReceipt() : getCustomerReceipt();
		}
		I18n.setLanguage(language);
		
		int cols=columnSpace;
		if(columns >= cols) {
			cols=columns;
		}
		else {
			log.info("Min width -> " + columnSpace + " columns!");
		}

		StringWriter sw = new StringWriter();
		String text = getTerminal();
		if (!StringHelper.isNullOrEmpty(getClientId())) {
			text=text+ "-" + getClientId();
		}
		
		sw.write(StringHelper.centerString("TID " + text, cols));			
		sw.write(System.lineSeparator());
		
		text = I18n.getReceipt();
		String headerTmp = I18n.getHeader(header); 
		if(!text.isEmpty()) {
			// cols/2.0 rounds up while cols/2 is integer division, so at cols 27 the fields are 14
			// and 13 wide and the line fits exactly.
			sw.write(String.format("%-"+Math.round(cols/2.0)+"s%"+Math.round(cols/2)+"s", text, headerTmp));
		}
		else {
			sw.write(StringHelper.centerString(headerTmp, cols));			
		}
		
		sw.write(System.lineSeparator());
		sw.write(String.format("%-"+Math.round(cols/2.0)+"s%"+Math.round(cols/2)+"s", sdfReceiptDate.format(getTransactionDate()), sdfReceiptTime.format(getTransactionDate())));
		sw.write(System.lineSeparator());

		// Card-payment layout for every type except batch and diagnosis.
		if(this.transactionType != TransactionType.CLOSE_BATCH && this.transactionType != TransactionType.BATCH_TOTALS
				&& this.transactionType != TransactionType.DIAGNOSIS) {

			if (!StringHelper.isNullOrEmpty(getStan()) || !StringHelper.isNullOrEmpty(getServiceCode())) {
				text = I18n.getReceiptNo();
				// The STAN and the service code share one line: receipt number on the left, "SVC"
				// code on the right.
				String revNrText = !StringHelper.isNullOrEmpty(getStan()) ? text + " " + getStan() : "";
				String svcText = !StringHelper.isNullOrEmpty(getServiceCode()) ? "SVC" + getServiceCode() : "";
				sw.write(revNrText);
				sw.write(StringHelper.padLeft(svcText, cols - revNrText.length()));
				sw.write(System.lineSeparator());
			}

			if (!StringHelper.isNullOrEmpty(getAuthCode())) {
				text = I18n.getAuthorizationCode() + ": ";
				sw.write(text + StringHelper.padLeft(getAuthCode(), cols - text.length()));
				sw.write(System.lineSeparator());
			}

			if (!StringHelper.isNullOrEmpty(getReference())) {
				text = I18n.getReference() + ": ";
				sw.write(text + StringHelper.padLeft(getReference(), cols - text.length()));
				sw.write(System.lineSeparator());
			}

			if(!getActionCode().isEmpty()) {
				text = "Crypto: ";
				sw.write(text + StringHelper.padLeft("" + getActionCode(), cols - text.length()));
				sw.write(System.lineSeparator());
			}

			if (!StringHelper.isNullOrEmpty(getBrand()) || !StringHelper.isNullOrEmpty(getApplicationIdentifier())) {
				String brand = !StringHelper.isNullOrEmpty(getBrand()) ? this.getBrand() : "";
				String appID = !StringHelper.isNullOrEmpty(getApplicationIdentifier()) ? getApplicationIdentifier() : "";
				sw.write(brand.toUpperCase());
				if((brand.length()+appID.length()) >= cols) {
					sw.write(System.lineSeparator());
				}
				sw.write(StringHelper.padLeft(appID, cols - brand.length()));
				sw.write(System.lineSeparator());
			}

			if (!StringHelper.isNullOrEmpty(getCardNumber())) {
				sw.write(getCardNumber());
				String exp = !StringHelper.isNullOrEmpty(getExpiry()) ? this.getExpiry() : "";
				sw.write(StringHelper.padLeft(exp, cols - getCardNumber().length()));
				sw.write(System.lineSeparator());
			}
			String cvm = !StringHelper.isNullOrEmpty(getCVM()) ? this.getCVM() : "";
			String ctls = this.isContactless() ? I18n.getContactless(): "";
			sw.write(cvm);
			sw.write(StringHelper.padLeft(ctls, cols - cvm.length()));
			sw.write(System.lineSeparator());

			if (!StringHelper.isNullOrEmpty(getTransactionId())) {
				// "ID: " is 4 characters, so the ID is padded to cols minus 4 to end at the right
				// edge.
				sw.write("ID: "+StringHelper.padLeft(getTransactionId(), cols-4));
				sw.write(System.lineSeparator());
			}

			text = I18n.getType(getTransactionType());
			String responseCode = "RC " + getResponseCode(); 
			// Type and RC share one line unless together they reach cols, in which case both are
			// centred on separate lines.
			if(text.length() + responseCode.length() >= cols) {
				sw.write(StringHelper.centerString(text, cols));
				sw.write(System.lineSeparator());
				sw.write(StringHelper.centerString(responseCode, cols));
			} else {
				sw.write(text);
				sw.write(StringHelper.padLeft(responseCode, cols - text.length()));
			}
			sw.write(System.lineSeparator());

			if(isOk) {
				sw.write(StringHelper.centerString(I18n.getTxOK(), cols));			
			}
			else {
				sw.write(System.lineSeparator());
				sw.write(StringHelper.centerString(I18n.getTXError(), cols));
				centerSideAlignmentReceipt.add(I18n.getTXError());
				sw.write(System.lineSeparator());
			}
			sw.write(System.lineSeparator());

			if(!isOk && getResponseText().length() > 2) {
				text = getResponseText().toUpperCase().replaceAll("(.{"+cols+"})", "$1" + System.lineSeparator());
				sw.write(StringHelper.centerString(text, cols));
				sw.write(System.lineSeparator());
				sw.write(System.lineSeparator());
			}

			DecimalFormat df = new DecimalFormat("0.00");
			// Same base-amount rule as the full layout, but the currency code comes from the
			// currency field.
			double amount = getTipAmount()>0 ? getAmount()-getTipAmount(): getAmount();
			text = I18n.getAmount();
			sw.write(text);
			String amtStr = getCurrency().toUpperCase() + StringHelper.padLeft(df.format(amount), 9);
			sw.append(StringHelper.padLeft(amtStr, cols - text.length()));
			sw.append(System.lineSeparator());

			if(getTipAmount()>0) {
				text = I18n.getTip();
				sw.write(text);
				String tipStr = getCurrency().toUpperCase() + StringHelper.padLeft(df.format(getTipAmount()), 9);
				sw.append(StringHelper.padLeft(tipStr, cols - text.length()));
				sw.append(System.lineSeparator());
				sw.write(StringHelper.padLeft("------------", cols));
				sw.append(System.lineSeparator());

				String sumStr = getCurrency().toUpperCase() + StringHelper.padLeft(df.format(getAmount()), 9);
				sw.append(StringHelper.padLeft(sumStr, cols));
				sw.append(System.lineSeparator());
			}

			// Fixed length 12 matches the currency plus a 9-wide amount only for 3-letter currency
			// codes.
			String lineOfUnderlines = getUnderlinesOnRightSide(cols, 12);
			sw.write(StringHelper.padLeft(lineOfUnderlines,columns));
		}
		else {
			// Batch and diagnosis responses share this header: ID, type and RC, status and error
			// text.
			if (!StringHelper.isNullOrEmpty(getTransactionId())) {
				sw.write("ID: "+StringHelper.padLeft(getTransactionId(), cols-4));
				sw.write(System.lineSeparator());
			}

			text = I18n.getType(getTransactionType());
			String responseCode = "RC " + getResponseCode(); 
			if(text.length() + responseCode.length() >= cols) {
				sw.write(StringHelper.centerString(text, cols));
				sw.write(System.lineSeparator());
				sw.write(StringHelper.centerString(responseCode, cols));
			} else {
				sw.write(text);
				sw.write(StringHelper.padLeft(responseCode, cols - text.length()));
			}
			sw.write(System.lineSeparator());

			if(isOk) {
				sw.write(StringHelper.centerString(I18n.getTxOK(), columns));
			}
			else {				
				sw.write(System.lineSeparator());	
				sw.write(StringHelper.centerString(I18n.getTXError(), cols));			
				centerSideAlignmentReceipt.add(I18n.getTXError());
				sw.write(System.lineSeparator());				
			}
			sw.write(System.lineSeparator());

			if(!isOk && getResponseText().length() > 2) {
				
				text = getResponseText().toUpperCase().replaceAll("(.{"+cols+"})", "$1" + System.lineSeparator());

				sw.write(StringHelper.centerString(text, cols));
				sw.write(System.lineSeparator());
			}
			
			if(this.transactionType != TransactionType.CLOSE_BATCH && this.transactionType != TransactionType.BATCH_TOTALS) {
				// Diagnosis details are printed only when isOk is true.
				if(this.transactionType == TransactionType.DIAGNOSIS && isOk) {
					if(isDiagnosisReturnsDifferentTID()) {
						sw.write(System.lineSeparator());
						sw.write(StringHelper.centerString("CHECK Terminal-ID (TID)!",cols));
						sw.append(System.lineSeparator());
						sw.write(System.lineSeparator());

						text = "TID:";
						sw.write(text);
						sw.write(StringHelper.padLeft(getHardwareTerminalID().isEmpty() ? "N/A" : getHardwareTerminalID(), cols-text.length()));
						sw.write(System.lineSeparator());
					}
					
					text = "MEDIA:";
					sw.write(text);
					sw.write(StringHelper.padLeft(getNetworkMedia().isEmpty() ? "N/A" : getNetworkMedia(), cols-text.length()));
					sw.write(System.lineSeparator());
					
					text = "HOST:";
					sw.write(text);
					sw.write(StringHelper.padLeft(getHost().isEmpty() ? "N/A" : getHost(), cols-text.length()));
					sw.write(System.lineSeparator());
					
					text = "IP Address:";
					sw.write(text);
					sw.write(StringHelper.padLeft(getTerminalIpAddress().isEmpty() ? "N/A" : getTerminalIpAddress(), cols-text.length()));
					sw.write(System.lineSeparator());
					
					text = "Subnet-Mask:";
					sw.write(text);
					sw.write(StringHelper.padLeft(getTerminalSubnetMask().isEmpty() ? "N/A" : getTerminalSubnetMask(), cols-text.length()));
					sw.write(System.lineSeparator());
					
					text = "Gateway:";
					sw.write(text);
					sw.write(StringHelper.padLeft(getTerminalGateway().isEmpty() ? "N/A" : getTerminalGateway(), cols-text.length()));
					sw.write(System.lineSeparator());


					text = "SN:";
					sw.write(text);
					sw.write(StringHelper.padLeft(getSerialNo().isEmpty() ? "N/A" : getSerialNo(), cols - text.length()));
					sw.write(System.lineSeparator());

					text = "MAC:";
					sw.write(text);
					sw.write(StringHelper.padLeft(getMacAddress().isEmpty() ? "N/A" : getMacAddress(), cols - text.length()));
					sw.write(System.lineSeparator());
					
					text = "SW (NAT/PS):";
					sw.write(text);
					sw.write(StringHelper.padLeft(getSwVersion().isEmpty() ? "N/A" : ("V"+getSwVersion()), cols - text.length()));
					sw.write(System.lineSeparator());

					text = "SW (PKG):";
					sw.write(text);
					sw.write(StringHelper.padLeft(getPackageVersion().isEmpty() ? "N/A" : ("V"+getPackageVersion()), cols - text.length()));
				}
			}
			else if(isOk) {
				// Batch totals follow the same order and numbers as in GenerateReceipt, labelled
				// with the currency field.
				if(getTotalAmountCredit() == 0 && getTotalAmountDebit() == 0) {
					sw.append(StringHelper.centerString(I18n.getEmptyCloseBatchMsg(), cols));
				}else {
					DecimalFormat df = new DecimalFormat("0.00");

					for(DetailedEODData detail : getEodDetails()) {
						// central card brand
						sw.write(StringHelper.centerString(detail.getCardBrand(), columns));
						sw.write(System.lineSeparator());

						text = I18n.getCreditCount();
						sw.write(text);
						String cnt = StringHelper.padLeft("" + detail.getCreditCount(), columns - text.length());
						sw.write(StringHelper.padLeft(cnt, columns - text.length()));
						sw.write(System.lineSeparator());
						
						if(detail.getTipAmount()>0) {
							text = I18n.getTip();
							sw.write(text);
							cnt = getCurrency().toUpperCase() + StringHelper.padLeft(df.format(detail.getTipAmount()),10);
							sw.write(StringHelper.padLeft(cnt, columns - text.length()));
							sw.write(System.lineSeparator());
						}
						
						text =  I18n.getBatchTotalsAmount();
						sw.write(text);
						cnt = getCurrency().toUpperCase() + StringHelper.padLeft(df.format(detail.getCreditTotal()),10);
						sw.write(StringHelper.padLeft(cnt, columns - text.length()));
						sw.write(System.lineSeparator());
						text = I18n.getDebitCount();
						sw.write(text);
						cnt = StringHelper.padLeft("" + detail.getDebitCount(), columns - text.length());
						sw.write(StringHelper.padLeft(cnt, columns - text.length()));
						sw.write(System.lineSeparator());
						text =  I18n.getBatchTotalsAmount();
						sw.write(text);
						cnt = getCurrency().toUpperCase() + StringHelper.padLeft(df.format(detail.getDebitTotal()),10);
						sw.write(StringHelper.padLeft(cnt, columns - text.length()));
						sw.write(System.lineSeparator());
						sw.write(StringHelper.writeDivider('-', columns));
						sw.write(System.lineSeparator());
					}

					sw.write(StringHelper.centerString(I18n.getTerminalTotals(), columns));
					sw.write(System.lineSeparator());

					text = I18n.getCreditCount();
					sw.write(text);
					String count = StringHelper.padLeft("" + getTotalCountCredit(), 10);
					sw.append(StringHelper.padLeft(count, cols - text.length()));
					sw.append(System.lineSeparator());
					
					text =  I18n.getBatchTotalsAmount();
					sw.write(text);
					String amount = getCurrency().toUpperCase() + StringHelper.padLeft(df.format(getTotalAmountCredit()), 10);
					sw.append(StringHelper.padLeft(amount,	cols - text.length()));
					sw.append(System.lineSeparator());
				
					sw.write(StringHelper.padLeft("-------------", cols));
					sw.append(System.lineSeparator());

					text = I18n.getDebitCount();
					sw.write(text);
					count = StringHelper.padLeft("" + getTotalCountDebit(), 10);
					sw.append(StringHelper.padLeft(count, cols - text.length()));
					sw.append(System.lineSeparator());

					text =  I18n.getBatchTotalsAmount();
					sw.write(text);
					amount = getCurrency().toUpperCase() + StringHelper.padLeft(df.format(getTotalAmountDebit()), 10);
					sw.append(StringHelper.padLeft(amount, cols - text.length()));
					sw.append(System.lineSeparator());

					sw.write(StringHelper.padLeft("-------------", cols));
					sw.append(System.lineSeparator());

					BigDecimal total = BigDecimal.valueOf(getTotalAmountCredit() - getTotalAmountDebit());
					amount = getCurrency().toUpperCase() + StringHelper.padLeft(df.format(total.doubleValue()), 10);
					sw.append(StringHelper.padLeft(amount,  cols));
		            sw.append(System.lineSeparator());
		            
					String lineOfUnderlines = getUnderlinesOnRightSide(cols, amount.length());
					sw.write(StringHelper.padLeft(lineOfUnderlines,columns));
				}
			}
			
		}
		// Runs for every layout; it adds the signature area only when the flag is on and the
		// transaction succeeded.
		addSectionForSignatureOnReceiptForCustomerToSign(text, sw, cols);
		sw.append(System.lineSeparator());

		text=getEvronixWebPage();

		String version = ECRBase.getImplementationVersion();
		if(version == null) {
			version = "-DEBUG";
		}

		version = getEcrVersionText() + version;
		centerSideAlignmentReceipt.add(text);
		// The web page and the version share one line when they fit within cols, otherwise each
		// gets its own centred line.
		if(text.length()+version.length()>cols) {
			sw.write(StringHelper.centerString(text, cols));
			sw.write(System.lineSeparator());
			sw.write(StringHelper.centerString(version, cols));
			centerSideAlignmentReceipt.add(version);
		}
		else {			
			sw.write(text);
			sw.write(StringHelper.padLeft(version, cols - text.length()));
			centerSideAlignmentReceipt.add(version);
		}
		sw.write(System.lineSeparator()+"\n");
		sw.write(System.lineSeparator()+"\n");
		return sw.toString();
	}
	
	private static String getUnderlinesOnRightSide(int cols, int lineLength) {
		// The result is cols+1 characters long: spaces for cols minus lineLength, then
		// lineLength+1 '='. Length 12 at cols 32 gives 20 spaces and 13 '=' characters.
		if (lineLength > cols) {
			lineLength = cols;
		}
		int spacesCount = cols - lineLength;
		// A new char array is all '\0', so replacing '\0' gives a run of the wanted character.
		String spaces = new String(new char [spacesCount]).replace("\0", " ");
		String underlines = new String(new char [lineLength + 1]).replace("\0", "=");
		return spaces+underlines;
	}

	protected void setMerchantReceipt(String merchantReceipt) {
		this.merchantReceipt = merchantReceipt;
		// Same case-insensitive signature-word check as setCustomerReceipt; it only ever switches
		// the flag on.
		if(merchantReceipt.toUpperCase().contains("UNTERSCHRIFT") || merchantReceipt.toUpperCase().contains("SIGNATURE")) {
			setSignature(true);
		}
	}

}
