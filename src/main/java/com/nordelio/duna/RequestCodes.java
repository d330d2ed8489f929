package com.nordelio.duna;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    /** A new code each call, so PendingIntents made with them stay distinct. */
    static int newCode() {
        return lastCode.incrementAndGet();
    }
}
