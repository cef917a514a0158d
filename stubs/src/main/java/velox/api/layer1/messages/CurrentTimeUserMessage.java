// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.messages;

/** Sent by the host whenever its clock moves. */
public class CurrentTimeUserMessage {

    public final long time;

    public CurrentTimeUserMessage(long time) {
        this.time = time;
    }
}
