package velox.api.layer1.simplified;

import velox.api.layer1.data.TradeInfo;

/**
 * Interface to implement in strategy to receive trade data.
 */
public interface TradeDataListener {

    /**
     * Called for each trade with its price, size and details.
     */
    void onTrade(double price, int size, TradeInfo tradeInfo);
}
