package velox.api.layer1.simplified;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;

/**
 * Aggregate of CustomEvents: the latest point of each indicator and its icon ids in arrival order.
 */
class CustomAggregationEvent {

    final Map<Integer, Point> indicators = new HashMap<>();
    final Map<Integer, List<Integer>> icons = new HashMap<>();

    /**
     * Returns a new aggregate of the given one (null for none) and the event; neither is changed.
     */
    static Object fold(Object aggregate, CustomGeneratedEvent generatedEvent) {
        CustomAggregationEvent result = new CustomAggregationEvent();
        if (aggregate != null) {
            CustomAggregationEvent previous = (CustomAggregationEvent) aggregate;
            result.indicators.putAll(previous.indicators);
            previous.icons.forEach((id, iconIds) -> result.icons.put(id, new ArrayList<>(iconIds)));
        }
        CustomEvent event = (CustomEvent) generatedEvent;
        if (event.indicatorPoint != null) {
            result.indicators.put(event.indicatorId, event.indicatorPoint);
        }
        if (event.iconId != null) {
            result.icons.computeIfAbsent(event.indicatorId, id -> new ArrayList<>()).add(event.iconId);
        }
        return result;
    }
}
