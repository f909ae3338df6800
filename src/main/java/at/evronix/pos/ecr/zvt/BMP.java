/*
 * Lists the ZVT bitmap fields with their one-byte codes, a format name and a fixed byte length.
 * The builders in this package concatenate a constant straight into the hex APDU strings. For
 * that, toString prints only the two-digit code, and the data itself is appended by the caller.
 * The format names are plain strings, and a length of 0 goes with the variable formats LLVAR,
 * LLLVAR and TLV.
 */
package at.evronix.pos.ecr.zvt;

enum BMP{
    TIMEOUT(0x01,"BIN", 1),
    MAX_STATUS_INFO(0x02,"BIN",1),
    SERVICE_BYTE(0x03,"BIN",1),
    AMOUNT(0x04,"BCD",6),
    PUMP_NO(0x05,"BIN",1),
    TLV_CONTAINER(0x06,"TLV",0),
    TRACE(0x0B,"BCD",3),
    TIME(0x0C,"BCD",3),
    DATE(0x0D,"BCD",2),
    EXPIRE(0x0E,"BCD",2),
    SEQ_NO(0x17,"BCD",2),
    PAYMENT_TYPE(0x19,"BIN",1),
    PAN(0x22,"LLVAR",0),
    TRACK2(0x23,"LLVAR",0),
    TRACK3(0x24,"LLVAR",0),
    RESULT_CODE(0x27,"BIN",1),
    TERMINAL_ID(0x29,"BCD",4),
    VU_NUMBER(0x2A,"ASCII",15),
    TRACK1(0x2D,"LLVAR",0),
    CHIP_DATA(0x2E,"LLLVAR",0),
    ORIGINAL_TRACE(0x37,"BCD",3),
    CVC(0x3A,"BCD",2),
    ADDITIONAL_TEXT(0x3C,"LLLVAR",0),
    PASSWORD(0x3D,"BCD",3),
    CC(0x49,"BCD",2),
    INDIVIDUAL_TOTALS(0x60,"LLLVAR",0),
    IMAGE_REQUEST(0x70,"INT", 4),
    IMAGE_SIZE(0x71,"INT", 4),
    IMAGE_MIME(0x72,"INT", 1),
    IMAGE_ENCODING(0x73,"INT", 1),
    IMAGE_CHUNK(0x74,"INT", 1),
    IMAGE_INDEX_CHUNK(0x75,"INT", 1),
    RECEIPT_NO(0x87,"BCD",2),
    TURNOVER_TOTAL(0x88,"BCD",3),
    CARD_TYPE(0x8A,"BIN",1),
    CARD_NAME(0x8B,"LLVAR",0),
    CARD_TYPE_ID(0x8C,"BIN",1),
    GELDKARTE(0x9A,"LLLVAR",0),
    RESULT_CODE_AS(0xA0,"BIN",1),
    CHIP_DATA_EFID(0xA7,"LLVAR",0),
    DATE1(0xAA,"BCD",3),
    EF_INFO(0xEF,"LLLVAR",0),
    AID_PARM(0xBA,"BIN",5),
    ALGORITHM_KEY(0xD0,"BIN",1),
    PIN_DATA(0xD1,"LLVAR",0),
    CARD_OUTPUT_DIR(0xD2,"BIN",1),
    DUKPT_KEY(0xD3,"BIN",1),
    MIN_LENGTH_INPUT(0xE0,"BIN",1),
    TEXT2_LINE1(0xE1,"LLVAR",0),
    TEXT2_LINE2(0xE2,"LLVAR",0),
    TEXT2_LINE3(0xE3,"LLVAR",0),
    TEXT2_LINE4(0xE4,"LLVAR",0),
    TEXT2_LINE5(0xE5,"LLVAR",0),
    TEXT2_LINE6(0xE6,"LLVAR",0),
    TEXT2_LINE7(0xE7,"LLVAR",0),
    TEXT2_LINE8(0xE8,"LLVAR",0),
    MAX_LENGTH_INPUT_1(0xE9,"BIN",1),
    ECHO_INPUT(0xEA,"BIN",1),
    MAC(0xEB,"BIN",8),
    TEXT1_LINE1(0xF1,"LLVAR",0),
    TEXT1_LINE2(0xF2,"LLVAR",0),
    TEXT1_LINE3(0xF3,"LLVAR",0),
    TEXT1_LINE4(0xF4,"LLVAR",0),
    TEXT1_LINE5(0xF5,"LLVAR",0),
    TEXT1_LINE6(0xF6,"LLVAR",0),
    TEXT1_LINE7(0xF7,"LLVAR",0),
    TEXT1_LINE8(0xF8,"LLVAR",0),
    NO_BEEPS(0xF9,"BIN",1),
    CARD_READER_ACTIVATION(0xFA,"BIN",1),
    CONFIRM_INPUT(0xFB,"BIN",1),
    DIALOG_CONTROL(0xFC,"BIN",1),
    CURRENCY(0x49,"BCD",4),
    SELECT_DISPLAY(0xfd, "BIN",1);


    /**
     * Holds the field's code, 0x00 to 0xFF, which toString prints as the prefix in front of that
     * field's data.
     */
    protected final int BMP;
    protected final String type;
    /**
     * Holds the fixed data length in bytes for the BCD, BIN, ASCII and INT fields, and 0 when the
     * length depends on the data.
     */
    protected int length;

    BMP(int bmp, String type, int length) {
        this.BMP = bmp;
        this.type = type;
        this.length = length;
    }

    /**
     * Prints the code as two uppercase hex digits; e.g. AMOUNT gives "04" and RESULT_CODE_AS gives
     * "A0".
     */
    @Override
    public String toString() {
        return String.format("%02X", BMP);
    }




}
