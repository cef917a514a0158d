/*
 * Keeps an indicator's values and icons in memory, keyed by time, and serves them to the chart.
 * addPoint and addIcon file entries under the current clock: the loader's clock, or the wrapper's
 * own time in MIXED mode when not realtime. calculateValuesInRange samples those maps once per
 * interval for history, and OnlineCalculator pushes the value in effect now plus icons not yet
 * pushed. A NaN value starts a new section, and readers turn a section change into a NaN gap. When
 * the value map grows past its limit, about a fifth of the points are dropped in a spread pattern.
 */
package velox.api.layer1.simplified;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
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
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;

class IndicatorBasicImplementation extends IndicatorImplementation {

	/**
	 * Pushes live updates to one chart listener. lastPublishedIconTime and
	 * lastPublishedIconIndexWithinBlock form a cursor into icons, so icons already pushed are
	 * skipped on the next call.
	 */
	protected class OnlineCalculator implements OnlineValueCalculatorAdapter {
		private Consumer<Object> listener;
		private long lastPublishedIconTime;
		private int lastPublishedIconIndexWithinBlock;

		public OnlineCalculator(Consumer<Object> listener, long creationTime) {
			this.listener = listener;
			this.lastPublishedIconTime = creationTime;
			// An index of -1 makes the first subList start at 0, so every icon already stored at
			// the creation time is still pushed once.
			lastPublishedIconIndexWithinBlock = -1;
		}

		public void onLeftTimeChanged(long leftTime) {
			sendRelevantValue(listener);
		}

		public void onUserMessage(Object data) {
			sendRelevantValue(listener);
			// The value is pushed before the widget range is recomputed, at the same clock
			// sendRelevantValue used.
			if (WidgetRulesCalculator.isCalculationOrReportingAllowed(consumer, widgetRules, widgetGroup)) {
				long actualTime =
						(simplifiedL1ApiLoader.mode == SimplifiedL1ApiLoader.Mode.MIXED && !wrapper.isRealtime) ?
								wrapper.getTime() : simplifiedL1ApiLoader.getCurrentTime();
				calculateAndReportWidgetRange(actualTime);
			}
		}

		protected void sendRelevantValue(Consumer<Object> listener) {
			double value = initialValue;
			// The same clock choice as getPointTime, so values are read at the time they would be
			// written.
			long actualTime =
					(simplifiedL1ApiLoader.mode == SimplifiedL1ApiLoader.Mode.MIXED && !wrapper.isRealtime) ?
							wrapper.getTime() : simplifiedL1ApiLoader.getCurrentTime();

			synchronized (points) {
				// Takes the latest point at or before now; with no such point the listener gets
				// initialValue.
				Map.Entry<Long, Point> entry = points.floorEntry(actualTime);
				if (entry != null) {
					Point point = entry.getValue();
					value = point.getValue();
				}
			}

			List<IconStorage.IconInfo> iconsToAdd = new ArrayList<>();

			synchronized (iconStorage) {
				if (!iconStorage.isClosed()) {
					// If the clock is behind the cursor, nothing is pushed and the cursor does not
					// move.
					if (lastPublishedIconTime <= actualTime) {
						iconsToAdd = icons
								.subMap(lastPublishedIconTime, true, actualTime, true)
								.entrySet()
								.stream()
								.flatMap(e -> {
									List<Integer> iconsInPixel = e.getValue();
									long iconsTime = e.getKey();
									List<Integer> iconsToPublish;
									// Only the cursor's own block is resumed mid-list. With icons
									// at 100 being [7, 8] and the cursor at (100, 0), this
									// publishes [8] and sets the index to 1; a later 9 added at
									// 100 then publishes only [9].
									if (iconsTime == lastPublishedIconTime) {
										iconsToPublish = iconsInPixel.subList(lastPublishedIconIndexWithinBlock + 1, iconsInPixel.size());
									} else {
										iconsToPublish = iconsInPixel;
									}
									// The cursor moves as the stream walks the blocks in time
									// order. collect runs the stream before the iconStorage lock
									// is released, so loads happen while storage is known to be
									// open.
									this.lastPublishedIconTime = iconsTime;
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

			// A ValueBundle is sent only when there are markers; otherwise the bare double is
			// sent.
			if (iconsToAdd.size() > 0) {
				List<Object> markers = iconsToAdd.stream().map(image -> image.marker).collect(Collectors.toList());
				listener.accept(new OnlineCalculatable.ValueBundle(value, markers));
			} else {
				listener.accept(value);
			}

		}
	}

	/**
	 * Above this size addPoint calls thinOutPoints.
	 */
	protected final static int MAX_INMEMORY_POINTS = 200000;

	private final static double DROP_FRACTION = 0.2;
	private final static int DROP_SKIP_COUNT_MIN = 2;
	private final static int DROP_SKIP_COUNT_MAX = 3;

	/**
	 * points is guarded by its own monitor. Each icons list holds icon ids in the order addIcon
	 * stored them, and icons is only touched under the iconStorage lock.
	 */
	protected TreeMap<Long, Point> points = new TreeMap<>();
	protected TreeMap<Long, List<Integer>> icons = new TreeMap<>();

	private SimplifiedL1ApiLoader<?> simplifiedL1ApiLoader;


	public IndicatorBasicImplementation(SimplifiedL1ApiLoader<?> simplifiedL1ApiLoader, String alias, String originalAlias,
										String name, Layer1ApiUserMessageModifyIndicator.GraphType graphType, double initialValue,
										boolean isWidgetEnabledByDefault, boolean isLineEnabledByDefault, InstanceWrapper wrapper) {
		super(simplifiedL1ApiLoader, alias, originalAlias, name, graphType, initialValue,
				isWidgetEnabledByDefault, isLineEnabledByDefault, wrapper);

		this.simplifiedL1ApiLoader = simplifiedL1ApiLoader;
	}

	@Override
	public void calculateValuesInRange(String indicatorName, String indicatorAlias, long t0, long intervalWidth,
									   int intervalsNumber, CalculatedResultListener listener) {

		if (WidgetRulesCalculator.isCalculationOrReportingAllowed(consumer, widgetRules, widgetGroup)) {
			// The widget range is computed at the end of the requested window; intervalsNumber is
			// widened to long before the multiply.
			long actualTime = t0 + intervalsNumber * intervalWidth;
			calculateAndReportWidgetRange(actualTime);
		}

		Point previousPoint = null;

		for (int i = 0; i < intervalsNumber; i++) {
			long t = t0 + intervalWidth * i;

			// With no point at or before t, the sample is initialValue in section 1.
			Point currentPoint = new Point(initialValue, 1);
			synchronized (points) {
				Map.Entry<Long, Point> entry = points.floorEntry(t);
				if (entry != null) {
					Point point = entry.getValue();
					currentPoint = point;
				}
			}

			double value = currentPoint.getValue();

			// if we don't actually know previous value, can't make a section break here
			if (previousPoint == null) {
				previousPoint = currentPoint;
			}

			// A section change between two neighbouring samples is drawn as NaN, which breaks the
			// line at that pixel.
			if (previousPoint.getSectionNumber() != currentPoint.getSectionNumber()) {
				value = Double.NaN;
			}

			previousPoint = currentPoint;

			List<IconStorage.IconInfo> iconsInPixel = new ArrayList<>();

			synchronized (iconStorage) {
				if (!iconStorage.isClosed()) {
					// The half-open range (t - intervalWidth, t] gives each icon to exactly one
					// interval. With t0 = 1000 and width 10, interval 0 takes icons in (990, 1000]
					// and interval 1 takes those in (1000, 1010].
					iconsInPixel = icons
							.subMap(t - intervalWidth, false, t, true)
							.values()
							.stream()
							.flatMap(list -> list.stream())
							.map(iconStorage::load)
							.collect(Collectors.toList());
				}
			}

			if (iconsInPixel.size() > 0) {
				List<Object> markers = iconsInPixel.stream().map(image -> image.marker).collect(Collectors.toList());
				listener.provideResponse(new OnlineCalculatable.ValueBundle(value, markers));
			} else {
				listener.provideResponse(value);
			}
		}

		// Completion is signalled once intervalsNumber responses have been given.
		listener.setCompleted();
	}

	@Override
	public OnlineValueCalculatorAdapter createOnlineValueCalculator(String indicatorName, String indicatorAlias, long time, Consumer<Object> listener, InvalidateInterface invalidateInterface) {
		// Using the request time as the cursor start means icons stored before it are not pushed
		// live.
		return new OnlineCalculator(listener, time);
	}

	@Override
	public void addPoint(double value) {
		long time = 0L;

		synchronized (points) {
			time = getPointTime();

			// A zero clock is rejected, and the message records both time sources and the mode.
			if (time == 0L) {
				throw new IllegalStateException("time == 0 " + simplifiedL1ApiLoader.mode + " " + wrapper.isRealtime +
						" " + wrapper.getTime() + " " + simplifiedL1ApiLoader.getCurrentTime());
			}

			Point newPoint = null;

			// The NaN point itself is built before sectionNumber is raised, so values added
			// afterwards belong to the new section.
			if (Double.isNaN(value)) {
				newPoint = new Point(value);
				sectionNumber += 1;
			} else {
				newPoint = new Point(value, sectionNumber);
			}

			Point queryResult = points.get(time);

			// An existing NaN at the same time is kept, so a section break is never overwritten.
			// Any other point at that time is replaced by the newest one.
			if (queryResult == null || !Double.isNaN(queryResult.getValue())) {
				points.put(time, newPoint);
			}

			// Thinning runs while the points lock is still held.
			if (points.size() > MAX_INMEMORY_POINTS) {
				thinOutPoints();
			}
		}


		// Widget ranges are tracked only for real values when the rules have a finite life span;
		// the first step is a hundredth of that span after the first point.
		if (!Double.isNaN(value) && widgetRules != null &&
				widgetRules.getLifeSpan() != Long.MAX_VALUE) {

			if (nextTime == 0) {
				nextTime = time + widgetRules.getLifeSpan()/100;
			}

			ImmutableTriple<Double, Double, Long> returnedValues =
					WidgetRulesCalculator.processPoint(value, time,
							nextTime, lower, upper,
							widgetRules, sampledWidgetRanges, spannedWidgetRanges);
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

		synchronized (iconStorage) {
			if (!iconStorage.isClosed()) {
				long time = getPointTime();

				if (time == 0L) {
					throw new IllegalStateException("time == 0 " + simplifiedL1ApiLoader.mode + " " + wrapper.isRealtime +
							" " + wrapper.getTime() + " " + simplifiedL1ApiLoader.getCurrentTime());
				}

				IconStorage.IconInfo imageInfo = makeIcon(value, icon, iconCenterX, iconCenterY);

				// Ids are appended in call order, which the online calculator's per-block index
				// depends on.
				icons
						.computeIfAbsent(time, v -> new ArrayList<Integer>(1))
						.add(imageInfo.imageId);
			}
		}
	}

	protected long getPointTime() {
		return (simplifiedL1ApiLoader.mode == SimplifiedL1ApiLoader.Mode.MIXED && !wrapper.isRealtime) ?
				wrapper.getTime() : simplifiedL1ApiLoader.getCurrentTime();
	}

	@Override
	public void onWidgetLifeSpanChanges(long lifeSpan) {


		List<Pair<Long, Point>> pointsSnapshot;
		// The points are copied under their lock so the range calculation below does not hold it.
		synchronized (points) {
			pointsSnapshot = new ArrayList<>(points.entrySet().size());
			points.entrySet().stream().forEach(entry -> {
				pointsSnapshot.add(new ImmutablePair<Long, Point>(entry.getKey(), entry.getValue()));
			});
		}

		List<Object> results;
		synchronized (widgetRules) {
			results = WidgetRulesCalculator.onBasicImplementationWidgetLifeSpanChanges(widgetRules, pointsSnapshot);
		}

		// The calculator returns sampled ranges at index 0 and spanned ranges at index 1.
		List<ImmutablePair<Long, ImmutablePair<Double, Double>>> sampledWidgetRanges = (List<ImmutablePair<Long, ImmutablePair<Double, Double>>>)results.get(0);
		List<ImmutablePair<Long, ImmutablePair<Double, Double>>> spannedWidgetRanges = (List<ImmutablePair<Long, ImmutablePair<Double, Double>>>)results.get(1);

		// Locks are taken spanned then sampled, the same order as the generator implementation.
		// The recalculated ranges are put in front of any existing entries.
		synchronized (this.spannedWidgetRanges) {
			synchronized (this.sampledWidgetRanges) {
				this.spannedWidgetRanges.addAll(0, spannedWidgetRanges);
				this.sampledWidgetRanges.addAll(0, sampledWidgetRanges);
			}
		}
	}

	protected void thinOutPoints() {
		synchronized (points) {
			Log.info(simplifiedL1ApiLoader.simpleStrategyClass.getName() + " indicator generated too many points (" + points.size() + "), removing the oldest ones");

			long dropStartTime = NanoClock.currentTimeNanos();

			// speed optimization for large maps - impossible to get a n-th element, so simply decide on a 'random' pattern
			// to thin out, reducing the number of points by DROP_FRACTION of the map size
			Iterator<Map.Entry<Long, Point>> iterator = points.entrySet().iterator();
			// randomPart is 2, so each removal is followed by skipping 2 or 3 entries.
			int randomPart = DROP_SKIP_COUNT_MAX - DROP_SKIP_COUNT_MIN + 1;

			// For 200001 points this drops 40000. Each drop uses at most 4 entries, up to 160000
			// in all, so the walk stays inside the map.
			int pointsToDrop = (int) (points.size() * DROP_FRACTION);

			while (pointsToDrop > 0) {
				iterator.next();
				iterator.remove();
				pointsToDrop--;

				for (int i = DROP_SKIP_COUNT_MIN + (int) (Math.random() * randomPart); i > 0; i--) {
					iterator.next();
				}
			}

			Log.debug("Dots dropped in " + (NanoClock.currentTimeNanos() - dropStartTime) / 1e6 + "ms" +
					", new points count " + points.size());
		}
	}

}
