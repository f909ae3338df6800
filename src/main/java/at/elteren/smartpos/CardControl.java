package at.elteren.smartpos;

import at.elteren.ControlParser.Command;
import at.elteren.smartpos.data.RFKeyMode;
import at.elteren.smartpos.data.RFReturnCode;
import at.elteren.smartpos.utils.Pair;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Performs all RF specific actions.
 * Will be used since a POS::open call (will be returned)
 */
public class CardControl {

    /**
     * The postman used for this class
     */
    private final TCPPostman postman;

    /**
     * Constructor of this class
     * @param postman the connected postman
     */
    CardControl(TCPPostman postman){
        // SmartPOSController.RFOpen builds this with its RF postman, so every call here uses that
        // same connection.
        this.postman = postman;
    }

    /**
     * Authenticates the user for M0 cards
     * @param command command parameter
     * @return return code
     */
    public RFReturnCode RFAuthenticateM0(byte[] command){
        // Every call here sends one request and reads one response. Byte 0 of the first response
        // parameter is the return code. If there is no connection, no response, a different
        // message type or no first parameter, the result is CONNECTION_FAILED. A zero-length first
        // parameter throws ArrayIndexOutOfBoundsException.
        if(postman.isConnected()) {
            Command request = new Command(Command.MSG_TYPE.AUTHENTICATE_M0_REQ);
            request.addParam(command);
            postman.sendData(request.toByteArray());
            Command response = postman.readCommand();
            if(response != null && response.messageType == Command.MSG_TYPE.AUTHENTICATE_M0_RESP) {
                if(response.getParam(0) != null)
                    return RFReturnCode.getEnum(response.getParam(0)[0]);
            }
        }
        return RFReturnCode.CONNECTION_FAILED;
    }

    /**
     * Authenticates the user for M1 cards
     * @param sourceType source type
     * @param snr snr
     * @param blockID block id
     * @param command command
     * @return return code
     */
    public RFReturnCode RFAuthenticateM1(RFKeyMode sourceType, byte[] snr, int blockID, byte[] command){
        if(postman.isConnected()) {
            // Parameters go out in this order: key mode byte, snr, block ID as a 4-byte big-endian
            // int, then command. Parameters carry no type, so their position is the only thing
            // that tells them apart.
            Command request = new Command(Command.MSG_TYPE.AUTHENTICATE_M1_REQ);
            request.addParam(new byte[]{sourceType.value});
            request.addParam(snr);
            ByteBuffer temp = ByteBuffer.allocate(4);
            temp.putInt(blockID);
            request.addParam(temp.array());
            request.addParam(command);
            postman.sendData(request.toByteArray());
            Command response = postman.readCommand();
            if(response != null && response.messageType == Command.MSG_TYPE.AUTHENTICATE_M1_RESP) {
                if(response.getParam(0) != null)
                    return RFReturnCode.getEnum(response.getParam(0)[0]);
            }
        }
        return RFReturnCode.CONNECTION_FAILED;
    }

    /**
     * Returns the block content data for M1 cards
     * @param blockID block id
     * @return return code and block data
     */
    public Pair<RFReturnCode, byte[]> RFReadBlock(int blockID){
        if(postman.isConnected()) {
            Command request = new Command(Command.MSG_TYPE.READ_BLOCK_REQ);
            // Block 4 goes out as the bytes 00 00 00 04.
            ByteBuffer temp = ByteBuffer.allocate(4);
            temp.putInt(blockID);
            request.addParam(temp.array());
            postman.sendData(request.toByteArray());
            Command response = postman.readCommand();
            if(response != null && response.messageType == Command.MSG_TYPE.READ_BLOCK_RESP) {
                if(response.getParam(0) != null) {
                    // A missing data parameter is replaced by the single byte 0x00. Connection
                    // failure uses the same placeholder, so check the return code before using the
                    // data.
                    return Pair.create(RFReturnCode.getEnum(response.getParam(0)[0]),
                            (response.getParam(1) != null ? response.getParam(1) : new byte[]{0x00}));
                }
            }
        }
        return Pair.create(RFReturnCode.CONNECTION_FAILED, new byte[]{0x00});
    }

    /**
     * Writes the data to the block of the M1 card
     * @param blockID block id
     * @param data data to write
     * @return success or fail
     */
    public RFReturnCode RFWriteBlock(int blockID, byte[] data){
        if(postman.isConnected()) {
            Command request = new Command(Command.MSG_TYPE.WRITE_BLOCK_REQ);
            ByteBuffer temp = ByteBuffer.allocate(4);
            temp.putInt(blockID);
            request.addParam(temp.array());
            request.addParam(data);
            postman.sendData(request.toByteArray());
            Command response = postman.readCommand();
            if(response != null && response.messageType == Command.MSG_TYPE.WRITE_BLOCK_RESP) {
                if(response.getParam(0) != null)
                    return RFReturnCode.getEnum(response.getParam(0)[0]);
            }
        }
        return RFReturnCode.CONNECTION_FAILED;
    }

    /**
     * Send a transaction to the destination card.
     * POS polls for a card, if a card is detected it will try to connect the card.
     * If connected, send RF_TRANSMIT to the card.
     * @param data Data that would be sent
     * @return return code and the return data
     */
    public Pair<RFReturnCode, byte[]> RFTransmit(byte[] data){
        if(postman.isConnected()) {
            Command request = new Command(Command.MSG_TYPE.TRANS_REQ);
            request.addParam(data);
            postman.sendData(request.toByteArray());
            Command response = postman.readCommand();
            if(response != null && response.messageType == Command.MSG_TYPE.TRANS_RESP) {
                if(response.getParam(0) != null) {
                    return Pair.create(RFReturnCode.getEnum(response.getParam(0)[0]),
                            (response.getParam(1) != null ? response.getParam(1) : new byte[]{0x00}));
                }
            }
        }
        return Pair.create(RFReturnCode.CONNECTION_FAILED, new byte[]{0x00});
    }

    /**
     * Send a transaction to the destination card.
     * POS polls for a card, if a card is detected it will try to connect the card.
     * If connected, send RF_TRANSMIT to the card.
     * @param data Array of data that would be sent
     * @return return code and the return data
     */
    public Pair<RFReturnCode, ArrayList<byte[]>> RFTransmit(ArrayList<byte[]> data){
        if(postman.isConnected()) {
            Command request = new Command(Command.MSG_TYPE.TRANS_REQ);
            // Each array becomes its own parameter, in list order. An empty list sends a request
            // with no parameters.
            for(byte[] dataTmp : data){
                request.addParam(dataTmp);
            }
            postman.sendData(request.toByteArray());
            Command response = postman.readCommand();
            if(response != null && response.messageType == Command.MSG_TYPE.TRANS_RESP) {
                if(response.getParam(0) != null) {

                    ArrayList<byte[]> respData = new ArrayList<>();
                    // Response parameters from index 1 onward are collected until the first
                    // missing one. Parameter 0 is the status and is left out.
                    int i = 1;
                    while(response.getParam(i) != null){
                        respData.add(response.getParam(i));
                        i++;
                    }

                    return Pair.create(RFReturnCode.getEnum(response.getParam(0)[0]), respData);
                }
            }
        }
        return Pair.create(RFReturnCode.CONNECTION_FAILED, new ArrayList<>());
    }

    /**
     * Cancel the authenticate procedure and resets the card.
     * @return success or fail
     */
    public RFReturnCode RFClose(){
        if(postman.isConnected()) {
            Command request = new Command(Command.MSG_TYPE.CLOSE_REQ);
            postman.sendData(request.toByteArray());
            try {
                Command response = postman.readCommand();
                if(response != null && response.messageType == Command.MSG_TYPE.CLOSE_RESP) {
                    // The connection is dropped only after the device reports status 0x00.
                    if(response.getParam(0) != null && response.getParam(0)[0] == Command.RETURN_CODES.SUCCESS){
                        postman.disconnect();
                        return RFReturnCode.SUCCESS;
                    }else if(response.getParam(0) != null){
                        return RFReturnCode.getEnum(response.getParam(0)[0]);
                    }
                }
            } catch (IOException e) {
                return RFReturnCode.CONNECTION_FAILED;
            }
        }
        return RFReturnCode.CONNECTION_FAILED;
    }
}
