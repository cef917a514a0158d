// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.gui;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/** A settings panel of a strategy: a panel with a titled border. */
public class StrategyPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public StrategyPanel(String title) {
        setBorder(BorderFactory.createTitledBorder(title));
    }
}
