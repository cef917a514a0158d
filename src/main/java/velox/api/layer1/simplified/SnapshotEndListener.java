package velox.api.layer1.simplified;

/**
 * Listener notified when snapshot processing ends.
 *
 */
public interface SnapshotEndListener {

    /**
     * Called when the snapshot has been processed.
     *
     */
    void onSnapshotEnd();

}
