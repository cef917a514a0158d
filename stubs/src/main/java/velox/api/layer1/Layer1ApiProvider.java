// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1;

import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.settings.SettingsAccess;

/** The host as an add-on sees it. */
public interface Layer1ApiProvider {

    void sendUserMessageAsync(Object message);

    long getCurrentTime();

    DataStructureInterface getDataStructureInterface();

    SettingsAccess getSettingsAccess();
}
