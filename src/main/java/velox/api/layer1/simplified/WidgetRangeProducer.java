package velox.api.layer1.simplified;

import velox.api.layer1.layers.strategies.interfaces.WidgetRangeConsumer;

/**
 * Object that can send widget range updates
 *
 */
interface WidgetRangeProducer {

    /**
     * Gives the producer the consumer that receives its widget range updates.
     */
    void setWidgetRangeConsumer(WidgetRangeConsumer widgetRangeConsumer);

}
