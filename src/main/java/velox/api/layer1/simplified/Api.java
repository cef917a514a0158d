package velox.api.layer1.simplified;

import java.util.function.BiFunction;

import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator.GraphType;

/**
 * What a strategy can ask of the platform. Indicators are shown at once and removed when the
 * strategy stops.
 */
public interface Api {

    Indicator registerIndicator(String name, GraphType graphType, double initialValue,
            boolean isWidgetEnabledByDefault, boolean isLineEnabledByDefault);

    /**
     * An indicator whose points can be placed at any time and cleared.
     */
    IndicatorModifiable registerIndicatorModifiable(String name, GraphType graphType, double initialValue,
            boolean isWidgetEnabledByDefault, boolean isLineEnabledByDefault);

    /**
     * An indicator that folds the points falling into one interval with aggregationFunction.
     */
    IndicatorModifiable registerIndicatorModifiable(String name, GraphType graphType, double initialValue,
            boolean isWidgetEnabledByDefault, boolean isLineEnabledByDefault,
            BiFunction<Double, Double, Double> aggregationFunction);
}
