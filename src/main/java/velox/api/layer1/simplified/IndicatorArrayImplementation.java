/*
 * Stores an indicator's points as two parallel arrays of ascending timestamps and values, and
 * keeps icon ids in a map keyed by time. It answers the chart in two ways: calculateValuesInRange
 * fills a whole range of pixels, and OnlineCalculator recomputes only the current pixel whenever
 * the time moves. Points that share a timestamp are kept as at most two slots, an aggregate and a
 * latest value. The arrays are guarded by pointsLock and the icon map by the iconStorage monitor.
 * Clearing or thinning out the points bumps pointsGeneration, which tells each online calculator
 * to drop its cached partial aggregate.
 */
package velox.api.layer1.simplified;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;

import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.layers.strategies.interfaces.CalculatedResultListener;
import velox.api.layer1.layers.strategies.interfaces.InvalidateInterface;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;
import velox.api.layer1.messages.CurrentTimeUserMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;

class IndicatorArrayImplementation extends IndicatorImplementation implements IndicatorModifiable {

    /**
     * When pointsCount reaches this size, addPoint calls thinOutPoints. The value is divisible by
     * 4, which thinOutPoints requires.
     */
    protected static final int MAX_INMEMORY_POINTS = 400000;
    /**
     * The first growth jumps straight from this size to MAX_INMEMORY_POINTS, because the new
     * length is at least that bound.
     */
    protected static final int INITIAL_POINTS_ARRAY_SIZE = 100;

    private SimplifiedL1ApiLoader<?> simplifiedL1ApiLoader;
    private InvalidateInterface invalidateInterface;
    /**
     * Set while one delayed invalidation thread is pending, so further requests during those 200
     * ms start no extra threads.
     */
    private AtomicBoolean isTimerLaunched;
    private final int timerDelayMillis = 200;
    /**
     * Combines two values that fall into one pixel or share one timestamp. It is also used to
     * merge pairs when points are thinned out.
     */
    private BiFunction<Double, Double, Double> aggregationFunction;

    /**
     * Guards pointsCount, timestamps, pointValues and pointsGeneration. The online calculator's
     * caches are read and written under it too.
     */
    private final Object pointsLock = new Object();
    /**
     * Only slots [0, pointsCount) are valid. Binary searches are bounded by this count rather than
     * by the array length.
     */
    private int pointsCount;
    private long[] timestamps = new long[INITIAL_POINTS_ARRAY_SIZE];  // Must be in ascending order!
    private double[] pointValues = new double[INITIAL_POINTS_ARRAY_SIZE];
    // Counts clears and thin-outs, which move or drop the points that cached aggregates index
    private int pointsGeneration;

    // icon ids stored in iconStorage, grouped by timestamp
    protected TreeMap<Long, List<Integer>> icons = new TreeMap<>();

    /**
     * Produces the value of the rightmost, still growing pixel. It caches a partial aggregate
     * between calls so that each update does not rescan the whole pixel.
     */
    protected class OnlineCalculator implements OnlineValueCalculatorAdapter {


        private Consumer<Object> listener;
        /**
         * Timestamp of the last block of icons that was published.
         */
        private long lastPublishedIconTime;
        /**
         * Index within the icon list at lastPublishedIconTime of the last icon already sent. It
         * starts at -1, so every icon at the creation time is still sent.
         */
        private int lastPublishedIconIndexWithinBlock;
        private long leftTime;
        private long intervalWidth;
        /**
         * Left edge of the pixel the cached aggregate belongs to.
         */
        private long prevPixelLeftEdgeTimestamp = 0L;
        /**
         * Aggregate of the pixel's points up to cachedAggregationIndex, or null when nothing is
         * cached.
         */
        private Double cachedAggregationValue = null;
        private int cachedAggregationIndex = 0;
        /**
         * Copy of pointsGeneration taken when the cache was filled. A mismatch means the indices
         * no longer point at the same data.
         */
        private int cachedPointsGeneration;

        public OnlineCalculator(Consumer<Object> listener, long creationTime) {
            this.listener = listener;
            lastPublishedIconTime = creationTime;
            lastPublishedIconIndexWithinBlock = -1;
        }


        @Override
        public void onLeftTimeChanged(long leftTime) {
            this.leftTime = leftTime;
            double accumulatedPixelValue = calculateNextValue();
            sendAccumulatedWithIcons(accumulatedPixelValue);
        }

        /**
         * Must be set to a non-zero value before calculateNextValue runs, because that method
         * divides by it.
         */
        @Override
        public void onIntervalWidth(long intervalWidth) {
            this.intervalWidth = intervalWidth;
        }

        /**
         * Only current-time messages are handled: the pixel value is recomputed and sent, and the
         * widget range is reported when the widget rules allow it.
         */
        @Override
        public void onUserMessage(Object data) {
            if (data instanceof CurrentTimeUserMessage) {

                double accumulatedPixelValue = calculateNextValue();
                sendAccumulatedWithIcons(accumulatedPixelValue);

                if (WidgetRulesCalculator.isCalculationOrReportingAllowed(consumer, widgetRules, widgetGroup)) {

                    long actualTime = simplifiedL1ApiLoader.mode == SimplifiedL1ApiLoader.Mode.MIXED
                            && !wrapper.isRealtime ? wrapper.getTime() : simplifiedL1ApiLoader.getCurrentTime();

                    calculateAndReportWidgetRange(actualTime);
                }
            }

        }


        /**
         * Calculates next pixel value based on leftPixelEdge storage variable
         */
        protected double calculateNextValue() {
            synchronized (pointsLock) {
                long actualTime = getActualTime();
                // Locates the pixel containing the current time. Example: leftTime 1000, width
                // 100, actualTime 1350 gives id 3 and a left edge at 1300.
                long currentIntervalId = (actualTime - leftTime) / intervalWidth;
                long leftPixelEdgeTimestamp = leftTime + intervalWidth * currentIntervalId;
                // The cached aggregate belongs to one pixel and one set of points, so it is dropped
                // as soon as the current time moves into another pixel or the points are cleared
                // or thinned out.
                if (prevPixelLeftEdgeTimestamp != leftPixelEdgeTimestamp || cachedPointsGeneration != pointsGeneration) {
                    prevPixelLeftEdgeTimestamp = leftPixelEdgeTimestamp;
                    cachedPointsGeneration = pointsGeneration;
                    cachedAggregationValue = null;
                    cachedAggregationIndex = 0;
                }

                int pointIndex;
                Double value;
                boolean isFirstInInterval;
                // With a cache, the scan resumes right after the cached index instead of at the
                // pixel's left edge.
                if (cachedAggregationValue != null) {
                    pointIndex = cachedAggregationIndex;
                    value = cachedAggregationValue;
                    isFirstInInterval = false;
                } else {
                    // The pixel starts from the last group of points before its left edge. If no
                    // point exists, it starts from initialValue. If the group is a pair, the tail
                    // slot's latest value is used.
                    pointIndex = findPreviousAggregationDotIndex(leftPixelEdgeTimestamp);
                    value = pointIndex == -1 ? initialValue : pointValues[isTail(pointIndex) ? pointIndex : pointIndex + 1];
                    isFirstInInterval = true;
                }
                // Keeps the cached index at least two below the last aggregation point before
                // actualTime, and so below the final two array slots. addPoint may still merge or
                // overwrite those slots, so they are re-read on every call.
                int cacheTillIndex = findPreviousAggregationDotIndex(actualTime - 1) - 2;

                // Only points strictly earlier than actualTime count. The first point in the pixel
                // replaces the carried-over value, and later points are folded in with
                // aggregationFunction.
                while (pointIndex + 1 < pointsCount) {
                    if (timestamps[pointIndex + 1] < actualTime) {
                        pointIndex++;
                        if (isFirstInInterval) {
                            isFirstInInterval = false;
                            value = pointValues[pointIndex];
                        } else {
                            value = aggregationFunction.apply(value, pointValues[pointIndex]);
                        }
                        if (cacheTillIndex == pointIndex) {
                            cachedAggregationValue = value;
                            cachedAggregationIndex = cacheTillIndex;
                        }
                    } else {
                        break;
                    }
                }
                return value;
            }
        }

        /**
         * In MIXED mode, while the wrapper is not realtime, time comes from the wrapper; otherwise
         * it comes from the loader's current time.
         */
        private long getActualTime() {
            return simplifiedL1ApiLoader.mode == SimplifiedL1ApiLoader.Mode.MIXED
                    && !wrapper.isRealtime ? wrapper.getTime() : simplifiedL1ApiLoader.getCurrentTime();
        }

        /**
         * Sends the value alone, or as a ValueBundle with the markers of icons not yet published.
         * If icon storage is closed, no icons are attached.
         */
        protected void sendAccumulatedWithIcons(double accumulatedPixelValue) {
            long actualTime = getActualTime();

            List<IconStorage.IconInfo> iconsToAdd = new ArrayList<>();
            synchronized (iconStorage) {
                if (!iconStorage.isClosed()) {
                    // The icon window is inclusive at both ends, [lastPublishedIconTime,
                    // actualTime]. Nothing is sent if the publish marker is already ahead of the
                    // current time.
                    if (lastPublishedIconTime <= actualTime) {
                        iconsToAdd = icons.subMap(lastPublishedIconTime, true, actualTime, true).entrySet().stream()
                                .flatMap(e -> {
                                    List<Integer> iconsInPixel = e.getValue();
                                    long iconsTime = e.getKey();
                                    List<Integer> iconsToPublish;
                                    // The block at the last published time may have gained icons
                                    // since then. Only those after the recorded index are sent, so
                                    // none is published twice.
                                    if (iconsTime == lastPublishedIconTime) {
                                        iconsToPublish = iconsInPixel.subList(lastPublishedIconIndexWithinBlock + 1, iconsInPixel.size());
                                    } else {
                                        iconsToPublish = iconsInPixel;
                                    }
                                    // The publish markers advance inside the stream itself, so
                                    // when it finishes they point at the last icon of the newest
                                    // block in the window.
                                    lastPublishedIconTime = iconsTime;
                                    lastPublishedIconIndexWithinBlock = iconsInPixel.size() - 1;
                                    return iconsToPublish.stream();
                                })
                                .map(iconStorage::load)
                                .collect(Collectors.toList());
                    } else {
                        iconsToAdd = Collections.emptyList();
                    }
                }
            }
            if (iconsToAdd.size() > 0) {
                List<Object> markers = iconsToAdd.stream().map(v -> v.marker).collect(Collectors.toList());
                listener.accept(new OnlineCalculatable.ValueBundle(accumulatedPixelValue, markers));
            } else {
                listener.accept(accumulatedPixelValue);
            }
        }
    }

    /**
     * aggregationFunction decides how values that fall into one pixel or one timestamp are merged.
     */
    public IndicatorArrayImplementation(SimplifiedL1ApiLoader<?> simplifiedL1ApiLoader, String alias, String originalAlias,
                                        String name, Layer1ApiUserMessageModifyIndicator.GraphType graphType, double initialValue,
                                        boolean isWidgetEnabledByDefault, boolean isLineEnabledByDefault,
                                        BiFunction<Double, Double, Double> aggregationFunction, InstanceWrapper wrapper) {
        super(simplifiedL1ApiLoader, alias, originalAlias, name, graphType, initialValue, isWidgetEnabledByDefault,
                isLineEnabledByDefault, wrapper);

        this.simplifiedL1ApiLoader = simplifiedL1ApiLoader;
        this.aggregationFunction = aggregationFunction;
        this.isTimerLaunched = new AtomicBoolean(false);
    }

    /**
     * Writes exactly intervalsNumber responses, one per pixel starting at t0, and then calls
     * setCompleted.
     */
    @Override
    public void calculateValuesInRange(String indicatorName, String indicatorAlias,
                                       long t0, long intervalWidth, int intervalsNumber, CalculatedResultListener listener) {


        if (WidgetRulesCalculator.isCalculationOrReportingAllowed(consumer, widgetRules, widgetGroup)) {
            // The widget range is reported as of the right edge of the last requested pixel.
            long actualTime = t0 + intervalsNumber * intervalWidth;
            calculateAndReportWidgetRange(actualTime);
        }

        synchronized (pointsLock) {
            // The index carries over from pixel to pixel. Each point is visited at most once
            // across the whole range.
            int pointIndex = findPreviousAggregationDotIndex(t0);
            for (int i = 0; i < intervalsNumber; i++) {
                // A pixel with no points of its own repeats the latest value of the last group
                // before it, or initialValue when there is none.
                double value = pointIndex == -1 ? initialValue : pointValues[isTail(pointIndex) ? pointIndex : pointIndex + 1];
                // Each pixel i aggregates points strictly before its right edge
                // t0 + intervalWidth * (i + 1), and takes icons in (edge - intervalWidth, edge].
                long rightPixelEdgeTimestamp = t0 + intervalWidth * (i + 1);
                boolean isFirstInInterval = true;
                while (pointIndex + 1 < pointsCount && timestamps[pointIndex + 1] < rightPixelEdgeTimestamp) {
                    pointIndex++;
                    if (isFirstInInterval) {
                        isFirstInInterval = false;
                        value = pointValues[pointIndex];
                    } else {
                        value = aggregationFunction.apply(value, pointValues[pointIndex]);
                    }
                }

                List<IconStorage.IconInfo> iconsInPixel = new ArrayList<>();
                synchronized (iconStorage) {
                    if (!iconStorage.isClosed()) {
                        // The lower bound is exclusive and the upper bound inclusive. An icon
                        // lying exactly on a boundary therefore goes to the earlier pixel only.
                        iconsInPixel = icons.subMap(rightPixelEdgeTimestamp - intervalWidth, false, rightPixelEdgeTimestamp, true)
                                .values().stream()
                                .flatMap(l -> l.stream().map(iconStorage::load))
                                .collect(Collectors.toList());
                    }
                }

                if (iconsInPixel.size() > 0) {
                    List<Object> markers = iconsInPixel.stream().map(v -> v.marker).collect(Collectors.toList());
                    listener.provideResponse(new OnlineCalculatable.ValueBundle(value, markers));
                } else {
                    listener.provideResponse(value);
                }
            }
        }
        // Called after the lock is released, even when the icon storage is closed.
        listener.setCompleted();
    }

    /**
     * True for the first slot of a timestamp group, which in a pair is the one holding the
     * aggregate.
     */
    private boolean isAggregation(int index) {
        if (index == 0) {
            return true;
        }
        return timestamps[index] != timestamps[index - 1];
    }

    /**
     * True for the last slot of a timestamp group, which in a pair is the one holding the latest
     * value. The final array slot also counts as a tail.
     */
    private boolean isTail(int index) {
        if (index == (timestamps.length - 1)) {
            return true;
        }

        return timestamps[index] != timestamps[index + 1];
    }

    // Return -1 if no dots were found
    private int findPreviousAggregationDotIndex(long timestamp) {
        // Steps back one slot when the search landed on the second slot of a pair, so callers
        // always start from the group's aggregate. A result of -1 means no point exists at or
        // before the timestamp.
        int pointIndex = findPreviousDotIndex(timestamp);
        if (pointIndex < 0) {
            return pointIndex;
        }
        if (isAggregation(pointIndex)) {
            return pointIndex;
        } else {
            return pointIndex - 1;
        }
    }

    private int findPreviousDotIndex(long timestamp) {
        // With an exact match, binarySearch may return either slot of a pair, so callers normalise
        // the result.
        int pointIndex = Arrays.binarySearch(timestamps, 0, pointsCount, timestamp);

        if (pointIndex < 0) {
            // No exact timestamp found => turn the insertion point into the index of the last earlier dot.
            pointIndex = -pointIndex - 1;
            // Example: timestamps [10, 20, 30] and timestamp 25 give a search result of -3, then
            // an insertion point of 2, then index 1, the slot holding 20. A timestamp earlier than
            // every point yields -1.
            pointIndex--;
        }
        return pointIndex;
    }

    /**
     * Stores the invalidation callback, which later delayed invalidations use. Each call returns a
     * new calculator with its own caches.
     */
    @Override
    public OnlineValueCalculatorAdapter createOnlineValueCalculator(String indicatorName, String indicatorAlias,
                                                                    long time, Consumer<Object> listener, InvalidateInterface invalidateInterface) {
        this.invalidateInterface = invalidateInterface;
        return new OnlineCalculator(listener, time);
    }

    protected long getPointTime() {
        long time;
        // GENERATORS mode always takes the wrapper's time. Other modes use the same rule as
        // getActualTime.
        if (simplifiedL1ApiLoader.mode == SimplifiedL1ApiLoader.Mode.GENERATORS) {
            time = wrapper.getTime();
        } else {
            time = simplifiedL1ApiLoader.mode == SimplifiedL1ApiLoader.Mode.MIXED
                    && !wrapper.isRealtime ? wrapper.getTime() : simplifiedL1ApiLoader.getCurrentTime();
        }

        return time;
    }

    /**
     * Only full erasure is accepted. Any other range throws before the points or icons are
     * touched.
     */
    @Override
    public void clear(long fromTimestamp, long toTimestamp) {
        synchronized (pointsLock) {
            if (fromTimestamp != Long.MIN_VALUE || toTimestamp != Long.MAX_VALUE) {
                throw new IllegalArgumentException("This indicator only supports full erasure. " +
                        "Use Long#MIN_VALUE and Long#MAX_VALUE as parameters to achieve that.");
            }
            pointsCount = 0;
            // Bumps the generation so that online calculators discard cached indices into the old
            // arrays.
            pointsGeneration++;
            timestamps = new long[INITIAL_POINTS_ARRAY_SIZE];
            pointValues = new double[INITIAL_POINTS_ARRAY_SIZE];
            invalidateInterfaceWithDelay(timerDelayMillis);
        }
        synchronized (iconStorage) {
            if (!iconStorage.isClosed()) {
                // The icon ids are removed from iconStorage first, and then from the map through
                // the sub-map view.
                SortedMap<Long, List<Integer>> removedSubmap = icons.subMap(fromTimestamp, toTimestamp);
                removedSubmap.values()
                        .stream()
                        .flatMap(Collection::stream)
                        .forEach(iconStorage::remove);
                removedSubmap.clear();
            }
        }
    }

    @Override
    public void addPoint(long timestamp, double value) {
        addPoint(timestamp, value, false);
    }

    /**
     * timestampIsCurrent marks points taken at the live time. Such points do not trigger the
     * delayed repaint of already-drawn history.
     */
    public void addPoint(long timestamp, double value, boolean timestampIsCurrent) {

        synchronized (pointsLock) {
            int tailIndex = pointsCount - 1;
            int aggregationIndex = pointsCount - 2;
            long tailTimestamp = pointsCount > 0 ? timestamps[tailIndex] : Long.MIN_VALUE;
            long aggregationTimestamp = pointsCount > 1 ? timestamps[aggregationIndex] : Long.MIN_VALUE;
            // A third point at the same timestamp folds the old tail into the aggregate slot and
            // then takes the tail slot. Example: adding 1, 2 and 3 at time 5 leaves [5:f(1,2),
            // 5:3].
            if (tailTimestamp == aggregationTimestamp && tailTimestamp == timestamp) {
                double aggregationValue = pointValues[aggregationIndex];
                double previousTail = pointValues[tailIndex];

                aggregationValue = aggregationFunction.apply(aggregationValue, previousTail);

                pointValues[aggregationIndex] = aggregationValue;
                pointsCount--;
            } else if (tailTimestamp != timestamp && tailTimestamp > timestamp) {
                throw new IllegalArgumentException("This indicator does not support inserting values in the middle");
            }

            timestamps[pointsCount] = timestamp;
            pointValues[pointsCount] = value;
            pointsCount++;

            // Thinning happens exactly at the bound, so the arrays never grow beyond
            // MAX_INMEMORY_POINTS.
            if (pointsCount == MAX_INMEMORY_POINTS) {
                thinOutPoints();
            } else if (pointsCount == pointValues.length) {
                // Grow arrays, to at least MAX_INMEMORY_POINTS entries
                int newLength = pointValues.length * 2;
                newLength = Math.max(MAX_INMEMORY_POINTS, newLength);
                timestamps = Arrays.copyOf(timestamps, newLength);
                pointValues = Arrays.copyOf(pointValues, newLength);
            }

            // A point at a time other than the current one changes pixels already drawn, so a
            // repaint is scheduled after a delay.
            if (!timestampIsCurrent && invalidateInterface != null && timestamp != getPointTime()) {
                invalidateInterfaceWithDelay(timerDelayMillis);
            }
        }

        // Finite widget life spans feed each non-NaN point into the sampling of widget ranges.
        // Otherwise, if a widget group exists, only the latest lower and upper bounds are tracked.
        if (!Double.isNaN(value) && widgetRules != null && widgetRules.getLifeSpan() != Long.MAX_VALUE) {

            // A nextTime of 0 means sampling has not started. The first boundary is placed one
            // hundredth of the life span after the first point.
            if (nextTime == 0) {
                nextTime = timestamp + widgetRules.getLifeSpan() / 100;
            }

            ImmutableTriple<Double, Double, Long> returnedValues = WidgetRulesCalculator.processPoint(value,
                    timestamp, nextTime, lower, upper, widgetRules, sampledWidgetRanges, spannedWidgetRanges);

            lower = returnedValues.left;
            upper = returnedValues.middle;
            nextTime = returnedValues.right;
        } else if (widgetGroup != null) {

            latestReportedLower = WidgetRulesCalculator.initializeOrUpdateLower(latestReportedLower, value);
            latestReportedUpper = WidgetRulesCalculator.initializeOrUpdateUpper(latestReportedUpper, value);
        }
    }

    /**
     * The time is read and the point added under one lock hold, so no other call to addPoint can
     * append between them.
     */
    @Override
    public void addPoint(double value) {
        synchronized (pointsLock) {
            long time = getPointTime();

            // A zero time means no clock has been set yet. Storing the point would break the
            // ascending order of timestamps, so the call throws instead.
            if (time == 0) {
                throw new IllegalStateException("time == 0 " + simplifiedL1ApiLoader.mode + " " + wrapper.isRealtime
                        + " " + wrapper.getTime() + " " + simplifiedL1ApiLoader.getCurrentTime());
            }

            addPoint(time, value, true);
        }
    }

    /**
     * The icon is stored under the current point time. If the storage is closed, it is dropped
     * silently.
     */
    @Override
    public void addIcon(double value, BufferedImage icon, int iconCenterX, int iconCenterY) {
        synchronized (iconStorage) {
            if (!iconStorage.isClosed()) {
                long time = getPointTime();

                if (time == 0) {
                    throw new IllegalStateException("time == 0 " + simplifiedL1ApiLoader.mode + " " + wrapper.isRealtime
                            + " " + wrapper.getTime() + " " + simplifiedL1ApiLoader.getCurrentTime());
                }

                IconStorage.IconInfo imageInfo = makeIcon(value, icon, iconCenterX, iconCenterY);

                // Several icons at one time share a list and keep their order of addition. The
                // online calculator relies on this order to publish each icon once.
                icons.computeIfAbsent(time, v -> new ArrayList<>(1)).add(imageInfo.imageId);
            }
        }
    }

    /**
     * Thin out points: the older half of the points is aggregated pairwise with
     * the aggregation function, the newer half is kept as is.
     * This keeps the number of points in memory bounded.
     * <p>
     * Thin out happens in O(N)
     */
    private void thinOutPoints() {
        synchronized (pointsLock) {
            Log.info(simplifiedL1ApiLoader.simpleStrategyClass.getName() + " indicator generated too many points ("
                    + pointsCount + "), removing the oldest ones");
            long dropStartTime = NanoClock.currentTimeNanos();
            // Each quarter of the points must be a whole number, otherwise the pairwise merge
            // would leave a point unpaired.
            if (pointsCount % 4 != 0) {
                throw new IllegalStateException("Can't thin out points when count is not multiple of 4: " + pointsCount);
            }
            // Example: 400000 points give 100000 dropped. The older 200000 merge into 100000
            // pairs, and the newer 200000 move down to follow them, leaving 300000.
            int pointsDropped = pointsCount / 4;

            int thinOutInputEnd = pointsDropped * 2;
            int thinOutOutputEnd = pointsDropped;

            // Each merged pair keeps the timestamp of its earlier point, so the timestamps stay
            // ascending.
            for (int i = 0; i < pointsDropped; i++) {
                int from1 = i * 2;
                int from2 = from1 + 1;

                timestamps[i] = timestamps[from1];
                pointValues[i] = aggregationFunction.apply(pointValues[from1], pointValues[from2]);
            }

            int pointsToMove = pointsCount / 2;

            for (int i = 0; i < pointsToMove; i++) {
                timestamps[thinOutOutputEnd + i] = timestamps[thinOutInputEnd + i];
                pointValues[thinOutOutputEnd + i] = pointValues[thinOutInputEnd + i];
            }

            pointsCount -= pointsDropped;
            // The slots have moved, so online caches that index into them must be rebuilt.
            pointsGeneration++;

            Log.debug("Dots dropped in " + (NanoClock.currentTimeNanos() - dropStartTime) / 1e6 + "ms"
                    + ", new points count " + pointsCount);
        }
    }

    /**
     * Runs the invalidation on a separate thread after the given delay. Requests made while one is
     * pending are absorbed into it.
     */
    private void invalidateInterfaceWithDelay(final int millis) {
        if (!isTimerLaunched.get()) {
            isTimerLaunched.set(true);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // If the sleep is interrupted, a warning is logged and the invalidation still
                    // runs.
                    try {
                        Thread.sleep(millis);
                    } catch (InterruptedException e) {
                        Log.warn("", e);
                    }
                    if (invalidateInterface != null) {
                        invalidateInterface.invalidate();
                    }
                    // Cleared only after invalidating, so requests arriving during the
                    // invalidation call are absorbed too.
                    isTimerLaunched.set(false);
                }
            });
            thread.setName("-> SimplifiedWrapper: invalidate interface for " + name);
            thread.start();
        }
    }

    /**
     * Rebuilds the widget ranges from a snapshot of all points. The snapshot is taken under
     * pointsLock, and the calculation runs outside it.
     */
    @Override
    protected void onWidgetLifeSpanChanges(long lifeSpan) {
        List<Pair<Long, Point>> pointsSnapshot;
        synchronized (pointsLock) {
            pointsSnapshot = new ArrayList<>(pointsCount);
            int sectionNumber = 0;
            for (int i = 0; i < pointsCount; i++) {
                double value = pointValues[i];
                Point point = new Point(value, sectionNumber);

                // A NaN value ends its section, so the next point starts a new one. Example:
                // values [1, NaN, 2] get sections 0, 0 and 1.
                if (Double.isNaN(value)) {
                    sectionNumber++;
                }

                pointsSnapshot.add(new ImmutablePair<>(timestamps[i], point));
            }
        }

        List<Object> results;
        synchronized (widgetRules) {
            results = WidgetRulesCalculator.onBasicImplementationWidgetLifeSpanChanges(widgetRules, pointsSnapshot);
        }
        // The calculator's result holds the sampled ranges at index 0 and the spanned ranges at
        // index 1.
        List<ImmutablePair<Long, ImmutablePair<Double, Double>>> sampledWidgetRanges = (List<ImmutablePair<Long, ImmutablePair<Double, Double>>>) results.get(0);
        List<ImmutablePair<Long, ImmutablePair<Double, Double>>> spannedWidgetRanges = (List<ImmutablePair<Long, ImmutablePair<Double, Double>>>) results.get(1);

        synchronized (this.spannedWidgetRanges) {
            synchronized (this.sampledWidgetRanges) {
                // The recomputed ranges are inserted at the front, before any ranges already
                // collected.
                this.spannedWidgetRanges.addAll(0, spannedWidgetRanges);
                this.sampledWidgetRanges.addAll(0, sampledWidgetRanges);
            }
        }
    }
}
