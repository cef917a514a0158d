/*
 * Serves as the Api that a strategy instance registers indicators through, and as the generator
 * that receives its market data. Registration picks the indicator class from the mode and the
 * method called, and adds each indicator to a list the loader walks when the instance stops. Each
 * data callback of the generator runs under the loader's lock and then passes through dispatch,
 * which filters by listener interface and alias, so no callback reaches the instance while another
 * loader-synchronized call is running. The time from setTime is kept for getTime outside REALTIME
 * mode.
 */
package velox.api.layer1.simplified;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageAddStrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator.GraphType;

/**
 * One running strategy object on one instrument, with the indicators it registered. Its generator
 * takes the instrument's market data and time: from the host in MIXED and GENERATORS mode, from
 * the loader in REALTIME mode.
 */
class InstanceWrapper implements Api {

    private final SimplifiedL1ApiLoader<?> simplifiedL1ApiLoader;
    final SimpleStrategy instance;
    final String alias;

    /**
     * Set by onRealtimeStart without the loader's lock; volatile makes the flag visible to any
     * thread that reads it.
     */
    volatile boolean isRealtime = false;
    /**
     * Written under the loader's lock in setTime but read by getTime without it, hence volatile.
     */
    private volatile long time = 0;

    final StrategyUpdateGeneratorWithFilter generator = new Generator();
    /**
     * Stays null in REALTIME mode, where the host does not know the generator.
     */
    Layer1ApiUserMessageAddStrategyUpdateGenerator generatorMessage;

    final List<IndicatorImplementation> indicators = new ArrayList<>();
    /**
     * Counts up from 0, only for indicators built in GENERATORS mode; each such indicator gets its
     * own id.
     */
    private int nextGeneratorIndicatorId = 0;

    /**
     * Alias of the last event a MultiInstrumentListener instance got.
     */
    private String currentAlias;

    InstanceWrapper(SimplifiedL1ApiLoader<?> simplifiedL1ApiLoader, String alias, SimpleStrategy instance) {
        this.simplifiedL1ApiLoader = simplifiedL1ApiLoader;
        this.alias = alias;
        this.instance = instance;
    }

    /**
     * The generator's last time; in REALTIME mode the loader's clock.
     */
    long getTime() {
        // For example, in MIXED mode after setTime(1450) this returns 1450, whatever the host's
        // current time is.
        return simplifiedL1ApiLoader.mode == SimplifiedL1ApiLoader.Mode.REALTIME
                ? simplifiedL1ApiLoader.getCurrentTime() : time;
    }

    /**
     * Hands an event of the instrument eventAlias to the instance if it implements listenerClass
     * and the event is its own, or it is a MultiInstrumentListener, told first of a new alias.
     */
    <L> void dispatch(String eventAlias, Class<L> listenerClass, Consumer<L> action) {
        // An instance that does not implement the listener interface gets nothing, not even the
        // alias change.
        if (!listenerClass.isInstance(instance)) {
            return;
        }
        if (instance instanceof MultiInstrumentListener) {
            // currentAlias starts null, so the first event always announces its alias; events for
            // A, A, B announce A once and then B.
            if (!eventAlias.equals(currentAlias)) {
                currentAlias = eventAlias;
                ((MultiInstrumentListener) instance).onCurrentInstrument(eventAlias);
            }
        } else if (!alias.equals(eventAlias)) {
            // Needed because order, status and similar events from the loader reach every
            // instance, whatever its alias.
            return;
        }
        action.accept(listenerClass.cast(instance));
    }

    @Override
    public Indicator registerIndicator(String name, GraphType graphType, double initialValue,
            boolean isWidgetEnabledByDefault, boolean isLineEnabledByDefault) {
        // Only here is the generator-backed class used; the post-increment gives the first
        // indicator id 0 and the next one 1.
        if (simplifiedL1ApiLoader.mode == SimplifiedL1ApiLoader.Mode.GENERATORS) {
            return register(new IndicatorGeneratorImplementation(simplifiedL1ApiLoader, alias, alias, name, graphType,
                    initialValue, isWidgetEnabledByDefault, isLineEnabledByDefault, this, nextGeneratorIndicatorId++));
        }
        return register(new IndicatorBasicImplementation(simplifiedL1ApiLoader, alias, alias, name, graphType,
                initialValue, isWidgetEnabledByDefault, isLineEnabledByDefault, this));
    }

    @Override
    public IndicatorModifiable registerIndicatorModifiable(String name, GraphType graphType, double initialValue,
            boolean isWidgetEnabledByDefault, boolean isLineEnabledByDefault) {
        // Modifiable indicators use the same class in every mode.
        return register(new IndicatorModifiableBasicImplementation(simplifiedL1ApiLoader, alias, alias, name,
                graphType, initialValue, isWidgetEnabledByDefault, isLineEnabledByDefault, this));
    }

    @Override
    public IndicatorModifiable registerIndicatorModifiable(String name, GraphType graphType, double initialValue,
            boolean isWidgetEnabledByDefault, boolean isLineEnabledByDefault,
            BiFunction<Double, Double, Double> aggregationFunction) {
        return register(new IndicatorArrayImplementation(simplifiedL1ApiLoader, alias, alias, name, graphType,
                initialValue, isWidgetEnabledByDefault, isLineEnabledByDefault, aggregationFunction, this));
    }

    private <I extends IndicatorImplementation> I register(I indicator) {
        // Listed before register runs, so the loader's stop removes and disposes every indicator
        // this instance created.
        indicators.add(indicator);
        indicator.register();
        return indicator;
    }

    /**
     * Runs every call under the loader's dispatch lock.
     */
    private class Generator implements StrategyUpdateGeneratorWithFilter {

        private Consumer<CustomGeneratedEventAliased> generatedEventsConsumer;

        @Override
        public void setTime(long time) {
            // The time is stored before onTimestamp runs, so getTime inside the listener already
            // returns the new value.
            simplifiedL1ApiLoader.loaderInject(() -> {
                InstanceWrapper.this.time = time;
                if (instance instanceof TimeListener) {
                    ((TimeListener) instance).onTimestamp(time);
                }
            });
        }

        @Override
        public void onRealtimeStart() {
            isRealtime = true;
        }

        @Override
        public Set<String> getGeneratorAliases() {
            // Null stands for every alias; forRealtimeGenerators treats it that way, which lets a
            // MultiInstrumentListener see all instruments.
            return instance instanceof MultiInstrumentListener ? null : Collections.singleton(alias);
        }

        @Override
        public void setGeneratedEventsConsumer(Consumer<CustomGeneratedEventAliased> generatedEventsConsumer) {
            this.generatedEventsConsumer = generatedEventsConsumer;
        }

        @Override
        public Consumer<CustomGeneratedEventAliased> getGeneratedEventsConsumer() {
            return generatedEventsConsumer;
        }

        private <L> void inject(String eventAlias, Class<L> listenerClass, Consumer<L> action) {
            // The action runs synchronously on the caller's thread while holding the loader's
            // monitor. Monitors are reentrant, so this also works when called from a loader method
            // that is already synchronized.
            simplifiedL1ApiLoader.loaderInject(() -> dispatch(eventAlias, listenerClass, action));
        }

        @Override
        public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
            // Reaches the instance only if it is a TradeDataListener and the alias passes
            // dispatch's filter.
            inject(alias, TradeDataListener.class, l -> l.onTrade(price, size, tradeInfo));
        }

        @Override
        public void send(String alias, String orderId, boolean isBid, int price, int size) {
            inject(alias, MarketByOrderDepthDataListener.class, l -> l.send(orderId, isBid, price, size));
        }

        @Override
        public void replace(String alias, String orderId, int price, int size) {
            inject(alias, MarketByOrderDepthDataListener.class, l -> l.replace(orderId, price, size));
        }

        @Override
        public void cancel(String alias, String orderId) {
            inject(alias, MarketByOrderDepthDataListener.class, l -> l.cancel(orderId));
        }

        @Override
        public void onSnapshotEnd(String alias) {
            inject(alias, SnapshotEndListener.class, SnapshotEndListener::onSnapshotEnd);
        }
    }
}
