/*
 * Turns one XML request string into one XML reply string: processInput parses it, restarts the
 * alive timer and picks a handler by the root element's name. The five payment roots go through
 * processPayment, which sends the call to an ECR client and writes the terminal's answer, card
 * data and receipts into the reply. TopUp and Cancel get a fixed error reply. The constructor must
 * run first, since it loads evronix.gateway.properties, sets the alive period and data source, and
 * starts the timer whose AliveTask closes the client socket when lastAlive falls too far behind.
 */
package at.evronix.pos.ecr.protel;

import at.evronix.pos.ecr.ECRBase;
import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.ReceiptHeader;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;
import at.evronix.pos.ecr.data.InterfaceTerminal;
import at.evronix.pos.ecr.data.TerminalProperties;
import at.evronix.pos.ecr.tecs.TecsClient;
import at.evronix.pos.gateway.GatewayProtocolBase;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Scanner;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PMS extends GatewayProtocolBase {

	ILogger log;
	DocumentBuilderFactory factory;
	ECRBase ecr;
	InterfaceTerminal dataInterface;
	/**
	 * Written by setAliveTimer and read by AliveTask on the Timer's own thread.
	 */
	Date lastAlive;
	Properties configFile;

	/**
	 * Returned as is by getDelimiter, so every caller sees this same one-byte array.
	 */
	byte[] packageDelimiter = new byte[] { 0x00 };
	/**
	 * Alive period in milliseconds; the constructor replaces this default with
	 * evronix.gateway.pms.alive when the file loads.
	 */
	int alive = 60000;
	/**
	 * Holds the one pending AliveTask; setAliveTimer cancels it before making a new one.
	 */
	Timer aliveTimer;

	public PMS() {
		this.log = LogManager.getLogger();
		factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setIgnoringElementContentWhitespace(true);
		// Incoming messages come from the network; do not resolve external entities
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			log.error("ParserConfigurationException: "+e.getMessage());
		}
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		// Read configuration file
		try {
			// Created before the file is opened, so a missing file leaves an empty Properties,
			// alive at 60000 and dataInterface null; a payment with a TerminalID then fails its
			// password lookup and gets an Invalid Configuration reply.
			configFile = new Properties();
			FileInputStream propertiesStream;
			propertiesStream = new FileInputStream(new File("evronix.gateway.properties"));
			configFile.load(propertiesStream);
			this.alive = Integer.valueOf(configFile.getProperty("evronix.gateway.pms.alive"));
			String dataClass = configFile.getProperty("evronix.gateway.data.class");
			if (dataClass == null){
				dataInterface = new TerminalProperties("evronix.gateway.properties");
			} else {
				// The named class needs a public constructor taking a String; it receives the
				// properties file name, just as the default TerminalProperties does.
				Constructor<?> c = Class.forName(dataClass).getConstructor(String.class);
				dataInterface = (InterfaceTerminal) c.newInstance("evronix.gateway.properties");			
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			log.error("Invalid configuration file.", e);
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (ClassNotFoundException e) {
			log.error("Invalid Class file.", e);
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		}
		// Runs even when configuration failed, so the alive timeout is active from construction
		// on.
		setAliveTimer();
	}

	@Override
	public byte[] getDelimiter() {
		return packageDelimiter;
	}

	private void setAliveTimer(){
		// Resetting lastAlive first gives the new task a full period: it fires after alive
		// milliseconds and compares against this instant.
		lastAlive = new Date();

		log.debug("Starting Alive Timer "+alive/1000+"sec");
		if (aliveTimer != null){
			// Cancelling drops the old pending task, so only the newest timer can close the
			// socket.
			aliveTimer.cancel();
		}
		aliveTimer = new Timer();
		// One-shot schedule: the task runs once and is replaced on the next message rather than
		// repeating.
		aliveTimer.schedule(new AliveTask(this,alive),alive);
	}

	/**
	 * Each line of evronix.brands.properties is "regex;cardType"; lines are tried in file order and
	 * the regex may match anywhere in the brand.
	 */
	public String getPMSCardType(String brand) {
		try {
			Scanner scanner = new Scanner(new FileReader("evronix.brands.properties"));
			while (scanner.hasNextLine()) {
				String[] columns = scanner.nextLine().split(";");
				Pattern p = Pattern.compile(columns[0]);  // the pattern to search for
				Matcher m = p.matcher(brand);   // get a matcher object
				// Example: a line VISA;VI maps the brand VISA DEBIT to VI, because find accepts a
				// partial match.
				if (m.find()) {
					return columns[1]; // First match wins.
				}
			}
		} catch (FileNotFoundException e) {
			this.log.warn(e);
			// Both a missing file and no matching line give an empty card type, which the reply
			// writes as is.
			return "";
		}
		this.log.warn("Can't find ZVT mapping for brand {"+brand+"} in evronix.brands.properties");
		return "";
	}
	

	private String processAuthorisation(Document document) {
		return  processPayment(document);
	}	
	private String processTopUp(Document document) {
		// Echoes the request's root name and ids with fault code 1; getAttribute yields an empty
		// string for an absent attribute.
		return generateError(document.getDocumentElement().getNodeName(), "1", "Not Supported", document.getDocumentElement().getAttribute("TerminalID"), document.getDocumentElement().getAttribute("Sequence"), document.getDocumentElement().getAttribute("ChainSequence"));
	}
	private String processCancel(Document document) {
		return generateError(document.getDocumentElement().getNodeName(), "1", "Not Supported", document.getDocumentElement().getAttribute("TerminalID"), document.getDocumentElement().getAttribute("Sequence"), document.getDocumentElement().getAttribute("ChainSequence"));
	}
	/**
	 * Runs the payment named by the root element on a client chosen from TerminalID, then writes a
	 * success element or an Error element into sw. Any parse, terminal or writer exception
	 * replaces the whole answer with a generateError reply.
	 */
	private String processPayment(Document document){
		String terminalID = document.getDocumentElement().getAttribute("TerminalID");
		// DOM returns an empty string for a missing attribute, so an absent TerminalID also takes
		// the client from ECRBase.getTecsClient.
		if (terminalID.equals("")){
			// Use default ECR
			ecr = ECRBase.getTecsClient();
		} else {
			String password = "";
			try {
				password = dataInterface.getPassword(terminalID);
				log.debug("Using configured password for terminal "+terminalID);
			} catch (Exception e) {
				return generateError(document.getDocumentElement().getNodeName(), "1", "Invalid Configuration", terminalID ,document.getDocumentElement().getAttribute("Sequence"), document.getDocumentElement().getAttribute("ChainSequence"));
			}
			// ecr is a field, so the client chosen here stays set until the next payment replaces
			// it.
			ecr = new TecsClient(terminalID, password);
		}
		StringWriter sw = new StringWriter();
		String amount = document.getDocumentElement().getAttribute("Amount");
		String sequence = document.getDocumentElement().getAttribute("Sequence");
		String chainSequence = document.getDocumentElement().getAttribute("ChainSequence");
		// ChainSequence doubles as the transaction id passed to every ECR call, while Sequence
		// goes only to purchase, preauth and refund.
		String txId = chainSequence;
		try {
			String nodeName = document.getDocumentElement().getNodeName();
			Response res = null;
			if (nodeName.equals("Debit")) {
				// An empty or non-numeric Amount throws NumberFormatException here, and the outer
				// catch turns that into an error reply.
				res = ecr.purchase(txId, ecr.getCurrency(), Double.parseDouble(amount), sequence, 1);
			}
			if (nodeName.equals("Authorisation")) {
				res = ecr.preauth(txId, ecr.getCurrency(), Double.parseDouble(amount), sequence,1);
			}
			if (nodeName.equals("Completion")) {
				res = ecr.capture(Double.parseDouble(amount), txId);
			}
			if (nodeName.equals("Void")) {
				res = ecr.cancel(Double.parseDouble(amount), txId);
			}
			if (nodeName.equals("Credit")) {
				res = ecr.refund(txId, ecr.getCurrency(), Double.parseDouble(amount), sequence);
			}
			String[] merchantHeaders = null;
			try{
				// A lookup failure leaves merchantHeaders null and is only logged; the receipts
				// are still generated with that value.
				merchantHeaders = dataInterface.getHeaders(terminalID);
				for (int i = 0; i < merchantHeaders.length; i++){
					log.debug("Header: "+merchantHeaders[i]);
				}
			} catch (Exception e){
				this.log.warn("Can't retrieve merchant headers: "+e);
			}
			XMLOutputFactory xmlOutFact = XMLOutputFactory.newInstance();
			XMLStreamWriter writer = xmlOutFact.createXMLStreamWriter(sw);
			if (res.isOk()){
				writer.writeStartElement(document.getDocumentElement().getNodeName());
				writer.writeAttribute("Sequence", sequence);
				writer.writeAttribute("TerminalID", res.getTerminal());
				writer.writeAttribute("ChainSequence",chainSequence);
				writer.writeAttribute("CardEncrypted","NoCardData");
				writer.writeAttribute("CardMasked",res.getCardNumber());
				try {
					// Reads characters 0-1 as month and 3-4 as year, then moves to the last day of
					// that month. Expiry 12/25 gives 2025-12-01; plus one month is 2026-01-01;
					// minus one day is written as 20251231.
					String dexp = String.format("20%1$2s-%2$2s-01", res.getExpiry().substring(3,5),res.getExpiry().substring(0,2)); 
					java.sql.Date expDate = java.sql.Date.valueOf(dexp);
					Calendar c = Calendar.getInstance();
					c.setTime(expDate);
					c.add(Calendar.MONTH, 1);
					c.add(Calendar.DAY_OF_MONTH, -1);
					Format formatter = new SimpleDateFormat("yyyyMMdd");
					writer.writeAttribute("Expiry",formatter.format(c.getTime()));
					} catch (Exception e) {
						// A short, null or unparsable expiry leaves the attribute empty instead of
						// failing the payment.
						writer.writeAttribute("Expiry","");
				}
				// Maps the terminal's brand text through evronix.brands.properties; when nothing
				// matches, CardType is written empty.
				writer.writeAttribute("CardType",getPMSCardType(res.getBrand()));
				TransactionType type = null;
				if (nodeName.equals("Debit")) type = TransactionType.PURCHASE;
				if (nodeName.equals("Void")) type = TransactionType.CANCEL;
				if (nodeName.equals("Credit")) type = TransactionType.REFUND;
				if (nodeName.equals("Authorisation")) type = TransactionType.PREAUTH;
				if (nodeName.equals("Completion")) type = TransactionType.CAPTURE;
				
				// Write merchant and guest receipt
				if (nodeName.equals("Debit") || nodeName.equals("Void") || nodeName.equals("Credit") || nodeName.equals("Authorisation") || nodeName.equals("Completion")){
					String receipt = "";
					log.debug("Generate receipt for merchant");
					writer.writeStartElement("HotelReceipt");
					receipt = res.GenerateReceipt(ReceiptHeader.SALES, merchantHeaders);
					// The writer escapes the ampersand, giving "&amp;#13;"; the replacement after
					// the writer closes restores it to a carriage-return character reference.
					writer.writeCharacters(receipt.replace("\n", "&#13;"));
					writer.writeEndElement();
					log.debug("Generate receipt for guest");
					writer.writeStartElement("GuestReceipt");
					receipt = res.GenerateReceipt(ReceiptHeader.SALES, merchantHeaders);
					writer.writeCharacters(receipt.replace("\n", "&#13;"));
					writer.writeEndElement();
				}
				// Closes the root element opened with the request's name, so a success reply
				// reuses the request's root tag.
				writer.writeEndElement();
				log.info("["+nodeName+"] successful completed.");
			} else {
				writer.writeStartElement("Error");
				// The requested terminal ID, as generateError writes it
				writer.writeAttribute("TerminalID",terminalID);
				writer.writeAttribute("ChainSequence", chainSequence);
				writer.writeAttribute("Sequence", sequence);
				// Fault code and text come from the terminal response, whereas generateError
				// always uses code 1.
				writer.writeAttribute("FaultCode", res.getResponseCode());
				writer.writeAttribute("FaultText", res.getResponseText());
				writer.writeEndElement();
				log.info("["+nodeName+"] not successful. Sending error ["+res.getResponseCode()+"] "+res.getResponseText());
			}
			writer.flush();
			writer.close();
		} catch (NumberFormatException | ECRException | ECRCommunicationException | XMLStreamException e) {
			// A partial answer is dropped; the PMS gets an error reply instead
			e.printStackTrace();
			// e.getMessage may be null; escapeAttribute turns that into an empty FaultText.
			return generateError(document.getDocumentElement().getNodeName(), "1", e.getMessage(), terminalID, sequence, chainSequence);
		}
		String res = sw.toString();
		res = res.replace("&amp;#13;","&#13;");
		return res;
	}

	private String processVoid(Document document) {
		return  processPayment(document);
	}
	private String processCredit(Document document) {
		return  processPayment(document);
	}
	private String processDebit(Document document) {
		return  processPayment(document);
	}
	private String processCompletion(Document document) {
		return  processPayment(document);
	}

	/**
	 * Builds the error reply by string formatting rather than with the stream writer. Only the
	 * attribute values are escaped, and the tag is used as given. Example: a FaultText of a "b"
	 * becomes a &quot;b&quot;.
	 */
	private String generateError(String Tag, String FaultCode, String FaultText, String Terminal, String Sequence, String ChainSequence){
		return String.format("<%1$s FaultCode=\"%2$s\" FaultText=\"%3$s\" TerminalID=\"%4$s\" Sequence=\"%5$s\" ChainSequence=\"%6$s\" />", Tag, escapeAttribute(FaultCode), escapeAttribute(FaultText), escapeAttribute(Terminal), escapeAttribute(Sequence), escapeAttribute(ChainSequence));
	}
	private static String escapeAttribute(String value) {
		if (value == null) {
			return "";
		}
		// The ampersand is replaced first, so the entities added by the later replacements are not
		// escaped again; <&> becomes &lt;&amp;&gt;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	private String processAlive(Document document) {
		// Restarts the alive period and answers with an empty Alive element.
		setAliveTimer();
		return "<Alive />";
	}
	private String processGreeting(Document document) throws ParserConfigurationException, XMLStreamException {
		// Read from the jar manifest's Implementation-Version; it is null when the package
		// declares none, and then an empty string is sent.
		String version = this.getClass().getPackage().getImplementationVersion();
		if (version == null){
			version = "";
		}
		StringWriter sw = new StringWriter();
		XMLOutputFactory xmlOutFact = XMLOutputFactory.newInstance();
		XMLStreamWriter writer = xmlOutFact.createXMLStreamWriter(sw);
		writer.writeStartElement(document.getDocumentElement().getNodeName());
		writer.writeAttribute("Name","HPG ECR-API");
		writer.writeAttribute("VersionPrimary",version);
		writer.writeAttribute("VersionSecondary",version);
		// Reads the timeout straight from the properties loaded in the constructor.
		writer.writeAttribute("Timeout",configFile.getProperty("evronix.gateway.timeout"));
		writer.writeEndElement();
		writer.flush();
		writer.close();    
		return sw.toString();
	}

	/**
	 * Returns an empty string when the message fails to parse or its root name matches no handler.
	 * Checked parse and writer exceptions are logged, not passed on.
	 */
	@Override
	public String processInput(String inputString){
		log.debug("[REQ >>] "+inputString);
		String res = "";
		try {
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(inputString));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);
			log.info("Processing PMS Message ["+doc.getDocumentElement().getNodeName()+"]");
			// Any well-formed message, including one with an unknown root, counts as a sign of
			// life and restarts the alive timer.
			setAliveTimer();
			// Root names are compared case-sensitively, and at most one branch can match since
			// each tests a different name.
			if (doc.getDocumentElement().getNodeName().equals("Greeting")){
				res = processGreeting(doc);
			}
			if (doc.getDocumentElement().getNodeName().equals("Alive")){
				res = processAlive(doc);
			}
			if (doc.getDocumentElement().getNodeName().equals("Debit")){
				res = processDebit(doc);
			}
			if (doc.getDocumentElement().getNodeName().equals("Completion")){
				res = processCompletion(doc);
			}
			if (doc.getDocumentElement().getNodeName().equals("Authorisation")){
				res = processAuthorisation(doc);
			}
			if (doc.getDocumentElement().getNodeName().equals("TopUp")){
				res = processTopUp(doc);
			}
			if (doc.getDocumentElement().getNodeName().equals("Void")){
				res = processVoid(doc);
			}
			if (doc.getDocumentElement().getNodeName().equals("Credit")){
				res = processCredit(doc);
			}
			if (doc.getDocumentElement().getNodeName().equals("Cancel")){
				res = processCancel(doc);
			}
		} catch (ParserConfigurationException e) {
			log.error("ParserConfigurationException: "+e.getMessage());
		} catch (SAXException e) {
			log.error("SAXException: "+e.getMessage());
		} catch (IOException e) {
			log.error("IOException: "+e.getMessage());
		} catch (XMLStreamException e) {
			log.error("XMLStreamException: "+e.getMessage());			
		}
		log.debug("[RES <<] "+res);
		return res;
	}
}
