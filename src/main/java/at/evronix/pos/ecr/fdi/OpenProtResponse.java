/*
 * Turns a raw ASCII reply from a payment terminal into the fields of the shared Response base. The
 * byte constructor decodes the message, reads a three-letter message type after the first
 * character, and takes the payload up to the first 0x03. MES becomes a pending "*" code carrying
 * the payload as text. RES, RS1 and RS2 are cut at fixed offsets, and only the RS types carry the
 * extended card and amount fields. Brand is set before the ELV check and the text choice that read
 * it, and the RS2 step runs last so it can override the response code. The no-argument constructor
 * parses nothing.
 */
package at.evronix.pos.ecr.fdi;

import at.evronix.helper.StringHelper;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.TransactionType;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class OpenProtResponse extends Response {

    ILogger log = LogManager.getLogger();
    public OpenProtResponse() {
        super();
    }

    /**
     * Offsets are fixed, so a message shorter than the fields its type needs throws
     * StringIndexOutOfBoundsException from substring.
     */
    public OpenProtResponse(byte[] Message) {

        super();

        log.debug ("Parsing Response Message");

        Charset characterSet = Charset.forName("US-ASCII");
        String msg = new String(Message, characterSet);
        int pos;

        setVu("");

        // An 0x03 at index 0 counts as absent, and the whole message is used. Byte length equals
        // string length here because US-ASCII decodes one char per byte.
        if (msg.indexOf(0x03) > 0) {
            pos = msg.indexOf(0x03);
        } else {
            pos = Message.length;
        }

        // extract substring with payload
        String response = msg.substring(4, pos);



        // MES and the RES family are checked separately; any other type leaves every field except
        // VU untouched.
        if (msg.substring(1,4).toUpperCase().equals("MES")) {
            log.debug ("MessageType = MES, set ResponseCode to * to continue processing.");

            setResponseCode("*");
            setResponseText(response);
        }

        if ((msg.substring(1, 4).toUpperCase().equals("RES"))  ||
                (msg.substring(1, 4).toUpperCase().equals("RS1"))  ||
                (msg.substring(1, 4).toUpperCase().equals("RS2")))  {

            setResponseCode(msg.substring(4,6));
            log.debug("ResponseCode: " + getResponseCode());
            // Only the exact code "00" counts as success, and only then is a text set at this
            // point.
            setOk(getResponseCode().equals("00"));
            setResponseText(isOk() ? "Ok" : "");

            setTerminal( msg.substring(6,22).trim() );
            log.debug ("Terminal: " + getTerminal());

            setBrand(msg.substring(22,38).trim());
            log.debug ("Brand: " + getBrand());

            // A non-empty brand from a terminal id starting with "AE" is renamed to ELV, which
            // later selects the NUL-trimming branch.
            if ((!"".equals(getBrand())) && (getTerminal().toUpperCase().startsWith("AE"))) {
                setBrand("ELV");
            }

            setAuthCode(msg.substring(38,46).trim());
            log.debug ("AuthCode: " + getAuthCode());

            String txDate = msg.substring(46, 54).trim();
            String txTime = msg.substring(54, 60).trim();
            log.debug ("TransactionDate: " + txDate + txTime);
            // An empty date leaves the transaction date unset; on a ParseException the stack trace
            // is printed and the date also stays unset.
            if (!txDate.isEmpty()) {

                // Rebuilds YYYYMMDD plus HHMMSS into the "yyyy-MM-dd HH:mm:ss" pattern parsed
                // below.
                txDate = txDate.substring(0, 4) + "-" + txDate.substring(4, 6) + "-"
                        + txDate.substring(6, 8) + " " + txTime.substring(0, 2) + ":" + txTime.substring(2, 4)
                        + ":" + txTime.substring(4, 6);
                DateFormat dataetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    setTransactionDate(dataetime.parse(txDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Defaults that plain RES keeps; the RS branch replaces the transaction id.
            setTransactionId( "" );
            setServiceCode("***");


            // Comparing two characters matches RS1 and RS2 but not RES.
            if (msg.substring(1, 3).toUpperCase().equals("RS")) {

                String txType = msg.substring(60,62);
                // Codes other than 01, 11, 98 and 99 leave the transaction type unchanged.
                if (txType.equals("01")) {
                    setTransactionType(TransactionType.PURCHASE);
                } else if (txType.equals("11")) {
                    setTransactionType(TransactionType.REFUND);
                } else if (txType.equals("98")) {
                    setTransactionType(TransactionType.BATCH_TOTALS);
                } else if (txType.equals("99")) {
                    setTransactionType(TransactionType.CLOSE_BATCH);
                }
                log.debug ("TransactionType: " + getTransactionType());



                String txAmount = msg.substring(62,74);
                // The twelve digits are in hundredths, so "000000001250" becomes 12.5.
                setAmount(Double.parseDouble(txAmount)/100);
                log.debug ("Amount: " + getAmount());

                String txIdentifier = msg.substring(74,78);
                setTransactionId(txIdentifier);
                log.debug ("TransactionIdentifier: " + getTransactionId());


                // Track-style field: PAN sits between ';' and '=', and the four digits after '='
                // are YYMM, so "2612" yields expiry "12/26". Without '=' the field holds the PAN
                // alone and there is no expiry.
                String txPAN = msg.substring(78,117);
                int separator = txPAN.indexOf("=");

                if (separator >= 0) {
                    String strExpiry = txPAN.substring(separator+1,separator+5);
                    setExpiry(strExpiry.substring(2,4)+"/"+strExpiry.substring(0,2));
                    log.debug ("Expiry: " + getExpiry());
                }

                // With no ';' indexOf gives -1, so pos is 0 and the PAN starts at the field start.
                pos = txPAN.indexOf(";") + 1;
                txPAN = (separator >= 0) ? txPAN.substring(pos,separator) : txPAN.substring(pos).trim();
                setCardNumber(txPAN);
                // Only the last four PAN digits appear in the log.
                log.debug ("PAN: " + StringHelper.maskString(getCardNumber(), 0, getCardNumber().length() - 4, '*'));


                setApplicationIdentifier(msg.substring(117,133).trim());
                log.debug ("ApplicationIdentifier: " + getApplicationIdentifier());

                // Signature is flagged when the PIN indicator is "N".
                setSignature(msg.substring(133,134).toUpperCase().equals("N"));
                log.debug ("PinIndicator: " + msg.substring(133,134).toUpperCase());

                log.debug ("AuthResponseCode: " + msg.substring(134,137));

                setStan(msg.substring(137,140));
                log.debug ("Transaction Sequence: " + getStan());

                setCountryCode(msg.substring(140,142));
                log.debug ("ELVCountryCode: " + getCountryCode());

                setVu(msg.substring(142,151).trim());
                // Logs whether VU is empty, not its value.
                log.debug ("VU: " + getVu().equals(""));

                log.debug ("AvailableBalance: " + msg.substring(151,169));

                log.debug ("ResponseText: " + msg.substring(169).trim());


                // Both branches take the trimmed tail from offset 169; only the ELV text is also
                // cut at a NUL, and it is not logged.
                if (getBrand().toUpperCase().equals("ELV")) {
                    setResponseText(msg.substring(169).trim());
                    int len = (getResponseText().indexOf(0x00) > 0) ?
                        getResponseText().indexOf(0x00) :
                        getResponseText().length();
                    // Cuts the ELV text at the first NUL past position 0.
                    setResponseText(getResponseText().substring(0, len));
                } else {
                    setResponseText(msg.substring(169).trim());
                    log.debug ("ResponseText: " + getResponseText());
                }


            }


            // An RS2 with "N" at offset 28 is marked "*" like MES; otherwise the code from offsets
            // 4 to 6 is set again.
            if  (msg.substring(1, 4).toUpperCase().equals("RS2")) {
                log.debug ("Last Response Indicator: " + msg.substring(28, 29));
                setResponseCode((msg.substring(28, 29).equals("N")) ? "*" : msg.substring(4, 6));
                log.debug("ResponseCode: " + getResponseCode());
            }

        }

    }


    @Override
    public void setClientId(String clientId) {
        super.setClientId(clientId);
    }

    @Override
    public void setReference(String reference) {
        super.setReference(reference);
    }

    @Override
    public void setCountryCode(String cc) {
        super.setCountryCode(cc);
    }
}
