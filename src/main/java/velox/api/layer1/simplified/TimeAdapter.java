package velox.api.layer1.simplified;

/**
 * Default implementation of TimeListener that allows inheriting classes to implement only a subset of methods.
 *
 */
public interface TimeAdapter extends TimeListener {

    /**
     * Empty default, so implementors can ignore timestamps.
     */
    @Override
    default void onTimestamp(long t) {

    }

}
