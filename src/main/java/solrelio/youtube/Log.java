package solrelio.youtube;

import sagex.api.Configuration;

/**
 * The plug-in's log. A message is written to standard output when its level is at or above the
 * current level: 0 Maximum, 10 Verbose, 25 Trace, 50 Warn, 75 Error and 100 None. The level is kept
 * as a server property, so it lasts across restarts.
 */
public class Log {
    static final String PROPERTY_LOG_LEVEL = "youtube_log_level";

    private static Log instance = null;

    private int logLevel;

    private Log() {
        try {
            // An unreadable stored level falls back to 25 (Trace).
            logLevel = Integer.parseInt(Configuration.GetServerProperty(PROPERTY_LOG_LEVEL, "25"));
        } catch (NumberFormatException e) {
            logLevel = 25;
        }
    }

    public static void start() {
        instance = new Log();
    }

    /** Null until start has run. */
    public static Log getInstance() {
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    public void write(int level, String message) {
        // Level 100 silences everything, even messages written at 100. At level 50, a 25 message
        // is dropped while 50 and 75 are printed.
        if (logLevel != 100 && level >= logLevel) {
            System.out.println("YT: " + message);
        }
    }

    public int GetLogLevel() {
        return logLevel;
    }

    public void SetLogLevel(int level) {
        logLevel = level;
        // The stored level is read back only when start creates a new Log.
        Configuration.SetServerProperty(PROPERTY_LOG_LEVEL, Integer.toString(level));
    }
}
