package velox.api.layer1.simplified;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import velox.api.layer1.messages.indicators.WidgetDisplayInfo;

/**
 * Describes how the limits of an ILiveInfoLayerWidgetInfoConsumer are determined.
 *
 */
public class WidgetRules {

    /**
     * Long.MAX_VALUE is the default life span; only the constructors that take a life span, and
     * setLifeSpan, replace it.
     */
    private long lifeSpan = Long.MAX_VALUE;
    private WidgetDisplayInfo widgetDisplayInfo = null;
    /**
     * NaN means the bound is not forced, so apply() keeps the caller's value on that side.
     */
    private double forcedMin = Double.NaN;
    private double forcedMax = Double.NaN;


    /**
     * These stay fixed at neutral values (NaN, NaN, false, 0), so apply()'s include, symmetry and
     * margin steps leave the window unchanged.
     */
    private final double includedMin = Double.NaN;
    private final double includedMax = Double.NaN;
    private final boolean symmetrical = false;
    private final double margin = 0d;

    public WidgetRules() {
    }

    /**
     * A constructor taking a min-max window.
     *
     * @param min Initial minimum (bottom) limit.
     * @param max Initial maximum (top) limit.
     */
    public WidgetRules(double min, double max, long lifeSpan) {
        this.forcedMin = min;
        this.forcedMax = max;
        this.lifeSpan = lifeSpan;
    }

    /**
     * A constructor taking a life span (in nanoseconds).
     *
     * @param lifeSpan Life span of the widget range.
     */
    public WidgetRules(long lifeSpan) {
        this.lifeSpan = lifeSpan;
    }

    public WidgetRules(double min, double max) {
        this.forcedMin = min;
        this.forcedMax = max;
    }

    public WidgetRules(double min, double max, long lifeSpan, WidgetDisplayInfo widgetDisplayInfo) {
        this.forcedMin = min;
        this.forcedMax = max;
        this.lifeSpan = lifeSpan;
        // The display info is kept only if it checks out; a non-default type with a bad center
        // throws, which aborts construction. A null widgetDisplayInfo fails inside the check.
        if (isDisplayInfoValid(min, max, widgetDisplayInfo)) {
            this.widgetDisplayInfo = widgetDisplayInfo;
        }
    }

    public WidgetRules(long lifeSpan, WidgetDisplayInfo widgetDisplayInfo) {
        this.lifeSpan = lifeSpan;
        this.widgetDisplayInfo = widgetDisplayInfo;
    }

    /**
     * A constructor taking a min-max window and widget display info.
     *
     * @param min Initial minimum (bottom) limit.
     * @param max Initial maximum (top) limit.
     */
    public WidgetRules(double min, double max, WidgetDisplayInfo widgetDisplayInfo) {
        this.forcedMin = min;
        this.forcedMax = max;
        if (isDisplayInfoValid(min, max, widgetDisplayInfo)) {
            this.widgetDisplayInfo = widgetDisplayInfo;
        }
    }

    public double getForcedMin() {
        return forcedMin;
    }

    public double getForcedMax() {
        return forcedMax;
    }

    public long getLifeSpan() {
        return lifeSpan;
    }

    public void setLifeSpan(long lifeSpan) {
        this.lifeSpan = lifeSpan;
    }
    public WidgetDisplayInfo getWidgetDisplayInfo() {
        return widgetDisplayInfo;
    }

    public boolean isSymmetrical() {
        return symmetrical;
    }

    @Override
    public String toString() {
        return "[" + getForcedMin() + ", " + getForcedMax() + "]";
    }

    /**
     * Manages the actual limits of the ILiveInfoLayerWidgetInfoConsumer following the rules.
     * @param min Initial minimum (bottom) limit.
     * @param max Initial maximum (top) limit.
     *
     * @return A modified min-max window.
     */
    public Pair<Double, Double> apply(double min, double max) {
        // A forced bound replaces the input on its side, and the margin then widens only the free
        // side. For example, with forcedMin 0, max free and margin 2, the input (-5, 10) becomes
        // (0, 12).
        boolean minLocked = !Double.isNaN(this.forcedMin);
        boolean maxLocked = !Double.isNaN(this.forcedMax);

        if (minLocked) {
            min = this.forcedMin;
        }
        if (maxLocked) {
            max = this.forcedMax;
        }
        if (!minLocked && !Double.isNaN(this.includedMin)) {
            min = Math.min(min, this.includedMin);
        }
        if (!maxLocked && !Double.isNaN(this.includedMax)) {
            max = Math.max(max, this.includedMax);
        }

        if (!minLocked && !maxLocked && this.isSymmetrical()) {
            // max is computed from the already updated min, so both ends become mirror images. For
            // example, (-2, 5) becomes (-5, 5).
            min = Math.min(min, -max);
            max = Math.max(max, -min);
        }

        double m = this.margin;
        if (m > 0) {
            if (!minLocked && !maxLocked) {
                // With both sides free the margin is split evenly. For example, (0, 10) with
                // margin 2 becomes (-1, 11).
                min -= m / 2;
                max += m / 2;
            }
            if (minLocked && !maxLocked) {
                max += m;
            }
            if (maxLocked && !minLocked) {
                min -= m;
            }
        }

        return new ImmutablePair<>(min, max);
    }

    /**
     * DEFAULT passes without checks. Any other type needs a finite center strictly inside (min,
     * max), otherwise it throws. A NaN min or max always fails the interval test.
     */
    private boolean isDisplayInfoValid(double min, double max, WidgetDisplayInfo widgetDisplayInfo) {
        if (widgetDisplayInfo.type.equals(WidgetDisplayInfo.Type.DEFAULT)) {
            return true;
        }
        if (Double.isNaN(widgetDisplayInfo.centerValue) || Double.isInfinite(widgetDisplayInfo.centerValue)) {
            throw new IllegalArgumentException("Invalid widget center value");
        }
        if (widgetDisplayInfo.centerValue > min && widgetDisplayInfo.centerValue < max) {
            return true;
        }
        throw new IllegalArgumentException("Symmetric widget center value does not fit the (min; max) interval");
    }
}
