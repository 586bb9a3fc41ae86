/*
 * Stand-in for SageTV's sagex.api.Global (SageTV is the host program; it is not served by any
 * registry). The property stand_in/is_client=true in Sage.properties makes it answer as a client;
 * the operating system is the real one.
 */
package sagex.api;

public class Global {
    public static boolean IsClient() {
        return Boolean.parseBoolean(Configuration.GetProperty("stand_in/is_client", "false"));
    }

    public static boolean IsWindowsOS() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    public static boolean IsLinuxOS() {
        return System.getProperty("os.name").toLowerCase().startsWith("linux");
    }
}
