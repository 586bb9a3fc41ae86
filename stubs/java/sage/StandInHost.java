/*
 * Stand-in for the SageTV server (SageTV is the host program; it is not served by any registry).
 * It plays SageTV's part for a server plug-in: it constructs the plug-in class named on its command
 * line with a plug-in registry, starts it, and takes a user's commands on standard input:
 *   settings                  list the settings with label, type, value, help text and options
 *   set SETTING VALUE         setConfigValue
 *   setvalues SETTING A|B     setConfigValues, the values separated by '|'
 *   media                     list the imported media files
 *   delete ID                 delete a media file; MediaFileRemoved is posted to the subscribers
 *   quit                      stop and destroy the plug-in
 */
package sage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sagex.api.MediaFileAPI;

public class StandInHost {

    /** The registry SageTV hands to a plug-in. */
    public static class Registry implements SageTVPluginRegistry {
        private final Map<String, List<SageTVEventListener>> subscribers = new HashMap<String, List<SageTVEventListener>>();

        public synchronized void eventSubscribe(SageTVEventListener listener, String eventName) {
            if (!subscribers.containsKey(eventName))
                subscribers.put(eventName, new ArrayList<SageTVEventListener>());
            subscribers.get(eventName).add(listener);
        }

        public synchronized void eventUnsubscribe(SageTVEventListener listener, String eventName) {
            if (subscribers.containsKey(eventName))
                subscribers.get(eventName).remove(listener);
        }

        public void postEvent(String eventName, Map eventVars) {
            List<SageTVEventListener> listeners;
            synchronized (this) {
                listeners = subscribers.containsKey(eventName)
                        ? new ArrayList<SageTVEventListener>(subscribers.get(eventName))
                        : Collections.<SageTVEventListener>emptyList();
            }
            for (SageTVEventListener listener : listeners)
                listener.sageEvent(eventName, eventVars);
        }
    }

    public static void main(String[] args) throws Exception {
        Registry registry = new Registry();
        SageTVPlugin plugin = (SageTVPlugin) Class.forName(args[0])
                .getConstructor(SageTVPluginRegistry.class).newInstance(registry);
        plugin.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].equals("settings")) {
                for (String setting : plugin.getConfigSettings()) {
                    String[] values = plugin.getConfigValues(setting);
                    String[] options = plugin.getConfigOptions(setting);
                    System.out.println(setting + " [" + plugin.getConfigLabel(setting) + "] type "
                            + plugin.getConfigType(setting) + " = "
                            + (values != null ? Arrays.toString(values) : plugin.getConfigValue(setting))
                            + (options != null ? " options " + Arrays.toString(options) : "")
                            + "\n    " + plugin.getConfigHelpText(setting));
                }
            } else if (words[0].equals("set") && words.length == 3) {
                plugin.setConfigValue(words[1], words[2]);
            } else if (words[0].equals("setvalues") && words.length == 3) {
                plugin.setConfigValues(words[1], words[2].split("\\|"));
            } else if (words[0].equals("media")) {
                for (Object mediaFile : MediaFileAPI.GetMediaFiles("TV"))
                    System.out.println(MediaFileAPI.GetMediaFileID(mediaFile) + "  " + mediaFile);
            } else if (words[0].equals("delete") && words.length == 2) {
                for (Object mediaFile : MediaFileAPI.GetMediaFiles("TV")) {
                    if (String.valueOf(MediaFileAPI.GetMediaFileID(mediaFile)).equals(words[1])
                            && MediaFileAPI.DeleteFile(mediaFile)) {
                        Map<String, Object> vars = new HashMap<String, Object>();
                        vars.put("MediaFile", mediaFile);
                        registry.postEvent("MediaFileRemoved", vars);
                    }
                }
            } else if (!words[0].isEmpty()) {
                System.out.println("Commands: settings, set SETTING VALUE, setvalues SETTING A|B, media, delete ID, quit");
            }
        }
        plugin.stop();
        plugin.destroy();
        System.exit(0);
    }
}
