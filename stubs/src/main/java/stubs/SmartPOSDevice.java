package stubs;

import at.elteren.ControlParser.Command;
import at.evronix.pos.ecr.zvt.Helper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the SmartPOS card-reader/printer device (hardware this project has no code for).
 * It listens on localhost:9991 and answers each at.elteren.ControlParser.Command request with its
 * response frame: one contactless card with the UID it was started with (M1 sectors keyed with
 * the key it was started with, blocks stored in memory), and a printer that keeps what it printed.
 * Start: java -cp target/ecr-1.0-SNAPSHOT.jar stubs.SmartPOSDevice [UID hex] [key hex]
 */
public class SmartPOSDevice {

	public static final int PORT = 9991;

	private final byte[] uid;
	private final byte[] key;
	private final Map<Integer, byte[]> blocks = new ConcurrentHashMap<>();
	private final StringBuilder printed = new StringBuilder();
	private volatile boolean cardPresent = true;
	private volatile byte printerStatus = Command.RETURN_CODES.SUCCESS;
	private ServerSocket server;

	public SmartPOSDevice(byte[] uid, byte[] key) {
		this.uid = uid;
		this.key = key;
	}

	public static void main(String[] args) throws IOException {
		byte[] uid = Helper.hexStringToByteArray(args.length > 0 ? args[0] : "04A1B2C3");
		byte[] key = Helper.hexStringToByteArray(args.length > 1 ? args[1] : "FFFFFFFFFFFF");
		new SmartPOSDevice(uid, key).start();
		System.out.println("SmartPOS device stand-in on localhost:" + PORT);
	}

	public void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		t.start();
	}

	public void stop() throws IOException {
		server.close();
	}

	/** With no card in the field an open request gets no answer, so the reader's wait times out. */
	public void setCardPresent(boolean cardPresent) {
		this.cardPresent = cardPresent;
	}

	public void setPrinterStatus(byte printerStatus) {
		this.printerStatus = printerStatus;
	}

	public String getPrinted() {
		return printed.toString();
	}

	private void serve(Socket s) {
		try (Socket socket = s; DataInputStream in = new DataInputStream(socket.getInputStream())) {
			OutputStream out = socket.getOutputStream();
			while (true) {
				int length = in.readInt();
				byte[] frame = new byte[length + 4];
				ByteBuffer.wrap(frame).putInt(length);
				in.readFully(frame, 4, length);
				Command response = answer(new Command(frame));
				if (response != null) {
					out.write(response.toByteArray());
					out.flush();
				}
			}
		} catch (IOException e) {
			// the host closed the connection (it always closes first, after CLOSE)
		}
	}

	private Command answer(Command request) {
		Command response = new Command((short) (request.messageType + 0x0100));
		byte ok = Command.RETURN_CODES.SUCCESS;
		switch (request.messageType) {
			case Command.MSG_TYPE.OPEN_REQ:
				if (!cardPresent) {
					return null;
				}
				response.addParam(new byte[] {ok});
				response.addParam(request.getParam(1));
				response.addParam(uid);
				break;
			case Command.MSG_TYPE.AUTHENTICATE_M0_REQ:
				response.addParam(new byte[] {ok});
				break;
			case Command.MSG_TYPE.AUTHENTICATE_M1_REQ:
				boolean match = Arrays.equals(request.getParam(1), uid) && Arrays.equals(request.getParam(3), key);
				response.addParam(new byte[] {match ? ok : Command.RETURN_CODES.FAILED});
				break;
			case Command.MSG_TYPE.READ_BLOCK_REQ:
				response.addParam(new byte[] {ok});
				response.addParam(blocks.getOrDefault(ByteBuffer.wrap(request.getParam(0)).getInt(), new byte[16]));
				break;
			case Command.MSG_TYPE.WRITE_BLOCK_REQ:
				blocks.put(ByteBuffer.wrap(request.getParam(0)).getInt(), request.getParam(1));
				response.addParam(new byte[] {ok});
				break;
			case Command.MSG_TYPE.TRANS_REQ:
				response.addParam(new byte[] {ok});
				for (byte[] apdu : request.getParams()) {
					response.addParam(transmit(apdu));
				}
				break;
			case Command.MSG_TYPE.PRINTER_PRINT_REQ:
				printed.append(new String(request.getParam(1))).append('\n');
				response.addParam(new byte[] {printerStatus});
				break;
			case Command.MSG_TYPE.PRINTER_FEED_LINE_REQ:
				for (int i = 0; i < request.getParam(0)[0]; i++) {
					printed.append('\n');
				}
				response.addParam(new byte[] {printerStatus});
				break;
			case Command.MSG_TYPE.CLOSE_REQ:
			case Command.MSG_TYPE.PRINTER_OPEN_REQ:
			case Command.MSG_TYPE.PRINTER_CLOSE_REQ:
			case Command.MSG_TYPE.PRINTER_STATUS_REQ:
				response.addParam(new byte[] {request.messageType == Command.MSG_TYPE.CLOSE_REQ ? ok : printerStatus});
				break;
			default:
				response.addParam(new byte[] {Command.RETURN_CODES.PARAM_ERROR});
		}
		return response;
	}

	/** The card answers GET DATA UID (FF CA 00 00) with its UID and 90 00, anything else with 6D 00. */
	private byte[] transmit(byte[] apdu) {
		if (apdu.length >= 4 && (apdu[0] & 0xFF) == 0xFF && (apdu[1] & 0xFF) == 0xCA) {
			byte[] answer = Arrays.copyOf(uid, uid.length + 2);
			answer[uid.length] = (byte) 0x90;
			return answer;
		}
		return new byte[] {0x6D, 0x00};
	}
}
