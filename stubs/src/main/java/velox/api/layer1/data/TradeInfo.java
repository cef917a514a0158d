// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.data;

/** Details of one trade. */
public class TradeInfo {
}
