// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.messages.indicators;

import java.util.List;
import java.util.Map;

/** The host's store of generated events, aggregated per interval. */
public interface DataStructureInterface {

    class TreeResponseInterval {
        /** The aggregate of each event class, keyed by the class's toString(). */
        public final Map<String, Object> events;

        public TreeResponseInterval(Map<String, Object> events) {
            this.events = events;
        }
    }

    /**
     * Entry 0 aggregates every event before t0, entry i those in [t0 + (i-1) * intervalWidth,
     * t0 + i * intervalWidth).
     */
    List<TreeResponseInterval> get(Class<?> strategyClass, String generatorName, long t0, long intervalWidth,
            int intervalsNumber, String alias, Class<?> eventClass);

    /** Aggregates every event before t. */
    TreeResponseInterval get(Class<?> strategyClass, String generatorName, long t, String alias, Class<?> eventClass);
}
