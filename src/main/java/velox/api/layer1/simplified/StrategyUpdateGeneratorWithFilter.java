package velox.api.layer1.simplified;

import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.StrategyUpdateGeneratorFilter;

/**
 * Strategy update generator that also acts as its own filter.
 */
interface StrategyUpdateGeneratorWithFilter extends StrategyUpdateGenerator, StrategyUpdateGeneratorFilter {

}
