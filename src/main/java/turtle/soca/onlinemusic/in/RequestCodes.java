/*
 * Hands out increasing codes starting at 1; the atomic counter keeps concurrent callers distinct,
 * and numbering restarts in each process.
 */
package turtle.soca.onlinemusic.in;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that keep the app's PendingIntents apart.
 */
final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestCodes() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
