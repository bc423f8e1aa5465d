/*
 * An atomic counter starting at 1: concurrent next() calls get different values until it wraps
 * past Integer.MAX_VALUE.
 */
package com.mivorio.dev693312.app717373;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ within the process, so PendingIntents never replace each other.
 */
final class UniqueIds {
    private static final AtomicInteger counter = new AtomicInteger(1);

    static int next() {
        return counter.getAndIncrement();
    }
}
