/*
 * Part of the SageTV stand-in (SageTV is the host program; it is not served by any registry): the
 * media library of media files, their airings and shows, kept in memory for the life of the host.
 */
package sagex.api;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Library {
    static final List<MediaFile> MEDIA_FILES = new ArrayList<MediaFile>();
    private static int nextId = 1;

    static synchronized int nextId() {
        return nextId++;
    }

    static class Show {
        String title, episode, description, category, year;
        String[] people, misc;
        long duration;
    }

    static class Airing {
        final int id = nextId();
        Show show;
        long watchedDuration;
        boolean watched;
    }

    static class MediaFile {
        final int id = nextId();
        final File file;
        final Airing airing = new Airing();
        final Map<String, String> metadata = new HashMap<String, String>();
        /** 'V' for an imported video, 'T' once it is a TV recording. */
        char type = 'V';

        MediaFile(File file) {
            this.file = file;
        }

        @Override
        public String toString() {
            Show show = airing.show;
            return file.getPath() + (show == null ? "" : " | " + show.title + " - " + show.episode);
        }
    }

    /** The airing of a media file, or the airing itself. */
    static Airing airing(Object o) {
        if (o instanceof MediaFile)
            return ((MediaFile) o).airing;
        return (o instanceof Airing) ? (Airing) o : null;
    }

    static Show show(Object o) {
        if (o instanceof Show)
            return (Show) o;
        Airing airing = airing(o);
        return airing == null ? null : airing.show;
    }
}
