/*
 * Cancellable work shared between threads.
 */
package com.mivorio.dev693312.app717373;

/**
 * Work that another thread may cancel.
 */
public interface DownloadTask {
    void cancel();

    boolean isCancelled();
}
