// Stand-in for the host platform's API (the platform is not to be had): only what this project calls.
package velox.api.layer1.common;

/** The host's log: writes each line to standard error. */
public class Log {

    public static void debug(String message) {
        System.err.println("DEBUG " + message);
    }

    public static void info(String message) {
        System.err.println("INFO " + message);
    }

    public static void info(String message, Throwable t) {
        System.err.println("INFO " + message + ": " + t);
    }

    public static void warn(String message, Throwable t) {
        System.err.println("WARN " + message + ": " + t);
    }

    public static void error(String message, Throwable t) {
        System.err.println("ERROR " + message + ": " + t);
    }
}
