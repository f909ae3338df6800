package at.elteren.ControlParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Frame layout, all integers big-endian: a 4-byte length, a 1-byte version, a 2-byte message type,
 * then each parameter as a 4-byte length followed by its bytes. The length field counts everything
 * after itself.
 */
public class Command {

    /**
     * Return codes
     */
    public interface RETURN_CODES {
        byte SUCCESS = 0x00;
        byte FAILED = 0x01;
        byte DEVICE_BUSY = 0x02;
        byte PARAM_ERROR = 0x03;
        byte OUT_OF_PAPER = 0x04;
        byte INVALID_FILE_PATH = 0x05;
        byte HEAT_LIMITED = 0x06;
        byte ABNORMAL_VOLTAGE = 0x07;
        byte DESTROYED = 0x08;
        byte PPSERR = 0x09;
        byte CUTTER_ERROR = 0x0A;
    }

    /**
     * Types for printing
     */
    public interface PRINT_TYPE {
        byte TEXT = 0x01;
        byte QR_SMALL = 0x02;
        byte QR_MEDIUM = 0x03;
        byte QR_LARGE = 0x04;
        byte IMAGE = 0x05;
    }

    /**
     * Types of a card
     */
    public interface CARD_TYPE {
        /**
         * Each card type value is a distinct single bit.
         */
        byte M0 = 0x01;
        byte M1 = 0x02;
        byte A = 0x04;
        byte B = 0x08;
    }

    /**
     * Command types
     */
    public interface MSG_TYPE {
        /**
         * Each response code is its request code plus 0x0100, e.g. OPEN_REQ 0x0001 is answered by
         * OPEN_RESP 0x0101.
         */
        short OPEN_REQ = 0x0001;
        short OPEN_RESP = 0x0101;
        short AUTHENTICATE_M0_REQ = 0x0002;
        short AUTHENTICATE_M0_RESP = 0x0102;
        short AUTHENTICATE_M1_REQ = 0x0003;
        short AUTHENTICATE_M1_RESP = 0x0103;
        short READ_BLOCK_REQ = 0x0004;
        short READ_BLOCK_RESP = 0x0104;
        short WRITE_BLOCK_REQ = 0x0005;
        short WRITE_BLOCK_RESP = 0x0105;
        short CLOSE_REQ = 0x0006;
        short CLOSE_RESP = 0x0106;
        short TRANS_REQ = 0x0007;
        short TRANS_RESP = 0x0107;
        short PRINTER_OPEN_REQ = 0x0011;
        short PRINTER_OPEN_RESP = 0x0111;
        short PRINTER_CLOSE_REQ = 0x0012;
        short PRINTER_CLOSE_RESP = 0x0112;
        short PRINTER_STATUS_REQ = 0x0013;
        short PRINTER_STATUS_RESP = 0x0113;
        short PRINTER_PRINT_REQ = 0x0014;
        short PRINTER_PRINT_RESP = 0x0114;
        short PRINTER_FEED_LINE_REQ = 0x0015;
        short PRINTER_FEED_LINE_RESP = 0x0115;
    }

    /**
     * Length of the message type + parameter
     * msg_length doesn't include frame header length
     */
    private int length;
    /**
     * Version 0x01
     */
    public byte version;
    /**
     * see MSG_TYPE
     */
    public short messageType;
    /**
     * List of all parameters
     */
    private final ArrayList<byte[]> params = new ArrayList<>();
    
    /**
     * Constructor for creating a new message
     * @param messageType of message
     */
    public Command(short messageType){
        // Each addParam adds 4 plus the parameter size, so one 2-byte parameter gives length 3 + 4
        // + 2 = 9 and a 13-byte frame.
        this.length = 3; //version + msgType
        this.version = 0x01;
        this.messageType = messageType;
    }
    
    
    /**
     * Constructor for reading the response message
     * @param packet the complete response
     */
    public Command(byte[] packet){
        int read = 0;
        ByteBuffer temp;
        // If the packet is too short for the 7-byte header, ByteBuffer.wrap throws
        // IndexOutOfBoundsException.
        temp = ByteBuffer.wrap(packet, read, 4);
        read += 4;
        this.length = temp.getInt();
        temp = ByteBuffer.wrap(packet, read, 1);
        read += 1;
        this.version = temp.get();
        temp = ByteBuffer.wrap(packet, read, 2);
        read += 2;
        this.messageType = temp.getShort();

        while (read < this.length) {
            temp = ByteBuffer.wrap(packet, read, 4);
            read += 4;
            int parameterLength = temp.getInt();
            // Checking here means copyOfRange never gets a negative range and never pads past the
            // end of the packet with zeros.
            if (parameterLength < 0 || parameterLength > packet.length - read) {
                throw new IllegalArgumentException("Invalid parameter length: " + parameterLength);
            }
            byte[] parameterData = Arrays.copyOfRange(packet, read, read + parameterLength);
            read += parameterLength;
            params.add(parameterData);
        }

    }

    /**
     * Creates the complete message with all parameters as byte array
     * @return message as byte array
     */
    public byte[] toByteArray(){
        // Plus 4 because length does not count its own field.
        byte[] data = new byte[this.length + 4];
        ByteBuffer temp;
        // length
        temp = ByteBuffer.allocate(4);
        temp.putInt(length);
        System.arraycopy(temp.array(), 0, data, 0, 4);
        // version
        System.arraycopy(new byte[]{this.version}, 0, data, 4, 1);
        // messageType
        temp = ByteBuffer.allocate(2);
        temp.putShort(this.messageType);
        System.arraycopy(temp.array(), 0, data, 5, 2);

        // Parameters start right after the 7-byte header.
        int read = 7;
        for(byte[] param : this.params){
            temp = ByteBuffer.allocate(4);
            temp.putInt(param.length);
            System.arraycopy(temp.array(), 0, data, read, 4);
            read += 4;
            System.arraycopy(param, 0, data, read, param.length);
            read += param.length;
        }

        return data;
    }

    /**
     * Add parameter
     * @param param value/data to add
     */
    public void addParam(byte[] param){
        // Add parameters here, not through getParams, so that length stays in step with what
        // toByteArray writes.
        this.length += 4 + param.length;
        this.params.add(param);
    }

    /**
     * Get the parameter value to a certain index.
     * @param index index
     * @return null if index is out of bounds
     */
    public byte[] getParam(int index) {
        // Only an index at or past the end yields null; a negative index still throws from
        // ArrayList.get.
        if(index < this.params.size()){
            return this.params.get(index);
        }
        return null;
    }

    /**
     * Get the parameter list
     * @return list of parameter
     */
    public ArrayList<byte[]> getParams(){
        // Returns the live list, not a copy.
        return this.params;
    }
}
