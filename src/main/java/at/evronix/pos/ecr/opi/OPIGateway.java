/*
 * Receives OPI XML requests from a point-of-sale client, parses them and dispatches by root
 * element: a ServiceRequest gets a fixed ServiceResponse, and a CardServiceRequest is routed by
 * its RequestType to a purchase, preauthorisation, refund or reversal on a TecsClient built for
 * the request's POPID. Successful purchase, refund and reversal results become a receipt
 * DeviceRequest, which is saved under data\opi and sent over a new socket to the client's address
 * on the configured device port. Each request and response is written to files keyed by RequestID,
 * and the last non-empty response is kept in last.txt so RepeatLastMessage can replay it. Settings
 * come from evronix.gateway.properties, which the constructor loads before any request is handled.
 */
package at.evronix.pos.ecr.opi;

import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;
import at.evronix.pos.ecr.tecs.TecsClient;
import at.evronix.pos.gateway.GatewayProtocolBase;
import at.evronix.pos.gateway.ProtocolType;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class OPIGateway extends GatewayProtocolBase {

	ILogger log = LogManager.getLogger();

	/**
	 * Shared parser factory, configured once in the constructor; processInput creates a new
	 * DocumentBuilder from it for each request.
	 */
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	/**
	 * Supplies the XSD location, the device port and the per-terminal settings keyed
	 * evronix.terminal.<POPID>. If the file is missing, this stays an empty Properties, so every
	 * lookup returns null and Integer.parseInt of the device port throws NumberFormatException.
	 */
	Properties configFile = null;

	public OPIGateway() {
		factory.setValidating(false);
		factory.setIgnoringElementContentWhitespace(true);

		// Keep external entities out of parsed requests
		try {
			// setFeature throws if the parser does not support a feature, and the first failure
			// skips the remaining feature lines; setExpandEntityReferences below still runs
			// because it sits outside this try.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			log.error(e.getMessage());
		}
		factory.setExpandEntityReferences(false);
		
		try {
			configFile = new Properties();
			FileInputStream fr = new FileInputStream(new File("evronix.gateway.properties"));
			configFile.load(fr);
			// Runs only after the properties loaded, because it follows load inside the same try.
			setProtocolType(ProtocolType.LENGTH);

			// Make sure receipt-directorie exist
			File logdir = new File("data\\opi\\receipts");
			// printReceipt writes per-reference receipts into this directory, so it must exist
			// first; mkdirs also creates the parent directories.
			if(!logdir.exists()) {
				logdir.mkdirs();
				log.debug("Created log directory, because it didn't exist.");
			}
			
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e) {	
		}
	} 

	/**
	 * Echoes the request's RequestType in a ServiceResponse. Only Login also gets RequestID 999999
	 * and OverallResult Success; any other type gets neither attribute. On XMLStreamException,
	 * whatever was already written is returned, possibly an empty string.
	 */
	private String processServiceRequest(Document doc) {
		StringWriter sw = new StringWriter();
		try {
			XMLOutputFactory xmlOutFact = XMLOutputFactory.newInstance();
			XMLStreamWriter writer = xmlOutFact.createXMLStreamWriter(sw);
			writer.writeStartElement("ServiceResponse");

			writer.writeDefaultNamespace("http://www.nrf-arts.org/IXRetail/namespace");
			writer.writeNamespace("IFSF","http://www.ifsf.org/");
			writer.writeNamespace("xs","http://www.w3.org/2001/XMLSchema");
			writer.writeNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance");
			writer.writeAttribute("xsi:noNamespaceSchemaLocation", configFile.getProperty("evronix.gateway.opi.xsd"));
			// DOM getAttribute returns an empty string for a missing attribute, so an absent
			// RequestType yields RequestType="" and no Login branch.
			writer.writeAttribute("RequestType", doc.getDocumentElement().getAttribute("RequestType"));

			if (doc.getDocumentElement().getAttribute("RequestType").equals("Login")) {
				writer.writeAttribute("RequestID", "999999");
				writer.writeAttribute("OverallResult", "Success");
			}


			writer.writeEndElement();
			writer.writeEndDocument();

			writer.flush();
			writer.close();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
		
		return sw.toString();
	}

	/**
	 * Builds an Output DeviceRequest aimed at CashierDisplay and hands it to a SendDeviceRequest
	 * thread along with the client's remote address and the device port; start() returns at once,
	 * so the caller does not wait for the send.
	 */
	private void sendDisplayMessage(String message) {
		int port = Integer.parseInt(configFile.getProperty("evronix.gateway.opi.device.port"));
		try {
			StringWriter sw = new StringWriter();
			XMLOutputFactory xmlOutFact = XMLOutputFactory.newInstance();
			XMLStreamWriter writer = xmlOutFact.createXMLStreamWriter(sw);
			writer.writeStartElement("DeviceRequest");

			writer.writeDefaultNamespace("http://www.nrf-arts.org/IXRetail/namespace");
			writer.writeNamespace("IFSF","http://www.ifsf.org/");	
			writer.writeNamespace("xs","http://www.w3.org/2001/XMLSchema");
			writer.writeNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance");
			writer.writeAttribute("xsi:noNamespaceSchemaLocation", configFile.getProperty("evronix.gateway.opi.xsd"));
			writer.writeAttribute("RequestType", "Output");
			writer.writeAttribute("WorkstationID", "OPI_AT");
			writer.writeAttribute("RequestID", "???");

			writer.writeStartElement("Output");
			writer.writeAttribute("OutDeviceTarget", "CashierDisplay");
			writer.writeEndElement();
			writer.writeEndElement();

			new SendDeviceRequest(getClientSocket().getRemoteSocketAddress().toString(), port, sw.toString()).start();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Treats the receipt as a purchase and delegates to the typed overload.
	 */
	private boolean printReceipt(Response r) throws Exception{ 
		return printReceipt(TransactionType.PURCHASE, r);
	}

	/**
	 * Writes one TextLine per line of the generated receipt, followed by a PaperCut TextLine. The
	 * document is saved to last_receipt.txt, which TicketReprint reads, and to
	 * receipts\<reference>.txt, then sent synchronously. Any failure is logged and rethrown, and
	 * the callers catch it so a printer problem does not change the transaction result.
	 */
	private boolean printReceipt(TransactionType paymentType, Response r) throws Exception {
		try {
			log.debug(String.format("Generate %1s receipt request.", (r.isOk() ? "positive": "negative")));

			StringWriter sw = new StringWriter();
			XMLOutputFactory xmlOutFact = XMLOutputFactory.newInstance();
			XMLStreamWriter writer = xmlOutFact.createXMLStreamWriter(sw);
			writer.writeStartElement("DeviceRequest");

			writer.writeDefaultNamespace("http://www.nrf-arts.org/IXRetail/namespace");
			writer.writeNamespace("IFSF","http://www.ifsf.org/");	
			writer.writeNamespace("xs","http://www.w3.org/2001/XMLSchema");
			writer.writeNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance");
			writer.writeAttribute("xsi:noNamespaceSchemaLocation", configFile.getProperty("evronix.gateway.opi.xsd"));
			writer.writeAttribute("RequestType", "Output");
			writer.writeAttribute("WorkstationID", "OPI_AT");
			// RequestID here is the terminal's transaction id, not the POS request id.
			writer.writeAttribute("RequestID", Long.valueOf(r.getTransactionId()).toString());

			writer.writeStartElement("Output");
			writer.writeAttribute("OutDeviceTarget", "PrinterReceipt");
			
			String receipt = r.GenerateReceipt();
			// Example: receipt "A\nB\n" gives TextLines A and B; split drops trailing empty
			// strings, so no empty line is written at the end.
			for (String line : receipt.split("\n")) {
				writer.writeStartElement("TextLine");
				writer.writeCharacters(line); 
				writer.writeEndElement();
			}

			writer.writeStartElement("TextLine");
			writer.writeAttribute("PaperCut", "1");
			writer.writeEndElement();

			writer.writeEndElement();
			writer.writeEndElement();


			// Saving happens before the send, so TicketReprint can still resend the receipt when
			// the device was unreachable.
			FileUtils.writeStringToFile(new File("data\\opi\\last_receipt.txt"), sw.toString());
			FileUtils.writeStringToFile(new File(String.format("data\\opi\\receipts\\%s.txt", r.getReference())), sw.toString());

			return sendDeviceRequest(sw.toString());

		} catch (Exception e) {
			log.error("Error sending receipt to printer.", e.fillInStackTrace());
			throw e;
		}
	}


	/**
	 * Opens a new socket for each call to the POS client's IP on the device port. It writes the
	 * document as one line and blocks until one reply line arrives or the stream ends (readLine
	 * then gives null). That reply is only logged. Connection failures surface as exceptions;
	 * otherwise the result is true.
	 */
	private boolean sendDeviceRequest(String s) throws Exception{
		
		int port = Integer.parseInt(configFile.getProperty("evronix.gateway.opi.device.port"));
		String ip = "127.0.0.1";

		try {
			// Any exception here, including one from a missing client socket, falls back to the
			// loopback address.
			ip = getClientSocket().getInetAddress().getHostAddress();
		} catch (Exception e) {
			log.warn("Can't find remote address. Using local 127.0.0.1.");
		}

		log.debug(String.format("Sending DeviceRequest to %1s:%2d.", ip, port));
		log.debug(String.format("[SND >>] %1s", s));
		
		// Write to print-device
		Socket sendSocket = null;
	    PrintWriter out = null;
	    BufferedReader in = null;
	 
        try {
            sendSocket = new Socket(ip, port);
            // Autoflush makes println push the data out immediately; without it, readLine would
            // wait on a request the device never received.
            out = new PrintWriter(sendSocket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(
            		sendSocket.getInputStream()));
            out.println(s);
            log.debug(String.format("[RCV <<] %1s", in.readLine()));

            sendSocket.close();
            
        } catch (UnknownHostException e) {
            throw e;
        } catch (IOException e) {
        	throw e;
        }
        
        log.info(String.format("DeviceRequest sent successful.", ip, port));

		return true;
	}


	/**
	 * Starts a CardServiceResponse that echoes RequestType, WorkstationID and RequestID, then
	 * dispatches. TicketReprint replies Success after resending last_receipt.txt, and
	 * RepeatLastMessage returns last.txt verbatim. Any exception, including the
	 * IllegalStateException wrappers from the transaction methods, gives OverallResult Failure.
	 * Otherwise a terminal result gives Success with Terminal and Tender details, or
	 * PartialFailure with only Terminal.
	 */
	private String processCardServiceRequest(Document doc) {
		Response tcResponse = null;
		String res = "";
		
		StringWriter sw = new StringWriter();
		XMLOutputFactory xmlOutFact = XMLOutputFactory.newInstance();
		XMLStreamWriter writer = null;
		try {
			writer = xmlOutFact.createXMLStreamWriter(sw);
		} catch (XMLStreamException e1) {
			log.error("XML Error", e1.fillInStackTrace());
		}

		String w = "";
		try {
			writer.writeStartElement("CardServiceResponse");

			writer.writeDefaultNamespace("http://www.nrf-arts.org/IXRetail/namespace");
			writer.writeNamespace("IFSF","http://www.ifsf.org/");	
			writer.writeNamespace("xs","http://www.w3.org/2001/XMLSchema");
			writer.writeNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance");
			writer.writeAttribute("xsi:noNamespaceSchemaLocation", configFile.getProperty("evronix.gateway.opi.xsd"));

			// Indicate which type is processed
			writer.writeAttribute("RequestType", doc.getDocumentElement().getAttribute("RequestType"));
			writer.writeAttribute("WorkstationID", doc.getDocumentElement().getAttribute("WorkstationID"));
			writer.writeAttribute("RequestID", doc.getDocumentElement().getAttribute("RequestID"));

			log.debug("Processing Request "+ doc.getDocumentElement().getAttribute("RequestType") +"");
			log.debug("WorkstationID {" + doc.getDocumentElement().getAttribute("WorkstationID") + "}");
			log.debug("RequestID {" + doc.getDocumentElement().getAttribute("RequestID") + "}");
			
			// Call specific service depending on request-type
			if (doc.getDocumentElement().getAttribute("RequestType").equals("CardPayment")) {
				tcResponse = payment(doc);
			} else if (doc.getDocumentElement().getAttribute("RequestType").equals("CardPreAuthorisation")) {
				tcResponse = preauth(doc);
			} else if (doc.getDocumentElement().getAttribute("RequestType").equals("CardFinancialAdvice")) {
				

			} else if (doc.getDocumentElement().getAttribute("RequestType").equals("PaymentRefund")) {
				tcResponse = refund(doc);
			} else if (doc.getDocumentElement().getAttribute("RequestType").equals("PaymentReversal")) {
				tcResponse = cancel(doc);
				
            } else if (doc.getDocumentElement().getAttribute("RequestType").equals("TicketReprint")) {
            	
            	// Simply read last receipt and send it over print. 
            	w = FileUtils.readFileToString(new File("data\\opi\\last_receipt.txt"));
            	// A send error jumps to the catch below, so a reprint that cannot reach the
            	// printer is answered with Failure.
            	sendDeviceRequest(w);
				
				writer.writeAttribute("OverallResult", "Success");
				writer.writeEndElement();
				res =  sw.toString();
				return res;

				
            } else if (doc.getDocumentElement().getAttribute("RequestType").equals("RepeatLastMessage")) {

				// Send last responde again!
            	w = FileUtils.readFileToString(new File("data\\opi\\last.txt"));
				// processInput writes each non-empty reply to last.txt, so this holds the previous
				// response; the copy returned here is then saved again unchanged.
				res =  w;
				return res;
            }			
			// CardFinancialAdvice and unknown types get no terminal response: answered as failure
			if (tcResponse == null) throw new UnsupportedOperationException("RequestType not supported");

		} catch (Exception e) {
			log.error("Error processing CardServiceRequest ",e.fillInStackTrace());

			try {
				// An attribute can only be added while the root start tag is still open. Nothing
				// in the try writes child elements, so this still works after any failure there.
				writer.writeAttribute("OverallResult", "Failure");
				writer.writeEndElement();
				log.info("CardServiceRequest {" + doc.getDocumentElement().getAttribute("RequestType") + "} not successful.");

				res =  sw.toString();
				return res;						
			} catch (XMLStreamException e1) { /*Do nothing */ }
		}

		// Add result to response-document
		try {
			// tcResponse cannot be null here: the null case threw above, and the reprint and
			// repeat branches already returned.
			if (tcResponse.isOk()) {
				
				log.debug("Positive transaction. Preparing response message.");
				writer.writeAttribute("OverallResult", "Success");
				writer.writeStartElement("Terminal");
				writer.writeAttribute("TerminalID", tcResponse.getTerminal());
				writer.writeEndElement();

				writer.writeStartElement("Tender");
				
				writer.writeStartElement("TotalAmount");
				// Both amounts and the element text echo the terminal's amount;
				// String.valueOf(double) renders 10 as "10.0" and 12.5 as "12.5".
				writer.writeAttribute("PaymentAmount", String.valueOf(tcResponse.getAmount()));
				writer.writeAttribute("OriginalAmount", String.valueOf(tcResponse.getAmount()));
				writer.writeAttribute("Currency", tcResponse.getCurrency());
				writer.writeCharacters(String.valueOf(tcResponse.getAmount()));
				writer.writeEndElement();

				writer.writeStartElement("Authorisation");
				writer.writeAttribute("AcquirerID", "????");
				writer.writeAttribute("PANprint", tcResponse.getCardNumber());
				writer.writeAttribute("ExpiryDate", tcResponse.getExpiry());
				writer.writeAttribute("TimeStamp", tcResponse.getTransactionDate().toString());
				writer.writeAttribute("ReceiptNumber", tcResponse.getStan());
				writer.writeAttribute("CardCircuit", tcResponse.getBrand());
				writer.writeEndElement();
				
				writer.writeEndElement();
				
				log.info(String.format("Payment with TXID %1s successful completed.", tcResponse.getTransactionId()));
			} else {
				writer.writeAttribute("OverallResult", "PartialFailure");
				writer.writeStartElement("Terminal");
				writer.writeAttribute("TerminalID", tcResponse.getTerminal());
				writer.writeEndElement();
				
				log.info(String.format("Payment with TXID %1s failed.", tcResponse.getTransactionId()));
			}
			writer.writeEndElement();
			res =  sw.toString();
		} catch (XMLStreamException e) {}

		log.info("CardServiceRequest " + doc.getDocumentElement().getAttribute("RequestType") + " completed.");

		return res;
	}

	/**
	 * Reads RequestID, POPID, POSTimeStamp, the TotalAmount text and its Currency attribute, then
	 * asks the terminal for a preauthorisation, passing RequestID both as reference and as the
	 * fourth argument. Unlike payment, no receipt is printed. Any failure is wrapped in
	 * IllegalStateException, which the dispatcher answers with Failure.
	 */
	private Response preauth(Document doc) {
		try{
			XPathFactory xfactory = XPathFactory.newInstance(); 
			XPath xpath = xfactory.newXPath();

			// Extract all relevant information from request
			log.debug("Starting payment for workstation " + doc.getDocumentElement().getAttribute("WorkstationID"));
			
			// Extract PaymentRequest-ID
			String reference = doc.getDocumentElement().getAttribute("RequestID");
			log.debug("RequestID {" + reference + "}");
			
			// Extract POP-ID ID
			String tid = doc.getDocumentElement().getAttribute("POPID");
			log.debug("TID {" + tid + "}");

			// Extract Transaction-Date
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			XPathExpression expr = xpath.compile("//CardServiceRequest/POSdata/POSTimeStamp/text()");
			String txDate = expr.evaluate(doc);
			// parse reads from the start of the text and ignores trailing characters, such as a
			// zone offset; an empty or malformed timestamp throws ParseException. The parsed date
			// is only logged.
			Date date = formatter.parse(txDate);
			log.debug("Transaction Date {" + date + "}");
			
			// Extract Total-Amount
			expr = xpath.compile("//CardServiceRequest/TotalAmount/text()");
			String sAmount = expr.evaluate(doc);
			// A missing TotalAmount evaluates to an empty string, and parseDouble then throws
			// NumberFormatException.
			double amount = Double.parseDouble(sAmount);
			log.debug("Amount {" + sAmount + "}");

			// Extract Currency
			expr = xpath.compile("//CardServiceRequest/TotalAmount/@Currency");
			String currency =  expr.evaluate(doc);
			log.debug("Currency {" + currency + "}");

			// ------------
			// Send Message to connected terminal
			TecsClient t = new TecsClient(tid, configFile.getProperty("evronix.terminal." + tid));
			return t.preauth(String.valueOf(reference), currency, amount, (String.valueOf(reference)), 1);
		}catch(Exception e) {
			throw new IllegalStateException(e);
		}		
	}

	/**
	 * Extracts the same fields as preauth and runs a purchase. On success it prints a receipt, but
	 * a print failure is only logged, so the payment result is still returned and the receipt can
	 * be resent through TicketReprint.
	 */
	private Response payment(Document doc) {
		
		try {
			XPathFactory xfactory = XPathFactory.newInstance(); 
			XPath xpath = xfactory.newXPath();

			// Extract all relevant information from request
			log.debug("Starting payment for workstation " + doc.getDocumentElement().getAttribute("WorkstationID"));
			
			// Extract PaymentRequest-ID
			String reference = doc.getDocumentElement().getAttribute("RequestID");
			log.debug("RequestID {" + reference + "}");
			
			// Extract POP-ID ID
			String tid = doc.getDocumentElement().getAttribute("POPID");
			log.debug("TID {" + tid + "}");

			// Extract Transaction-Date
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			XPathExpression expr = xpath.compile("//CardServiceRequest/POSdata/POSTimeStamp/text()");
			String txDate = expr.evaluate(doc);
			Date date = formatter.parse(txDate);
			log.debug("Transaction Date {" + date + "}");
			
			// Extract Total-Amount
			expr = xpath.compile("//CardServiceRequest/TotalAmount/text()");
			String sAmount = expr.evaluate(doc);
			double amount = Double.parseDouble(sAmount);
			log.debug("Amount {" + sAmount + "}");

			// Extract Currency
			expr = xpath.compile("//CardServiceRequest/TotalAmount/@Currency");
			String currency =  expr.evaluate(doc);
			log.debug("Currency {" + currency + "}");

			log.debug("Sending processing message to merchant counter.");

			// ------------
			// Send Message to connected terminal
			TecsClient t = new TecsClient(tid, configFile.getProperty("evronix.terminal." + tid));
			Response tcResponse = t.purchase(reference, currency, amount, (String.valueOf(reference)), 1);
		
			
			// Try to print receipt
			try {
				if (tcResponse.isOk()) {
					log.debug("Try to print receipt as response is ok.");
					printReceipt(tcResponse);
					log.debug("Printout of receipt successful");
				}
			} catch(Exception e) {
				log.warn("Printing not possible, but receipt can be reprinted later.");
			}
			
			return tcResponse;

		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads no timestamp and refunds by currency, amount and RequestID; a successful refund prints
	 * a REFUND receipt, and print errors are only logged.
	 */
	private Response refund(Document doc) {
		
		try {
			log.debug("Starting refund for workstation " + doc.getDocumentElement().getAttribute("WorkstationID"));
			
			// Extract POP-ID ID
			String tid = doc.getDocumentElement().getAttribute("POPID");
			log.debug("TID {" + tid + "}");
			
			XPathFactory xfactory = XPathFactory.newInstance(); 
			XPath xpath = xfactory.newXPath();

			// Extract Total-Amount
			XPathExpression expr = xpath.compile("//CardServiceRequest/TotalAmount/text()");
			String sAmount = expr.evaluate(doc);
			double amount = Double.parseDouble(sAmount);
			log.debug("Amount {" + sAmount + "}");

			// Extract PaymentRequest-ID
			String reference = doc.getDocumentElement().getAttribute("RequestID");
			log.debug("RequestID {" + reference + "}");
			
			// Extract Currency
			expr = xpath.compile("//CardServiceRequest/TotalAmount/@Currency");
			String currency =  expr.evaluate(doc);
			log.debug("Currency {" + currency + "}");

			// ------------
			// Send Message to connected terminal
			TecsClient t = new TecsClient(tid, configFile.getProperty("evronix.terminal." + tid));
			Response tcResponse = t.refund(currency, amount, reference);
			
			try {
				if (tcResponse.isOk()) {
					log.debug("Try to print refund receipt as response is ok.");
					printReceipt(TransactionType.REFUND, tcResponse);
					log.debug("Printout of receipt successful");
				}
			} catch(Exception e) {
				log.warn("Error due printing receipt >> reprinted later manually.", e.fillInStackTrace());
			}

			
			return tcResponse;

		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reverses by amount and RequestID and prints a CANCEL receipt on success, logging print
	 * errors only.
	 */
	private Response cancel(Document doc) {

		Response tcResponse;

		try { 
			log.debug("Starting reversal for workstation " + doc.getDocumentElement().getAttribute("WorkstationID"));
			
			// Extract POP-ID ID
			String tid = doc.getDocumentElement().getAttribute("POPID");
			log.debug("TID {" + tid + "}");
			
			XPathFactory xfactory = XPathFactory.newInstance(); 
			XPath xpath = xfactory.newXPath();
			
			// Extract Total-Amount
			XPathExpression expr = xpath.compile("//CardServiceRequest/TotalAmount/text()");
			String sAmount = expr.evaluate(doc);
			double amount = Double.parseDouble(sAmount);
			log.debug("Amount {" + sAmount + "}");

			// Extract PaymentRequest-ID
			long reference = Long.parseLong(doc.getDocumentElement().getAttribute("RequestID"));
			log.debug("RequestID {" + reference + "}");
			
			// ------------
			// Send Message to connected terminal
			TecsClient t = new TecsClient(tid, configFile.getProperty("evronix.terminal." + tid));
			tcResponse = t.cancel(amount, String.valueOf(reference));

			// Try to print receipt
			try {
				if (tcResponse.isOk()) {
					log.debug("Try to print cancel receipt as response is ok.");
					printReceipt(TransactionType.CANCEL, tcResponse);
					log.debug("Printout of receipt successful");
				}
			} catch(Exception e) {
				log.warn("Printing not possible, but receipt can be reprinted later.");
			}
			
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		
		return tcResponse;
	}
	
	
	/**
	 * Handles one framed request from the base class: parse, require a numeric RequestID, log the
	 * input, dispatch by root element, log the output, then save any non-empty reply as the last
	 * message. Parser and IO errors return an empty string, while a non-numeric RequestID returns
	 * an Error element.
	 */
	@Override
	public String processInput(String inputString) {
		log.debug("[REQ >>] " + inputString);
		String res = "";

		try {
			
			// Parse Document into XML 
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(inputString));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);
			// RequestID is checked before the root element, so every request type, including
			// unknown ones, needs a numeric RequestID; "123" gives 123, while "" or "abc" leads to
			// the Error reply below.
			long requestId = Long.parseLong(doc.getDocumentElement().getAttribute("RequestID"));

			// Write to file for evaluation
			FileUtils.writeStringToFile(new File(String.format("data\\opi\\comm\\in\\%s.txt", requestId)), inputString);
			
			// Process
			if (doc.getDocumentElement().getNodeName().equals("ServiceRequest")) {

				log.debug("New Service Request triggered");
				res = processServiceRequest(doc);

			} else if (doc.getDocumentElement().getNodeName().equals("CardServiceRequest")) {

				log.debug("New CardServiceRequest triggered");
				res = processCardServiceRequest(doc);

			} else {
				// Other root elements get this fixed Error element but are still logged and saved
				// as the last message.
				res = "<Error Number=\"-1\" Description=\"Invalid Request\"></Error>";
			}
			log.debug("[RES <<] " + res);
			
			// Write response to file for evaluation
			FileUtils.writeStringToFile(new File(String.format("data\\opi\\comm\\out\\%s.txt", requestId)), res);

			log.info(String.format("Request %d successful completed.", requestId));
			
		} catch (ParserConfigurationException e) {
			log.error(e.getMessage());
		} catch (SAXException e) {
			log.error(e.getMessage());
		} catch (IOException e) {
			log.error(e.getMessage());
		} catch (NumberFormatException e) {
			log.error("Invalid RequestID: " + e.getMessage());
			res = "<Error Number=\"-1\" Description=\"Invalid Request\"></Error>";
		}
		// An empty result keeps the previous last.txt, so RepeatLastMessage keeps returning the
		// earlier reply.
		if(!res.equals("")) {
			// Write last message
			try {
				FileUtils.writeStringToFile(new File("data\\opi\\last.txt"), res);
			} catch (IOException e) {
				log.error("Error writing last message to file.", e.fillInStackTrace());
			}
		}
		
		return res;
	}

}
