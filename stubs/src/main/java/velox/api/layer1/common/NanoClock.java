// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.common;

/** The host's clock for measuring durations. */
public class NanoClock {

    public static long currentTimeNanos() {
        return System.nanoTime();
    }
}
