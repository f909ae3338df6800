/*
 * Drives a card payment terminal over a serial port using the gnu.io serial library. A constructor
 * finds and opens the named port, and each purchase, refund or cancel builds a framed request with
 * OpenProt and hands it to doTransaction. doTransaction sends the init frame and expects ENQ,
 * sends the request and expects ACK, then reads response frames up to ETX, acknowledging each,
 * until the response code is no longer "*". It ends with close, which sends the closing byte and
 * closes the port, so the next call reopens it through the port identifier kept in serialPortId.
 * The port state, streams and open flag are instance fields shared by all these methods.
 */
package at.evronix.pos.ecr.fdi;

import at.evronix.pos.ecr.ECRBase;
import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every constructor passes two empty strings to ECRBase and picks a serial port by name.
 */
public class FirstDataOCP extends ECRBase {
    ILogger log = LogManager.getLogger();

    /**
     * Applied to the port in openSerialPort; inputBufferSize is also the fixed length of every
     * array that receiveUntil returns.
     */
    int inputBufferSize = 250;
    int receiveTimeout = 150000;
    int baudrate = 9600;
    int dataBits = SerialPort.DATABITS_8;
    int stopBits = SerialPort.STOPBITS_1;
    int parity =  SerialPort.PARITY_NONE;

    /**
     * ASCII control bytes: initTerminal waits for ENQ, sendACK waits for ACK, and receiveUntil
     * stops at ETX.
     */
    private final byte ENQ = 5;
    private final byte ACK = 6;
    private final byte ETX = 3;
    private final byte STX = 2;

    /**
     * Passed to the OpenProt builders; when true, the request starts with "RQ" plus the request
     * type and gets 39 spaces and "01.30" appended.
     */
    private boolean ECRPrinting = false;
    private int deviceId;

    public void setDeviceId(int id) {
        deviceId = id;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setECRPrinting(boolean bool) {
        ECRPrinting = bool;
    }

    public boolean getECRPrinting() {
        return ECRPrinting;
    }

    /**
     * Uses device id 1 and port COM1.
     */
    public FirstDataOCP() {
        super("","");
        setDeviceId(1);
        setECRPrinting(false);
        initSerialPort("COM1");
    }

    /**
     * Reads the port name from evronix.properties in the working directory. A missing key becomes
     * the string "null", which initSerialPort then reports as not found; a missing file is only
     * printed, leaving the port closed.
     */
    public FirstDataOCP(int DeviceID) {
        super("","");
        setDeviceId(DeviceID);
        //Load props:
        Properties configFile = new Properties();
        try {
            FileInputStream fr = new FileInputStream(new File("evronix.properties"));
            configFile.load(fr);
            String port = String.valueOf(configFile.getProperty("evronix.gateway.com.port"));
            initSerialPort(port);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public FirstDataOCP(String portName, int deviceId) {
        super("","");
        log.debug("Init without TID, it's not used for FDI");
        setDeviceId(deviceId);
        initSerialPort(portName);
    }

    @Override
    public Response purchase(String txId, String currency, double amount, double tip, String reference, int client, boolean forceMotoTransaction) throws ECRException, ECRCommunicationException {
        OpenProtResponse res = new OpenProtResponse();
        try {
            // Only client ids up to 1 are accepted; the exception is caught below and rethrown
            // like a failed exchange with the terminal.
            if (client > 1) throw new Exception("Invalid clientID. Value must be 1.");

            log.debug("Purchase with txId: " + txId + ", Currency: " + currency + ", Amount: " + amount + ", Reference: " + reference + ", Client: " + client);

            log.debug("Prepare and send purchase message, wait for ACK");
            // OpenProt turns the amount into 12-digit cents, for example 12.50 becomes 1250, sent
            // as "000000001250".
            byte[] Msg = OpenProt.GetPurchaseMessage(Math.abs(amount), ECRPrinting, String.valueOf(reference));
             // Opens the terminal, exchanges frames and closes the port before returning.
             res = doTransaction(Msg);
            res.setReference(reference);
            res.setClientId("");

            if (res.isOk()) {
                log.debug("Purchase of " + currency + " " + amount + " successful.");
            } else {
                log.debug("Purchase of " + currency + " " + amount + " failed with RC " + res.getResponseCode() + ".");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including the client check above, reaches the caller as an
            // ECRCommunicationException.
            throw new ECRCommunicationException(e);
        }
        return res;
    }

    @Override
    public Response refund(String txId, String originalTxId, String currency, double amount, String reference, int client) throws ECRCommunicationException {
        OpenProtResponse res = new OpenProtResponse();
        try  {
            log.debug("Purchase with txId: " + txId + ", Currency: " + currency + ", Amount: " + amount + ", Reference: " + reference + ", Client: " + client);

            log.debug("Prepare and send refund message.");
            byte[] Msg = OpenProt.GetRefundMessage(Math.abs(amount), ECRPrinting, String.valueOf(reference));
            res = doTransaction(Msg);
            // Refund responses are marked as needing a signature; cancel marks them as not needing
            // one.
            res.setSignature(true);
            res.setClientId("");


            if (res.isOk()) {
                log.debug("Refund of " + currency + " " + amount + " successful.");
            } else {
                log.debug("Refund of " + currency + " " + amount + " failed with RC " + res.getResponseCode() + ".");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ECRCommunicationException(e);
        }
        return res;
    }

    @Override
    public Response cancel(String currency, double amount, String txId, String originalTxId, int client) throws ECRException, ECRCommunicationException {
        OpenProtResponse res = new	OpenProtResponse();
        try {

            log.debug("Purchase with originalTxId: " + originalTxId + ", Currency: " + currency + ", Amount: " + amount + ", Client: " + client);

            log.debug("Prepare and send cancel message.");
            // The void request carries no caller reference; OpenProt always sends "1" for it.
            byte[] Msg = OpenProt.GetVoidMessage(Math.abs(amount), ECRPrinting);
            res = doTransaction(Msg);
            res.setSignature(false);
            res.setClientId("");

            if (res.isOk()) {
                log.debug("Refund of " + currency + " " + amount + " successful.");
            } else {
                log.debug("Refund of " + currency + " " + amount + " failed with RC " + res.getResponseCode() + ".");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ECRCommunicationException(e);
        }
        return res;
    }

    Boolean serialPortOpened = false;
    InputStream in;
    OutputStream out;
    CommPortIdentifier serialPortId;
    Enumeration enumComm;
    SerialPort  comm;

    Timer timer;
    TimerTask timerElapsed;

    /**
     * Must run before each request, because close ends each transaction. The init frame is "B1D"
     * plus the device id and 0x0D. If the port could not be opened, readByte returns 0, so the ENQ
     * check fails and this throws.
     */
    public void initTerminal() throws Exception {
        if (!serialPortOpened) {openSerialPort();}
        log.debug("DeviceId: " + deviceId);
        Send(OpenProt.GetInitMessage(String.valueOf(deviceId)));
        log.debug("Waiting for ENQ...");
        byte enq = readByte();
        log.debug("...checking ENQ in Response...");
        if (enq != ENQ) {
            throw new Exception("...terminal not ready for listening. ENQ failed.");
        } else {
            log.debug("...terminal on port " + serialPortId.getName() + " is ready.");
        }
    }

    /**
     * Same handshake as doTransaction, but keeps reading frames by their text and does not close
     * the port afterwards.
     */
    public void doAdministrativeTransaction(byte[] Message) throws Exception {
        Response res = new Response();
        initTerminal();
        if (sendACK(Message)) {
            log.debug("Transaction in progress...");
            String msg;
            byte[] rcv = receiveUntil(ETX);
            byte lrc = readByte();
            Send(OpenProt.GetAcknowledgeMessage());
            msg = new String(rcv);
            // && binds tighter than ||, so the loop goes on for any "MES" frame, or for an "RS2"
            // frame with "N" at index 28.
            while(  msg.substring(1,4).equals("MES") || msg.substring(1,4).equals("RS2") && msg.substring(28,29).equals("N"))
            {
                rcv = receiveUntil(ETX);
                lrc = readByte();
                Send(OpenProt.GetAcknowledgeMessage());
                msg = new String(rcv);

            }
        }
    }

    public void startTimer() {
        int taskTimeout = 150000;
        log.debug("Timeout of " + taskTimeout + " ms has started...");
    }

    public void cancelTimer() {
        log.debug("...timer was cancelled.");
    }

    /**
     * If the request is not acknowledged, the empty response built here is returned, after the
     * port is still closed.
     */
    public OpenProtResponse doTransaction(byte[] Message) throws Exception {
        byte lrc = 0;
        OpenProtResponse res = new OpenProtResponse();
        initTerminal();
        startTimer();

        if (sendACK(Message)) {
            log.debug("Transaction in progress...");
            byte[] rcv = receiveUntil(ETX);
            // The byte after ETX is the frame's LRC; reading it keeps the next frame aligned.
            lrc = readByte();
            Send(OpenProt.GetAcknowledgeMessage());
            res = new OpenProtResponse(rcv);

            // Frames with response code "*" are logged and acknowledged, and the loop waits for
            // the next frame.
            while(  res.getResponseCode().equals("*") )
            {
                log.debug(res.getResponseText());
                rcv = receiveUntil(ETX);
                lrc = readByte();
                Send(OpenProt.GetAcknowledgeMessage());
                res = new OpenProtResponse(rcv);
            }

            log.debug("Got Transaction response.");

        } else {
            log.debug("Message corruption detected.");
        }
        cancelTimer();
        // Sends byte 4 and closes the port, so the next initTerminal reopens it.
        close();
        return res;
    }

    /**
     * Returns at once if the port is already open. Otherwise it matches the port name exactly
     * against every port the library lists.
     */
    protected void initSerialPort(String portName) {
        Boolean foundPort = false;
        if (serialPortOpened) {
            log.debug("Serial port already initialized.");
            return;
        }

        log.debug("Initializing serial port " + portName + "...");
        enumComm = CommPortIdentifier.getPortIdentifiers();
        while (enumComm.hasMoreElements()) {
            serialPortId = (CommPortIdentifier) enumComm.nextElement();
            if ( portName.equals(serialPortId.getName())) {
                log.debug("...done.");
                foundPort = true;
                break;
            }
        }
        if (!foundPort) {
            log.debug("...serial port " + portName + " not found.");
            serialPortId = null; // not the last port the enumeration passed
            return;
        }

        openSerialPort();
    }

    /**
     * Waits up to 500 ms for the port owner, sets RTS low and applies the settings fields before
     * marking the port open.
     */
    protected void openSerialPort() {
        try {
            comm =
                    (SerialPort) serialPortId.open("FirstDataOCP", 500);

            in  = comm.getInputStream();
            out = comm.getOutputStream();

            comm.setRTS(false);

            comm.setSerialPortParams(baudrate,dataBits,stopBits,parity);
            comm.setInputBufferSize(inputBufferSize);

            comm.enableReceiveTimeout(receiveTimeout);
            log.debug("Receive timeout" + ((comm.isReceiveTimeoutEnabled())? " is enabled." : " is disabled" ));
        } catch(PortInUseException e) {
            // The port stays closed, so initTerminal gets no ENQ and the transaction fails. After
            // a parameter error, the code still goes on to mark the port as opened.
            log.debug("Port in use.");
            return;
        } catch(IOException e) {
            e.printStackTrace();
            // Without its streams the port is closed again, and the transaction fails.
            comm.close();
            return;
        } catch (UnsupportedCommOperationException e) {
            System.out.println("Error while setting interface parameters.");
        }
        log.debug("Serial port " + serialPortId.getName() + " opened.");
        serialPortOpened = true;
    }

    /**
     * Calling this twice only logs; the open flag prevents a second close.
     */
    protected void closeSerialPort() {
        if (serialPortOpened) {
            log.debug("Close serial port");
            comm.close();
            serialPortOpened = false;
        } else {
            log.debug("Serial port already closed.");
        }
    }

    /**
     * Writes are dropped without notice while the port is closed.
     */
    protected void sendSerialPort(byte[] msg) {
        if (!serialPortOpened) {
            return;
        }

        try {
            log.debug("Writing message to output stream...");
            out.write(msg);
            log.debug("...done.");
        } catch (IOException e) {
            System.out.println("Error while sending");
        }
    }

    public void close() {
        log.debug("Sending close message...");
        byte[] message = OpenProt.GetClosingMessage();
        Send(message);
        log.debug("Closing connection");
        closeSerialPort();
    }

    public boolean sendACK(byte[] Message) {
        Send(Message);
        log.debug("" + "Send message and wait for ACK...");
        byte res = readByte();
        if(res == ACK) {
            log.debug("...ACK received.");
            return true;
        }
        return false;
    }

    /**
     * Logs the frame as ASCII, hex and signed decimal before writing it.
     */
    public void Send(byte[] Message) {
        Charset characterSet = Charset.forName("US-ASCII");

        log.debug("[SND - ASC]" + " >> " + new String(Message, characterSet));
        log.debug("[SND - HEX]" + " >> " + byteArrayToHex(Message));
        log.debug("[SND - DEC]" + " >> " + byteArrayToDec(Message));
        sendSerialPort(Message);
    }

    /**
     * Fills a fresh inputBufferSize array from index 0, leaving the delimiter out and zeros after
     * the data. It also stops on -1, which is both end of stream and a data byte of 0xFF.
     */
    public byte[] receiveUntil(byte Delimiter) {
        byte[] buffer = new byte[inputBufferSize];
        byte b = 0;
        int i=0;

        log.debug("Reading data...");
        b = readByte();
        while ((b != Delimiter) && (b != -1)) {
            buffer[i]= b;
            i++;
            b = readByte();
        }
        log.debug("...done");

        Charset characterSet = Charset.forName("US-ASCII");

        log.debug("[RCV - ASC]" + " << " + new String(buffer, characterSet));
        log.debug("[RCV - HEX]" + " << " + byteArrayToHex(buffer));
        log.debug("[RCV - DEC]" + " << " + byteArrayToDec(buffer));

        return buffer;
    }

    /**
     * Returns 0 when the port is closed or a read error is printed. At end of stream the port is
     * closed and -1 is returned as a byte.
     */
    protected byte readByte() {
        int inp= 0;

        if (serialPortOpened) {
            try {
                inp= in.read();
                log.debug(inp);
                if (inp==-1) {
                    closeSerialPort();
                    log.debug("Client closed socket");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return (byte) inp;
    }

    /**
     * Masking with 0xff prints negative bytes as two hex digits, for example -1 becomes "0xff, ".
     */
    protected String byteArrayToHex(byte[] data) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append("0x");
            sb.append(String.format("%02x", b & 0xff));
            sb.append(", ");
        }
        return sb.toString();
    }

    /**
     * Bytes are signed here, so 0xFF prints as "0d-1" and 5 prints as "0d05".
     */
    protected String byteArrayToDec(byte[] data) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append("0d");
            sb.append(String.format("%02d", b));
            sb.append(", ");
        }
        return sb.toString();
    }

}
