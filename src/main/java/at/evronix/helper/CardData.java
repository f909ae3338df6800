/*
 * Fixed set of card profiles that each bundle ten values for one kind of card, from pan and expiry
 * to the card reference and the first-six and last-four digit strings. Values are set once through
 * the private constructor and only read back through the getters, since no code here assigns the
 * fields anywhere else.
 */
package at.evronix.helper;

enum CardData {
  MAESTRO("12345678EEEEEEEE5401", "9999", "2E", "MAESTRO", "A0000000043060", "MAESTRO", false, "REF89909565123098043146", "670127", "5401"),
  MASTERCARD("12345678EEEE1227", "9999", "06", "MASTERCARD", "A0000000041010", "RAIFFEISEN CARD", true, "REF95288956288758987523", "546995", "1227"),
  MASTERCARD_DEBIT("12345678EEEE5057", "9999", "06", "MASTERCARD", "A0000000041010", "Debit Mastercard", true, "REF65498962321549826336", "535815", "5057"),
  VISA("12345678EEEE9846", "9999", "0A", "VISA", "A0000000031010", "Visa Credit", true, "REF78989894618895436200", "458521", "9846"),
  /**
   * appID and prefAppName are empty strings here rather than null.
   */
  VISA_PREPAID("12345678EEEE6952", "9999", "0A", "VISA", "", "", true, "REF12698850007789565121", "459089", "6952"),
  VISA_PLATINUM("12345678EEEE2312", "9999", "0A", "VISA", "A0000000031010", "Visa Platinum", true, "REF60988755132294984651", "422211", "2312"),
  /**
   * Unlike every other constant, ZVTcardTypeID, appID and prefAppName are null and cardReference,
   * firstSixDigits and lastFourDigits are empty, so callers reading these through the getters must
   * allow for null.
   */
  SVK_PREAUTH("12345678EEEE3239", "9999", null, "SVK", null, null, false, "", "", "");

  private String pan;
  private String exp;
  private String ZVTcardTypeID;
  private String brand;
  private String appID;
  private String prefAppName;
  private boolean isCreditCard;
  private String cardReference;
  private String firstSixDigits;
  private String lastFourDigits;

  private CardData(String pan, String exp, String ZVTcardTypeID, String brand, String appID, String prefAppName, boolean isCreditCard, String cardReference,
          String firstSixDigits, String lastFourDigits) {
    this.pan = pan;
    this.exp = exp;
    this.ZVTcardTypeID = ZVTcardTypeID;
    this.brand = brand;
    this.appID = appID;
    this.prefAppName = prefAppName;
    this.isCreditCard = isCreditCard;
    this.cardReference = cardReference;
    this.firstSixDigits = firstSixDigits;
    this.lastFourDigits = lastFourDigits;
  }

  public String getPan() {
    return pan;
  }

  public String getExp() {
    return exp;
  }

  public String getZVTcardTypeID() {
    return ZVTcardTypeID;
  }

  public String getBrand() {
    return brand;
  }

  public String getAppID() {
    return appID;
  }

  public String getPrefAppName() {
    return prefAppName;
  }

  /**
   * True for every constant except MAESTRO and SVK_PREAUTH.
   */
  public boolean isCreditCard() {
    return isCreditCard;
  }

  public String getCardReference() {
    return cardReference;
  }

  public String getFirstSixDigits() {
    return firstSixDigits;
  }

  /**
   * For all constants but SVK_PREAUTH this equals the last four characters of pan, e.g. "1227" for
   * MASTERCARD.
   */
  public String getLastFourDigits() {
    return lastFourDigits;
  }
}
