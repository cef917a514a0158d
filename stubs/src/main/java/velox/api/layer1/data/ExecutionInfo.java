// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.data;

/** One execution of an order. */
public class ExecutionInfo {

    public final String orderId;
    public final int size;

    public ExecutionInfo(String orderId, int size) {
        this.orderId = orderId;
        this.size = size;
    }
}
