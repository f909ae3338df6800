package at.elteren.smartpos;

import at.elteren.ControlParser.Command;
import at.elteren.smartpos.connector.ConnectionListener;
import at.elteren.smartpos.connector.ControlListener;
import at.elteren.smartpos.data.PrinterReturnCode;
import at.elteren.smartpos.data.RFReturnCode;

import java.io.IOException;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * RF and printer traffic use two separate connections, postman and postmanPrint, both to the same
 * host on port 9991.
 */
public class SmartPOSController implements Serializable {

	/**
	 * The connected postman
	 */
	private final TCPPostman postman = new TCPPostman();

	/**
	 * The connected postman for printing
	 */
	private final TCPPostman postmanPrint;
	
	/**
	 * Constructor if there is no active connection
	 */
	public SmartPOSController() {
		this.postman.setHostname("localhost");
		this.postman.setPort("9991");

		this.postmanPrint = new TCPPostman();
		this.postmanPrint.setHostname("localhost");
		this.postmanPrint.setPort("9991");
	}

	/**
	 * Constructor if there is no active connection
	 * @param hostname hostname
	 */
	public SmartPOSController(String hostname) {
		this.postman.setHostname(hostname);
		this.postman.setPort("9991");

		this.postmanPrint = new TCPPostman();
		this.postmanPrint.setHostname(hostname);
		this.postmanPrint.setPort("9991");
	}

	/**
	 * Listener for opening a card
	 */
	public interface OpenListener {

		/**
		 * Will be triggered if a card is detected
		 * @param cardControl card control object
		 * @param type card type
		 * @param UID uid of the card
		 */
		void onDetected(CardControl cardControl, int type, byte[] UID);

		/**
		 * Will be triggered if an error occurs
		 * @param returnCode return code
		 */
		void onError(RFReturnCode returnCode);
	}

	/**
	 * Open Method which tries to connect the card
	 * @param timeout timeout
	 * @param cardType 0x01 for M0 cards, 0x02 for M1 cards
	 * @param listener open for card listener
	 */
	public void RFOpen(final int timeout, final byte cardType, final OpenListener listener){

		// If the RF connection is already open, the listener gets INTERNAL_ERROR.
		if(!this.postman.isConnected()) {
			this.postman.connect(new ConnectionListener() {
				@Override
				public void onConnected() {
					// create open command
					Command openCommand = new Command(Command.MSG_TYPE.OPEN_REQ);
					ByteBuffer temp = ByteBuffer.allocate(4);
					// timeout is sent as a 4-byte big-endian int and is also passed to
					// startListening.
					temp.putInt(timeout);
					openCommand.addParam(temp.array());
					openCommand.addParam(new byte[]{cardType});
					//Send the data to the server
					postman.sendData(openCommand.toByteArray());

					postman.startListening(timeout, new ControlListener() {
						@Override
						public void onReceivedCommand(Command command) {
							if(command.messageType== Command.MSG_TYPE.OPEN_RESP){
								// Success needs status 0x00, the card type in parameter 1 and the
								// UID in parameter 2. Any other status goes to onError. A response
								// with no parameters, or of another message type, is ignored.
								if(command.getParam(0) != null && command.getParam(0)[0] == Command.RETURN_CODES.SUCCESS && command.getParam(1) != null && command.getParam(2) != null){
									// Widening the byte sign-extends it, so a type above 0x7F
									// arrives negative.
									int type = command.getParam(1)[0];
									byte[] UID = command.getParam(2);
									CardControl cardControl = new CardControl(postman);
									listener.onDetected(cardControl, type, UID);
								}else if(command.getParam(0) != null){
									listener.onError(RFReturnCode.getEnum(command.getParam(0)[0]));
								}
							}
						}

						@Override
						public void onTimeout() {
							listener.onError(RFReturnCode.TIMEOUT);
						}

						@Override
						public void onError(RFReturnCode returnCode) {
							listener.onError(returnCode);
						}
					});

				}

				@Override
				public void onUnknownHost(UnknownHostException e) {
					listener.onError(RFReturnCode.CONNECTION_FAILED);
				}

				@Override
				public void onSocketFail(IOException e) {
					listener.onError(RFReturnCode.CONNECTION_FAILED);
				}
			});
		} else {
			listener.onError(RFReturnCode.INTERNAL_ERROR);
		}

	}

	/**
	 * Returns whether there is an connection to the POS device
	 * @return true if there is an connection
     */
	public boolean RFIsConnected(){
		return this.postman.isConnected();
	}

	/**
	 * RF Close which ends the connection
	 * @return return code (success, fail)
     */
	public RFReturnCode RFClose(){
		// The close request goes over a fresh connection to the device, not over the RF
		// connection.
		TCPPostman postman = new TCPPostman();
		postman.setHostname(this.postman.getHostname());
		postman.setPort(this.postman.getPort());
		postman.connect();

		Command request = new Command(Command.MSG_TYPE.CLOSE_REQ);
		postman.sendData(request.toByteArray());
		try {
			Command response = postman.readCommand();
			if(response != null && response.messageType == Command.MSG_TYPE.CLOSE_RESP) {
				// Both connections are closed only when the device answers with status 0x00;
				// anything else returns INTERNAL_ERROR.
				if(response.getParam(0) != null && response.getParam(0)[0] == Command.RETURN_CODES.SUCCESS){
					this.postman.disconnect();
					postman.disconnect();
					return RFReturnCode.SUCCESS;
				}
			}
		} catch (IOException e) {
			return RFReturnCode.INTERNAL_ERROR;
		}
		return RFReturnCode.INTERNAL_ERROR;
	}

	/**
	 * Printer open method to switch the status of the printer to online
	 * @return status code of the machine
     */
	public int PrinterOpen(){
		// Each printer call first reconnects if the printer connection is closed, as it is after
		// PrinterClose.
		if(!this.postmanPrint.isConnected()) {
			this.postmanPrint.connect();
		}
		try {
			Command openCommand = new Command(Command.MSG_TYPE.PRINTER_OPEN_REQ);

			//Send the data to the server
			this.postmanPrint.sendData(openCommand.toByteArray());

			Command response = this.postmanPrint.readCommand();
			if(response != null && response.messageType== Command.MSG_TYPE.PRINTER_OPEN_RESP){
				if(response.getParam(0) != null){
					// The raw status byte is returned widened to int. Any exception is swallowed
					// and reported as PrinterReturnCode.FAILED.
					return response.getParam(0)[0];
				}
			}

		}catch(Exception ignored){ }

		return PrinterReturnCode.FAILED.value;
	}

	/**
	 * Printer close method to switch the status of the printer to offline
	 * @return status code of the machine
	 */
	public int PrinterClose(){
		if(!this.postmanPrint.isConnected()) {
			this.postmanPrint.connect();
		}
		Command closeCommand = new Command(Command.MSG_TYPE.PRINTER_CLOSE_REQ);
		this.postmanPrint.sendData(closeCommand.toByteArray());

		try {
			Command response = this.postmanPrint.readCommand();
			// The connection is closed as soon as the reply is read, whatever the reply says.
			this.postmanPrint.disconnect();
			if(response != null && response.messageType== Command.MSG_TYPE.PRINTER_CLOSE_RESP){
				if(response.getParam(0) != null){
					return response.getParam(0)[0];
				}
			}

		}catch(Exception ignored){ }

		return PrinterReturnCode.FAILED.value;
	}

	/**
	 * Printer feed line method to forward lines on the printer
	 * @param lineCount line count
     * @return return code (success/fail)
     */
	public int PrinterFeedLine(int lineCount){
		if(!this.postmanPrint.isConnected()) {
			this.postmanPrint.connect();
		}

		Command command = new Command(Command.MSG_TYPE.PRINTER_FEED_LINE_REQ);
		// Only the low 8 bits are sent: 300 (0x12C) goes out as 0x2C, which is 44.
		command.addParam(new byte[]{(byte)lineCount});
		try {
			this.postmanPrint.sendData(command.toByteArray());

			Command response = this.postmanPrint.readCommand();
			if(response != null && response.messageType== Command.MSG_TYPE.PRINTER_FEED_LINE_RESP){
				if(response.getParam(0) != null) {
					return response.getParam(0)[0];
				}
			}
		}catch(Exception ignored){}

		return PrinterReturnCode.FAILED.value;
	}

	/**
	 * Printer print method to print a certain text
	 * @param dataToPrint text to print
	 * @param dataType type of the data {text, qr_small, qr_medium, qr_large}
     * @return return code
     */
	public int PrinterPrint(String dataToPrint, int dataType){
		if(!this.postmanPrint.isConnected()) {
			this.postmanPrint.connect();
		}

		Command command = new Command(Command.MSG_TYPE.PRINTER_PRINT_REQ);
		// The type byte goes first, then the text. getBytes() uses the platform default charset.
		command.addParam(new byte[]{(byte)dataType});
		command.addParam(dataToPrint.getBytes());
		try {
			this.postmanPrint.sendData(command.toByteArray());

			Command response = this.postmanPrint.readCommand();
			if(response != null && response.messageType== Command.MSG_TYPE.PRINTER_PRINT_RESP){
				if(response.getParam(0) != null) {
					return response.getParam(0)[0];
				}
			}
		}catch(Exception ignored){}

		return PrinterReturnCode.FAILED.value;
	}

	/**
	 * Printer status method to check if a printer is online
	 * @return return code
     */
	public int PrinterGetStatus(){
		if(!this.postmanPrint.isConnected()) {
			this.postmanPrint.connect();
		}

		Command command = new Command(Command.MSG_TYPE.PRINTER_STATUS_REQ);
		try {
			this.postmanPrint.sendData(command.toByteArray());

			Command response = this.postmanPrint.readCommand();
			if(response != null && response.messageType== Command.MSG_TYPE.PRINTER_STATUS_RESP){
				if(response.getParam(0) != null) {
					return response.getParam(0)[0];
				}
			}
		}catch(Exception ignored){}

		return PrinterReturnCode.FAILED.value;
	}
}
