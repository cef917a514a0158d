/*
 * Runs the loader in REALTIME mode on one or two instruments and checks each indicator kind
 * through the values and messages StandInHost records. The kinds covered are plain lines with NaN
 * gaps, icons as markers, style changes, modifiable and aggregating indicators, widget and axis
 * rules, manual start under NoAutosubscription, and routing of trades per instrument. Most tests
 * call start, then register indicators from the started instance's Api.
 */
package velox.api.layer1.simplified;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import standin.StandInHost;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator.GraphType;
import velox.api.layer1.simplified.SimplifiedL1ApiLoader.Mode;

class LoaderIndicatorsTest extends HostFixture {

    /**
     * The annotation keeps the loader from starting an instance when the instrument is added; the
     * test enables it through the host.
     */
    @NoAutosubscription
    public static class ManualStrategy extends RecordingStrategy {
        @Override
        public void initialize(String alias, InstrumentInfo info, Api api) {
            super.initialize(alias, info, api);
            indicator = api.registerIndicator("manual", GraphType.BOTTOM, 0, true, true);
        }
    }

    /**
     * Returns the single instance made for A. RecordingStrategy draws only once its indicator is
     * set, so tests assign or register their own.
     */
    private RecordingStrategy start() {
        load(RecordingStrategy.class, Mode.REALTIME);
        addInstruments("A");
        return RecordingStrategy.on("A");
    }

    /**
     * Polls up to 100 times, 20 ms apart, because the invalidation count may rise after the call
     * that caused it has returned. The final assert needs the exact count, so an extra
     * invalidation fails as well.
     */
    private static void waitForInvalidations(StandInHost.ShownIndicator shown, int count) throws InterruptedException {
        for (int i = 0; i < 100 && shown.invalidations.get() < count; i++) {
            Thread.sleep(20);
        }
        assertEquals(count, shown.invalidations.get());
    }

    @Test
    void basicIndicatorFollowsThePointsAndNanBreaksTheLine() {
        RecordingStrategy strategy = start();
        strategy.indicator = strategy.api.registerIndicator("line", GraphType.PRIMARY, 0, true, true);
        trade(1050, "A", 10);
        trade(1150, "A", Double.NaN);
        trade(1250, "A", 12);

        // The NaN at 1150 leaves NaN in the next two values until 12 arrives, so a NaN point
        // breaks the line rather than reading as zero. The leading 0.0 comes before any point.
        assertEquals(Arrays.asList(0.0, 10.0, Double.NaN, Double.NaN, 12.0), values("A", "line"));
        assertEquals(12.0, host.indicator("A", "line").onlineValues.get(host.indicator("A", "line").onlineValues.size() - 1));
    }

    @Test
    void iconComesBackAsMarkerInItsInterval() {
        RecordingStrategy strategy = start();
        Indicator indicator = strategy.api.registerIndicator("icons", GraphType.PRIMARY, 0, true, true);
        // The clock is moved to 1150 first, since addIcon takes no time of its own.
        at(1150);
        indicator.addIcon(7, new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), 2, 2);

        List<Object> values = values("A", "icons");
        // The icon is expected in a ValueBundle at position 2 with its marker at 7, while the
        // values on either side stay plain doubles.
        OnlineCalculatable.ValueBundle bundle = (OnlineCalculatable.ValueBundle) values.get(2);
        assertEquals(1, bundle.markers.size());
        assertEquals(7, ((OnlineCalculatable.Marker) bundle.markers.get(0)).markerY);
        assertTrue(values.get(1) instanceof Double && values.get(3) instanceof Double);
    }

    @Test
    void styleChangesReRegisterTheIndicator() {
        RecordingStrategy strategy = start();
        Indicator indicator = strategy.api.registerIndicator("styled", GraphType.PRIMARY, 0, true, true);
        indicator.setColor(Color.BLUE);
        indicator.setLineStyle(LineStyle.DASH);
        indicator.setWidth(5);

        // Each of the three setters is expected to send a remove followed by an add, giving six
        // messages with isAdd false at the even positions.
        List<Object> messages = host.messages().subList(host.messages().size() - 6, host.messages().size());
        for (int i = 0; i < 6; i++) {
            assertEquals(i % 2 == 1, ((Layer1ApiUserMessageModifyIndicator) messages.get(i)).isAdd);
        }
        // The remove at position 4 still carries the width of 3 in force before setWidth. The add
        // after it uses the same full name and carries all three new styles.
        Layer1ApiUserMessageModifyIndicator removeBeforeWidth = (Layer1ApiUserMessageModifyIndicator) messages.get(4);
        Layer1ApiUserMessageModifyIndicator last = (Layer1ApiUserMessageModifyIndicator) messages.get(5);
        assertEquals(removeBeforeWidth.fullName, last.fullName);
        assertEquals(Color.BLUE, last.color);
        assertEquals(LineStyle.DASH.lineStyleMask, last.lineStyle.mainLineStyleMask);
        assertEquals(5, last.lineStyle.mainLineWidth);
        assertEquals(3, removeBeforeWidth.lineStyle.mainLineWidth);
        // Re-registering replaces the indicator instead of adding a second one.
        assertEquals(1, host.indicators().size());
    }

    @Test
    void modifiableIndicatorAddsAndClearsPointsAndInvalidatesTheView() throws InterruptedException {
        RecordingStrategy strategy = start();
        IndicatorModifiable indicator = strategy.api.registerIndicatorModifiable("modifiable", GraphType.BOTTOM, 0, true, true);
        StandInHost.ShownIndicator shown = host.indicator("A", "modifiable");

        // Each point holds its value into the following intervals, so after the leading 0 the
        // values read 7, 7, 9, 9.
        indicator.addPoint(1100, 7);
        indicator.addPoint(1300, 9);
        assertEquals(Arrays.asList(0.0, 7.0, 7.0, 9.0, 9.0), host.values(shown));
        waitForInvalidations(shown, 1);

        // Clearing 1000 to 1200 removes only the point at 1100; the 9 at 1300 stays.
        indicator.clear(1000, 1200);
        assertEquals(Arrays.asList(0.0, 0.0, 0.0, 9.0, 9.0), host.values(shown));
        waitForInvalidations(shown, 2);
    }

    @Test
    void aggregatingIndicatorFoldsOnePixelAndRefusesPartialClear() {
        RecordingStrategy strategy = start();
        // The extra Double::sum argument combines points that fall in one interval: 1010 and 1020
        // add up to 3, and 1120 alone gives 4.
        IndicatorModifiable indicator = strategy.api.registerIndicatorModifiable("sum", GraphType.BOTTOM, 0, true,
                true, Double::sum);
        indicator.addPoint(1010, 1);
        indicator.addPoint(1020, 2);
        indicator.addPoint(1120, 4);

        assertEquals(Arrays.asList(3.0, 4.0, 4.0, 4.0, 4.0), values("A", "sum"));
        // A range that does not cover every point is refused with IllegalArgumentException, while
        // the full long range clears everything.
        assertThrows(IllegalArgumentException.class, () -> indicator.clear(1000, 1100));
        indicator.clear(Long.MIN_VALUE, Long.MAX_VALUE);
        assertEquals(Arrays.asList(0.0, 0.0, 0.0, 0.0, 0.0), values("A", "sum"));
    }

    @Test
    void widgetRulesAndWidgetGroupReachTheHostsWidget() {
        RecordingStrategy strategy = start();
        Indicator forced = strategy.api.registerIndicator("forced", GraphType.BOTTOM, 0, true, true);
        // Fixed WidgetRules pass their bounds straight to the widget, as forcedMin 0 and forcedMax
        // 100.
        forced.setWidgetRules(new WidgetRules(0, 100));
        values("A", "forced");
        assertEquals(0, host.indicator("A", "forced").widget.forcedMin);
        assertEquals(100, host.indicator("A", "forced").widget.forcedMax);

        Indicator low = strategy.api.registerIndicator("low", GraphType.BOTTOM, 0, true, true);
        Indicator high = strategy.api.registerIndicator("high", GraphType.BOTTOM, 0, true, true);
        // Grouped indicators share one range, so low's widget spans from its own 5 up to high's
        // 20.
        WidgetGroup group = new WidgetGroup();
        group.addIndicator(low);
        group.addIndicator(high);
        at(1100);
        low.addPoint(5);
        high.addPoint(20);
        values("A", "low");
        assertEquals(5, host.indicator("A", "low").widget.forcedMin);
        assertEquals(20, host.indicator("A", "low").widget.forcedMax);
    }

    @Test
    void axisRulesReachTheHostAndAdjustTheVisibleRange() {
        RecordingStrategy strategy = start();
        strategy.indicator = strategy.api.registerIndicator("axis", GraphType.BOTTOM, 10, true, true);
        // No axisRangeAdjuster is sent until axis rules are set.
        assertNull(host.indicator("A", "axis").message.axisRangeAdjuster);
        AxisRules rules = new AxisRules();
        rules.setForcedMin(0);
        rules.setMargin(2);
        strategy.indicator.setAxisRules(rules);
        trade(1150, "A", 12);

        values("A", "axis");
        // The point 12 plus the margin of 2 gives the top of 14, while forcedMin holds the bottom
        // at 0.
        assertEquals(Pair.of(0.0, 14.0), host.indicator("A", "axis").axisRange);

        AxisGroup group = new AxisGroup();
        AxisRules groupRules = new AxisRules();
        groupRules.setSymmetrical(true);
        // Once the indicator joins the symmetrical group, the group's rules take over: the margin
        // no longer applies and the range is mirrored to -12 and 12.
        group.setAxisRules(groupRules);
        group.add(strategy.indicator);
        values("A", "axis");
        assertEquals(Pair.of(-12.0, 12.0), host.indicator("A", "axis").axisRange);
    }

    @Test
    void noAutosubscriptionStrategyStartsOnlyWhenSwitchedOn() {
        load(ManualStrategy.class, Mode.REALTIME);
        addInstruments("A");
        // Adding A creates no instance of a NoAutosubscription strategy.
        assertTrue(RecordingStrategy.created.isEmpty());

        host.strategyEnabled("A", true);
        RecordingStrategy strategy = RecordingStrategy.created.get(0);
        assertNotNull(host.indicator("A", "manual"));

        // Disabling stops the instance and removes its indicator, which leaves the host with none.
        host.strategyEnabled("A", false);
        assertTrue(strategy.stopped);
        assertNull(host.indicator("A", "manual"));
        assertTrue(host.indicators().isEmpty());
    }

    @Test
    void strategyGetsTradesAndTimestampsOfItsOwnInstrumentOnly() {
        load(RecordingStrategy.class, Mode.REALTIME);
        addInstruments("A", "B");
        trade(1100, "A", 10);
        // The size 3 on B's trade differs from the size 1 that trade always sends, so the events
        // show that each instance got only its own instrument's trade.
        host.trade(1200, "B", 20, 3, new TradeInfo());

        assertEquals(Arrays.asList("time 1100", "trade 10.0 1"), RecordingStrategy.on("A").events);
        assertEquals(Arrays.asList("time 1200", "trade 20.0 3"), RecordingStrategy.on("B").events);
    }
}
