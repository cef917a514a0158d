package velox.api.layer1.simplified;

/**
 * Group of indicators that share one axis; its rules, when set, replace those of its members.
 */
public class AxisGroup {

    private AxisRules axisRules = null;

    public void setAxisRules(AxisRules axisRules) {
        this.axisRules = axisRules;
    }

    public AxisRules getAxisRules() {
        return axisRules;
    }

    /**
     * The indicator must be an IndicatorImplementation; it gets a back-reference to this group.
     */
    public void add(Indicator indicator) {
        ((IndicatorImplementation) indicator).setAxisGroup(this);
    }
}
