package velox.api.layer1.simplified;

import velox.api.layer1.data.InstrumentInfo;

public interface MultiInstrumentListener {

    /**
     * Notifies strategy about currently shown instrument (provided via alias) change
     *
     */
    void onCurrentInstrument(String alias);

    /**
     * Receives the full InstrumentInfo, while onCurrentInstrument gets only the alias.
     */
    void onInstrumentAdded(InstrumentInfo instrumentInfo);

}
