// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.messages.indicators;

/** Formats the values of an indicator for display. */
public interface ValuesFormatter {
}
