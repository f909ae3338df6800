package at.evronix.pos.ecr.zvt;

/**
 * Each constant is given as an octal string and stored as its decimal value, so "164" becomes 116
 * and "240" becomes 160.
 */
public enum AgeTags {
    SIXTEEN("164"),
    EIGHTEEN("166"),
    SENIOR("240"),
    NO_AGE_REQ("0");

    private final int ageDecimal;

    // Constructor, der den oktalen String im Konstruktor erhält
    AgeTags(String ageOctal) {
        // Den oktalen String in einen dezimalen int-Wert umwandeln
        this.ageDecimal = Integer.parseInt(ageOctal, 8);
    }

    // Override der toString-Methode, um den dezimalen Wert mit führender 0 als String zu zeigen
    @Override
    public String toString() {
        // The value is written in decimal with a leading "0" added, so SIXTEEN prints "0116" and
        // NO_AGE_REQ prints "00".
        return "0" + ageDecimal;
    }
}
