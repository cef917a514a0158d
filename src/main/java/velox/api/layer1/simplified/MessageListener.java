package velox.api.layer1.simplified;

/**
 * Interface to implement in strategy in order to receive user messages.
 *
 */
public interface MessageListener {

    /**
     * Called when a user message arrives.
     *
     * @param data message body
     */
    void onUserMessage(Object data);

}
