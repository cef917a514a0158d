/*
 * Carries one indicator change with its time. The two constructors set either a point or an icon
 * id and leave the other null, which is how CustomAggregationEvent.fold tells them apart.
 */
package velox.api.layer1.simplified;

import java.io.Serializable;

import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;

/**
 * A point or an icon of one generator indicator, as the generator emits it.
 */
class CustomEvent implements CustomGeneratedEvent, Serializable {

    /**
     * Fixed version id for Java serialization of the event.
     */
    private static final long serialVersionUID = 1L;

    private final long time;
    final int indicatorId;
    final Point indicatorPoint;
    final Integer iconId;

    CustomEvent(long time, int indicatorId, Point indicatorPoint) {
        this.time = time;
        this.indicatorId = indicatorId;
        this.indicatorPoint = indicatorPoint;
        this.iconId = null;
    }

    CustomEvent(long time, int indicatorId, Integer iconId) {
        this.time = time;
        this.indicatorId = indicatorId;
        this.indicatorPoint = null;
        this.iconId = iconId;
    }

    @Override
    public long getTime() {
        return time;
    }
}
