/*
 * Holds a ready flag, a flag recording that the ready state was set, and a maximum retry count,
 * all in atomic holders so different threads see each other's updates. Nothing here clears
 * stateChanged once it is set.
 */
package at.evronix.helper;

import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class VendingReadyRequest {
    private final AtomicBoolean stateChanged = new AtomicBoolean(false);
    private final AtomicBoolean isReady = new AtomicBoolean(false);
    /**
     * Starts at 4 until setCount replaces it.
     */
    private final AtomicReference<Integer> countOfMaxRetry = new AtomicReference<>(4);
    private final ILogger log = LogManager.getLogger();

    public void setReady(boolean ready) {
        this.isReady.set(ready);
        // Set on every call, even when the ready value is unchanged.
        this.stateChanged.set(true);
        log.debug("Vending order state of goods changed to: " + ready);
    }

    public boolean isReady() {
        return isReady.get();
    }

    public boolean getStateChanged() {
        return this.stateChanged.get();
    }

    public void setCount(int countOfMaxRetry) {
        this.countOfMaxRetry.set(countOfMaxRetry);
        log.debug("Vending order count of maximum retries changed to: " + countOfMaxRetry);
    }

    public Integer getCountOfMaxRetry() {
        return countOfMaxRetry.get();
    }
}
