// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.messages.indicators;

import java.util.Set;

/** Names the instruments a generator is fed. */
public interface StrategyUpdateGeneratorFilter {

    /** null: every instrument. */
    Set<String> getGeneratorAliases();
}
