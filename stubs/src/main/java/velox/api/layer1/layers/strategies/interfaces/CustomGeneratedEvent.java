// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.layers.strategies.interfaces;

/** An event that a generator emits. */
public interface CustomGeneratedEvent {

    long getTime();
}
