/*
 * Maps each TLV tag name to its numeric id, and toString renders that id as uppercase hex so
 * ApplicationLayer can concatenate it directly into APDU strings.
 */
package at.evronix.pos.ecr.zvt;

/**
 * ZVT BMP TLV TAGs (used for fields of the format TLV)
 */
enum TAG {

    TEXT_LINES(0x07),
    RECEIPT_END(0x09),
    PRINT_TEXTS(0x25),
    RECEIPT_TYPE(0x1F07),
    CARDHOLDER_AUTHENTICATION(0x1F10),
    CARD_TECHNOLOGY(0x1F12),
    REFERENCE(0x1F24),
    TRACE_NUMBER_LONG(0x1F2B),
    APPLICATION(0x60),
    APPLICATION_ID(0x43),
    APPLICATION_PREFFERED_NAME(0x44),
    PAYMENT_TYPE(0x2F),
    TIP_AMOUNT(0x1F36),
    BONUS_POINTS_CONTAINER(0xE1),
    BONUS_POINTS_TRANSACTION_TYPE(0xC1),
    NUMBER_OF_BONUS_POINTS(0xC2),
    NUMBER_OF_REMAINING_POINTS(0xC3),
    BONUS_POINTS_EQUIVALENT_AMOUNT(0xC5),
    CASHBACK_AMOUNT(0x1F25),
    AGE_CHECK(0x1F6B), /* LL=01, followed by the required age */
    AGE_VERIFICATION_RESULT(0x1F6C);


    final int TAG;

    TAG(int tag) {
        this.TAG = tag;
    }

    @Override
    public String toString() {
        // "%02X" pads only to two digits, so 0x07 gives "07" while two-byte tags such as 0x1F24
        // give "1F24".
        return String.format("%02X", TAG);
    }
}
