/*
 * Part of the SageTV stand-in (SageTV is the host program; it is not served by any registry): a
 * properties file in the working directory, read on first use and written on every change, as a
 * SageTV server keeps its settings and database across restarts.
 */
package sagex.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

class PropertiesFile {
    static final PropertiesFile SETTINGS = new PropertiesFile("Sage.properties");
    static final PropertiesFile USER_RECORDS = new PropertiesFile("Wiz.properties");

    private final File file;
    private Properties properties;

    private PropertiesFile(String name) {
        file = new File(name);
    }

    synchronized Properties load() {
        if (properties == null) {
            properties = new Properties();
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + file.getAbsolutePath(), e);
                }
            }
        }
        return properties;
    }

    synchronized String get(String name, String defaultValue) {
        return load().getProperty(name, defaultValue);
    }

    /** A null value removes the name. */
    synchronized void set(String name, String value) {
        if (value == null)
            load().remove(name);
        else
            load().setProperty(name, value);
        save();
    }

    synchronized void save() {
        try (OutputStream out = new FileOutputStream(file)) {
            load().store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file.getAbsolutePath(), e);
        }
    }
}
