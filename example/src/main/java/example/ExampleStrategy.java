/*
 * Registers one indicator when it starts and paints a red dot into its icon image. Then, for each
 * trade, it adds the trade's price as a point and places the icon at that price when the size
 * reaches the threshold parameter.
 */
package example;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator.GraphType;
import velox.api.layer1.simplified.Api;
import velox.api.layer1.simplified.Indicator;
import velox.api.layer1.simplified.Parameter;
import velox.api.layer1.simplified.SimpleStrategy;
import velox.api.layer1.simplified.TradeDataListener;

/**
 * Draws the price of each trade, and an icon on each large trade.
 */
public class ExampleStrategy implements SimpleStrategy, TradeDataListener {

    /**
     * Sizes from this value upward count as large; with 5, the example's trades of 6 and 8 get an
     * icon, and one of exactly 5 would too.
     */
    @Parameter(name = "Large trade size", minimum = 1, maximum = 1000)
    int largeTradeSize = 5;

    private Indicator lastTrade;
    /**
     * Blank until initialize paints it.
     */
    private final BufferedImage icon = new BufferedImage(7, 7, BufferedImage.TYPE_INT_ARGB);

    @Override
    public void initialize(String alias, InstrumentInfo info, Api api) {
        lastTrade = api.registerIndicator("Last trade", GraphType.PRIMARY, Double.NaN, true, true);
        Graphics graphics = icon.getGraphics();
        graphics.setColor(Color.RED);
        graphics.fillOval(0, 0, 7, 7);
        graphics.dispose();
    }

    @Override
    public void onTrade(double price, int size, TradeInfo tradeInfo) {
        lastTrade.addPoint(price);
        if (size >= largeTradeSize) {
            lastTrade.addIcon(price, icon, 3, 3);
        }
    }

    @Override
    public void stop() {
    }
}
