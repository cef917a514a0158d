package velox.api.layer1.simplified;

import velox.api.layer1.messages.indicators.ValuesFormatter;

/**
 * Determines how indicator values are displayed
 */
public interface IndicatorValuesFormatter extends ValuesFormatter {

    /**
     * Format value for widget display
     *
     * @param value the value to format
     * @return formatted String
     */
    default String formatWidget(double value) {
        // String.valueOf yields text like "1.5", "NaN" or "Infinity" before formatting.
        return formatLabel(String.valueOf(value));
    }

    /**
     * Format value for tooltip display
     *
     * @param value value to format
     * @param minValue minimal value
     * @param maxValue maximal value
     * @param pixelsCount number of pixels
     * @return formatted String
     */
    default String formatTooltip(double value, double minValue, double maxValue, int pixelsCount) {
        // The range and pixel count are ignored by default, so tooltips match widget text unless
        // overridden.
        return formatLabel(String.valueOf(value));
    }

    /**
     * Generate label for the axis
     */
    default String formatAxisLabel(String value) {
        return formatLabel(value);
    }

    /**
     * Every default method routes through this single abstract method.
     */
    String formatLabel(String label);
}
