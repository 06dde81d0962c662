// Stand-in for the host's transaction handle: records store writes and undoes them when rolled back.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);
    private final List<Runnable> undo = new ArrayList<>();
    private boolean rollback;
    private boolean closed;

    static TXHandle open() {
        TXHandle handle = new TXHandle();
        STACK.get().push(handle);
        return handle;
    }

    /** The innermost open handle of this thread, or null (stand-in internal). */
    public static TXHandle current() {
        return STACK.get().peek();
    }

    /** Registers how to undo one store write (stand-in internal). */
    public static void recordUndo(Runnable action) {
        TXHandle current = current();
        if (current != null) {
            current.undo.add(action);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        STACK.get().remove(this);
        if (rollback) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                undo.get(i).run();
            }
        } else if (current() != null) {
            current().undo.addAll(undo);
        }
    }
}
