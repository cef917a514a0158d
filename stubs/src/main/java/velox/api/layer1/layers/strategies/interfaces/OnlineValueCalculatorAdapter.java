// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.layers.strategies.interfaces;

/** Told by the host of view changes and user messages; each method does nothing by default. */
public interface OnlineValueCalculatorAdapter {

    default void onLeftTimeChanged(long leftTime) {
    }

    default void onIntervalWidth(long intervalWidth) {
    }

    default void onIntervalsNumber(int intervalsNumber) {
    }

    default void onUserMessage(Object data) {
    }
}
