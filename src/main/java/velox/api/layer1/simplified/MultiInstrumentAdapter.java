package velox.api.layer1.simplified;

import velox.api.layer1.data.InstrumentInfo;

/**
 * Default implementation of MultiInstrumentListener, that allows inheriting classes to implement only a subset of
 * methods.
 *
 */
public interface MultiInstrumentAdapter extends MultiInstrumentListener {

    /**
     * Empty default, so implementors can ignore instrument switches and override only instrument
     * additions.
     */
    @Override
    default void onCurrentInstrument(String alias) {

    }

    @Override
    default void onInstrumentAdded(InstrumentInfo instrumentInfo) {

    }

}
