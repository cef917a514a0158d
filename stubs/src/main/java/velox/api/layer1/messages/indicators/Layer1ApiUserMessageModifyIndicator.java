// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.messages.indicators;

import java.awt.Color;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;

import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.WidgetRangeConsumer;

/** Adds an indicator to the host, or removes it. */
public class Layer1ApiUserMessageModifyIndicator {

    public enum GraphType {
        PRIMARY, BOTTOM
    }

    /** Names the indicator to the host, the same for its add and its remove. */
    public String fullName;
    public String userName;
    public String alias;
    public boolean isAdd;
    public GraphType graphType;
    public Color color;
    public IndicatorLineStyle lineStyle;
    public int renderPriority;
    public boolean isShowWidget;
    public boolean isShowLine;
    public OnlineCalculatable indicator;
    /** Hands the indicator the widget that shows its range. */
    public Consumer<WidgetRangeConsumer> widgetRangeConsumerSetter;
    /** Turns the range of the visible values into the range of the axis; null leaves it. */
    public BiFunction<Double, Double, Pair<Double, Double>> axisRangeAdjuster;
}
