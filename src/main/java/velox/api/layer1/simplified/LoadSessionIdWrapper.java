/*
 * Holds a single load session id, which is 0 unless given to the constructor, as a version-1
 * settings object with no compatible older versions.
 */
package velox.api.layer1.simplified;

import velox.api.layer1.settings.StrategySettingsVersion;

@StrategySettingsVersion(currentVersion = 1, compatibleVersions = {})
public class LoadSessionIdWrapper {
    long loadSessionId = 0;

    public LoadSessionIdWrapper() { }

    public LoadSessionIdWrapper(long loadSessionId) {
        this.loadSessionId = loadSessionId;
    }
}
