/*
 * Looks up receipt and display texts in German, Italian or English according to one static
 * language setting shared by the whole process. The setLanguage overloads pick the language, by
 * enum or by name with a fallback to English, and every getter switches on the current value on
 * each call, so a change applies to all later lookups. Where a language has no case of its own,
 * the default branch returns the English text. getType and getHeader turn a transaction type or a
 * receipt header into the label for the current language through private getters.
 */
package at.evronix.helper;

import at.evronix.pos.ecr.ReceiptHeader;
import at.evronix.pos.ecr.TransactionType;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.util.LinkedList;
import java.util.List;

public final class I18n {

	public static final String ELV = "ELV";
	/**
	 * Written to only when a requested language cannot be used and English is chosen instead.
	 */
	protected static final ILogger log = LogManager.getLogger();
	/**
	 * Starts as German; only the setLanguage overloads change it, and being static, one call
	 * affects every caller.
	 */
	private static Language language = Language.DE;

	public enum Language {

		/**
		 * getText returns the same two letters as the constant's name, so
		 * Language.valueOf(getText()) gives back the constant.
		 */
		EN("EN"), DE("DE"), IT("IT");

		private final String text;

		private Language(final String text) {
			this.text = text;
		}

		public String getText() {
			return this.text;
		}
	}

    public static Language getLanguage() {
      return language;
    }

    /**
     * Stores the given constant unchanged for each of EN, DE and IT; a null argument throws
     * NullPointerException from the switch before anything is stored.
     */
    public static void setLanguage(Language language) {
      switch (language) {
        case EN:
        	I18n.language = Language.EN;
          break;
        case DE:
        	I18n.language = Language.DE;
          break;
        case IT:
        	I18n.language = Language.IT;
            break;
        default:
        	I18n.language = Language.EN;
            
            log.info("Language " + language + " is not supported, using EN as default!");
          break;
      }
    }
    
	/**
	 * Upper-cases the name before Language.valueOf, so "de" or "It" are accepted; an unknown name
	 * such as "FR" makes valueOf throw IllegalArgumentException, which is caught to set EN and log
	 * it. A null name throws NullPointerException from toUpperCase, which is not caught and leaves
	 * the setting as it was.
	 */
	public static void setLanguage(final String lang) {
		try {
			I18n.language = Language.valueOf(lang.toUpperCase());
		}
		catch (IllegalArgumentException e) {
			I18n.language = Language.EN;
			log.info("Language " + lang + " is not supported, using EN as default!");
		}
	}

	/**
	 * German and English share the same text; only Italian differs.
	 */
	public static String getTip() {
		switch (language) {
			case DE:
				return "TIP";
			case IT:
				return "Mancia";
			case EN:
			default:
				return "TIP";
		}
	}
    
	public static String getAmount() {
		switch (language) {
			case DE:
				return "BETRAG";
			case IT:
				return "IMPORTO";
			case EN:
			default:
				return "AMOUNT";
		}
	}

	public static String getAuthorizationCode() {
		switch (language) {
			case DE:
				return "Genehmigungs#";
			case IT:
				return "Cod. Autorizz.";
			case EN:
			default:
				return "Auth. code";
		}
	}

	/**
	 * Each listed TransactionType goes to its own private getter, which then reads the current
	 * language; a type not listed here yields "-". A null type throws NullPointerException from
	 * the switch.
	 */
	public static String getType(TransactionType type) {
		switch (type) {

			case PURCHASE:
				return getPurchase();

			case PURCHASE_WITH_TIP:
				return getPurchaseWithTip();

			case CANCEL:
				return getCancel();

			case REFUND:
				return getRefund();

			case PREAUTH:
				return getPreauth();

			case CAPTURE:
				return getCapture();

			case PREAUTH_CANCEL:
				return getPreauthCancel();

			case DIAGNOSIS:
				return getDiagnosis();

			case BATCH_TOTALS:
				return getBatchTotals();

			case CLOSE_BATCH:
				return getCloseBatch();

			case RECEIPT_COPY:
				return getReceiptCopy();

			case CLOSE_COMMUNICATION:
				return getCloseCommunication();

			case OPEN_COMMUNICATION:
				return getOpenCommunication();

			case LOGON:
				return getLogon();

			case LOGOFF:
				return getLogoff();

			case MOTO:
				return getMoto();

			case STATUS:
				return getStatus();

			case GRATUITY:
				return getGratuity();

			default:
				return "-";
		}
	}

	/**
	 * Matches words of all three languages in the upper-cased header, so a header in any of them
	 * maps to the header text of the current language; for example "Händlerbeleg" contains
	 * "HÄNDLER" and gives the sales header. Sales words are tested first, so a header holding both
	 * kinds counts as sales, and one with neither falls back to the customer header. A null header
	 * throws NullPointerException.
	 */
	public static String getHeader(String header) {
		if (header.toUpperCase().contains("HÄNDLER") || header.toUpperCase().contains("SALES") || header.toUpperCase().contains("VENDITORE")) {
			return getHeaderSales();
		} else if (header.toUpperCase().contains("KUNDE") || header.toUpperCase().contains("CUSTOMER") || header.toUpperCase().contains("CLIENTE")) {
			return getHeaderCustomer();
		} else {
			return getHeaderCustomer();
		}
	}

	/**
	 * Only SALES gives the sales header; CUSTOMER and any other value give the customer header.
	 */
	public static String getHeader(ReceiptHeader header) {
		switch (header) {
			case SALES:
				return getHeaderSales();
			case CUSTOMER:
				return getHeaderCustomer();
			default:
				return getHeaderCustomer();
		}
	}

	private static String getHeaderCustomer() {
		switch (language) {
			case DE:
				return "KUNDENBELEG";
			case IT:
				return "COPIA CLIENTE";
			case EN:
			default:
				return "CUSTOMER";
		}
	}

	private static String getHeaderSales() {
		switch (language) {
			case DE:
				return "HÄNDLERBELEG";
			case IT:
				return "COPIA VENDITORE";
			case EN:
			default:
				return "SALES";
		}
	}

	private static String getPurchase() {
		switch (language) {
			case DE:
				return "KAUF";
			case IT:
				return "Acquisto";
			case EN:
			default:
				return "NORMAL PURCHASE";
		}
	}

	private static String getPurchaseWithTip() {
		switch (language) {
			case DE:
				return "KAUF MIT TRINKGELD";
			case IT:
				return "Acquisto TIP";
			case EN:
			default:
				return "PURCHASE WITH TIP";
		}
	}

	private static String getCancel() {
		switch (language) {
			case DE:
				return "STORNO letzte TX";
			case IT:
				return "Storno Transazione";
			case EN:
			default:
				return "CANCEL last TX";
		}
	}

	/**
	 * German and Italian return an empty string, so only English yields a label here.
	 */
	public static String getReceipt() {
		switch (language) {
			case DE:
				return "";
			case IT:
				return "";
			case EN:
			default:
				return "RECEIPT FOR";
		}
	}

	public static String getReceiptNo() {
		switch (language) {
			case DE:
				return "Beleg#";
			case IT:
				return "N. scontrino";
			case EN:
			default:
				return "Receipt#";
		}
	}

	/**
	 * Only the English case exists, so every language gets "Ref".
	 */
	public static String getReference() {
		switch (language) {
			case EN:
			default:
				return "Ref";
		}
	}

	public static String getSignature() {
		switch (language) {
			case DE:
				return "UNTERSCHRIFT KARTENINHABER";
			case IT:
				return "Firma";
			case EN:
			default:
				return "(SIGNATURE)";
		}
	}

	//TODO: translate
	private static String getOpenCommunication() {
		// Italian falls through to the English text, as does any language without its own case.
		switch (language) {
			case DE:
				return "Öffne Komminukation";
			case IT:
			case EN:
			default:
				return "Open Communication";
		}
	}

	//TODO: translate
	private static String getLogon() {
		// With only the English and default case in the switch, every language gets the same
		// English text.
		switch (language) {
			case EN:
			default:
				return "Logon";
		}
	}

	//TODO: translate
	private static String getLogoff() {
		switch (language) {
			case EN:
			default:
				return "Logoff";
		}
	}

	//TODO: translate
	private static String getMoto() {
		switch (language) {
			case EN:
			default:
				return "MO/TO";
		}
	}

	//TODO: translate
	private static String getCloseCommunication() {
		switch (language) {
			case DE:
				return "Schließe Kommunikation";
			case IT:
			case EN:
			default:
				return "Close Communication";
		}
	}

	private static String getReceiptCopy() {
		switch (language) {
			case DE:
				return "BELEGKOPIE";
			case IT:
				return "COPIA SCONTRINO";
			case EN:
			default:
				return "RECEIPT COPY";
		}
	}

	private static String getCloseBatch() {
		// Italian shares the English text through the fall-through from its empty case.
		switch (language) {
			case DE:
				return "ABSCHLUSS";
			case IT:
			case EN:
			default:
				return "CLOSE BATCH";
		}
	}

	private static String getBatchTotals() {
		switch (language) {
			case DE:
				return "ZWISCHENBERICHT";
			case IT:
			case EN:
			default:
				return "BATCH TOTALS";
		}
	}

	private static String getDiagnosis() {
		switch (language) {
			case DE:
				return "VERBINDUNGSTEST";
			case IT:
				return "Prova coll.";
			case EN:
			default:
				return "HANDSHAKE";
		}
	}

	private static String getPreauthCancel() {
		switch (language) {
			case DE:
				return "VORAUT. STORNO";
			case IT:
				return "Cancell. autorizz.";
			case EN:
			default:
				return "PREAUTH STORNO";
		}
	}

	private static String getCapture() {
		switch (language) {
			case DE:
				return "VORAUT. ABSCHLUSS";
			case IT:
				return "Chius. autorizz.";
			case EN:
			default:
				return "CAPTURE";
		}
	}

	private static String getPreauth() {
		switch (language) {
			case DE:
				return "VORAUTORISIERUNG";
			case IT:
				return "Autorizzazione";
			case EN:
			default:
				return "PRE-AUTHORIZATION";
		}
	}

	private static String getRefund() {
		switch (language) {
			case DE:
				return "GUTSCHRIFT";
			case IT:
				return "Bonifico";
			case EN:
			default:
				return "MERCHAND. RETURN";
		}
	}

	private static String getGratuity() {
		switch (language) {
			case DE:
				return "TIP";
			case IT:
				return "Mancia";
			case EN:
			default:
				return "GRATUITY";
		}
	}

	//TODO: translate
	private static String getStatus() {
		// Same text for every language, as only the English case exists.
		switch (language) {
			case EN:
			default:
				return "STATUS";
		}
	}

	/**
	 * Italian has no case here and gets the English text from the default branch.
	 */
	public static String getResponse() {
		switch (language) {
			case DE:
				return "Antwort";
			case EN:
			default:
				return "Response";
		}
	}

	public static String getDebitCount() {
		switch (language) {
			case DE:
				return "Anzahl Gutschrift";
			case EN:
			default:
				return "Debit Count";
		}
	}

	public static String getContactless() {
		switch (language) {
			case EN:
			default:
				return "Contactless";
		}
	}

	public static String getCreditCount() {
		switch (language) {
			case DE:
				return "Anzahl Bezahlt";
			case EN:
			default:
				return "Credit Count";
		}
	}

	public static String getBatchTotalsAmount() {
		switch (language) {
			case DE:
				return "Summe";
			case EN:
			default:
				return "Amount";
		}
	}

	public static String getSubTotals() {
		switch (language) {
			case DE:
				return "Zwischensumme";
			case IT:
				return "IMPORTO";
			case EN:
			default:
				return "SUBTOTALS";
		}
	}

	public static String getTotalsAreEqual() {
		switch (language) {
			case DE:
				return "Summen abgeglichen";
			case EN:
			default:
				return "TOTALS ARE EQUAL";
		}
	}

	public static String getEmptyCloseBatchMsg() {
		switch (language) {
			case DE:
				return "Abschluss - keine TX";
			case EN:
			default:
				return "Close Batch - no TX";
		}
	}

	public static String getCard() {
		switch (language) {
			case DE:
				return "Karte";
			case IT:
				return "Carta";
			case EN:
			default:
				return "Card";
		}
	}

	public static String getTerminalTotals() {
		switch (language) {
			case DE:
				return "TERMINAL SUMME";
			case EN:
			default:
				return "TERMINAL TOTALS";
		}
	}

	/**
	 * Italian reuses the same text as getAmount and getSubTotals in Italian.
	 */
	public static String getSum() {
		switch (language) {
			case DE:
				return "SUMME";
			case IT:
				return "IMPORTO";
			case EN:
			default:
				return "SUM";
		}
	}

	/**
	 * A longer label than getAuthorizationCode for German and English; Italian uses the same text
	 * in both.
	 */
	public static String getAuthorizationCodeZVTReceipt() {
		switch (language) {
			case DE:
				return "Autorisierungscode";
			case IT:
				return "Cod. Autorizz.";
			case EN:
			default:
				return "Authorization code";
		}
	}

	public static String getCredit() {
		switch (language) {
			case DE:
				return "Bezahlt";
			case EN:
			default:
				return "Credit";
		}
	}

	public static String getDebit() {
		switch (language) {
			case DE:
				return "Gutschrift";
			case EN:
			default:
				return "Debit";
		}
	}

	/**
	 * German has no case and gets the English text; only Italian has its own.
	 */
	public static String getTerminal() {
		switch (language) {
			case IT:
				return "TID";
			case EN:
			default:
				return "Terminal";
		}
	}

	/**
	 * Builds a new list on each call, 3 lines for German, 1 for Italian and 2 for English or any
	 * other language, using anonymous LinkedList subclasses filled by instance initializers;
	 * callers may change the returned list without affecting later calls.
	 */
	public static List<String> getCancelZVTReceipt() {
		switch (language) {
			case DE:
				return new LinkedList<String>() {
					{
						add("STORNO letzte");
						add("Transaktion");
						add("Transaktion storniert");
					}
				};
			case IT:
				return new LinkedList<String>() {
					{
						add("Storno Transazione");
					}
				};
			case EN:
			default:
				return new LinkedList<String>() {
					{
						add("STORNO last Transaction");
						add("Transaction canceled");
					}
				};
		}
	}

	public static String getReservationNumber() {
		switch (language) {
			case DE:
				return "Reservierung";
			case IT:
				return "Prenotazione";
			case EN:
			default:
				return "Reservation#";
		}
	}

	public static String getTXError() {
		switch (language) {
			case DE:
				return "TX FEHLGESCHLAGEN!";
			case IT:
				return "Transazione fallita!";
			case EN:
			default:
				return "UNSUCCESSFUL TX!";
		}
	}

	public static String getTxOK() {
		switch (language) {
			case DE:
				return "TX genehmigt!";
			case IT:
				return "Transazione riuscita!";
			case EN:
			default:
				return "Transaction successful!";
		}
	}

	/**
	 * German and Italian return a multi-line message with lines split by \n, while English returns
	 * an empty string.
	 */
	public static String getChristmasSeasonsGreetings() {
		switch (language) {
			case DE:
				return "Sehr geehrter evronix Partner\n \n" +
						"Wir wünschen Ihnen\n" +
						"fröhliche Weihnachten und\n" +
						"ein erfolgreiches neues\n" +
						"Jahr.\n " +
						"\nVielen Dank für Ihr\n" +
						"Vertrauen.\n" +
						" \nMit freundlichen Grüßen,\n" +
						"Ihr evronix Team";
			case IT:
				return "Egregio Partner evronix\n\n" +
						"Vi auguriamo un buon Natale\n" +
						"e un prosperoso anno nuovo.\n\n" +
						"Vi ringraziamo per la\n" +
						"Vostra fiducia.\n\n" +
						"Cordiali Saluti\n" +
						"Il Vostro team evronix";
			case EN:
			default:
				return "";
		}
	}

	/**
	 * Same layout as the Christmas text: lines split by \n for German and Italian, an empty string
	 * for English.
	 */
	public static String getEasterSeasonsGreetings() {
		switch (language) {
			case DE:
				return "Sehr geehrter evronix Partner\n\n" +
						"Wir wünschen Ihnen frohe\n" +
						"Ostern.\n\n" +
						"Vielen Dank für Ihr\n" +
						"Vertrauen.\n\n" +
						"Mit freundlichen Grüßen,\n" +
						"Ihr evronix Team";
			case IT:
				return "Egregio Partner evronix\n\n" +
						"Vi auguriamo una buona\n" +
						"Pasqua.\n\n" +
						"Vi ringraziamo per la\n" +
						"Vostra fiducia.\n\n" +
						"Cordiali Saluti\n" +
						"Il Vostro team evronix";
			case EN:
			default:
				return "";
		}
	}
}
