/*
 * Maps the one-character transaction-origin codes found in requests to constants, with get doing
 * the reverse lookup from code to constant.
 */
package at.evronix.pos.ecr.tecs;

/**
 * Identification of a transaction origin.
 */
enum TecsTxOriginIdentifier {

    FACE2FACE       ("1"),
    MOTO            ("2"),
    CAPTURE         ("4"),
    PRE_AUTHORIZATION  ("5"),
    BALANCE         ("7"),
    AVT             ("8");

    // Code to identify the transaction origin
    private String code;

    TecsTxOriginIdentifier(String c) {
        code = c;
    }

    public String getCode() {
        return code;
    }

    /**
     * Scans values() in order and returns null for a code with no constant, such as "3".
     */
    public static TecsTxOriginIdentifier get(String code) {
        for(TecsTxOriginIdentifier type : TecsTxOriginIdentifier.values()) {
            if(type.getCode().equals(code)) {
                return type;
            }
        }
        return null;
    }
}
