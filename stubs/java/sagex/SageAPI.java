/*
 * Stand-in for SageTV's sagex.SageAPI (SageTV is the host program; it is not served by any
 * registry). Only SearchSelectedFields, the one call the plug-in makes, over the stand-in library.
 */
package sagex;

import sagex.api.MediaFileAPI;

public class SageAPI {
    /**
     * SearchSelectedFields(text, caseSensitive, titles, episode, description, people, category,
     * rated, extendedRatings, year, misc, mediaMask) returns a Vector of the matching media files.
     */
    public static Object call(String method, Object[] args) {
        if (!"SearchSelectedFields".equals(method))
            throw new UnsupportedOperationException("The SageTV stand-in does not serve " + method);
        boolean[] fields = new boolean[9];
        for (int i = 0; i < fields.length; i++)
            fields[i] = (Boolean) args[i + 2];
        return MediaFileAPI.search((String) args[0], (Boolean) args[1], fields, (String) args[11]);
    }
}
