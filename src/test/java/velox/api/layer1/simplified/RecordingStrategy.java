/*
 * Instances join the static created list as they are constructed, and on(alias) later finds the
 * one the loader built and started for an instrument. Each listener callback appends one line of
 * text to events, so tests compare whole sequences, including the order of time events against the
 * data.
 */
package velox.api.layer1.simplified;

import java.util.ArrayList;
import java.util.List;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;

/**
 * Test strategy: records what it gets as text and adds each trade's price to its indicator.
 */
public class RecordingStrategy implements SimpleStrategy, TradeDataListener, TimeListener,
        MarketByOrderDepthDataListener, SnapshotEndListener, OrdersListener, PositionListener, MessageListener {

    /**
     * Shared by every test and instance; HostFixture empties it before each test.
     */
    static final List<RecordingStrategy> created = new ArrayList<>();

    final List<String> events = new ArrayList<>();
    String alias;
    Api api;
    Indicator indicator;
    /**
     * Set by stop. on skips stopped instances, so after a restart it finds the new one.
     */
    boolean stopped;

    public RecordingStrategy() {
        created.add(this);
    }

    /**
     * Returns the earliest created instance that is still running and whose initialize got this
     * alias; if there is none, it throws NoSuchElementException.
     */
    static RecordingStrategy on(String alias) {
        return created.stream().filter(s -> alias.equals(s.alias) && !s.stopped).findFirst().orElseThrow();
    }

    @Override
    public void initialize(String alias, InstrumentInfo info, Api api) {
        // alias stays null until initialize runs, so on cannot return an instance that was built
        // but not yet started.
        this.alias = alias;
        this.api = api;
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public void onTrade(double price, int size, TradeInfo tradeInfo) {
        events.add("trade " + price + " " + size);
        // Strategies that register no indicator only record the trade.
        if (indicator != null) {
            indicator.addPoint(price);
        }
    }

    @Override
    public void onTimestamp(long t) {
        events.add("time " + t);
    }

    @Override
    public void send(String orderId, boolean isBid, int price, int size) {
        events.add("send " + orderId + " " + isBid + " " + price + " " + size);
    }

    @Override
    public void replace(String orderId, int newPrice, int newSize) {
        events.add("replace " + orderId + " " + newPrice + " " + newSize);
    }

    @Override
    public void cancel(String orderId) {
        events.add("cancel " + orderId);
    }

    @Override
    public void onSnapshotEnd() {
        events.add("snapshot end");
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        events.add("order " + orderInfoUpdate.orderId);
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        events.add("execution " + executionInfo.orderId + " " + executionInfo.size);
    }

    @Override
    public void onPositionUpdate(StatusInfo statusInfo) {
        events.add("position " + statusInfo.position);
    }

    @Override
    public void onUserMessage(Object data) {
        events.add("message " + data);
    }
}
