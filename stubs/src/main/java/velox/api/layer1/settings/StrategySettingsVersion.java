// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.settings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Version of a settings class that the host stores. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StrategySettingsVersion {

    int currentVersion();

    int[] compatibleVersions();
}
