package solrelio.youtube;

import com.google.api.services.youtube.model.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import sage.SageTVEventListener;
import sage.SageTVPlugin;
import sage.SageTVPluginRegistry;

import sagex.api.AiringAPI;
import sagex.api.Configuration;
import sagex.api.Global;
import sagex.api.MediaFileAPI;

public class Plugin implements SageTVPlugin, SageTVEventListener {

    // The version number for the plugin.
    public static final String VERSION = "1.11";
    // Reference to the SageTV plugin registry.
    private SageTVPluginRegistry registry;
    // The event listener that bridges you into the SageTV plugin.
    private SageTVEventListener listener;
    // Timer for the MonitorJob..
    private Timer monitorJobTimer;
    // Timer task for the monitor job.
    private TimerTask monitorJob;
    // Timer for the Favorite Manager.
    private Timer favMgrTimer;
    // Timer task for the Favorite Manager.
    private TimerTask favoriteManager;
    // Timer for the Kicker..
    private Timer kickerTimer;
    // Timer task for the Kicker.
    private TimerTask kicker;
    
    // Record directory server setting.
    public static final String SETTING_RECORD_DIRECTORY = "RecordDirectory";
    public static final String PROPERTY_RECORD_DIRECTORY = "youtube_record_directory";
    // Record subdirectory server setting.
    public static final String SETTING_RECORD_SUBDIRECTORY = "RecordSubdirectory";
    public static final String PROPERTY_RECORD_SUBDIRECTORY = "youtube_record_subdirectory";
    // Whether the downloaded file is named channel-title or title.
    public static final String SETTING_NAMING = "Naming";
    public static final String PROPERTY_NAMING = "youtube_naming_convention";
    // Whether recorded videos are imported as TV airings, as imported videos, or none.
    public static final String SETTING_IMPORT = "Import";
    public static final String PROPERTY_IMPORT = "youtube_import_as";
    // The download format, bestvideo+bestaudio, e.g.
    public static final String SETTING_DOWNLOAD_FORMAT = "DownloadFormat";
    public static final String PROPERTY_DOWNLOAD_FORMAT = "youtube_download_format";
    // Whether downloading is paused or not.
    public static final String SETTING_PAUSE_DOWNLOAD = "PauseDownload";
    public static final String PROPERTY_PAUSE_DOWNLOAD = "youtube_pause_download";
    // Lets the user remove items from the download queue.
    public static final String SETTING_EDIT_QUEUE = "EditQueue";
    // How often the Favorite Manager will check for new Favorite videos.
    public static final String SETTING_FAV_MGR_INTERVAL = "FavMgrInterval";
    public static final String PROPERTY_FAV_MGR_INTERVAL = "youtube_fav_mgr_interval";
    // A selectable setting to remove all videos from the download queue.
    public static final String SETTING_PURGE_QUEUE = "PurgeQueue";

    /** Creates a new instance of Plugin */
    public Plugin(SageTVPluginRegistry Registry) {
        registry = Registry;
        listener = this;
        
        // Set timer references to null until we need them.
        monitorJob = null;
        monitorJobTimer = null;
        favoriteManager = null;
        favMgrTimer = null;
        kicker = null;
        kickerTimer = null;
    }
    
    /** Creates a new instance of Plugin */
    public Plugin(SageTVPluginRegistry Registry, boolean Reset) {
        registry = Registry;
        listener = this;
        
        // Set timer references to null until we need them.
        monitorJob = null;
        monitorJobTimer = null;
        favoriteManager = null;
        favMgrTimer = null;
        kicker = null;
        kickerTimer = null;
        
        // Reset the plugin confuguration when it is deleted, NOT disabled.
        if (Reset) {
            // The configuration is server-wide, so only the server resets it; a client removing
            // the plugin leaves it unchanged.
            if (!Global.IsClient())
                resetConfig();
        }
    }
 
    /** Reset the config to the default when the plugin is uninstalled. */
    public final void resetConfig() {
        // A plugin disabled before it is deleted has had its log destroyed.
        if (Log.getInstance() == null)
            Log.start();
        Log.getInstance().write(25, "Plugin: resetConfig received from Plugin Manager.");
        // A null record directory lets setDefaultDownloadDirectory pick a library path again on
        // the next start.
        Configuration.SetServerProperty(PROPERTY_RECORD_DIRECTORY, null);
        Configuration.SetServerProperty(PROPERTY_RECORD_SUBDIRECTORY, "youtube");
        Configuration.SetServerProperty(PROPERTY_NAMING, "channel-title");
        Configuration.SetServerProperty(PROPERTY_IMPORT, "Airing");
        Configuration.SetServerProperty(PROPERTY_PAUSE_DOWNLOAD, "false");
        Configuration.SetServerProperty(PROPERTY_DOWNLOAD_FORMAT, "best");
        // These defaults must match the fallbacks passed to GetServerProperty in getConfigValue
        // and start, or a reset value and an unset value would look different.
        Configuration.SetServerProperty(PROPERTY_FAV_MGR_INTERVAL, "1");

        // Stop the job manager, unless destroy has already ended it.
        if (JobManager.getInstance() != null)
            JobManager.getInstance().stopAll();
        // Delete the user record for the job manager.
        JobManager.deleteUserRecord();
        // Delete the queue and title lists for the server.
        ClientComm.deleteAll();
        
        // After a reset the log level goes back to 25, which is Trace.
        Log.getInstance().SetLogLevel(25);
    }
    
    public void start() {
        System.out.println("YT: Plugin: Starting. Version = " + Plugin.VERSION);
        
        // The log is created on first start; every later method calls Log.getInstance() without a
        // null check, so start must run before them.
        if (Log.getInstance() == null)   // Get the log singleton instance.
            Log.start();
        
        // Lower numbers mean more output: 0 is Maximum, 10 Verbose, 25 Trace, 50 Warn, 75 Error
        // and 100 None. These are the levels passed to write throughout this class.
        switch (Log.getInstance().GetLogLevel()){
            case 100:
                System.out.println("YT: Plugin: LogLevel = None.");
                break;
            case 0:
                System.out.println("YT: Plugin: LogLevel = Maximum.");
                break;
            case 10:
                System.out.println("YT: Plugin: LogLevel = Verbose.");
                break;
            case 25:
                System.out.println("YT: Plugin: LogLevel = Trace.");
                break;
            case 50:
                System.out.println("YT: Plugin: LogLevel = Warn.");
                break;
            case 75:
                System.out.println("YT: Plugin: LogLevel = Error.");
                break;
            default:
                System.out.println("YT: Plugin: Error. Unknown LogLevel.");
        }
        
        // The timers and the event subscriptions only need to be started on a server.
        // If this is a client, we have no more work to do.
        if (Global.IsClient()) {
            Log.getInstance().write(50, "Plugin.start: Running in Client mode.");  
            return;
        }      
      
        // Check if the Favorite Channels in the configuration have values for the fetchWatched
        // and incWhatsNew properties.
        String[] favChannels = FavoriteChannel.getAll();
        // FavoriteChannel.getAll may return null when no channels exist, so the null check comes
        // before the loop.
        if (favChannels != null) {
            for (String channelId : favChannels ) {
                // An empty raw value means the property was never written; both flags then default
                // to true. Any stored value, including "false", is left alone.
                if (FavoriteManager.getRawValue(channelId, "FetchWatched").equals("")) {
                    Log.getInstance().write(25, "Plugin.start: Set default value for fetchWatched for " + channelId);
                    FavoriteManager.setFetchWatched(channelId, true);
                }
                if (FavoriteManager.getRawValue(channelId, "IncWhatsNew").equals("")) {
                    Log.getInstance().write(25, "Plugin.start: Set default value for incWhatsNew for " + channelId);
                    FavoriteManager.setIncWhatsNew(channelId, true);
                }
            }
        }
        else {
            Log.getInstance().write(25, "Plugin.start: No Favorite Channels defined.");
        }
        
        // Start the Job Manager if it is not already running.
        if (JobManager.getInstance() == null)   // Get the Job Manager singleton instance.
            JobManager.start();
        
        // Make youtube-dl executable,
        Log.getInstance().write(25, "Plugin.start: Making youtube-dl executable.");
        MakeExecutable.init();
        
        // Store the operating system setting.
        if (Global.IsWindowsOS()) {
            Configuration.SetServerProperty("youtube_server_is", "windows");
        }
        else if (Global.IsLinuxOS()) {
            Configuration.SetServerProperty("youtube_server_is", "linux");
        }
        else {
            Configuration.SetServerProperty("youtube_server_is", "mac");
        }
        
        // Set the default download directory if it not has been previously defined.
        setDefaultDownloadDirectory();
        
        // If the download directory doesn't exist, make it.
        makeDownloadDirectory();
        
        // Delete Recording Now user records if any.
        JobManager.deleteAllRecordingNowUserRecords();
        
        // Start the Job Manager.
        JobManager.getInstance().startFirstInQueue();
        
        // Start the monitor job. It will run every 30 seconds. The first execution is immediate.
        // That shouldn't cause any harm.
        Log.getInstance().write(25, "Plugin.start: Starting MonitorJob.");
        monitorJob = new MonitorJob();
        monitorJobTimer = new Timer();
        // Period 30000 ms means the monitor runs twice a minute; delay 0 runs it at once on the
        // timer thread while start continues.
        monitorJobTimer.scheduleAtFixedRate(monitorJob, 0, 30000);
        
        // Start the add new videos job. It will run every configured number of hours. The first execution is after 1 minute.
        Log.getInstance().write(25, "Plugin.start: Starting FavoriteManager.");
        Long period;
        try {
            period = Long.parseLong(Configuration.GetServerProperty(PROPERTY_FAV_MGR_INTERVAL, "1"));
        }
        catch (NumberFormatException e) {
            Log.getInstance().write(25, "Plugin.start: Error getting favorite manager interval. Using default. " + Configuration.GetServerProperty(PROPERTY_FAV_MGR_INTERVAL, "1"));
            // The fallback is always one hour, whatever text was stored; the bad value is logged
            // but left in the configuration, so every start repeats this path.
            period = 1L;
        }
        favoriteManager = new FavoriteManager();
        favMgrTimer = new Timer();
        // Convert period to milliseconds.
        favMgrTimer.scheduleAtFixedRate(favoriteManager, 60000, period * 60 * 60 * 1000);
  
        // Start the Kicker.
        kicker = new Kicker();
        kickerTimer = new Timer();
        // The Kicker starts after one minute and then runs every 5000 ms; a changed Favorite
        // interval reaches it through Kicker.addRequest rather than by rescheduling here.
        kickerTimer.scheduleAtFixedRate(kicker, 60000, 5000);

        // Subscribe to events.
        Log.getInstance().write(25, "Plugin.start: Subscribing to events.");
        // The subscription uses the same listener that stop and destroy unsubscribe or clear, so
        // both must refer to this object.
        registry.eventSubscribe(listener, "MediaFileRemoved");
    }

    public void stop() {
        Log.getInstance().write(25, "Plugin.stop: Stop received from Plugin Manager.");
        
        if (Global.IsClient()) {
            Log.getInstance().write(50, "stop: Running in Client mode.");
            return;
        }
       
        // Release the device code if we are using device authentication.
        DeviceAuth.destroy();
            
        // Stop the monitor job timer.
        monitorJob.cancel();
        monitorJobTimer.cancel();
        
        // Stop the Job Manager.
        JobManager.getInstance().stopAll();
        // Stop the record new videos timer.
        favMgrTimer.cancel();
        FavoriteManager.stop();
        // Stop the Kicker.
        kickerTimer.cancel();
        
        // Unsubscribe to events.
        registry.eventUnsubscribe(listener, "MediaFileRemoved");
    }

    public void destroy() {
        if (Global.IsClient()) {
            Log.getInstance().write(50, "Plugin.destroy: Running in Client mode.");
            Log.destroy();
            return;
        }
        
        Log.getInstance().write(25, "Plugin: Destroy received from Plugin Manager.");
        
        DeviceAuth.destroy();
        
        // Destroy the Job Manager.
        JobManager.destroy();
        
        Log.destroy();
        
        // Reset class variables.
        registry = null;
        listener = null;
        
        // Set timer references to null until we need them.
        monitorJob = null;
        // kicker and kickerTimer are not cleared here, unlike the other timer fields.
        monitorJobTimer = null;
        favoriteManager = null;
        favMgrTimer = null;
    }

    /** If the download directory does not exist, make it. */
    private void makeDownloadDirectory() {
        // The path is relative, so it resolves against the server's working directory, not the
        // configured record directory.
        File directory = new File("youtube_downloads");

        // A plain file with this name makes mkdir fail below; that is logged as an error and start
        // continues.
        if (directory.exists() && directory.isDirectory()) {
            Log.getInstance().write(25, "Plugin.makeDownloadDirectory: Directory exists.");
            return;
        }

        // Make the directory.
        if (!directory.mkdir()) {
            Log.getInstance().write(75, "Plugin.makeDownloadDirectory: Directory could not be created, fatal error");
            return;
        }
        Log.getInstance().write(25, "Plugin.makeDownloadDirectory: Directory created.");
    }
    
    /**
     * The map is static and keyed by video title. getConfigOptions rebuilds it and setConfigValues
     * reads it, so options must be fetched before values are set. Two queued videos with the same
     * title keep only the last id.
     */
    private static Map<String, String> idNameMap = new HashMap<String, String>();

    /* The following block contain the SageTVPlugin Implementation */
    
    // Retrieve the list of available config-side subcategories of detail.
    public String[] getConfigSettings() {
        Log.getInstance().write(10, "Plugin.getConfigSetting: Received from Plugin Manager.");
        
        // List to return 
        List<String> commandList = new ArrayList<String>();

        // Each item on the config GUI visible when the plugin is first selected.
        // This will be an item in the tree to the left.
        
        // Add the command for the record directory setting.
        commandList.add(SETTING_RECORD_DIRECTORY);
        // Add the command for the record subdirectory setting.
        commandList.add(SETTING_RECORD_SUBDIRECTORY);
        // Add command whether the video file is named title or channel-title.
        commandList.add(SETTING_NAMING);
        // Add command whether imported recorded videos display with TV or as imported videos.
        commandList.add(SETTING_IMPORT);
        // Add command to enter the download format.
        commandList.add(SETTING_DOWNLOAD_FORMAT);
        
        // The queue controls need the Job Manager, which runs only on the server. Pause, edit and
        // purge are shown only while the queue holds something.
        if (!Global.IsClient()) {
            // Add the command to pause the download queue.
            if (!JobManager.getInstance().isQueueEmpty()) {
                commandList.add(SETTING_PAUSE_DOWNLOAD);
                // Add the command to edit the download queue.
                commandList.add(SETTING_EDIT_QUEUE);
                // Add the command to purge the download queue.
                commandList.add(SETTING_PURGE_QUEUE);
            }
            // Add the range setting for the record manager interval.
            commandList.add(SETTING_FAV_MGR_INTERVAL);
        }
        
        return commandList.toArray(new String[commandList.size()]);
    }

    /* returns the following types:
     *  0 No value, just a label
     *  1 Numeric value
     *  2 Range
     *  3 String value
     *  4 Multichoice
     *  5 Action ('button')
     *  6 A string value where the string should not be shown ( like a password )
     *  7 A directory selection
     *  8 Toggle between two alternatives
     *  9 Field validation
     */
    // Get the option type for the given plugin-defined subcategory
    // of detail.
    public int getConfigType(String propertiesPath) {
        Log.getInstance().write(10, "Plugin.getConfigType: Received from Plugin Manager. Setting = " + propertiesPath);
        // Every dispatch uses startsWith, so a setting whose name begins with another setting's
        // name would match that earlier branch. The current names have no such overlap.
        if (propertiesPath.startsWith(SETTING_RECORD_DIRECTORY)) 
            return 7;   // directory selection
        else if (propertiesPath.startsWith(SETTING_RECORD_SUBDIRECTORY))
            return 4;  // Multichoice
        else if (propertiesPath.startsWith(SETTING_NAMING))
            return 4;  // Multichoice
        else if (propertiesPath.startsWith(SETTING_IMPORT))
            return 4;  // Multichoice
        else if (propertiesPath.startsWith(SETTING_DOWNLOAD_FORMAT))
            return 3;  // String
        else if (propertiesPath.startsWith(SETTING_PAUSE_DOWNLOAD))
            return 8;  // Toggle between two alternatives
        else if (propertiesPath.startsWith(SETTING_EDIT_QUEUE))
            return 5;  // Actions
        else if (propertiesPath.startsWith(SETTING_FAV_MGR_INTERVAL))
            return 2;  // Ranges
        else if (propertiesPath.startsWith(SETTING_PURGE_QUEUE))
            return 8;  // Toggle between two alternatives            
        // An unknown setting is logged at level 75 and reported as type 0, a label with no value.
        Log.getInstance().write(75, "Plugin.getConfigType: Unknown setting. " + propertiesPath);
        return 0;
    }

    // Return the attribute value of the given plugin-defined subcategory
    // of detail.
     public String getConfigValue(String propertiesPath) {
        Log.getInstance().write(10, "Plugin.getConfigValue: Received from Plugin Manager. Setting = " + propertiesPath);
        if (propertiesPath.startsWith(SETTING_RECORD_DIRECTORY)) 
            return Configuration.GetServerProperty(PROPERTY_RECORD_DIRECTORY, null);
        else if (propertiesPath.startsWith(SETTING_RECORD_SUBDIRECTORY)) {
            String property = Configuration.GetServerProperty(PROPERTY_RECORD_SUBDIRECTORY, "youtube");
            // The stored value and the label shown here must stay in step with the mapping in
            // setConfigValue and the options in getConfigOptions.
            if (property.equals("none")) {
                return "None";
            }
            else if (property.equals("channel")) {
                return "Channel Name";
            }
            else if (property.equals("youtube")) {
                return "\"YouTube\"";
            }
            else {
                return "Unknown";
            }
        }
        else if (propertiesPath.startsWith(SETTING_NAMING)) {
            String property = Configuration.GetServerProperty(PROPERTY_NAMING, "channel-title");
            if (property.equals("channel-title")) {
                return "Channel-Video Title";
            }
            else if (property.equals("title")) {
                return "Video Title";
            }
            else {
                return "Unknown";
            }
        }
        else if (propertiesPath.startsWith(SETTING_IMPORT))
            return Configuration.GetServerProperty(PROPERTY_IMPORT, "Airing");
        else if (propertiesPath.startsWith(SETTING_DOWNLOAD_FORMAT)) {
            return Configuration.GetServerProperty(PROPERTY_DOWNLOAD_FORMAT, "best");
        }
        else if (propertiesPath.startsWith(SETTING_PAUSE_DOWNLOAD))
            if (Configuration.GetServerProperty(PROPERTY_PAUSE_DOWNLOAD,"false").equals("true"))
                return "Resume";
            else
                return "Pause";
        // Do not pass null. The screen will not refresh with value of "Edit".
        else if (propertiesPath.startsWith(SETTING_EDIT_QUEUE))
            return "Value";
         else if (propertiesPath.startsWith(SETTING_FAV_MGR_INTERVAL))
             return Configuration.GetServerProperty(PROPERTY_FAV_MGR_INTERVAL, "1");
         else if (propertiesPath.startsWith(SETTING_PURGE_QUEUE))
             return "Purge All";
        Log.getInstance().write(75, "Plugin.getConfigValue: Unknown setting. " + propertiesPath);    
        return null;
    }

    public String[] getConfigValues(String propertiesPath) {
        Log.getInstance().write(10, "Plugin.getConfigValues: Received from Plugin Manager. Setting = " + propertiesPath);
        // Only the edit-queue setting returns several values; a single summary line is returned,
        // such as "3 Queued" plus the pluralized word for 3 items.
        if (propertiesPath.startsWith(SETTING_EDIT_QUEUE)) {
            // Number of items in the download queue.
            Integer numberOfDownloads = JobManager.getInstance().getQueue().size();
            if (numberOfDownloads == 0) {
                return new String[] {"Queue is Empty"};
            }
            else {
                return new String[] {numberOfDownloads.toString() + " Queued " + Util.pleuralize(numberOfDownloads, "item")};
            }
        }
        return null;
    }

    // Set the attribute value of the given plugin-defined subcategory
    // of detail.
    public void setConfigValue(String propertiesPath, String value) {
        Log.getInstance().write(10, "Plugin.setConfigValue: Received from Plugin Manager. Setting = " + propertiesPath + ":" + value); 
        if (propertiesPath.startsWith(SETTING_RECORD_DIRECTORY)) {
            Configuration.SetServerProperty(PROPERTY_RECORD_DIRECTORY, value);
        }
        else if (propertiesPath.startsWith(SETTING_RECORD_SUBDIRECTORY)) {
            String property = null;
            // Any label that is not listed leaves property null, and null is then written to the
            // server property.
            if (value.equals("None")) {
                property = "none";
            }
            else if (value.equals("Channel Name")) {
                property = "channel";
            }
            else if (value.equals("\"YouTube\"")) {
                property = "youtube";
            }
            Configuration.SetServerProperty(PROPERTY_RECORD_SUBDIRECTORY, property);
        }
        else if (propertiesPath.startsWith(SETTING_NAMING)) {
            String property = null;
            if (value.equals("Channel-Video Title")) {
                property = "channel-title";
            }
            else if (value.equals("Video Title")) {
                property = "title";
            }
            Configuration.SetServerProperty(PROPERTY_NAMING, property);
        }
        else if (propertiesPath.startsWith(SETTING_IMPORT)) {
            Configuration.SetServerProperty(PROPERTY_IMPORT, value);
        }
        else if (propertiesPath.startsWith(SETTING_DOWNLOAD_FORMAT)) {
            // Only "best" in any case is lowered, so "BEST" is stored as "best". Other format
            // strings are stored exactly as typed.
            if (value.equalsIgnoreCase("best")) {
                value = value.toLowerCase();
            }
            Configuration.SetServerProperty(PROPERTY_DOWNLOAD_FORMAT, value);
        }        
        else if (propertiesPath.startsWith(SETTING_PAUSE_DOWNLOAD)) {
            // Each set flips the pause state no matter what value is passed. Resuming restarts the
            // first queued job, and pausing stops all jobs.
            if (Configuration.GetServerProperty(PROPERTY_PAUSE_DOWNLOAD,"false").equals("true")) {
                Configuration.SetServerProperty(PROPERTY_PAUSE_DOWNLOAD, "false");
                // Restart the Job Manager.
                JobManager.getInstance().startFirstInQueue();  
            }
            else  {
                Configuration.SetServerProperty(PROPERTY_PAUSE_DOWNLOAD, "true");
                // Stop the Job Manager.
                JobManager.getInstance().stopAll();
            }
        }
        else if (propertiesPath.startsWith(SETTING_FAV_MGR_INTERVAL)) {
            // An empty or unparsable value, or one below 1, leaves the stored interval as it was.
            if (value == null || value.isEmpty()) {
                return;
            }
            Long newInterval;
            try {
                newInterval = Long.parseLong(value);
            }
            catch (NumberFormatException e) {
                Log.getInstance().write(75, "Plugin.setConfigValue: Invalid format for rec mgr interval. " + propertiesPath);
                return;
            }
            if (newInterval < 1) {
                Log.getInstance().write(75, "Plugin.setConfigValue: Invalid value for rec mgr interval. " + propertiesPath);
                return;
            }
            
            // Save the new setting.
            Configuration.SetServerProperty(PROPERTY_FAV_MGR_INTERVAL, newInterval.toString());
            
            // Verify that we are not running on a client.
            if (Global.IsClient()) {
                Log.getInstance().write(50, "Plugin.setConfigValue: Running on a client. Timer change will not be reflected until server reboot.");
                return;
            }
            
            // Ask the Kicker to pick up the new period.
            Kicker.addRequest();
        }
        else if (propertiesPath.startsWith(SETTING_PURGE_QUEUE)) {
            // Stop the Job Manager.
            JobManager.getInstance().stopAll();
            
            // Remove downloaded list and title lists from the server.
            ClientComm.deleteAll();
            // Remove existing downloads from the Job Manager.
            JobManager.getInstance().removeAll();
        }
        else
            Log.getInstance().write(75, "Plugin.setConfigValue: Unknown setting. " + propertiesPath);
    }

    // Set the attribute values of the given plugin-defined subcategory
    // of detail.
    public void setConfigValues(String propertiesPath, String[] values) {
        Log.getInstance().write(10, "Plugin.setConfigValues: Received from Plugin Manager. Setting = " + propertiesPath);
        if (propertiesPath.startsWith(SETTING_EDIT_QUEUE)) {
            if ((values == null) || (values.length == 0))
                return;
            
            // Sanity check.
            if (idNameMap == null || idNameMap.isEmpty()) {
                Log.getInstance().write(75, "Plugin.setConfigValues: isNameMap is empty. Aborting.");
                return;
            }
            
            // Remove each of them from the queue.
            for (String videoTitle : values) {
                // Titles come back exactly as getConfigOptions listed them. A title that is
                // missing from the map is skipped rather than ending the loop.
                String id = idNameMap.get(videoTitle);
                if (id == null || id.isEmpty()) {
                    Log.getInstance().write(75, "Plugin.setConfigValues: id is empty. Skipping.");
                    continue;
                }
                JobManager.getInstance().removeFromQueue(id);
                Log.getInstance().write(25, "Plugin.setConfigValues: Removing " + id);
            }
        }
    }  
    
    private void showIdNameMap() {
        System.out.println("YT::: Showing idNameMap.");
        if (idNameMap == null) {
            System.out.println("YT::: idNameMap is null.");
            return;
        }
        if (idNameMap.isEmpty()) {
            System.out.println("YT::: idNameMap is empty.");
            return;
        }
        
        for (String title : idNameMap.keySet()) {
            if (title == null) {
                System.out.println("YT::: title is null.");
                continue;
            }
            if (title.isEmpty()) {
                System.out.println("YT::: title is empty.");
                continue;
            }
            System.out.println("YT::: title <" + title + ">");
            String id = idNameMap.get(title);
            if (id == null) {
                System.out.println("YT::: id is null.");
                continue;
            }
            if (id.isEmpty()) {
                System.out.println("YT::: id is empty.");
                continue;
            }
            System.out.println("YT::: id <" + id + ">");
        }
    }
    
    // Retrieve the list of available options for the given plugin-
    // defined subcategory of detail. Only available for multi-choice.
    public String[] getConfigOptions(String propertiesPath) {
        Log.getInstance().write(10, "Plugin.getConfigOptions: Received from Plugin Manager. Setting = " + propertiesPath);
        if (propertiesPath.startsWith(SETTING_RECORD_SUBDIRECTORY)) {
            return new String[] {"None", "Channel Name", "\"YouTube\""};
        }
        else if (propertiesPath.startsWith(SETTING_NAMING)) {
            return new String[] {"Video Title", "Channel-Video Title"};
        }
        else if (propertiesPath.startsWith(SETTING_IMPORT)) {
            return new String[] {"Airing", "Video", "None"};
        }
        else if (propertiesPath.startsWith(SETTING_EDIT_QUEUE)) {
            // Rebuild the title to id map used when items are removed from the queue.
            idNameMap = new HashMap<String, String>();
            
            // Get the current queue.
            List<String> currentQueue = JobManager.getInstance().getQueue();
            if (currentQueue == null || currentQueue.isEmpty()) {
                return null;
            }
            
            // Get the YouTube video search list for ids.
            String ids = Util.listToString(currentQueue);
            List<Video> searchList = (new Videos()).getAllVideosForId(ids);
            // If the result is null or empty, abort.
            if ((searchList == null) || (searchList.isEmpty())) {
                return null;
            }
            
            for (Video vid : searchList) {
                idNameMap.put(Videos.getTitle(vid), Videos.getId(vid));
                Log.getInstance().write(25, "Plugin.getConfigOptions: Puting into map: " + Videos.getTitle(vid) + ":" + Videos.getId(vid));
            }
            
            return idNameMap.keySet().toArray(new String[idNameMap.keySet().size()]);
        }
        return null;
    }

    // Retrieve the UI label associated with a plugin-defined set 
    // of configuration options to be shown under the category
    // listings in the scheduler.
    public String getConfigLabel(String propertiesPath) {
        if (propertiesPath.startsWith(SETTING_RECORD_DIRECTORY)) 
            return "Recording Directory";
        else if (propertiesPath.startsWith(SETTING_RECORD_SUBDIRECTORY)) 
            return "Recording Subdirectory";
        else if (propertiesPath.startsWith(SETTING_NAMING)) 
            return "Video Naming Convention";
        else if (propertiesPath.startsWith(SETTING_IMPORT)) 
            return "Import Recorded Videos";
        else if (propertiesPath.startsWith(SETTING_DOWNLOAD_FORMAT)) 
            return "Video Format";
        else if (propertiesPath.startsWith(SETTING_PAUSE_DOWNLOAD))
            if (Configuration.GetServerProperty(PROPERTY_PAUSE_DOWNLOAD,"false").equals("true"))
                return "Resume Recording";
            else
                return "Pause Recording";
        else if (propertiesPath.startsWith(SETTING_EDIT_QUEUE)) 
            return "Edit Recording Queue";
        else if (propertiesPath.startsWith(SETTING_FAV_MGR_INTERVAL)) 
            return "Favorite Check Interval";
        else if (propertiesPath.startsWith(SETTING_PURGE_QUEUE)) 
            return "Purge the Recording Queue";
        Log.getInstance().write(75, "Plugin: Unknown setting. " + propertiesPath);
        return "Unknown";
    }
     
    // Retrieve the associated help text for the plugin-defined set of 
    // configuration options (shown as a tooltip in the UI).
    public String getConfigHelpText(String propertiesPath) {
        if (propertiesPath.startsWith(SETTING_RECORD_DIRECTORY)) 
            return "The directory where downloaded videos will be stored.";
        else if (propertiesPath.startsWith(SETTING_RECORD_SUBDIRECTORY)) 
            return "The directory under the recording directory where videos will be stored.";
        else if (propertiesPath.startsWith(SETTING_NAMING)) 
            return "The naming cenvention of the downloaded videos.";
        else if (propertiesPath.startsWith(SETTING_IMPORT)) 
            return "Select Airing to have recorded videos displayed with TV recordings, Video to have them show up as imported videos, or None to not have them imported.";
        else if (propertiesPath.startsWith(SETTING_DOWNLOAD_FORMAT)) 
            return "Enter the video download format. If you are unsure enter 'best'.";
        else if (propertiesPath.startsWith(SETTING_PAUSE_DOWNLOAD))
            if (Configuration.GetServerProperty(PROPERTY_PAUSE_DOWNLOAD,"false").equals("true"))
                return "Recording is currently paused.";
            else
                return "Recording is enabled.";
        else if (propertiesPath.startsWith(SETTING_EDIT_QUEUE)) 
            return "Any item selected will be removed from the recording queue.";
        else if (propertiesPath.startsWith(SETTING_FAV_MGR_INTERVAL)) 
            return "Number of hours between checking for new Favorites.";
        else if (propertiesPath.startsWith(SETTING_PURGE_QUEUE)) 
            return "Stops all recordings and empties the queue.";
       Log.getInstance().write(75, "Plugin: Unknown setting. " + propertiesPath);
       return "Unknown";
   }

    private void setDefaultDownloadDirectory() {
        // Only do this if the downlaod directory has not been defined.
        String currentRecordDirectory = Configuration.GetServerProperty(PROPERTY_RECORD_DIRECTORY, null);
        Log.getInstance().write(25, "Plugin.setDefaultDownloadDirectory: Current directory " + currentRecordDirectory);
        // An empty string counts as undefined, the same as null.
        if (currentRecordDirectory != null && !currentRecordDirectory.isEmpty())
            return;
        
        // Look for an existing recording directory.
       File[] directories = Configuration.GetVideoLibraryImportPaths();
       if ((directories == null) || (directories.length == 0)) {
            directories= Configuration.GetVideoDirectories();
       }
       if ((directories == null) || (directories.length == 0)) {
            Log.getInstance().write(50, "Plugin.setDefaultDownloadDirectory: No import or recording directories configured.");
            return;
        }
       
       String recordDirectory = directories[0].getAbsolutePath();
       Configuration.SetServerProperty(PROPERTY_RECORD_DIRECTORY, recordDirectory);
       Log.getInstance().write(25, "Plugin.setDefaultDownloadDirectory: Set record directory " + recordDirectory);    
    }
    
    /** Handles the MediaFileRemoved event. */
    public synchronized void sageEvent(String eventName, Map eventVars) {
        Log.getInstance().write(25, "Plugin.sageEvent: event received = " + eventName);
        // startsWith is used here, so any event name beginning with "MediaFileRemoved" is handled.
        if (!eventName.startsWith("MediaFileRemoved"))
            return;

        String videoId = "";
        String channelId = "";
        
        // Retrieve the media file object from the hash map.
        Object mediaFileObj = eventVars.get("MediaFile");
        if (mediaFileObj == null) {
            Log.getInstance().write(25, "Plugin.sageEvent: null MediaFile. Aborting.");
            return;
        }            
       
        // Check if this media file is from YouTube.
        if (!MonitorJob.isYouTubeVideo(mediaFileObj)) {
            return;
        }

        Log.getInstance().write(25, "Plugin.sageEvent: MediaFile is a YouTube video.");

        // Get the video id metadata from the Media File object.
        videoId = MediaFileAPI.GetMediaFileMetadata(mediaFileObj, MonitorJob.METADATA_VIDEO_ID);
        // Metadata is checked first and the misc data second; without a video id there is nothing
        // to key the watched data on.
        if (videoId == null || videoId.isEmpty()) {
            // Maybe this is an imported video.
            Log.getInstance().write(25, "Plugin.sageEvent: MediaFile has no video ID Metadata.");
            
            // Get the video id from the Media File miscellaneous data.
            videoId = MonitorJob.getVideoIdFromMediaFile(mediaFileObj); 
            if (videoId == null || videoId.isEmpty()) {
                Log.getInstance().write(75, "Plugin.sageEvent: MediaFile has no video ID in the misc list. Aborting.");
                return;
            }
        }
 
        // Save the watched time of the video in data attributes.
        // Get the current watched time.
        Watched.setWatchedTime(videoId, AiringAPI.GetWatchedDuration(mediaFileObj));
        // Save the duration of the video.
        Watched.setDuration(videoId, AiringAPI.GetAiringDuration(mediaFileObj));
        Log.getInstance().write(25, "Plugin.sageEvent: Saved watched time and duration for YouTube video: " + videoId + ":" + AiringAPI.GetWatchedDuration(mediaFileObj) + ":" + AiringAPI.GetAiringDuration(mediaFileObj));

        // Get the channel id metadata from the Media File object.
        channelId = MediaFileAPI.GetMediaFileMetadata(mediaFileObj, MonitorJob.METADATA_CHANNEL_ID);
        if (channelId == null || channelId.isEmpty()) {
            Log.getInstance().write(25, "Plugin.sageEvent: MediaFile has no channel ID Metadata.");
            
            // Get the channel id from the Media File miscellaneous data.
            channelId = MonitorJob.getChannelIdFromMediaFile(mediaFileObj); 
            if (channelId == null || channelId.isEmpty()) {
                Log.getInstance().write(75, "MediaFile has no channel ID in the misc list. Aborting..");
                return;
            }
        }
        
        // If this is a favorite channel, record that this video has been deleted.
        FavoriteManager.setHasBeenDeleted(channelId, videoId, true);
    }
}
