// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.messages.indicators;

/** How a widget lays out its range: as it comes, or symmetric around a center value. */
public class WidgetDisplayInfo {

    public enum Type {
        DEFAULT, SYMMETRIC
    }

    public final Type type;
    public final double centerValue;

    public WidgetDisplayInfo(Type type, double centerValue) {
        this.type = type;
        this.centerValue = centerValue;
    }
}
