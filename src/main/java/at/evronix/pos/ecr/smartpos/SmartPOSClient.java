/*
 * Reads contactless cards through a SmartPOSController and reports each result to the registered
 * CTLSCardListener objects, on top of the TECS client it extends. Each start method opens the RF
 * interface with a read timeout and gets its result through OpenListener callbacks instead of a
 * return value. On detection the callback passes the card's UID to every listener, as a hex string
 * in upper case and as raw bytes, and then closes the interface. The block variant first
 * authenticates with key A and reads one block. On error, fireCTLSError stops the read and
 * forwards the code, and stopCTLSCardRead closes the interface on a thread of its own.
 */
package at.evronix.pos.ecr.smartpos;

import at.evronix.pos.ecr.tecs.TecsClient;
import at.elteren.smartpos.CardControl;
import at.elteren.smartpos.SmartPOSController;
import at.elteren.ControlParser.Command;
import at.elteren.smartpos.data.RFKeyMode;
import at.elteren.smartpos.data.RFReturnCode;
import at.elteren.smartpos.utils.ByteUtil;
import at.elteren.smartpos.utils.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmartPOSClient extends TecsClient {
	
	/**
	 * The reader callbacks iterate this list; it is copied on write, so a listener may be added or
	 * removed, even from inside a callback, while the reader thread notifies.
	 */
	private List<CTLSCardListener> ctlsListeners = new CopyOnWriteArrayList<>();
	/**
	 * One controller per client, built in every constructor; the start methods, their callbacks
	 * and the stop thread all use this same instance.
	 */
	private final SmartPOSController smartPOSController;

	/**
	 * Default constructor.
	 */
	public SmartPOSClient() {
		super();
		log.debug("Initializing SmartPOSClient");
		// Create the SmartPOS controller
		smartPOSController = new SmartPOSController();
	}
	
	/**
	 * Constructor with POS configuration.
	 */
	public SmartPOSClient(String TID, String Password, String Host, int Port, int Timeout, boolean SSL, String Language, String Currency) {
		super(TID, Password, Host, Port, Timeout, SSL, Language, Currency);
		log.debug("Initializing SmartPOSClient");
		// Create the SmartPOS controller
		smartPOSController = new SmartPOSController();
	}

	public SmartPOSClient(String TID, String Password, String Host, int Port, int Timeout, boolean SSL, String Language, String Currency, String[] MerchantHeader) {
		super(TID, Password, Host, Port, Timeout, SSL, Language, Currency, MerchantHeader);
		log.debug("Initializing SmartPOSClient");
		// Create the SmartPOS controller
		smartPOSController = new SmartPOSController();
	}
	
	public void addCTLSListener(CTLSCardListener ctlsListener) {
		ctlsListeners.add(ctlsListener);
	}

	public void removeCTLSListener(CTLSCardListener ctlsListener) {
		ctlsListeners.remove(ctlsListener);
	}
	
	// ################################ CONTACTLESS CARD READING ####################################
	@Override
	public void startCTLSCardRead(final int readTimeout) {
		log.debug("Entering startCTLSCardRead with timeout " + readTimeout + " ms");
		// The card type asked for here differs from the one in the block-reading variant below.
		smartPOSController.RFOpen(/* card detection timeout in ms */ readTimeout, Command.CARD_TYPE.M0, new SmartPOSController.OpenListener() {
			@Override
			public void onDetected(CardControl cardControl, int cardType, byte[] UUID) {
				String uuid = ByteUtil.bytes2HexStr_2(UUID);
				log.debug("CTLSCardRead UUID: " + uuid);
				for (CTLSCardListener listener : ctlsListeners) {
					// Listeners get the upper-cased string together with the unchanged UID bytes,
					// and RFClose runs only after every listener has returned.
					listener.onCardRead(uuid.toUpperCase(), UUID);
				}
				smartPOSController.RFClose();
			}
			
			@Override
			public void onError(RFReturnCode rfReturnCode) {
				fireCTLSError(rfReturnCode);
			}
		});
		log.debug("Leaving startCTLSCardRead");
	}

	@Override
	public void startCTLSCardRead(final int readTimeout, final byte[] authenticationKey, final byte block) {
		log.debug("Entering startCTLSCardRead with timeout " + readTimeout + " ms for block " + block);
		smartPOSController.RFOpen(readTimeout, Command.CARD_TYPE.M1, new SmartPOSController.OpenListener() {
			@Override
			public void onDetected(CardControl cardControl, int cardType, byte[] UUID) {
				String uuid = ByteUtil.bytes2HexStr_2(UUID);
				log.debug("CTLSCardRead UUID: " + uuid);
				// The block is read only after the key has opened its sector; otherwise the
				// listeners get the authentication's return code.
				RFReturnCode authentication = cardControl.RFAuthenticateM1(RFKeyMode.KEY_A, UUID, block, authenticationKey);
				// When authentication fails, the pair holds that failure code and the one-byte
				// array {0x00}, so listeners must check the code before they trust the bytes.
				Pair<RFReturnCode, byte[]> cardDigits = authentication == RFReturnCode.SUCCESS
						? cardControl.RFReadBlock(block) : Pair.create(authentication, new byte[]{0x00});
				for (CTLSCardListener listener : ctlsListeners) {
					listener.onCardRead(uuid.toUpperCase(), UUID, cardDigits);
				}
				smartPOSController.RFClose();
			}

			@Override
			public void onError(RFReturnCode rfReturnCode) {
				fireCTLSError(rfReturnCode);
			}
		});
		log.debug("Leaving startCTLSCardRead");
	}

	private void fireCTLSError(RFReturnCode rfReturnCode) {
		// The interface is closed before the listeners hear of the error, and they get the code in
		// two forms: its value turned into a string by concatenation, and its toString() text.
		stopCTLSCardRead();
		log.debug("CTLSCardRead error: " + rfReturnCode.value + " " + rfReturnCode.toString());
		for (CTLSCardListener listener : ctlsListeners) {
			listener.onError("" + rfReturnCode.value, rfReturnCode.toString());
		}
	}
	
	@Override
	public void stopCTLSCardRead() {
		log.debug("Entering stopCTLSCardRead");
		// The close runs on a new thread, so this method can return before RFClose has happened.
		// An exception there is only printed and never reaches the listeners, and an interface
		// that is already closed is only logged.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (smartPOSController.RFIsConnected()) {
						RFReturnCode returnCode = smartPOSController.RFClose();
						log.debug("RFClose Return code: " + returnCode.name());
					}
					else {
						log.debug("Interface already closed!");
					}
				} catch (Exception e) {
					e.printStackTrace();					
				}
			}
		});
		thread.start();
		log.debug("Leaving stopCTLSCardRead");
	}
	

    /**
     * Turns each pair of hex digits into one byte, e.g. "0aFF" gives {0x0A, (byte)0xFF}. An odd
     * trailing character is ignored, and a pair that isn't hex throws NumberFormatException.
     */
    private static byte[] hexStringToByteArray(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
          int index = i * 2;
          int v = Integer.parseInt(s.substring(index, index + 2), 16);
          b[i] = (byte) (v & 0xff);
        }
        return b;
      }
}
