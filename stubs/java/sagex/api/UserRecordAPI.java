/*
 * Stand-in for SageTV's sagex.api.UserRecordAPI (SageTV is the host program; it is not served by
 * any registry). Records live in Wiz.properties in the working directory: the name "store/key"
 * marks a record, and "store/key/name" holds one of its values.
 */
package sagex.api;

import java.util.ArrayList;
import java.util.List;

public class UserRecordAPI {
    private static final PropertiesFile FILE = PropertiesFile.USER_RECORDS;

    static class UserRecord {
        final String id;

        UserRecord(String store, String key) {
            id = store + "/" + key;
        }

        boolean exists() {
            return FILE.get(id, null) != null;
        }
    }

    public static Object GetUserRecord(String store, String key) {
        UserRecord record = new UserRecord(store, key);
        return record.exists() ? record : null;
    }

    public static Object AddUserRecord(String store, String key) {
        UserRecord record = new UserRecord(store, key);
        if (!record.exists())
            FILE.set(record.id, "");
        return record;
    }

    public static boolean DeleteUserRecord(Object record) {
        UserRecord userRecord = (UserRecord) record;
        synchronized (FILE) {
            if (!userRecord.exists())
                return false;
            for (String name : GetUserRecordNames(record))
                FILE.load().remove(userRecord.id + "/" + name);
            FILE.load().remove(userRecord.id);
            FILE.save();
        }
        return true;
    }

    public static String[] GetUserRecordNames(Object record) {
        String prefix = ((UserRecord) record).id + "/";
        List<String> names = new ArrayList<String>();
        synchronized (FILE) {
            for (String property : FILE.load().stringPropertyNames())
                if (property.startsWith(prefix))
                    names.add(property.substring(prefix.length()));
        }
        return names.toArray(new String[names.size()]);
    }

    /** A null value removes the name from the record. */
    public static void SetUserRecordData(Object record, String name, String data) {
        UserRecord userRecord = (UserRecord) record;
        synchronized (FILE) {
            if (userRecord.exists())
                FILE.set(userRecord.id + "/" + name, data);
        }
    }

    public static String GetUserRecordData(Object record, String name) {
        return FILE.get(((UserRecord) record).id + "/" + name, null);
    }
}
