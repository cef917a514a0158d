/*
 * Lays out labelled rows of Swing components on a GridBagLayout. One row counter is shared by all
 * add methods, so each call fills the next row down. addItem puts a label in column 0 and one
 * component in column 1. The addItems variants spread several components over consecutive columns,
 * optionally with custom column spans. Only row 0 gets the larger top inset.
 */
package velox.api.layer1.simplified;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import velox.gui.StrategyPanel;

/**
 * If you want to supply custom GUI for a strategy, you can use this class and add objects to it.
 *
 */
public class SimpleStrategyPanel extends StrategyPanel {

    private static final long serialVersionUID = -1703664344713800834L;

    /**
     * Top inset, in pixels, used for row 0 instead of the usual 5.
     */
    private static final int YGAP = 15;

    /**
     * Next free grid row. Each add call uses it and then advances it once, so calls never share a
     * row.
     */
    private int row = 0;

    /**
     * The layout must be GridBagLayout, since every add call passes GridBagConstraints.
     */
    public SimpleStrategyPanel(String title) {
        super(title);
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);
    }

    /**
     * These constraints leave weightx at 0 and use the default anchor, unlike those from
     * getConstraints.
     */
    public void addItem(String label, Component c) {
        GridBagConstraints constraints = new GridBagConstraints();
        // Post-increment: gridy takes the current row, and row moves on for the next call.
        constraints.gridy = row++;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // The label and the component share this constraints object, so both get the larger gap.
        // Changing gridx afterwards is harmless because GridBagLayout stores a copy of the
        // constraints on each add.
        if (constraints.gridy == 0) {
            constraints.insets.top = YGAP;
        }
        add(new JLabel(label), constraints);
        constraints.gridx = 1;
        add(c, constraints);
    }

    /**
     * A new JLabel is put first so it takes column 0. For example, a label and two fields fill
     * columns 0 to 2 of one row.
     */
    public void addItems(String label, Component... components) {
        JLabel jlabel = new JLabel(label);
        Component[] labeledComponents = new Component[components.length + 1];
        labeledComponents[0] = jlabel;
        System.arraycopy(components, 0, labeledComponents, 1, components.length);
        addItems(labeledComponents);
    }

    public void addItems(Component... components) {
        int x = 0;
        for (Component component : components) {
            GridBagConstraints constraints = getConstraints(x, GridBagConstraints.WEST);
            // The exact-class check matches JLabel itself but not its subclasses. Matching labels
            // are left-aligned in column 0 and centred in later columns.
            if (component.getClass() == JLabel.class) {
                JLabel jlabel = (JLabel) component;
                if (x == 0) {
                    jlabel.setHorizontalAlignment(SwingConstants.LEFT);
                } else {
                    jlabel.setHorizontalAlignment(SwingConstants.CENTER);
                }
            }
            if (row == 0) {
                constraints.insets.top = YGAP;
            }
            add(component, constraints);
            x++;
        }
        // The row advances once per call, even for an empty array.
        row++;
    }

    /**
     * Column positions add up the spans. Widths {2, 1} put the first component at x 0 spanning two
     * columns and the second at x 2. Arrays of unequal length throw before anything is added.
     */
    public void addItems(Component[] components, int[] gridWidths) {
        if (components.length != gridWidths.length) {
            throw new IllegalArgumentException("Components array length and gridWidth array length do not match");
        }

        int x = 0;
        for (int i = 0; i < components.length; i++) {
            GridBagConstraints constraints = getConstraints(x, GridBagConstraints.WEST);
            constraints.gridwidth = gridWidths[i];
            if (components[i].getClass() == JLabel.class) {
                JLabel label = (JLabel) components[i];
                if (x == 0) {
                    label.setHorizontalAlignment(SwingConstants.LEFT);
                } else {
                    label.setHorizontalAlignment(SwingConstants.CENTER);
                }
            }
            if (row == 0) {
                constraints.insets.top = YGAP;
            }
            add(components[i], constraints);
            x += gridWidths[i];
        }
        row++;
    }

    /**
     * Weights of 1 let these cells share extra space. A fresh Insets is created on each call, so
     * changing its top affects only one cell.
     */
    private GridBagConstraints getConstraints(int x, int anchor) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = row;
        constraints.gridwidth = 1;
        constraints.gridx = x;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = anchor;
        return constraints;
    }

}
