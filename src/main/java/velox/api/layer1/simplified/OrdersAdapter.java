package velox.api.layer1.simplified;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;

/**
 * Default implementation of OrdersListener that allows inheriting classes to implement only a subset of methods.
 *
 */
public interface OrdersAdapter extends OrdersListener {

    /**
     * Both callbacks default to no-ops, so implementors override only the ones they need.
     */
    @Override
    default void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {

    }

    @Override
    default void onOrderExecuted(ExecutionInfo executionInfo) {

    }

}
