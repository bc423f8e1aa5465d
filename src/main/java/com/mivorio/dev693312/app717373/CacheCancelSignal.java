/*
 * A cancel flag that one thread sets and another polls.
 */
package com.mivorio.dev693312.app717373;

/**
 * Set from one thread and read by the load or save running on another.
 */
public class CacheCancelSignal implements DownloadTask {
    /**
     * volatile makes a cancel from another thread visible to the polling thread without locking;
     * nothing resets it.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
