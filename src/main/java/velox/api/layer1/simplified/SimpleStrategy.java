package velox.api.layer1.simplified;

import velox.api.layer1.data.InstrumentInfo;

/**
 * Interface that a strategy implements. It is created with its no-argument constructor for each
 * instrument it runs on, and may also implement the listener interfaces of this package.
 */
public interface SimpleStrategy {

    /**
     * Called once the strategy starts on the instrument; register indicators through api here.
     */
    void initialize(String alias, InstrumentInfo info, Api api);

    /**
     * Called when the strategy stops on the instrument.
     */
    void stop();
}
