package velox.api.layer1.simplified;

/**
 * Style of an indicator's line, each mapped to the bit pattern of its dashes.
 */
public enum LineStyle {
    SOLID((short) 0xFFFF),
    DASH((short) 0xFF00),
    DOT((short) 0xAAAA);

    final short lineStyleMask;

    LineStyle(short lineStyleMask) {
        this.lineStyleMask = lineStyleMask;
    }
}
