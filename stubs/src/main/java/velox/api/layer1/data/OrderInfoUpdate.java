// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.data;

/** New state of one order. */
public class OrderInfoUpdate {

    public final String instrumentAlias;
    public final String orderId;

    public OrderInfoUpdate(String instrumentAlias, String orderId) {
        this.instrumentAlias = instrumentAlias;
        this.orderId = orderId;
    }
}
