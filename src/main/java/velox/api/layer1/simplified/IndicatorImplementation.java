/*
 * Abstract base for indicators: it holds the display settings (color, width, line style, render
 * priority, axis and widget rules and groups) and publishes them to the loader as modify-indicator
 * messages. Each setter runs through doWithReload, which removes the indicator, changes the field
 * and registers it again, so the new settings reach the loader. The class also tracks the widget's
 * value range: calculateAndReportWidgetRange derives it from the life-span history or the last
 * reported pair, clamps it by the widget rules, and reports it to the consumer.
 * latestReportedLower and latestReportedUpper are shared by that method, setWidgetRules and
 * setWidgetRangeConsumer.
 */
package velox.api.layer1.simplified;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.WidgetRangeConsumer;
import velox.api.layer1.messages.indicators.IndicatorLineStyle;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator.GraphType;

/**
 * Base class for specific implementations of indicator. 
 */
abstract class IndicatorImplementation implements Indicator, OnlineCalculatable, WidgetRangeProducer {
    /**
     * Builds and sends every add and remove message, and records the default color.
     */
    private SimplifiedL1ApiLoader<?> simplifiedL1ApiLoader; 
    
    protected final String alias;
    protected final String originalAlias;
    protected final String name; 
    protected final GraphType graphType;
    protected final double initialValue;
    
    protected final InstanceWrapper wrapper;
    
    protected final String fullName; //calculated based on just fixed params like name, graphType etc. 

    protected final boolean isWidgetEnabledByDefault;
    protected final boolean isLineEnabledByDefault;

    protected Color color = SimplifiedL1ApiLoader.DEFAULT_INDICATOR_COLOR;
    protected LineStyle lineStyle = LineStyle.SOLID;
    protected int renderPriority = -1;
    protected int width = IndicatorLineStyle.DEFAULT.mainLineWidth;

    protected AxisRules axisRules;
    protected AxisGroup axisGroup;
    
    protected WidgetRules widgetRules;
    protected WidgetGroup widgetGroup;
    
    protected int sectionNumber = 1; //used to break lines
        //Implementation should call iconStorage.close() upon disposal
    protected int nextIconId = 1;
    protected IconStorage iconStorage = new IconStorage();

    protected WidgetRangeConsumer consumer;

    protected long nextTime = 0;
    /**
     * Bounds handed to the temporal min/max when the widget life span is limited; they stay NaN
     * unless a subclass sets them.
     */
    protected double lower = Double.NaN; 
    protected double upper = Double.NaN;
    protected List<ImmutablePair<Long, ImmutablePair<Double, Double>>> sampledWidgetRanges = new LinkedList<>();
    protected ImmutablePair<Double, Double> actualRange;

    /**
     * Last range given to the consumer; NaN until the first report, and reset to the forced
     * min/max whenever widget rules are replaced.
     */
    protected double latestReportedLower = Double.NaN;
    protected double latestReportedUpper = Double.NaN;
    
    /**
     * History used only when the widget rules set a finite life span.
     */
    protected List<ImmutablePair<Long, ImmutablePair<Double, Double>>> spannedWidgetRanges = new LinkedList<>();
    
    
    public IndicatorImplementation(SimplifiedL1ApiLoader<?> simplifiedL1ApiLoader, String alias, String originalAlias, String name, GraphType graphType, double initialValue, boolean isWidgetEnabledByDefault, boolean isLineEnabledByDefault, 
            InstanceWrapper wrapper) {
        this.simplifiedL1ApiLoader = simplifiedL1ApiLoader;
        
        this.alias = alias;
        this.originalAlias = originalAlias;
        this.name = name;
        this.graphType = graphType;
        this.initialValue = initialValue;
        this.isWidgetEnabledByDefault = isWidgetEnabledByDefault;
        this.isLineEnabledByDefault = isLineEnabledByDefault;
        
        this.wrapper = wrapper;
        
        // Builds a message with the add flag false only to read its fullName; the message itself
        // is not sent.
        this.fullName = simplifiedL1ApiLoader.getUserMessageModify(
                name, graphType, lineStyle, renderPriority, width, color, isWidgetEnabledByDefault, isLineEnabledByDefault, 
                alias, false, this).fullName;
        
        simplifiedL1ApiLoader.setDefaultColor(alias, name, color);
    }
    
    public String getFullName() {
        return fullName;
    }
    
    public void register() {
        // The flag after alias is true here, which is what makes this message an add rather than a
        // remove.
        Layer1ApiUserMessageModifyIndicator message = simplifiedL1ApiLoader.getUserMessageModify(
                name, graphType, lineStyle, renderPriority, width, color, isWidgetEnabledByDefault, isLineEnabledByDefault, alias, true, this);
        simplifiedL1ApiLoader.sendUserMessageAsync(message);
    }

    public void remove() {
        Layer1ApiUserMessageModifyIndicator message = simplifiedL1ApiLoader.getUserMessageModify(
                name, graphType, lineStyle, renderPriority, width, color, isWidgetEnabledByDefault, isLineEnabledByDefault, alias, false, this);
        simplifiedL1ApiLoader.sendUserMessageAsync(message);
    }

    /**
     * The message is built from the fields at call time, so remove() describes the old settings
     * and register() the new ones; changing the field before remove() would leave the old
     * registration unmatched.
     */
    private void doWithReload(Runnable action) {
        simplifiedL1ApiLoader.loaderInject(() -> {
            remove();
            action.run();
            register();
        });
    }
    
    @Override
    public void setColor(Color color) {
        doWithReload(() -> {
            this.color = color;
            simplifiedL1ApiLoader.setDefaultColor(alias, name, color);
        });
    }

    @Override
    public void setWidth(int width) {
        doWithReload(() -> {
            this.width = width;
        });
    }

    @Override
    public void setLineStyle(LineStyle lineStyle) {
        doWithReload(() -> {
            this.lineStyle = lineStyle;
        });
    }

    @Override
    public void setRenderPriority(int renderPriority) {
        doWithReload(() -> {
            this.renderPriority = renderPriority;
        });
    }
    
    @Override
    public void setAxisRules(AxisRules axisRules) {
        doWithReload(() -> {
            this.axisRules = axisRules;
        });
    }
    
    public AxisRules getAxisRules() {
        return axisRules;
    }

    public void setAxisGroup(AxisGroup axisGroup) {
        doWithReload(() -> {
            this.axisGroup = axisGroup;
        });
    }

    /**
     * The group's widget rules, if any, replace this indicator's own, and their display info is
     * pushed at once when a consumer is already attached; widgetGroup must not be null.
     */
    public void setWidgetGroup(WidgetGroup widgetGroup) {
        doWithReload(() -> {
            this.widgetGroup = widgetGroup;
            WidgetRules groupWidgetRules = widgetGroup.getWidgetRules(); 
            if (groupWidgetRules != null) {
                setWidgetRules(groupWidgetRules);
                if (groupWidgetRules.getWidgetDisplayInfo() != null && consumer != null) {
                    consumer.setWidgetDisplayInfo(groupWidgetRules.getWidgetDisplayInfo());
                }
	        }
        });
    }
    
    public AxisGroup getAxisGroup() {
        return axisGroup;
    }

    //Calculates actual min/max on a time span
    protected ImmutablePair<Double, Double> getUnlimitedRange(long actualTime) {
        if (widgetRules == null || widgetRules.getLifeSpan() == Long.MAX_VALUE) {
            //unlimited life span
            return new ImmutablePair<>(latestReportedLower, latestReportedUpper);
        }
        
        return WidgetRulesCalculator.getTemporalMinMax(actualTime, lower, upper, spannedWidgetRanges);
    }
    
    protected ImmutablePair<Double, Double> getLimitedRange(ImmutablePair<Double, Double> unlimitedRange) {
        // Called only when a forced minimum is set, so the rules can clamp the raw bounds.
        return ImmutablePair.of(widgetRules.apply(unlimitedRange.getLeft(), unlimitedRange.getRight()));
    }

    protected void calculateAndReportWidgetRange(long actualTime) {
        ImmutablePair<Double, Double> trange = getUnlimitedRange(actualTime);
        if (widgetRules != null && !Double.isNaN(widgetRules.getForcedMin())) {
            trange = getLimitedRange(trange);
        }
        
        // A null result means the range needs no new report.
        ImmutablePair<Double, Double> updatedRange = WidgetRulesCalculator.updateRangeToBeReported(trange, latestReportedLower, latestReportedUpper);
        ImmutablePair<Double, Double> reportedRange = null;
        // Group membership overrides the indicator's own range: the group range is recomputed and
        // reported only if it differs from what this indicator last reported.
        if (updatedRange == null || widgetGroup != null) {
            if (widgetGroup != null) {
                updatedRange = WidgetRulesCalculator.adjustGroupRange(widgetGroup);
                if (updatedRange != null && (updatedRange.left != latestReportedLower || updatedRange.right != latestReportedUpper)) {
                    reportedRange = WidgetRulesCalculator.reportRange(consumer, updatedRange.getLeft(), updatedRange.getRight());
                }
            } else {
                //nothing to update
            }
        } else {
            reportedRange = WidgetRulesCalculator.reportRange(consumer, updatedRange.getLeft(), updatedRange.getRight());
        }

        // A null reportedRange leaves the stored pair unchanged, so the next call compares against
        // the older values.
        if (reportedRange != null) {
            latestReportedLower = reportedRange.left;
            latestReportedUpper = reportedRange.right;
        }
        
    }
    
    protected IconStorage.IconInfo makeIcon(double value, BufferedImage icon, int iconCenterX, int iconCenterY) {
        // Drawing into a fresh ARGB image keeps the stored marker independent of later changes to
        // the caller's image.
        BufferedImage iconCopy = new BufferedImage(icon.getWidth(), icon.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics iconCopyGraphics = iconCopy.getGraphics();
        iconCopyGraphics.drawImage(icon, 0, 0, null);
        iconCopyGraphics.dispose();

        IconStorage.IconInfo imageInfo = new IconStorage.IconInfo();
        imageInfo.imageId = nextIconId++;
        // Offsets place the icon's chosen center on the value; for a 16x16 icon centered at (8, 8)
        // they are -8 and -16 + 1 + 8 = -7.
        imageInfo.marker = new Marker(value, -iconCenterX, -iconCopy.getHeight() + 1 + iconCenterY, iconCopy);
        iconStorage.save(imageInfo);
        return imageInfo;
    }

    /**
     * Called only by setWidgetRules, when existing rules are replaced by rules with a different
     * life span.
     */
    protected abstract void onWidgetLifeSpanChanges(long lifeSpan);
    
    @Override
    public void setWidgetRules(WidgetRules widgetRules) {
        // The first rules are only stored; later rules also reset the reported bounds to their
        // forced min and max (possibly NaN) so the next report starts from them.
        if (this.widgetRules == null) {
            this.widgetRules = widgetRules;
        } else {
            latestReportedLower = widgetRules.getForcedMin();
            latestReportedUpper = widgetRules.getForcedMax();
            long oldLifeSpan = this.widgetRules.getLifeSpan();
            long newLifeSpan = widgetRules.getLifeSpan();
            this.widgetRules = widgetRules;
            if (oldLifeSpan != newLifeSpan) {
                onWidgetLifeSpanChanges(newLifeSpan);
            }
        }
    }

    @Override
    public void setWidgetRangeConsumer(WidgetRangeConsumer consumer) {
        this.consumer = consumer;
        if (widgetRules != null && widgetRules.getWidgetDisplayInfo() != null) {
            consumer.setWidgetDisplayInfo(widgetRules.getWidgetDisplayInfo());
        }
        if (WidgetRulesCalculator.isCalculationOrReportingAllowed(consumer, widgetRules, widgetGroup)) {
            WidgetRulesCalculator.reportRange(consumer, latestReportedLower, latestReportedUpper);
        }
    }

    public void dispose() {
        iconStorage.close();
    }
    
}
