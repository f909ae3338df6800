package at.evronix.pos.ecr.fdi;

import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.nio.charset.Charset;

public class OpenProt {
    static ILogger log = LogManager.getLogger();

    private static byte STX = 0x02;
    private static byte ETX = 0x03;

    public static byte[] GetInitMessage(String CashRegisterId) {
        // A fixed 10-byte frame is used, so the id may be at most 6 characters; any unused
        // trailing bytes stay 0.
        byte[] Result = new byte[10];

        // Example: id "1" gives "B1D1" in bytes 0 to 3 and 0x0D at index 4.
        int pos = CashRegisterId.length() + 3; // Index directly after "B1D" + id

        //Semi-Result is the ASCII representation of the message, for example 42 31 44 31 for B1D1.
        Charset characterSet = Charset.forName("US-ASCII");
        String initMessage = "B1D" + CashRegisterId;
        byte[] semiResult = initMessage.getBytes(characterSet);

        //Fill Result with Semi-Result
        for (int i = 0; i < semiResult.length; i++) {
            Result[i] = semiResult[i];
        }

        //Add a 0D to the end of the Request, so it knows its boundaries.
        Result[pos] = 0x0D;
        return Result;
    }

    public static byte[] GetClosingMessage() {
        byte[] Result = new byte[1];
        // A single byte of value 4, sent before the port is closed.
        Result[0] = 4;
        return Result;
    }

    public static byte[] GetAcknowledgeMessage() {
        byte[] Result = new byte[1];
        Result[0] = 6;
        return Result;
    }

    public static byte CalcLRC(byte[] buffer, int DataLength){
        int LRC =0;
        // XOR starts at index 1 and skips STX; with DataLength = msg.length() + 1 the ETX is
        // included.
        for (int i = 1; i <= DataLength; i++) {
            LRC ^= buffer[i];
        }
        return (byte) LRC;
    }

    public static byte[] GetPurchaseMessage(double amount, boolean ecrprint, String Reference) {
        return GetOCPMessage("01", amount, ecrprint, Reference);
    }

    public static byte[] GetPurchaseMessage(double amount) {
        return GetPurchaseMessage(amount, false, "1");
    }

    public static byte[] GetRefundMessage(double amount, boolean ecrprint, String reference) {
        return GetOCPMessage("05", amount, ecrprint, reference);
    }

    public static byte[] GetRefundMessage(double amount) {
        return GetRefundMessage(amount, false, "1");
    }

    public static byte[] GetVoidMessage(double amount, boolean ecrprint) {
        return GetOCPMessage("11", amount, ecrprint, "1");
    }

    public static byte[] GetVoidMessage(double amount) {
        return GetVoidMessage(amount, false);
    }

    public static byte[] GetBatchTotals() {
        return GetOCPMessage("2", "98", 0, true, "");
    }

    public static byte[] CloseBatch() {
        return GetOCPMessage("2", "99", 0, true, "");
    }

    private static byte[] GetOCPMessage(String type, double amount, boolean ecrprint, String reference) {
        return GetOCPMessage("1", type, amount, ecrprint, reference);
    }

    private static byte[] GetOCPMessage(String requestType, String type, double amount, boolean ecrprint, String reference) {
        int realAmount = (int) Math.round(amount * 100);
        String msg = "";            //Initial message
        //Request for transaction with print:
        if (ecrprint) {
            // The print variant puts the request type in the third character; for example "RQ1" is
            // a transaction and "RQ2" is a batch request.
            msg = "RQ" + requestType;
        } else {
            msg = "REQ";
        }
        msg += type;                //Transaction type, e.g. 01 = Purchase
        msg += "0000";              //Some filler
        // Example: 12.34 becomes 1234 and is sent as "000000001234".
        msg += String.format("%1$012d", realAmount); //Convert amount to cents and print with 12 digits and leading zeros
        // Space-padded on the left; a reference longer than 12 characters is not cut, which shifts
        // the fields that follow.
        msg += String.format("%1$12s", reference); //Reference, right-aligned to 12 characters
        if (ecrprint) {
            msg += String.format("%1$39s","");  //Filler characters
            msg += "01.30";
        }

        // Frame layout is STX, the ASCII payload, ETX, then LRC; for a 10-character payload the
        // frame is 13 bytes.
        byte[] Result = new byte[msg.length() + 3];  //Length + STX, ETX and LRC

        //Add STX to the byte-array
        Result[0] = STX;

        //Semi-result is the ASCII representation of the Message, for example 41 41 for AA
        Charset characterSet = Charset.forName("US-ASCII");
        byte[] array = msg.getBytes(characterSet);

        //Fill Result with Semi-result
        for (int i = 0; i < array.length; i++) {
            Result[i + 1] = array[i];
        }

        //Add a ETX to the end of the Request, so it knows its boundaries.
        Result[msg.length() + 1] = ETX;

        //Counting from directly after 02 to including 03, calculate the LRC
        byte LRC = CalcLRC(Result, msg.length() + 1);
        //add LRC-symbol
        Result[msg.length() + 2] = LRC;
        return Result;
    }

}
