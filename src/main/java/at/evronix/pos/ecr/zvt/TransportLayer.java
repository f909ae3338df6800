/*
 * Runs one ZVT command exchange with a payment terminal over a connection that subclasses supply
 * through getCommand, initConnection, sendMessage, receiveResponse and closeConnection. execute
 * frames and sends the APDU, waits up to timeout3 for the first reply, then reads further messages
 * with up to timeout4 each, acknowledging them until a completion or abort message arrives. When a
 * VendingReadyRequest is given, the replies to status messages follow a goods handshake: wait or
 * deny while goods are not ready, then acknowledge. Each bounded wait runs on its own
 * single-thread executor, and a static flag shared by all instances records whether a transaction
 * is in progress.
 */
package at.evronix.pos.ecr.zvt;

import at.evronix.helper.VendingReadyRequest;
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
    /**
     * These four APDUs are always framed by getCommand before sending; plain acknowledgements
     * answer intermediate messages, and the wait, ack-goods and deny-goods values are used only in
     * the vending handshake in execute.
     */
    protected static final String ACK_APDU = "800000";
    protected static final String WAIT_APDU_VENDING = "849C00";
    protected static final String ACK_GOODS_VENDING = "840000";
    protected static final String DENY_GOODS_VENDING = "84FF00";
    protected ILogger log = LogManager.getLogger();
    /**
     * Milliseconds allowed for the first reply after a command; timeout4 bounds each later message
     * and is also readByte's default wait.
     */
    private int timeout3 = 5000;
    private int timeout4 = 180000;
    /**
     * Milliseconds slept in execute's finally block, so the pause also follows a failed command;
     * zero or less skips it.
     */
    private int delayBetweenCommands = 0;
    protected boolean connectionEstablished = false;
    protected InputStream in;
    protected OutputStream out;
    protected final int MAX_BLOCKREPEATS = 3;
    private List<IntermediateStatusInformationListener> listeners = new ArrayList<>();
    /**
     * Last vending request given to execute; a later call with null does not clear it, and
     * TimerCallable reads it for logging.
     */
    private VendingReadyRequest isReadyAllocation;

    /**
     * Static, so one value covers all instances: any command whose first four characters are not
     * the abort control field sets it, and only a finished abort command clears it.
     */
    protected static boolean TRANSACTION_ONGOING = false;

    protected TransportLayer(List<IntermediateStatusInformationListener> listeners) {
        this.listeners = listeners;
    }

    protected TransportLayer(List<IntermediateStatusInformationListener> listeners, int timeout3, int timeout4, int delayBetweenCommands) {
        this.listeners = listeners;
        this.timeout3 = timeout3;
        this.timeout4 = timeout4;
        this.delayBetweenCommands = delayBetweenCommands;
    }

    protected abstract String getCommand(String apdu);

    protected abstract boolean initConnection() throws ECRCommunicationException;

    protected abstract void closeConnection();

    protected abstract ZVTResponse receiveResponse(ZVTResponse zvtResponse) throws ECRException;

    protected abstract boolean sendMessage(String command);

    /**
     * Skips the vending handshake for this call, though TimerCallable may still log a request
     * stored by an earlier call.
     */
    protected ZVTResponse execute(String apdu) throws ECRException {
        return execute(apdu, null);
    }

    protected ZVTResponse execute(String apdu, VendingReadyRequest isReadyAllocation) throws ECRException {
        // cmd starts as the framed command and is reused for every acknowledgement sent later in
        // this call.
        String cmd = getCommand(apdu);
        boolean ackGoodSend = false;

        if (isReadyAllocation != null) {
            this.isReadyAllocation = isReadyAllocation;
        }

        // The control field is read from the first four characters, so apdu must have at least
        // four characters or substring throws.
        if (!apdu.substring(0, 4).equals(ControlField.ABORT.toString()))
            TRANSACTION_ONGOING = true;

        ZVTResponse response = new ZVTResponse(listeners);
        ExecutorService executor;
        Future<ZVTResponse> future;
        try {
            if (!initConnection()) throw new ECRException("Can't init connection!");

            if (!sendMessage(cmd)) throw new ECRException("Can't send message to PT");

            // The blocking receive runs on a fresh executor so future.get can bound it by
            // timeout3; the finally cancels the task with interruption and shuts the executor down
            // whether the wait succeeded or not.
            executor = Executors.newSingleThreadExecutor();
            future = executor.submit(new TimerCallable(response));
            try {
                response = future.get(getTimeout3(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException e) {
                // The receive failed or was interrupted: the command fails with its reason
                throw new ECRException("Receive failed: " + e.getMessage());
            } catch (TimeoutException e) {
                throw new ECRException("Timeout 3 (" + " " + getTimeout3() + "ms" + ") happened!");
            } finally {
                future.cancel(true);
                executor.shutdown();
            }

            // Counts waits sent while goods are not ready, and status messages seen without a
            // vending request.
            int currentCountOfGoodsWait = 0;
            boolean deniedGoods = false;

            // No wating for any response at PC (e.g. print receipt)
            if (apdu.substring(0, 4).equals(ControlField.LOGOFF.toString())
                    || apdu.substring(0, 4).equals(ControlField.ABORT_MESSAGE.toString())) {
            } else {
                // Each pass reads one more message within timeout4; the value future.get returns
                // is dropped, so the loop condition sees only what was recorded in the response
                // object handed to TimerCallable.
                while (!response.isCompletionMessage() && !response.isAbortMessage()) {
                    executor = Executors.newSingleThreadExecutor();
                    future = executor.submit(new TimerCallable(response));

                    try {
                        future.get(getTimeout4(), TimeUnit.MILLISECONDS);
                    } catch (InterruptedException | ExecutionException e) {
                        throw new ECRException("Receive failed: " + e.getMessage());
                    } catch (TimeoutException e) {
                        throw new ECRException("Timeout 4 (" + " " + getTimeout4() + "ms" + ") happened!");
                    } finally {
                        future.cancel(true);
                        executor.shutdown();
                    }

                    // While goods are not ready, the terminal gets a deny if the request reports a
                    // state change, otherwise a wait, for up to getCountOfMaxRetry status
                    // messages; after that cmd keeps whatever it last held and is sent again.
                    // Example with a maximum of 2 and no state change: wait, wait, then the same
                    // wait again.
                    if (isReadyAllocation != null && response.isStatusInformation()) {
                        log.debug("Vending var currently on: " + isReadyAllocation.isReady());
                        if (!isReadyAllocation.isReady()) {
                            if (currentCountOfGoodsWait < isReadyAllocation.getCountOfMaxRetry()) {
                                if (isReadyAllocation.getStateChanged() && !deniedGoods) {
                                    cmd = getCommand(DENY_GOODS_VENDING);
                                } else
                                    cmd = getCommand(WAIT_APDU_VENDING);
                            }

                            // send message to terminal
                            if (!sendMessage(cmd)) throw new ECRException("Can't send message to PT");

                            currentCountOfGoodsWait++;
                        } else {
                            // Acknowledge goods only once per transaction
                            if (!ackGoodSend) {
                                // ackGoodSend is local, so each execute call sends the goods
                                // acknowledgement once more on its first ready status.
                                cmd = getCommand(ACK_GOODS_VENDING);
                                ackGoodSend = true;
                            } else
                                cmd = getCommand(ACK_APDU);

                            // send message to terminal
                            if (!sendMessage(cmd)) throw new ECRException("Can't send message to PT");
                        }
                    } else {
                        // Without a vending request every message that is not a completion is
                        // acknowledged, an abort message included, before the loop ends.
                        if (!response.isCompletionMessage()) {
                            if (response.isStatusInformation())
                                currentCountOfGoodsWait++;

                            cmd = getCommand(ACK_APDU);

                            // send message to terminal
                            if (!sendMessage(cmd)) throw new ECRException("Can't send message to PT");
                        }
                    }
                }

                // Send always an ACK_APDU, if ecr is same server as pt 127.0.0.1 or localhost
                if (this instanceof TcpIPTransportLayer && (((TcpIPTransportLayer) this).host.equals("localhost")
                        || ((TcpIPTransportLayer) this).host.equals("127.0.0.1"))
                        && (response.getCurrentApduOfResponse().startsWith("061E016C")
                        || response.getCurrentApduOfResponse().startsWith("061E01")
                        || response.getCurrentApduOfResponse().startsWith("060F00"))) {

                    cmd = getCommand(ACK_APDU);

                    // send message to terminal
                    if (!sendMessage(cmd)) throw new ECRException("Can't send message to PT");
                }
            }
        } catch (Exception ex) {
            // Every failure above, including the ECRExceptions thrown in this method, arrives
            // here; a message containing "Connection was aborted." is swallowed and the response
            // so far is returned, while any other closes the connection and is rethrown carrying
            // only its message.
            log.debug("Execute: " + ex.getMessage());
            // PT or another ECR has disconnected -> Don't raise exception
            if (!ex.getMessage().contains("Connection was aborted.")) {
                closeConnection();
                throw new ECRException(ex.getMessage());
            }
        } finally {
            // Cleared even when the abort command itself failed.
            if (apdu.substring(0, 4).equals(ControlField.ABORT.toString()))
                TRANSACTION_ONGOING = false;

            // check if there is a delay between commands
            if (this.delayBetweenCommands > 0) {
                log.info("Delay between commands: " + this.delayBetweenCommands);
                try {
                    // The delay also runs before an exception leaves execute; if the sleep is
                    // interrupted, the ECRException thrown here replaces any exception already on
                    // its way out.
                    Thread.sleep(delayBetweenCommands);
                } catch (InterruptedException e) {
                    throw new ECRException("Can't process sleep for delay between commands!");
                }
            }
        }
        // On success the connection is left open; only the failure path calls closeConnection.
        return response;
    }

    /**
     * Runs receiveResponse on the executor thread so execute can bound it with a timeout; anything
     * it throws reaches execute wrapped in ExecutionException.
     */
    private class TimerCallable implements Callable<ZVTResponse> {
        private ZVTResponse response;

        public TimerCallable(ZVTResponse response) {
            this.response = response;
        }

        @Override
        public ZVTResponse call() throws Exception {
            ZVTResponse tempData = receiveResponse(response);
            if (isReadyAllocation != null)
                log.debug("Current state (call) of vending-machine: " + isReadyAllocation.isReady());
            return tempData;
        }
    }

    protected byte readByte() throws TimeoutException {
        // Reads timeout4 directly, while readByte(int) falls back through getTimeout4, so an
        // override of getTimeout4 changes only the fallback.
        return readByte(this.timeout4);
    }

    /**
     * A timeout of zero or less falls back to timeout4. Without an established connection, nothing
     * is read and 0 is returned. A TimeoutException from the wait propagates to the caller, and
     * the end of the stream or a failed read throws IllegalStateException; interruption yields 0.
     */
    protected byte readByte(int timeout) throws TimeoutException {
        int inp = 0;
        timeout = timeout <= 0 ? getTimeout4() : timeout;

        if (connectionEstablished) {
            // A new executor for each byte, so every byte gets its own bounded wait and its read
            // task is cancelled with interruption afterwards.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Callable<Integer> readTask = new Callable<Integer>() {
                int tmp = 0;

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
                inp = future.get(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
                throw new IllegalStateException(e.getCause().toString(), e.getCause());
            } finally {
                future.cancel(true);
                executor.shutdown();
            }
        }

        // The stream value 0 to 255 is narrowed to a signed byte, so 200 is returned as -56.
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
