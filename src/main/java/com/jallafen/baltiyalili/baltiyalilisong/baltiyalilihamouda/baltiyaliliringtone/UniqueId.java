package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on each call, so one PendingIntent does not replace another.
 */
public class UniqueId {
    /**
     * Starts at 0, so the first id is 1. Ids are unique only within one process run.
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
