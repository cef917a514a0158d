/*
 * An Indicator that also accepts points at given timestamps and clears a timestamp range.
 */
package velox.api.layer1.simplified;

public interface IndicatorModifiable extends Indicator {
    void addPoint(long timestamp, double value);

    void clear(long fromTimestamp, long toTimestamp);
}
