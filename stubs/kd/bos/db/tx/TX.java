// Stand-in for the host platform's transactions: opens a new transaction on the in-memory store.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    /** A transaction of its own, apart from any open one: its work is kept or undone by itself. */
    public static TXHandle requiresNew() {
        return TXHandle.begin();
    }
}
