package velox.api.layer1.simplified;

import velox.api.layer1.data.TradeInfo;

/**
 * Default implementation of TradeDataListener that allows inheriting classes to implement only a subset of methods.
 *
 */
public interface TradeDataAdapter extends TradeDataListener {

    /**
     * Empty default, so implementors can ignore trades.
     */
    @Override
    default void onTrade(double price, int size, TradeInfo tradeInfo) {

    }

}
