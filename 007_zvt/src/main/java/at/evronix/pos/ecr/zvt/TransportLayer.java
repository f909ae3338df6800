/*
 * Runs one ZVT command against a payment terminal: execute opens the link, sends the command,
 * waits up to timeout3 for the first reply and then, except for log off and abort message
 * commands, keeps receiving with up to timeout4 per message until a completion or abort reply,
 * sending getCommand("800000") after each. Subclasses supply the link through initConnection,
 * sendMessage, receiveResponse and getCommand, and share the in and out streams and the
 * connectionEstablished flag read here. Each wait runs on a fresh single-thread executor so it can
 * be bounded by a timeout.
 */
package at.evronix.pos.ecr.zvt;

import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class TransportLayer {

	protected ILogger log = LogManager.getLogger();

	/**
	 * Both timeouts are in milliseconds: timeout3 bounds the first reply after a command, timeout4
	 * each later reply and each single byte read.
	 */
	private int timeout3 = 5000;
	private int timeout4 = 180000;

	private int delayBetweenCommands = 0;

	protected boolean connectionEstablished = false;

	protected InputStream in;
	protected OutputStream out;

	protected final int MAX_BLOCKREPEATS = 3;		// maximum Number of Blockrepetions on error

	private List<IntermediateStatusInformationListener> listeners = new ArrayList<IntermediateStatusInformationListener>();

	/**
	 * Set when a command other than abort is executed and cleared again by an abort command.
	 * Used for internal use only.
	 *
	 */
	protected static boolean TRANSACTION_ONGOING;

	protected TransportLayer(List<IntermediateStatusInformationListener> listeners) {
		this.listeners = listeners;
	}

	protected TransportLayer(List<IntermediateStatusInformationListener> listeners, int timeout3, int timeout4, int delayBetweenCommands) {
		this.listeners = listeners;
		this.timeout3 = timeout3;
		this.timeout4 = timeout4;
		this.delayBetweenCommands = delayBetweenCommands;
	}

	abstract protected String getCommand(String cmd);

	abstract protected boolean initConnection() throws ECRCommunicationException;

	abstract protected void closeConnection();

	abstract protected ZVTResponse receiveResponse(ZVTResponse initialResp) throws ECRException;

	abstract protected boolean sendMessage(String cmd);

	/**
	 * Runs receiveResponse on an executor thread so execute can stop waiting through Future.get
	 * with a timeout.
	 */
	private class TimerCallable implements Callable<ZVTResponse> {
		private ZVTResponse response;

		public TimerCallable(ZVTResponse response) {
			this.response = response;
		}

		@Override
		public ZVTResponse call() throws Exception {
			return receiveResponse(response);
		}
	}

	protected ZVTResponse execute(String apdu) throws ECRException {
		String cmd = getCommand(apdu);

		// The first four characters of the apdu pick the case, so an apdu shorter than four
		// characters fails here with StringIndexOutOfBoundsException before any connection is
		// made.
		if (!apdu.substring(0, 4).equals(ControlField.ABORT.toString())) {
			TRANSACTION_ONGOING = true;
		}

		ZVTResponse response = new ZVTResponse(listeners);
		ExecutorService executor;
		Future<ZVTResponse> future;
		try {
			if (!initConnection()) {
				throw new ECRException("Can't init connection!");
			}
			if (!sendMessage(cmd)) {
				throw new ECRException("Can't send message to PT");
			}
			executor = Executors.newSingleThreadExecutor();
			future = executor.submit(new TimerCallable(response));
			try {
				response = future.get(getTimeout3(), TimeUnit.MILLISECONDS);
			} catch (InterruptedException | ExecutionException e) {
				// The receive failed or was interrupted: the command fails with its reason
				throw new ECRException("Receive failed: " + e.getMessage());
			} catch (TimeoutException e) {
				throw new ECRException("Timeout 3 ( " + getTimeout3() + "ms) happened!");
			} finally {
				// Cancelling interrupts the reader if it is still blocked, and shutdown lets the
				// executor thread end; both run whether the wait succeeded or not.
				future.cancel(true);
				executor.shutdown();
			}
			// don't wait for completion when a log off or abort message is sent
			if (!apdu.substring(0, 4).equals(ControlField.LOGOFF.toString()) && !apdu.substring(0, 4).equals(ControlField.ABORT_MESSAGE.toString())) {
				// The loop ends only when the parsed response reports a completion or an abort
				// message; each pass waits up to timeout4 for the next message and then sends the
				// 800000 reply.
				while (!response.isCompletionMessage() && !response.isAbortMessage()) {
					log.debug("Entered apdu: " + apdu);
					executor = Executors.newSingleThreadExecutor();
					future = executor.submit(new TimerCallable(response));
					try {
						future.get(getTimeout4(), TimeUnit.MILLISECONDS);
					} catch (InterruptedException | ExecutionException e) {
						throw new ECRException("Receive failed: " + e.getMessage());
					} catch (TimeoutException e) {
						throw new ECRException("Timeout 4 ( " + getTimeout4() + "ms) happened!");
					} finally {
						future.cancel(true);
						executor.shutdown();
					}
					cmd = getCommand("800000");
					if (!sendMessage(cmd)) {
						log.debug("Connection aborted.");
						throw new ECRException("Connection was aborted.");
					}			
				}
			}
		} catch (Exception e) {
			log.debug("Execute: " + e.getMessage());
			// if aborted with correct abort message, no exception will be thrown
			// otherwise a normal exception will be thrown
			if (!e.getMessage().contains("Connection was aborted.")) {
				// Only the message is kept; the original exception is not attached as a cause.
				throw new ECRException(e.getMessage());
			}
		} finally {
			// Only an abort command clears the shared flag, and it does so even when the command
			// itself failed.
			if (apdu.substring(0, 4).equals(ControlField.ABORT.toString())) {
				TRANSACTION_ONGOING = false;
			}
			// The delay runs after every command, failed or not, before execute returns or
			// rethrows.
			if(delayBetweenCommands > 0){
				log.info("Delay between commands: " + delayBetweenCommands);
				try {
					Thread.sleep(delayBetweenCommands);
				} catch(InterruptedException ie){
					throw new ECRException("Can't process sleep for delay between commands!");
				}
			}
		}
		return response;
	}

	protected byte readByte() throws TimeoutException {
		return readByte(timeout4);
	}

	protected byte readByte(int timeout) throws TimeoutException {
		int inp = 0x00;
		// A timeout of zero or less falls back to timeout4, so readByte(0) waits up to 180000 ms
		// with the default values.
		timeout = (timeout <= 0) ? getTimeout4() : timeout;
		// Without an established connection nothing is read and 0 is returned as the byte.
		if (connectionEstablished) {		
			ExecutorService executor = Executors.newSingleThreadExecutor();
			Callable<Integer> readTask = new Callable<Integer>(){
				int tmp = 0x00;
				@Override
				public Integer call() throws IOException {
					tmp = in.read();
					// At end of stream the terminal has closed the connection
					if (tmp == -1) throw new IOException("End of stream reached.");
					return tmp;
				}
			};			
			Future<Integer> future = executor.submit(readTask);
			try {
				// A byte not read within the timeout leaves as TimeoutException, which
				// receiveResponse catches and rethrows as ECRException.
				inp = future.get(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
				// The end of the stream or a failed read is reported, not taken as a byte
				throw new IllegalStateException(e.getCause().toString(), e.getCause());
			} finally {
				future.cancel(true);
				executor.shutdown();
			}
		}
		// in.read yields 0 to 255 and the cast maps 128 to 255 onto negative bytes, so 0xFF
		// becomes -1; receiveResponse passes bytes through Helper.getUnsignedByte before using
		// them as lengths.
		return (byte) inp;
	}

	protected int getTimeout3() {
		return timeout3;
	}

	protected int getTimeout4() {
		return timeout4;
	}

	protected List<IntermediateStatusInformationListener> getListeners() {
		return listeners;
	}

	protected void setListeners(List<IntermediateStatusInformationListener> listeners) {
		this.listeners = listeners;
	}

}
