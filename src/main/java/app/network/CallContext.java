package app.network;

/**
 * What a finished call is reported with: the request that ran it ({@link ChunkedBitSet} kind 0,
 * whose bits hold the start time).
 */
public class CallContext {
    public final Object bitSet;

    public CallContext(Object bitSet) {
        this.bitSet = bitSet;
    }
}
