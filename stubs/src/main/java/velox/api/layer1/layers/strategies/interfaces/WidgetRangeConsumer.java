// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.layers.strategies.interfaces;

import velox.api.layer1.messages.indicators.WidgetDisplayInfo;

/** The host's widget of an indicator, told the range to show. */
public interface WidgetRangeConsumer {

    boolean isWidgetVisible();

    void setForcedMinValue(double value);

    void setForcedMaxValue(double value);

    void setWidgetDisplayInfo(WidgetDisplayInfo widgetDisplayInfo);
}
