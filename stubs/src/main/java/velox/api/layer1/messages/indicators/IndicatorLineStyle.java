// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.messages.indicators;

/** How a line is drawn: the bit pattern of its dashes and its width. */
public class IndicatorLineStyle {

    public static final IndicatorLineStyle DEFAULT = new IndicatorLineStyle((short) 0xFFFF, 3);

    public final short mainLineStyleMask;
    public final int mainLineWidth;

    public IndicatorLineStyle(short mainLineStyleMask, int mainLineWidth) {
        this.mainLineStyleMask = mainLineStyleMask;
        this.mainLineWidth = mainLineWidth;
    }
}
