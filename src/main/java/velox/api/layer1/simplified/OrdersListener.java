package velox.api.layer1.simplified;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;

/**
 * Interface to get updates on the working/inactive orders of market data provider (broker, for example)
 */
public interface OrdersListener {

    /**
     * Callback that reports update to an order.
     */
    void onOrderUpdated(OrderInfoUpdate orderInfoUpdate);

    /**
     * Callback that reports "trade" execution.
     */
    void onOrderExecuted(ExecutionInfo executionInfo);

}
