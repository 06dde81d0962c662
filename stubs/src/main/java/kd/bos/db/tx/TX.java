// Stand-in for the host's transaction entry points: in-memory undo logs per thread.
package kd.bos.db.tx;

public class TX {
    private TX() {
    }

    public static TXHandle requiresNew() {
        return TXHandle.open();
    }
}
