/*
 * Stand-in for SageTV's sagex.api.Configuration (SageTV is the host program; it is not served by
 * any registry). Server and client properties share Sage.properties in the working directory; the
 * library import paths and video directories are lists in it separated by ';'.
 */
package sagex.api;

import java.io.File;

public class Configuration {
    static final String IMPORT_PATHS = "video_library_import_paths";
    static final String VIDEO_DIRECTORIES = "video_directories";

    public static String GetServerProperty(String name, String defaultValue) {
        return PropertiesFile.SETTINGS.get(name, defaultValue);
    }

    /** A null value removes the property. */
    public static void SetServerProperty(String name, String value) {
        PropertiesFile.SETTINGS.set(name, value);
    }

    public static String GetProperty(String name, String defaultValue) {
        return PropertiesFile.SETTINGS.get(name, defaultValue);
    }

    public static File[] GetVideoLibraryImportPaths() {
        return directories(IMPORT_PATHS);
    }

    public static File[] GetVideoDirectories() {
        return directories(VIDEO_DIRECTORIES);
    }

    private static File[] directories(String name) {
        String value = GetServerProperty(name, "");
        if (value.trim().isEmpty())
            return new File[0];
        String[] paths = value.split(";");
        File[] files = new File[paths.length];
        for (int i = 0; i < paths.length; i++)
            files[i] = new File(paths[i].trim());
        return files;
    }
}
