/*
 * Stand-in for SageTV's sagex.api.Utility (SageTV is the host program; it is not served by any
 * registry).
 */
package sagex.api;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utility {
    public static long Time() {
        return System.currentTimeMillis();
    }

    public static String PrintDateShort(long time) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(time));
    }

    public static String DateFormat(String format, long time) {
        return new SimpleDateFormat(format).format(new Date(time));
    }
}
