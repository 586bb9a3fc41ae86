/*
 * Stand-in for SageTV's sagex.api.AiringAPI (SageTV is the host program; it is not served by any
 * registry). Each takes an airing or a media file.
 */
package sagex.api;

import sagex.api.Library.Airing;
import sagex.api.Library.MediaFile;

public class AiringAPI {

    public static long GetAiringDuration(Object o) {
        Airing airing = Library.airing(o);
        return (airing == null || airing.show == null) ? 0 : airing.show.duration;
    }

    public static long GetWatchedDuration(Object o) {
        Airing airing = Library.airing(o);
        return airing == null ? 0 : airing.watchedDuration;
    }

    /**
     * Only the airings of media files in the library are found in this stub, unlike SageTV.
     */
    public static Object GetAiringForID(int id) {
        synchronized (Library.class) {
            for (MediaFile mediaFile : Library.MEDIA_FILES)
                if (mediaFile.airing.id == id)
                    return mediaFile.airing;
        }
        return null;
    }

    public static int GetAiringID(Object airing) {
        return ((Airing) airing).id;
    }

    public static boolean IsAiringObject(Object o) {
        return o instanceof Airing;
    }

    public static boolean IsWatched(Object o) {
        Airing airing = Library.airing(o);
        return airing != null && airing.watched;
    }
}
