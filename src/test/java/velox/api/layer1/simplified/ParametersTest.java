/*
 * Checks the settings panel the loader builds from a strategy's Parameter fields and how edits
 * flow back. A spinner edit sets the field and calls onParameterChanged, a field that reloads on
 * change restarts the instance, and stored values return per instrument after a restart. It also
 * tests NumberConverter, ParameterFieldDeserializer with UserSettingsWrapper, and
 * SimpleStrategyPanel.addItems directly.
 */
package velox.api.layer1.simplified;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import velox.api.layer1.simplified.SimplifiedL1ApiLoader.Mode;

class ParametersTest extends HostFixture {

    public static class ParameterStrategy extends RecordingStrategy implements ParameterChangeListener {
        /**
         * Read by the color field's initializer each time an instance is built, so a test can
         * change the default for instances created later.
         */
        static Color initialColor;

        /**
         * reloadOnChange false keeps the instance running on edits. Factor leaves that setting at
         * its default, and its edit below restarts the instance.
         */
        @Parameter(name = "Count", minimum = 1, maximum = 10, step = 2, reloadOnChange = false)
        int count = 3;
        @Parameter(name = "Factor", minimum = 0.5, maximum = 2.5, step = 0.5)
        double factor = 1;
        @Parameter(name = "Enabled")
        boolean enabled = true;
        @Parameter(name = "Label")
        String label = "x";
        @Parameter(name = "Color")
        Color color = initialColor;

        @Override
        public void onParameterChanged(String parameterName) {
            events.add("changed " + parameterName);
        }
    }

    @BeforeEach
    void startOnTwoInstruments() {
        // Set before load, since the instances for A and B read it in their initializers.
        ParameterStrategy.initialColor = Color.RED;
        load(ParameterStrategy.class, Mode.REALTIME);
        addInstruments("A", "B");
    }

    private static ParameterStrategy on(String alias) {
        return (ParameterStrategy) RecordingStrategy.on(alias);
    }

    /** The editors of the alias's panel, after their labels. */
    private List<Component> editors(String alias) {
        // The panel is the first element getCustomGuiFor returns. It lays out a label and an
        // editor in pairs, so every even index must hold a label.
        SimpleStrategyPanel panel = (SimpleStrategyPanel) loader.getCustomGuiFor(alias)[0];
        List<Component> editors = new ArrayList<>();
        for (int i = 0; i < panel.getComponentCount(); i += 2) {
            assertTrue(panel.getComponent(i) instanceof JLabel);
            editors.add(panel.getComponent(i + 1));
        }
        return editors;
    }

    @Test
    void panelHasABoundedControlForEachParameter() {
        SimpleStrategyPanel panel = (SimpleStrategyPanel) loader.getCustomGuiFor("A")[0];
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < panel.getComponentCount(); i += 2) {
            labels.add(((JLabel) panel.getComponent(i)).getText());
        }
        assertEquals(Arrays.asList("Count", "Factor", "Enabled", "Label", "Color"), labels);

        List<Component> editors = editors("A");
        SpinnerNumberModel count = (SpinnerNumberModel) ((JSpinner) editors.get(0)).getModel();
        // The spinner model carries the annotation's minimum, maximum and step, along with the
        // field's starting value.
        assertEquals(Arrays.asList(3, 1, 10, 2), Arrays.asList(count.getValue(), count.getMinimum(), count.getMaximum(), count.getStepSize()));
        SpinnerNumberModel factor = (SpinnerNumberModel) ((JSpinner) editors.get(1)).getModel();
        assertEquals(Arrays.asList(1.0, 0.5, 2.5, 0.5), Arrays.asList(factor.getValue(), factor.getMinimum(), factor.getMaximum(), factor.getStepSize()));
        assertTrue(((JCheckBox) editors.get(2)).isSelected());
        assertEquals("x", ((JTextField) editors.get(3)).getText());
        // The color editor is a button whose background shows the current color.
        assertEquals(Color.RED, ((JButton) editors.get(4)).getBackground());
        // C has no instance, so no panel is returned.
        assertNull(loader.getCustomGuiFor("C"));
    }

    @Test
    void spinnerEditSetsTheFieldAndTellsTheStrategy() {
        ParameterStrategy strategy = on("A");
        ((JSpinner) editors("A").get(0)).setValue(5);

        // The edit reaches only A: its count becomes 5, with one change callback and no stop,
        // while B keeps 3.
        assertEquals(5, strategy.count);
        assertEquals(Collections.singletonList("changed Count"), strategy.events);
        assertFalse(strategy.stopped);
        assertEquals(3, on("B").count);
    }

    @Test
    void reloadOnChangeRestartsTheInstanceWithTheNewValue() {
        ParameterStrategy old = on("A");
        ((JSpinner) editors("A").get(1)).setValue(2.0);

        // Factor reloads on change, so the old instance is stopped and a new one is built with
        // 2.0. The new one gets no onParameterChanged call.
        assertTrue(old.stopped);
        ParameterStrategy restarted = on("A");
        assertTrue(restarted != old);
        assertEquals(2.0, restarted.factor);
        assertTrue(restarted.events.isEmpty());
    }

    @Test
    void storedValuesComeBackOnTheirInstrumentOnly() {
        List<Component> editors = editors("A");
        ((JSpinner) editors.get(0)).setValue(7);
        ((JSpinner) editors.get(1)).setValue(1.5);
        ((JCheckBox) editors.get(2)).setSelected(false);
        JTextField label = (JTextField) editors.get(3);
        label.setText("y");
        // A text field commits its value on an action event, so the test posts one after setText.
        label.postActionEvent();
        // Changed before the restarts, so that only instances without stored values pick up the
        // new default color.
        ParameterStrategy.initialColor = Color.GREEN;
        // Disabling and enabling each alias builds new instances and reapplies any stored
        // settings.
        for (String alias : new String[] { "A", "B" }) {
            host.strategyEnabled(alias, false);
            host.strategyEnabled(alias, true);
        }

        ParameterStrategy a = on("A");
        // A gets all four edits back and keeps RED even though its color was never edited. B,
        // edited nowhere, gets the defaults and the new GREEN.
        assertEquals(Arrays.asList(7, 1.5, false, "y", Color.RED), Arrays.asList(a.count, a.factor, a.enabled, a.label, a.color));
        ParameterStrategy b = on("B");
        assertEquals(Arrays.asList(3, 1.0, true, "x", Color.GREEN), Arrays.asList(b.count, b.factor, b.enabled, b.label, b.color));
    }

    @Test
    void numberConverterKeepsClampsAndRounds() {
        Integer value = 1000;
        // A value already of the target type comes back as the same object.
        assertSame(value, NumberConverter.convert(value, Integer.class));
        // Out-of-range values clamp to the target's limits: 300 becomes 127 for Byte, and
        // Long.MAX_VALUE becomes Integer.MAX_VALUE. Fractions round, so 2.9 becomes 3, and NaN
        // gives 0.
        assertEquals((byte) 127, (Byte) NumberConverter.convert(300, Byte.class));
        assertEquals(Integer.MAX_VALUE, (Integer) NumberConverter.convert(Long.MAX_VALUE, Integer.class));
        assertEquals(3, (Integer) NumberConverter.convert(2.9, Integer.class));
        assertEquals(0, (Integer) NumberConverter.convert(Double.NaN, Integer.class));
        assertEquals(2.5f, (Float) NumberConverter.convert(2.5, Float.class));
    }

    @Test
    void parameterFieldDeserializerRestoresTypes() {
        ParameterFieldDeserializer deserializer = new ParameterFieldDeserializer();
        // The type and context arguments are passed as null. The className entry alone turns the
        // JSON numbers 5.0 and 2.0 into Integers, and keys that are absent read as null.
        UserSettings.ParameterField number = deserializer.deserialize(JsonParser.parseString(
                "{\"className\":\"java.lang.Integer\",\"defaultValue\":5.0,\"step\":2.0,\"isReloadIfChanged\":true}"),
                null, null);
        assertEquals(5, number.getDefaultValue());
        assertEquals(2, number.getStep());
        assertNull(number.getMinimum());
        assertNull(number.getParameterName());
        assertTrue(number.isReloadIfChanged());

        UserSettings settings = new UserSettings();
        UserSettings.ParameterField color = new UserSettings.ParameterField();
        color.setClassName(Color.class.getName());
        color.setDefaultValue(new Color(10, 20, 30, 40));
        settings.getParameters().put("color", color);
        // Wrapping and then unwrapping with the deserializer class round-trips a Color default
        // with its alpha of 40 intact.
        UserSettingsWrapper wrapper = new UserSettingsWrapper();
        wrapper.wrap(settings);
        UserSettings restored = wrapper.unwrap(UserSettings.class, UserSettings.ParameterField.class,
                ParameterFieldDeserializer.class);
        assertEquals(new Color(10, 20, 30, 40), restored.getParameters().get("color").getDefaultValue());
    }

    @Test
    void panelPlacesItemsByGridWidthAndRefusesMismatchedArrays() {
        SimpleStrategyPanel panel = new SimpleStrategyPanel("test");
        // Two components with only one width are refused, and nothing is added to the panel.
        assertThrows(IllegalArgumentException.class,
                () -> panel.addItems(new Component[] { new JLabel("a"), new JLabel("b") }, new int[] { 1 }));
        assertEquals(0, panel.getComponentCount());
        JLabel next = new JLabel("b");
        panel.addItems(new Component[] { new JLabel("a"), next }, new int[] { 2, 1 });
        // The first item spans two grid columns, so the next one starts at gridx 2.
        assertEquals(2, ((GridBagLayout) panel.getLayout()).getConstraints(next).gridx);
    }
}
