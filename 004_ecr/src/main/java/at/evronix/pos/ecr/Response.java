/*
 * Holds the outcome of a terminal operation (card transaction, batch close, batch totals or
 * diagnosis) and renders it as plain-text receipts. Protected setters fill the fields and public
 * getters expose them. The merchant and customer receipt getters return terminal-supplied text
 * when it exists and otherwise build a receipt on demand. GenerateReceipt (default 32 columns) and
 * GenerateUnattendedReceipt (default 27 columns) each pass through a chain of overloads into one
 * worker. That worker returns stored text for ZVT responses, otherwise sets the I18n language,
 * raises the width to at least 27 and picks a layout by transaction type. The merchant header is
 * static and shared by all instances, and the amount field also serves as the batch credit total.
 */
package at.evronix.pos.ecr;

import at.evronix.helper.I18n;
import at.evronix.helper.StringHelper;
import at.evronix.pos.ecr.tecs.DetailedEODData;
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

public class Response 
{
	/**
	 * One logger shared by all instances; in this class it only records a missing properties file,
	 * an unparsable VU and widths raised to the 27-column minimum.
	 */
	protected static ILogger log = LogManager.getLogger();
	/**
	 * Time (HH:mm:ss) and date (dd.MM.yyyy) formatters used for the date line of both receipt
	 * layouts and for the short receipt; each instance has its own pair.
	 */
	private SimpleDateFormat sdfReceiptTime = new SimpleDateFormat("HH:mm:ss");
	private SimpleDateFormat sdfReceiptDate = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Stays false until setOk is called. It decides between the OK and error result texts, whether
	 * batch totals and diagnosis details are printed, whether the response text is shown, and
	 * whether the signature and ELV blocks appear.
	 */
	private boolean isOk = false;
	private String TransactionId = "";
	private String responseCode = "";
	private String responseText = "";
	/**
	 * Defaults to the moment the object was constructed, so a receipt built without
	 * setTransactionDate shows the creation time.
	 */
	private Date TransactionDate = new Date();
	private String AuthCode = "";
	private String expiry = "";
	private String cardNumber = "";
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
	 * Raw, unrounded value. getAmount rounds it to two places, while getTotalAmountCredit and
	 * setTotalAmountCredit read and write this same field, so a batch result's credit total is
	 * also what getAmount returns.
	 */
	private double amount;
	private double totalAmountDebit;
	private double tipAmount;
	private String applicationIdentifier = "";
	private String actionCode = "";
	/**
	 * Starts true, so the signature line is printed on every successful receipt unless
	 * setSignature(false) is called. setMerchantReceipt and setCustomerReceipt can only switch it
	 * back on, never off.
	 */
	private boolean useSignature = true;
	private String signatureImagePath = "";
	private String currency = "";
	private String reference = "";
	private String clientId = "";
	private String countryCode = "";
	private String CVM = "";
	private boolean contactless = false;
	/**
	 * Default language handed to I18n.setLanguage by the receipt overloads that take no language
	 * argument and by the short receipt.
	 */
	private String language = "EN";
	private String merchantReceipt = "";
	private String customerReceipt = "";
	/**
	 * Collects administrative receipt fragments in arrival order; getAdministrativeReceipt joins
	 * them again on each call.
	 */
	private List<String> administrativeReceipt;
	private String swVersion = "";
	/**
	 * When true, both receipt generators return the stored merchant or customer text instead of
	 * laying out a receipt, and the receipt getters stop generating one.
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
	 * When set, both diagnosis layouts add a warning line and print the hardware terminal ID below
	 * it.
	 */
	private boolean diagnosisReturnsDifferentTID = false;
	/**
	 * Static, so one header array is used by every Response; only the classic layout prints it,
	 * the unattended layout does not.
	 */
	private static String[] merchantHeader;
	private String reconciliationData = "";
	/**
	 * Starts as an empty list, so the per-brand section of a batch receipt prints nothing when no
	 * details were set.
	 */
	private List<DetailedEODData> eodDetails = new ArrayList<DetailedEODData>();
	private int bonusPoints = 0;
	private int remainingBonusPoints = 0;
	private double bonusPointsEquivalentAmount = 0.0;
	private double cashbackAmount = 0.0; 
	private String mReceiptNo = "";
		
	/**
	 * The terminal ID defaults to the "tid" entry of evronix.properties on the classpath. If the
	 * file is absent, load gets a null stream and throws, which is only logged; terminal then
	 * stays "". If the file exists without the key, terminal becomes null.
	 */
	public Response()
	{
		// Created before the properties are read so the list exists even when loading throws and
		// the constructor ends through the catch block.
		administrativeReceipt = new ArrayList<>();
		Properties configFile= new Properties();
        try 
        { 
        	// load config from properties file...
    		InputStream fr = getClass().getClassLoader().getResourceAsStream("evronix.properties");
            configFile.load(fr);            
            terminal = configFile.getProperty("tid");
        } 
        catch (Exception e) 
        {
        	log.debug("Response - evronix.properties file not found!");        	
        }          		
	}
	
	/**
	 * Returns a fixed demonstration receipt of 24-character lines joined by '\n'; it reads no
	 * instance data and ignores the language and width settings.
	 */
	public static String SampleReceipt()
	{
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
	
	public String getCountryCode() 
	{
		return countryCode;
	}

	protected void setCountryCode(String cc) 
	{
		countryCode = cc;
	}

	public String getClientId() 
	{
		return clientId;
	}

	protected void setClientId(String clientId) 
	{
		this.clientId = clientId;
	}
	
	public boolean isSignature() 
	{
		return useSignature;
	}

	public void setSignature(boolean sig) 
	{
		useSignature = sig;
	}
	
	public String getSignatureImagePath() 
	{
		return signatureImagePath;
	}

	public void setSignatureImagePath(String path) 
	{
		signatureImagePath = path;
	}		
	
	/**
	 * new BigDecimal(double) takes the exact binary value before rounding half-even to two places.
	 * For example, 2.125 is exact and becomes 2.12, while 1.005 is stored as 1.00499999... and
	 * becomes 1.0, not 1.01.
	 */
	public double getAmount() 
	{
		return new BigDecimal(amount).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
	}
	
	protected void setAmount(double amount) 
	{
		this.amount = amount;
	}
	
	/**
	 * Rounded the same way as getAmount; receipts compare this rounded value against zero to
	 * decide whether a tip line is shown.
	 */
	public double getTipAmount() 
	{
		return new BigDecimal(tipAmount).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
	}
	
	public void setTipAmount(double tipAmount) 
	{
		this.tipAmount = tipAmount;
	}

	public String getCurrency() 
	{
		return currency;
	}

	protected void setCurrency(String currency) 
	{
		this.currency = currency;
	}
	
	public String getReference() 
	{
		return reference;
	}

	protected void setReference(String reference) 
	{
		this.reference = reference;
	}	
	
	public String getApplicationIdentifier() 
	{
		return applicationIdentifier;
	}
	
	protected void setApplicationIdentifier(String applicationIdentifier)
	{
		this.applicationIdentifier = applicationIdentifier;
	}	
	
	public String getActionCode()
	{
		return actionCode;
	}
	
	protected void setActionCode(String actionCode)
	{
		this.actionCode = actionCode;
	}		
	
	public String getBrand() 
	{
		return brand;
	}
	
	protected void setBrand(String brand)
	{
		this.brand = brand;
	}	

	// Terminal-ID 'virtuell'
	public String getTerminal() 
	{
		return terminal;
	}
	
	protected void setTerminal(String terminal)
	{
		this.terminal = terminal;
	}		
	
	/**
	 * Same value as getTerminal; the classic receipt prefixes it with "TID " and the short receipt
	 * prints it bare.
	 */
	public String getTerminalID() 
	{
		return getTerminal();
	}
	
	// Terminal-ID - 'Hardware'
	protected String getHardwareTerminal() 
	{
		return hardwareTerminal;
	}
	
	protected void setHardwareTerminal(String hardwareTerminal)
	{
		this.hardwareTerminal = hardwareTerminal;
	}		
	
	protected String getHardwareTerminalID() 
	{
		return getHardwareTerminal();
	}	
	
	public String getCardNumber() 
	{
		return cardNumber;
	}
	
	protected void setCardNumber(String cardNumber)
	{
		this.cardNumber = cardNumber;
	}
	
	/**
	 * Alias of getCardNumber; both read the single cardNumber field.
	 */
	public String getPAN() 
	{
		return cardNumber;
	}
	
	/**
	 * Writes the same field as setCardNumber, so whichever of the two runs last wins.
	 */
	protected void setPAN(String pan)
	{
		cardNumber = pan;
	}	
	
	public String getCardToken() 
	{
		return cardToken;
	}
	
	protected void setCardToken(String cardToken)
	{
		this.cardToken = cardToken;
	}	
	
	public TransactionType getTransactionType()
	{
		return transactionType;
	}
	
	protected void setTransactionType(TransactionType transactionType)
	{
		this.transactionType = transactionType;
	}	
	
	public String getAcquirer() 
	{
		return acquirer;
	}
	
	protected void setAcquirer(String acquirer)
	{
		this.acquirer = acquirer;
	}
	
	public String getVu() 
	{
		return vu;
	}
	
	protected void setVu(String vu)
	{
		this.vu = vu;
	}
	
	public String getOperator() 
	{
		return operator;
	}
	
	protected void setOperator(String operator)
	{
		this.operator = operator;
	}

	public String getSerialNo() 
	{
		return serialNo;
	}
	
	protected void setSerialNo(String serialNo)
	{
		this.serialNo = serialNo;
	}		
	
	public String getStan() 
	{
		return stan;
	}
	
	protected void setStan(String stan)
	{
		this.stan = stan;
	}	
	
	public void setReceiptNo(String rNo) 
	{
		mReceiptNo = rNo;
	}
	
	public String getReceiptNo() 
	{
		return mReceiptNo;
	}
	
	public String getServiceCode() 
	{
		return serviceCode;
	}
	
	protected void setServiceCode(String serviceCode)
	{
		this.serviceCode = serviceCode;
	}		
	
	/**
	 * Unlike getAmount, this value is returned without rounding.
	 */
	public double getForeignAmount() 
	{
		return foreignAmount;
	}
	
	protected void setForeignAmount(double foreignAmount)
	{
		this.foreignAmount = foreignAmount;
	}
	
	public String getMerchantName() 
	{
		return merchantName;
	}
	
	protected void setMerchantName(String merchantName)
	{
		this.merchantName = merchantName;
	}	
	
	/**
	 * Returns the stored Date object itself, so a caller that changes it also changes the date
	 * printed on later receipts.
	 */
	public Date getTransactionDate() 
	{
		return TransactionDate;
	}
	
	protected void setTransactionDate(Date transactionDate)
	{
		TransactionDate = transactionDate;
	}		
	
	public String getExpiry()
	{
		return expiry;
	}
	
	protected void setExpiry(String expiry)
	{
		this.expiry = expiry;
	}	
	
	public String getAuthCode() 
	{
		return AuthCode;
	}
	
	protected void setAuthCode(String authCode)
	{
		AuthCode = authCode;
	}
	
	public boolean isOk() 
	{
		return isOk;
	}
	
	protected void setOk(boolean isOk) 
	{
		this.isOk = isOk;
	}
	
	public String getResponseCode() 
	{
		return responseCode;
	}

	protected void setResponseCode(String responseCode) 
	{
		this.responseCode = responseCode;
	}
	
	public String getResponseText() 
	{
		return responseText;
	}

	protected void setResponseText(String responseText) 
	{
		this.responseText = responseText;
	}
	
	public String getTransactionId() 
	{
		return TransactionId;
	}
	
	protected void setTransactionId(String transactionId) 
	{
		TransactionId = transactionId;
	}	
	
	public String getCVM()
	{
		return CVM;
	}
	
	protected void setCVM(String cVM)
	{
		CVM = cVM;
	}
	
	public boolean isContactless() 
	{
		return contactless;
	}
	
	protected void setContactless(boolean contactless) 
	{
		this.contactless = contactless;
	}
	
	public String getLanguage() 
	{
		return language;
	}
	
	public void setLanguage(String language) 
	{
		this.language = language;
	}	
	
	public String getSwVersion() 
	{
		return swVersion;
	}
	
	protected void setSwVersion(String swVersion)
	{
		this.swVersion = swVersion;
	}		
	
	protected boolean isZVTResponse() 
	{
		return isZVTResponse;
	}
	
	protected void setZVTResponse(boolean isZVTResponse)
	{
		this.isZVTResponse = isZVTResponse;
	}	
	
	/**
	 * Returns the raw amount field, unrounded; the batch layouts compare it exactly with 0 and
	 * print it as the credit amount.
	 */
	public double getTotalAmountCredit() 
	{
		return amount;
	}
	
	/**
	 * Overwrites amount, so after a batch result is stored, getAmount also returns the credit
	 * total.
	 */
	protected void setTotalAmountCredit(double totalAmountCredit)
	{
		amount = totalAmountCredit;
	}	
	
	public double getTotalAmountDebit() 
	{
		return totalAmountDebit;
	}
	
	protected void setTotalAmountDebit(double totalAmountDebit)
	{
		this.totalAmountDebit = totalAmountDebit;
	}
	
	public int getTotalCountCredit() 
	{
		return totalCountCredit;
	}
	
	protected void setTotalCountCredit(int totalCountCredit)
	{
		this.totalCountCredit = totalCountCredit;
	}
	
	public int getTotalCountDebit() 
	{
		return totalCountDebit;
	}
	
	protected void setTotalCountDebit(int totalCountDebit)
	{
		this.totalCountDebit = totalCountDebit;
	}		
	
	public String getHost() 
	{
		return host;
	}
	
	protected void setHost(String host)
	{
		this.host = host;
	}	
	
	public String getNetworkMedia() 
	{
		return networkMedia;
	}
	
	protected void setNetworkMedia(String networkMedia)
	{
		this.networkMedia = networkMedia;
	}		
	
	public String getTerminalIpAddress() 
	{
		return terminalIpAddress;
	}
	
	protected void setTerminalIpAddress(String terminalIpAddress)
	{
		this.terminalIpAddress = terminalIpAddress;
	}		
	
	public String getTerminalSubnetMask()
	{
		return terminalSubnetMask;
	}
	
	protected void setTerminalSubnetMask(String terminalSubnetMask)
	{
		this.terminalSubnetMask = terminalSubnetMask;
	}	
	
	public String getTerminalGateway() 
	{
		return terminalGateway;
	}
	
	protected void setTerminalGateway(String terminalGateway)
	{
		this.terminalGateway = terminalGateway;
	}	
	
	public String getPackageVersion() 
	{
		return packageVersion;
	}
	
	protected void setPackageVersion(String packageVersion)
	{
		this.packageVersion = packageVersion;
	}		
	
	public String getSdkVersion()
	{
		return sdkVersion;
	}
	
	protected void setSdkVersion(String sdkVersion)
	{
		this.sdkVersion = sdkVersion;
	}	
	
	public String getFirmwareVersion() 
	{
		return firmwareVersion;
	}
	
	protected void setFirmwareVersion(String firmwareVersion)
	{
		this.firmwareVersion = firmwareVersion;
	}	
	
	public String getMacAddress() 
	{
		return macAddress;
	}
	
	protected void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}	
	
	public String getConnectionStatus() 
	{
		return connectionStatus;
	}
	
	protected void setConnectionStatus(String connectionStatus)
	{
		this.connectionStatus = connectionStatus;
	}	
	
	protected boolean isDiagnosisReturnsDifferentTID()
	{
		return diagnosisReturnsDifferentTID;
	}
	
	protected void setDiagnosisReturnsDifferentTID(boolean diagnosisReturnsDifferentTID)
	{
		this.diagnosisReturnsDifferentTID = diagnosisReturnsDifferentTID;
	}	
	
	/**
	 * Returns the static array itself; edits to its elements show up in every receipt generated
	 * afterwards.
	 */
	public static String[] getMerchantHeader() 
	{
		return merchantHeader;
	}

	/**
	 * Replaces the header for all instances, including receipts that getMerchantReceipt or
	 * getCustomerReceipt build later on demand.
	 */
	public static void setMerchantHeader(String[] merchantHeader) 
	{
		Response.merchantHeader = merchantHeader;
	}	
	
	public String getReconciliationData() 
	{
		return reconciliationData;
	}	
	
	protected void setReconciliationData(String reconciliationData) 
	{
		this.reconciliationData = reconciliationData;
	}
	
	/**
	 * Returns the live list, so callers can add details that the next batch receipt will print.
	 */
	public List<DetailedEODData> getEodDetails() 
	{
		return eodDetails;
	}	
	
	protected void setEodDetails(List<DetailedEODData> eodDetails)
	{
		this.eodDetails = eodDetails;
	}	
	
	public int getBonusPoints() 
	{
		return bonusPoints;
	}
	
	protected void setBonusPoints(int bonusPoints)
	{
		this.bonusPoints = bonusPoints;
	}	
	
	public int getRemainingBonusPoints() 
	{
		return remainingBonusPoints;
	}
	
	protected void setRemainingBonusPoints(int remainingBonusPoints)
	{
		this.remainingBonusPoints = remainingBonusPoints;
	}	
	
	public double getBonusPointsEquivalentAmount() 
	{
		return bonusPointsEquivalentAmount;
	}
	
	protected void setBonusPointsEquivalentAmount(double amount)
	{
		this.bonusPointsEquivalentAmount = amount;
	}	
	
	public double getCashbackAmount() 
	{
		return cashbackAmount;
	}
	
	protected void setCashbackAmount(double amount)
	{
		this.cashbackAmount = amount;
	}	
	
	/**
	 * Resolution order: with no merchant text, no administrative fragments and a non-ZVT response,
	 * a sales receipt is generated at 27 columns. Otherwise stored merchant text wins over the
	 * joined administrative text, and "" comes back only for a ZVT response that has neither.
	 * getAdministrativeReceipt never returns null, so its emptiness is what decides.
	 */
	public String getMerchantReceipt() 
	{		
		// we have no merchant receipt -> try to generate based on transactionType...
		if ((merchantReceipt == null || (merchantReceipt != null && merchantReceipt.isEmpty())) && 
			(getAdministrativeReceipt() == null || ((getAdministrativeReceipt() != null && getAdministrativeReceipt().isEmpty()))) && 
			!isZVTResponse())
		{
			// There is no recursion here: GenerateReceipt only calls back into this getter for ZVT
			// responses, and this branch is reached only for non-ZVT responses.
			return GenerateReceipt(ReceiptHeader.SALES, merchantHeader, this.getLanguage(), 27); 
		}
		
		// we have at least one of the receipts -> return earlier returned merchantReceipt or administrativeReceipt
		if ((merchantReceipt != null && !merchantReceipt.isEmpty()))
		{
			return merchantReceipt;		
		}		
		else if ((getAdministrativeReceipt() != null && !getAdministrativeReceipt().isEmpty()))
		{
			// The fragments are joined on each call, so fragments added later are included the
			// next time.
			return getAdministrativeReceipt();		
		}
		else
		{
			return "";
		}
	}

	/**
	 * The keyword check is case-insensitive, so "Unterschrift" or "signature" anywhere turns
	 * useSignature on; a text without them leaves the current value. A null argument is stored and
	 * then throws NullPointerException at toUpperCase.
	 */
	protected void setMerchantReceipt(String merchantReceipt) 
	{
		this.merchantReceipt = merchantReceipt;
		
		if (merchantReceipt.toUpperCase().contains("UNTERSCHRIFT") || merchantReceipt.toUpperCase().contains("SIGNATURE"))
		{
			setSignature(true);
		}
	}

	/**
	 * Generates a customer receipt at 27 columns on each call while no text is stored and the
	 * response is not ZVT. Nothing is cached, so the generated text reflects the fields at call
	 * time. A ZVT response without text returns the stored value as is.
	 */
	public String getCustomerReceipt() 
	{
		// we have no customer receipt -> try to generate based on transactionType...
		if ((customerReceipt == null || (customerReceipt != null && customerReceipt.isEmpty())) && !isZVTResponse())
		{			
			return GenerateReceipt(ReceiptHeader.CUSTOMER, merchantHeader, this.getLanguage(), 27);
		}
		
		// we have a customer receipt -> return it...
		return customerReceipt;
	}

	/**
	 * Same keyword rule as setMerchantReceipt: a match sets useSignature to true, a non-match
	 * keeps the existing value, and null throws after being stored.
	 */
	protected void setCustomerReceipt(String customerReceipt) 
	{
		this.customerReceipt = customerReceipt;
		
		if (customerReceipt.toUpperCase().contains("UNTERSCHRIFT") || customerReceipt.toUpperCase().contains("SIGNATURE"))
		{
			setSignature(true);
		}
	}

	/**
	 * Concatenates the fragments with no separator; for ["A\n", "B\n"] the result is "A\nB\n", and
	 * an empty list yields "".
	 */
	protected String getAdministrativeReceipt() 
	{
		String tmp = "";
		for (String receipt : administrativeReceipt)
		{			
			tmp += receipt;
		}
		return tmp;
	}

	/**
	 * Appends rather than replaces, so each call adds one more fragment to the joined
	 * administrative receipt.
	 */
	protected void setAdministrativeReceipt(String administrativeReceipt) 
	{
		this.administrativeReceipt.add(administrativeReceipt);
	}
		
	// compact receipt with only a few lines
	public String getShortCustomerReceipt()
	{
		// we have no customer receipt -> generate a short one for purchase transactions...
		if ((customerReceipt == null || (customerReceipt != null && customerReceipt.isEmpty())) && 
			!isZVTResponse() && getTransactionType() == TransactionType.PURCHASE)
		{		
		    // The language is set before any I18n lookup below so the type, sum and tip labels use
		    // this response's language.
		    I18n.setLanguage(language);
			StringWriter sw = new StringWriter();		     
		    // <card brand>, <app name>
		    sw.write(getBrand() + ", " + getApplicationIdentifier());
		 	// <transaction type> <cvm>
		    sw.write(System.lineSeparator());		    
		    // Line two is the localized transaction type followed by the CVM text; an empty CVM
		    // leaves a trailing space.
		    sw.write(I18n.getType(getTransactionType()));
		    sw.write(" " + getCVM());
		    sw.append(System.lineSeparator());	
		    
		    // <sum>: EUR <amount> (<tip> <tipAmount>)
		    DecimalFormat df = new DecimalFormat("0.00");
		    sw.append(I18n.getSum());	  
		    sw.append(": ");
		    sw.append("EUR ");
			// The currency is the literal "EUR". The amount comes from getAmount, is shown with
			// two decimals and uses the default locale's decimal separator through DecimalFormat.
			double amount = getAmount();
		    String amtStr = df.format(amount);
		    sw.append(amtStr);
		    // Here the tip is shown in parentheses after the full amount, which is not reduced by
		    // it: amount 23.50 with tip 3.50 prints "EUR 23.50 (<tip> 3.50)".
		    if (getTipAmount() > 0)
		    {
		    	String tipStr = df.format(getTipAmount());
		    	sw.append(" (" + I18n.getTip() + " " + tipStr + ")");
		    }
		    sw.append(System.lineSeparator());	    
		    
		    // <tid|tid-clientid> <date> <time> <stan> <pan> <transactionId> RC:XX
		    sw.append(getTerminalID());
		    // A client ID is appended with a dash; for example, terminal "1234" and client "7"
		    // give "1234-7".
		    if (!StringHelper.isNullOrEmpty(getClientId()))
		    {	      
		    	sw.append("-" + getClientId());
		    }
		    
		    sw.write(" ");
		    // The remaining fields follow on one space-separated line, and empty values still
		    // leave their separating spaces.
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
		    
		    // The short receipt ends after the RC field with no trailing line separator, unlike
		    // the generated full receipts.
		    return sw.toString();
		}
		else
		{
			// we have a customer receipt -> return it...
			return getCustomerReceipt();	
		}
	}	
	
	public String GenerateReceipt()
	{
		// Defaults to the customer header.
		return GenerateReceipt(ReceiptHeader.CUSTOMER);
	}
	
	public String GenerateReceipt(ReceiptHeader header)
	{
		// Uses the static merchant header shared by all instances.
		return GenerateReceipt(header, merchantHeader);
	}
	
	public String GenerateReceipt(ReceiptHeader header, String[] merchantHeader)
	{
		// Uses this instance's language.
		return GenerateReceipt(header, merchantHeader, this.getLanguage());
	}
	
	public String GenerateReceipt(ReceiptHeader header, String[] merchantHeader, String language)
	{		
		// The classic layout defaults to 32 columns, while the receipt getters pass 27.
		return GenerateReceipt(header, merchantHeader, language, 32);
	}
	
	/**
	 * Layout order: optional merchant header, TID/VU line, receipt title and header label, date
	 * and time. Then one of three bodies follows (batch close or totals, diagnosis, or card
	 * transaction), and the fixed footer ends the receipt. cols is the clamped width used
	 * throughout.
	 */
	public String GenerateReceipt(ReceiptHeader header, String[] merchantHeader, String language, int columns)
	{		
		// ZVT responses carry the receipts delivered by the terminal itself
		if (isZVTResponse())
		{
			// Returns the terminal-supplied text before any formatting: merchant text for SALES,
			// customer text for every other header.
			return header == ReceiptHeader.SALES ? getMerchantReceipt() : getCustomerReceipt();			
		}
		
	    // I18n.setLanguage is called before any localized text is fetched below.
	    I18n.setLanguage(language);
	    
	    int cols = 27; // default minimum line witdh
	    // Widths below 27 are raised to 27 and logged; for example, columns 20 gives cols 27,
	    // while columns 40 stays 40.
	    if (columns >= 27) // minimum line width required
	    {
	    	cols = columns;
	    }
	    else
	    {
	    	log.info("Min width -> 27 cols!");
	    }
		StringWriter sw = new StringWriter();
	    
		// A null header skips the block. Otherwise each line is truncated to cols and centered,
		// and the block ends with a blank line.
		if (merchantHeader != null)
		{
		    for (String h : merchantHeader)
		    {
		    	sw.write(StringHelper.centerString(StringHelper.truncate(h, cols), cols));		    	
		    	sw.write(System.lineSeparator());
		    }
			
	    	sw.write(System.lineSeparator());
		}
		
		String vu = "";
		String text = "";	
		
		// A terminal left null (properties file without the tid key) prints as "TID null" through
		// string concatenation.
		text = "TID "+ getTerminal();
		if (!StringHelper.isNullOrEmpty(getClientId()))
		{
			text += "-" + getClientId();
		}
				
		if (!StringHelper.isNullOrEmpty(getVu()))
		{
			try
			{
				// Parsing drops leading zeros, so "000123" prints as "VU 123". A non-numeric value
				// throws and is logged, leaving vu empty; that empty value then takes the
				// single-line path with the TID text padded to full width.
				vu = "VU " + Long.parseLong(getVu());
			}
			catch (Exception e)
			{
				log.debug("VU is not set");
			}
			
			// If both parts cannot share a line, they are centered on two lines. For example, at
			// 32 columns "VU 123456789" and "TID 12345678" total 24 and stay on one line, with VU
			// on the left and TID padded to the right.
			if (vu.length()+text.length() > cols)
			{
				sw.write(StringHelper.centerString(vu, cols));
				sw.write(System.lineSeparator());
				sw.write(StringHelper.centerString(text, cols));
			}
			else
			{
				sw.write(vu);
				sw.write(StringHelper.padLeft(text, cols - vu.length()));
			}
		}
		else
		{
		    sw.write(StringHelper.centerString(text, cols));
		}
	    sw.write(System.lineSeparator());   	    
    	sw.write(System.lineSeparator());

	    // The title line is printed only when I18n supplies a non-empty text for the current
	    // language.
	    text = I18n.getReceipt();
	    
	    if (!text.isEmpty())
	    {
			sw.write(StringHelper.centerString(text, cols));
    	    sw.write(System.lineSeparator());
	    }
	    
	    text = I18n.getHeader(header);
	    sw.write(StringHelper.centerString(text, cols));
	    
	    sw.write(System.lineSeparator());	    
	    // The date is left-aligned in round(cols/2.0) columns and the time right-aligned in cols/2
	    // columns. At 27 columns the format is "%-14s%13s", filling exactly 27; at 32 it is
	    // "%-16s%16s".
	    sw.write(String.format("%-" + Math.round(cols/2.0) + "s%" + Math.round(cols / 2) + "s", sdfReceiptDate.format(getTransactionDate()), sdfReceiptTime.format(getTransactionDate())));	    	    
	    sw.write(System.lineSeparator());	
	    
	    // batch close (settlement) and settlement inquiry (batch totals) results look different than other SDK responses...
	    if (transactionType == TransactionType.CLOSE_BATCH || transactionType == TransactionType.BATCH_TOTALS)
	    {
		    // Batch close and batch totals share this body: type, right-aligned transaction ID,
		    // then totals only on success.
		    text = I18n.getType(getTransactionType());
		    sw.write(String.format("%s", text));
    	    sw.append(System.lineSeparator());	
		    // The transaction ID is padded to the full width so it sits at the right edge of its
		    // own line.
		    sw.write(StringHelper.padLeft(getTransactionId(), cols));		    	    
		    sw.write(System.lineSeparator());
		    sw.write(System.lineSeparator());
		    		    
		    if (isOk) 
		    {		  
		    	// Both checks are exact double comparisons, and the credit side reads the shared
		    	// amount field.
		    	if (getTotalAmountCredit() == 0 && getTotalAmountDebit() == 0) //if acceptor has not transactions
		    	{
		    		sw.append(StringHelper.centerString(I18n.getEmptyCloseBatchMsg(), cols));
		    	}
		    	else
		    	{
			    	// "0.00" always shows two decimals, rounds half-even and uses the default
			    	// locale's decimal separator.
			    	DecimalFormat df = new DecimalFormat("0.00");
			    			    			    	
			    	// card brand details / EOD/ EOJ
			    	for (DetailedEODData detail : getEodDetails())
			    	{
						// One block per brand, in eodDetails order: brand name, credit count,
						// optional tip, credit amount, debit count, debit amount and a dash
						// divider.
						sw.write(StringHelper.centerString(detail.getCardBrand(), columns));
						sw.write(System.lineSeparator());
						
						// credit
		            	text = I18n.getCreditCount();
		            	sw.write(text);
						String cnt = StringHelper.padLeft(""+detail.getCreditCount(), columns - text.length());
						sw.write(StringHelper.padLeft(cnt, columns - text.length()));
					    sw.write(System.lineSeparator());	
							            	
					    // The tip line appears only for brands whose tip total is positive.
					    if (detail.getTipAmount() > 0)
					    {
							text = I18n.getTip();
							sw.write(text);							
							cnt = "EUR" + StringHelper.padLeft(df.format(detail.getTipAmount()), 10);
							sw.write(StringHelper.padLeft(cnt, columns - text.length()));	
							sw.write(System.lineSeparator());	
					    }
					    
						text = I18n.getBatchTotalsAmount();
						sw.write(text);
						cnt = "EUR" + StringHelper.padLeft(df.format(detail.getCreditTotal()), 10);
						sw.write(StringHelper.padLeft(cnt, columns - text.length()));
					    sw.write(System.lineSeparator());	
							    
					    // debit
						text = I18n.getDebitCount();
						sw.write(text);
						cnt = StringHelper.padLeft(""+detail.getDebitCount(), columns - text.length());
						sw.write(StringHelper.padLeft(cnt, columns - text.length()));
					    sw.write(System.lineSeparator());	
					    
					    text = I18n.getBatchTotalsAmount();
						sw.write(text);
						cnt = "EUR" + StringHelper.padLeft(df.format(detail.getDebitTotal()), 10);
						sw.write(StringHelper.padLeft(cnt, columns - text.length()));
					    sw.write(System.lineSeparator());	
					    
					    sw.write(StringHelper.writeDivider('-', columns));
					    sw.write(System.lineSeparator());	
			    	}
					
            		// terminal totals
    				sw.write(StringHelper.centerString(I18n.getTerminalTotals(), columns));
    				sw.write(System.lineSeparator());
    				
            		// credit
				    text = I18n.getCreditCount();
				    // The terminal totals follow the brand blocks and use the dedicated count
				    // fields and the total amount getters rather than the per-brand data.
				    sw.write(text);
				    // The count is first padded to 10 characters and then to the space left after
				    // the label, which keeps it right-aligned.
				    String count = StringHelper.padLeft("" + getTotalCountCredit(), 10);
				    sw.append(StringHelper.padLeft(count, cols - text.length()));
				    sw.append(System.lineSeparator());
				    
				    text = I18n.getBatchTotalsAmount();
				    sw.write(text);
				    String amount = "EUR" + StringHelper.padLeft(df.format(getTotalAmountCredit()), 10);
				    sw.append(StringHelper.padLeft(amount, cols - text.length()));
				    sw.append(System.lineSeparator());
				    sw.write(StringHelper.padLeft("-------------", cols));
				    sw.append(System.lineSeparator());
				    
		            // debit
				    text = I18n.getDebitCount();
				    sw.write(text);
				    count = StringHelper.padLeft("" + getTotalCountDebit(), 10);
				    sw.append(StringHelper.padLeft(count, cols - text.length()));
				    sw.append(System.lineSeparator());		    
				    
				    text = I18n.getBatchTotalsAmount();
				    sw.write(text);
				    amount = "EUR" + StringHelper.padLeft(df.format(getTotalAmountDebit()), 10);
				    sw.append(StringHelper.padLeft(amount, cols - text.length()));
				    sw.append(System.lineSeparator());		    
				    sw.write(StringHelper.padLeft("-------------", cols));
				    sw.append(System.lineSeparator());
				   
				    // total
				    BigDecimal total = BigDecimal.valueOf(getTotalAmountCredit() - getTotalAmountDebit());
				    amount = "EUR" + StringHelper.padLeft(df.format(total.doubleValue()), 10);
				    sw.append(StringHelper.padLeft(amount, cols));
				    sw.append(System.lineSeparator());
				    
				    sw.write(StringHelper.padLeft("=============", cols));
		    	}

			    // These blank lines are still inside the success branch, so a failed batch receipt
			    // goes straight from the transaction ID to the result line.
			    sw.append(System.lineSeparator());				    
			    sw.append(System.lineSeparator());				    
		    }
		    
		    // transaction result
		    if (isOk) 
		    {
			    // Result line; the error variant adds one more line separator than the OK variant.
			    sw.write(StringHelper.centerString(I18n.getTxOK(), cols));				    
		    }
		    else
		    {
			    sw.write(StringHelper.centerString(I18n.getTXError(), cols));
			    sw.append(System.lineSeparator());				    
		    }
		    sw.write(System.lineSeparator());	
		    
		    // responseText - make it fit for linewidth as it may happen it's too long...
		    if (!isOk && getResponseText().length() > 2) 
		    {
		    	sw.write(System.lineSeparator());	
		    	// Inserts a line separator after every full cols characters before centering. At
		    	// 27 columns a 60-character text breaks after characters 27 and 54, and a text of
		    	// exactly 54 ends with a separator. Texts of two characters or fewer are skipped
		    	// by the condition above.
		    	text = getResponseText().toUpperCase().replaceAll("(.{" + cols + "})", "$1"+System.lineSeparator());
			    sw.write(StringHelper.centerString(text, cols));				    
			    sw.write(System.lineSeparator());	
		    }
		    
		    // The response code line is printed for both outcomes.
		    sw.write(StringHelper.centerString("(RC "+ getResponseCode()+")", cols));
	    }
	    else if (transactionType == TransactionType.DIAGNOSIS)
	    {
		    // Diagnosis body: type and transaction ID, then on success the network and version
		    // fields, otherwise only the error result.
		    text = I18n.getType(getTransactionType());
		    sw.write(String.format("%s", text));
    	    sw.append(System.lineSeparator());	
		    sw.write(StringHelper.padLeft(getTransactionId(), cols));		    	    
		    sw.write(System.lineSeparator());
		    sw.write(System.lineSeparator());

		    if (isOk) 
		    {
		    	// The warning block appears only when the flag was set; the hardware ID prints as
		    	// N/A when empty.
		    	if (isDiagnosisReturnsDifferentTID())
		    	{
				    sw.write(StringHelper.centerString("CHECK Terminal-ID (TID)!", cols));	
				    sw.append(System.lineSeparator());	
				    sw.write(System.lineSeparator());	
				    
				    text = "TID:";
					sw.write(text);											
					// Each diagnosis row puts the label on the left and the value right-aligned in
					// the remaining width, printing N/A for an empty value.
					sw.write(StringHelper.padLeft(getHardwareTerminalID().isEmpty() ? "N/A" : getHardwareTerminalID(), cols - text.length()));
					sw.write(System.lineSeparator());	
		    	}
		    	
		    	text = "MEDIA:";
				sw.write(text);											
				sw.write(StringHelper.padLeft(getNetworkMedia().isEmpty() ? "N/A" : getNetworkMedia(), cols - text.length()));
				sw.write(System.lineSeparator());	

				text = "HOST:";
				sw.write(text);											
				sw.write(StringHelper.padLeft(getHost().isEmpty() ? "N/A" : getHost(), cols - text.length()));
				sw.write(System.lineSeparator());	
				
				text = "IP Address:";
				sw.write(text);											
				sw.write(StringHelper.padLeft(getTerminalIpAddress().isEmpty() ? "N/A" : getTerminalIpAddress(), cols - text.length()));
				sw.write(System.lineSeparator());	

				text = "Subnet-Mask:";
				sw.write(text);											
				sw.write(StringHelper.padLeft(getTerminalSubnetMask().isEmpty() ? "N/A" : getTerminalSubnetMask(), cols - text.length()));
				sw.write(System.lineSeparator());	

				text = "Gateway:";
				sw.write(text);											
				sw.write(StringHelper.padLeft(getTerminalGateway().isEmpty() ? "N/A" : getTerminalGateway(), cols - text.length()));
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
				// The three version rows prefix non-empty values with "V".
				sw.write(StringHelper.padLeft(getSwVersion().isEmpty() ? "N/A" : "V" + getSwVersion(), cols - text.length()));
				sw.write(System.lineSeparator());					
				
				text = "SW (PKG):";
				sw.write(text);											
				sw.write(StringHelper.padLeft(getPackageVersion().isEmpty() ? "N/A" : "V" + getPackageVersion(), cols - text.length()));
				sw.write(System.lineSeparator());					
				
				text = "FW:";
				sw.write(text);											
				sw.write(StringHelper.padLeft(getFirmwareVersion().isEmpty() ? "N/A" : "V" + getFirmwareVersion(), cols - text.length()));
				sw.write(System.lineSeparator());					
				sw.write(System.lineSeparator());					
				
			    // On success the diagnosis ends with the OK line after a blank line; the response
			    // text below prints only on failure.
			    sw.write(StringHelper.centerString(I18n.getTxOK(), cols));
		    }
		    else
		    {
			    sw.write(StringHelper.centerString(I18n.getTXError(), cols));
		    }
		    sw.write(System.lineSeparator());	
		    
		    // responseText - make it fit for linewidth as it may happen it's too long...
		    if (!isOk && getResponseText().length() > 2) 
		    {
		    	sw.write(System.lineSeparator());	
		    	text = getResponseText().toUpperCase().replaceAll("(.{" + cols + "})", "$1"+System.lineSeparator());
			    sw.write(StringHelper.centerString(text, cols));				    
			    sw.write(System.lineSeparator());	
		    }
		    
		    sw.write(StringHelper.centerString("(RC "+ getResponseCode()+")", cols));
	    }
	    else
	    {
    		// The card transaction body begins with optional rows for STAN, authorization code,
    		// reference and action code, each skipped when empty.
    		if (!StringHelper.isNullOrEmpty(getStan()))
    		{
    			text = I18n.getReceiptNo() + ":";
    			// The label is right-aligned in cols minus 11 columns and the value in the last
    			// 11; at 32 columns that is 21 plus 11.
    			sw.write(StringHelper.padLeft(text, cols - 11));
    			sw.write(StringHelper.padLeft(getStan(), 11));
    			sw.write(System.lineSeparator());
    		}
    		
			if (!StringHelper.isNullOrEmpty(getAuthCode()))
			{
				text = I18n.getAuthorizationCode() + ":";
				sw.write(StringHelper.padLeft(text, cols - 11));
				sw.write(StringHelper.padLeft(getAuthCode(), 11));
				sw.write(System.lineSeparator());
			}
			
			if (!StringHelper.isNullOrEmpty(getReference()))
			{
				// References longer than 10 characters do not fit the 11-column slot, so the label
				// is padded to leave exactly the reference's length and the reference is written
				// unpadded. For example, a 15-character reference at 32 columns gives a 17-column
				// label part.
				if (getReference().length() > 10)
				{
					text = I18n.getReference() + ": ";
					sw.write(StringHelper.padLeft(text, cols - getReference().length()));
					sw.write(getReference());
					sw.write(System.lineSeparator());	
				}
				else
				{
					text = I18n.getReference() + ":";
					sw.write(StringHelper.padLeft(text, cols - 11));
					sw.write(StringHelper.padLeft(getReference(), 11));
					sw.write(System.lineSeparator());	
				}
			}
			
			if (!StringHelper.isNullOrEmpty(getActionCode()))
			{
				// Same pattern as the long reference: the action code is written after a label
				// padded to the remaining width.
				text = "Crypto: ";
				sw.write(StringHelper.padLeft(text, cols - getActionCode().length()));
				sw.write(getActionCode());
				sw.write(System.lineSeparator());	
			}
			
			sw.write(System.lineSeparator());
		    // The localized transaction type goes on its own left-aligned line.
		    text = I18n.getType(getTransactionType());
		    sw.write(String.format("%s", text));
    	    sw.append(System.lineSeparator());	
    	    
    		// Brand (uppercased) and application ID share one line when their lengths sum to less
    		// than cols; otherwise the application ID moves to the next line and is also
    		// uppercased. For example, "VISA" and "A0000000031010" total 18 and fit at 32.
    		if (!StringHelper.isNullOrEmpty(getBrand()) || !StringHelper.isNullOrEmpty(getApplicationIdentifier()))
    		{
    			String brand = !StringHelper.isNullOrEmpty(getBrand()) ? getBrand() : "";
    			String appID = !StringHelper.isNullOrEmpty(getApplicationIdentifier()) ? getApplicationIdentifier() : "";
				sw.write(brand.toUpperCase());
				if (brand.length() + appID.length() >= cols)
				{
					sw.write(System.lineSeparator()); 
					sw.write(appID.toUpperCase());
				}
				else
				{
					sw.write(StringHelper.padLeft(appID, cols - brand.length()));
				}
	    	    sw.write(System.lineSeparator()); 
    		}
    		
    		// For ELV the card number holds two parts joined by 'D', so "12345D6789" prints 12345
    		// and 6789 on two rows. "12345D" splits into one part and the rows are skipped; the
    		// full card number still prints below either way.
    		if(!getBrand().isEmpty() && getBrand().equals("ELV") && getCardNumber().split("D").length == 2){
	    		// These rows use fixed 16+16 widths, independent of cols.
	    		sw.write(String.format("%1$-16s", "Bankleitzahl:"));
	    		sw.write(String.format("%1$16s", getCardNumber().split("D")[0]));
	    		sw.write(System.lineSeparator()); 
	    		sw.write(String.format("%1$-16s", "Konto:"));
	    		sw.write(String.format("%1$16s", getCardNumber().split("D")[1]));
					sw.write(System.lineSeparator());
    		}
				
    		// The card number goes on the left with the expiry right-aligned in the rest of the
    		// line.
    		if (!StringHelper.isNullOrEmpty(getCardNumber()))
			{
				sw.write(getCardNumber());
				String exp = !StringHelper.isNullOrEmpty(getExpiry()) ? getExpiry() : "";
				sw.write(StringHelper.padLeft(exp, cols - getCardNumber().length()));					
    	    	sw.write(System.lineSeparator()); 	
			}
		    
			// This line is always written, even when CVM is empty and the card was not
			// contactless, which leaves a padded blank line.
			String cvm = !StringHelper.isNullOrEmpty(getCVM()) ? getCVM() : "";
			String ctls = isContactless() ? I18n.getContactless() : "";
			sw.write(cvm);
			sw.write(StringHelper.padLeft(ctls, cols - cvm.length()));
		    sw.write(System.lineSeparator());
			text = "";
			
			if (!StringHelper.isNullOrEmpty(getServiceCode()))
			{
				// With a service code the line starts with "SVC" plus the code; the transaction ID
				// is right-aligned after it either way.
				text = "SVC" + getServiceCode();
			}
				
		    sw.write(text);		    	    
			sw.write(StringHelper.padLeft(getTransactionId(), cols - text.length()));
		    sw.write(System.lineSeparator());	
		    sw.write(System.lineSeparator());		    	    

		    // <currency>_<amount>_<tipAmount>	    
		    // EUR x ===> purchase amount; EUR y ===> tip amount -> elv/tip... EUR x (incl. tip y)
		    DecimalFormat df = new DecimalFormat("0.00");

			// The stored amount includes the tip, so the amount row shows it minus the tip. For
			// example, amount 23.50 and tip 3.50 print 20.00, then the tip 3.50, a dash rule and
			// the sum 23.50.
			double amount = getTipAmount() > 0 ? getAmount() - getTipAmount() : getAmount();
		    text = I18n.getAmount();
		    sw.write(text);
		    String amtStr = "EUR" + StringHelper.padLeft(df.format(amount), 9);
		    sw.append(StringHelper.padLeft(amtStr, cols - text.length()));	  
		    sw.append(System.lineSeparator());	
		    
		    if (getTipAmount() > 0)
		    {
		    	// tip
			    text = I18n.getTip();
			    sw.write(text);
			    String tipStr = "EUR" + StringHelper.padLeft(df.format(getTipAmount()), 9);
			    sw.append(StringHelper.padLeft(tipStr, cols - text.length()));	  
			    sw.append(System.lineSeparator());	
			    sw.write(StringHelper.padLeft("------------", cols));	
			    sw.append(System.lineSeparator());
			    
			    // sum
			    String sumStr = "EUR" + StringHelper.padLeft(df.format(getAmount()), 9);
			    sw.append(StringHelper.padLeft(sumStr, cols));	  
			    sw.append(System.lineSeparator());	
		    }

		    // The double rule is written whether or not there was a tip.
		    sw.write(StringHelper.padLeft("============", cols));
		    sw.append(System.lineSeparator());
		    sw.write(System.lineSeparator());
		    
		    if (isOk)
		    {
			    sw.write(StringHelper.centerString(I18n.getTxOK(), cols));
		    }
		    else
		    {
			    sw.write(StringHelper.centerString(I18n.getTXError(), cols));				    
			    sw.write(System.lineSeparator());
		    }
			
		    sw.write(System.lineSeparator());	
		    
		    if (!isOk && getResponseText().length() > 2) 
		    {
		    	// Same wrapping as in the batch body, but without the blank line before it.
		    	text = getResponseText().toUpperCase().replaceAll("(.{" + cols + "})", "$1"+System.lineSeparator());
			    sw.write(StringHelper.centerString(text, cols));				    
			    sw.write(System.lineSeparator());
		    }
		    
		    sw.write(StringHelper.centerString("(RC "+ getResponseCode()+")", cols));
    		    
		    // ELV
    		if(!getBrand().isEmpty() && getBrand().equals("ELV") && getTransactionType() == TransactionType.PURCHASE && isOk()){  		
    			// Successful ELV purchases get a fixed German direct-debit mandate text. Its rows
    			// are padded to 32 characters and end in '\n' regardless of cols and the platform
    			// line separator.
    			sw.write(System.lineSeparator());
	    		sw.write(String.format("%1$-32s\n", "Ich erm\u00e4chtige hiermit"));
	    		sw.write(String.format("%1$-32s\n", "Raiffeisen / evronix, "));
	    		sw.write(String.format("%1$-32s\n", "widerruflich, den oben "));
	    		sw.write(String.format("%1$-32s\n", "ausgewiesenen Rechnungsbetrag "));
	    		sw.write(String.format("%1$-32s\n", "von meinem genannten Konto "));
	    		sw.write(String.format("%1$-32s\n", "mittels Lastschrift einzuziehen. "));
	    		sw.write(String.format("%1$-32s\n", "Damit ist auch meine "));
	    		sw.write(String.format("%1$-32s\n", "kontof\u00fchrende Bank erm\u00e4chtigt, "));   		
	    		sw.write(String.format("%1$-32s\n", "die Lastschriften einzul\u00f6sen, "));
	    		sw.write(String.format("%1$-32s\n", "wobei f\u00fcr diese keine "));
	    		sw.write(String.format("%1$-32s\n", "Verpflichtung zur Einl\u00f6sung "));
	    		sw.write(String.format("%1$-32s\n", "besteht, insbesondere dann, wenn"));
	    		sw.write(String.format("%1$-32s\n", "mein Konto die erforderliche "));
	    		sw.write(String.format("%1$-32s\n", "Deckung nicht aufweist. Ich "));
	    		sw.write(String.format("%1$-32s\n", "habe das Recht, innerhalb von 56 "));
	    		sw.write(String.format("%1$-32s\n", "Kalendertagen ab Abbuchungstag "));
	    		sw.write(String.format("%1$-32s\n", "ohne Angabe von Gr\u00fcnden die "));
	    		sw.write(String.format("%1$-32s\n", "R\u00fcckbuchung bei meiner Bank zu "));
	    		sw.write(String.format("%1$-32s", "veranlassen."));
	    		sw.write("\n");
	    		sw.write(String.format("%1$-32s\n", "Ich erm\u00e4chtige mein"));
	    		sw.write(String.format("%1$-32s\n", "Kreditinstitut, das durch die"));
	    		sw.write(String.format("%1$-32s\n", "oben angegebene Bankleitzahl"));
	    		sw.write(String.format("%1$-32s\n", "bezeichnet ist, bei"));
	    		sw.write(String.format("%1$-32s\n", "Nichteinl\u00f6sung der Lastschrift"));
	    		sw.write(String.format("%1$-32s\n", "oder bei Widerspruch gegen die"));
	    		sw.write(String.format("%1$-32s\n", "Lastschrift dem Unternehmen"));
	    		sw.write(String.format("%1$-32s\n", "oder evronix AG auf Aufforderung"));
	    		sw.write(String.format("%1$-32s\n", "meinen Namen, mein Geburtsdatum"));
	    		sw.write(String.format("%1$-32s\n", "und meine Anschrift mitzuteilen,"));
	    		sw.write(String.format("%1$-32s\n", "damit das Unternehmen seinen"));   		
	    		sw.write(String.format("%1$-32s\n", "Anspruch gegen mich geltend"));
	    		sw.write(String.format("%1$-32s\n", "machen kann."));
			    sw.write(System.lineSeparator());
	    	}
		    
		    // The signature area appears only for successful responses with useSignature set;
		    // since that defaults to true, successful receipts carry it unless it is turned off.
		    if (isSignature() && isOk())
		    {
		    	text = I18n.getSignature();
		    	sw.write(System.lineSeparator());
		    	sw.write(System.lineSeparator());
		    	sw.write(System.lineSeparator());
		    	sw.write(StringHelper.centerString("___________________________", cols));
		    	sw.write(System.lineSeparator());
		    	sw.write(StringHelper.centerString(text, cols));
		    }
    	}
        
	    // Footer shared by all classic bodies: a fixed web-address line and the version line.
	    sw.write(System.lineSeparator());
	    sw.write(System.lineSeparator());
	    text = "www.evronix.at";
    	sw.write(StringHelper.centerString(text, cols));
	    sw.write(System.lineSeparator());
	    // Without an implementation version the line reads "ECR V-DEBUG".
	    String version = ECRBase.getImplementationVersion();
	    if (version == null)
	    {
	    	version = "-DEBUG";	
	    }
	    sw.write(StringHelper.centerString("ECR V" + version, cols));
	    sw.write(System.lineSeparator());
	    sw.write(System.lineSeparator());
	    return sw.toString();
	}
	
	public String GenerateUnattendedReceipt()
	{
		// Defaults to the customer header.
		return GenerateUnattendedReceipt(ReceiptHeader.CUSTOMER);
	}
	
	public String GenerateUnattendedReceipt(ReceiptHeader header)
	{
		// Uses this instance's language.
		return GenerateUnattendedReceipt(header, this.getLanguage());
	}
	
	public String GenerateUnattendedReceipt(ReceiptHeader header, String language)
	{	
		// The unattended layout defaults to 27 columns, which is also the minimum.
		return GenerateUnattendedReceipt(header, language, 27);
	}
	
	/**
	 * Compact layout: TID line, title and header sharing one line, date and time, then either
	 * batch/diagnosis details or card data with amounts, then an optional signature and a footer.
	 * Unlike the classic layout it prints no merchant header and places the response code next to
	 * the type.
	 */
	public String GenerateUnattendedReceipt(ReceiptHeader header, String language, int columns)
	{		
		// ZVT responses carry the receipts delivered by the terminal itself
		if (isZVTResponse())
		{
			// Same ZVT shortcut as the classic layout.
			return header == ReceiptHeader.SALES ? getMerchantReceipt() : getCustomerReceipt();			
		}

		I18n.setLanguage(language);
	    	
		// minimum line width required for unattended mode...
		int cols = 27; // default minimum line witdh
	    if (columns >= 27) 
	    {
	    	cols = columns;
	    }
	    else
	    {
	    	log.info("Min width -> 27 columns!");
	    }
	    
	    StringWriter sw = new StringWriter();		
		// The TID text is built as in the classic layout; a null terminal prints "TID null".
		String text = getTerminal();
		
		if (!StringHelper.isNullOrEmpty(getClientId()))
		{
			text += "-" + getClientId();
		}

    	sw.write(StringHelper.centerString("TID " + text, cols));
    	sw.write(System.lineSeparator());
    	    		
	    text = I18n.getReceipt();
	    String headerTmp = I18n.getHeader(header);
	    
	    if (!text.isEmpty())
	    {
    	    // With a title, the title and header label share one line using the same half-width
    	    // split as the date line ("%-14s%13s" at 27 columns); without a title the header label
    	    // is centered.
    	    sw.write(String.format("%-" + Math.round(cols/2.0) + "s%" + Math.round(cols / 2) + "s", text, headerTmp));	    
	    }
	    else
	    {
	    	sw.write(StringHelper.centerString(headerTmp, cols));
	    }
    	sw.write(System.lineSeparator());	
	    sw.write(String.format("%-" + Math.round(cols/2.0) + "s%" + Math.round(cols / 2) + "s", sdfReceiptDate.format(getTransactionDate()), sdfReceiptTime.format(getTransactionDate())));	    	    
	    sw.write(System.lineSeparator());	
	    
	    // Batch close, batch totals and diagnosis share the opening rows here. Their specific
	    // details follow after the result and response text, not before them as in the classic
	    // layout.
	    if (transactionType == TransactionType.CLOSE_BATCH || transactionType == TransactionType.BATCH_TOTALS || transactionType == TransactionType.DIAGNOSIS)
	    {
			// no stan, auth code, reference, card data or amounts for these types
			if (!StringHelper.isNullOrEmpty(getTransactionId()))
			{
			    // "ID: " takes 4 columns, so the ID is right-aligned in the remaining cols - 4.
			    sw.write("ID: " + StringHelper.padLeft(getTransactionId(), cols-4));
			    sw.write(System.lineSeparator());		    	    
			}
    		
		    text = I18n.getType(getTransactionType());
			String responseCode = "RC " + getResponseCode();
			// Type and "RC <code>" share a line when their lengths sum to less than cols. At 27
			// columns a 20-character type plus "RC 00" fits, while a 22-character type reaches 27
			// and splits into two centered lines.
			if (text.length() + responseCode.length() >= cols)
			{
				sw.write(StringHelper.centerString(text, cols));
				sw.write(System.lineSeparator());	
				sw.write(StringHelper.centerString(responseCode, cols));
			}
			else
			{
				sw.write(text);
				sw.write(StringHelper.padLeft(responseCode, cols - text.length()));
			}
		    
    	    sw.write(System.lineSeparator());		    	    		    

		    // The error variant is framed by blank lines.
		    if (isOk) 
		    {
			    sw.write(StringHelper.centerString(I18n.getTxOK(), cols));
		    }
		    else
		    {
		    	sw.write(System.lineSeparator());			    	
			    sw.write(StringHelper.centerString(I18n.getTXError(), cols));	
			    sw.write(System.lineSeparator());			    	
		    }
		    sw.write(System.lineSeparator());		    	    

		    // responseText - make it fit for linewidth as it may happen it's too long...
		    if (!isOk && getResponseText().length() > 2) 
		    {
		    	// Wraps the response text every cols characters, as in the classic layout.
		    	text = getResponseText().toUpperCase().replaceAll("(.{" + cols + "})", "$1"+System.lineSeparator());
			    sw.write(StringHelper.centerString(text, cols));			    
		    	sw.write(System.lineSeparator());		    	    		    	
		    }
	    	
	    	// Batch totals print only for close/totals on success, with the same structure as the
	    	// classic layout's totals.
	    	if (transactionType == TransactionType.CLOSE_BATCH || transactionType == TransactionType.BATCH_TOTALS)
			{
	    		if (isOk) 
	    		{
			    	// Same exact zero comparison on the shared amount field as in the classic
			    	// layout.
			    	if (getTotalAmountCredit() == 0 && getTotalAmountDebit() == 0) //if acceptor has not transactions
			    	{
			    		sw.append(StringHelper.centerString(I18n.getEmptyCloseBatchMsg(), cols));
			    	}
			    	else
			    	{
				    	DecimalFormat df = new DecimalFormat("0.00");
				    			    			    	
				    	// card brand details / EOD/ EOJ
				    	for (DetailedEODData detail : getEodDetails())
				    	{
							sw.write(StringHelper.centerString(detail.getCardBrand(), columns));
							sw.write(System.lineSeparator());
							
							// credit
			            	text = I18n.getCreditCount();
			            	sw.write(text);
							String cnt = StringHelper.padLeft(""+detail.getCreditCount(), columns - text.length());
							sw.write(StringHelper.padLeft(cnt, columns - text.length()));
						    sw.write(System.lineSeparator());	
								            	
						    if (detail.getTipAmount() > 0)
						    {
								text = I18n.getTip();
								sw.write(text);								
								cnt = "EUR" + StringHelper.padLeft(df.format(detail.getTipAmount()), 10);
								sw.write(StringHelper.padLeft(cnt, columns - text.length()));									
								sw.write(System.lineSeparator());	
						    }
						    
							text = I18n.getBatchTotalsAmount();
							sw.write(text);
							cnt = "EUR" + StringHelper.padLeft(df.format(detail.getCreditTotal()), 10);
							sw.write(StringHelper.padLeft(cnt, columns - text.length()));
						    sw.write(System.lineSeparator());	
								    
						    // debit
							text = I18n.getDebitCount();
							sw.write(text);
							cnt = StringHelper.padLeft(""+detail.getDebitCount(), columns - text.length());
							sw.write(StringHelper.padLeft(cnt, columns - text.length()));
						    sw.write(System.lineSeparator());	
						    
						    text = I18n.getBatchTotalsAmount();
							sw.write(text);
							cnt = "EUR" + StringHelper.padLeft(df.format(detail.getDebitTotal()), 10);
							sw.write(StringHelper.padLeft(cnt, columns - text.length()));
						    sw.write(System.lineSeparator());	
						    
						    sw.write(StringHelper.writeDivider('-', columns));
						    sw.write(System.lineSeparator());	
				    	}
			
	            		// terminal totals
	    				sw.write(StringHelper.centerString(I18n.getTerminalTotals(), columns));
	    				sw.write(System.lineSeparator());
	    				
	            		// credit
					    text = I18n.getCreditCount();
					    sw.write(text);
					    String count = StringHelper.padLeft("" + getTotalCountCredit(), 10);
					    sw.append(StringHelper.padLeft(count, cols - text.length()));
					    sw.append(System.lineSeparator());
					    
					    text = I18n.getBatchTotalsAmount();
					    sw.write(text);
					    String amount = "EUR" + StringHelper.padLeft(df.format(getTotalAmountCredit()), 10);
					    sw.append(StringHelper.padLeft(amount, cols - text.length()));
					    sw.append(System.lineSeparator());
					    sw.write(StringHelper.padLeft("-------------", cols));
					    sw.append(System.lineSeparator());
					    
			            // debit
					    text = I18n.getDebitCount();
					    sw.write(text);
					    count = StringHelper.padLeft("" + getTotalCountDebit(), 10);
					    sw.append(StringHelper.padLeft(count, cols - text.length()));
					    sw.append(System.lineSeparator());		    
					    
					    text = I18n.getBatchTotalsAmount();
					    sw.write(text);
					    amount = "EUR" + StringHelper.padLeft(df.format(getTotalAmountDebit()), 10);
					    sw.append(StringHelper.padLeft(amount, cols - text.length()));
					    sw.append(System.lineSeparator());		    
					    sw.write(StringHelper.padLeft("-------------", cols));
					    sw.append(System.lineSeparator());
					   
					    // total
					    BigDecimal total = BigDecimal.valueOf(getTotalAmountCredit() - getTotalAmountDebit());
					    amount = "EUR" + StringHelper.padLeft(df.format(total.doubleValue()), 10);
					    sw.append(StringHelper.padLeft(amount, cols));
					    sw.append(System.lineSeparator());
					    
					    sw.write(StringHelper.padLeft("=============", cols));
			    	}	

	    		}
		    }
		    else if (transactionType == TransactionType.DIAGNOSIS && isOk) 
		    {
		    	// Diagnosis details print only on success; the warning block and label/value rows
		    	// follow the classic layout's pattern.
		    	if (isDiagnosisReturnsDifferentTID())
		    	{
		    		sw.write(System.lineSeparator());	
				    sw.write(StringHelper.centerString("CHECK Terminal-ID (TID)!", cols));	
				    sw.append(System.lineSeparator());	
				    sw.write(System.lineSeparator());	
				    
				    text = "TID:";
					sw.write(text);											
					sw.write(StringHelper.padLeft(getHardwareTerminalID().isEmpty() ? "N/A" : getHardwareTerminalID(), cols - text.length()));
					sw.write(System.lineSeparator());	
		    	}
		    			    	
		    	text = "MEDIA:";
				sw.write(text);											
				sw.write(StringHelper.padLeft(getNetworkMedia().isEmpty() ? "N/A" : getNetworkMedia(), cols - text.length()));
				sw.write(System.lineSeparator());	

				text = "HOST:";
				sw.write(text);											
				sw.write(StringHelper.padLeft(getHost().isEmpty() ? "N/A" : getHost(), cols - text.length()));
				sw.write(System.lineSeparator());	
				
				text = "IP Address:";
				sw.write(text);											
				sw.write(StringHelper.padLeft(getTerminalIpAddress().isEmpty() ? "N/A" : getTerminalIpAddress(), cols - text.length()));
				sw.write(System.lineSeparator());	

				text = "Subnet-Mask:";
				sw.write(text);											
				sw.write(StringHelper.padLeft(getTerminalSubnetMask().isEmpty() ? "N/A" : getTerminalSubnetMask(), cols - text.length()));
				sw.write(System.lineSeparator());	

				text = "Gateway:";
				sw.write(text);											
				sw.write(StringHelper.padLeft(getTerminalGateway().isEmpty() ? "N/A" : getTerminalGateway(), cols - text.length()));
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
				sw.write(StringHelper.padLeft(getSwVersion().isEmpty() ? "N/A" : "V" + getSwVersion(), cols - text.length()));
				sw.write(System.lineSeparator());					
				
				text = "SW (PKG):";
				sw.write(text);											
				sw.write(StringHelper.padLeft(getPackageVersion().isEmpty() ? "N/A" : "V" + getPackageVersion(), cols - text.length()));
		    }
		}
	    else
	    {
			// STAN and service code share one row: "<receipt no> <stan>" on the left and
			// "SVC<code>" right-aligned. Either part is empty when its value is missing, and the
			// row is skipped only when both are.
			if (!StringHelper.isNullOrEmpty(getStan()) || !StringHelper.isNullOrEmpty(getServiceCode()))
			{
				text = I18n.getReceiptNo();
				String revNrText = !StringHelper.isNullOrEmpty(getStan()) ? (text + " " +getStan()) : "";
				String svcText = !StringHelper.isNullOrEmpty(getServiceCode()) ? ("SVC" +getServiceCode()) : "";
				sw.write(revNrText);
				sw.write(StringHelper.padLeft(svcText, cols - revNrText.length()));
				sw.write(System.lineSeparator());
			}
			
	    	if (!StringHelper.isNullOrEmpty(getAuthCode()))
	    	{
	    		// Authorization code, reference and action code each use "label: " followed by the
	    		// value right-aligned in the remaining width.
	    		text = I18n.getAuthorizationCode() + ": ";
	    		sw.write(text + StringHelper.padLeft(getAuthCode(), cols - text.length()));
	    		sw.write(System.lineSeparator());
	    	}

			if (!StringHelper.isNullOrEmpty(getReference()))
			{
				text = I18n.getReference() + ": ";
				sw.write(text + StringHelper.padLeft(getReference(), cols - text.length()));
				sw.write(System.lineSeparator());	
			}
			
			if (!getActionCode().isEmpty())
			{
				text = "Crypto: ";
				sw.write(text + StringHelper.padLeft("" + getActionCode(), cols - text.length()));
				sw.write(System.lineSeparator());	
			}
			
			if (!StringHelper.isNullOrEmpty(getBrand()) || !StringHelper.isNullOrEmpty(getApplicationIdentifier()))
			{
				String brand = !StringHelper.isNullOrEmpty(getBrand()) ? getBrand() : "";
				String appID = !StringHelper.isNullOrEmpty(getApplicationIdentifier()) ? getApplicationIdentifier() : "";
				sw.write(brand.toUpperCase());
				// A brand and app ID too long for one line are separated by a line break, but the
				// app ID keeps the padding width computed from the brand length and is not
				// uppercased.
				if (brand.length() + appID.length() >= cols)
				{
				    sw.write(System.lineSeparator());	    	    					
				}
				sw.write(StringHelper.padLeft(appID, cols - brand.length()));
				sw.write(System.lineSeparator());	
			}
			
			// Card number and right-aligned expiry, as in the classic layout.
			if (!StringHelper.isNullOrEmpty(getCardNumber()))
			{
				sw.write(getCardNumber());
				String exp = !StringHelper.isNullOrEmpty(getExpiry()) ? getExpiry() : "";
				sw.write(StringHelper.padLeft(exp, cols - getCardNumber().length()));					
			    sw.write(System.lineSeparator());	
			}

			// Always written, even when both the CVM and contactless texts are empty.
			String cvm = !StringHelper.isNullOrEmpty(getCVM()) ? getCVM() : "";
			String ctls = isContactless() ? I18n.getContactless() : "";
			sw.write(cvm);
			sw.write(StringHelper.padLeft(ctls, cols - cvm.length()));
		    sw.write(System.lineSeparator());	    
			    
			// The transaction ID row is added only when an ID exists.
			if (!StringHelper.isNullOrEmpty(getTransactionId()))
			{
			    sw.write("ID: " + StringHelper.padLeft(getTransactionId(), cols-4));
			    sw.write(System.lineSeparator());		    	    
			}
		     
			// move responseCode (RC XX) separately...
		    text = I18n.getType(getTransactionType());
		    // The response code sits next to the type, split onto two centered lines by the same
		    // less-than-cols rule as the batch rows.
		    String responseCode = "RC " + getResponseCode();
		    
		    // split into two lines if type and response code don't fit into one line
		    if (text.length() + responseCode.length() >= cols)
		    {
		    	sw.write(StringHelper.centerString(text, cols));
		    	sw.write(System.lineSeparator());			    	
		    	sw.write(StringHelper.centerString(responseCode, cols));	
		    }
		    else
		    {
				sw.write(text);
			    sw.write(StringHelper.padLeft(responseCode, cols - text.length()));
		    }
		    sw.write(System.lineSeparator());	
		    
		    if (isOk) 
		    {
			    sw.write(StringHelper.centerString(I18n.getTxOK(), cols));
		    }
		    else
		    {
		    	sw.write(System.lineSeparator());			    	
			    sw.write(StringHelper.centerString(I18n.getTXError(), cols));	
			    sw.write(System.lineSeparator());			    	
		    }
		    
		    sw.write(System.lineSeparator());	    	    		    
		    
		    // responseText - make it fit for linewidth as it may happen it's too long...
		    if (!isOk && getResponseText().length() > 2) 
		    {
		    	// The wrapped response text is followed by two blank lines before the amounts.
		    	text = getResponseText().toUpperCase().replaceAll("(.{" + cols + "})", "$1"+System.lineSeparator());
			    sw.write(StringHelper.centerString(text, cols));				    
		    	sw.write(System.lineSeparator());	    	    	
		    	sw.write(System.lineSeparator());	    	    	
		    }
		    
		    DecimalFormat df = new DecimalFormat("0.00");
	        // Same tip handling as the classic layout: amount 23.50 with tip 3.50 prints 20.00,
	        // 3.50 and the sum 23.50, each value padded to 9 after "EUR".
	        double amount = getTipAmount() > 0 ?  getAmount() - getTipAmount() : getAmount();
	        text = I18n.getAmount();
	        sw.write(text);
	        String amtStr = "EUR" + StringHelper.padLeft(df.format(amount), 9);
	        sw.append(StringHelper.padLeft(amtStr, cols - text.length()));	    	    
	        sw.append(System.lineSeparator());	
	        
	        if (getTipAmount() > 0)
	        {
	        	// tip
	            text = I18n.getTip();
	            sw.write(text);
	            
	            String tipStr = "EUR" + StringHelper.padLeft(df.format(getTipAmount()), 9);
	            sw.append(StringHelper.padLeft(tipStr, cols - text.length()));	    	    
	            sw.append(System.lineSeparator());	
	           	
	            sw.write(StringHelper.padLeft("------------", cols));
	            sw.append(System.lineSeparator());
	            
	            // sum
	            String sumStr = "EUR" + StringHelper.padLeft(df.format(getAmount()), 9);
		        sw.append(StringHelper.padLeft(sumStr, cols));	    	    
	            sw.append(System.lineSeparator());	
	        }

	        // The double rule ends the card body directly, with no blank line after it, unlike the
	        // classic layout.
	        sw.write(StringHelper.padLeft("============", cols));
	    }
	    
	    // Applies to every unattended type on success, including batch and diagnosis receipts.
	    if (isSignature() && isOk()) 
	    {
	    	text = I18n.getSignature();
	    	sw.write(System.lineSeparator());
	    	sw.write(System.lineSeparator());
	    	sw.write(System.lineSeparator());
	    	
	    	sw.write(StringHelper.centerString("___________________________", cols));
	    	sw.write(System.lineSeparator());
	    	sw.write(StringHelper.centerString(text, cols));	
	    }
	    
	    sw.append(System.lineSeparator());	 
	    
	    text = "www.evronix.at";
	    String version = ECRBase.getImplementationVersion();
	    if (version == null)
	    {
	    	version = "-DEBUG";	
	    }
	    version = "ECR V" + version;

	    // The web address and version share one line unless together they exceed cols; "ECR
	    // V-DEBUG" (11) plus the 14-character address makes 25 and fits at 27.
	    if (text.length() + version.length() > cols)
	    {
	    	sw.write(StringHelper.centerString(text, cols));
	    	sw.write(System.lineSeparator());	    	    	
	    	sw.write(StringHelper.centerString(version, cols));	    	    			    		
	    }
	    else
	    {
	    	sw.write(text);
	    	sw.write(StringHelper.padLeft(version, cols - text.length()));
	    }
	    
	    sw.write(System.lineSeparator());	    
	    sw.write(System.lineSeparator());
	    
	    // The receipt ends with two line separators.
	    return sw.toString();
	}
}
