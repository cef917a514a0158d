package velox.api.layer1.simplified;

/**
 * Listener notified when a parameter changes.
 *
 */
public interface ParameterChangeListener {

    /**
     * Called with the name of the changed parameter.
     */
    void onParameterChanged(String parameterName);

}
