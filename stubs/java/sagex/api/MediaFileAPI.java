/*
 * Stand-in for SageTV's sagex.api.MediaFileAPI (SageTV is the host program; it is not served by
 * any registry), over the in-memory library of the stand-in host. DeleteFile and GetMediaFileID
 * are used by the stand-in host itself.
 */
package sagex.api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import sagex.api.Library.MediaFile;
import sagex.api.Library.Show;

/**
 * In this stub AddMediaFile ignores its prefix argument, and search never matches on the rated and
 * extended-ratings fields, which it always leaves null, whereas SageTV's SearchSelectedFields
 * checks every field it is asked to search.
 */
public class MediaFileAPI {

    public static Object AddMediaFile(File file, String prefix) {
        if (file == null || !file.isFile())
            return null;
        MediaFile mediaFile = new MediaFile(file);
        synchronized (Library.class) {
            Library.MEDIA_FILES.add(mediaFile);
        }
        return mediaFile;
    }

    public static Object[] GetMediaFiles(String mask) {
        List<MediaFile> result = new ArrayList<MediaFile>();
        synchronized (Library.class) {
            for (MediaFile mediaFile : Library.MEDIA_FILES)
                if (mask.indexOf(mediaFile.type) >= 0)
                    result.add(mediaFile);
        }
        return result.toArray();
    }

    public static void SetMediaFileMetadata(Object mediaFile, String name, String value) {
        ((MediaFile) mediaFile).metadata.put(name, value);
    }

    public static String GetMediaFileMetadata(Object mediaFile, String name) {
        return ((MediaFile) mediaFile).metadata.get(name);
    }

    public static boolean SetMediaFileShow(Object mediaFile, Object show) {
        if (!(mediaFile instanceof MediaFile) || !(show instanceof Show))
            return false;
        ((MediaFile) mediaFile).airing.show = (Show) show;
        return true;
    }

    /** Makes the imported file a TV recording. */
    public static boolean MoveTVFileOutOfLibrary(Object mediaFile) {
        ((MediaFile) mediaFile).type = 'T';
        return true;
    }

    public static Object GetMediaFileAiring(Object mediaFile) {
        return ((MediaFile) mediaFile).airing;
    }

    public static int GetMediaFileID(Object mediaFile) {
        return ((MediaFile) mediaFile).id;
    }

    /** Removes the file from the library and the disk. */
    public static boolean DeleteFile(Object mediaFile) {
        synchronized (Library.class) {
            if (!Library.MEDIA_FILES.remove(mediaFile))
                return false;
        }
        return ((MediaFile) mediaFile).file.delete();
    }

    /**
     * SearchSelectedFields for sagex.SageAPI. fields: titles, episode, description, people,
     * category, rated, extended ratings, year, misc.
     */
    public static Vector<Object> search(String text, boolean caseSensitive, boolean[] fields, String mask) {
        Vector<Object> result = new Vector<Object>();
        String wanted = caseSensitive ? text : text.toLowerCase();
        for (Object o : GetMediaFiles(mask)) {
            Show show = Library.show(o);
            if (show == null)
                continue;
            String[] values = {show.title, show.episode, show.description,
                    show.people == null ? null : String.join(" ", show.people), show.category, null, null,
                    show.year, ShowAPI.GetShowMisc(show)};
            for (int i = 0; i < fields.length; i++) {
                String value = values[i] == null ? "" : (caseSensitive ? values[i] : values[i].toLowerCase());
                if (fields[i] && value.contains(wanted)) {
                    result.add(o);
                    break;
                }
            }
        }
        return result;
    }
}
