package velox.api.layer1.simplified;

/**
 * Interface to implement in strategy to receive timestamps
 */
public interface TimeListener {

    /**
     * New timestamp occurred.
     *
     */
    void onTimestamp(long t);

}
