/*
 * Adds contactless card reading to the TECS client through a SmartPOS controller.
 * startCTLSCardRead opens the RF interface for card type M0 with a timeout. On detection, the card
 * ID bytes are turned into a hex string and passed to each registered listener, and the interface
 * is then closed. On error, stopCTLSCardRead is called and listeners get the return code.
 * stopCTLSCardRead closes on a new thread, so it returns before the close has finished.
 */
package at.evronix.pos.ecr.smartpos;

import at.evronix.pos.ecr.tecs.TecsClient;
import at.elteren.ControlParser.Command;
import at.elteren.smartpos.CardControl;
import at.elteren.smartpos.SmartPOSController;
import at.elteren.smartpos.data.RFReturnCode;
import at.elteren.smartpos.utils.ByteUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmartPOSClient extends TecsClient {
	/* Listener */
	// Copied on write, so a listener may be added or removed while the reader thread notifies
	private List<CTLSCardListener> ctlsListeners = new CopyOnWriteArrayList<CTLSCardListener>();
	// controllers
	private final SmartPOSController smartPOSController;

	public SmartPOSClient() {
		super();
		log.debug("Initializing SmartPOSClient");
		this.smartPOSController = new SmartPOSController();
	}

	public SmartPOSClient(String TID, String Password, String Host, int Port, int Timeout, boolean SSL, String Language, String Currency) {
		super(TID, Password, Host, Port, Timeout, SSL, Language, Currency);
		log.debug("Initializing SmartPOSClient");
		this.smartPOSController = new SmartPOSController();
	}

	public SmartPOSClient(String TID, String Password, String Host, int Port, int Timeout, boolean SSL, String Language, String Currency, String[] MerchantHeader) {
		super(TID, Password, Host, Port, Timeout, SSL, Language, Currency, MerchantHeader);
		log.debug("Initializing SmartPOSClient");
		this.smartPOSController = new SmartPOSController();
	}

	/* Listeners */
	public void addCTLSListener(CTLSCardListener ctlsListener) {
		ctlsListeners.add(ctlsListener);
	}

	public void removeCTLSListener(CTLSCardListener ctlsListener) {
		ctlsListeners.remove(ctlsListener);
	}

	@Override
	public void startCTLSCardRead(int readTimeout) {
		log.debug("Entering startCTLSCardRead with timeout "+readTimeout+" ms");
		this.smartPOSController.RFOpen(readTimeout, Command.CARD_TYPE.M0,new SmartPOSController.OpenListener() {
			@Override
			public void onDetected(CardControl cardControl, int cardType, byte[] UUID) {
				String uuid = ByteUtil.bytes2HexStr_2(UUID);
				// Only the two-argument onCardRead is called by this class; the variant carrying
				// card digits is never invoked here.
				for (CTLSCardListener listener : ctlsListeners) {
					listener.onCardRead(uuid, UUID);
				}
				// The close happens on the callback's thread, only after every listener has
				// returned.
				smartPOSController.RFClose();
			}
			@Override
			public void onError(RFReturnCode rfReturnCode) {
				stopCTLSCardRead();
				for (CTLSCardListener listener : ctlsListeners) {
					// The code is the return code's numeric value as a string; the message is the
					// enum's toString.
					listener.onError(rfReturnCode.value + "", rfReturnCode.toString());
				}
			}
		});
		log.debug("Leaving startCTLSCardRead");
	}

	@Override
	public void stopCTLSCardRead() {
		log.debug("Entering stopCTLSCardRead");
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Because of this check, a repeated stop, or a stop after onDetected has
					// already closed, only logs.
					if(smartPOSController.RFIsConnected()) {
						RFReturnCode returnCode = smartPOSController.RFClose();
						log.debug("RFClose Return code: "+ returnCode.name());
					} else {
						log.debug("Interface already closed!");
					}
				} catch (Exception e) {
					// Failures are printed rather than rethrown, since the caller has already
					// returned.
					e.printStackTrace();
				}
			}
		});
		thread.start();
		log.debug("Leaving stopCTLSCardRead");
	}

	/* private Methods */

	/*
	 *  Convert hex string to byte array
	 */
	private static byte[] hexStringToByteArray(String s) {
		// An odd trailing character is ignored: "abc" gives one byte from "ab" (171, stored as
		// -85); a non-hex pair throws NumberFormatException.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int index = i * 2;
			int v = Integer.parseInt(s.substring(index, index + 2), 16);
			b[i] = (byte) (v & 0xff);
		}
		return b;
	}
}
