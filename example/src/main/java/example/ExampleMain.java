/*
 * Drives the strategy through the loader with hand-made events and prints the outcome. The host
 * object is passed to the loader as its provider, so the loader's clock, settings and messages go
 * through it, and the host is then given the trades and the instrument. The printed list holds one
 * value per view interval, followed by whatever the indicator's online calculator delivered.
 */
package example;

import java.util.List;

import standin.StandInHost;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.simplified.SimplifiedL1ApiLoader;

/**
 * Plays the host's part with the stand-in host: loads ExampleStrategy in the mode given as the
 * first argument (REALTIME by default), feeds one instrument a few trades, the first three before
 * the strategy starts, and prints what its indicator shows.
 */
public class ExampleMain {

    private static final String ALIAS = "EXAMPLE";

    public static void main(String[] args) {
        // Mode.valueOf matches the exact constant name, so an argument such as "mixed" throws
        // IllegalArgumentException.
        SimplifiedL1ApiLoader.Mode mode = SimplifiedL1ApiLoader.Mode.valueOf(args.length > 0 ? args[0] : "REALTIME");
        StandInHost host = new StandInHost();
        host.connect(new SimplifiedL1ApiLoader<>(ExampleStrategy.class, mode, host));
        // The view starts at 1000 and has 10 intervals of 100, which the printing loop below
        // mirrors.
        host.setView(1000, 100, 10);

        // time, price, size
        double[][] history = { { 1010, 100.0, 1 }, { 1120, 100.5, 2 }, { 1230, 101.0, 6 } };
        double[][] live = { { 1340, 100.5, 1 }, { 1450, 102.0, 1 }, { 1560, 102.5, 8 }, { 1670, 101.5, 1 } };
        for (double[] trade : history) {
            host.trade((long) trade[0], ALIAS, trade[1], (int) trade[2], new TradeInfo());
        }
        // Added at 1300, between the last history trade at 1230 and the first live one at 1340.
        host.instrumentAdded(1300, ALIAS, new InstrumentInfo(ALIAS));
        for (double[] trade : live) {
            host.trade((long) trade[0], ALIAS, trade[1], (int) trade[2], new TradeInfo());
        }

        StandInHost.ShownIndicator shown = host.indicator(ALIAS, "Last trade");
        System.out.println("Mode " + mode + ", indicator '" + shown.message.userName + "' for the view from 1000, 10 intervals of 100:");
        List<Object> values = host.values(shown);
        for (int i = 0; i < values.size(); i++) {
            // Entry i belongs to time 1000 + 100 * i, so index 3 prints as 1300.
            System.out.println("  " + (1000 + 100 * i) + ": " + describe(values.get(i)));
        }
        System.out.println("Its online calculator sent:");
        for (Object value : shown.onlineValues) {
            System.out.println("  " + describe(value));
        }
    }

    private static String describe(Object value) {
        if (value instanceof OnlineCalculatable.ValueBundle) {
            OnlineCalculatable.ValueBundle bundle = (OnlineCalculatable.ValueBundle) value;
            return bundle.value + " with " + bundle.markers.size() + " icon(s)";
        }
        return String.valueOf(value);
    }
}
