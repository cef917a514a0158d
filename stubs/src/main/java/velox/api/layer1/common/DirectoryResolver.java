// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.common;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The host's data directories: below the folder named by the system property "standin.home",
 * by default "standin-host" in java.io.tmpdir. The directory returned exists.
 */
public class DirectoryResolver {

    public static Path getBookmapDirectoryByName(String name) {
        String base = System.getProperty("standin.home",
                new File(System.getProperty("java.io.tmpdir"), "standin-host").getPath());
        Path directory = Paths.get(base, name);
        directory.toFile().mkdirs();
        return directory;
    }
}
