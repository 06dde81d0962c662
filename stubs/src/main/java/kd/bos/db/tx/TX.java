// Stand-in for the host's transaction entry points: in-memory undo logs per thread.
package kd.bos.db.tx;

public class TX {
    private TX() {
    }

    public static TXHandle requiresNew() {
        return TXHandle.open();
    }

    public static TXHandle required() {
        TXHandle current = TXHandle.current();
        return current == null ? TXHandle.open() : TXHandle.open();
    }
}
