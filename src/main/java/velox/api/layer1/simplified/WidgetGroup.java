/*
 * Keeps an ordered list of indicators and an optional rules object, which starts as null.
 * addIndicator also links each indicator back to this group, so it needs an
 * IndicatorImplementation. Any other Indicator type throws ClassCastException after it has already
 * been added to the list.
 */
package velox.api.layer1.simplified;

import java.util.ArrayList;
import java.util.List;

/**
 * Group of indicators shown as widgets together with the rules applied to them.
 */
public class WidgetGroup {

    private List<Indicator> indicatorWidgets = new ArrayList<Indicator>();

    private WidgetRules widgetRules = null;

    public void setWidgetRules(WidgetRules widgetRules) {
        this.widgetRules = widgetRules;
    }

    public WidgetRules getWidgetRules() {
        return widgetRules;
    }

    public void addIndicator(Indicator indicator) {
        indicatorWidgets.add(indicator);
        ((IndicatorImplementation) indicator).setWidgetGroup(this);
    }

    public List<Indicator> getIndicatorWidgets() {
        return indicatorWidgets;
    }

}
