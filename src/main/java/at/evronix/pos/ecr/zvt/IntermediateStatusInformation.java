/*
 * Turns one status byte reported by a payment terminal during a ZVT exchange into a fixed pair of
 * English and German display texts. The protected constructor does all the work. It widens the
 * byte through Helper.getUnsignedByte, picks a case by that number, and stores the raw byte with
 * the two texts. No field is reassigned after construction, so the getters and toString only read
 * what the constructor chose. Codes with no case still produce an object, with placeholder texts
 * and a logged warning, rather than an exception from this class.
 */
package at.evronix.pos.ecr.zvt;

import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

/**
 * Based on the stateValue send by ZVT a message is set.
 */
public class IntermediateStatusInformation {

    /**
     * Logger fetched in the constructor and used only when the status code falls through to the
     * default branch.
     */
    private ILogger log;

    /**
     * The byte exactly as received, stored unchanged in every branch including the default. It
     * keeps Java's signed range, so a code of 200 is held here as -56.
     */
    private byte hex;

    /**
     * English text for the code. It may contain \r\n to split it over several display lines.
     */
    private String messageEN;

    /**
     * German counterpart of messageEN. Every branch sets both texts together, so the two always
     * describe the same code.
     */
    private String messageDE;

    /**
     * Protected, so only classes in this package or subclasses can build one. The switch has a
     * default branch and each branch assigns all three fields, so no input byte leaves a field
     * unset.
     */
    protected IntermediateStatusInformation(byte stateValue) {
        // The logger is obtained before the switch because the default branch needs it to report
        // an unlisted code.
        this.log = LogManager.getLogger();

        // The switch works on the widened value rather than the raw byte. Labels such as 199, 200
        // and 255 lie above 127, so they can only match if getUnsignedByte maps a negative byte
        // into that upper range, for example byte -56 to 200.
        switch (Helper.getUnsignedByte(stateValue)) {
            // Codes 0 to 29 map to single-line texts. Each branch repeats the hex assignment, so
            // hex is set whichever case matches.
            case 0:
                this.hex = stateValue;
                this.messageEN = "PT is waiting for amount-confirmation";
                this.messageDE = "BZT wartet auf Betragbest\u00e4tigung";
                break;
            // Codes 1 and 2 yield identical texts, so only getHex tells them apart. The same holds
            // for 65 and 66, and for 241 and 242.
            case 1:
                this.hex = stateValue;
                this.messageEN = "Please watch PIN-Pad";
                this.messageDE = "Bitte Anzeigen auf dem PIN-Pad beachten";
                break;
            case 2:
                this.hex = stateValue;
                this.messageEN = "Please watch PIN-Pad";
                this.messageDE = "Bitte Anzeigen auf dem PIN-Pad beachten";
                break;
            case 3:
                this.hex = stateValue;
                this.messageEN = "Not accepted";
                this.messageDE = "Vorgang nicht m\u00f6glich";
                break;
            case 4:
                this.hex = stateValue;
                this.messageEN = "PT is waiting for response from FEP";
                this.messageDE = "BZT wartet auf Antwort vom FEP";
                break;
            case 5:
                this.hex = stateValue;
                this.messageEN = "PT is sending auto-reversal";
                this.messageDE = "BZT sendet Autostorno";
                break;
            case 6:
                this.hex = stateValue;
                this.messageEN = "PT is sending post-bookings";
                this.messageDE = "BZT sendet Nachbuchungen";
                break;
            case 7:
                this.hex = stateValue;
                this.messageEN = "Card not admitted";
                this.messageDE = "Karte nicht zugelassen";
                break;
            case 8:
                this.hex = stateValue;
                this.messageEN = "Card unknown / undefined";
                this.messageDE = "Karte unbekannt / undefiniert";
                break;
            case 9:
                this.hex = stateValue;
                this.messageEN = "Expired card";
                this.messageDE = "Karte verfallen";
                break;
            case 10:
                this.hex = stateValue;
                this.messageEN = "Insert card";
                this.messageDE = "Karte einstecken";
                break;
            case 11:
                this.hex = stateValue;
                this.messageEN = "Please remove card!";
                this.messageDE = "Bitte Karte entnehmen!";
                break;
            case 12:
                this.hex = stateValue;
                this.messageEN = "Card not readable";
                this.messageDE = "Karte nicht lesbar";
                break;
            case 13:
                this.hex = stateValue;
                this.messageEN = "Processing error";
                this.messageDE = "Vorgang abgebrochen";
                break;
            case 14:
                this.hex = stateValue;
                this.messageEN = "Please wait...";
                this.messageDE = "Vorgang wird bearbeitet bitte warten...";
                break;
            case 15:
                this.hex = stateValue;
                this.messageEN = "PT is commencing an automatic end-of-day batch";
                this.messageDE = "BZT leitet einen automatischen Kassenabschluss ein";
                break;
            case 16:
                this.hex = stateValue;
                this.messageEN = "Invalid card";
                this.messageDE = "Karte ung\u00fcltig";
                break;
            case 17:
                this.hex = stateValue;
                this.messageEN = "Balance display";
                this.messageDE = "Guthabenanzeige";
                break;
            case 18:
                this.hex = stateValue;
                this.messageEN = "System malfunction";
                this.messageDE = "Systemfehler";
                break;
            case 19:
                this.hex = stateValue;
                this.messageEN = "Payment not possible";
                this.messageDE = "Zahlung nicht m\u00f6glich";
                break;
            case 20:
                this.hex = stateValue;
                this.messageEN = "Credit not sufficient";
                this.messageDE = "Guthaben nicht ausreichend";
                break;
            case 21:
                this.hex = stateValue;
                this.messageEN = "Incorrect PIN";
                this.messageDE = "Geheimzahl falsch";
                break;
            case 22:
                this.hex = stateValue;
                this.messageEN = "Limit not sufficient";
                this.messageDE = "Limit nicht ausreichend";
                break;
            case 23:
                this.hex = stateValue;
                this.messageEN = "Please wait...";
                this.messageDE = "Bitte warten...";
                break;
            case 24:
                this.hex = stateValue;
                this.messageEN = "PIN try limit exceeded";
                this.messageDE = "Geheimzahl zu oft falsch";
                break;
            case 25:
                this.hex = stateValue;
                this.messageEN = "Card-data incorrect";
                this.messageDE = "Kartendaten falsch";
                break;
            case 26:
                this.hex = stateValue;
                this.messageEN = "Service-mode";
                this.messageDE = "Servicemodus";
                break;
            case 27:
                this.hex = stateValue;
                this.messageEN = "Approved. Please fill-up";
                this.messageDE = "Autorisierung erfolgt. Bitte tanken";
                break;
            case 28:
                this.hex = stateValue;
                this.messageEN = "Approved. Please take goods";
                this.messageDE = "Zahlung erfolgt. Bitte Ware entnehmen";
                break;
            case 29:
                this.hex = stateValue;
                this.messageEN = "Declined";
                this.messageDE = "Autorisierung nicht m\u00f6glich";
                break;
            // The listing jumps from 29 to 38 and later from 44 to 65, so codes 30 to 37 and 45 to
            // 64 take the default branch.
            case 38:
                this.hex = stateValue;
                this.messageEN = "PT is waiting for input of the mobilenumber";
                this.messageDE = "BZT wartet auf Eingabe der Mobilfunknummer";
                break;
            case 39:
                this.hex = stateValue;
                this.messageEN = "PT is waiting for repeat of mobile number";
                this.messageDE = "BZT wartet auf Wiederholung der Mobilfunknummer";
                break;
            case 40:
                this.hex = stateValue;
                this.messageEN = "Currency selection, please wait...";
                this.messageDE = "W\u00e4hrungsauswahl, bitte warten...";
                break;
            case 41:
                this.hex = stateValue;
                this.messageEN = "Language selection, please wait...";
                this.messageDE = "Sprachauswahl, bitte warten...";
                break;
            case 42:
                this.hex = stateValue;
                this.messageEN = "For loading please insert card";
                this.messageDE = "Zum Laden Karte einstecken";
                break;
            case 43:
                this.hex = stateValue;
                this.messageEN = "Emergency transaction, please wait";
                this.messageDE = "Offline-Notbetrieb, bitte warten";
                break;
            case 44:
                this.hex = stateValue;
                this.messageEN = "Application selection, please wait";
                this.messageDE = "Auswahl Debit/Kredit, bitte warten";
                break;
            // From here on, most codes repeat the text of the code 64 lower and add a second line
            // asking to remove the card: 65 matches 1, 67 matches 3 and 73 matches 9. For example,
            // byte 0x43 is 67 = 3 + 64, which gives "Not accepted", then \r\n, then "Please remove
            // card!".
            case 65:
                this.hex = stateValue;
                this.messageEN = "Please watch PIN-Pad\r\nPlease remove card!";
                this.messageDE = "Bitte Anzeigen auf dem PIN-Pad beachten\r\nBitte Karte entnehmen!";
                break;
            case 66:
                this.hex = stateValue;
                this.messageEN = "Please watch PIN-Pad\r\nPlease remove card!";
                this.messageDE = "Bitte Anzeigen auf dem PIN-Pad beachten\r\nBitte Karte entnehmen!";
                break;
            case 67:
                this.hex = stateValue;
                this.messageEN = "Not accepted\r\nPlease remove card!";
                this.messageDE = "Vorgang nicht m\u00f6glich\r\nBitte Karte entnehmen!";
                break;
            case 68:
                this.hex = stateValue;
                this.messageEN = "PT is waiting for response from FEP\r\nPlease remove card!";
                this.messageDE = "BZT wartet auf Antwort vom FEP\r\nBitte Karte entnehmen!";
                break;
            case 69:
                this.hex = stateValue;
                this.messageEN = "PT is sending auto-reversal\r\nPlease remove card!";
                this.messageDE = "BZT sendet Autostorno\r\nBitte Karte entnehmen!";
                break;
            case 70:
                this.hex = stateValue;
                this.messageEN = "PT is sending post-booking\r\nPlease remove card!";
                this.messageDE = "BZT sendet Nachbuchungen\r\nBitte Karte entnehmen!";
                break;
            case 71:
                this.hex = stateValue;
                this.messageEN = "Card not admitted\r\nPlease remove card!";
                this.messageDE = "Karte nicht zugelassen\r\nBitte Karte entnehmen!";
                break;
            case 72:
                this.hex = stateValue;
                this.messageEN = "Card unknown / undefined\r\nPlease remove card!";
                this.messageDE = "Karte unbekannt / undefiniert\r\nBitte Karte entnehmen!";
                break;
            case 73:
                this.hex = stateValue;
                this.messageEN = "Expired card\r\nPlease remove card!";
                this.messageDE = "Karte verfallen\r\nBitte Karte entnehmen!";
                break;
            case 74:
                this.hex = stateValue;
                this.messageEN = "";
                this.messageDE = "";
                break;
            // 75 equals 11 + 64, and code 11 already asks to remove the card, so that request
            // appears once here rather than twice.
            case 75:
                this.hex = stateValue;
                this.messageEN = "Please remove card!";
                this.messageDE = "Bitte Karte entnehmen!";
                break;
            case 76:
                this.hex = stateValue;
                this.messageEN = "Card not readable\r\nPlease remove card!";
                this.messageDE = "Karte nicht lesbar\r\nBitte Karte entnehmen!";
                break;
            case 77:
                this.hex = stateValue;
                this.messageEN = "Processing error\r\nPlease remove card!";
                this.messageDE = "Vorgang abgebrochen\r\nBitte Karte entnehmen!";
                break;
            case 78:
                this.hex = stateValue;
                this.messageEN = "Please wait\r\nPlease remove card!";
                this.messageDE = "Vorgang wird bearbeitet bitte warten...\r\nBitte Karte entnehmen!";
                break;
            // The \r\n breaks here fall mid-phrase, spreading one sentence over three display
            // lines. Any caller that logs or prints the text on a single line also receives these
            // control characters.
            case 79:
                this.hex = stateValue;
                this.messageEN = "PT is commencing an automatic end-ofday\r\nbatch\r\nPlease remove card!";
                this.messageDE = "BZT leitet einen automatischen Kassenabschluss\r\nein\r\nBitte Karte entnehmen!";
                break;
            case 80:
                this.hex = stateValue;
                this.messageEN = "Invalid card\r\nPlease remove card!";
                this.messageDE = "Karte ung\u00fcltig\r\nBitte Karte entnehmen!";
                break;
            case 81:
                this.hex = stateValue;
                this.messageEN = "Balance display\r\nPlease remove card!";
                this.messageDE = "Guthabenanzeige\r\nBitte Karte entnehmen!";
                break;
            case 82:
                this.hex = stateValue;
                this.messageEN = "System malfunction\r\nPlease remove card!";
                this.messageDE = "Systemfehler\r\nBitte Karte entnehmen";
                break;
            case 83:
                this.hex = stateValue;
                this.messageEN = "Payment not possible\r\nPlease remove card!";
                this.messageDE = "Zahlung nicht m\u00f6glich\r\nBitte Karte entnehmen!";
                break;
            case 84:
                this.hex = stateValue;
                this.messageEN = "Credit not sufficient\r\nPlease remove card!";
                this.messageDE = "Guthaben nicht ausreichend\r\nBitte Karte entnehmen!";
                break;
            case 85:
                this.hex = stateValue;
                this.messageEN = "Incorrect PIN\r\nPlease remove card!";
                this.messageDE = "Geheimzahl falsch\r\nBitte Karte entnehmen!";
                break;
            case 86:
                this.hex = stateValue;
                this.messageEN = "Limit not sufficient\r\nPlease remove card!";
                this.messageDE = "Limit nicht ausreichend\r\nBitte Karte entnehmen!";
                break;
            case 87:
                this.hex = stateValue;
                this.messageEN = "Please wait...\r\nPlease remove card!";
                this.messageDE = "Bitte warten...\r\nBitte Karte entnehmen!";
                break;
            case 88:
                this.hex = stateValue;
                this.messageEN = "PIN try limit exceeded\r\nPlease remove card!";
                this.messageDE = "Geheimzahl zu oft falsch\r\nBitte Karte entnehmen!";
                break;
            case 89:
                this.hex = stateValue;
                this.messageEN = "Card-data incorrect\r\nPlease remove card!";
                this.messageDE = "Kartendaten falsch\r\nBitte Karte entnehmen!";
                break;
            case 90:
                this.hex = stateValue;
                this.messageEN = "Service-mode\r\nPlease remove card!";
                this.messageDE = "Servicemodus\r\nBitte Karte entnehmen!";
                break;
            case 91:
                this.hex = stateValue;
                this.messageEN = "Approved. Please fill-up\r\nPlease remove card!";
                this.messageDE = "Autorisierung erfolgt. Bitte tanken\r\nBitte Karte entnehmen!";
                break;
            case 92:
                this.hex = stateValue;
                this.messageEN = "Approved. Please take goods\r\nPlease remove card!";
                this.messageDE = "Zahlung erfolgt. Bitte Ware entnehmen\r\nBitte Karte entnehmen!";
                break;
            // There is no case 93, so that code takes the default branch. 94 carries the text of
            // 29 with the removal line added.
            case 94:
                this.hex = stateValue;
                this.messageEN = "Declined\r\nPlease remove card!";
                this.messageDE = "Autorisierung nicht m\u00f6glich\r\nBitte Karte entnehmen!";
                break;
            case 102:
                this.hex = stateValue;
                this.messageEN =
                        "PT is waiting for input of the mobil-number\r\nPlease remove card!";
                this.messageDE =
                        "BZT wartet auf Eingabe der Mobilfunknummer\r\nBitte Karte entnehmen!";
                break;
            case 103:
                this.hex = stateValue;
                this.messageEN =
                        "PT is waiting for repeat of the mobilnumber\r\nPlease remove card!";
                this.messageDE =
                        "BZT wartet auf Wiederholung der Mobilfunknummer\r\nBitte Karte entnehmen!";
                break;
            // 104 and 105 have no removal variant. The next listed code is 199, so 106 to 198 all
            // reach the default branch.
            case 104:
                this.hex = stateValue;
                this.messageEN = "PT has detected customer card insertion";
                this.messageDE = "BZT hat Einstecken der Kundenkarte erkannt";
                break;
            case 105:
                this.hex = stateValue;
                this.messageEN = "Please select DCC";
                this.messageDE = "Bitte DCC ausw\u00e4hlen";
                break;
            // Codes from 199 upward are reachable only through the unsigned widening in the switch
            // expression, because as raw Java bytes they are negative.
            case 199:
                this.hex = stateValue;
                this.messageEN = "PT is waiting for input of the mileage";
                this.messageDE = "BZT wartet auf Eingabe des Kilometerstands";
                break;
            case 200:
                this.hex = stateValue;
                this.messageEN = "PT is waiting for cashier";
                this.messageDE = "BZT wartet auf Kassierer";
                break;
            case 201:
                this.hex = stateValue;
                this.messageEN = "PT is commencing an automatic diagnosis";
                this.messageDE = "BZT leitet eine automatische Diagnose ein";
                break;
            case 202:
                this.hex = stateValue;
                this.messageEN = "PT is commencing an automatic initialisation";
                this.messageDE = "BZT leitet eine automatische Initialisierung\r\nein";
                break;
            case 203:
                this.hex = stateValue;
                this.messageEN = "Merchant-journal full";
                this.messageDE = "H\u00e4ndlerjournal voll";
                break;
            case 204:
                this.hex = stateValue;
                this.messageEN = "Debit advice not possible, PIN required";
                this.messageDE = "Lastschrift nicht m\u00f6glich, PIN notwendig";
                break;
            case 210:
                this.hex = stateValue;
                this.messageEN = "Connecting dial-up";
                this.messageDE = "DF\u00dc-Verbindung wird hergestellt";
                break;
            case 211:
                this.hex = stateValue;
                this.messageEN = "Dial-up connection made";
                this.messageDE = "DF\u00dc-Verbindung besteht";
                break;
            case 224:
                this.hex = stateValue;
                this.messageEN = "PT is waiting for application-selection";
                this.messageDE = "BZT wartet auf Anwendungsauswahl";
                break;
            case 225:
                this.hex = stateValue;
                this.messageEN = "PT is waiting for language-selection";
                this.messageDE = "BZT wartet auf Sprachauswahl";
                break;
            case 226:
                this.hex = stateValue;
                this.messageEN = "PT requests to use the cleaning card";
                this.messageDE = "BZT fordert auf, die Reinungskarte zu\r\nbenutzen";
                break;
            case 241:
                this.hex = stateValue;
                this.messageEN = "Offline";
                this.messageDE = "Offline";
                break;
            case 242:
                this.hex = stateValue;
                this.messageEN = "Offline";
                this.messageDE = "Offline";
                break;
            case 243:
                this.hex = stateValue;
                this.messageEN = "Offline transaction";
                this.messageDE = "Offline-Transaktion";
                break;
            // 255 is the largest value an unsigned byte can take. For this code messageDE holds
            // the same English text as messageEN.
            case 255:
                this.hex = stateValue;
                this.messageEN = "no appropriate ZVT status code matches\r\nthe status. See TLV tags 24 and 07";
                this.messageDE = "no appropriate ZVT status code matches\r\nthe status. See TLV tags 24 and 07";
                break;
            // Any code without a case still yields a usable object: hex keeps the raw byte, both
            // texts become "???", and a warning is logged. Callers can detect this outcome by
            // comparing a message with "???", since no listed code produces that text.
            default:
                this.hex = stateValue;
                this.messageEN = "???";
                this.messageDE = "???";
                // %02X on a byte prints its unsigned value as two hex digits. So byte -98, which
                // is the unlisted code 158, is logged as 0x9E rather than as a negative number.
                this.log.warn(String.format("Cant't parse intermediate status information 0x%02X", stateValue));
        }

    }

    /**
     * Formats the code as two uppercase hex digits followed by both texts. Byte -56 (code 200)
     * becomes "C8-PT is waiting for cashier | BZT wartet auf Kassierer". Any \r\n inside a message
     * carries over into the result.
     */
    @Override
    public String toString() {
        return String.format("%02X-%s | %s", hex, messageEN, messageDE);
    }

    /**
     * Returns the raw signed byte, not the widened number the switch matched on. For code 200 this
     * gives -56, so a caller comparing against values above 127 has to mask with 0xFF first.
     */
    public byte getHex() {
        return hex;
    }

    /**
     * Never null, because every branch assigns a string literal.
     */
    public String getMessageEN() {
        return messageEN;
    }

    /**
     * German text for the same code. For 241, 242, 255 and the default branch it equals messageEN.
     */
    public String getMessageDE() {
        return messageDE;
    }
}
