// Stand-in for the host platform itself (the platform is not to be had): a plain host that feeds an
// add-on events, keeps its indicators and generators, and answers its queries. No drawing, no files,
// no threads of its own.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiStrategyListener;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.strategies.interfaces.CalculatedResultListener;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;
import velox.api.layer1.layers.strategies.interfaces.WidgetRangeConsumer;
import velox.api.layer1.messages.CurrentTimeUserMessage;
import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageAddStrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.StrategyUpdateGeneratorFilter;
import velox.api.layer1.messages.indicators.WidgetDisplayInfo;
import velox.api.layer1.settings.SettingsAccess;

/**
 * Each feeding method sets the clock to the event's time, tells the add-on and every online
 * calculator the time, and hands the event on. The messages the add-on sends are handled after
 * the host's current call, or at its next one.
 */
public class StandInHost implements Layer1ApiProvider, DataStructureInterface, SettingsAccess {

    /** An indicator the host shows, with what it was told about it. */
    public static class ShownIndicator {
        public final Layer1ApiUserMessageModifyIndicator message;
        /** What its online calculator sent. */
        public final List<Object> onlineValues = new ArrayList<>();
        public final AtomicInteger invalidations = new AtomicInteger();
        /** Its widget; null where the widget is not enabled. */
        public WidgetRange widget;
        /** The axis range of the last value query, where the message has an adjuster. */
        public Pair<Double, Double> axisRange;
        private OnlineValueCalculatorAdapter calculator;

        private ShownIndicator(Layer1ApiUserMessageModifyIndicator message) {
            this.message = message;
        }
    }

    /** The widget of an indicator: records what it is told. */
    public static class WidgetRange implements WidgetRangeConsumer {
        public double forcedMin = Double.NaN;
        public double forcedMax = Double.NaN;
        public WidgetDisplayInfo displayInfo;

        @Override
        public boolean isWidgetVisible() {
            return true;
        }

        @Override
        public void setForcedMinValue(double value) {
            forcedMin = value;
        }

        @Override
        public void setForcedMaxValue(double value) {
            forcedMax = value;
        }

        @Override
        public void setWidgetDisplayInfo(WidgetDisplayInfo widgetDisplayInfo) {
            displayInfo = widgetDisplayInfo;
        }
    }

    private record MarketEvent(long time, String alias, Consumer<Layer1ApiDataListener> event) {
    }

    private record Generator(Layer1ApiUserMessageAddStrategyUpdateGenerator message,
            List<CustomGeneratedEventAliased> events) {
    }

    private Layer1ApiDataListener dataListener;
    private Layer1ApiStrategyListener strategyListener;
    private long time;
    private long leftTime;
    private long intervalWidth = 1;
    private int intervalsNumber;
    private boolean busy;
    private final Deque<Object> pendingMessages = new ArrayDeque<>();

    private final List<Object> messages = new ArrayList<>();
    private final Map<String, ShownIndicator> indicators = new LinkedHashMap<>();
    private final List<MarketEvent> marketEvents = new ArrayList<>();
    private final Map<String, Generator> generators = new LinkedHashMap<>();
    private final Map<List<Object>, Object> settings = new HashMap<>();

    public <L extends Layer1ApiDataListener & Layer1ApiStrategyListener> void connect(L addOn) {
        dataListener = addOn;
        strategyListener = addOn;
    }

    /** The view: its left time, the width of one interval and the count of intervals. */
    public void setView(long leftTime, long intervalWidth, int intervalsNumber) {
        this.leftTime = leftTime;
        this.intervalWidth = intervalWidth;
        this.intervalsNumber = intervalsNumber;
        for (ShownIndicator shown : indicators.values()) {
            tellView(shown.calculator);
        }
    }

    private void tellView(OnlineValueCalculatorAdapter calculator) {
        calculator.onIntervalWidth(intervalWidth);
        calculator.onIntervalsNumber(intervalsNumber);
        calculator.onLeftTimeChanged(leftTime);
    }

    /** Every message the add-on sent, in order. */
    public List<Object> messages() {
        inHost(() -> { });
        return messages;
    }

    public Collection<ShownIndicator> indicators() {
        inHost(() -> { });
        return indicators.values();
    }

    public ShownIndicator indicator(String alias, String userName) {
        return indicators().stream()
                .filter(shown -> shown.message.alias.equals(alias) && shown.message.userName.equals(userName))
                .findFirst().orElse(null);
    }

    /** Asks the indicator for its values in the view, and applies its axis adjuster to them. */
    public List<Object> values(ShownIndicator shown) {
        inHost(() -> { });
        List<Object> values = new ArrayList<>();
        shown.message.indicator.calculateValuesInRange(shown.message.fullName, shown.message.alias, leftTime,
                intervalWidth, intervalsNumber, new CalculatedResultListener() {
                    @Override
                    public void provideResponse(Object value) {
                        values.add(value);
                    }

                    @Override
                    public void setCompleted() {
                    }
                });
        if (shown.message.axisRangeAdjuster != null) {
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (Object value : values) {
                double v = value instanceof OnlineCalculatable.ValueBundle
                        ? ((OnlineCalculatable.ValueBundle) value).value : (Double) value;
                if (!Double.isNaN(v)) {
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
            shown.axisRange = shown.message.axisRangeAdjuster.apply(min, max);
        }
        return values;
    }

    public void instrumentAdded(long time, String alias, InstrumentInfo instrumentInfo) {
        feed(time, () -> strategyListener.onInstrumentAdded(alias, instrumentInfo));
    }

    /** The user's switch of the add-on for one instrument. */
    public void strategyEnabled(String alias, boolean isEnabled) {
        inHost(() -> strategyListener.onStrategyEnabled(alias, isEnabled));
    }

    public void trade(long time, String alias, double price, int size, TradeInfo tradeInfo) {
        marketEvent(new MarketEvent(time, alias, l -> l.onTrade(alias, price, size, tradeInfo)));
    }

    public void send(long time, String alias, String orderId, boolean isBid, int price, int size) {
        marketEvent(new MarketEvent(time, alias, l -> l.send(alias, orderId, isBid, price, size)));
    }

    public void replace(long time, String alias, String orderId, int price, int size) {
        marketEvent(new MarketEvent(time, alias, l -> l.replace(alias, orderId, price, size)));
    }

    public void cancel(long time, String alias, String orderId) {
        marketEvent(new MarketEvent(time, alias, l -> l.cancel(alias, orderId)));
    }

    public void snapshotEnd(long time, String alias) {
        marketEvent(new MarketEvent(time, alias, l -> l.onSnapshotEnd(alias)));
    }

    public void orderUpdated(long time, OrderInfoUpdate orderInfoUpdate) {
        feed(time, () -> strategyListener.onOrderUpdated(orderInfoUpdate));
    }

    public void orderExecuted(long time, ExecutionInfo executionInfo) {
        feed(time, () -> strategyListener.onOrderExecuted(executionInfo));
    }

    public void status(long time, StatusInfo statusInfo) {
        feed(time, () -> strategyListener.onStatus(statusInfo));
    }

    public void userMessage(long time, Object message) {
        feed(time, () -> {
            strategyListener.onUserMessage(message);
            toCalculators(message);
        });
    }

    private void marketEvent(MarketEvent marketEvent) {
        marketEvents.add(marketEvent);
        feed(marketEvent.time, () -> {
            marketEvent.event.accept(dataListener);
            for (Generator generator : generators.values()) {
                feedGenerator(generator, marketEvent);
            }
        });
    }

    private void feed(long time, Runnable event) {
        inHost(() -> {
            this.time = time;
            CurrentTimeUserMessage timeMessage = new CurrentTimeUserMessage(time);
            strategyListener.onUserMessage(timeMessage);
            event.run();
            toCalculators(timeMessage);
        });
    }

    private void inHost(Runnable action) {
        if (busy) {
            action.run();
            return;
        }
        busy = true;
        try {
            handlePendingMessages();
            action.run();
            handlePendingMessages();
        } finally {
            busy = false;
        }
    }

    private void handlePendingMessages() {
        while (!pendingMessages.isEmpty()) {
            handle(pendingMessages.poll());
        }
    }

    private void toCalculators(Object message) {
        for (ShownIndicator shown : new ArrayList<>(indicators.values())) {
            shown.calculator.onUserMessage(message);
        }
    }

    private void feedGenerator(Generator generator, MarketEvent marketEvent) {
        Set<String> aliases = ((StrategyUpdateGeneratorFilter) generator.message.generator).getGeneratorAliases();
        if (aliases == null || aliases.contains(marketEvent.alias)) {
            generator.message.generator.setTime(marketEvent.time);
            marketEvent.event.accept(generator.message.generator);
        }
    }

    @Override
    public void sendUserMessageAsync(Object message) {
        // Unlike the real host, which hands add-on messages on asynchronously, this stub only
        // queues the message here. The queue is drained in order around the current or next host
        // call, so its effects, such as a new indicator or generator, show up only through a later
        // call like messages() or indicators().
        pendingMessages.add(message);
    }

    private void handle(Object message) {
        messages.add(message);
        if (message instanceof Layer1ApiUserMessageModifyIndicator) {
            Layer1ApiUserMessageModifyIndicator modify = (Layer1ApiUserMessageModifyIndicator) message;
            indicators.remove(modify.fullName);
            if (modify.isAdd) {
                ShownIndicator shown = new ShownIndicator(modify);
                indicators.put(modify.fullName, shown);
                shown.calculator = modify.indicator.createOnlineValueCalculator(modify.fullName, modify.alias, time,
                        shown.onlineValues::add, shown.invalidations::incrementAndGet);
                tellView(shown.calculator);
                if (modify.isShowWidget) {
                    shown.widget = new WidgetRange();
                    modify.widgetRangeConsumerSetter.accept(shown.widget);
                }
            }
        } else if (message instanceof Layer1ApiUserMessageAddStrategyUpdateGenerator) {
            Layer1ApiUserMessageAddStrategyUpdateGenerator add = (Layer1ApiUserMessageAddStrategyUpdateGenerator) message;
            generators.remove(add.fullName);
            if (add.isAdd) {
                Generator generator = new Generator(add, new ArrayList<>());
                generators.put(add.fullName, generator);
                add.generator.setGeneratedEventsConsumer(event -> {
                    generator.events.add(event);
                    toCalculators(event);
                });
                for (MarketEvent marketEvent : marketEvents) {
                    feedGenerator(generator, marketEvent);
                }
                add.generator.onRealtimeStart();
            }
        }
    }

    @Override
    public long getCurrentTime() {
        return time;
    }

    @Override
    public DataStructureInterface getDataStructureInterface() {
        return this;
    }

    @Override
    public SettingsAccess getSettingsAccess() {
        return this;
    }

    @Override
    public <T> T getSettings(String alias, String settingsName, Class<T> settingsClass) {
        return settingsClass.cast(settings.get(Arrays.asList(alias, settingsName, settingsClass)));
    }

    @Override
    public void setSettings(String alias, String settingsName, Object settingsObject, Class<?> settingsClass) {
        settings.put(Arrays.asList(alias, settingsName, settingsClass), settingsObject);
    }

    /** Generators are known by name alone: one add-on a host. */
    @Override
    public List<TreeResponseInterval> get(Class<?> strategyClass, String generatorName, long t0, long intervalWidth,
            int intervalsNumber, String alias, Class<?> eventClass) {
        List<Object> aggregates = new ArrayList<>(Collections.nCopies(intervalsNumber + 1, null));
        Generator generator = generators.get(generatorName);
        if (generator != null && generator.message.aggregator != null) {
            for (CustomGeneratedEventAliased aliased : generator.events) {
                long t = aliased.event.getTime();
                int i = t < t0 ? 0 : (int) ((t - t0) / intervalWidth) + 1;
                if (aliased.alias.equals(alias) && eventClass.isInstance(aliased.event) && i <= intervalsNumber) {
                    aggregates.set(i, generator.message.aggregator.apply(aggregates.get(i), aliased.event));
                }
            }
        }
        List<TreeResponseInterval> result = new ArrayList<>();
        for (Object aggregate : aggregates) {
            result.add(new TreeResponseInterval(
                    aggregate == null ? Collections.emptyMap() : Collections.singletonMap(eventClass.toString(), aggregate)));
        }
        return result;
    }

    @Override
    public TreeResponseInterval get(Class<?> strategyClass, String generatorName, long t, String alias,
            Class<?> eventClass) {
        return get(strategyClass, generatorName, t, 1, 0, alias, eventClass).get(0);
    }
}
