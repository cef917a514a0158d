/*
 * Checks the loader's GENERATORS and MIXED modes. Trades fed to the host reach the strategy, and
 * the points and icons it draws are expected both in the indicator values read back and in the
 * online calculator values. Other tests cover rebuilding a widget range in a new view, removing
 * the generator when an instance stops, and how CustomAggregationEvent.fold merges events.
 */
package velox.api.layer1.simplified;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageAddStrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator.GraphType;
import velox.api.layer1.simplified.SimplifiedL1ApiLoader.Mode;

class LoaderGeneratorsTest extends HostFixture {

    /** Draws each trade's price, its negation on a second indicator, and an icon on large trades. */
    public static class LineStrategy extends RecordingStrategy {
        private Indicator negated;

        @Override
        public void initialize(String alias, InstrumentInfo info, Api api) {
            super.initialize(alias, info, api);
            indicator = api.registerIndicator("line", GraphType.PRIMARY, 0, true, true);
            negated = api.registerIndicator("negated", GraphType.BOTTOM, 0, true, true);
        }

        @Override
        public void onTrade(double price, int size, TradeInfo tradeInfo) {
            super.onTrade(price, size, tradeInfo);
            // Every trade also adds a point to the second indicator, so the online values of the
            // two indicators can be compared.
            negated.addPoint(-price);
            // Only trades with a size above one add an icon; feedHistory sends one such trade, at
            // 1250.
            if (size > 1) {
                indicator.addIcon(price, new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), 1, 1);
            }
        }
    }

    /**
     * Mixes a trade on B, a NaN price, a size-2 trade and a second addition of A. The expected
     * events for A show no trace of B's trade or of the repeated instrumentAdded.
     */
    private void feedHistory() {
        trade(1050, "A", 10);
        trade(1100, "B", 99);
        trade(1150, "A", Double.NaN);
        host.trade(1250, "A", 12, 2, new TradeInfo());
        host.instrumentAdded(1300, "A", new InstrumentInfo("A"));
    }

    @Test
    void generatorsReplayTheHistoryIntoTheIndicatorsAndOnlineCalculators() {
        load(LineStrategy.class, Mode.GENERATORS);
        feedHistory();
        trade(1400, "A", 13);

        List<Object> values = values("A", "line");
        // The size-2 trade appears as a ValueBundle whose value is the NaN carried from before and
        // whose first marker sits at the trade price 12. The point 12 itself follows in the next
        // value.
        assertEquals(Arrays.asList(10.0, Double.NaN), values.subList(0, 2));
        OnlineCalculatable.ValueBundle bundle = (OnlineCalculatable.ValueBundle) values.get(2);
        assertTrue(Double.isNaN(bundle.value));
        assertEquals(12, ((OnlineCalculatable.Marker) bundle.markers.get(0)).markerY);
        assertEquals(Arrays.asList(12.0, 13.0), values.subList(3, 5));
        assertEquals(Arrays.asList("time 1050", "trade 10.0 1", "time 1150", "trade NaN 1", "time 1250",
                "trade 12.0 2", "time 1400", "trade 13.0 1"), RecordingStrategy.on("A").events);

        // The online values hold only the last trade's point, 13 and its negation -13, not the
        // replayed history.
        assertEquals(Collections.singletonList(13.0), host.indicator("A", "line").onlineValues);
        assertEquals(Collections.singletonList(-13.0), host.indicator("A", "negated").onlineValues);
    }

    @Test
    void mixedStampsReplayedPointsWithHistoryTimesAndLaterOnesWithTheClock() {
        load(LineStrategy.class, Mode.MIXED);
        // Six intervals leave room for the point added at 1450.
        host.setView(1000, 100, 6);
        feedHistory();
        trade(1400, "A", 13);
        // The clock is moved to 1450 before the strategy adds 14 directly, so that point takes the
        // clock's time rather than a trade time.
        at(1450);
        RecordingStrategy.on("A").indicator.addPoint(14);

        List<Object> values = values("A", "line");
        // Unlike GENERATORS, the list starts with 0.0 before the replayed points.
        assertEquals(Arrays.asList(0.0, 10.0, Double.NaN), values.subList(0, 3));
        assertTrue(values.get(3) instanceof OnlineCalculatable.ValueBundle);
        assertEquals(Arrays.asList(13.0, 14.0), values.subList(4, 6));
    }

    @Test
    void aNewLifeSpanRebuildsTheWidgetRangeFromTheGeneratedHistory() {
        load(RecordingStrategy.class, Mode.GENERATORS);
        addInstruments("A");
        Api api = RecordingStrategy.on("A").api;
        // Both indicators are registered from the running instance's Api, after it has started.
        Indicator other = api.registerIndicator("other", GraphType.BOTTOM, 0, true, true);
        Indicator late = api.registerIndicator("late", GraphType.BOTTOM, 0, true, true);
        trade(1000, "A", 1);
        other.addPoint(1);
        trade(1200, "A", 1);
        late.addPoint(3);
        trade(1800, "A", 1);
        late.addPoint(7);
        late.setWidgetRules(new WidgetRules(300));
        // only the other indicator has a point before 1100
        late.setWidgetRules(new WidgetRules(700));
        late.setWidgetRules(new WidgetRules(500));

        // A new view makes the host read the values again. The expected range of 3 to 7 spans only
        // late's two points and leaves out other's point at 1000.
        host.setView(1000, 100, 9);
        values("A", "late");
        assertEquals(3, host.indicator("A", "late").widget.forcedMin);
        assertEquals(7, host.indicator("A", "late").widget.forcedMax);
    }

    @Test
    void stoppingTheInstanceRemovesItsGenerator() {
        load(LineStrategy.class, Mode.GENERATORS);
        feedHistory();
        // Disabling A is expected to send, as the last message, a generator message for A with
        // isAdd false, and to leave no indicators and no stored events.
        host.strategyEnabled("A", false);

        Layer1ApiUserMessageAddStrategyUpdateGenerator remove =
                (Layer1ApiUserMessageAddStrategyUpdateGenerator) host.messages().get(host.messages().size() - 1);
        assertFalse(remove.isAdd);
        assertEquals("A", remove.fullName);
        assertTrue(host.indicators().isEmpty());
        assertTrue(host.get(LineStrategy.class, "A", 1000, "A", CustomEvent.class).events.isEmpty());
    }

    @Test
    void foldingKeepsTheLatestPointPerIndicatorAndIconsInOrder() {
        // fold takes the previous aggregate, or null for the first, and one CustomEvent whose
        // second argument picks the entry. A Point payload replaces the entry's latest point,
        // while integer payloads are gathered in arrival order.
        Point first = new Point(1);
        Point second = new Point(2);
        CustomAggregationEvent one = (CustomAggregationEvent) CustomAggregationEvent.fold(null, new CustomEvent(1, 0, first));
        CustomAggregationEvent two = (CustomAggregationEvent) CustomAggregationEvent.fold(one, new CustomEvent(2, 0, 5));
        CustomAggregationEvent three = (CustomAggregationEvent) CustomAggregationEvent.fold(two, new CustomEvent(3, 0, 6));
        CustomAggregationEvent four = (CustomAggregationEvent) CustomAggregationEvent.fold(three, new CustomEvent(4, 0, second));
        CustomAggregationEvent five = (CustomAggregationEvent) CustomAggregationEvent.fold(four, new CustomEvent(5, 1, first));

        assertSame(second, five.indicators.get(0));
        assertSame(first, five.indicators.get(1));
        assertEquals(Arrays.asList(5, 6), five.icons.get(0));
        // The earlier aggregates are checked last: folding later events must leave one, two and
        // four as they were.
        assertSame(first, one.indicators.get(0));
        assertTrue(one.icons.isEmpty());
        assertEquals(Collections.singletonList(5), two.icons.get(0));
        assertFalse(four.indicators.containsKey(1));
    }
}
