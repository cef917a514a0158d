// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.messages.indicators;

import java.util.function.Consumer;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;

/** Fed the history and then the live data by the host; emits generated events. */
public interface StrategyUpdateGenerator extends Layer1ApiDataListener {

    void setTime(long time);

    void onRealtimeStart();

    void setGeneratedEventsConsumer(Consumer<CustomGeneratedEventAliased> consumer);

    Consumer<CustomGeneratedEventAliased> getGeneratedEventsConsumer();
}
