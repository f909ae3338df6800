package at.evronix.pos.ecr.zvt;

import at.evronix.pos.ecr.ECRException;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * <b>Implementation of DLE-Transport-Layer-Interface (for serial connection).</b> <br>
 * <br>
 * For full description of TPDU/transport-layer see ZVT-Protocol specification "Transportschicht" <br>
 * <br>
 * <u>Typical Communication:</u>
 * <ul>
 * 	<li>Send APDU via sendMessage</li>
 * 	<li>Start reading for start of APDU {DLE,STX}</li>
 * 	<li>Read until end of APDU {DLE, ETX}+CRC|<i>timeout</i></li>
 * 	<li>On successful read answer with {ACK} otherwise {NAK}</li>
 * 	<li>Repeat until timeouts happen and status-codes occur</li>
 * </ul>
 *
 */
class SerialTransportLayer extends TransportLayer {

	/** Serial I/O ***************************************************************************/
	
	// Timeout 1: Maximum time between the receiving of two packet-blocks
	// Is uses via serialconnection on receiving of packet message. 
	private int timeout1 = 200; // in ms - default: 200

	// Timeout 2: Maximum time between receiving of the printer answer and the receiving of an APDU message
	// Is uses via serialconnection after resending a packet. 
	private int timeout2 = 5000; //in ms - default: 5000

	// Escape-Sequences in MD
	private final byte  DLE	= 0x10;
	private final byte  STX = 0x02;
	private final byte  ETX = 0x03;
	private final byte  ACK = 0x06;
	private final byte  NAK = 0x15;

	// ComPort of receiver
	private String  comPort = "";

	// Baudrate
	private int baudrate =  9600;

	// Databits
	private final int dataBits  =  8;

	// Stopbits 1/2 bits
	private int 	  stopBits  =  3;

	// Parity bit
	private final int parity    =  0;

	// Handle to use the serial-com-port
	private SerialPort comm;
	
	/**
	 * Receive states of the DLE framing: DLE STX, APDU bytes with doubled DLE, DLE ETX, then two
	 * CRC bytes.
	 */
	private enum ReceiveStates
	{
		WaitForStartingDLE,
		WaitForSTX,
		APDUData,
		WaitForDoubleDLE,
		WaitForCRCLow,
		WaitForCRCHigh,
		Completed,
		Error;

	}

	/**
	 * Initialize a SerialTransportLayer with the given COM-Port
	 * @param comPort
	 */
	protected SerialTransportLayer(List<IntermediateStatusInformationListener> listeners, String comPort) {
		// Two stop bits are the default here; the field default of 3 stays only when an
		// unsupported stopbit value is passed.
		this(listeners, comPort, 9600, 2);
	}
	
	/**
	 * Initialize a SerialTransportLayer with the given COM-Port, baudrate and stopbits
	 * @param comPort
	 * @param baudrate
	 * @param stopbit
	 */
	protected SerialTransportLayer(List<IntermediateStatusInformationListener> listeners, String comPort, int baudrate, int stopbit)
	{
		this(listeners, comPort, baudrate , stopbit, 5000, 180000, 0);
	}

	/**
	 * Initialize a SerialTransportLayer with the given COM-Port, baudrate, stopbits, timeout3, timeout4 and delayBetweenCommands
	 * @param comPort
	 * @param baudrate
	 * @param stopbit
	 * @param timeout3
	 * @param timeout4
	 * @param delayBetweenCommands
	 */
	protected SerialTransportLayer(List<IntermediateStatusInformationListener> listeners, String comPort, int baudrate, int stopbit, int timeout3, int timeout4, int delayBetweenCommands)
	{
		super(listeners, timeout3, timeout4, delayBetweenCommands);

		// Only 1 and 2 are mapped to port constants; any other value leaves stopBits at its field
		// default.
		switch (stopbit){
			case 1:
				this.stopBits = SerialPort.ONE_STOP_BIT;
				break;
			case 2:
				this.stopBits = SerialPort.TWO_STOP_BITS;
				break;
			default:
				break;
		}

		this.comPort = comPort;
		this.baudrate = baudrate;

	}

	/**
	 * Unescaping DLE-Sequences in response
	 * this function removes DLE-STX as well as DLE-ETX+CRC
	 * @param res bytes read from peripheral-device
	 * @return
	 * @throws ECRException
	 */
	protected byte[] unescapeResponse(byte[] res) throws ECRException
	{
		// The frame must hold at least the two leading and four trailing bytes, or the subList
		// calls throw.
		ArrayList<Byte> tmp = new ArrayList();
		List<Byte> result = new ArrayList();
		for(byte b:res) {
			tmp.add(b);
		}
		// Remove leading {10 02}
		tmp.subList(0, 2).clear();

		// Remove trailing {10 03 CC CC}
		tmp.subList(tmp.size()-4,tmp.size()).clear();

		boolean lastByteWasDLE = false;

		// A lone DLE followed by anything but DLE throws; a DLE as the last byte is silently
		// dropped because the loop ends with the flag set.
		for(byte b : Helper.byteListToByteArray(tmp))
		{
			if(lastByteWasDLE && b == DLE)
			{
				result.add(b);
				lastByteWasDLE = false;
			}
			else if(lastByteWasDLE || b != DLE)
			{
				if(lastByteWasDLE)
					throw new ECRException("Invalid Escaped APDU data, DLE was not escaped");
				result.add(b);
			}
			else if(!lastByteWasDLE && b == DLE){
				lastByteWasDLE = true;
			}
		}
		return Helper.byteListToByteArray(result);
	}


	/**
	 * Check if responded CRC matches requested CRC
	 * @param apdu packet bytes
	 * @return true: CRC is valid
	 * @throws ECRException
	 */
	private boolean checkCRC(byte[] apdu) throws ECRException
	{
		// The CRC is checked by rebuilding the whole frame from the unescaped APDU and comparing
		// hex strings, so any byte difference, not just the CRC, fails the check.
		if(Helper.byteArrayToHex(apdu).equals(getCommand(Helper.byteArrayToHex(unescapeResponse(apdu)))))
			return true;
		return false;
	}

	/**
	 * Tries to open the the COM-Port with hard-wired/preset settings
	 */
	@Override
	protected boolean initConnection() {

		Boolean foundPort  = false;
		if(connectionEstablished){
			log.debug("Serial port already initialized.");
			return false;
		}
		log.debug("Initializing serial port "+comPort+"...");
		for(SerialPort port:SerialPort.getCommPorts()) {
			// Port names are compared case-insensitively; if several ports match, the last one
			// opened wins.
			if(port.getSystemPortName().toUpperCase().equals(comPort.toUpperCase())) {
				try {
					comm = port;
					if(!comm.openPort()) {
						log.error("Can't open port "+comPort+"!");
						throw new ECRException("Can't open port "+comPort+"!");
					}
					comm.setComPortParameters(baudrate, dataBits, stopBits, parity);
					// Semi-blocking reads return as soon as any byte arrives, waiting at most
					// timeout4 ms for the first one.
					comm.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, this.getTimeout4(), 0);

					in    = comm.getInputStream();
					out   = comm.getOutputStream();
					foundPort = true;
					connectionEstablished = true;
				} catch (Exception e) {
					log.error(e);
					return false; // return false = ERROR
				}
			}
		}

		if(!foundPort) {
			log.error("...serial port "+comPort+" not found.");
			return false;
		}
		// successful case: return true
		return true;
	}

	/**
	 * Close serial port connection correctly 
	 */
	@Override
	protected void closeConnection() {
		// The stream closes run in order; an IOException skips the rest, so connectionEstablished
		// stays true and the port may remain open.
		if(connectionEstablished) {
			log.debug("Close serial port");
			if (comm != null) {
				try {
					in.close();
					out.flush();
					out.close();
					comm.closePort();
					connectionEstablished = false;
				}catch(IOException e) {
					log.warn("Close serial port: "+e.getMessage());
				}
			}
			log.debug("Serial port closed");
		}
	}

	/**
	 * Transforming an APDU-message into an TPDU message to send to peripheral-device
	 * (Add leading DLE, STX) / (trailing DLE, ETX, CRC), while duplicating DLE in APDU
	 * @param apdu in hex
	 */
	@Override
	protected String getCommand(String apdu) {
		// DLE, STX as per specification
		int crc = 0;
		// Example: APDU 10 00 becomes 10 02 10 10 00 10 03 followed by the CRC bytes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(DLE);
		baos.write(STX);

		// Translate hex APDUMessage-string into byte-array
		byte[] apduMessageBytes = Helper.hexStringToByteArray(apdu);

		// Inserting APDU bytes translating all "DLE" characters to "DLE, DLE"
		for(byte b : apduMessageBytes)
		{
			baos.write(b);
			if (b == DLE)
				baos.write(DLE);
			// The CRC covers the unescaped byte, so a doubled DLE counts only once.
			crc = CrcXModem.update_crc(crc, b);
		}

		// DLE, ETX as per specification
		baos.write(DLE);
		baos.write(ETX);
		// ETX is included in the CRC but the trailing DLE and the leading DLE STX are not.
		crc = CrcXModem.update_crc(crc, ETX);

		return Helper.byteArrayToHex(CrcXModem.getCrc(baos, crc));
	}

	// SENDING //

	/**
	 * Send APDU message
	 * First we check "inout" state.
	 * After sending we'll wait for the ACK-byte from terminal.
	 * If NAK received, resend until three attempts are made.
	 * But if we didn't receive any byte [timeout2] we consider the attempt as unanswered
	 * @param message apdu-bytes in hex
	 */
	@Override
	protected boolean sendMessage(String message) {
		int transmissionCounter = 0;
		boolean transmissionSucceded = false;
		byte statusByte;
		byte[] hexMessage = Helper.hexStringToByteArray(message);
		// At most three attempts; a NAK, a timeout or a failed write each uses one.
		while (transmissionCounter < 3 && !transmissionSucceded)
		{
			if (send(hexMessage))
			{
				log.debug("wait for ACK or NAK..");
				statusByte = 0;
				try {
					// Any byte other than ACK counts as a failed attempt, like a NAK.
					statusByte = readByte(timeout2);
				} catch (TimeoutException e){
					transmissionCounter++;
					log.warn("Timeout 2 happened (timeout: "+timeout2+"ms) - raise transmission counter to " + transmissionCounter);
					// After timeout2 the port is reopened before retrying, because initConnection
					// refuses to run while connectionEstablished is still true.
					this.closeConnection();
					this.initConnection();
					continue;
				}
				if(statusByte == ACK){
					log.debug("[RECV - HEX] << 06");
					transmissionSucceded = true;
				} else {
					transmissionCounter++;
					log.debug(String.format("got %02X instead of ACK - raise transmission counter to ", statusByte) + transmissionCounter);
				}
			} else {
				transmissionCounter++;
			}
		}
		return transmissionSucceded;
	}

	private  boolean send(byte message){
		return send(new byte[]{message});
	}

	private boolean send(byte[] message){
			if (connectionEstablished) {
				try{
					// log the bytes we are about to send
					log.debug("[SEND - HEX] >> " + Helper.byteArrayToHex(message));
					out.write(message);
				} catch (IOException e) {
					System.out.println("Error while sending");
					return false;
				}
			} else {
				return false;
			}
		return true;
	}

	// RECEIVING //

	/**
	 * This method is receiving of one response after each sending of one corresponding command is stored in this method
	 * @param response
	 * @return
	 */
	@Override
	protected ZVTResponse receiveResponse(ZVTResponse response) throws ECRException{
		byte[] frame = null;
		int receiveCounter = 0;

		// Up to three frames are tried; each missing or bad frame is answered with NAK, and null
		// is returned after the third.
		while (receiveCounter < 3) {
			frame = receiveFrame();
			if(frame != null) {
				if (checkCRC(frame)) {
					send(ACK);
					return response.parse(unescapeResponse(frame));
				}
			}
			receiveCounter++;
			send(NAK);
		}
		return null;
	}

	/**
	 * This method receives  every byte after we have send a command to the payment-terminal.
	 * The first byte is read with the default read timeout, on any byte after that [timeout1] is used
	 * @return The whole response message {DLE, STX ... DLE, ETX, CRC}
	 */
	private byte[] receiveFrame()
	{
		byte[] retVal = null;
		boolean frameComplete = false;
		ReceiveStates currentState = ReceiveStates.WaitForStartingDLE;
		ArrayList<Byte> frameData = new ArrayList();
		while (!frameComplete) {
			Byte myByte = null;
			try {
				// The first byte waits with the default read timeout; once a frame has started,
				// each next byte must come within timeout1.
				if(frameData.size() == 0) {
					myByte = readByte();
				} else {
					myByte = readByte(timeout1);
				}
			} catch (TimeoutException e) {
				log.warn("Timeout 1 happened (timeout: "+timeout1+"ms)");
				return null;
			}
			// The starting DLE is added by its own branch below, so bytes skipped while waiting
			// for it never enter the frame.
			if(currentState != ReceiveStates.WaitForStartingDLE) {
				frameData.add(myByte);
			}
			if (currentState == ReceiveStates.WaitForStartingDLE && myByte == DLE){
				frameData.add(myByte);
				currentState = ReceiveStates.WaitForSTX;
			}
			else if (currentState == ReceiveStates.WaitForSTX && myByte == STX){
				currentState = ReceiveStates.APDUData;
			}
			else if (currentState == ReceiveStates.WaitForSTX){
				log.debug("ReceiveTpduFrame: No STX after DLE, reseting and waiting for DLE");
				currentState = ReceiveStates.WaitForStartingDLE;
				frameData.clear();
			}
			else if (currentState == ReceiveStates.APDUData && myByte == DLE){
				currentState = ReceiveStates.WaitForDoubleDLE;
			}
			else if (currentState == ReceiveStates.WaitForDoubleDLE && myByte == DLE){
				currentState = ReceiveStates.APDUData;
			}
			else if (currentState == ReceiveStates.WaitForDoubleDLE && myByte == ETX){
				currentState = ReceiveStates.WaitForCRCLow;
			}
			else if (currentState == ReceiveStates.WaitForDoubleDLE){
				log.debug(String.format("ReceiveTpduFrame: Invalid byte after DLE, received %02X" , myByte));
				frameComplete = true;
				currentState = ReceiveStates.Error;
			}
			else if (currentState == ReceiveStates.WaitForCRCLow){
				currentState = ReceiveStates.WaitForCRCHigh;
			}
			else if (currentState == ReceiveStates.WaitForCRCHigh) {
				// The returned frame still holds DLE STX, the escaped data, DLE ETX and both CRC
				// bytes, as unescapeResponse expects.
				retVal = new byte[frameData.size()];
				int i = 0;
				for(Byte b:frameData) {
					retVal[i++] = b;
				}
				log.debug("[RECV - HEX] << " + Helper.byteArrayToHex(retVal));
				frameComplete = true;
				currentState = ReceiveStates.Completed;
			}      			
		}
		if(currentState == ReceiveStates.Completed)
			return retVal;
		return null;
	}
}
