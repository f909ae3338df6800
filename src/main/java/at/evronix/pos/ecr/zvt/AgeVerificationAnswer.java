package at.evronix.pos.ecr.zvt;

/**
 * Answer codes are looked up by their numeric value, and each value appears only once.
 */
public enum AgeVerificationAnswer {
    MIN_AGE_NOT_REACHED(0x00, "Minimum age not reached"),
    MIN_AGE_REACHED(0x01, "Minimum age reached"),
    CARD_NOT_SUPPORTED(0x02, "Card not supported"),
    VERIFICATION_NOT_SUPPORTED(0x03, "Verification not supported");

    private final int value;  // Hexadezimalwert als Integer
    private final String description;  // Beschreibung der Alterscodierung

    // Konstruktor für jedes Enum
    AgeVerificationAnswer(int value, String description) {
        this.value = value;
        this.description = description;
    }

    // Getter für den Wert
    public int getValue() {
        return value;
    }

    // Getter für die Beschreibung
    public String getDescription() {
        // Prints the code as two hex digits followed by the text, e.g. "0x01 - Minimum age
        // reached".
        return String.format("0x%02X - %s", value, description);
    }

    // Methode, um ein Enum anhand des Hexadezimalwerts zu finden
    public static AgeVerificationAnswer fromHexValue(String hexValue) {

        // A null or empty input returns null instead of throwing, so callers must handle a null
        // result.
        if(hexValue == null || hexValue.isEmpty()) {
            return null;
        }

        // An optional "0x" or "0X" prefix is stripped, so "0x01", "01" and "1" all resolve to
        // MIN_AGE_REACHED.
        if(hexValue.startsWith("0x") || hexValue.startsWith("0X")) {
            hexValue = hexValue.substring(2);
        }
        int intValue = 0;
        try {
            intValue = Integer.parseInt(hexValue, 16);
        } catch (NumberFormatException e) {
            // Non-hex text and well-formed hex that matches no constant both end in
            // IllegalArgumentException.
            throw new IllegalArgumentException("Invalid hex value: " + hexValue);
        }
        for (AgeVerificationAnswer ageCode : values()) {
            if (ageCode.value == intValue) {
                return ageCode;
            }
        }
        throw new IllegalArgumentException("Unknown value: " + hexValue);
    }

    // Override der toString-Methode, um den Wert zu zeigen
    @Override
    public String toString() {
        return String.format("0x%02X", value);
    }
}
