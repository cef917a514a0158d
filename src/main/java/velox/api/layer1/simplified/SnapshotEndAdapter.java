package velox.api.layer1.simplified;

/**
 * Default implementation of SnapshotEndListener that allows inheriting classes to implement only a subset of methods.
 *
 */
public interface SnapshotEndAdapter extends SnapshotEndListener {

    /**
     * Empty default, so implementors can ignore the snapshot end.
     */
    @Override
    default void onSnapshotEnd() {

    }

}
