// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.settings;

/** The host's store of an add-on's settings objects, one for each (alias, name, class). */
public interface SettingsAccess {

    /** null when nothing was stored. */
    <T> T getSettings(String alias, String settingsName, Class<T> settingsClass);

    void setSettings(String alias, String settingsName, Object settings, Class<?> settingsClass);
}
