/*
 * Builds the receipts the terminal simulator returns to the register for payments, reversals,
 * diagnosis, batch totals and close batch, each encoded as a hex print-text block. Every entry
 * point delegates to getReceipt, which picks the receipt type from the header, assembles header
 * lines, a body chosen by transaction type and the shared footer, then hands the lines to
 * buildReceiptHexString. Layout is fixed at 27 columns, with StringHelper centering and padding
 * each line. Except on the short customer path, getReceipt also stores a version of the receipt
 * with a copy marker in its header, in static state that getReceiptCopy returns and
 * deleteReceiptCopy clears.
 */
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
 * Static-only class: every receipt shares the formatters, fixed line lists and stored copy
 * declared below.
 */
public class ReceiptGenerator {

  /**
   * Shared formatters for the date and time halves of header lines; the date pattern yields 10
   * characters for four-digit years, which the padding of date/time lines relies on.
   */
  private static SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");
  private static SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
  /**
   * Receipt width in characters; every centered or padded line and both rules are sized from it.
   */
  private static final int receiptCols = 27;
  /**
   * Built by replacing the NUL characters of a fresh 27-char array, giving a rule of 27 dashes.
   */
  public static String line = new String(new char[receiptCols]).replace('\0', '-');

  /**
   * Dotted rule of the same width, used to separate sections of the totals receipts.
   */
  private static String dottedLine = new String(new char[receiptCols]).replace('\0', '.');

  /**
   * Last receipt encoded with the copy marker; null until getReceipt stores one and again after
   * deleteReceiptCopy.
   */
  private static String receiptCopy = null;

  /**
   * Fixed header lines, each centered to the receipt width, filled by an instance initializer of
   * an anonymous LinkedList subclass; that subclass declares its own serialVersionUID because
   * LinkedList is serializable. Builders copy it with addAll instead of adding to it.
   */
  private static List<String> headerText = new LinkedList<String>() {

    private static final long serialVersionUID = -8952551897306418052L;

    {
      add(StringHelper.centerString("Example Payments", receiptCols));
      add(StringHelper.centerString("Terminal Simulator", receiptCols));
      add(StringHelper.centerString("www.payments.example", receiptCols));
      add(StringHelper.centerString("ecr@payments.example", receiptCols));
    }
  };

  public static int getReceiptCols() {
    return receiptCols;
  }

  /**
   * Fixed footer appended to every receipt except the short customer receipt; the trailing
   * single-space entries print as blank lines.
   */
  private static List<String> footerText = new LinkedList<String>() {

    private static final long serialVersionUID = 2818471802351800395L;

    {

      add(StringHelper.centerString("AV: +04.03 (Jan 29 2020)", receiptCols));
      add(StringHelper.centerString("TI: E DT: 0/0/ OF: 0/0/ CG:", receiptCols));
      add(StringHelper.centerString("1/0/", receiptCols));
      add(" ");
      add(" ");
      add(" ");
      add(" ");
    }
  };


  /**
   * create the receipt for administrative notifications (EOD or diagnosis)
   *
   * @param transaction the executed transaction
   */
  protected static String getAdministrativeReceipt(ZVTSimulatorTransaction transaction) {
    // Passes a null turnover, so this overload fits diagnosis only; batch totals and close batch
    // need the two-argument form, since their body code reads the turnover list.
    return getAdministrativeReceipt(transaction, null);
  }

  /**
   * create the receipt for administrative notifications including the turnover
   *
   * @param transaction the executed transaction
   * @param turnOver    the transactions to report
   */
  protected static String getAdministrativeReceipt(ZVTSimulatorTransaction transaction, List<ZVTSimulatorTransaction> turnOver) {
    // A null header makes getReceipt mark the receipt ADMINISTRATIVE while printing the SALES
    // header text.
    return getReceipt(null, transaction, turnOver);
  }

  /**
   * create the receipt for POS payments
   *
   * @param receiptHeader (customer, merchant or administrative receipt)
   * @param transaction   the executed transaction
   */
  protected static String getTransactionReceipt(ReceiptHeader receiptHeader, ZVTSimulatorTransaction transaction) {
    // The transaction's type, not the entry point, picks the receipt body; no turnover is passed.
    return getReceipt(receiptHeader, transaction, null);
  }


  /**
   * create the receipt for reversals
   *
   * @param receiptHeader (customer, merchant or administrative receipt)
   * @param transaction   the executed transaction
   */
  protected static String getReversalReceipt(ReceiptHeader receiptHeader, ZVTSimulatorTransaction transaction) {
    // Delegates exactly like getTransactionReceipt.
    return getReceipt(receiptHeader, transaction, null);
  }


  /**
   * Builds the receipt and stores a copy of it
   */
	private static String getReceipt(ReceiptHeader receiptHeader, ZVTSimulatorTransaction transaction, List<ZVTSimulatorTransaction> turnOver) {
		// Mapping: null header gives ADMINISTRATIVE, SALES gives MERCHANT, any other header gives
		// CUSTOMER.
		ReceiptType receiptType = ReceiptType.ADMINISTRATIVE;
		if (receiptHeader != null) {
      if (receiptHeader == ReceiptHeader.SALES) {
        receiptType = ReceiptType.MERCHANT;
      } else {
        receiptType = ReceiptType.CUSTOMER;
      }
		}
		else {
		  // The null is replaced so the comparisons and header builder below get a real header;
		  // administrative receipts thus print the SALES header text.
		  receiptHeader = ReceiptHeader.SALES;
		}

    // Left empty when the condition below fails, so the short customer receipt carries no header
    // lines.
    List<String> header = new LinkedList<>();
    List<String> headerCopy = new LinkedList<>();
    // The standard header is left out only for a successful short customer purchase receipt. Any
    // other receipt type or transaction, or any error, keeps the full header.
    if (!(ZVTClientSimulator.isShortCustomerReceipt()) || receiptHeader != ReceiptHeader.CUSTOMER || transaction.getRc() != ResponseCodes.NO_ERROR
        || (transaction.getTransactionType() != TransactionType.PURCHASE && transaction.getTransactionType() != TransactionType.PURCHASE_WITH_TIP)) {
      header = createStandardReceiptHeader(receiptHeader, transaction.getTransactionDate(), false);
      // Built twice from the same timestamp: the second version carries the receipt-copy line and
      // goes into the stored copy.
      headerCopy = createStandardReceiptHeader(receiptHeader, transaction.getTransactionDate(), true);
    }


		List<String> receiptBody = new LinkedList<>();
		switch (transaction.getTransactionType()) {
			case DIAGNOSIS:
				receiptBody.addAll(buildDiagnosisReceipt());
				receiptBody.add(" ");
				break;
			case BATCH_TOTALS:
				receiptBody.addAll(buildBatchTotalsCloseBatchReceipt(turnOver, transaction.getTransactionType()));
				receiptBody.add(" ");
				break;
			case CLOSE_BATCH:
				// Close batch needs a non-null turnover list; an empty list swaps in the no-totals
				// body, replacing receiptBody outright.
				if (turnOver.size() > 0){
				  receiptBody.addAll(buildBatchTotalsCloseBatchReceipt(turnOver, transaction.getTransactionType()));
          receiptBody.add(" ");
        }
				else{
          receiptBody = buildEmptyCloseBatch(transaction.getTransactionDate());
        }
				break;
			case PURCHASE:
			case PURCHASE_WITH_TIP:
        // The short receipt returns at once, without footer and without updating receiptCopy, so
        // getReceiptCopy still yields the previous receipt. In every other case control falls
        // through to the full transaction receipt below.
        if (transaction.getRc() == ResponseCodes.NO_ERROR && ZVTClientSimulator.isShortCustomerReceipt() && receiptHeader == ReceiptHeader.CUSTOMER){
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
			// Any other type gets no body of its own, only the header, the blank line and the
			// footer.
			default:
				break;
		}

    receiptBody.add(" ");
    // addAll copies the footer lines, leaving the shared footerText unchanged.
    receiptBody.addAll(footerText);
    List<String> tmp = new LinkedList<>();
    // An empty close batch drops the header because tmp stays a fresh empty list. For other types
    // the short-circuit skips the size check, so turnOver may be null there. Assigning headerCopy
    // to tmp means the addAll below appends to headerCopy itself.
    if (!(transaction.getTransactionType() == TransactionType.CLOSE_BATCH) || turnOver.size() != 0) {
      tmp = headerCopy;
    }
    tmp.addAll(receiptBody);

    // The copy is encoded first; both versions share receiptBody, so the random codes inside it
    // match between the copy and the returned receipt.
    receiptCopy = buildReceiptHexString(tmp, receiptType);

    tmp = new LinkedList<>();
    if (!(transaction.getTransactionType() == TransactionType.CLOSE_BATCH) || turnOver.size() != 0) {
      tmp = header;
    }
    tmp.addAll(receiptBody);

		// Same receipt type as the copy; only the header lines differ.
		return buildReceiptHexString(tmp, receiptType);
	}

  /**
   * Collects and returns the transaction specific content of the receipt
   *
   * @param transaction   (PURCHASE, REFUND, CANCEL, PREAUTH, PREAUTH_CANCEL or CAPTURE)
   * @param receiptHeader for PIN or signature receipts
   * @return receiptLines list
   */
  private static List<String> buildTransactionReceipt(ZVTSimulatorTransaction transaction, ReceiptHeader receiptHeader){

    List<String> receiptLines = new LinkedList<>();
    // The masked range runs from index 0 to length minus four, so only the last four PAN
    // characters stay readable; a 16-digit PAN shows twelve stars and four digits.
    receiptLines.add("C:" + StringHelper.maskString(transaction.getCard().getPan(), 0, transaction.getCard().getPan().length() - 4, '*'));

    // The AID and application-name lines appear only when the card has an AID; the brand line
    // between them always appears.
    if (transaction.getCard().getAppID() != null)
      receiptLines.add("AID: " + transaction.getCard().getAppID());

    receiptLines.add(I18n.getCard() + ": " + transaction.getCard().getBrand());

    if (transaction.getCard().getAppID() != null)
      receiptLines.add("App. : " + transaction.getCard().getPrefAppName());

    // Contactless cards get an extra centered line.
    if (transaction.getCard().getZVTCardTechnology() == CardTechnology.NFC) {
      receiptLines.add(StringHelper.centerString("Contectless", receiptCols));
    }


    // A cancel names the type of the transaction it voids, followed by the localized cancel lines,
    // each centered.
    if (transaction.getTransactionType() == TransactionType.CANCEL){
      receiptLines.add(I18n.getType(transaction.getOriginalTransactionType()));

      for (String line : I18n.getCancelZVTReceipt()){
        receiptLines.add(StringHelper.centerString(line, receiptCols));
      }
    }
    else {
      receiptLines.add(I18n.getType(transaction.getTransactionType()));
    }

    String reservationNumber = "";
    String traceNumber = transaction.getTracenumber();


    // For the preauth family with a non-empty reservation number, both the reservation and trace
    // numbers lose their last character, e.g. "000123" becomes "00012"; this path needs a non-null
    // trace number.
    if ((transaction.getTransactionType() == TransactionType.PREAUTH || transaction.getTransactionType() == TransactionType.PREAUTH_CANCEL || transaction.getTransactionType() == TransactionType.CAPTURE) && transaction.getReservationNumber() != null && !transaction.getReservationNumber().isEmpty()) {
      reservationNumber = transaction.getReservationNumber().substring(0, transaction.getReservationNumber().length() - 1);
      traceNumber = transaction.getTracenumber().substring(0, transaction.getTracenumber().length() - 1);
      receiptLines.add(I18n.getReservationNumber() + ":" + reservationNumber);
    }

    receiptLines.add(" ");

    // The amount includes the tip. Example: amount 23.50 with tip 3.50 prints 20.00 as amount,
    // 3.50 as tip and 23.50 centered as total. Without a tip one centered sum is printed, forced
    // to 0.00 for a preauth cancel.
    if (transaction.getTipAmount() <= 0){//no tip has been paid!
      receiptLines.add(I18n.getSum());

      if (transaction.getTransactionType() == TransactionType.PREAUTH_CANCEL)
        receiptLines.add(StringHelper.centerString("EUR: " + String.format("%.2f", 0.00), receiptCols));
      else
        receiptLines.add(StringHelper.centerString("EUR: " + String.format("%.2f", transaction.getAmount()), receiptCols));
    } else {// tip has been paid
      String tmpAmount = "EUR: " + String.format("%.2f", transaction.getAmount() - transaction.getTipAmount());//subtract the tip to get the net transaction amount
      // Padding to the width left after the label keeps label and amount on one 27-column line.
      receiptLines.add(I18n.getAmount() + StringHelper.padLeft(tmpAmount, receiptCols - I18n.getAmount().length()));

      tmpAmount = "EUR: " + String.format("%.2f", transaction.getTipAmount());
      receiptLines.add(I18n.getTip() + StringHelper.padLeft(tmpAmount, receiptCols - I18n.getTip().length()));
      receiptLines.add(StringHelper.centerString("EUR: " + String.format("%.2f", transaction.getAmount()), receiptCols));//display the total
    }

    receiptLines.add(" ");

    // Right-aligned after its label; skipped entirely when the trace number is null or empty.
    if (traceNumber != null && !traceNumber.isEmpty()) {
      receiptLines.add("Trace#:" + StringHelper.padLeft("" + traceNumber, receiptCols - "Trace#:".length()));
      receiptLines.add(" ");
    }


    // RC 0 selects the approval block; any other code prints the error block with the code and its
    // response text.
    if (transaction.getRc().RC == 0) { // if no error occurred

     // Printed only when the simulator's reference option is on and the type is outside the
     // preauth family; an empty reference still takes a blank line so the layout stays fixed.
     if (ZVTClientSimulator.isUseReference() && transaction.getTransactionType() != TransactionType.PREAUTH && transaction.getTransactionType() != TransactionType.PREAUTH_CANCEL && transaction.getTransactionType() != TransactionType.CAPTURE) {
        receiptLines.add("Ref:");
        if (!StringHelper.isNullOrEmpty(transaction.getReference()))
          receiptLines.add("" + transaction.getReference());
        else
          receiptLines.add(" ");
      }

      // A new random authorization code is drawn on every build, so the customer and merchant
      // receipts of one transaction show different codes. nextInt(999999) never exceeds six
      // digits, and %06d zero-pads it.
      Random rnd = new Random();
      String authCode = String.format("%06d", rnd.nextInt(999999));

      receiptLines.add(StringHelper.centerString(I18n.getAuthorizationCodeZVTReceipt()
            + ":" + authCode, receiptCols));
      receiptLines.add(StringHelper.centerString("(RC " + transaction.getRc().RC_FOR_RECEIPT + ")", receiptCols));
      receiptLines.add(StringHelper.centerString(transaction.getRc().RESPONSE_TEXT + " " + authCode, receiptCols));
      // Nine-digit zero-padded random number on its own centered line.
      receiptLines.add(StringHelper.centerString(String.format("%09d", rnd.nextInt(999999999)), receiptCols));

      // if signature is required and it is a PURCHASE
			if (transaction.getCard().getZVTCardHolderAuthentication() == CardholderAuthentication.SIGNATURE && transaction.getTransactionType()  == TransactionType.PURCHASE) {
				receiptLines.add(" ");
				receiptLines.add(line);
				receiptLines.add(StringHelper.centerString(I18n.getSignature(), receiptCols));
			}
			else if(receiptHeader != ReceiptHeader.CUSTOMER){
				receiptLines.add(" ");
				receiptLines.add(StringHelper.centerString(transaction.getCard().getZVTCardHolderAuthentication().getCardHolderAuthenticationText(), receiptCols));
			}
			}
		else{//error occurred
      // The error block prints no authorization code and no signature area.
      receiptLines.add(StringHelper.centerString(I18n.getTXError(), receiptCols));
      receiptLines.add(" ");
      receiptLines.add(StringHelper.centerString("(RC " + transaction.getRc().RC_FOR_RECEIPT + ")", receiptCols));
      receiptLines.add(StringHelper.centerString(transaction.getRc().RESPONSE_TEXT, receiptCols));
      receiptLines.add(" ");
		}
		return receiptLines;
	}

  /**
   * Collects and returns the content of the short customer receipt
   *
   * @param transaction (PURCHASE or PURCHASE_WITH_TIP)
   * @return receiptLines list
   */
  private static List<String> buildShortCustomerTransactionReceipt(ZVTSimulatorTransaction transaction) {

    List<String> receiptLines = new LinkedList<>();

    // Brand and application name share the first line, followed by type and amount.
    receiptLines.add(transaction.getCard().getBrand() + ", " + transaction.getCard().getPrefAppName());
    receiptLines.add(I18n.getType(transaction.getTransactionType()) + ": " + String.format("%.2f", transaction.getAmount()) + " EUR");

    // Everything after the amount line is joined into one long string with no width limit, so it
    // isn't fitted to 27 columns. Example: end-of-day count 3 and receipt 12 give the receipt
    // number H003012.
    String tmp = "";
    tmp += "AH" + ZVTClientSimulator.getTid();
    tmp += " " + sdfDate.format(transaction.getTransactionDate()) + " " + sdfTime.format(transaction.getTransactionDate());


    // Receipt number
    tmp += " H" + String.format("%03d", ZVTClientSimulator.getEndOfDayCount()) + String.format("%03d", ZVTClientSimulator.getReceiptNo());
    // PAN display
    tmp += " C:" + StringHelper.maskString(transaction.getCard().getPan(), 0, transaction.getCard().getPan().length() - 4, '*');
    // AID
    tmp += " " + transaction.getCard().getAppID();

    // RC + Auth-code
    Random rnd = new Random();
    // Drawn independently of buildTransactionReceipt, so this code matches no other receipt of the
    // transaction.
    String authCode = String.format("%06d", rnd.nextInt(999999));
    tmp += " " +transaction.getRc().RC_FOR_RECEIPT + "/" + authCode;

    // cardholder authentication text
    tmp += " " + transaction.getCard().getZVTCardHolderAuthentication().getCardHolderAuthenticationText();

    receiptLines.add(tmp);

    return receiptLines;
  }

  /**
   * Builds closeBatch receipt in case that there are no totals to report
   *
   * @param timestamp transaction date/time
   * @return receiptLines list
   */
  private static List<String> buildEmptyCloseBatch(Date timestamp){
    List<String> receiptLines = new LinkedList<>();
    // Date left, time right-aligned: the 10-character date leaves 17 columns for the time.
    receiptLines.add(sdfDate.format(timestamp) + StringHelper.padLeft(sdfTime.format(timestamp), receiptCols - sdfDate.format(timestamp).length()));
    // Same terminal line format as the standard header, since this receipt carries no header.
    receiptLines.add(I18n.getTerminal() + ": AH" + ZVTClientSimulator.getTid());
    receiptLines.add(I18n.getEmptyCloseBatchMsg());

    return receiptLines;
  }

  /**
   * @return the amount as the totals count it: negative for a refund; the stored transaction keeps its amount
   */
  private static double reportedAmount(ZVTSimulatorTransaction tx) {
    // Example: a refund of 4.00 counts as -4.00, which the totals loops book on the debit side.
    return tx.getTransactionType() == TransactionType.REFUND ? tx.getAmount() * -1.0 : tx.getAmount();
  }

  /**
   * Builds totals lines for batchTotals and closeBatch
   *
   * @param turnOver the transactions to report
   * @param type     BATCH_TOTALS or CLOSE_BATCH
   * @return receiptLines list
   */
  private static List<String> buildBatchTotalsCloseBatchReceipt(List<ZVTSimulatorTransaction> turnOver, TransactionType type){
    List<String> receiptLines = new LinkedList<>();
    receiptLines.add(StringHelper.centerString(I18n.getType(type),receiptCols));

    receiptLines.add(dottedLine);

    // Transactions are grouped by brand into separate credit-card and debit-card maps; HashMap
    // gives no fixed iteration order, so brand sections may print in any order.
    Map<String, List<ZVTSimulatorTransaction>> groupedListCreditCards = new HashMap<>();
    Map<String, List<ZVTSimulatorTransaction>> groupedListDebitCards = new HashMap<>();

    for (ZVTSimulatorTransaction tx : turnOver) {

      // A brand's list is created the first time the brand appears and appended to afterwards.
      if (tx.getCard().isCreditCard()) {
        if (groupedListCreditCards.containsKey(tx.getCard().getBrand())) {
          List<ZVTSimulatorTransaction> list = groupedListCreditCards.get(tx.getCard().getBrand());
          list.add(tx);
          groupedListCreditCards.put(tx.getCard().getBrand(), list);
        } else {
          ArrayList<ZVTSimulatorTransaction> tmp = new ArrayList<>();
          tmp.add(tx);
          groupedListCreditCards.put(tx.getCard().getBrand(), tmp);
        }
      } else {
        if (groupedListDebitCards.containsKey(tx.getCard().getBrand())) {
          List<ZVTSimulatorTransaction> list = groupedListDebitCards.get(tx.getCard().getBrand());
          list.add(tx);
          groupedListDebitCards.put(tx.getCard().getBrand(), list);
        } else {
          ArrayList<ZVTSimulatorTransaction> tmp = new ArrayList<>();
          tmp.add(tx);
          groupedListDebitCards.put(tx.getCard().getBrand(), tmp);
        }
      }
    }

    // Running totals across all debit-card brands, feeding the debit subtotals and the terminal
    // totals.
    int debitCardCreditCount = 0;
    int debitCardDebitCount = 0;
    int totalTipTxCount = 0;
    double debitCardCreditTurnOver = 0, debitCardDebitTurnOver = 0, totalTipAmount = 0;

    // Running totals across all credit-card brands, for their subtotals and the terminal totals.
    int creditCardCreditCount = 0;
    int creditCardDebitCount = 0;
    double creditCardCreditTurnOver = 0, creditCardDebitTurnOver = 0;


    for (Map.Entry<String, List<ZVTSimulatorTransaction>> entry : groupedListDebitCards.entrySet()) {

      // Per-brand counters, reset for each brand.
      int creditCount = 0, debitCount = 0, tipTxCount = 0;
      double sumCredit = 0, sumDebit = 0, tipAmount = 0;

      for (ZVTSimulatorTransaction tx : entry.getValue()) {
        double amount = reportedAmount(tx);
        // Positive amounts count as credit, zero or negative ones as debit, with debit sums kept
        // positive. Example: a purchase of 10.00 and a refund of 4.00 on one brand print 1x credit
        // 10.00 and 1x debit 4.00.
        if (amount > 0) {
          creditCount++;
          debitCardCreditCount++;
          sumCredit += amount;
          debitCardCreditTurnOver += amount;
        } else {
          debitCount++;
          debitCardDebitCount++;
          sumDebit += (amount * -1.0);
          debitCardDebitTurnOver += (amount * -1.0);
        }
        // Tips are counted for every transaction with a tip, but a brand's tip line prints only
        // beneath its credit line.
        if (tx.getTipAmount() > 0){
          totalTipTxCount++;
          totalTipAmount+=tx.getTipAmount();
          tipTxCount++;
          tipAmount+=tx.getTipAmount();
        }
      }

      receiptLines.add(StringHelper.centerString(entry.getKey(), receiptCols));
      if (creditCount > 0){
        String tmp = (creditCount + "x " + I18n.getCredit());
        receiptLines.add(tmp + StringHelper.padLeft(String.format("%.2f", sumCredit), receiptCols - tmp.length()));
        if (tipTxCount > 0){
          tmp = "(" + tipTxCount + "x TIP";
          // The width is one less because the closing parenthesis follows the padded amount.
          receiptLines.add(tmp + StringHelper.padLeft(String.format("%.2f", tipAmount), receiptCols - tmp.length() - 1) + ")");
        }
      }

      if (debitCount > 0){
        String tmp = (debitCount + "x " + I18n.getDebit());
        receiptLines.add(tmp + StringHelper.padLeft(String.format("%.2f", sumDebit), receiptCols - tmp.length()));
      }

      receiptLines.add(dottedLine);
    }

    // The debit-card subtotals block appears only if at least one debit-card transaction was
    // reported.
    if (debitCardDebitCount > 0 || debitCardCreditCount > 0) {
      receiptLines.add(I18n.getSubTotals());

      if (debitCardCreditCount > 0) {
        String tmp = (debitCardCreditCount + "x " + I18n.getCredit());
        receiptLines.add(tmp + StringHelper.padLeft(String.format("%.2f", debitCardCreditTurnOver), receiptCols - tmp.length()));
      }
      if (debitCardDebitCount > 0) {
        String tmp = (debitCardDebitCount + "x " + I18n.getDebit());
        receiptLines.add(tmp + StringHelper.padLeft(String.format("%.2f", debitCardDebitTurnOver), receiptCols - tmp.length()));
      }

      receiptLines.add(dottedLine);
    }

    // Same per-brand pass for credit cards, feeding the credit-card subtotals.
    for (Map.Entry<String, List<ZVTSimulatorTransaction>> entry : groupedListCreditCards.entrySet()) {


      int creditCount = 0, debitCount = 0, tipTxCount = 0;
      double sumCredit = 0, sumDebit = 0, tipAmount = 0;

      for (ZVTSimulatorTransaction tx : entry.getValue()) {
        double amount = reportedAmount(tx);
        if (amount > 0) {
          creditCount++;
          creditCardCreditCount++;
          sumCredit += amount;
          creditCardCreditTurnOver += amount;
        } else {
          debitCount++;
          creditCardDebitCount++;
          sumDebit += amount * -1.0;
          creditCardDebitTurnOver += (amount * -1.0);
        }
        if (tx.getTipAmount() > 0){
          totalTipTxCount++;
          totalTipAmount+=tx.getTipAmount();
          tipTxCount++;
          tipAmount+=tx.getTipAmount();
        }
      }

      receiptLines.add(StringHelper.centerString(entry.getKey(), receiptCols));
      if (creditCount > 0){
        String tmp = (creditCount + "x " + I18n.getCredit());
        receiptLines.add(tmp + StringHelper.padLeft(String.format("%.2f", sumCredit), receiptCols - tmp.length()));
        if (tipTxCount > 0){
          tmp = "(" + tipTxCount + "x TIP";
          receiptLines.add(tmp + StringHelper.padLeft(String.format("%.2f", tipAmount), receiptCols - tmp.length() - 1) + ")");
        }
      }

      if (debitCount > 0){
        String tmp = (debitCount + "x " + I18n.getDebit());
        receiptLines.add(tmp + StringHelper.padLeft(String.format("%.2f", sumDebit), receiptCols - tmp.length()));
      }

      receiptLines.add(dottedLine);
    }

    // The credit-card subtotals block appears only if at least one credit-card transaction was
    // reported.
    if (creditCardDebitCount > 0 || creditCardCreditCount > 0) {
      receiptLines.add(I18n.getSubTotals());

      if (creditCardCreditCount > 0) {
        String tmp = (creditCardCreditCount + "x " + I18n.getCredit());
        receiptLines.add(tmp + StringHelper.padLeft(String.format("%.2f", creditCardCreditTurnOver), receiptCols - tmp.length()));
      }
      if (creditCardDebitCount > 0) {
        String tmp = (creditCardDebitCount + "x " + I18n.getDebit());
        receiptLines.add(tmp + StringHelper.padLeft(String.format("%.2f", creditCardDebitTurnOver), receiptCols - tmp.length()));
      }

      receiptLines.add(dottedLine);
    }

    // Terminal totals combine both card groups and always print, even as 0x with 0.00 when the
    // list is empty.
    receiptLines.add(StringHelper.centerString("TERMINAL", receiptCols));
    String tmp = (debitCardCreditCount + creditCardCreditCount + "x " + I18n.getCredit());
    receiptLines.add(tmp + StringHelper.padLeft(String.format("%.2f", debitCardCreditTurnOver + creditCardCreditTurnOver), receiptCols - tmp.length()));
    tmp = (debitCardDebitCount + creditCardDebitCount + "x " + I18n.getDebit());
    receiptLines.add(tmp + StringHelper.padLeft(String.format("%.2f", debitCardDebitTurnOver + creditCardDebitTurnOver), receiptCols - tmp.length()));


    receiptLines.add(dottedLine);
    // Fixed approval text, printed whatever the language setting.
    receiptLines.add("Admin TX genehmigt");
    receiptLines.add(I18n.getTotalsAreEqual());
    receiptLines.add("");

    // The greeting is matched case-insensitively; values other than easter or christmas add
    // nothing. The setting must be non-null.
    if (!ZVTClientSimulator.getSeasonsGreetings().isEmpty()) {
      switch (ZVTClientSimulator.getSeasonsGreetings().toUpperCase()) {
        case "EASTER":
          receiptLines.add(I18n.getEasterSeasonsGreetings());
          break;
        case "CHRISTMAS":
          receiptLines.add(I18n.getChristmasSeasonsGreetings());
          break;
        default:
          break;
      }
    }

    return receiptLines;
  }

  /**
   * Builds the diagnosis receipt
   * @return receiptLines list
   */
  private static List<String> buildDiagnosisReceipt() {
    List<String> receiptLines = new LinkedList<>();
    receiptLines.add(I18n.getType(TransactionType.DIAGNOSIS));
    receiptLines.add(" ");
    // Fixed response value 007 right-aligned after the localized label.
    receiptLines.add(I18n.getResponse() + ":" + StringHelper.padLeft("007", receiptCols - (I18n.getResponse() + ":").length()));
    receiptLines.add(StringHelper.centerString("Admin TX genehmigt", receiptCols));
    return receiptLines;
  }

  /**
   * Builds the standard receipt header
   *
   * @param receiptHeader (customer, merchant or administrative receipt)
   * @param timestamp transaction date/time
   * @param isReceiptCopy adds the receipt copy line
   * @return receiptLines list
   */
  private static List<String> createStandardReceiptHeader(ReceiptHeader receiptHeader, Date timestamp, boolean isReceiptCopy){
    List<String> receiptLines = new LinkedList<>();
    // addAll copies the shared header lines so later additions don't touch headerText.
    receiptLines.addAll(headerText);

    receiptLines.add(line);
    // Date left, time right-aligned in the 17 columns after the 10-character date.
    receiptLines.add(sdfDate.format(timestamp) + StringHelper.padLeft(sdfTime.format(timestamp), receiptCols - sdfDate.format(timestamp).length()));

    String tmpUNKW = String.format("%07d", 0);
    // end of day count
    String tmpEODCount = String.format("%04d", ZVTClientSimulator.getEndOfDayCount());
    // current receipt #
    String tmpReceiptNo = String.format("%06d", ZVTClientSimulator.getReceiptNo());

    // Seven zeros on the left, the end-of-day count centered in the 13 columns left after
    // reserving 7 on each side, and the six-digit receipt number right-aligned in whatever width
    // remains.
    String tmp = StringHelper.centerString(tmpEODCount, receiptCols - (2 * tmpUNKW.length()));
    tmp = tmpUNKW + tmp;
    tmp = tmp + StringHelper.padLeft(tmpReceiptNo, receiptCols - tmp.length());

    receiptLines.add(tmp);//{0000000}{EOD}{Rec#} e.g. {0000000}{0003}{000001}

    receiptLines.add(StringHelper.centerString(I18n.getReceipt() + " " + I18n.getHeader(receiptHeader), receiptCols)); // Receipt <merchant>
    // The copy marker appears only in the version used for the stored copy.
    if(isReceiptCopy)
      receiptLines.add(StringHelper.centerString(I18n.getType(TransactionType.RECEIPT_COPY), receiptCols));
    receiptLines.add (line);
    receiptLines.add (I18n.getTerminal() + ": AH" + ZVTClientSimulator.getTid());                                                //TID
    // Both number parts are three digits, e.g. H003001; the German label gets two extra spaces
    // before the colon.
    receiptLines.add (I18n.getReceiptNo() + (I18n.getLanguage() == I18n.Language.DE ? "  " : "") +": H" + String.format("%03d", ZVTClientSimulator.getEndOfDayCount()) + String.format("%03d", ZVTClientSimulator.getReceiptNo()));

    return receiptLines;
  }

  /**
   * Encodes the receipt lines into the hex string of the print text block
   *
   * @param receiptLines list of strings containing the receipt
   * @param type receipt type
   * @return encoded receipt
   */
  private static String buildReceiptHexString(List<String> receiptLines, ReceiptType type) {
    // Helper.decodeReceipt turns each line into a byte array; each array is then hex-encoded and
    // framed as tag 07 plus its TLV length.
    List<byte[]> decodedReceipt = Helper.decodeReceipt(receiptLines, false);


    StringBuilder rt = new StringBuilder();
    for (byte[] line : decodedReceipt) {
      String hexLine = Helper.byteArrayToHex(line);
      rt.append("07").append(Helper.calcTLVLength(hexLine)).append(hexLine);
    }
    // A fixed trailer follows the last text line.
    rt.append ("090181");
    // Wrappers are inserted at position 0 from the innermost out, so each length covers everything
    // already built: first the 25 container, then the 1F0701 field carrying the receipt type, then
    // the 06 container, finally 06D3 with its APDU length. Changing this order would change what
    // each length counts.
    rt.insert (0, "25" + Helper.calcTLVLength(rt.toString()));
    rt.insert(0, "1F0701" + type.getType());
    rt.insert(0, "06" + Helper.calcTLVLength(rt.toString()));
    rt.insert(0, "06D3" + Helper.calcAPDULength(rt.toString()));
    return rt.toString ();
  }


  /**
   * Returns a receipt copy
   *
   * @return receiptCopy
   */
  protected static String getReceiptCopy(){
    // Returns the copy stored by the last full getReceipt call, or null if none was stored since
    // the last delete.
    return receiptCopy;
  }

  /**
   * Cleans the receipt copy
   */
  protected static void deleteReceiptCopy(){
    // After this, getReceiptCopy returns null until getReceipt stores the next full receipt.
    receiptCopy = null;
  }

}
