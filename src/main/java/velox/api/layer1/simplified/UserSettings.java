/*
 * Holds a strategy's stored settings: session ids, an instrument alias, startup and enabled flags,
 * and a string-keyed map of ParameterField entries. Each ParameterField describes one
 * user-editable parameter. It records its value class, two names, a default, bounds, a step and a
 * reload flag. isEmpty looks only at the parameter map.
 */
package velox.api.layer1.simplified;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.settings.StrategySettingsVersion;

/**
 * A wrapper for serializable key-values that override settings.
 *
 */
@StrategySettingsVersion(currentVersion = 1, compatibleVersions = {})
public class UserSettings {

    // ParameterFieldDeserializer finds JSON members by these exact declared field names, so
    // renaming a field changes which member it reads.
    public static class ParameterField {

        /**
         * Passed to Class.forName by ParameterFieldDeserializer, so it has to be a binary class
         * name such as java.lang.Integer for numeric and Color values to be converted.
         */
        private String className;

        private String parameterName;

        private String fieldName;

        /**
         * Typed as Object so any kind of value fits. Numbers may be converted to the className
         * type, and colors are re-read as that class.
         */
        private Object defaultValue;

        private Number minimum;

        private Number maximum;

        private Number step;

        /**
         * Primitive, so it defaults to false and cannot hold null.
         */
        private boolean isReloadIfChanged;

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public String getParameterName() {
            return parameterName;
        }

        public void setParameterName(String parameterName) {
            this.parameterName = parameterName;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Object getMinimum() {
            return minimum;
        }

        public void setMinimum(Number minimum) {
            this.minimum = minimum;
        }

        public Object getMaximum() {
            return maximum;
        }

        public void setMaximum(Number maximum) {
            this.maximum = maximum;
        }

        public Object getStep() {
            return step;
        }

        public void setStep(Number step) {
            this.step = step;
        }

        public boolean isReloadIfChanged() {
            return isReloadIfChanged;
        }

        public void setReloadIfChanged(boolean reloadIfChanged) {
            isReloadIfChanged = reloadIfChanged;
        }
    }

    private long loadSessionId;

    private long runSessionId;

    private String instrumentAlias;

    private boolean isLoadedAtStartup;

    private boolean isEnabled;

    public long getLoadSessionId() {
        return loadSessionId;
    }

    public void setLoadSessionId(long loadSessionId) {
        this.loadSessionId = loadSessionId;
    }

    public long getRunSessionId() {
        return runSessionId;
    }

    public void setRunSessionId(long runSessionId) {
        this.runSessionId = runSessionId;
    }

    public String getInstrumentAlias() {
        return instrumentAlias;
    }

    public void setInstrumentAlias(String instrumentAlias) {
        this.instrumentAlias = instrumentAlias;
    }

    public boolean isLoadedAtStartup() {
        return isLoadedAtStartup;
    }

    public void setLoadedAtStartup(boolean isLoadedAtStartup) {
        this.isLoadedAtStartup = isLoadedAtStartup;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    // Starts as an empty HashMap, so isEmpty and getParameters work before setSettings is called.
    private Map<String, ParameterField> parameters = new HashMap<>();

    // Stores the given map reference itself, so later changes to that map appear here. Passing
    // null makes isEmpty throw.
    public void setSettings(Map<String, ParameterField> parameters) {
        this.parameters = parameters;
    }

    // Only the parameter map counts. Session ids, the alias and the flags do not affect the
    // result.
    public boolean isEmpty() {
        if (parameters.isEmpty()) {
            return true;
        }
        return false;
    }

    // Returns the stored map itself, so a caller's changes alter these settings.
    public Map<String, ParameterField> getParameters() {
        return parameters;
    }
}
