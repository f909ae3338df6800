/*
 * Turns one payment-terminal response APDU into the fields of the shared Response base class.
 * parse reads the class and instruction bytes, sets one of the message-kind flags and passes the
 * bytes to parseAPDU, parseIntermediateStatus or parseErrorMessage. parseAPDU strips the header
 * and walks the body one bitmap at a time. It hands a TLV container to parseTLVContainer, and any
 * leading byte it cannot match goes to parseCompletionFromStatusEnquiry, which reads a
 * length-prefixed software version and a result code. Intermediate status bytes go to the
 * registered listeners instead of into the response. extractMaxStatusCount is a separate scan over
 * a hex string that reads only tag 02.
 */
package at.evronix.pos.ecr.zvt;

import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class ZVTResponse extends Response {

  private static ILogger log = LogManager.getLogger();

  /**
   * The setters keep these three kind flags exclusive: setting one true sets the other two false,
   * and the intermediate-status setter clears all three.
   */
  private boolean      isAbortMessage = false;
  private boolean      isCompletionMessage = false;
  private boolean      isStatusInformation = false;
  private boolean      isEvronixTerminal = false;

  private double      cashbackAmount = 0.0;
  /**
   * Static, so one setting applies to every instance; it is read only when a customer receipt is
   * encoded.
   */
  protected static boolean  isCodePage437 = true;

  /**
   * Raw hex value of the RESULT_CODE_AS bitmap; null until that bitmap is parsed.
   */
  private String resultCodeFromAS;

  private String zvtCardType ="";

  /**
   * Each listener is called once per intermediate status APDU; the protected constructor replaces
   * this list.
   */
  private List<IntermediateStatusInformationListener> listeners = new ArrayList<IntermediateStatusInformationListener>();

  /**
   * Stays null unless the TLV container carries an age verification tag.
   */
  private AgeVerificationAnswer ageResponse = null;

  /**
   * Hex of the APDU most recently passed to parse; each call overwrites it.
   */
  private String currentApduOfResponse = "";

  /**
   * Constructor
   */
  public ZVTResponse() {
    // The response is not ok until a zero result code is parsed, and a signature is assumed until
    // a card technology or CVM tag says otherwise.
    setOk(false);
    setSignature(true);
    setContactless(false);

    setZVTResponse(true);
  }

  protected ZVTResponse(List<IntermediateStatusInformationListener> listeners) {
    this();
    // Keeps the caller's list object, so listeners added to that list later are also notified.
    this.listeners = listeners;
  }

  public ZVTResponse parse(byte[] data) throws ECRException {
    // The checks below are independent ifs on the first two bytes, so data needs at least two
    // bytes, and error messages read a fourth byte.
    log.debug("APDU: " + Helper.byteArrayToHex(data));

    currentApduOfResponse = Helper.byteArrayToHex(data);

    int cl = Helper.getUnsignedByte(data[0]);
    int inst = Helper.getUnsignedByte(data[1]);

    if (cl == ControlField.COMPLETION.CLASS && inst == ControlField.COMPLETION.INSTR) {
      log.debug("Parsing completion 060F");
      parseAPDU(data);
      setCompletionMessage(true);
    }

    if (cl == ControlField.ABORT_MESSAGE.CLASS && inst == ControlField.ABORT_MESSAGE.INSTR) {
      setAbortMessage(true);
    }

    if (cl == ControlField.STATUS_INFORMATION.CLASS && inst == ControlField.STATUS_INFORMATION.INSTR) {
      log.debug("Parsing status information 040F");
      setStatusInformation(true);
      parseAPDU(data);
    }

    if (cl == ControlField.PRINT_TEXTBLOCK.CLASS && inst == ControlField.PRINT_TEXTBLOCK.INSTR) {
      log.debug("Parsing print text block 06D3");
      parseAPDU(data);
    }

    if (cl == ControlField.INTERMEDIATE_STATUS.CLASS && inst == ControlField.INTERMEDIATE_STATUS.INSTR) {
      log.debug("Parsing intermediate status information 04FF");
      parseIntermediateStatus(data);
      setIntermediateStatusInformation(true);
    }

    if (cl == ControlField.ERROR_MESSAGE.CLASS && inst == ControlField.ERROR_MESSAGE.INSTR) {
      log.debug("Parsing error message");
      // The error code is the fourth byte; the body is not parsed as bitmaps.
      parseErrorMessage(Arrays.asList(data[3]));
    }

    // Only the class byte is matched, and any nonzero instruction byte is taken as the result code
    // itself and passed to parseErrorMessage.
    if (cl == ControlField.NEGATIVE_COMPLETION.CLASS && inst > 0) {
      log.debug("Parsing negative completion");
      parseErrorMessage(Arrays.asList(data[1]));
      setAbortMessage(true);
    }

    if (cl == ControlField.VENDING_STATUS.CLASS && inst == ControlField.VENDING_STATUS.INSTR) {
      log.debug("Parsing wait on vending machine");
      parseAPDU(data);
    }

    // Returns this instance, so values from earlier calls stay unless a later APDU overwrites
    // them.
    return this;
  }

  /**
   * Walks the hex string tag by tag. Each tag has two hex chars, and its value is skipped by a
   * fixed width or by an F-prefixed length. Only tag 02 is read. Tags are compared as uppercase
   * text, so lowercase hex letters end the scan at the default branch. If the string is cut short
   * or a length is not numeric, the error is logged and any value already found is returned.
   */
  public Optional<Integer> extractMaxStatusCount(String apdu) {
    Optional<Integer> result = Optional.empty();

    if (apdu == null || apdu.isEmpty()) {
      log.error("Error parsing: APDU is null or empty");
      return result;
    }

    int pos = 6; // Skips Command (4 chars) and Length (2 chars)
    int length = apdu.length();

    try {
      while (pos < length) {
        // 1. Read the 2-character Tag
        String tag = apdu.substring(pos, pos + 2);
        pos += 2;

        switch (tag) {
          // --- Fixed Lengths (Update pos += Length * 2) ---
          case "04":
            pos += 12; // 6 bytes of data
            break;
          case "05":
            pos += 2;  // 1 byte of data
            break;
          case "0E":
            pos += 4;  // 2 bytes of data
            break;
          case "19":
            pos += 2;  // 1 byte of data
            break;
          case "01":
            pos += 2;  // 1 byte of data
            break;

          // --- Variable Lengths ---
          case "23": // LL-Format
          case "2D": // LL-Format
          case "22": // LL-Format
            // LL fields such as F0F3 skip four length chars plus 3 bytes, which is 10 chars in
            // total.
            pos = advanceLLVar(apdu, pos);
            break;

          // --- The Requested Value ---
          case "02":
            // The value is one byte read as hex, so "0A" gives 10.
            int maxStatusCount = Integer.parseInt(apdu.substring(pos, pos + 2), 16);
            result = Optional.of(maxStatusCount);
            pos += 2; // 1 byte of data
            break;

          case "06":
            // Tag 06 ends the scan but keeps any count already found.
            pos = length; // Treated as the last field, stop parsing
            break;

          case "24": // LLL-Format
          case "3C": // LLL-Format
            // LLL fields such as F0F1F2 skip six length chars plus 12 bytes, which is 30 chars in
            // total.
            pos = advanceLLLVar(apdu, pos);
            break;

          case "49":
          case "3A":
            pos += 4;  // 2 bytes of data
            break;

          default:
            // If we encounter an unknown tag, we must Stop or we risk
            // reading the Value as a Tag, causing corruption.
            log.warn("Unknown tag encountered: {}. Halting parse to prevent offset misalignment.");
            // An unknown tag also discards a count read before it, so a value is returned only
            // when every tag up to the end or up to 06 was known.
            pos = length;
            result = Optional.empty();
            break;
        }
      }
    }
    catch (IndexOutOfBoundsException indexOutOfBoundsException) {
      // The result keeps whatever was set before the string ran out.
      log.error("Hex string ended unexpectedly at position {}");
    }
    catch (NumberFormatException numberFormatException) {
      log.error("Failed to parse numeric value from hex at position {}");
    }

    return result;
  }

  /**
   * Helper for LL format (2 length bytes F0-F9, one decimal digit each, as parseAPDU reads them)
   */
  private int advanceLLVar(String hex, int pos) {
    // Read 2 bytes (4 hex chars), e.g. F1F2 gives 12 DATA BYTES
    int lengthInBytes = Integer.parseInt(hex.substring(pos, pos + 4).replace("F", ""));
    // Advance pointer: 4 (for the length bytes) + (lengthInBytes * 2 hex chars)
    return pos + 4 + (lengthInBytes * 2);
  }

  /**
   * Helper for LLL format (3 length bytes F0-F9)
   */
  private int advanceLLLVar(String hex, int pos) {
    // Read 3 bytes (6 hex chars) representing the number of DATA BYTES
    int lengthInBytes = Integer.parseInt(hex.substring(pos, pos + 6).replace("F", ""));
    // Advance pointer: 6 chars (3 length bytes) + (lengthInBytes * 2)
    return pos + 6 + (lengthInBytes * 2);
  }

  /**
   * Parse the response from APDU to get out BMPs and TLV-fields
   *
   * @param apdu
   * @throws ECRException
   */
  private void parseAPDU(byte[] apdu) throws ECRException {
    // A body of three bytes or less holds only the class, instruction and length bytes, so there
    // are no bitmaps.
    if (apdu.length <= 3) {
      // nothing to do
      return;
    }

    boolean moreContentToParse = true;
    LinkedList <Byte> content = new LinkedList<Byte>();

    /* Remove CLASS, INSTR and LENGTH byte/bytes */
    int i = 3;
    // A length byte of 0xFF means two more length bytes follow, so the bitmaps start at index 5.
    if (Helper.getUnsignedByte(apdu[2]) == 0xFF) {
      i = 5;
    }
    for (; i < apdu.length; i++) {
      content.add(apdu[i]);
    }

    // Each pass matches the first remaining byte against the BMP values, reads that bitmap's
    // length, copies and removes its bytes, and stores the value. The loop stops when the list is
    // empty or the first byte matches no bitmap.
    do {
      moreContentToParse = false; //assume that there is no Apdu left when a "continue" occurs

      for (BMP bmp : BMP.values()) {
        if (Helper.getUnsignedByte(content.get(0)) != bmp.BMP) {
          // BMP not recognized
          continue;
        }
        // At least one bitmap matched, so another pass follows while bytes remain.
        moreContentToParse = true;
        // Parse length from LL or LLL type BMPs
        if (bmp.type == "LLVAR") {
          // Negative bytes format as unsigned hex, so length bytes F1 F2 give "F1F2"; removing the
          // Fs leaves "12", which is 12 data bytes. The length is stored on the enum constant, so
          // it holds the latest value parsed for that bitmap.
          String tmp = String.format("%X%X", content.get(1), content.get(2));
          content.subList(1, 3).clear();
          tmp = tmp.replaceAll("F", "");
          bmp.length = Integer.parseInt(tmp);
        } else if (bmp.type == "LLLVAR") {
          String tmp = String.format("%X%X%X", content.get(1), content.get(2), content.get(3));
          content.subList(1, 4).clear();
          tmp = tmp.replaceAll("F", "");
          bmp.length = Integer.parseInt(tmp);
        } else if (bmp.type == "TLV") {
          // Below 0x81 the byte is the length itself; 0x81 means one more length byte follows, and
          // 0x82 means two bytes follow, high byte first. For example, 82 01 2C gives 256 + 44 =
          // 300.
          if (Helper.getUnsignedByte(content.get(1)) < 0x81) {
            bmp.length = Helper.getUnsignedByte(content.get(1));
            // Remove length byte
            content.subList(1, 2).clear();
          } else if (Helper.getUnsignedByte(content.get(1)) == 0x81) {
            bmp.length = Helper.getUnsignedByte(content.get(2));
            // Remove length byte
            content.subList(1, 3).clear();
          } else if (Helper.getUnsignedByte(content.get(1)) == 0x82) {
            bmp.length = Helper.getUnsignedByte(content.get(2)) * 0x100 + Helper.getUnsignedByte(content.get(3));
            // Remove length byte
            content.subList(1, 4).clear();
          }
          log.debug("TLV-length: " + bmp.length);
        }
        // Copied into a new list because subList is a view that the clear on the next step would
        // empty.
        List<Byte> values = new LinkedList<Byte>(content.subList(1, 1 + bmp.length));
        // Bytes arrangement is kept during conversion
        String value = Helper.byteArrayToHex(Helper.byteListToByteArray(values));
        // Remove all used bytes. Bytes arrangement is kept during removal
        content.subList(0, 1 + bmp.length).clear();
        switch (bmp) {
        case TERMINAL_ID:
          setTerminal(value);
          // The ID is also checked against the eight-digit terminal pattern, and the result is
          // stored as a flag.
          setEvronixTerminal(this.checkEvronixTerminal(getTerminal()));
          log.info("BMP: " + BMP.TERMINAL_ID + ", TERMINAL ID: " + value + " (" + this.isEvronixTerminal + ")");
          break;
        case AMOUNT:
        {
          double amount = Helper.BCDAmountToDouble(value);
          log.info("BMP: " + BMP.AMOUNT + ", Amount: " + amount);
          setAmount(amount);
        }
        break;
        case CC:
        {
          // Both branches store the raw numeric code; the map lookup only changes the log text.
          if (ApplicationLayer.numericToCurrency.containsKey(value)) {
            log.info("BMP: " + BMP.CURRENCY + ", CC: Currency: " + ApplicationLayer.numericToCurrency.get(value) + " (" + value + ")");
            setCurrency(value);
          }
          else {
            log.info("BMP: " + BMP.CC + ", CC: " + value);
            setCurrency(value);
          }
        }
        break;
        case RESULT_CODE:
          // The hex value is parsed into one byte to look up its description.
          String rcText = new ErrorMessages((byte) Integer.parseInt(value, 16)).getDefinition();
          if (Helper.byteArrayToHex(apdu).equals("84FF00")) {
            value = "Transaction canceled";
          }
          log.info("BMP: " + BMP.RESULT_CODE + ", RC: " + value + " - " + rcText);
          setResponseCode(value);
          setResponseText(rcText);
          // Only a zero code sets ok; a nonzero code leaves ok as it was.
          if (Integer.decode("0x" + value) == 0) {
            setOk(true);
          }
          break;
        case TIME:
        {
          // TIME carries only HHmmss, so the day is taken from the stored transaction date, or
          // from today if none is stored. For example, 143005 becomes 14:30:05 on that day,
          // whichever of TIME and DATE comes first.
          Date date = getTransactionDate();
          if (date == null) {
            date = new Date();
          }
          try {
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern("HHmmss");
            Date time = sdf.parse(value);
            String tmp = String.format("%tH%tM%tS %tm%td%ty", time, time, time, date, date, date);
            sdf.applyPattern("HHmmss MMddyy");
            setTransactionDate(sdf.parse(tmp));
            sdf.applyPattern("HH:mm:ss");
            log.info("BMP: " + BMP.TIME + ", Time: " + sdf.format(getTransactionDate()));
          }
          catch (ParseException e) {
            throw new ECRException(e);
          }
        }
        break;
        case DATE:
          try {
            Date time = getTransactionDate();
            if (time == null) {
              time = new Date();
            }
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern("MMddyy");
            // DATE carries only month and day, so the current calendar year is appended before
            // parsing. The time of day comes from the stored date, or from now.
            Date date = sdf.parse(value + Calendar.getInstance().get(Calendar.YEAR));
            String tmp = String.format("%tH%tM%tS %tm%td%ty", time, time, time, date, date, date);
            sdf.applyPattern("HHmmss MMddyy");
            setTransactionDate(sdf.parse(tmp));
            sdf.applyPattern("dd.MM.yyyy");
            log.info("BMP: " + BMP.DATE + ", Date: " + sdf.format(getTransactionDate()));
          }
          catch (ParseException e) {
            throw new ECRException(e);
          }
          break;
        case EXPIRE:
          log.info("BMP: " + BMP.EXPIRE + ", EXP: " + value);
          setExpiry(value);
          break;
        case PAN:
          log.info("BMP: " + BMP.PAN + ", PAN: " + value);
          setPAN(value);
          break;
        case RESULT_CODE_AS:
          log.info("BMP: " + BMP.RESULT_CODE_AS + ", RC from AS: " + value);
          setResultCodeFromAS(value);
          break;
        case RECEIPT_NO:
          log.info("BMP: " + BMP.RECEIPT_NO + ", Receipt#: "  + value);
          // The receipt number is stored both as the STAN and as the receipt number.
          setStan(value);
          setReceiptNo(value);
          break;
        case TRACE:
          log.info("BMP: " + BMP.TRACE + ", Trace#: " + value);
          setTransactionId(value);
          break;
        case CARD_TYPE:
          log.info("BMP: " + BMP.CARD_TYPE + ", Cardtype: " + value);
          setZVTCardType(value);
          break;
        case CARD_NAME:
        {
          // The value bytes are decoded as ASCII and trimmed before they are stored as the brand.
          String brand =  Helper.hexToASCII(value).trim();
          log.info("BMP: " + BMP.CARD_NAME + ", Cardname: " + brand);
          setBrand(brand);
        }
        break;
        case TLV_CONTAINER:
          // Parse TLV-container
          parseTLVContainer(values);
          break;
        default:
          break;
        }
        // Leaves the BMP scan after the first match, so the next pass starts again from the first
        // BMP value.
        break;
      }

      // A byte that matched no bitmap ends the loop; the remainder is then tried as a software
      // version followed by a result code.
      if (!moreContentToParse) {
        if (!parseCompletionFromStatusEnquiry(content)) {
          log.warn("Can't parse all BMPs: " + Helper.byteArrayToHex(Helper.byteListToByteArray(content)));
        }
      }
    }
    while (content.size() > 0 && moreContentToParse);
  }

  /**
   * This is because
   * the completion command don't have <LL>
   * but the status inquiry HAVE a <LL> for the SW version.
   *
   * @param content
   * @return
   */
  private boolean parseCompletionFromStatusEnquiry(List<Byte> content) {
    // Work on a copy of the list. If parsing the version or all error messages failed we received some
    // other APDU we want to process in later steps.
    List<Byte> tmpList = new ArrayList<Byte>(content);

    // Reads three F-prefixed length digits, so F0 F0 F5 gives 5 version bytes. These are decoded
    // as CP437, and the next byte is read as the result code. If the list is empty or a length is
    // not numeric, it returns false. The version and result code are set before the final size
    // check, so a false return can still leave them changed.
    try {
      // Parse length of the SW version
      String tmp = String.format("%X%X%X", tmpList.get(0), tmpList.get(1), tmpList.get(2));
      tmpList.subList(0, 3).clear();
      tmp = tmp.replaceAll("F", "");
      int length = Integer.parseInt(tmp);
      byte[] values = new byte[length];
      for (int i = 0; i < length; i++) {
        values[i] = tmpList.get(i);
      }
      try {
        String swVersion = new String(values, "CP437");
        log.info("SW-Version: " + swVersion);
        setSwVersion(swVersion);
      }
      catch (UnsupportedEncodingException e) {
        log.error(e.getMessage());
      }
      tmpList.subList(0, 0 + length).clear();
      parseErrorMessage(tmpList);
      tmpList.subList(0, 1).clear();
    }
    catch (NumberFormatException e) {
      // String probably is not a number. We probably received a different APDU.
      // Content should still contain the unprocessed APDU.
      return false;
    } catch (IndexOutOfBoundsException e) {
      // Processing the data ended with an Index out of bounds. We probably received a different APDU.
      // Content should still contain the unprocessed APDU.
      return false;
    }
    // True only when the version and one result code byte used up exactly the remaining bytes.
    if(tmpList.size() == 0) {
      // Processing was successful, the list content should contain nothing to process in the next step.
      return true;
    }
    // Unprocessed bytes remain.
    return false;
  }

  /**
   * Parses a result code byte
   *
   * @param data
   */
  private void parseErrorMessage(List<Byte> data) {
    // Only the first byte is read. A zero code sets ok; any other code leaves ok unchanged.
    ErrorMessages rcText = new ErrorMessages(data.get(0));
    log.info(String.format("RC: %2X - %s", rcText.getErrorID(), rcText.getDefinition()));
    setResponseCode(String.format("%X", rcText.getErrorID()));
    setResponseText(rcText.getDefinition());
    if (rcText.getErrorID() == 0) {
      setOk(true);
    }
  }

  /**
   * TLV
   *
   * @param tlvContainer
   */
  private void parseTLVContainer(List<Byte> tlvContainer) {

    log.debug("parsing TLV-container " + Helper.byteArrayToHex(Helper.byteListToByteArray(tlvContainer)));

    // These flags and the list of receipt lines persist across tags, so a receipt type tag must
    // come before its end tag to send the lines to the right receipt setter.
    boolean     isConstructed = false;
    boolean     customerReceipt = false;
    boolean     administraiveReceipt = false;
    List<byte[]> receipt = new LinkedList<byte[]>();
    String temp = null;

    // The outer loop runs until the container is empty. The inner loop repeats while the tag just
    // read is constructed.
    while (tlvContainer.size() > 0) {
      do {
        // Byte arrangement is kept in BitSet-mask
        BitSet bitMask = BitSet.valueOf(new byte[]{ tlvContainer.get(0) });
        // BitSet numbers bits from the low end, so bit 5 is 0x20, the constructed flag of the
        // first tag byte.
        isConstructed = bitMask.get(5);
        // Read TAG
        int tag = 0;
        int pos = 1;
        tag = tlvContainer.get(0);
        if (tag < 0) {
          // get unsigned byte
          tag &= 0xFF;
        }
        // A first byte of 0x1F means the tag goes on. Following bytes are appended while their bit
        // 7 (0x80) is set, so 1F 41 gives tag 0x1F41.
        if (tlvContainer.get(0) == 0x1F || tlvContainer.get(0) == 0xFF) {
          do {
            bitMask = BitSet.valueOf(new byte[]{ tlvContainer.get(pos) });
            String tmp = String.format("%02X", tag);
            tmp += String.format("%02X", tlvContainer.get(pos));
            tag = Integer.parseInt(tmp, 16);
            pos++;
          }
          while (bitMask.get(7));
        }
        // Removes the tag bytes so the length starts at index 0.
        tlvContainer.subList(0, pos).clear();
        // Get length
        int len = 0;
        // Uses the same length scheme as the TLV bitmap: a single byte below 0x81, or one or two
        // following bytes after 0x81 or 0x82.
        if (Helper.getUnsignedByte(tlvContainer.get(0)) < 0x81) {
          len = Helper.getUnsignedByte(tlvContainer.get(0));
          // Remove length byte
          tlvContainer.subList(0, 1).clear();
        } else if (Helper.getUnsignedByte(tlvContainer.get(0)) == 0x81) {
          len = Helper.getUnsignedByte(tlvContainer.get(1));
          // Remove length byte
          tlvContainer.subList(0, 2).clear();
        } else if (Helper.getUnsignedByte(tlvContainer.get(0)) == 0x82) {
          len = Helper.getUnsignedByte(tlvContainer.get(1)) * 0x100 + Helper.getUnsignedByte(tlvContainer.get(2));
          // Remove length byte
          tlvContainer.subList(0, 3).clear();
        }
        // Get value, bytes arrangement is kept during copying

        byte[] values = new byte[len];
        for (int i = 0; i < len; i++) {
          values[i] = tlvContainer.get(i);
        }
        // A constructed tag's value is left in the list, so the next pass reads the nested tags
        // inside it.
        if (!isConstructed) {
          tlvContainer.subList(0, len).clear();
        }
        log.debug("Tag: " + String.format("%02X", tag) + " len: " + len + " Constructed: " + isConstructed + " Values: "
            + Helper.byteArrayToHex(values));
        if (tag == TAG.TEXT_LINES.TAG) {
          receipt.add(values);
        }
        else if (tag == TAG.RECEIPT_END.TAG) {
          // If neither the customer flag nor the administrative flag is set, the lines go to the
          // merchant receipt. Only the customer receipt uses the static code-page setting.
          if(customerReceipt) {
            // End of customer receipt, encode before storing
            setCustomerReceipt(Helper.encodeReceipt(receipt, isCodePage437));
            log.debug("set customer receipt");
          } else if(administraiveReceipt){
            // End of administrative receipt, encode before storing
            setAdministrativeReceipt(Helper.encodeReceipt(receipt));
            log.debug("set administrative receipt");
          } else if (!customerReceipt ){
            // End of merchant receipt, encode before storing
            setMerchantReceipt(Helper.encodeReceipt(receipt));
            log.debug("set merchant receipt");
          }
        } else if (tag == TAG.RECEIPT_TYPE.TAG) {
          // Type 2 sends later lines to the customer receipt and type 1 sends them back to
          // merchant. Type 3 sets the administrative flag, which is never cleared in this method.
          if (values[0] == 1) {
            customerReceipt=false;
          } else if (values[0] == 2){
            customerReceipt =true;
          } else if (values[0] == 3) {
            administraiveReceipt = true;
          }
        } else if (tag == TAG.REFERENCE.TAG) {
          setReference(Helper.hexToASCII(Helper.byteArrayToHex(values)));
          log.info("Reference: " + getReference());
        } else if (tag == TAG.CARD_TECHNOLOGY.TAG) {
          // Value 2 also clears the signature flag. Value 1 clears only the contactless flag, and
          // other values change nothing.
          switch (values[0]) {
          case 1:
            setContactless( false);
            break;
          case 2:
            setContactless( true);
            setSignature(false);
            break;
          default:
            break;
          }
          log.info("CTLS: " + isContactless());
        } else if (tag == TAG.CARDHOLDER_AUTHENTICATION.TAG) {
          // Each known code sets both the CVM text and the signature flag. Codes 5 and 6 give the
          // same text, and unknown codes leave both unchanged.
          switch (values[0]) {
          case 0:
            setCVM("NO CVM");
            setSignature(false);
            break;
          case 1:
            setCVM("SIGNATURE");
            setSignature(true);
            break;
          case 2:
            setCVM("ONLINE PIN");
            setSignature(false);
            break;
          case 3:
            setCVM("OFFLINE ENCRYPTED PIN");
            setSignature(false);
            break;
          case 4:
            setCVM("OFFLINE PIN");
            setSignature(false);
            break;
          case 5:
            setCVM("OFFLINE PIN + SIGNATURE");
            setSignature(true);
            break;
          case 6:
            setCVM("OFFLINE PIN + SIGNATURE");
            setSignature(true);
            break;
          case 7:
            setCVM("ONLINE PIN + SIGNATURE");
            setSignature(true);
            break;
          case (byte)0xFF:
            setCVM("ONLINE PIN");
            setSignature(false);
            break;
          default:
            break;
          }
          log.info("CVM: " + getCVM());
          log.info("SIGNATURE: " + isSignature());
        } else if (tag == TAG.APPLICATION_ID.TAG) {
          setApplicationIdentifier(Helper.byteArrayToHex(values));
          log.info("APP ID: " + getApplicationIdentifier());
        } else if (tag == TAG.APPLICATION_PREFFERED_NAME.TAG) {
          // Stored in the same field as the application ID tag, so whichever of the two tags comes
          // later wins.
          String tmp = Helper.byteArrayToCP437(values);
          log.info("PREF APP NAME: " + tmp);
          setApplicationIdentifier(tmp);
        }
        else if (tag == TAG.TRACE_NUMBER_LONG.TAG) {
          log.info("Tracenumber long format: " + Helper.byteArrayToHex(values));
          setTransactionId(Helper.byteArrayToHex(values));
        }
        else if (tag == TAG.TIP_AMOUNT.TAG) {
          log.info("Tip amount: " + Helper.byteArrayToHex(values));
          setTipAmount(Helper.BCDAmountToDouble(Helper.byteArrayToHex(values)));
        }
        else if (tag == TAG.NUMBER_OF_REMAINING_POINTS.TAG) {
          log.info("Remaining bonus points: " + Helper.byteArrayToHex(values));
          // Read with the BCD amount conversion and rounded to the nearest whole number of points.
          int tmp = (int)Math.round(Helper.BCDAmountToDouble(Helper.byteArrayToHex(values)));
          setRemainingBonusPoints(tmp);
        }
        else if (tag == TAG.BONUS_POINTS_EQUIVALENT_AMOUNT.TAG) {
          double tmp = Helper.BCDAmountToDouble(Helper.byteArrayToHex(values));
          log.info("Bonus points equivalent amount: " + tmp);
          setBonusPointsEquivalentAmount(tmp);
        }
        else if (tag == TAG.CASHBACK_AMOUNT.TAG) {
          double tmp = Helper.BCDAmountToDouble(Helper.byteArrayToHex(values));
          log.info("Cashback amount: " + tmp);
          setCashbackAmount(tmp);
        } else if (String.format("%02X", tag).equals(TAG.AGE_VERIFICATION_RESULT.toString())) {
          temp = Helper.byteArrayToHex(values);
          this.setAgeTag(temp);
          log.info("AgeCheck response: " + AgeVerificationAnswer.fromHexValue(temp).getDescription());
        }
        else if (String.format("%02X", tag).equals(TAG.CURRENCY.toString())) {
          temp = Helper.byteArrayToHex(values);
          this.setCurrency(temp);
          log.info("Currency in response: " + temp);
        }
      } while (isConstructed);
    }
  }

  /**
   * Intermediate Status Information
   *
   * @param apdu
   * @throws ECRException
   */
  private void parseIntermediateStatus(byte[] apdu) throws ECRException {
    // The status is the fourth byte, so the APDU needs at least four bytes. Each listener gets its
    // own status object, and with no listeners the byte is only logged.
    log.debug("Intermediate Status Information: " + apdu[3]);
    for (IntermediateStatusInformationListener listener : this.listeners) {
      listener.intermediateStatusInformation(new IntermediateStatusInformation(apdu[3]));
    }
  }

  /**
   * Evronix terminal IDs are 8 digits. They start with "00", followed by 0, 1, 3, 4 or 5. tid must
   * not be null.
   */
  protected boolean checkEvronixTerminal(String tid) {
    // Evronix terminal IDs: 8 digits, starting with "00" followed by 0, 1, 3, 4 or 5
    String pattern = "[0][0][01345][0-9]{5,5}";
    // matches must cover the whole string, so "00312345" passes, while "00212345" (third digit 2)
    // and any string not exactly eight characters long fail.
    return tid.matches(pattern);
  }

  protected boolean isAbortMessage() {
    return isAbortMessage;
  }

  private void setAbortMessage(boolean isAbortMessage) {
    // The other two flags take the opposite value, so passing true makes abort the only kind set.
    this.isAbortMessage = isAbortMessage;
    this.isCompletionMessage = !isAbortMessage;
    this.isStatusInformation = !isAbortMessage;
  }

  protected boolean isCompletionMessage() {
    return isCompletionMessage;
  }

  private void setCompletionMessage(boolean isCompletionMessage) {
    this.isCompletionMessage = isCompletionMessage;
    this.isAbortMessage = !isCompletionMessage;
    this.isStatusInformation = !isCompletionMessage;
  }

  protected String getResultCodeFromAS() {
    return resultCodeFromAS;
  }

  private void setResultCodeFromAS(String resultCodeFromAS) {
    this.resultCodeFromAS = resultCodeFromAS;
  }

  public String getZVTCardType() {
    return zvtCardType;
  }

  private void setZVTCardType(String cardType) {
    this.zvtCardType= cardType;
  }


  protected boolean isStatusInformation() {
    log.debug("Currentnt state of isStatusInfo: " + isStatusInformation);
    return isStatusInformation;
  }

  private void setStatusInformation(boolean isStatusInformation) {
    this.isStatusInformation = isStatusInformation;
    this.isAbortMessage = !isStatusInformation;
    this.isCompletionMessage = !isStatusInformation;
  }

  protected boolean isIntermediateStatusInformation() {
    return isStatusInformation;
  }

  private void setIntermediateStatusInformation(boolean isIntermediateStatusInformation) {
    // Passing true clears all three kind flags, so an intermediate status reports none of the
    // abort, completion or status kinds.
    this.isStatusInformation = !isIntermediateStatusInformation;
    this.isAbortMessage = !isIntermediateStatusInformation;
    this.isCompletionMessage = !isIntermediateStatusInformation;
  }

  public String getSWVersion() {
    return super.getSwVersion();
  }

  @Override
  public double getAmount() {
    return super.getAmount();
  }

  @Override
  protected void setAmount(double amount) {
    super.setAmount(amount);
  }

  @Override
  public String getMerchantReceipt() {
    return super.getMerchantReceipt();
  }

  @Override
  public String getCustomerReceipt() {
    return super.getCustomerReceipt();
  }

  @Override
  public String getTerminalID() {
    return super.getTerminalID();
  }

  @Override
  public String getApplicationIdentifier() {
    return super.getApplicationIdentifier();
  }

  @Override
  public String getBrand() {
    return super.getBrand();
  }

  @Override
  public String getCardNumber() {
    return super.getCardNumber();
  }

  @Override
  public String getCurrency() {
    return super.getCurrency();
  }

  @Override
  public String getCVM() {
    return super.getCVM();
  }

  @Override
  public String getExpiry() {
    return super.getExpiry();
  }

  @Override
  public String getPAN() {
    return super.getPAN();
  }

  @Override
  public String getReceiptNo() {
    return super.getReceiptNo();
  }

  @Override
  public String getReference() {
    return super.getReference();
  }

  @Override
  protected void setReference(String reference) {
    super.setReference(reference);
  }

  @Override
  public String getResponseCode() {
    return super.getResponseCode();
  }

  @Override
  public String getResponseText() {
    return super.getResponseText();
  }

  @Override
  public String getStan() {
    return super.getStan();
  }

  @Override
  public String getTerminal() {
    return super.getTerminal();
  }

  @Override
  public Date getTransactionDate() {
    return super.getTransactionDate();
  }

  @Override
  public String getTransactionId() {
    return super.getTransactionId();
  }

  @Override
  public double getCashbackAmount() {
    // Cashback lives in this class's own field, not in the base class; setCashbackAmount writes
    // it.
    return this.cashbackAmount;
  }

  protected boolean isEvronixTerminal() {
    return isEvronixTerminal;
  }

  private void setEvronixTerminal(boolean isEvronixTerminal) {
    this.isEvronixTerminal = isEvronixTerminal;
  }

  @Override
  protected void setTransactionType(TransactionType transactionType) {
    super.setTransactionType(transactionType);
  }

  @Override
  protected void setOk(boolean isOk) {
    super.setOk(isOk);
  }

  @Override
  protected void setResponseCode(String responseCode) {
    super.setResponseCode(responseCode);
  }

  @Override
  protected void setResponseText(String responseText) {
    super.setResponseText(responseText);
  }

  @Override
  protected void setCurrency(String currency) {
    super.setCurrency(currency);
  }

  @Override
  protected void setCashbackAmount(double value) {
    this.cashbackAmount = value;
  }

  protected void setAgeTag(String tag) {
    // The hex text is converted at once, so getAgeResponse returns the converted answer, not the
    // hex.
    this.ageResponse = AgeVerificationAnswer.fromHexValue(tag);
  }

  public AgeVerificationAnswer getAgeResponse() {
    return this.ageResponse;
  }

  @Override
  public String toString() {
    // Uses the default date pattern and expects a transaction date to have been parsed or set.
    return "Ok: " + isOk() + " TransactionDate: " + (new SimpleDateFormat()).format(getTransactionDate());
  }

  public String getCurrentApduOfResponse() {
    // Empty until parse is first called.
    return currentApduOfResponse;
  }

}
