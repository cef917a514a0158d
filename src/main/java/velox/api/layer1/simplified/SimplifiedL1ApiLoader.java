/*
 * Creates one strategy instance per instrument alias and routes the host's events to it. An
 * instance starts when its instrument is added (unless the class carries NoAutosubscription) or
 * when the strategy is enabled, and it stops when the strategy is disabled. Starting creates the
 * instance by reflection, restores its parameters, announces its generator to the host outside
 * REALTIME mode, and then calls initialize. Market data reaches instances only through their
 * generators: the loader's own data callbacks feed them only in REALTIME mode, while orders,
 * status and user messages are routed directly. Parameter fields are restored from the host's
 * settings, edited through Swing panels and written back on each edit. Every state-changing entry
 * point synchronizes on the loader, the same monitor that loaderInject uses.
 */
package velox.api.layer1.simplified;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiStrategyListener;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.messages.CurrentTimeUserMessage;
import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.IndicatorLineStyle;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageAddStrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator.GraphType;
import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;
import velox.api.layer1.settings.SettingsAccess;
import velox.gui.StrategyPanel;

/**
 * The add-on that the host creates for a strategy class: it runs an instance of the strategy on
 * each instrument and hands the host's events on to it. Events are dispatched under one lock.
 */
public class SimplifiedL1ApiLoader<T extends SimpleStrategy> implements Layer1ApiDataListener, Layer1ApiStrategyListener {

    /**
     * REALTIME: the strategy gets live data only. MIXED: it also gets the history through its
     * generator. GENERATORS: as MIXED, and its indicators are stored by the host as generated
     * events.
     */
    public enum Mode {
        REALTIME, MIXED, GENERATORS
    }

    static final Color DEFAULT_INDICATOR_COLOR = Color.ORANGE;

    final Class<T> simpleStrategyClass;
    final Mode mode;
    private final Layer1ApiProvider provider;
    /**
     * Taken from the host whenever a generator is added.
     */
    volatile DataStructureInterface dataStructureInterface;

    /**
     * Insertion order means a MultiInstrumentListener is told of instruments in the order they
     * were added, and events visit instances in the order they started.
     */
    private final Map<String, InstrumentInfo> instruments = new LinkedHashMap<>();
    private final Map<String, InstanceWrapper> instances = new LinkedHashMap<>();
    /**
     * Maps order id to instrument alias, learned from order updates, since an execution carries
     * only the order id.
     */
    private final Map<String, String> orderAliases = new HashMap<>();
    /**
     * Keyed by alias#name, the same key that getUserMessageModify looks up.
     */
    private final Map<String, Color> indicatorColors = new HashMap<>();
    /**
     * The parameters of each running instance, by alias.
     */
    private final Map<String, UserSettings> userSettings = new HashMap<>();
    /**
     * Time of the host's last CurrentTimeUserMessage, given to REALTIME instances with their events.
     */
    private long realtimeTime;

    public SimplifiedL1ApiLoader(Class<T> simpleStrategyClass, Mode mode, Layer1ApiProvider provider) {
        this.simpleStrategyClass = simpleStrategyClass;
        this.mode = mode;
        this.provider = provider;
    }

    /**
     * Builds the add or remove message of an indicator. The indicator may be under construction,
     * so only its base class state is read.
     */
    Layer1ApiUserMessageModifyIndicator getUserMessageModify(String name, GraphType graphType, LineStyle lineStyle,
            int renderPriority, int width, Color color, boolean isWidgetEnabledByDefault,
            boolean isLineEnabledByDefault, String alias, boolean isAdd, IndicatorImplementation indicator) {
        Layer1ApiUserMessageModifyIndicator message = new Layer1ApiUserMessageModifyIndicator();
        // For example, ExampleStrategy on EXAMPLE with the indicator "Last trade" gets
        // "example.ExampleStrategy#EXAMPLE#Last trade", which is distinct per strategy class,
        // instrument and indicator.
        message.fullName = simpleStrategyClass.getName() + "#" + alias + "#" + name;
        message.userName = name;
        message.alias = alias;
        message.isAdd = isAdd;
        message.graphType = graphType;
        // A colour recorded through setDefaultColor wins over the one passed in.
        message.color = indicatorColors.getOrDefault(alias + "#" + name, color);
        // The style's dash bit pattern and the width travel together.
        message.lineStyle = new IndicatorLineStyle(lineStyle.lineStyleMask, width);
        message.renderPriority = renderPriority;
        message.isShowWidget = isWidgetEnabledByDefault;
        message.isShowLine = isLineEnabledByDefault;
        message.indicator = indicator;
        message.widgetRangeConsumerSetter = indicator::setWidgetRangeConsumer;
        AxisGroup axisGroup = indicator.getAxisGroup();
        // A group's rules take precedence when the indicator belongs to a group that has them;
        // otherwise the indicator's own rules apply, and these may be null.
        AxisRules axisRules = axisGroup != null && axisGroup.getAxisRules() != null
                ? axisGroup.getAxisRules() : indicator.getAxisRules();
        message.axisRangeAdjuster = axisRules == null ? null : axisRules::apply;
        return message;
    }

    /**
     * Records the colour of an indicator for the messages built after it.
     */
    void setDefaultColor(String alias, String name, Color color) {
        indicatorColors.put(alias + "#" + name, color);
    }

    void sendUserMessageAsync(Object message) {
        provider.sendUserMessageAsync(message);
    }

    /**
     * Runs the action under the lock that event dispatch holds.
     */
    synchronized void loaderInject(Runnable action) {
        // Because the method is synchronized on the loader, actions from generator threads or the
        // GUI wait for any running event dispatch, start or stop, so none of them interleave.
        action.run();
    }

    long getCurrentTime() {
        return provider.getCurrentTime();
    }

    @Override
    public synchronized void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        // Stored first, because start reads this entry for initialize. The broadcast goes out
        // before start, so a newly started MultiInstrumentListener is not told twice; start itself
        // gives it every instrument, this one included.
        instruments.put(alias, instrumentInfo);
        broadcast(MultiInstrumentListener.class, l -> l.onInstrumentAdded(instrumentInfo));
        // With NoAutosubscription, the instance waits for onStrategyEnabled.
        if (!simpleStrategyClass.isAnnotationPresent(NoAutosubscription.class)) {
            start(alias);
        }
    }

    @Override
    public synchronized void onStrategyEnabled(String alias, boolean isEnabled) {
        if (isEnabled) {
            start(alias);
        } else {
            stop(alias);
        }
    }

    private void start(String alias) {
        // A second start for the same alias, such as enabling an instrument that was already
        // started automatically, does nothing.
        if (instances.containsKey(alias)) {
            return;
        }
        T instance;
        try {
            // Needs a no-argument constructor; if it is absent, inaccessible or throws an
            // exception, the failure becomes an IllegalStateException.
            instance = simpleStrategyClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to create " + simpleStrategyClass.getName(), e);
        }
        InstanceWrapper wrapper = new InstanceWrapper(this, alias, instance);
        // Parameters are set before initialize, so initialize already sees the stored values.
        restoreParameters(wrapper);
        instances.put(alias, wrapper);
        if (mode != Mode.REALTIME) {
            boolean isGenerators = mode == Mode.GENERATORS;
            // Only GENERATORS mode gives the host the event class and CustomAggregationEvent::fold
            // to store and fold the indicator events; MIXED mode registers the generator for data
            // alone.
            wrapper.generatorMessage = new Layer1ApiUserMessageAddStrategyUpdateGenerator(alias, true,
                    wrapper.generator, isGenerators ? CustomEvent.class : null,
                    isGenerators ? CustomAggregationEvent::fold : null);
            sendUserMessageAsync(wrapper.generatorMessage);
            // Fetched again for each added generator and read by other threads, hence the volatile
            // field.
            dataStructureInterface = provider.getDataStructureInterface();
        }
        // The info is null when the strategy is enabled on an alias whose instrument was never
        // added.
        instance.initialize(alias, instruments.get(alias), wrapper);
        if (instance instanceof MultiInstrumentListener) {
            instruments.values().forEach(((MultiInstrumentListener) instance)::onInstrumentAdded);
        }
    }

    private void stop(String alias) {
        // Removed first, so a repeated stop returns early and later dispatch no longer reaches the
        // instance.
        InstanceWrapper wrapper = instances.remove(alias);
        if (wrapper == null) {
            return;
        }
        wrapper.instance.stop();
        for (IndicatorImplementation indicator : wrapper.indicators) {
            // Each indicator the instance registered is removed and disposed after the instance's
            // own stop has run.
            indicator.remove();
            indicator.dispose();
        }
        // generatorMessage is set only outside REALTIME mode, so only a generator that was
        // announced is withdrawn.
        if (wrapper.generatorMessage != null) {
            sendUserMessageAsync(new Layer1ApiUserMessageAddStrategyUpdateGenerator(alias, false, wrapper.generator,
                    null, null));
        }
    }

    private List<Field> getParameterFields() {
        // FieldUtils includes inherited fields, and setAccessible lets reflection read and write
        // private ones.
        List<Field> fields = FieldUtils.getFieldsListWithAnnotation(simpleStrategyClass, Parameter.class);
        fields.forEach(field -> field.setAccessible(true));
        return fields;
    }

    /**
     * Sets the instance's parameters to the values stored for its alias, then keeps their
     * descriptions.
     */
    private void restoreParameters(InstanceWrapper wrapper) {
        SettingsAccess settingsAccess = provider.getSettingsAccess();
        UserSettingsWrapper stored = settingsAccess.getSettings(wrapper.alias, simpleStrategyClass.getName(),
                UserSettingsWrapper.class);
        // Without stored settings the map is empty, and every field keeps the value its
        // initializer gave.
        Map<String, UserSettings.ParameterField> storedParameters = stored == null ? Collections.emptyMap()
                : stored.unwrap(UserSettings.class, UserSettings.ParameterField.class, ParameterFieldDeserializer.class)
                        .getParameters();
        UserSettings settings = new UserSettings();
        try {
            for (Field field : getParameterFields()) {
                UserSettings.ParameterField storedParameter = storedParameters.get(field.getName());
                if (storedParameter != null) {
                    // A field with no stored entry keeps its initializer value.
                    field.set(wrapper.instance, storedParameter.getDefaultValue());
                }
                Parameter parameter = field.getAnnotation(Parameter.class);
                UserSettings.ParameterField parameterField = new UserSettings.ParameterField();
                // Primitive types are recorded by their wrapper name, so an int field is described
                // as java.lang.Integer.
                parameterField.setClassName(ClassUtils.primitiveToWrapper(field.getType()).getName());
                parameterField.setParameterName(parameter.name());
                parameterField.setFieldName(field.getName());
                // Read after the restore above, so the described default is the value now in
                // force, whether stored or initial.
                parameterField.setDefaultValue(field.get(wrapper.instance));
                // Gson refuses NaN, so an unset bound is stored as null
                parameterField.setMinimum(Double.isNaN(parameter.minimum()) ? null : parameter.minimum());
                parameterField.setMaximum(Double.isNaN(parameter.maximum()) ? null : parameter.maximum());
                parameterField.setStep(parameter.step());
                parameterField.setReloadIfChanged(parameter.reloadOnChange());
                settings.getParameters().put(field.getName(), parameterField);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Replaces the entry of any previous instance on this alias, as happens after a reload.
        userSettings.put(wrapper.alias, settings);
    }

    /**
     * One panel with an editor for each parameter of the instance running on the alias.
     */
    @Override
    public synchronized StrategyPanel[] getCustomGuiFor(String alias) {
        // There is no panel for an alias with no running instance.
        if (!instances.containsKey(alias)) {
            return null;
        }
        SimpleStrategyPanel panel = new SimpleStrategyPanel("Parameters");
        for (Field field : getParameterFields()) {
            // An entry exists for each running alias, since start always runs restoreParameters.
            UserSettings.ParameterField parameterField = userSettings.get(alias).getParameters().get(field.getName());
            panel.addItem(parameterField.getParameterName(), getEditor(parameterField,
                    value -> setParameter(alias, field, value)));
        }
        return new StrategyPanel[] { panel };
    }

    private Component getEditor(UserSettings.ParameterField parameterField, Consumer<Object> onEdit) {
        Object value = parameterField.getDefaultValue();
        // The editor follows the runtime type of the current value: a spinner for numbers, a
        // checkbox for booleans, a colour button for colours, and a text field for anything else.
        if (value instanceof Number) {
            Class<?> type = value.getClass();
            // The bounds and step are converted to the value's own class, since the spinner model
            // compares them with its value; a null bound leaves that side open.
            JSpinner spinner = new JSpinner(new SpinnerNumberModel((Number) value,
                    getBound(parameterField.getMinimum(), type), getBound(parameterField.getMaximum(), type),
                    NumberConverter.convert((Number) parameterField.getStep(), type)));
            // Each spinner change, every arrow click included, stores the parameter and may reload
            // the instance.
            spinner.addChangeListener(e -> onEdit.accept(spinner.getValue()));
            return spinner;
        }
        if (value instanceof Boolean) {
            JCheckBox checkBox = new JCheckBox("", (Boolean) value);
            checkBox.addItemListener(e -> onEdit.accept(checkBox.isSelected()));
            return checkBox;
        }
        if (value instanceof Color) {
            JButton button = new JButton(" ");
            button.setBackground((Color) value);
            button.addActionListener(e -> {
                Color color = JColorChooser.showDialog(button, parameterField.getParameterName(), button.getBackground());
                // The chooser returns null when cancelled, which leaves the parameter as it was.
                if (color != null) {
                    button.setBackground(color);
                    onEdit.accept(color);
                }
            });
            return button;
        }
        JTextField textField = new JTextField(String.valueOf(value));
        // A text field reports only when Enter is pressed, and it passes the raw String on.
        textField.addActionListener(e -> onEdit.accept(textField.getText()));
        return textField;
    }

    private static Comparable<?> getBound(Object bound, Class<?> type) {
        // Null means no bound; otherwise the bound is converted to the value's class.
        return bound == null ? null : (Comparable<?>) NumberConverter.convert((Number) bound, type);
    }

    /**
     * Sets the parameter of the instance running on the alias and stores the parameters, then
     * reloads the instance or tells it of the change.
     */
    private synchronized void setParameter(String alias, Field field, Object value) {
        // The synchronized method waits for any running event dispatch. The instance may have
        // stopped since the panel was built, in which case nothing changes.
        InstanceWrapper wrapper = instances.get(alias);
        if (wrapper == null) {
            return;
        }
        try {
            field.set(wrapper.instance, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        UserSettings settings = userSettings.get(alias);
        // The new value becomes the stored default, so the next start on this alias restores it.
        settings.getParameters().get(field.getName()).setDefaultValue(value);
        UserSettingsWrapper settingsWrapper = new UserSettingsWrapper();
        settingsWrapper.wrap(settings);
        // The whole parameter set of the alias is written, not just the changed field.
        provider.getSettingsAccess().setSettings(alias, simpleStrategyClass.getName(), settingsWrapper,
                UserSettingsWrapper.class);

        Parameter parameter = field.getAnnotation(Parameter.class);
        if (parameter.reloadOnChange()) {
            // Stopping and then starting builds a fresh instance, and restoreParameters gives it
            // the settings just written, the new value included.
            stop(alias);
            start(alias);
        } else if (wrapper.instance instanceof ParameterChangeListener) {
            ((ParameterChangeListener) wrapper.instance).onParameterChanged(parameter.name());
        }
    }

    private <L> void dispatch(String alias, Class<L> listenerClass, Consumer<L> action) {
        for (InstanceWrapper wrapper : instances.values()) {
            wrapper.dispatch(alias, listenerClass, action);
        }
    }

    private <L> void broadcast(Class<L> listenerClass, Consumer<L> action) {
        for (InstanceWrapper wrapper : instances.values()) {
            if (listenerClass.isInstance(wrapper.instance)) {
                action.accept(listenerClass.cast(wrapper.instance));
            }
        }
    }

    /**
     * In REALTIME mode the loader feeds the generators itself, as the host does in the other
     * modes: the time, then the event, to each generator that takes the alias.
     */
    private synchronized void forRealtimeGenerators(String alias, Consumer<StrategyUpdateGenerator> action) {
        // Outside REALTIME mode nothing happens here; the generators get their data from the host.
        if (mode == Mode.REALTIME) {
            for (InstanceWrapper wrapper : instances.values()) {
                Set<String> aliases = wrapper.generator.getGeneratorAliases();
                if (aliases == null || aliases.contains(alias)) {
                    // The time of the latest CurrentTimeUserMessage goes first, so a TimeListener
                    // sees onTimestamp before the event. For example, after a message with time
                    // 1450, a trade on EXAMPLE reaches the generator as setTime(1450) and then
                    // onTrade.
                    wrapper.generator.setTime(realtimeTime);
                    action.accept(wrapper.generator);
                }
            }
        }
    }

    @Override
    public synchronized void onUserMessage(Object data) {
        if (data instanceof CurrentTimeUserMessage) {
            // Time messages only update realtimeTime and are not passed on to MessageListener
            // instances.
            realtimeTime = ((CurrentTimeUserMessage) data).time;
        } else {
            broadcast(MessageListener.class, l -> l.onUserMessage(data));
        }
    }

    @Override
    public synchronized void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        // Recorded before dispatch; a later update for the same order id overwrites the alias.
        orderAliases.put(orderInfoUpdate.orderId, orderInfoUpdate.instrumentAlias);
        dispatch(orderInfoUpdate.instrumentAlias, OrdersListener.class, l -> l.onOrderUpdated(orderInfoUpdate));
    }

    @Override
    public synchronized void onOrderExecuted(ExecutionInfo executionInfo) {
        // The alias comes from the order's earlier updates.
        dispatch(orderAliases.get(executionInfo.orderId), OrdersListener.class, l -> l.onOrderExecuted(executionInfo));
    }

    @Override
    public synchronized void onStatus(StatusInfo statusInfo) {
        dispatch(statusInfo.instrumentAlias, PositionListener.class, l -> l.onPositionUpdate(statusInfo));
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        // Not synchronized itself; forRealtimeGenerators takes the lock.
        forRealtimeGenerators(alias, generator -> generator.onTrade(alias, price, size, tradeInfo));
    }

    @Override
    public void send(String alias, String orderId, boolean isBid, int price, int size) {
        forRealtimeGenerators(alias, generator -> generator.send(alias, orderId, isBid, price, size));
    }

    @Override
    public void replace(String alias, String orderId, int price, int size) {
        forRealtimeGenerators(alias, generator -> generator.replace(alias, orderId, price, size));
    }

    @Override
    public void cancel(String alias, String orderId) {
        forRealtimeGenerators(alias, generator -> generator.cancel(alias, orderId));
    }

    @Override
    public void onSnapshotEnd(String alias) {
        forRealtimeGenerators(alias, generator -> generator.onSnapshotEnd(alias));
    }
}
