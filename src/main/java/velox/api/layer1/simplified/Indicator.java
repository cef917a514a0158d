/*
 * Accepts line points and icons placed at y values, plus drawing settings: color, width, line
 * style, render priority, axis and widget rules.
 */
package velox.api.layer1.simplified;

import java.awt.Color;
import java.awt.image.BufferedImage;

public interface Indicator {
	void addPoint(double y);
	
	void addIcon(double y, BufferedImage icon, int xOffset, int yOffset);

	void setColor(Color color);

	void setWidth(int width);

	void setLineStyle(LineStyle lineStyle);

	void setRenderPriority(int renderPriority);

	void setAxisRules(AxisRules rules);

	void setWidgetRules(WidgetRules widgetRules);
}
