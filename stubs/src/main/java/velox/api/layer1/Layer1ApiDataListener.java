// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1;

import velox.api.layer1.data.TradeInfo;

/** Market data of one instrument, named by its alias. */
public interface Layer1ApiDataListener {

    void onTrade(String alias, double price, int size, TradeInfo tradeInfo);

    void send(String alias, String orderId, boolean isBid, int price, int size);

    void replace(String alias, String orderId, int price, int size);

    void cancel(String alias, String orderId);

    void onSnapshotEnd(String alias);
}
