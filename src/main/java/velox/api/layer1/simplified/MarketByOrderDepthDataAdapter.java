/*
 * Implements every order-book callback as an empty method, so a subclass overrides only the send,
 * replace or cancel events it needs.
 */
package velox.api.layer1.simplified;

public class MarketByOrderDepthDataAdapter implements MarketByOrderDepthDataListener {

    @Override
    public void send(String orderId, boolean isBid, int price, int size) {

    }

    @Override
    public void replace(String orderId, int newPrice, int newSize) {

    }

    @Override
    public void cancel(String orderId) {

    }

}
