/*
 * Holds two-byte bonus points transaction codes; toString prints four uppercase hex digits for the
 * loyalty TLV containers.
 */
package at.evronix.pos.ecr.zvt;

enum BonusPointsTransactionType {

    CARD_TOPUP(0x474C),
    COLLECT_BONUS_POINTS(0x4D45),
    REDEEM_BONUS_POINTS(0x4D53),
    ENQUIRE_BONUS_POINTS(0x4D55),
    CREDIT_BONUS_POINTS(0x4D57);

    protected final int INSTR;

    BonusPointsTransactionType(int INSTR) {
        this.INSTR = INSTR;
    }

    @Override
    public String toString() {
        return String.format("%04X",INSTR);
    }

}
