// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.data;

/** Position of one instrument's account. */
public class StatusInfo {

    public final String instrumentAlias;
    public final int position;

    public StatusInfo(String instrumentAlias, int position) {
        this.instrumentAlias = instrumentAlias;
        this.position = position;
    }
}
