package velox.api.layer1.simplified;

import velox.api.layer1.data.StatusInfo;

/**
 * Interface to get updates on the overall position of market data provider (broker, for example)
 */
public interface PositionListener {

    /**
     * Callback that reports position and balance updates.
     */
    void onPositionUpdate(StatusInfo statusInfo);

}
