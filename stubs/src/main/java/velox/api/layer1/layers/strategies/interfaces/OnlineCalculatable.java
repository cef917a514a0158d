// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.layers.strategies.interfaces;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Consumer;

/** An indicator whose values the host asks for, for a view and live. */
public interface OnlineCalculatable {

    /** An icon at value markerY, drawn shifted by the offsets. */
    class Marker {
        public final double markerY;
        public final int iconOffsetX;
        public final int iconOffsetY;
        public final BufferedImage icon;

        public Marker(double markerY, int iconOffsetX, int iconOffsetY, BufferedImage icon) {
            this.markerY = markerY;
            this.iconOffsetX = iconOffsetX;
            this.iconOffsetY = iconOffsetY;
            this.icon = icon;
        }
    }

    /** A value with the markers of its interval. */
    class ValueBundle {
        public final double value;
        public final List<Object> markers;

        public ValueBundle(double value, List<Object> markers) {
            this.value = value;
            this.markers = markers;
        }
    }

    void calculateValuesInRange(String indicatorName, String indicatorAlias, long t0, long intervalWidth,
            int intervalsNumber, CalculatedResultListener listener);

    OnlineValueCalculatorAdapter createOnlineValueCalculator(String indicatorName, String indicatorAlias, long time,
            Consumer<Object> listener, InvalidateInterface invalidateInterface);
}
