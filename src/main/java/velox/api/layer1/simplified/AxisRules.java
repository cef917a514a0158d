package velox.api.layer1.simplified;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Describes how the range of an indicator's axis follows its visible values. NaN bounds are not
 * forced or included; by default the range is left as it is.
 */
public class AxisRules {

    private double forcedMin = Double.NaN;
    private double forcedMax = Double.NaN;
    private double includedMin = Double.NaN;
    private double includedMax = Double.NaN;
    private boolean symmetrical = false;
    private double margin = 0d;

    public void setForcedMin(double forcedMin) {
        this.forcedMin = forcedMin;
    }

    public void setForcedMax(double forcedMax) {
        this.forcedMax = forcedMax;
    }

    public void setIncludedMin(double includedMin) {
        this.includedMin = includedMin;
    }

    public void setIncludedMax(double includedMax) {
        this.includedMax = includedMax;
    }

    public void setSymmetrical(boolean symmetrical) {
        this.symmetrical = symmetrical;
    }

    public void setMargin(double margin) {
        this.margin = margin;
    }

    /**
     * Forced bounds replace the input, included ones widen a free side, symmetry mirrors a range
     * free on both sides around 0, and the margin widens the free sides (split when both are).
     */
    public Pair<Double, Double> apply(double min, double max) {
        boolean minFree = Double.isNaN(forcedMin);
        boolean maxFree = Double.isNaN(forcedMax);
        min = minFree ? (Double.isNaN(includedMin) ? min : Math.min(min, includedMin)) : forcedMin;
        max = maxFree ? (Double.isNaN(includedMax) ? max : Math.max(max, includedMax)) : forcedMax;
        if (minFree && maxFree && symmetrical) {
            double bound = Math.max(-min, max);
            min = -bound;
            max = bound;
        }
        if (margin > 0) {
            double share = minFree && maxFree ? margin / 2 : margin;
            min -= minFree ? share : 0;
            max += maxFree ? share : 0;
        }
        return new ImmutablePair<>(min, max);
    }
}
