// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.gui.StrategyPanel;

/** What the host tells an add-on besides market data. */
public interface Layer1ApiStrategyListener {

    void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo);

    void onUserMessage(Object data);

    void onOrderUpdated(OrderInfoUpdate orderInfoUpdate);

    void onOrderExecuted(ExecutionInfo executionInfo);

    void onStatus(StatusInfo statusInfo);

    /** The user's on/off switch of the add-on for one instrument. */
    void onStrategyEnabled(String alias, boolean isEnabled);

    /** The panels the host shows in the add-on's settings for the instrument; null for none. */
    StrategyPanel[] getCustomGuiFor(String alias);
}
