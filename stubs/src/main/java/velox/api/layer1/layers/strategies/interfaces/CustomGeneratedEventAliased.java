// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.layers.strategies.interfaces;

/** A generated event with the alias of the instrument it belongs to. */
public class CustomGeneratedEventAliased {

    public final CustomGeneratedEvent event;
    public final String alias;

    public CustomGeneratedEventAliased(CustomGeneratedEvent event, String alias) {
        this.event = event;
        this.alias = alias;
    }
}
