// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.data;

/** Description of an instrument. */
public class InstrumentInfo {

    public final String symbol;

    public InstrumentInfo(String symbol) {
        this.symbol = symbol;
    }
}
