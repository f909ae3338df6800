/*
 * Pairs each outcome with a code, an optional RC_FROM_AS code, a response text and an optional
 * receipt code, and formats the codes as two-digit uppercase hex.
 */
package at.evronix.helper;

public enum ResponseCodes {

  NO_ERROR(0, 01, "Genehmigt", "001"),
  DIAGNOSIS_NO_ERROR(0, 7, "Genehmigt", "7"),
  /**
   * This and the last two constants have no RC_FROM_AS or RC_FOR_RECEIPT, so both are null.
   */
  ABORTKEY_OR_TIMEOUT(108, null, "abort via timeout or abort-key", null),
  ERROR_DECLINED(0x05, 0xFF, "Abgelehnt", "601"),
  ERROR_NOT_ALLOWED(0x05, 0x37, "Transaktion nicht\nerlaubt", "005"),
  ERROR_SYSTEMERROR(0x05, 0xFF, "Systemfehler", "811"),
  ALREADY_REVERSED(0xB4, null, "Already reversed", null),
  REVERSAL_NOT_POSSIBLE(0xB5, null, "Reversal not possible", null);

  public final Integer RC;
  public final Integer RC_FROM_AS;
  public final String RESPONSE_TEXT;
  public final String RC_FOR_RECEIPT;

  private ResponseCodes(Integer rc, Integer rcFromAS, String responseText, String rcForReceipt) {
    RC = rc;
    RC_FROM_AS = rcFromAS;
    RESPONSE_TEXT = responseText;
    RC_FOR_RECEIPT = rcForReceipt;

  }

  /**
   * Zero-pads to two hex digits, e.g. 5 gives "05" and 0xB4 gives "B4".
   */
  public String getRC() {
    return String.format("%02X", RC);
  }
  public String getRCfromAS() {
    return String.format("%02X", RC_FROM_AS);
  }
}
