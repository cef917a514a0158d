/*
 * Runs an indicator through the platform's event generator instead of keeping its own maps.
 * addPoint and addIcon emit CustomEvent objects tagged with generatorIndicatorId, and history is
 * read back from the aggregated tree via dataStructureInterface, carrying the last known point
 * forward across empty intervals. The online calculator listens for the same events and keeps the
 * latest value, so that icons are sent with it. Widget ranges are tracked as points are added and
 * are rebuilt from the tree, over 101 samples of the life span, whenever the life span changes.
 */
package velox.api.layer1.simplified;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutableTriple;

import velox.api.layer1.layers.strategies.interfaces.CalculatedResultListener;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;
import velox.api.layer1.layers.strategies.interfaces.InvalidateInterface;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;
import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;

class IndicatorGeneratorImplementation extends IndicatorImplementation {
    private SimplifiedL1ApiLoader simplifiedL1ApiLoader;
    /**
     * Selects this indicator's entries in each aggregation event's indicators and icons maps, and
     * tags every CustomEvent this class emits.
     */
    private final int generatorIndicatorId;

    public IndicatorGeneratorImplementation(SimplifiedL1ApiLoader simplifiedL1ApiLoader, String alias, String originalAlias, String name,
                                            Layer1ApiUserMessageModifyIndicator.GraphType graphType, double initialValue,
                                            boolean isWidgetEnabledByDefault, boolean isLineEnabledByDefault, InstanceWrapper wrapper,
                                            int generatorIndicatorId) {

        super(simplifiedL1ApiLoader, alias, originalAlias, name, graphType, initialValue,
                isWidgetEnabledByDefault, isLineEnabledByDefault, wrapper);

        this.simplifiedL1ApiLoader = simplifiedL1ApiLoader;
        this.generatorIndicatorId = generatorIndicatorId;
    }

    @Override
    public void calculateValuesInRange(String indicatorName, String indicatorAlias, long t0, long intervalWidth,
                                       int intervalsNumber, CalculatedResultListener listener) {
        // With no intervals or no data structure the request is completed empty.
        if (intervalsNumber == 0 || simplifiedL1ApiLoader.dataStructureInterface == null) {
            listener.setCompleted();
            return;
        }

        if (WidgetRulesCalculator.isCalculationOrReportingAllowed(consumer, widgetRules, widgetGroup)) {
            long time = t0 + intervalsNumber * intervalWidth;
            // The range is recomputed only when a spanned range exists whose first entry starts
            // before the end of the requested window.
            if (spannedWidgetRanges.isEmpty() || spannedWidgetRanges.get(0).left >= time) {
                //do nothing
            } else {
                calculateAndReportWidgetRange(time);
            }
        }


        // The code reads entries 0 to intervalsNumber. Entry 0 only seeds the starting point, and
        // entries 1 onward each give one response.
        List<DataStructureInterface.TreeResponseInterval> result =
                simplifiedL1ApiLoader.dataStructureInterface.get(simplifiedL1ApiLoader.simpleStrategyClass, alias, t0, intervalWidth, intervalsNumber,
                        originalAlias, CustomEvent.class);

        Point currentPoint = getValueFromEvent(result.get(0));
        if (currentPoint == null) {
            currentPoint = new Point(initialValue, 1);
        }

        Point previousResponse = currentPoint;

        // An interval with no point for this indicator repeats the last one found, so the line
        // stays flat across gaps.
        for (int i = 1; i <= intervalsNumber; i++) {

            Point response = getValueFromEvent(result.get(i));

            if (response != null) {
                currentPoint = response;
            }

            double value;
            // A section change between consecutive intervals yields NaN, which breaks the line
            // there.
            if (previousResponse.getSectionNumber() != currentPoint.getSectionNumber()) {
                value = Double.NaN;
            } else {
                value = currentPoint.getValue();
            }

            previousResponse = currentPoint;

            List<Object> markersFromEvent = getMarkersFromEvent(result.get(i));
            if (markersFromEvent.isEmpty()) {
                listener.provideResponse(value);
            } else {
                listener.provideResponse(new OnlineCalculatable.ValueBundle(value, markersFromEvent));
            }
        }

        listener.setCompleted();
    }

    private Point getValueFromEvent(DataStructureInterface.TreeResponseInterval treeResponseInterval) {
        // Aggregated events are keyed by the string form of the CustomEvent class; null means no
        // event fell in the interval.
        Object object = treeResponseInterval.events.get(CustomEvent.class.toString());
        if (object != null) {
            return ((CustomAggregationEvent) object).indicators.get(generatorIndicatorId);
        }

        return null;
    }

    /**
     * Returns an empty list when there is no event, storage is closed, or this indicator has no
     * icons in the interval.
     */
    private List<Object> getMarkersFromEvent(DataStructureInterface.TreeResponseInterval treeResponseInterval) {
        Object object = treeResponseInterval.events.get(CustomEvent.class.toString());
        if (object != null) {
            synchronized (iconStorage) {
                if (!iconStorage.isClosed()) {
                    List<Integer> iconIds = ((CustomAggregationEvent) object).icons.get(generatorIndicatorId);
                    if (iconIds != null) {
                        return iconIds.stream()
                                .map(id -> iconStorage.load(id).marker)
                                .collect(Collectors.toList());
                    }
                }
            }
        }

        return Collections.emptyList();
    }

    @Override
    public OnlineValueCalculatorAdapter createOnlineValueCalculator(String indicatorName, String indicatorAlias, long time, Consumer<Object> listener,
                                                                    InvalidateInterface invalidateInterface) {
        // Each step yields empty on null, so a missing data structure, event or point for this
        // indicator all fall back to initialValue.
        double lastValueFinal = Optional.ofNullable(simplifiedL1ApiLoader.dataStructureInterface)
                .map(dataStructureInterface ->
                        dataStructureInterface.get(simplifiedL1ApiLoader.simpleStrategyClass, alias, time, originalAlias,
                                CustomEvent.class))
                .map(this::getValueFromEvent)
                .map(Point::getValue)
                .orElse(initialValue);

        return new OnlineValueCalculatorAdapter() {
            // Holds the last pushed value, so an icon arriving alone is drawn at the current line
            // height.
            double currentValue = lastValueFinal;

            @Override
            public void onUserMessage(Object data) {
                // Only CustomEvents for this alias and this generatorIndicatorId are handled;
                // everything else is ignored.
                if (data instanceof CustomGeneratedEventAliased) {
                    CustomGeneratedEventAliased aliasedEvent = (CustomGeneratedEventAliased) data;

                    if (indicatorAlias.equals(aliasedEvent.alias)) {
                        if (aliasedEvent.event instanceof CustomEvent) {
                            CustomEvent event = (CustomEvent) aliasedEvent.event;
                            if (event.indicatorId == generatorIndicatorId) {
                                if (event.indicatorPoint != null) {
                                    // The widget range is refreshed at the event's own time before
                                    // the new value is pushed.
                                    if (WidgetRulesCalculator.isCalculationOrReportingAllowed(consumer, widgetRules, widgetGroup)) {
                                        long actualTime = event.getTime();
                                        calculateAndReportWidgetRange(actualTime);
                                    }

                                    currentValue = event.indicatorPoint.getValue();
                                    listener.accept(currentValue);
                                }

                                // An icon event sends a bundle holding one marker with
                                // currentValue; an event carrying both a point and an icon sends
                                // the value first.
                                if (event.iconId != null) {
                                    synchronized (iconStorage) {
                                        if (!iconStorage.isClosed()) {
                                            IconStorage.IconInfo icon = iconStorage.load(event.iconId);
                                            listener.accept(new OnlineCalculatable.ValueBundle(currentValue, Collections.singletonList(icon.marker)));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    public void addPoint(double value) {

        Point point = null;
        // A NaN point is built before sectionNumber is raised, so later values fall in the new
        // section.
        if (Double.isNaN(value)) {
            point = new Point(value);
            sectionNumber += 1;
        } else {
            point = new Point(value, sectionNumber);
        }

        // The point is stamped with the wrapper's time, not the loader's clock.
        wrapper.generatorMessage.generator.getGeneratedEventsConsumer().accept(
                new CustomGeneratedEventAliased(new CustomEvent(wrapper.getTime(), generatorIndicatorId, point), originalAlias));

        // This mirrors the in-memory variant: only real values with a finite life span feed
        // processPoint, with the first step at a hundredth of the span.
        if (!Double.isNaN(value) && widgetRules != null && widgetRules.getLifeSpan() != Long.MAX_VALUE) {
            long time = wrapper.getTime();

            if (nextTime == 0) {
                nextTime = time + widgetRules.getLifeSpan() / 100;
            }

            ImmutableTriple<Double, Double, Long> returnedValues =
                    WidgetRulesCalculator.processPoint(value, time, nextTime,
                            lower, upper, widgetRules, sampledWidgetRanges, spannedWidgetRanges);

            lower = returnedValues.left;
            upper = returnedValues.middle;
            nextTime = returnedValues.right;
        } else if (widgetGroup != null) {
            latestReportedLower = WidgetRulesCalculator.initializeOrUpdateLower(latestReportedLower, value);
            latestReportedUpper = WidgetRulesCalculator.initializeOrUpdateUpper(latestReportedUpper, value);
        }

    }

    @Override
    public void addIcon(double value, BufferedImage icon, int iconCenterX, int iconCenterY) {

        IconStorage.IconInfo imageInfo = null;
        // The image is registered only while storage is open, and the event is sent after the lock
        // is released.
        synchronized (iconStorage) {
            if (!iconStorage.isClosed()) {
                imageInfo = makeIcon(value, icon, iconCenterX, iconCenterY);
            }
        }

        if (imageInfo != null) {
            wrapper.generatorMessage.generator.getGeneratedEventsConsumer().accept(
                    new CustomGeneratedEventAliased(
                            new CustomEvent(wrapper.getTime(), generatorIndicatorId, imageInfo.imageId), originalAlias
                    )
            );
        }
    }

    @Override
    public void onWidgetLifeSpanChanges(long lifeSpan) {
        // Both range lists are replaced first, so an early return leaves them empty rather than
        // stale.
        synchronized (spannedWidgetRanges) {
            synchronized (sampledWidgetRanges) {
                spannedWidgetRanges = new LinkedList<>();
                sampledWidgetRanges = new LinkedList<>();

                if (simplifiedL1ApiLoader.dataStructureInterface == null) {
                    return;
                }

                // The window covers one life span back from the wrapper's time, split into 101
                // steps of a hundredth of it. With a span of 10000 the step is 100 and samples
                // fall at T0 + 100 through T0 + 10100.
                long widgetRangeT0 = wrapper.getTime() - widgetRules.getLifeSpan();
                long nextTime = 0;

                List<DataStructureInterface.TreeResponseInterval> result =
                        simplifiedL1ApiLoader.dataStructureInterface.get(simplifiedL1ApiLoader.simpleStrategyClass, alias,
                                widgetRangeT0,
                                widgetRules.getLifeSpan() / 100, 101, originalAlias,
                                CustomEvent.class);

                DataStructureInterface.TreeResponseInterval initialInterval = result.get(0);
                // With no point of this indicator before the window there is no starting value, so
                // no ranges are produced.
                if (getValueFromEvent(initialInterval) == null) {
                    return;
                }

                Point currentValue = getValueFromEvent(result.get(0));
                // Entry 0 is only the starting value, and entries 1 to 101 are processed, as in
                // calculateValuesInRange.
                for (int i = 1; i <= 101; i++) {
                    Point newValue = getValueFromEvent(result.get(i));

                    if (newValue != null) {
                        currentValue = newValue;
                    }

                    // section breaks don't contribute to the widget range
                    if (!Double.isNaN(currentValue.getValue())) {

                        // The local nextTime starts at 0, so the first real sample sets it one
                        // step past the window start.
                        long time = widgetRangeT0 + widgetRules.getLifeSpan() / 100 * i;

                        if (nextTime == 0) {
                            nextTime = widgetRangeT0 + widgetRules.getLifeSpan() / 100;
                        }

                        ImmutableTriple<Double, Double, Long> returnedValues =
                                WidgetRulesCalculator.processPoint(currentValue.getValue(), time, nextTime,
                                        lower, upper, widgetRules, sampledWidgetRanges, spannedWidgetRanges);

                        lower = returnedValues.left;
                        upper = returnedValues.middle;
                        nextTime = returnedValues.right;
                    }
                }
            }
        }
    }


}
