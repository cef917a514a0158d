package velox.api.layer1.simplified;

import velox.api.layer1.data.StatusInfo;

/**
 * Default implementation of PositionListener that allows inheriting classes to implement only a subset of methods.
 *
 */
public interface PositionAdapter extends PositionListener {

    /**
     * Empty default, so implementors need not handle position updates.
     */
    @Override
    default void onPositionUpdate(StatusInfo statusInfo) {

    }

}
