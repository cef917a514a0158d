/*
 * Indicator whose points can be inserted at any timestamp and removed by time range, building on
 * the inherited points and icons maps. It tracks the visible window (left time, interval width,
 * interval count) from calculateValuesInRange and the online calculator's callbacks. With that
 * window, addPoint and clear decide whether a change touches the screen or the nearest points just
 * off it, and if so schedule a delayed invalidate on a background thread, at most one pending at a
 * time. A NaN point breaks the line: the section number is bumped and following points are
 * renumbered. Point edits lock on points; icon removal locks on iconStorage.
 */
package velox.api.layer1.simplified;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import velox.api.layer1.common.Log;
import velox.api.layer1.layers.strategies.interfaces.CalculatedResultListener;
import velox.api.layer1.layers.strategies.interfaces.InvalidateInterface;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator.GraphType;

/**
 * {@link IndicatorModifiable}
 */
class IndicatorModifiableBasicImplementation extends IndicatorBasicImplementation
        implements IndicatorModifiable{

    /**
     * Kept here with the raw type to read the loader mode and current time in getPointTime.
     */
    private SimplifiedL1ApiLoader simplifiedL1ApiLoader;
    /**
     * Null until createOnlineValueCalculator runs; before then no invalidation is scheduled.
     */
    private InvalidateInterface invalidateInterface;
    /**
     * Visible window; its right edge is t0 + intervalsNumber * intervalWidth.
     */
    private long t0;
    private long intervalWidth;
    private long intervalsNumber;

    /**
     * Set while a delayed invalidation thread is waiting, so bursts of changes start only one
     * thread.
     */
    private AtomicBoolean isTimerLaunched;
    private final int timerDelayMillis = 200;

    public IndicatorModifiableBasicImplementation(SimplifiedL1ApiLoader simplifiedL1ApiLoader, String alias,
                                                  String originalAlias, String name, GraphType graphType,
                                                  double initialValue, boolean isWidgetEnabledByDefault,
                                                  boolean isLineEnabledByDefault, InstanceWrapper wrapper) {
        super(simplifiedL1ApiLoader, alias, originalAlias, name, graphType, initialValue, isWidgetEnabledByDefault,
                isLineEnabledByDefault, wrapper);
        this.simplifiedL1ApiLoader = simplifiedL1ApiLoader;
        this.isTimerLaunched = new AtomicBoolean(false);
    }

    @Override
    public void calculateValuesInRange(String indicatorName, String indicatorAlias, long t0, long intervalWidth,
                                       int intervalsNumber, CalculatedResultListener listener) {
        // The window is recorded before delegating so later edits can be tested against it.
        this.t0 = t0;
        this.intervalWidth = intervalWidth;
        this.intervalsNumber = intervalsNumber;
        super.calculateValuesInRange(indicatorName, indicatorAlias, t0, intervalWidth, intervalsNumber, listener);
    }

    @Override
    public OnlineValueCalculatorAdapter createOnlineValueCalculator(String indicatorName, String indicatorAlias,
                                                                    long time, Consumer<Object> listener,
                                                                    InvalidateInterface invalidateInterface) {
        this.invalidateInterface = invalidateInterface;
        // The returned calculator keeps the window fields in step with scrolling and zooming; a
        // left-time change also resends the value relevant to the new left edge.
        return new OnlineCalculator(listener, time) {
            @Override
            public void onLeftTimeChanged(long leftTime) {
                IndicatorModifiableBasicImplementation.this.t0 = leftTime;
                sendRelevantValue(listener);
            }

            public void onIntervalWidth(long intervalWidth) {
                IndicatorModifiableBasicImplementation.this.intervalWidth = intervalWidth;
            }

            public void onIntervalsNumber(int intervalsNumber) {
                IndicatorModifiableBasicImplementation.this.intervalsNumber = intervalsNumber;
            }
        };
    }

    @Override
    protected long getPointTime() {
        long time;
        if (simplifiedL1ApiLoader.mode == SimplifiedL1ApiLoader.Mode.GENERATORS) {
            time = wrapper.getTime();
        } else {
            time = simplifiedL1ApiLoader.mode ==  SimplifiedL1ApiLoader.Mode.MIXED && !wrapper.isRealtime ? 
                    wrapper.getTime() : simplifiedL1ApiLoader.getCurrentTime();
        }
        return time;
    }

    @Override
    public void clear(long fromTimestamp, long toTimestamp) {

        synchronized (points) {
            // subMap excludes its upper bound: clear(100, 200) removes 100 to 199 and keeps a
            // point at 200.
            points.subMap(fromTimestamp, toTimestamp).clear();
            // A cleared range spanning from the left neighbour zone to the right one covers the
            // whole screen even when neither end is visible.
            if ((isWithinScreen(fromTimestamp) || isWithinScreen(toTimestamp)
                    || (isNextLeft(fromTimestamp) && isNextRight(toTimestamp)))
                    && invalidateInterface != null) {
                invalidateInterfaceWithDelay(timerDelayMillis);
            }
        }

        synchronized (iconStorage) {
            // Once the storage is closed the icon map is left untouched; otherwise each removed id
            // leaves the storage before its entries leave icons.
            if (!iconStorage.isClosed()) {
                SortedMap<Long, List<Integer>> removedSubmap = icons.subMap(fromTimestamp, toTimestamp);
                removedSubmap.values().stream()
                        .flatMap(Collection::stream)
                        .forEach(iconStorage::remove);
                removedSubmap.clear();
            }
        }
    }

    @Override
    public void addPoint(long timestamp, double value) {

        synchronized (points) {
            Point newPoint;

            if (Double.isNaN(value)) {
                newPoint = new Point(value);
                long key = timestamp;
                // Both neighbours hold real values, so the NaN splits an existing section: the
                // points after it up to the next NaN or the end get a new section number, raised
                // once. Example: section 1 at 10, 20, 30, NaN added at 15, so 20 and 30 move to
                // section 2.
                if (!isPreviousNullOrNan(points, key) && !isNextNullOrNan(points, key)) {
                    //this is the start of a new section of a line
                    boolean isSectionEnd = false;
                    boolean isSectionNumberChanged = false;
                    while (!isSectionEnd) {
                        Map.Entry<Long, Point> higherEntry = points.higherEntry(key);
                        if (higherEntry == null) {
                            isSectionEnd = true;
                        } else {
                            Point nextPoint = higherEntry.getValue();
                            if (Double.isNaN(nextPoint.getValue())) {
                                isSectionEnd = true;
                            } else {
                                if (!isSectionNumberChanged) {
                                    isSectionNumberChanged = true;
                                    sectionNumber++;
                                }
                                nextPoint.setSectionNumber(sectionNumber);
                                key = higherEntry.getKey(); // for next iteration
                            }
                        }
                    }
                } else {
                    // At an edge or beside another NaN there is nothing to renumber, but later
                    // points still start a new section.
                    sectionNumber++;
                }
            } else {
                newPoint = new Point(value, sectionNumber);
            }
            points.put(timestamp, newPoint);

            // Above MAX_INMEMORY_POINTS points the map is thinned to bound its size.
            if (points.size() > MAX_INMEMORY_POINTS) {
                thinOutPoints();
            }

            // Points next to the screen also change the segment drawn across its border, so they
            // trigger a redraw as well.
            if ((isWithinScreen(timestamp) || isNextToScreen(timestamp))
                    && timestamp != getPointTime()
                    && invalidateInterface != null) {
                invalidateInterfaceWithDelay(timerDelayMillis);
            }
        }
    }

    /**
     * A missing neighbour counts as NaN, so an end of the map behaves like a break.
     */
    private boolean isPreviousNullOrNan(TreeMap<Long, Point> points, long key) {
        boolean isPreviousNullOrNan = false;
        if (points.lowerEntry(key) == null) {
            isPreviousNullOrNan = true;
        } else {
            Point previousPoint = points.lowerEntry(key).getValue();
            if (Double.isNaN(previousPoint.getValue())) {
                isPreviousNullOrNan = true;
            }
        }
        return isPreviousNullOrNan;
    }

    private boolean isNextNullOrNan(TreeMap<Long, Point> points, long key) {
        boolean isNextNullOrNan = false;
        if (points.higherEntry(key) == null) {
            isNextNullOrNan = true;
        } else {
            Point nextPoint = points.higherEntry(key).getValue();
            if (Double.isNaN(nextPoint.getValue())) {
                isNextNullOrNan = true;
            }
        }
        return isNextNullOrNan;
    }

    private boolean isWithinScreen(long timeStamp) {
        // Both ends inclusive: t0 = 1000, 50 intervals of 10 covers 1000 to 1500.
        if (timeStamp >= t0 && timeStamp <= t0 + intervalsNumber * intervalWidth) {
            return true;
        }
        return false;
    }

    private boolean isNextToScreen(long timeStamp) {
        if (timeStamp < t0) {
            if (isNextLeft(timeStamp)) {
                return true;
            }
        } else {
            if (isNextRight(timeStamp)) {
                return true;
            }
        }
        return false;
    }

    private boolean isNextLeft(long timeStamp) {
        // True when the timestamp falls at or after the last stored key at or before t0, or, with
        // no such key, anywhere before t0. With keys 900 and 1100 and t0 = 1000, 950 counts and
        // 850 does not.
        Long screenBorderFloorKey = points.floorKey(t0);
        if ((screenBorderFloorKey == null && timeStamp < t0)
                || (screenBorderFloorKey != null && timeStamp >= screenBorderFloorKey)) {
            return true;
        }
        return false;
    }


    private boolean isNextRight(long timeStamp) {
        // Mirror of isNextLeft against the first stored key at or after the right edge.
        long rightTime = t0 + intervalsNumber * intervalWidth;
        Long screenBorderCeilingKey = points.ceilingKey(rightTime);
        if ((screenBorderCeilingKey == null && timeStamp > rightTime)
                || (screenBorderCeilingKey != null && timeStamp <= screenBorderCeilingKey)) {
            return true;
        }
        return false;
    }

    // setting a delay in order if there are many points coming in a short period of time
    // timer is not relaunched
    private void invalidateInterfaceWithDelay(int millis) {
        // Calls made while the flag is set are dropped; the one pending invalidate covers them,
        // and clearing the flag afterwards lets the next change start a new timer.
        if (!isTimerLaunched.get()) {
            isTimerLaunched.set(true);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(millis);
                    } catch (InterruptedException e) {
                        // An interrupted sleep is only logged; the invalidate still runs, just
                        // earlier.
                        Log.warn("", e);
                    }
                    invalidateInterface.invalidate();
                    isTimerLaunched.set(false);
                }
            });
            thread.setName("-> SimplifiedWrapper: invalidate interface for " + name);
            thread.start();
        }
    }
}
