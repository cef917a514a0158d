package velox.api.layer1.simplified;

public interface MarketByOrderDepthDataListener {

    // Send new limit order or existing order with changed price.
    void send(String orderId, boolean isBid, int price, int size);

    // Used for existing order with changed price or size.
    void replace(String orderId, int newPrice, int newSize);

    /**
     * Only the id is passed, with no price or size.
     */
    void cancel(String orderId);

}
