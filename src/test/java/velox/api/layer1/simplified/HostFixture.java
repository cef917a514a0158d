/*
 * Gives each test class a StandInHost wired to a SimplifiedL1ApiLoader, plus shorthands for
 * feeding it. Tests call load first, because every other helper reads the host field that load
 * sets.
 */
package velox.api.layer1.simplified;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import standin.StandInHost;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;

/**
 * A stand-in host with a loader connected, as the platform joins them.
 */
abstract class HostFixture {

    StandInHost host;
    SimplifiedL1ApiLoader<?> loader;

    /**
     * The created list is static and outlives a single test, so it is emptied before each one;
     * otherwise RecordingStrategy.on could find instances left over from earlier tests.
     */
    @BeforeEach
    void clearStrategies() {
        RecordingStrategy.created.clear();
    }

    void load(Class<? extends SimpleStrategy> strategyClass, SimplifiedL1ApiLoader.Mode mode) {
        host = new StandInHost();
        loader = new SimplifiedL1ApiLoader<>(strategyClass, mode, host);
        host.connect(loader);
        host.setView(1000, 100, 5);
    }

    void addInstruments(String... aliases) {
        for (String alias : aliases) {
            // Instruments are added at time 900, before the trades the tests send from 1000 on.
            host.instrumentAdded(900, alias, new InstrumentInfo(alias));
        }
    }

    void trade(long time, String alias, double price) {
        host.trade(time, alias, price, 1, new TradeInfo());
    }

    /** Moves the host's clock. */
    void at(long time) {
        host.userMessage(time, "tick");
    }

    List<Object> values(String alias, String name) {
        return host.values(host.indicator(alias, name));
    }
}
