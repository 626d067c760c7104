/*
 * Stand-in for the gateway platform (host): 18-digit sequence numbers, unique in the JVM.
 */
package kd.ebg.egf.common.framework.frame;

import java.util.concurrent.atomic.AtomicLong;

public class Sequence {

    /**
     * Start time in milliseconds (13 digits) followed by five digits of a counter.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() * 100000L);

    public static String gen18Sequence() {
        return String.valueOf(SEQUENCE.incrementAndGet());
    }
}
