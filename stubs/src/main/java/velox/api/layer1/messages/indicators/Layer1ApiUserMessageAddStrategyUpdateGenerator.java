// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.messages.indicators;

import java.util.function.BiFunction;

import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;

/** Adds a generator to the host, or removes it. */
public class Layer1ApiUserMessageAddStrategyUpdateGenerator {

    public final String fullName;
    public final boolean isAdd;
    public final StrategyUpdateGenerator generator;
    /** The class of the events it emits; null when it emits none. */
    public final Class<?> eventClass;
    /** Folds one event into an aggregate (null for none) and returns a new aggregate. */
    public final BiFunction<Object, CustomGeneratedEvent, Object> aggregator;

    public Layer1ApiUserMessageAddStrategyUpdateGenerator(String fullName, boolean isAdd,
            StrategyUpdateGenerator generator, Class<?> eventClass,
            BiFunction<Object, CustomGeneratedEvent, Object> aggregator) {
        this.fullName = fullName;
        this.isAdd = isAdd;
        this.generator = generator;
        this.eventClass = eventClass;
        this.aggregator = aggregator;
    }
}
