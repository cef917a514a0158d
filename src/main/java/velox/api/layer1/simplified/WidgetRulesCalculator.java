/*
 * Turns timestamped values into value ranges over a moving time window for indicator widgets, and
 * decides when those ranges are pushed to a WidgetRangeConsumer. Points are grouped into samples
 * one hundredth of the life span wide. Each closed sample is stored as a time-keyed range and is
 * followed by a spanned range covering every sample within one life span before it. Lookups on
 * these time-keyed lists use binary search on the key alone, so each list must stay sorted by
 * time. Separately, raw extremes can be packed and scanned per window, and group ranges are merged
 * and passed through WidgetRules.apply.
 */
package velox.api.layer1.simplified;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;

import velox.api.layer1.layers.strategies.interfaces.WidgetRangeConsumer;

public class WidgetRulesCalculator {

    public WidgetRulesCalculator() {
    }

    /**
     * Takes a nanosecond timestamp and drops it to milliseconds before formatting in the system
     * zone, so sub-millisecond detail is lost.
     */
    public static String longToTransactTime(long moment) {
        ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(moment / 1000000), ZoneId.systemDefault());
        return zdt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * Searches by timestamp only and returns the match or, on a miss, the insertion point, which
     * is the first entry with a later time. With equal timestamps, binarySearch may return any of
     * them. Locks on the list, the same monitor packExtreme uses.
     */
    public static int getIndex(List<ImmutablePair<Long, Double>> list, long timestamp) {
        synchronized (list) {
            int index = Collections.binarySearch(list, new ImmutablePair<>(timestamp, new Point()),
                    (first, second) -> Long.compare(first.getLeft(), second.getLeft()));
            if (index < 0) {
                index = -index - 1;
            }
            return index;
        }
    }

    // Appends the extreme to the list in arrival order; nothing is removed from the list here.
    public static void packExtreme(double extreme, List<ImmutablePair<Long, Double>> result,
                                         boolean isMaximum, long timestamp) {

        // NaN extremes are dropped, so the list only holds real values.
        if (Double.isNaN(extreme)) {
            return;
        }

        // Entries stay sorted for getIndex only if timestamps arrive in non-decreasing order.
        synchronized (result) {
            result.add(new ImmutablePair<>(timestamp, extreme));
        }
    }

    public static double getTemporalExtreme(List<ImmutablePair<Long, Double>> extremes,
                                                   boolean isMax, long timestamp, long widgetRangeLifeSpan) {
        // Negating both sides for a minimum lets one comparison serve both cases. For values 3, 5,
        // 2 the maximum ends at 5 and the minimum at 2.
        double multiplier = isMax ? 1.0 : -1.0;
        double temporalExtreme = Double.NaN;

        synchronized (extremes) {

            // Start is the first entry at or after the window's left edge; end is the insertion
            // point of the current time, which excludes an entry sitting exactly at that time
            // unless it is the last one.
            int indexStart = getIndex(extremes, (timestamp - widgetRangeLifeSpan));
            int indexEnd = getIndex(extremes, timestamp);

            // The last entry is taken into the window when the search lands on it, since subList's
            // end is exclusive.
            if (indexEnd == extremes.size() - 1) {
                indexEnd++;
            }

            if (indexStart >= 0 && !extremes.isEmpty()) {
                List<ImmutablePair<Long, Double>> valuesWithinInterval = extremes.subList(indexStart, indexEnd);

                for (ImmutablePair<Long, Double> valuePair : valuesWithinInterval) {
                    double value = valuePair.getRight();
                    if (Double.isNaN(temporalExtreme)) {
                        temporalExtreme = value;
                    }
                    // With a tie the later value is kept, which only matters for identical
                    // doubles.
                    if (temporalExtreme * multiplier <= value * multiplier) {
                        temporalExtreme = value;
                    }
                }
            }

            // NaN when the window holds no entries.
            return temporalExtreme;
        }
    }

    /**
     * Returns the running lower, upper and next boundary as a triple. The caller must feed them
     * back in for the next point, because the doubles passed in are copies.
     */
    public static ImmutableTriple<Double, Double, Long> processPoint(double value, long time, long nextTime,
                                                                     double lower, double upper,
                                                                     WidgetRules widgetRules,
                                                                     List<ImmutablePair<Long, ImmutablePair<Double, Double>>>sampledWidgetRanges,
                                                                     List<ImmutablePair<Long, ImmutablePair<Double, Double>>>spannedWidgetRanges) {
        // The current point joins the running range before any boundary check, so it lands in the
        // sample that is closed below.
        lower = initializeOrUpdateLower(lower, value);
        upper = initializeOrUpdateUpper(upper, value);
        if (time > nextTime) {
            // The sample step is the modulus that aligns time downward, so a gap in the points
            // moves the key to the sample holding the time. For example, time 250 with step 100
            // gives 200. A step of 0 aligns nothing, so the key is the time itself.
            nextTime = time - (time % Math.max(1, widgetRules.getLifeSpan() / 100));

            // The sample is recorded first, so the spanned range computed next already includes
            // it.
            updateSampledWidgetRanges(nextTime, lower, upper, sampledWidgetRanges);
            updateSpannedWidgetRanges(nextTime, widgetRules.getLifeSpan(), sampledWidgetRanges, spannedWidgetRanges);

            // NaN marks the next sample as empty, so the next point starts it afresh.
            lower = Double.NaN;
            upper = Double.NaN;
            // With a life span of 10000 the step is 100, so time 250 closes sample 200 and the
            // next boundary becomes 300.
            nextTime += widgetRules.getLifeSpan() / 100;

        }
        return new ImmutableTriple<>(lower, upper, nextTime);
    }

    public static double initializeOrUpdateLower(double lower, double value) {
        if (Double.isNaN(lower) || lower > value) {
            lower = value;
        }
        return lower;
    }

    public static double initializeOrUpdateUpper(double upper, double value) {
        if (Double.isNaN(upper) || upper < value) {
            upper = value;
        }
        return upper;
    }

    /**
     * Rebuilds both range lists from scratch for the current life span. The result holds the
     * sampled list at index 0 and the spanned list at index 1. With fewer than 100 points both
     * lists stay empty.
     */
    public static List<Object> onBasicImplementationWidgetLifeSpanChanges(WidgetRules widgetRules, List<Pair<Long,Point>> points) {

        // I. sampledWidgetRanges note:
        // The key should be a nextTime point which represents a dT interval partitioning on the fixed number of chunks M
        // Once nextTime is reached we save the correlated: key-value: nextTime - [sampled range lower, sampled range upper]
        // leftTime can be computed from spanned range if needed

        double lower = Double.NaN;
        double upper = Double.NaN;

        List<ImmutablePair<Long, ImmutablePair<Double, Double>>> sampledWidgetRanges = new LinkedList<>();
        List<ImmutablePair<Long, ImmutablePair<Double, Double>>> spannedWidgetRanges = new LinkedList<>();

        if (points.size() >= 100) {
            // The first boundary is one step past the first point, so the first sample closes at
            // the first point later than that boundary.
            long nextTime = points.get(0).getLeft() + (widgetRules.getLifeSpan() / 100);

            // Points after the last boundary crossing stay in the running lower and upper and are
            // not written to either list.
            for (int i = 0, size = points.size(); i < size; i++) {
                long time = points.get(i).getLeft();
                double value = points.get(i).getRight().getValue();
                ImmutableTriple<Double, Double, Long> returnedValues = processPoint(value, time, nextTime, lower, upper, widgetRules, sampledWidgetRanges, spannedWidgetRanges);
                lower = returnedValues.left;
                upper = returnedValues.middle;
                nextTime = returnedValues.right;
            }
        }
        List<Object> list = new ArrayList<>();
        list.add(sampledWidgetRanges);
        list.add(spannedWidgetRanges);
        return list;
    }

    private static void updateSampledWidgetRanges(long nextTime,
                                                  double lower, double upper,
                                                  List<ImmutablePair<Long, ImmutablePair<Double, Double>>> sampledWidgetRanges) {
        ImmutablePair<Double, Double> currentRange = new ImmutablePair<>(lower, upper);
        sampledWidgetRanges.add(new ImmutablePair<>(nextTime, currentRange));
    }

    private static void updateSpannedWidgetRanges(long nextTime, long widgetLifeSpan,
                                                  List<ImmutablePair<Long, ImmutablePair<Double, Double>>> sampledWidgetRanges,
                                                  List<ImmutablePair<Long, ImmutablePair<Double, Double>>> spannedWidgetRanges) {
        // II. spannedWidgetRanges note:
        // Under the key nextTime we save the range covering all sampled ranges within the life span that ends at nextTime

        int indexStart = getSampledRangeIndex(sampledWidgetRanges, (nextTime - widgetLifeSpan));
        int indexEnd = getSampledRangeIndex(sampledWidgetRanges, nextTime);

        // The sample just appended under nextTime is last, so this makes it part of the union.
        if (indexEnd == sampledWidgetRanges.size() - 1) {
            indexEnd++;
        }

        if (indexStart >= 0 && !sampledWidgetRanges.isEmpty()) {
            List<ImmutablePair<Long, ImmutablePair<Double, Double>>> widgetRangesWithinLifeSpan = sampledWidgetRanges.subList(indexStart, indexEnd);
            double tempLower = Double.NaN;
            double tempUpper = Double.NaN;

            for (ImmutablePair<Long, ImmutablePair<Double, Double>> sampledWidgetRange :  widgetRangesWithinLifeSpan) {
                ImmutablePair<Double, Double> widgetRange = sampledWidgetRange.getRight();
                double widgetRangeLower = widgetRange.getLeft();
                double widgetRangeUpper = widgetRange.getRight();
                // The result is the union of the sample ranges: the lowest lower and the highest
                // upper.
                tempLower = initializeOrUpdateLower(tempLower, widgetRangeLower);
                tempUpper = initializeOrUpdateUpper(tempUpper, widgetRangeUpper);
            }
            ImmutablePair<Double, Double> spannedWidgetRange = new ImmutablePair<>(tempLower, tempUpper);
            spannedWidgetRanges.add(new ImmutablePair<>(nextTime, spannedWidgetRange));
        }
    }

    /**
     * Same search as getIndex, applied to the lists of time-keyed ranges.
     */
    private static int getSampledRangeIndex(List<ImmutablePair<Long, ImmutablePair<Double, Double>>> list, long timestamp) {
        synchronized (list) {
            int index = Collections.binarySearch(list, new ImmutablePair<>(timestamp, new Point()),
                    (first, second) -> Long.compare(first.getLeft(), second.getLeft()));
            if (index < 0) {
                index = -index - 1;
            }
            return index;
        }
    }

    public void getActualWidgetRange() {

    }

    public static ImmutablePair<Double, Double> getTemporalMinMax(long leftTime, double lower, double upper, List<ImmutablePair<Long, ImmutablePair<Double, Double>>> spannedWidgetRanges) {

        double actualLower;
        double actualUpper;

        // A read-only view, so nothing in this lookup can change the caller's list.
        List<ImmutablePair<Long, ImmutablePair<Double, Double>>> temporalUnmodifiableExtremesList = Collections.unmodifiableList(spannedWidgetRanges);

        int index = Collections.binarySearch(temporalUnmodifiableExtremesList, new ImmutablePair<>(leftTime, new Point()),
                (first, second) -> Long.compare(first.getLeft(), second.getLeft()));
        if (index < 0) {
            index = -index - 1;
        }

        // A spanned entry at or after leftTime is returned as is, ignoring the passed lower and
        // upper.
        if (index < temporalUnmodifiableExtremesList.size()) {
            ImmutablePair<Double, Double> temporalMinMax = temporalUnmodifiableExtremesList.get(index).getRight();
            actualLower = temporalMinMax.left;
            actualUpper = temporalMinMax.right;
        } else {
            int temporalExtremeLastIndex = temporalUnmodifiableExtremesList.size() - 1;
            if (temporalExtremeLastIndex >= 0) {
                ImmutablePair<Double, Double> temporalMinMax = temporalUnmodifiableExtremesList.get(temporalExtremeLastIndex).getRight();

                // Past the last entry, the last spanned range is widened by the live lower and
                // upper. A NaN live value defers to the stored one. For stored [2, 8] with live
                // lower 1 and upper NaN the result is [1, 8].
                if (Double.isNaN(upper) || (temporalMinMax.getRight() > upper)) {
                    actualUpper = temporalMinMax.getRight();
                } else {
                    actualUpper = upper;
                }

                if (Double.isNaN(lower) || (temporalMinMax.getLeft() < lower)) {
                    actualLower = temporalMinMax.getLeft();
                } else {
                    actualLower = lower;
                }
            } else {
                // No spanned ranges yet, so the live values pass straight through.
                actualUpper = upper;
                actualLower = lower;
            }
        }
        return new ImmutablePair<>(actualLower, actualUpper);
    }

    public static ImmutablePair<Double, Double> updateRangeToBeReported(
            ImmutablePair<Double, Double> actualRange, double latestReportedLower, double latestReportedUpper) {
        double actualLower = actualRange.left;
        double actualUpper = actualRange.right;
        // Null means nothing changed since the last report. A NaN lower always yields a new pair,
        // so an empty range is reported every time.
        if (!Double.isNaN(actualLower) && (actualLower == latestReportedLower && actualUpper == latestReportedUpper)) {
            return null;
        } else {
            // These assignments stay local, so the caller must keep the returned pair as the
            // latest reported range.
            latestReportedLower = actualLower;
            latestReportedUpper = actualUpper;
            return new ImmutablePair<>(latestReportedLower, latestReportedUpper);
        }
    }

    // Passes the range to the consumer as its forced min and max values
    public static ImmutablePair<Double, Double> reportRange(
            WidgetRangeConsumer consumer, double latestReportedLower, double latestReportedUpper) {

        // With no consumer nothing is sent and null is returned; otherwise the same pair is echoed
        // back.
        if (consumer != null) {
            consumer.setForcedMinValue(latestReportedLower);
            consumer.setForcedMaxValue(latestReportedUpper);
            return new ImmutablePair<>(latestReportedLower, latestReportedUpper);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static ImmutablePair<Double, Double> adjustGroupRange(WidgetGroup widgetGroup) {
        // Each indicator's last reported range is read directly from its fields.
        List<IndicatorImplementation> rangeInputIndicators = (List) widgetGroup.getIndicatorWidgets();
        double minMinValue = Double.POSITIVE_INFINITY;
        double maxMaxValue = Double.NEGATIVE_INFINITY;
        for (IndicatorImplementation indicator : rangeInputIndicators) {
            // Math.min and Math.max carry NaN forward, so one indicator with no reported range
            // makes the whole group yield null. For [1, 5] and [-2, 3] the group range is [-2, 5].
            minMinValue = Math.min(minMinValue, indicator.latestReportedLower);
            maxMaxValue = Math.max(maxMaxValue, indicator.latestReportedUpper);
        }
        // An empty group is not caught here: the infinities pass on to apply.
        if (Double.isNaN(minMinValue) || Double.isNaN(maxMaxValue)) {
            return null;
        }

        WidgetRules widgetRules = widgetGroup.getWidgetRules();
        if (widgetRules == null) {
            // A default rule set has no forced limits, no margin and no symmetry, so apply returns
            // the merged range unchanged.
            widgetRules = new WidgetRules();
        }

        Pair<Double, Double> range = widgetRules.apply(minMinValue, maxMaxValue);

        return new ImmutablePair<>(range.getLeft(), range.getRight());
    }

    /**
     * Formats each entry as its key rendered as a date, followed by its range, for readable
     * output.
     */
    private static String listOfImmutablePairsToStringWithLongKeysToDates(List<ImmutablePair<Long, ImmutablePair<Double, Double>>> list) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        for (ImmutablePair<Long, ImmutablePair<Double, Double>> unit : list) {
            sb.append("[").append(longToTransactTime(unit.left));
            sb.append(", ").append(unit.right).append("]");
            sb.append(", ");
        }

        int length = sb.length();
        // Drop the trailing separator
        if (!list.isEmpty()) {
            sb.delete(length - 2, length);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Work is only worth doing when the consumer exists and is visible, and there are either rules
     * or a group to take limits from.
     */
    public static boolean isCalculationOrReportingAllowed(WidgetRangeConsumer consumer, WidgetRules widgetRules, WidgetGroup widgetGroup) {
        return consumer != null && consumer.isWidgetVisible() && (widgetRules != null || widgetGroup != null);
    }
}
