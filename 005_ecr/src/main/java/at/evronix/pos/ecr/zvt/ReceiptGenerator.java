package at.evronix.pos.ecr.zvt;

import at.evronix.helper.CardTechnology;
import at.evronix.helper.CardholderAuthentication;
import at.evronix.helper.I18n;
import at.evronix.helper.ResponseCodes;
import at.evronix.helper.StringHelper;
import at.evronix.pos.ecr.ReceiptHeader;
import at.evronix.pos.ecr.TransactionType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * This class is responsible for creating the receipts that get rendered by the ZVT simulator.
 * The receipts are returned as hex encoded ZVT print commands. The structure of a complete receipt looks like this:
 *  - Header
 * 	- Body
 *  - Footer
 * The bodies of these receipts can be grouped:
 * 	- Transactions (e.g.: Purchase, Refund, Preauth, ...)
 * 	- Batch totals
 *  - Close EoD batch
 *  - Diagnosis
 */
class ReceiptGenerator {

	/**
	 * SimpleDateFormat is not thread safe, and these shared static instances are used by every
	 * receipt build.
	 */
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");
	private static SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");

	/**
	 * All centering, padding and separators use this width; changing it changes every receipt
	 * layout.
	 */
	private static int receiptCols = 27;
	
	/**
	 * Full-width separators: a string of receiptCols NUL characters with each one replaced.
	 */
	private static String line = new String(new char[receiptCols]).replace('\0', '-');
	private static String dottedLine = new String(new char[receiptCols]).replace('\0', '.');
	
	/**
	 * Only the most recent receipt copy is kept; each full build replaces it and deleteReceiptCopy
	 * clears it to null.
	 */
	private static String receiptCopy = null;
	
	private static List<String> headerText = new LinkedList<String>() {
		private static final long serialVersionUID = -8952551897306418052L;
		{
			add(StringHelper.centerString("Sample Payments AG", receiptCols));
			add(StringHelper.centerString("Terminal Simulator", receiptCols));
			add(StringHelper.centerString("www.payments.example", receiptCols));
			add(StringHelper.centerString("ecr@payments.example", receiptCols));	
		}
	};
	
	private static List<String> footerText = new LinkedList<String>() {
		private static final long serialVersionUID = 2818471802351800395L;
		{
			add(StringHelper.centerString("AV: +04.03 (Jan 29 2020)", receiptCols));
			add(StringHelper.centerString("TI: E DT: 0/0/ OF: 0/0/ CG:", receiptCols));
			add(StringHelper.centerString("1/0/", receiptCols));
			// trailing blank lines
			add(" ");
			add(" ");
			add(" ");
			add(" ");
		}
	};
	
	/**
	 * Wrapper method for getAdministrativeReceipt(transaction, turnOver) without a turn over list
	 */
	protected static String getAdministrativeReceipt(ZVTSimulatorTransaction transaction) {
		return getAdministrativeReceipt(transaction, null);
	}
	
	/**
	 * Wrapper method for getReceipt(receiptHeader, transaction, turnOver) in case of administrative receipts
	 */
	protected static String getAdministrativeReceipt(ZVTSimulatorTransaction transaction, List<ZVTSimulatorTransaction> turnOver) {
		return getReceipt(null, transaction, turnOver);
	}
	
	/**
	 * Wrapper method for getReceipt(receiptHeader, transaction, turnOver)
	 */
	protected static String getTransactionReceipt(ReceiptHeader receiptHeader, ZVTSimulatorTransaction transaction) {
		return getReceipt(receiptHeader, transaction, null);
	}
	
	/**
	 * Wrapper method for getReceipt(receiptHeader, transaction, turnOver)
	 */
	protected static String getReversalReceipt(ReceiptHeader receiptHeader, ZVTSimulatorTransaction transaction) {
		return getReceipt(receiptHeader, transaction, null);
	}


	/**
	 * The actual construction of the receipt as a hex string representation that gets wrapped inside an ECR message. It builds the different parts of the
	 * receipt individually and assembles it at the end before returning the hex string.
	 * First it determines the header of the receipt with the given receiptHeader. The header is put in front of the body after the body has been created.
	 * Then the body of the receipt gets build. For a transaction receipt this is basically everything that is between the header and footer.
	 * For a close receipt it is the "turn over" overview. After creating the body of the receipt it starts to assemble the different parts
	 * and generates the receipt as a hex string. A copy of the receipt is stored as well.
	 * @param receiptHeader the header e.g.: SALES or CUSTOMER
	 * @param transaction the transaction that belongs to the receipt
	 * @param turnOver the turn over list that is used in the case of a close receipt
	 * @return the receipt as a hex string
	 */
	private static String getReceipt(ReceiptHeader receiptHeader, ZVTSimulatorTransaction transaction, List<ZVTSimulatorTransaction> turnOver) {
		// The receipt type written into the print command depends only on which header was passed:
		// none gives ADMINISTRATIVE, SALES gives MERCHANT, and anything else gives CUSTOMER.
		ReceiptType receiptType = ReceiptType.ADMINISTRATIVE;
		if (receiptHeader != null) {
			if (receiptHeader == ReceiptHeader.SALES) {
				receiptType = ReceiptType.MERCHANT;
			} else {
				receiptType = ReceiptType.CUSTOMER;
			}
		} else {
			// Administrative receipts carry no header of their own and are printed with the SALES
			// title, while their type stays ADMINISTRATIVE.
			receiptHeader = ReceiptHeader.SALES;
		}
		
		// first of all determine the header
		List<String> header = new LinkedList<>();
		List<String> headerCopy = new LinkedList<>();
		// The header is skipped only for an approved customer purchase receipt in short mode; that
		// receipt returns early from the PURCHASE case, so both header lists stay empty and are
		// never used.
		if(!ZVTClientSimulator.isShortCustomerReceipt() || receiptHeader != ReceiptHeader.CUSTOMER || transaction.getRc() != ResponseCodes.NO_ERROR || transaction.getTransactionType() != TransactionType.PURCHASE){
		    header = createStandardReceiptHeader(receiptHeader, transaction.getTransactionDate(), false);
		    headerCopy = createStandardReceiptHeader(receiptHeader, transaction.getTransactionDate(), true);
		}
		
		List<String> receiptBody = new LinkedList<String>();
		switch (transaction.getTransactionType()) {
		// An approved purchase in short customer mode returns here without header, footer or
		// receipt copy, so receiptCopy keeps whatever the previous receipt stored; any other
		// PURCHASE falls through to the shared transaction body.
		case PURCHASE:
		    		// an approved purchase with short customer receipts gets neither header nor footer, otherwise falls through
		    		if (transaction.getRc() == ResponseCodes.NO_ERROR && ZVTClientSimulator.isShortCustomerReceipt() && receiptHeader == ReceiptHeader.CUSTOMER) {
		    		    receiptBody.addAll(buildShortCustomerTransactionReceipt(transaction));
		    		    return buildReceiptHexString(receiptBody, receiptType);
		    		}
		case CANCEL:
		case REFUND:
		case PREAUTH:
		case PREAUTH_CANCEL:
		case CAPTURE:
			receiptBody.addAll(buildTransactionReceipt(transaction, receiptHeader));
			break;
		// turnOver must not be null for CLOSE_BATCH or BATCH_TOTALS; only the administrative
		// overload that takes a list supplies one, and size() is called on it directly.
		case CLOSE_BATCH:
			if (turnOver.size() > 0) {
				receiptBody.addAll(buildBatchTotalsCloseBatchReceipt(turnOver, transaction.getTransactionType()));
				receiptBody.add(" ");
			} else {
				receiptBody = buildEmptyCloseBatch(transaction.getTransactionDate());
			}
			break;
		case DIAGNOSIS:
			receiptBody.addAll(buildDiagnosisReceipt());
			receiptBody.add(" ");
			break;
		case BATCH_TOTALS:
			receiptBody.addAll(buildBatchTotalsCloseBatchReceipt(turnOver, transaction.getTransactionType()));
			receiptBody.add(" ");
			break;
		default:
			break;
		}
		
		// Every receipt that reaches this point ends with a blank line and the shared footer,
		// whose four trailing blank lines feed paper past the tear edge.
		receiptBody.add(" ");
		receiptBody.addAll(footerText);
		
		// create the receipt copy
	    List<String> tmp = new LinkedList<>();
	    // An empty close batch gets no standard header, because its body already prints date, time
	    // and terminal id; tmp then starts as a fresh list so nothing is prepended.
	    if(transaction.getTransactionType() != TransactionType.CLOSE_BATCH || turnOver.size() != 0) {
	    		tmp = headerCopy;
	    }
	    // The copy and the printed receipt share receiptBody but each gets its own header, so the
	    // copy carries the receipt-copy title line and the printed one does not.
	    tmp.addAll(receiptBody);
	    receiptCopy = buildReceiptHexString(tmp, receiptType);
		
		tmp = new LinkedList<>();
		if (transaction.getTransactionType() != TransactionType.CLOSE_BATCH || turnOver.size() != 0) {
			tmp = header;
		}
		tmp.addAll(receiptBody);
		return buildReceiptHexString(tmp, receiptType);
	}

	/**
	 * Builds the body of a receipt, width limit is set to receiptCols
	 * @param transaction
	 * @param receiptHeader
	 * @return receiptLines a list of strings where each entry reflects a line on the receipt
	 */
	private static List<String> buildTransactionReceipt(ZVTSimulatorTransaction transaction, ReceiptHeader receiptHeader) {
		List<String> receiptLines = new LinkedList<>();
		
		// card data
		receiptLines.add("C:" + StringHelper.maskString(transaction.getCard().getPan(), 0, transaction.getCard().getPan().length() - 4, '*'));
		if(transaction.getCard().getAppID() != null) {
			receiptLines.add("AID: " + transaction.getCard().getAppID());
		}
		
		receiptLines.add(I18n.getCard() + ": " + transaction.getCard().getBrand());
		if(transaction.getCard().getAppID() != null) {
			receiptLines.add("App. : " + transaction.getCard().getPrefAppName());
		}

		if(transaction.getCard().getZVTCardTechnology() == CardTechnology.NFC){
			receiptLines.add(StringHelper.centerString("Contectless", receiptCols));	
		}
		
		// transaction type
		if (transaction.getTransactionType() == TransactionType.CANCEL) {
			receiptLines.add(I18n.getType(transaction.getOriginalTransactionType()));
			for (String line : I18n.getCancelZVTReceipt()) {
				receiptLines.add(StringHelper.centerString(line, receiptCols));
			}
		} else {
			receiptLines.add(I18n.getType(transaction.getTransactionType()));
		}
		String reservationNumber = "", traceNumber = transaction.getTracenumber();
		if ((transaction.getTransactionType() == TransactionType.PREAUTH || transaction.getTransactionType() == TransactionType.PREAUTH_CANCEL
				|| transaction.getTransactionType() == TransactionType.CAPTURE) && transaction.getReservationNumber() != null
				&& !transaction.getReservationNumber().isEmpty()) {
			// drop the last character of the reservation and trace number
			reservationNumber = transaction.getReservationNumber().substring(0, transaction.getReservationNumber().length() - 1);
			traceNumber = transaction.getTracenumber().substring(0, transaction.getTracenumber().length() - 1);
			receiptLines.add(I18n.getReservationNumber() + ":" + reservationNumber);
		}
		
		// amount
		receiptLines.add(" ");
		receiptLines.add(I18n.getSum());
		if (transaction.getTransactionType() == TransactionType.PREAUTH_CANCEL) // cancelled preauthorization prints a zero amount
			receiptLines.add(StringHelper.centerString("EUR: " + String.format("%.2f", 0.0), receiptCols));
		else
			receiptLines.add(StringHelper.centerString("EUR: " + String.format("%.2f", transaction.getAmount()), receiptCols));
		receiptLines.add(" ");

		// print tracenumber if available
		if (traceNumber != null && !traceNumber.isEmpty()) {
			// Pads the trace number so the line fills exactly receiptCols: "Trace#:" uses 7
			// columns, leaving 20 for the right-aligned number.
			receiptLines.add("Trace#:" + StringHelper.padLeft("" + traceNumber, (receiptCols - ("Trace#:").length())));
			receiptLines.add(" ");
		}
		
		// Only response code 0 counts as approved; every other code prints the error block with
		// the code and its response text.
		if (transaction.getRc().RC.intValue() == 0) { // print reference number if available
			// The reference block appears only when references are enabled and the transaction is
			// not pre-auth, pre-auth cancel or capture; a missing reference still prints a blank
			// line under "Ref:".
			if (ZVTClientSimulator.isUseReference() && (transaction.getTransactionType() != TransactionType.PREAUTH && transaction.getTransactionType()!=TransactionType.PREAUTH_CANCEL && transaction.getTransactionType()!=TransactionType.CAPTURE)) {
				receiptLines.add("Ref:");
				if (!StringHelper.isNullOrEmpty(transaction.getReference())) {
					receiptLines.add("" + transaction.getReference());
				} else {
					receiptLines.add(" ");
				}
			}
			
			Random rnd = new Random();
			// The authorization code is random and is drawn again for every receipt, so the
			// merchant, customer and copy receipts of one transaction can show different codes;
			// the value ranges from 000000 to 999998.
			String authCode = String.format("%06d", rnd.nextInt(999999));
			receiptLines.add(StringHelper.centerString(I18n.getAuthorizationCodeZVTReceipt() + ":" + authCode, receiptCols));
			receiptLines.add(StringHelper.centerString("(RC " + transaction.getRc().RC_FOR_RECEIPT + ")", receiptCols));
			receiptLines.add(StringHelper.centerString( transaction.getRc().RESPONSE_TEXT + " " + authCode, receiptCols));
			// A random nine-digit number, zero padded, is printed under the response text.
			receiptLines.add(StringHelper.centerString(String.format("%09d", rnd.nextInt(999999999)), receiptCols));

			// signature line for purchases authenticated by signature
			if (transaction.getCard().getZVTCardHolderAuthentication() == CardholderAuthentication.SIGNATURE && transaction.getTransactionType() == TransactionType.PURCHASE) {
				receiptLines.add(" ");
				receiptLines.add(line);
				receiptLines.add(StringHelper.centerString(I18n.getSignature(), receiptCols));
			} else if(receiptHeader != ReceiptHeader.CUSTOMER){
				receiptLines.add(" ");
				receiptLines.add(StringHelper.centerString(transaction.getCard().getZVTCardHolderAuthentication().getCardHolderAuthenticationText(), receiptCols));
			}
		} else {
			receiptLines.add(StringHelper.centerString(I18n.getTXError(), receiptCols));
			receiptLines.add(" ");
			receiptLines.add(StringHelper.centerString("(RC " + transaction.getRc().RC_FOR_RECEIPT + ")", receiptCols));
			receiptLines.add(StringHelper.centerString(transaction.getRc().RESPONSE_TEXT, receiptCols));
			receiptLines.add(" ");
		}

		return receiptLines;
	}
	
	/**
	 * Short customer receipts pack the terminal id, date, time, receipt number, masked PAN, AID,
	 * response code and auth code, and authentication onto one line, with no width limit applied.
	 */
	private static List<String> buildShortCustomerTransactionReceipt(ZVTSimulatorTransaction transaction){
	    List<String> receiptLines = new LinkedList<>();
	    
	    receiptLines.add(transaction.getCard().getBrand() + ", " + transaction.getCard().getPrefAppName());
	    receiptLines.add(I18n.getType(transaction.getTransactionType()) + ": " + String.format("%.2f", transaction.getAmount()) + " EUR");
	    // terminal id, date and time, receipt number, masked PAN, application id, response code/auth code, cardholder authentication
	    String tmp = "";
	    tmp += "AH" + ZVTClientSimulator.getTid();
	    tmp += " " + sdfDate.format(transaction.getTransactionDate()) + " " + sdfTime.format(transaction.getTransactionDate());
	    // The receipt number is "H" plus the three-digit EoD count plus the three-digit receipt
	    // counter, for example EoD 2 and receipt 15 give H002015.
	    tmp += " H" + String.format("%03d", ZVTClientSimulator.getEndOfDayCount()) + String.format("%03d", ZVTClientSimulator.getReceiptNo());
	    // Everything except the last four PAN digits is masked with '*', so a PAN shorter than
	    // four characters gives a negative mask end.
	    tmp += " C:" + StringHelper.maskString(transaction.getCard().getPan(), 0, transaction.getCard().getPan().length() - 4, '*');
	    tmp += " " + transaction.getCard().getAppID();
	    Random rnd = new Random();
	    String authCode = String.format("%06d", rnd.nextInt(999999));
		tmp += " " + transaction.getRc().RC_FOR_RECEIPT + "/" + authCode;
		tmp += " " + transaction.getCard().getZVTCardHolderAuthentication().getCardHolderAuthenticationText();
		
		receiptLines.add(tmp);
		
	    return receiptLines;
	}
	
	/**
	 * Builds an empty batch that contains only an "empty batch" message
	 * @param timestamp the timestamp that gets printed on the receipt
	 * @return receiptLines a list of strings where each entry reflects a line on the receipt
	 */
	private static List<String> buildEmptyCloseBatch(Date timestamp) {
		List<String> receiptLines = new LinkedList<>();
		// The date is left aligned and the time right aligned so that together they fill exactly
		// receiptCols.
		receiptLines.add(sdfDate.format(timestamp) + StringHelper.padLeft(sdfTime.format(timestamp), receiptCols - sdfDate.format(timestamp).length()));
		receiptLines.add(I18n.getTerminal() + ": AH" + ZVTClientSimulator.getTid());
		receiptLines.add(I18n.getEmptyCloseBatchMsg());
		return receiptLines;
	}

	/**
	 * Builds a turn over overview for the last EoD batch. It organises the account movements into groups based on their card brand (e.g.: AMEX, VISA...).
	 * At the end not only the individual transactions are grouped but also credit-and debit-movements are summed up.
	 * 
	 * @param turnOver the list of account movements that need to be grouped
	 * @param type TransactionType.BATCH_TOTALS / TransactionType.CLOSE_BATCH
	 * @return receiptLines a list of strings where each entry reflects a line on the receipt
	 */
	private static List<String> buildBatchTotalsCloseBatchReceipt(List<ZVTSimulatorTransaction> turnOver, TransactionType type) {
		List<String> receiptLines = new LinkedList<>();

		receiptLines.add(I18n.getType(type));
		
		// group the different movements
		Map<String, List<Double>> groupedListCreditCards = new HashMap<>();
		Map<String, List<Double>> groupedListDebitCards = new HashMap<>();

		for (ZVTSimulatorTransaction tx : turnOver) {
			Double amount = tx.getAmount();
			if (tx.getTransactionType() == TransactionType.REFUND ) {
				// Refunds are negated so the grouping below counts them as debits; every other
				// type, cancellations included, keeps its sign.
				amount *= -1;
			}
			if (tx.getCard().isCreditCard()) {
				if (groupedListCreditCards.containsKey(tx.getCard().getBrand())) {
					List<Double> list = groupedListCreditCards.get(tx.getCard().getBrand());
					list.add(amount);
					groupedListCreditCards.put(tx.getCard().getBrand(), list);
				} else {
					ArrayList<Double> tmp = new ArrayList<>();
					tmp.add(amount);
					groupedListCreditCards.put(tx.getCard().getBrand(), tmp);
				}
			} else {
				if (groupedListDebitCards.containsKey(tx.getCard().getBrand())) {
					List<Double> list = groupedListDebitCards.get(tx.getCard().getBrand());
					list.add(amount);
					groupedListDebitCards.put(tx.getCard().getBrand(), list);
				} else {
					ArrayList<Double> tmp = new ArrayList<>();
					tmp.add(amount);
					groupedListDebitCards.put(tx.getCard().getBrand(), tmp);
				}
			}
		}
		
		// create receipt strings and sum up the amounts of the movements
		int debitCardCreditCount = 0, debitCardDebitCount = 0;
		double debitCardCreditTurnOver = 0, debitCardDebitTurnOver = 0;
		int creditCardCreditCount = 0, creditCardDebitCount = 0;
		double creditCardCreditTurnOver = 0, creditCardDebitTurnOver = 0;
		
		// Brands are iterated in HashMap order, so their order on the receipt is not fixed;
		// debit-card brands and their subtotals always come before credit cards.
		for (Map.Entry<String, List<Double>> entry : groupedListDebitCards.entrySet()) {
			int creditCount = 0, debitCount = 0;
			double sumCredit = 0, sumDebit = 0;
			for (double amount : entry.getValue()) {
				// A zero amount falls into the debit branch and adds one to the debit count
				// without changing the sum.
				if (amount > 0) {
					creditCount++;
					debitCardCreditCount++;
					sumCredit += amount;
					debitCardCreditTurnOver += amount;
				} else {
					debitCount++;
					debitCardDebitCount++;
					sumDebit += (-1) * amount;
					debitCardDebitTurnOver += (-1) * amount;
				}
			}
			receiptLines.add(entry.getKey());
			if (creditCount > 0) {
				receiptLines.add(I18n.getCreditCount() + ":" + StringHelper.padLeft("" + creditCount, (receiptCols - (I18n.getCreditCount() + ":").length())));
				receiptLines.add(I18n.getBatchTotalsAmount() + ":" + StringHelper.padLeft("" + String.format("%.2f", sumCredit), (receiptCols - (I18n.getBatchTotalsAmount() + ":").length())));
			}
			if (debitCount > 0) {
				receiptLines.add(I18n.getDebitCount() + ":" + StringHelper.padLeft("" + debitCount, (receiptCols - (I18n.getDebitCount() + ":").length())));
				receiptLines.add(I18n.getBatchTotalsAmount() + ":" + StringHelper.padLeft("" + String.format("%.2f", sumDebit), (receiptCols - (I18n.getBatchTotalsAmount() + ":").length())));
			}
			receiptLines.add(dottedLine);
		}
		if (debitCardDebitCount > 0 || debitCardCreditCount > 0) {
			receiptLines.add(I18n.getSubTotals());
			if (debitCardCreditCount > 0) {
				receiptLines.add(I18n.getCreditCount() + ":" + StringHelper.padLeft("" + debitCardCreditCount, (receiptCols - (I18n.getCreditCount() + ":").length())));
				receiptLines.add(I18n.getBatchTotalsAmount() + ":" + StringHelper.padLeft("" + String.format("%.2f", debitCardCreditTurnOver), (receiptCols - (I18n.getBatchTotalsAmount() + ":").length())));
			}
			if (debitCardDebitCount > 0) {
				receiptLines.add(I18n.getDebitCount() + ":" + StringHelper.padLeft("" + debitCardDebitCount, (receiptCols - (I18n.getDebitCount() + ":").length())));
				receiptLines.add(I18n.getBatchTotalsAmount() + ":" + StringHelper.padLeft("" + String.format("%.2f", debitCardDebitTurnOver), (receiptCols - (I18n.getBatchTotalsAmount() + ":").length())));
			}
			receiptLines.add(dottedLine);
		}

		// create receipt strings and sum up the amounts of the movements
		for (Map.Entry<String, List<Double>> entry : groupedListCreditCards.entrySet()) {
			int creditCount = 0, debitCount = 0;
			double sumCredit = 0, sumDebit = 0;
			for (double amount : entry.getValue()) {
				if (amount > 0) {
					creditCount++;
					creditCardCreditCount++;
					sumCredit += amount;
					creditCardCreditTurnOver += amount;
				} else {
					debitCount++;
					creditCardDebitCount++;
					sumDebit += (-1) * amount;
					creditCardDebitTurnOver += (-1) * amount;
				}
			}
			receiptLines.add(entry.getKey());
			if (creditCount > 0) {
				receiptLines.add(I18n.getCreditCount() + ":" + StringHelper.padLeft("" + creditCount, (receiptCols - (I18n.getCreditCount() + ":").length())));
				receiptLines.add(I18n.getBatchTotalsAmount() + ":" + StringHelper.padLeft("" + String.format("%.2f", sumCredit), (receiptCols - (I18n.getBatchTotalsAmount() + ":").length())));
			}
			if (debitCount > 0) {
				receiptLines.add(I18n.getDebitCount() + ":" + StringHelper.padLeft("" + debitCount, (receiptCols - (I18n.getDebitCount() + ":").length())));
				receiptLines.add(I18n.getBatchTotalsAmount() + ":" + StringHelper.padLeft("" + String.format("%.2f", sumDebit), (receiptCols - (I18n.getBatchTotalsAmount() + ":").length())));
			}
			receiptLines.add(dottedLine);
		}
		if (creditCardDebitCount > 0 || creditCardCreditCount > 0) {
			receiptLines.add(I18n.getSubTotals());
			if (creditCardCreditCount > 0) {
				receiptLines.add(I18n.getCreditCount() + ":" + StringHelper.padLeft("" + creditCardCreditCount, (receiptCols - (I18n.getCreditCount() + ":").length())));
				receiptLines.add(I18n.getBatchTotalsAmount() + ":" + StringHelper.padLeft("" + String.format("%.2f", creditCardCreditTurnOver), (receiptCols - (I18n.getBatchTotalsAmount() + ":").length())));
			}
			if (creditCardDebitCount > 0) {
				receiptLines.add(I18n.getDebitCount() + ":" + StringHelper.padLeft("" + creditCardDebitCount, (receiptCols - (I18n.getDebitCount() + ":").length())));
				receiptLines.add(I18n.getBatchTotalsAmount() + ":" + StringHelper.padLeft("" + String.format("%.2f", creditCardDebitTurnOver), (receiptCols - (I18n.getBatchTotalsAmount() + ":").length())));
			}
			receiptLines.add(dottedLine);
		}

		// sum up the total amount of credits and debits and create the according strings
		receiptLines.add("TERMINAL");
		// The TERMINAL section always prints both counts and amounts, even when they are zero,
		// unlike the per-brand and subtotal blocks.
		receiptLines.add(I18n.getCreditCount() + ":" + StringHelper.padLeft("" + (debitCardCreditCount + creditCardCreditCount), (receiptCols - (I18n.getCreditCount() + ":").length())));
		receiptLines.add(I18n.getBatchTotalsAmount() + ":" + StringHelper.padLeft("" + String.format("%.2f", debitCardCreditTurnOver + creditCardCreditTurnOver), (receiptCols - (I18n.getBatchTotalsAmount() + ":").length())));

		receiptLines.add(I18n.getDebitCount() + ":" + StringHelper.padLeft("" + (debitCardDebitCount + creditCardDebitCount), (receiptCols - (I18n.getDebitCount() + ":").length())));
		receiptLines.add(I18n.getBatchTotalsAmount() + ":" + StringHelper.padLeft("" + String.format("%.2f", debitCardDebitTurnOver + creditCardDebitTurnOver), (receiptCols - (I18n.getBatchTotalsAmount() + ":").length())));

		receiptLines.add(dottedLine);
		
		receiptLines.add("Admin TX genehmigt");
		receiptLines.add(I18n.getTotalsAreEqual());
		receiptLines.add("");
		
		// The greeting is matched case-insensitively; any value other than EASTER or CHRISTMAS
		// adds nothing.
		if(!ZVTClientSimulator.getSeasonsGreetings().isEmpty()) {
		    switch (ZVTClientSimulator.getSeasonsGreetings().toUpperCase()) {
	        case "EASTER":
	            receiptLines.add(I18n.getEasterSeasonsGreetings());
	            break;
	        case "CHRISTMAS":
	            receiptLines.add(I18n.getChristmasSeasonsGreetings());
	            break;
	        }
		}
	
		return receiptLines;
	}

	/**
	 * Builds a simple diagnosis receipt
	 * @return receiptLines a list of strings where each entry reflects a line on the receipt
	 */
	private static List<String> buildDiagnosisReceipt() {
		List<String> receiptLines = new LinkedList<>();
		receiptLines.add(I18n.getType(TransactionType.DIAGNOSIS));
		receiptLines.add(" ");
		receiptLines.add(I18n.getResponse() + ":" + StringHelper.padLeft("007", (receiptCols - (I18n.getResponse() + ":").length())));
		receiptLines.add(StringHelper.centerString("Admin TX genehmigt",  receiptCols));
		return receiptLines;
	}
	
	/**
	 * Creates the standard receipt header with the company lines, date and time, counters, the receipt title,
	 * the terminal id and the receipt number.
	 * @param receiptHeader the kind of receipt (e.g.: SALES, CUSTOMER).
	 * @param timestamp normally the current date time.
	 * @param isReceiptCopy whether the header is marked as a receipt copy.
	 * @return receiptLines a list of strings where each entry reflects a line on the receipt.
	 */
	private static List<String> createStandardReceiptHeader(ReceiptHeader receiptHeader, Date timestamp, boolean isReceiptCopy) {
		List<String> receiptLines = new LinkedList<>();
		receiptLines.addAll(headerText);
		receiptLines.add(line);
		
		receiptLines.add(sdfDate.format(timestamp) + StringHelper.padLeft(sdfTime.format(timestamp), (receiptCols - sdfDate.format(timestamp).length())));

		// Seven zeros fill the left block of the counters line; the EoD count is centered in the
		// remaining width minus that amount on each side, and the receipt number is right aligned
		// after it.
		String tmpUNKW = String.format("%07d", 0);

		String tmpEODCount = String.format("%04d", ZVTClientSimulator.getEndOfDayCount());
		String tmpReceiptNo = String.format("%06d", ZVTClientSimulator.getReceiptNo());

		// With 27 columns the EoD count is centered in 27 - 14 = 13 columns, for example "0005" as
		// "    0005     ", and the six-digit receipt number then fills the last 7 columns.
		String tmp = StringHelper.centerString(tmpEODCount, (receiptCols - (tmpUNKW.length() * 2)) );
		tmp = tmpUNKW + tmp;
		tmp += StringHelper.padLeft(tmpReceiptNo, (receiptCols - tmp.length()));
		receiptLines.add(tmp);
		
		receiptLines.add(StringHelper.centerString(I18n.getReceipt() + " " + I18n.getHeader(receiptHeader),  receiptCols));
		if(isReceiptCopy) receiptLines.add(StringHelper.centerString(I18n.getType(TransactionType.RECEIPT_COPY),  receiptCols));
		
		receiptLines.add(line);
		
		receiptLines.add(I18n.getTerminal() + ": AH" + ZVTClientSimulator.getTid());
		
		// the receipt number is composed of the EoD count and the receipt counter
		receiptLines.add(I18n.getReceiptNo() + (I18n.getLanguage() == I18n.Language.DE ? "  " : "") + ": H" 
				+ String.format("%03d", ZVTClientSimulator.getEndOfDayCount()) 
				+ String.format("%03d", ZVTClientSimulator.getReceiptNo()));
		
		return receiptLines;
	}

	/**
	 * Builds the hex string representation of the receipt so it can easily be appended to the response
	 * @param receiptLines the receipt lines on which the hex string gets build
	 * @param type the receipt type written into the print command
	 * @return receipt the complete receipt as a hex string representation
	 */
	private static String buildReceiptHexString(List<String> receiptLines, ReceiptType type) {
		// Lines are converted to bytes before hex encoding, so lengths are counted on the encoded
		// bytes and not on Java characters.
		List<byte[]> decodedReceipt = Helper.decodeReceipt(receiptLines, false);
		StringBuilder receipt = new StringBuilder();
		for (byte[] line : decodedReceipt) {
			String hexLine = Helper.byteArrayToHex(line);
			// Each receipt line becomes a 07 text tag followed by its length and the hex bytes;
			// 090181 then closes the line list.
			receipt.append("07").append(Helper.calcTLVLength(hexLine)).append(hexLine);
		}
		receipt.append("090181");
		// The TLV parts are prepended innermost first, so each length prefix covers everything
		// already built; reordering these inserts changes the lengths that get encoded.
		receipt.insert(0, "25" + Helper.calcTLVLength(receipt.toString())); // TLV with the receipt lines
		receipt.insert(0, "1F0701" + type.getType()); // TLV with the receipt type
		receipt.insert(0, "06" + Helper.calcTLVLength(receipt.toString())); // TLV of ZVT print command
		// Outermost APDU header: command class 06 with instruction D3, followed by the APDU length
		// of the whole TLV block built so far.
		receipt.insert(0, "06D3" + Helper.calcAPDULength(receipt.toString())); // printer cmd, TLV length => 06D3 => 06(CMD) D3(ZVTPrinter)
		return receipt.toString();
	}
	
	/**
	 * Get the copy of the last generated receipt
	 * @return receiptCopy the receipt copy as hex string
	 */
	protected static String getReceiptCopy() {
		return receiptCopy;
	}
	
	protected static void deleteReceiptCopy() {
		receiptCopy = null;
	}
}
