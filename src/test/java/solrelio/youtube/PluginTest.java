package solrelio.youtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import sage.SageTVEventListener;
import sage.SageTVPluginRegistry;
import sagex.api.Configuration;

/** Start, stop and destroy, the settings screen, the uninstall reset, the interval change. */
public class PluginTest extends HostFixture {

    /** A registry that records the subscriptions. */
    static class Registry implements SageTVPluginRegistry {
        /**
         * A list rather than a set, so subscribing twice shows up as a duplicate; remove drops one
         * entry by name, whichever listener is passed.
         */
        final List<String> subscribed = new ArrayList<String>();

        public void eventSubscribe(SageTVEventListener listener, String eventName) {
            subscribed.add(eventName);
        }

        public void eventUnsubscribe(SageTVEventListener listener, String eventName) {
            subscribed.remove(eventName);
        }

        /**
         * Posts nothing, so no event reaches the plug-in during these tests.
         */
        public void postEvent(String eventName, Map eventVars) {
        }
    }

    private final Registry registry = new Registry();
    private Plugin plugin;

    /**
     * Keeps the plug-in in the field so that stopPlugin can end it after the test.
     */
    private Plugin start() {
        plugin = new Plugin(registry);
        plugin.start();
        return plugin;
    }

    @After
    public void stopPlugin() {
        // A null log means the test has already destroyed the plug-in, so stopping and destroying
        // it again is skipped.
        if (plugin != null && Log.getInstance() != null) {
            plugin.stop();
            plugin.destroy();
        }
        // Both properties persist in Sage.properties, so a client flag or a pause left here would
        // change how the next test's plug-in starts.
        Configuration.SetServerProperty("stand_in/is_client", null);
        Configuration.SetServerProperty(Plugin.PROPERTY_PAUSE_DOWNLOAD, null);
    }

    @Test
    public void serverStartSetsUpAndStopDestroyEnd() {
        Configuration.SetServerProperty(FavoriteChannel.PROPERTY_FAVORITE_CHANNELS, COOKING + "," + SCIENCE);
        FavoriteManager.setFetchWatched(SCIENCE, false);
        // Clearing the execute bit lets the canExecute assertion below show that start set it
        // again.
        new File("youtube-dl").setExecutable(false);
        Configuration.SetServerProperty(Plugin.PROPERTY_PAUSE_DOWNLOAD, "true");
        // With no record directory stored, start has to fill one in; the assertion expects
        // LIBRARY's path.
        Configuration.SetServerProperty(Plugin.PROPERTY_RECORD_DIRECTORY, null);

        start();
        assertEquals("true", FavoriteManager.getRawValue(COOKING, "FetchWatched"));
        assertEquals("true", FavoriteManager.getRawValue(COOKING, "IncWhatsNew"));
        // SCIENCE was stored as false before start, and start keeps that value while adding the
        // defaults for COOKING.
        assertEquals("a stored value is kept", "false", FavoriteManager.getRawValue(SCIENCE, "FetchWatched"));
        assertNotNull(JobManager.getInstance());
        assertTrue(new File("youtube-dl").canExecute());
        assertEquals("linux", Configuration.GetServerProperty("youtube_server_is", null));
        assertEquals(LIBRARY.getPath(), Configuration.GetServerProperty(Plugin.PROPERTY_RECORD_DIRECTORY, null));
        assertTrue(new File("youtube_downloads").isDirectory());
        assertEquals(Arrays.asList("MediaFileRemoved"), registry.subscribed);
        // The download pause is on, so the video is queued but no job runs.
        JobManager.getInstance().startDownload(OMELETTE);
        assertNull("paused", JobManager.getInstance().getRunningJob());

        plugin.stop();
        // Stop undoes the single MediaFileRemoved subscription that start made.
        assertTrue(registry.subscribed.isEmpty());
        plugin.destroy();
        assertNull(JobManager.getInstance());
        assertNull(Log.getInstance());

        // The queue is resumed by the next start, in a new server process.
        Configuration.SetServerProperty(Plugin.PROPERTY_PAUSE_DOWNLOAD, "false");
        MonitorJob.lastProgress = "";
        // OMELETTE was queued before destroy, and with the pause now off the new start runs it
        // first.
        start();
        assertEquals(OMELETTE, JobManager.getInstance().getRunningJob().getVideoId());
    }

    @Test
    public void clientStartOnlyLogs() {
        Configuration.SetServerProperty("stand_in/is_client", "true");
        start();
        assertNotNull(Log.getInstance());
        assertNull(JobManager.getInstance());
        assertTrue(registry.subscribed.isEmpty());
        plugin.stop();
        plugin.destroy();
        assertNull(Log.getInstance());
    }

    @Test
    public void settingsScreen() {
        start();
        // With nothing queued, the queue controls are not in the list.
        assertArrayEquals(new String[] {"RecordDirectory", "RecordSubdirectory", "Naming", "Import", "DownloadFormat", "FavMgrInterval"},
                plugin.getConfigSettings());
        assertEquals(7, plugin.getConfigType("RecordDirectory"));
        plugin.setConfigValue("RecordDirectory", "/srv/videos");
        assertEquals("/srv/videos", plugin.getConfigValue("RecordDirectory"));

        assertArrayEquals(new String[] {"None", "Channel Name", "\"YouTube\""}, plugin.getConfigOptions("RecordSubdirectory"));
        assertEquals("\"YouTube\"", plugin.getConfigValue("RecordSubdirectory"));
        // The label shown is stored as a short code, so "Channel Name" becomes "channel" in the
        // server property.
        plugin.setConfigValue("RecordSubdirectory", "Channel Name");
        assertEquals("channel", Configuration.GetServerProperty(Plugin.PROPERTY_RECORD_SUBDIRECTORY, null));
        assertEquals("Channel Name", plugin.getConfigValue("RecordSubdirectory"));

        plugin.setConfigValue("Naming", "Video Title");
        assertEquals("title", Configuration.GetServerProperty(Plugin.PROPERTY_NAMING, null));
        assertEquals("Video Title", plugin.getConfigValue("Naming"));
        plugin.setConfigValue("Import", "None");
        assertEquals("None", plugin.getConfigValue("Import"));
        plugin.setConfigValue("DownloadFormat", "BEST");
        // The value passed as "BEST" reads back in lower case.
        assertEquals("best", plugin.getConfigValue("DownloadFormat"));
        plugin.setConfigValue("DownloadFormat", "bestvideo+bestaudio");
        assertEquals("bestvideo+bestaudio", DownloadVideo.getDownloadFormat());

        assertEquals(2, plugin.getConfigType("FavMgrInterval"));
        plugin.setConfigValue("FavMgrInterval", "3");
        // An empty value, a non-number and zero are each refused, and the interval keeps its
        // earlier value of 3.
        for (String refused : new String[] {"", "soon", "0"}) {
            plugin.setConfigValue("FavMgrInterval", refused);
            assertEquals(refused, "3", plugin.getConfigValue("FavMgrInterval"));
        }

        // The queue controls appear once something is queued.
        plugin.setConfigValue("PauseDownload", "");
        // The value passed is empty; after the call the setting reads Resume.
        assertEquals("Resume", plugin.getConfigValue("PauseDownload"));
        JobManager.getInstance().startDownload(OMELETTE);
        // The three queue settings take indices 5 to 7, ahead of FavMgrInterval, which moves from
        // index 5 to 8.
        assertEquals(Arrays.asList("PauseDownload", "EditQueue", "PurgeQueue"), Arrays.asList(plugin.getConfigSettings()).subList(5, 8));
        assertArrayEquals(new String[] {"1 Queued item"}, plugin.getConfigValues("EditQueue"));
    }

    @Test
    public void uninstallResetsSettingsQueueAndLogLevel() {
        start();
        plugin.setConfigValue("Naming", "Video Title");
        plugin.setConfigValue("Import", "Video");
        plugin.setConfigValue("FavMgrInterval", "5");
        plugin.setConfigValue("PauseDownload", "");
        JobManager.getInstance().startDownload(OMELETTE);
        ClientComm.addVideo(BREAD);
        // The uninstall reset is expected to bring this level back to 25.
        Log.getInstance().SetLogLevel(75);

        Configuration.SetServerProperty("stand_in/is_client", "true");
        // On a client, the constructor with true must not touch the server configuration.
        new Plugin(registry, true);
        assertEquals("a client leaves the configuration alone", "Video", plugin.getConfigValue("Import"));
        Configuration.SetServerProperty("stand_in/is_client", null);

        // On the server the same call restores every setting to its default, clears the queue and
        // the ClientComm videos, and lowers the log level.
        new Plugin(registry, true);
        assertNull(plugin.getConfigValue("RecordDirectory"));
        assertEquals("Channel-Video Title", plugin.getConfigValue("Naming"));
        assertEquals("Airing", plugin.getConfigValue("Import"));
        assertEquals("1", plugin.getConfigValue("FavMgrInterval"));
        assertEquals("Pause", plugin.getConfigValue("PauseDownload"));
        assertTrue(JobManager.getInstance().isQueueEmpty());
        assertEquals(0, ClientComm.getAllVideoIds().length);
        assertEquals(25, Log.getInstance().GetLogLevel());

        // Deleted after it was disabled, when destroy has ended the log and the Job Manager.
        plugin.setConfigValue("Import", "Video");
        // After destroy both the log and the Job Manager are null, so the reset must still work
        // without them.
        plugin.stop();
        plugin.destroy();
        // Setting the field to null keeps stopPlugin from stopping this plug-in a second time.
        plugin = null;
        new Plugin(registry, true);
        // The property is read directly because no started plug-in is left to ask.
        assertEquals("Airing", Configuration.GetServerProperty(Plugin.PROPERTY_IMPORT, null));
    }

    @Test
    public void intervalChangeReschedulesTheFavoriteManager() {
        start();
        new Kicker().run(); // takes a request an earlier test left
        // FavoriteManager.current is static, so it holds whichever schedule the last Kicker run
        // set up.
        FavoriteManager scheduled = FavoriteManager.current;
        new Kicker().run();
        assertSame("nothing requested", scheduled, FavoriteManager.current);

        // A new interval leaves a request for the next Kicker run, which replaces the schedule.
        plugin.setConfigValue("FavMgrInterval", "2");
        new Kicker().run();
        assertNotSame(scheduled, FavoriteManager.current);
        assertFalse("the earlier schedule no longer runs", scheduled.cancel());
        // Cancelling the new schedule also stops it from running after the test ends.
        assertTrue("the new one is scheduled", FavoriteManager.current.cancel());
    }
}
