/*
 * Checks that the loader routes each host callback to the RecordingStrategy instance of the right
 * instrument. Market-by-order events, snapshot end, order and execution updates and positions go
 * by alias, while user messages reach every instance. A MultiInstrumentListener strategy is
 * expected to get all events, with a switch notice when the instrument changes.
 */
package velox.api.layer1.simplified;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.simplified.SimplifiedL1ApiLoader.Mode;

class LoaderListenersTest extends HostFixture {

    /**
     * Records both multi-instrument callbacks into the same events list, so their order relative
     * to trades can be checked.
     */
    public static class MultiStrategy extends RecordingStrategy implements MultiInstrumentListener {
        @Override
        public void onCurrentInstrument(String alias) {
            events.add("current " + alias);
        }

        @Override
        public void onInstrumentAdded(InstrumentInfo instrumentInfo) {
            events.add("instrument " + instrumentInfo.symbol);
        }
    }

    @BeforeEach
    void startOnTwoInstruments() {
        load(RecordingStrategy.class, Mode.REALTIME);
        addInstruments("A", "B");
    }

    private void assertEvents(String alias, String... events) {
        assertEquals(Arrays.asList(events), RecordingStrategy.on(alias).events);
    }

    @Test
    void marketByOrderGoesToItsInstrument() {
        // The replace and cancel name only A's order, so B's list keeps just its own send.
        host.send(1100, "A", "a1", true, 40, 3);
        host.send(1100, "B", "b1", false, 41, 1);
        host.replace(1200, "A", "a1", 39, 2);
        host.cancel(1300, "A", "a1");

        assertEvents("A", "time 1100", "send a1 true 40 3", "time 1200", "replace a1 39 2", "time 1300", "cancel a1");
        assertEvents("B", "time 1100", "send b1 false 41 1");
    }

    @Test
    void snapshotEndGoesToItsInstrument() {
        host.snapshotEnd(1100, "B");

        assertEvents("A");
        assertEvents("B", "time 1100", "snapshot end");
    }

    @Test
    void ordersAndExecutionsGoToTheOrdersInstrument() {
        host.orderUpdated(1100, new OrderInfoUpdate("A", "o1"));
        host.orderUpdated(1100, new OrderInfoUpdate("B", "o2"));
        // The execution names only the order id o2, yet it lands on B, whose order update named
        // o2. Order callbacks add no time event.
        host.orderExecuted(1200, new ExecutionInfo("o2", 4));

        assertEvents("A", "order o1");
        assertEvents("B", "order o2", "execution o2 4");
    }

    @Test
    void positionGoesToItsInstrument() {
        // Position updates add no time event either.
        host.status(1100, new StatusInfo("A", -2));

        assertEvents("A", "position -2");
        assertEvents("B");
    }

    @Test
    void userMessagesGoToEveryInstance() {
        host.userMessage(1100, "hello");

        assertEvents("A", "message hello");
        assertEvents("B", "message hello");
    }

    @Test
    void multiInstrumentStrategyGetsEveryInstrumentWithSwitches() {
        // BeforeEach already made RecordingStrategy instances for A and B; clearing the list stops
        // on from returning those instead of the MultiStrategy one.
        RecordingStrategy.created.clear();
        load(MultiStrategy.class, Mode.REALTIME);
        addInstruments("A", "B");
        trade(1100, "A", 10);
        trade(1200, "B", 20);
        trade(1300, "B", 21);
        host.status(1400, new StatusInfo("A", 1));

        // current comes after the time event and before the data, and only when the instrument
        // differs from the previous one. The second trade on B gets no current, but the position
        // on A does.
        String[] expected = { "instrument A", "instrument B", "time 1100", "current A", "trade 10.0 1", "time 1200",
                "current B", "trade 20.0 1", "time 1300", "trade 21.0 1", "current A", "position 1" };
        assertEvents("A", expected);
        assertEvents("B", expected);
    }
}
