// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.layers.strategies.interfaces;

/** Receives the values of a value query, one per interval, then the end of the query. */
public interface CalculatedResultListener {

    void provideResponse(Object value);

    void setCompleted();
}
