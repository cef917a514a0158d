// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.layers.strategies.interfaces;

/** Tells the host that the values it showed are out of date. */
public interface InvalidateInterface {

    void invalidate();
}
