/*
 * Tests that pin down the storage and range rules of the simplified API. Each IconStorage test
 * builds its own storage in a fresh temporary directory, saves icons made by a helper, and checks
 * the counts and file sizes the storage reports and how it behaves once closed. The WidgetRules
 * tests check forced bounds and display-info validation, and call the static steps of
 * WidgetRulesCalculator directly, feeding each call's returned state into the next. The
 * array-indicator test runs through a host fixture that loads a strategy, adds an instrument and
 * queries the indicator's values over a chosen view.
 */
package velox.api.layer1.simplified;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator.GraphType;
import velox.api.layer1.messages.indicators.WidgetDisplayInfo;
import velox.api.layer1.simplified.SimplifiedL1ApiLoader.Mode;

class RulesTest {

    @Nested
    class IconStorageRules {

        @TempDir
        Path directory;

        /**
         * Builds a square ARGB image in which only pixel (0,0) holds the given colour and every
         * other pixel stays zero, so icons of the same size differ only by that colour; the marker
         * carries the id as its first argument.
         */
        private IconStorage.IconInfo icon(int id, int size, int rgb) {
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, rgb);
            IconStorage.IconInfo info = new IconStorage.IconInfo();
            info.imageId = id;
            info.marker = new OnlineCalculatable.Marker(id, 0, 0, image);
            return info;
        }

        private IconStorage storage() {
            return new IconStorage(directory, true, TimeUnit.MINUTES.toNanos(1));
        }

        @Test
        void sameImageIsStoredOnce() throws Exception {
            IconStorage storage = storage();
            // Two different ids with identical pixels: the storage keeps two entries but only one
            // image.
            storage.save(icon(1, 4, 0xFF00FF00));
            storage.save(icon(2, 4, 0xFF00FF00));
            assertEquals(2, storage.getStoredImagesCount());
            assertEquals(1, storage.getUniqueImagesCount());
            // 4x4 pixels at 4 bytes per ARGB pixel gives 64 bytes, counted once for the shared
            // image.
            assertEquals(4 * 4 * 4, storage.getUsedFileSize());
            // Saving an id that is already stored fails, even though the pixels differ.
            assertThrows(IllegalArgumentException.class, () -> storage.save(icon(1, 4, 0)));
            storage.runHealthCheck();
            storage.close();
        }

        @Test
        void transposedIconsAreStoredApart() {
            IconStorage storage = storage();
            for (int id = 1; id <= 2; id++) {
                IconStorage.IconInfo info = icon(id, 1, 0);
                // Id 1 gets a 10x20 image and id 2 a 20x10 image, both all zero: the same byte
                // count, with the sides swapped.
                info.marker = new OnlineCalculatable.Marker(0, 0, 0, new BufferedImage(10 * id, 30 - 10 * id, BufferedImage.TYPE_INT_ARGB));
                storage.save(info);
            }
            // Each id loads its own width back, so equal pixel data with swapped sides is not
            // merged into one image.
            assertEquals(10, storage.load(1).marker.icon.getWidth());
            assertEquals(20, storage.load(2).marker.icon.getWidth());
            storage.close();
        }

        @Test
        void removeAndCompactionKeepTheStorageHealthy() throws Exception {
            IconStorage storage = storage();
            // One 100x100 ARGB icon takes 40,000 bytes.
            int bytes = 100 * 100 * 4;
            for (int id = 1; id <= 30; id++) {
                // Adding id to the colour makes all 30 images distinct, so none are merged.
                storage.save(icon(id, 100, 0xFF000000 + id));
            }
            for (int id = 1; id <= 25; id++) {
                storage.remove(id);
                storage.runHealthCheck();
            }
            // compacted once, at the 20th removal, when two thirds of the file were unused
            assertEquals(10 * bytes, storage.getUsedFileSize());
            // After compaction has moved the data, a remaining icon still loads with its own pixel
            // value.
            assertEquals(0xFF000000 + 30, storage.load(30).marker.icon.getRGB(0, 0));
            for (int id = 26; id <= 30; id++) {
                storage.remove(id);
            }
            // Once the last five icons are removed, the used size drops to zero without a health
            // check having run.
            assertEquals(0, storage.getUsedFileSize());
            storage.runHealthCheck();
            storage.close();
        }

        @Test
        void useAfterCloseThrows() {
            IconStorage storage = storage();
            storage.save(icon(1, 2, 0));
            storage.close();
            // A second close is accepted without an exception.
            storage.close();
            // After close, load, save and remove each throw IllegalStateException.
            assertThrows(IllegalStateException.class, () -> storage.load(1));
            assertThrows(IllegalStateException.class, () -> storage.save(icon(2, 2, 0)));
            assertThrows(IllegalStateException.class, () -> storage.remove(1));
        }
    }

    @Nested
    class WidgetRulesRules {

        @Test
        void forcedBoundsReplaceTheInput() {
            // Both forced bounds replace the input range: (-5, 20) becomes (0, 10).
            assertEquals(Pair.of(0.0, 10.0), new WidgetRules(0, 10).apply(-5, 20));
            // A NaN forced maximum leaves the input maximum of 20 while the minimum is still
            // forced to 0.
            assertEquals(Pair.of(0.0, 20.0), new WidgetRules(0, Double.NaN).apply(-5, 20));
            // With no forced bounds, the input comes back unchanged.
            assertEquals(Pair.of(-5.0, 20.0), new WidgetRules().apply(-5, 20));
        }

        @Test
        void displayInfoIsChecked() {
            WidgetDisplayInfo symmetric = new WidgetDisplayInfo(WidgetDisplayInfo.Type.SYMMETRIC, 5);
            // The given display info is returned as the same instance, not a copy.
            assertSame(symmetric, new WidgetRules(0, 10, symmetric).getWidgetDisplayInfo());
            WidgetDisplayInfo plain = new WidgetDisplayInfo(WidgetDisplayInfo.Type.DEFAULT, Double.NaN);
            assertSame(plain, new WidgetRules(0, 10, 1000, plain).getWidgetDisplayInfo());
            assertSame(symmetric, new WidgetRules(1000, symmetric).getWidgetDisplayInfo());
            // With the same 0..10 bounds, a symmetric display at 20 instead of 5 is rejected.
            assertThrows(IllegalArgumentException.class, () -> new WidgetRules(0, 10,
                    new WidgetDisplayInfo(WidgetDisplayInfo.Type.SYMMETRIC, 20)));
            // A symmetric display with a NaN value is rejected too.
            assertThrows(IllegalArgumentException.class, () -> new WidgetRules(0, 10,
                    new WidgetDisplayInfo(WidgetDisplayInfo.Type.SYMMETRIC, Double.NaN)));
        }

        @Test
        void temporalExtremesCoverTheLifeSpan() {
            List<ImmutablePair<Long, Double>> extremes = new ArrayList<>();
            // Values packed as maxima at times 100, 200, 250 (NaN) and 300.
            WidgetRulesCalculator.packExtreme(5, extremes, true, 100);
            WidgetRulesCalculator.packExtreme(9, extremes, true, 200);
            WidgetRulesCalculator.packExtreme(Double.NaN, extremes, true, 250);
            WidgetRulesCalculator.packExtreme(2, extremes, true, 300);
            // Only three of the four calls leave an entry in the list.
            assertEquals(3, extremes.size());
            // Queried at time 300 with span 150, the maximum is 9 and the minimum is 2.
            assertEquals(9, WidgetRulesCalculator.getTemporalExtreme(extremes, true, 300, 150));
            assertEquals(2, WidgetRulesCalculator.getTemporalExtreme(extremes, false, 300, 150));
            // Queried at time 200 with the same span, the maximum is 5.
            assertEquals(5, WidgetRulesCalculator.getTemporalExtreme(extremes, true, 200, 150));
            // An empty list gives NaN, not an exception.
            assertTrue(Double.isNaN(WidgetRulesCalculator.getTemporalExtreme(new ArrayList<>(), true, 300, 150)));
        }

        @Test
        void aGapInThePointsMovesTheSampleToTheirTime() {
            WidgetRules rules = new WidgetRules(10000);
            List<ImmutablePair<Long, ImmutablePair<Double, Double>>> sampled = new ArrayList<>();
            List<ImmutablePair<Long, ImmutablePair<Double, Double>>> spanned = new ArrayList<>();
            // The returned triple is the state for the next call: its right value is passed as the
            // third argument, and its left and middle values as the fourth and fifth.
            ImmutableTriple<Double, Double, Long> state = WidgetRulesCalculator.processPoint(1, 1050, 1100, Double.NaN, Double.NaN, rules, sampled, spanned);
            state = WidgetRulesCalculator.processPoint(2, 1500, state.right, state.left, state.middle, rules, sampled, spanned);
            WidgetRulesCalculator.processPoint(3, 1510, state.right, state.left, state.middle, rules, sampled, spanned);
            // Points 1 at 1050, 2 at 1500 and 3 at 1510 yield a single sample, stamped 1500 and
            // holding 1.0 and 2.0.
            assertEquals(Arrays.asList(ImmutablePair.of(1500L, ImmutablePair.of(1.0, 2.0))), sampled);
            assertEquals(sampled, spanned);
        }

        @Test
        void unchangedRangeIsNotReportedAgain() {
            // An unchanged range returns null, so nothing is reported.
            assertNull(WidgetRulesCalculator.updateRangeToBeReported(ImmutablePair.of(1.0, 2.0), 1, 2));
            // A NaN bound is reported again even when the new bound is also NaN: the pair comes
            // back instead of null.
            assertEquals(ImmutablePair.of(Double.NaN, 2.0),
                    WidgetRulesCalculator.updateRangeToBeReported(ImmutablePair.of(Double.NaN, 2.0), Double.NaN, 2));
        }
    }

    @Nested
    class ArrayIndicatorRules extends HostFixture {

        @Test
        void thinningMergesTheOlderHalfPairwise() {
            load(RecordingStrategy.class, Mode.REALTIME);
            addInstruments("A");
            // The indicator merges points with Double::sum.
            IndicatorModifiable indicator = RecordingStrategy.on("A").api.registerIndicatorModifiable("sum",
                    GraphType.BOTTOM, 0, true, true, Double::sum);
            // Fills the in-memory limit with one point of value 1 at each time step.
            for (int t = 0; t < IndicatorArrayImplementation.MAX_INMEMORY_POINTS; t++) {
                indicator.addPoint(t, 1);
            }
            // The view starts at 0, spans the filled times in one interval and shows two
            // intervals.
            host.setView(0, IndicatorArrayImplementation.MAX_INMEMORY_POINTS, 2);
            // The first interval sums to 399998.0 and the second holds 1.0.
            assertEquals(Arrays.asList(399998.0, 1.0), values("A", "sum"));
            // A point at time 10, earlier than the last point added, is rejected.
            assertThrows(IllegalArgumentException.class, () -> indicator.addPoint(10, 1));
        }
    }
}
