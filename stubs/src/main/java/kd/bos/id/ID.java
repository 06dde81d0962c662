// Stand-in for the host's id service: ids from an in-process counter.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong NEXT = new AtomicLong(1_000_001L);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.getAndIncrement();
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
