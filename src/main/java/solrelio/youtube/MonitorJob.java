/*
 * A timer task that drives the download queue and files finished downloads into the media library.
 * Each run first moves client requests into JobManager, then checks the running job. While the
 * job's progress keeps changing, the run returns. Once the job is ready or has stalled, the run
 * clears it, pops the queue head, starts the next job and handles the popped id. Handling fetches
 * the video details, moves the downloaded file into the recording directory under a name built
 * from the channel and title, and imports it. The static helpers find YouTube media files again
 * through the metadata keys and misc strings written at import.
 */
package solrelio.youtube;

import com.google.api.services.youtube.model.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

import sagex.SageAPI;
import sagex.api.AiringAPI;
import sagex.api.Configuration;
import sagex.api.MediaFileAPI;
import sagex.api.ShowAPI;
import sagex.api.Utility;

public class MonitorJob extends TimerTask {
    /**
     * Metadata keys written on each imported media file. They are read back by
     * getVideoIdForMediaFile, getChannelIdForMediaFile and the *FromMediaFile lookups.
     */
    static final String METADATA_IS_YOUTUBE  = "IsYouTube";
    static final String METADATA_VIDEO_ID   = "VideoId";
    static final String METADATA_CHANNEL_ID = "ChannelId";
    /**
     * Prefixes for the two misc entries passed to AddShow. isYouTubeVideo and the id lookups
     * recognise a show by the video-id prefix at the start of its misc string.
     */
    private static final String MISC_IDENTIFIER = "YouTube Video ID=";
    private static final String MISC_CHANNEL = "YouTube Channel ID=";
    
    /**
     * Progress seen at the last check, shared by all instances. It is "" before a job's first check,
     * and a null progress is stored as "null", so the first check never counts as stalled.
     */
    static String lastProgress = "";
    
    @Override
    public void run() {
        Log.getInstance().write(10, "MonitorJob: Looking for Client requests.");
        String[] requests = ClientComm.getAllVideoIds();
        if (requests != null && requests.length !=0) {
            Log.getInstance().write(25, "MonitorJob: Found requests "+requests.length);
            
            // Each request is queued and then dropped from the client list, so a later run does
            // not queue it again.
            for (String req: requests) {
                Log.getInstance().write(25, "MonitorJob: Queuing "+req);
                JobManager.getInstance().startDownload(req);
                ClientComm.removeVideo(req);
            }
        }
        
        // Look for a job that's running
        DownloadVideo dl = JobManager.getInstance().getRunningJob();
        if (dl == null) {
            Log.getInstance().write(10, "MonitorJob: No jobs are running.");
            return;
        }
        Log.getInstance().write(25, "MonitorJob: Found a runnning job. "+dl.getVideoId());

        // There is a job, is it done?
        if (!dl.isReady()) {
            
            // Stop the job if its progress has not changed since the last check.
            Log.getInstance().write(25, "MonitorJob: Job has not yet completed.");
            String currentProgress = dl.getProgress();
            // A null progress becomes "null" so equals never sees null. Two null readings in a row
            // therefore match, and the job is stopped.
            currentProgress = (currentProgress == null)?"null":currentProgress;
            // Example: progress "40%" at one check and "40%" again at the next stops the job. The
            // stopped job then falls through to the same cleanup as a finished one, so it is
            // dequeued and whatever file it left is still looked for.
            if (lastProgress.equals(currentProgress)) {
                Log.getInstance().write(25, "MonitorJob: Job is not progressing. Stopping it.");
                dl.stop();
            } else {
                Log.getInstance().write(25, "MonitorJob: Job is progressing.");
                lastProgress = currentProgress;
                return;
            }
        }

        // The order matters. The running slot is cleared first, and the finished id is then taken
        // from the head of the queue rather than from dl. Only after that is the next job started,
        // so the job that starts is not the one just removed.
        JobManager.getInstance().clearRunningJob();
        
        // Take the job off the queue
        String finishedJob = JobManager.getInstance().removeFirst();
        Log.getInstance().write(25, "MonitorJob: Finished job removed from queue "+finishedJob);
        
        // Start the next job
        JobManager.getInstance().startFirstInQueue();
        
        // The next job has already been started, so returning here only skips handling this one.
        if (finishedJob == null) {
            Log.getInstance().write(75, "MonitorJob: finishedJob is null. Exiting.");
            return;
        }
        
        // Handle the finished job
        String videoId = finishedJob;

        // The file has been downloaded. Now find it.
        Log.getInstance().write(25, "MonitorJob: Job is done. "+videoId);
        
        // Get the video information
        Video video = new Videos().getVideoInfo(videoId);
        // The details come from the lookup in Videos. Without them, neither the file name nor the
        // show metadata can be built.
        if (video == null) {
            Log.getInstance().write(75, "MonitorJob: null video. Exiting.");
            return;
        }
        
        // Rename the file
        File renamedFile = renameAndMoveFile(videoId, video);
        if (renamedFile == null) {
            Log.getInstance().write(75, "MonitorJob: renamedFile is null. Exiting.");
            return;
        }
            
        // put it in MediaCenter
        String importAs = Configuration.GetServerProperty(Plugin.PROPERTY_IMPORT, "Airing");
        // Only "Airing" and "Video" import from here. Any other value leaves the moved file on
        // disk with no database entry.
        if (importAs.equals("Airing") ||
                importAs.equals("Video")) {
            if (importIntoDatabase(renamedFile, video)) {
                Log.getInstance().write(25, "MonitorJob: Video has been imported as "+importAs);
            }
        }
    }
    
    /**
     * Takes the first name that Util.getAllDownloadedFiles returns for the id in youtube_downloads
     * and moves that file. The later steps match the File overload below.
     */
    private static File renameAndMoveFile(String videoId, Video video) {
        // Get the file(s) that were created.
        List<String> downloadedFileNames = Util.getAllDownloadedFiles("youtube_downloads", videoId);
        if (downloadedFileNames == null || downloadedFileNames.isEmpty()) {
            Log.getInstance().write(75, "MonitorJob.renameAndMoveFile: No files found.");
            return null;
        }
        
        // We only care about one.
        String currentFileName = downloadedFileNames.get(0);
        Log.getInstance().write(25, "MonitorJob.renameAndMoveFile: currentFileName is "+currentFileName);
        
        File currentFile = new File("youtube_downloads"+File.separator+currentFileName);
        if (currentFile == null) {
            Log.getInstance().write(75, "MonitorJob.renameAndMoveFile: Failed to make File for "+"youtube_downloads"+File.separator+currentFileName);
            return null;
        }
        
        // Get the media directory.
        String directoryProp = Configuration.GetServerProperty(Plugin.PROPERTY_RECORD_DIRECTORY, null);
        String subDirectoryProp = Configuration.GetServerProperty(Plugin.PROPERTY_RECORD_SUBDIRECTORY, "youtube");
        if (directoryProp == null || directoryProp.isEmpty()) {
            Log.getInstance().write(75, "MonitorJob.renameAndMoveFile: Recording directory is not set.");
            return null;
        }
        
        // A "channel" setting adds the sanitised channel title as a folder, and "youtube" adds a
        // fixed youtube folder. Any other setting puts the file directly in the recording
        // directory.
        String directoryPath = directoryProp;
        // Get the sub-directory
        if (subDirectoryProp.equals("channel")) {
            directoryPath += File.separator+video.getSnippet().getChannelTitle().replaceAll("[^a-zA-Z0-9.]", "_");
        } else if (subDirectoryProp.equals("youtube")) {
            directoryPath += File.separator+"youtube";
        }
        Log.getInstance().write(25, "MonitorJob.renameAndMoveFile: Destination directory <"+directoryPath+">");
        
        // Make sure the destination exists
        File dir = new File(directoryPath);
        if (!dir.isDirectory()) {
            // Either its a file or it doesn't exist
            if (dir.isFile()) {
                // can't create a directory over an existing file.
                Log.getInstance().write(75, "MonitorJob.renameAndMoveFile: Destination directory is a file. Exiting. "+directoryPath);
                return null;
            }
            // mkdir creates only the last folder, so the recording directory itself must already
            // exist or this returns null.
            if (!dir.mkdir()) {
                Log.getInstance().write(75, "MonitorJob.renameAndMoveFile: Error making directory. Exiting. "+directoryPath);
                return null;
            }
        }
        
        // Make the new name
        String fileNameProp = Configuration.GetServerProperty(Plugin.PROPERTY_NAMING, "channel-title");
        // Every character other than letters, digits and dots becomes "_". Example: with
        // channel-title naming, channel "My Chan!", title "Hi there" and a download named
        // "abc.mp4" give "My_Chan_-Hi_there-abc.mp4".
        String videoName = video.getSnippet().getTitle().replaceAll("[^a-zA-Z0-9.]", "_");
        if (fileNameProp.equals("channel-title")) {
            videoName = video.getSnippet().getChannelTitle().replaceAll("[^a-zA-Z0-9.]", "_")+"-"+videoName;
        }
        videoName = videoName+"-"+currentFileName;
        Log.getInstance().write(25, "MonitorJob.renameAndMoveFile: Destination name "+videoName);
        
        File newFile = new File(directoryPath+File.separator+videoName);
        if (newFile == null) {
            Log.getInstance().write(75, "MonitorJob.renameAndMoveFile: Failed to make File for "+directoryPath+File.separator+videoName);
            return null;
        }
        
        // A file already at the destination is deleted first, so the move replaces an earlier file
        // of the same name.
        newFile.delete();
        
        // Move it
        boolean success = currentFile.renameTo(newFile);
        if (!success) {
            Log.getInstance().write(25, "MonitorJob.renameAndMoveFile: renameTo failed. Copying file.");
            if (!Util.copyFile(currentFile, newFile)) {
                Log.getInstance().write(75, "MonitorJob.renameAndMoveFile: File copy failed.");
                return null;
            }
            
        } else {
            Log.getInstance().write(25, "MonitorJob.renameAndMoveFile: renameTo complete.");
        }
        
        return newFile;
    }
    
    /**
     * Same steps as the overload above, but for a file the caller supplies. The name suffix is
     * that file's own name without its directory.
     */
    private static File renameAndMoveFile(File currentFile, Video video) {
        // Get the media directory.
        String directoryProp = Configuration.GetServerProperty(Plugin.PROPERTY_RECORD_DIRECTORY, null);
        String subDirectoryProp = Configuration.GetServerProperty(Plugin.PROPERTY_RECORD_SUBDIRECTORY, "youtube");
        if (directoryProp == null || directoryProp.isEmpty()) {
            Log.getInstance().write(75, "MonitorJob.renameAndMoveFile: Recording directory is not set.");
            return null;
        }
        
        String directoryPath = directoryProp;
        // Get the sub-directory
        if (subDirectoryProp.equals("channel")) {
            directoryPath += File.separator+video.getSnippet().getChannelTitle().replaceAll("[^a-zA-Z0-9.]", "_");
        } else if (subDirectoryProp.equals("youtube")) {
            directoryPath += File.separator+"youtube";
        }
        Log.getInstance().write(25, "MonitorJob.renameAndMoveFile: Destination directory <"+directoryPath+">");
        
        // Make sure the destination exists
        File dir = new File(directoryPath);
        if (!dir.isDirectory()) {
            // Either its a file or it doesn't exist
            if (dir.isFile()) {
                // can't create a directory over an existing file.
                Log.getInstance().write(75, "MonitorJob.renameAndMoveFile: Destination directory is a file. Exiting. "+directoryPath);
                return null;
            }
            if (!dir.mkdir()) {
                Log.getInstance().write(75, "MonitorJob.renameAndMoveFile: Error making directory. Exiting. "+directoryPath);
                return null;
            }
        }
        
        // Make the new name
        String fileNameProp = Configuration.GetServerProperty(Plugin.PROPERTY_NAMING, "channel-title");
        String videoName = video.getSnippet().getTitle().replaceAll("[^a-zA-Z0-9.]", "_");
        if (fileNameProp.equals("channel-title")) {
            videoName = video.getSnippet().getChannelTitle().replaceAll("[^a-zA-Z0-9.]", "_")+"-"+videoName;
        }
        // The full original name, extension included, ends the new name, so the extension survives
        // the rename.
        videoName = videoName+"-"+currentFile.getName();
        Log.getInstance().write(25, "MonitorJob.renameAndMoveFile: Destination name "+videoName);
        
        File newFile = new File(directoryPath+File.separator+videoName);
        if (newFile == null) {
            Log.getInstance().write(75, "MonitorJob.renameAndMoveFile: Failed to make File for "+directoryPath+File.separator+videoName);
            return null;
        }
        
        newFile.delete();
        
        // Move it
        boolean success = currentFile.renameTo(newFile);
        if (!success) {
            Log.getInstance().write(25, "MonitorJob.renameAndMoveFile: renameTo failed. Copying file.");
            if (!Util.copyFile(currentFile, newFile)) {
                Log.getInstance().write(75, "MonitorJob.renameAndMoveFile: File copy failed.");
                return null;
            }
            
        } else {
            Log.getInstance().write(25, "MonitorJob.renameAndMoveFile: renameTo complete.");
        }
        
        return newFile;
    }
    
    /**
     * Registers the file as a media file, tags it, and attaches a show built from the video
     * details. For "Airing" it also turns the file into an airing linked to the video id. Returns
     * true for "None" without touching the database, and false when a database step fails. The
     * consistency checks only log.
     */
    static boolean importIntoDatabase(File recordedFile, Video youtubeVideo) {
        String importAs = Configuration.GetServerProperty(Plugin.PROPERTY_IMPORT, "Airing");
        
        if (importAs.equals("None")) {
            Log.getInstance().write(25, "MonitorJob.importIntoDatabase: File will not be imported.");
            return true;
        }
        
        // Get the sub-directory
        String subDirectoryProp = Configuration.GetServerProperty(Plugin.PROPERTY_RECORD_SUBDIRECTORY, "youtube");
        // subDir stays null when the subdirectory setting is neither "channel" nor "youtube", and
        // that null is passed to AddMediaFile.
        String subDir = null;
        if (subDirectoryProp.equals("channel")) {
            subDir = Videos.getChannelTitle(youtubeVideo).replaceAll("[^a-zA-Z0-9.]", "_");
        } else if (subDirectoryProp.equals("youtube")) {
            subDir = "youtube";
        }
        
        // Add the file to the database
        Object mediaFile = MediaFileAPI.AddMediaFile(recordedFile, subDir);
        if (mediaFile == null) {
            Log.getInstance().write(75, "MonitorJob.importIntoDatabase: AddMediaFile failed for "+recordedFile.getAbsolutePath());
            return false;
        }
        MediaFileAPI.SetMediaFileMetadata(mediaFile, METADATA_IS_YOUTUBE, "true");
        MediaFileAPI.SetMediaFileMetadata(mediaFile, METADATA_VIDEO_ID, Videos.getId(youtubeVideo));
        MediaFileAPI.SetMediaFileMetadata(mediaFile, METADATA_CHANNEL_ID, Videos.getChannelId(youtubeVideo));
        Log.getInstance().write(25, "MonitorJob.importIntoDatabase: MediaFile added for "+recordedFile.getAbsolutePath());
        if (Videos.getId(youtubeVideo) == null || Videos.getId(youtubeVideo).isEmpty()) {
            Log.getInstance().write(75, "MonitorJob.importIntoDatabase: Internal error. null videoID.");
        }
        if (Videos.getChannelId(youtubeVideo) == null || Videos.getChannelId(youtubeVideo).isEmpty()) {
            Log.getInstance().write(75, "MonitorJob.importIntoDatabase: Internal error. null channelID.");
        }
        // The metadata is read back and compared with the video. A mismatch is logged, but the
        // import goes on.
        if (!Videos.getId(youtubeVideo).equals(MediaFileAPI.GetMediaFileMetadata(mediaFile, METADATA_VIDEO_ID))) {
            Log.getInstance().write(75, "MonitorJob.importIntoDatabase: Internal error. Inconsistent videoID.");
        }
        if (!Videos.getChannelId(youtubeVideo).equals(MediaFileAPI.GetMediaFileMetadata(mediaFile, METADATA_CHANNEL_ID))) {
            Log.getInstance().write(75, "MonitorJob.importIntoDatabase: Internal error. Inconsistent channelID.");
        }

        // The show is modelled as a series. The channel title is the show title, the subcategory
        // and the only listed person, and the video title is the episode.
        String Title = Videos.getChannelTitle(youtubeVideo);
        boolean IsFirstRun = true;
        String Episode = Videos.getTitle(youtubeVideo);
        String Description = Videos.getDescription(youtubeVideo);
        long Duration = Videos.getDurationAsMillis(youtubeVideo);
        String Category = "YouTube";
        String SubCategory = Videos.getChannelTitle(youtubeVideo);
        String Author = Videos.getChannelTitle(youtubeVideo);
        String People[] = {"Author"};
        String Roles[] = {Author};
        String Rated = Videos.getMpaaRatingFormatted(youtubeVideo);
        String ExpandedRated[] = null;
        String Year = Utility.DateFormat("yyyy", Videos.getPublishedAtAsMillis(youtubeVideo));
        String ParentalRating = Videos.getMpaaRatingFormatted(youtubeVideo);
        // Both ids go into the misc list as "YouTube Video ID=<id>" and "YouTube Channel ID=<id>",
        // and the misc-based lookups below parse them back out.
        String Misc[] = {MISC_IDENTIFIER+Videos.getId(youtubeVideo), MISC_CHANNEL+Videos.getChannelId(youtubeVideo)};
        // The current time makes the external ids differ per import. A time of 1000 gives show id
        // "YT1000" and airing id "EP1000".
        Long Now = Utility.Time();
        String NowString = Now.toString();
        String ExternalID = "YT"+NowString;
        String AiringExternalID = "EP"+NowString;
        String Language = "http";
        long OriginalAirDate = Videos.getPublishedAtAsMillis(youtubeVideo);

        // Add metadata to the database
        Object show = ShowAPI.AddShow(Title, IsFirstRun, Episode,
                Description, Duration, Category, SubCategory,
                People, Roles, Rated, ExpandedRated,
                Year, ParentalRating, Misc,
                ExternalID, Language, OriginalAirDate);
        if (show == null) {
            Log.getInstance().write(75, "MonitorJob.importIntoDatabase: AddShow failed.");
            return false;
        }

        if (!MediaFileAPI.SetMediaFileShow(mediaFile, show)) {
            Log.getInstance().write(75, "MonitorJob.importIntoDatabase: SetMediaFileShow failed.");
            return false;
        }
        Log.getInstance().write(25, "MonitorJob.importIntoDatabase: Added MediaFile.");

        // For "Video" the file stays in the library as a plain media file with show data.
        if (importAs.equals("Video")) {
            return true;
        }
        
        // Move it out of the library
        MediaFileAPI.SetMediaFileMetadata(mediaFile, "ExternalID", AiringExternalID);
        MediaFileAPI.MoveTVFileOutOfLibrary(mediaFile);
        Object airing = MediaFileAPI.GetMediaFileAiring(mediaFile);
        if (!AiringAPI.IsAiringObject(airing)) {
            Log.getInstance().write(75, "MonitorJob.importIntoDatabase: Object is not an Airing.");
            return false;
        }
        Integer airingId = AiringAPI.GetAiringID(airing);
        Watched.setAiringForVideoId(Videos.getId(youtubeVideo), airingId.toString());
        Log.getInstance().write(25, "MonitorJob.importIntoDatabase: Added Airing.");
        return true;
    }
        
    /**
     * A media file counts as YouTube only when its show's misc string begins with the video-id
     * prefix. The IsYouTube metadata is not consulted.
     */
    public static boolean isYouTubeVideo(Object mediaFile) {
        if (mediaFile == null) {
            return false;
        }
        String miscList = ShowAPI.GetShowMisc(mediaFile);
        if (miscList == null) {
            return false;
        }
        return (miscList.startsWith(MISC_IDENTIFIER));
    }
    
    public static List<Object> getAllYouTubeMediaFiles() {
        List<Object> youTubeMediaFiles = new ArrayList<Object>();
        // Scans every media file of type "TV", so the cost grows with the library.
        for (Object mediaFile: MediaFileAPI.GetMediaFiles("TV")) {
            if (isYouTubeVideo(mediaFile)) {
                youTubeMediaFiles.add(mediaFile);
            }
        }
        return youTubeMediaFiles;
    }

    /**
     * Returns the first "TV" media file whose misc-parsed id equals videoId exactly, or null. It
     * does not look at the VideoId metadata.
     */
    public static Object getVideoMediaFile(String videoId) {
        if (videoId == null || videoId.isEmpty()) {
            return null;
        }
        
        for (Object mediaFile: MediaFileAPI.GetMediaFiles("TV")) {
            String miscList = ShowAPI.GetShowMisc(mediaFile);
            
            if (miscList == null || !miscList.startsWith(MISC_IDENTIFIER)) {
                continue;
            }
            
            // Extract just the video ID
            String id = getIdFromMiscList(miscList);
            
            if (id == null) {
                continue;
            }
            
            if (id.equals(videoId)) {
                // Found a video with this ID.
                return mediaFile;
            }
        }

        return null;
    }
    
    private static String getIdFromMiscList(String miscList) {
        if (miscList == null) {
            return null;
        }
        
        // Splitting on "=" gives three parts when both entries are present. For "YouTube Video
        // ID=abc,YouTube Channel ID=def" the middle part is "abc,YouTube Channel ID", and the text
        // before its comma is "abc". With only the video entry there are two parts, and the second
        // is taken whole. Any other count gives null.
        String[] parts = miscList.split("=");
        if (parts == null) {
            return null;
        }

        String id = null;
        if (parts.length == 3) {
            id = parts[1].substring(0, parts[1].indexOf(","));
        } else if (parts.length == 2) {
            id = parts[1];
        } else {
            return null;
        }
        
        return id;
    }

    /**
     * Reads only the metadata key. getVideoIdFromMediaFile adds a fallback to the misc list.
     */
    public static String getVideoIdForMediaFile(Object mediaFile) {
        if (mediaFile == null) {
            return null;
        }
        
        return MediaFileAPI.GetMediaFileMetadata(mediaFile, MonitorJob.METADATA_VIDEO_ID);
    }

    public static String getChannelIdForMediaFile(Object mediaFile) {
        if (mediaFile == null) {
            return null;
        }
        
        return MediaFileAPI.GetMediaFileMetadata(mediaFile, MonitorJob.METADATA_CHANNEL_ID);
    }

    public static boolean hasVideoMediaFile(String videoId) {
        return (getVideoMediaFile(videoId) != null);
    }

    /**
     * Returns null when an input is missing or the move fails, and otherwise a Boolean holding
     * importIntoDatabase's result. Callers can therefore tell a file that never moved from one
     * that moved but failed to import.
     */
    public static Object moveAndImport(String filePath, Video video) {
        if (filePath == null || filePath.isEmpty() || video == null) {
            return null;
        }

        Log.getInstance().write(75, "MonitorJob.moveAndImport: Importing into the database "+filePath);

        // Move the file into the correct folder.
        File movedFile = renameAndMoveFile(new File(filePath), video);
        // put it in MediaCenter
        if (movedFile == null) {
            return null;
        }

        return Boolean.valueOf(importIntoDatabase(movedFile, video));
    }

    /**
     * Same misc parsing as getVideoMediaFile, applied to any object ShowAPI.GetShowMisc accepts.
     * Empty misc strings and those without the prefix give null.
     */
    public static String XXgetIdForAiring(Object airing) {
        if (airing == null) {
            return null;
        }
        
        String misc = ShowAPI.GetShowMisc(airing);

        if (misc == null || misc.isEmpty()) {
            return null;
        }
        
        if (!misc.startsWith(MISC_IDENTIFIER)) {
            return null;
        }
        
        return getIdFromMiscList(misc);
    }
    
    @SuppressWarnings("unchecked")
    public static List<Object> getAllPastAirings() {
        // Passes the video-id prefix as the search text, together with the given field flags and
        // "TV". The result is cast to a Vector.
        Object searchResult = SageAPI.call("SearchSelectedFields", new Object[] { MISC_IDENTIFIER,
                            false, false, false,
                            false, false, false,
                            false, false, false,
                            true, "TV" });
        Vector<Object> results = (Vector<Object>)searchResult;
        // No match gives null rather than an empty list, so callers must check for null.
        if (results == null || results.isEmpty()) {
            return null;
        }

        List<Object> res = new ArrayList<Object>();
        for (Object airing: results) {
            res.add(airing);
        }
        
        return res;
    }
    
    /**
     * Prefers the VideoId metadata written at import and falls back to the misc string for files
     * that lack it.
     */
    public static String getVideoIdFromMediaFile(Object mediaFile) {
        if (mediaFile == null) {
            return null;
        }
        
        String videoId = MediaFileAPI.GetMediaFileMetadata(mediaFile, MonitorJob.METADATA_VIDEO_ID);
        if (videoId != null && !videoId.isEmpty()) {
            return videoId;
        }

        // Try the misc list
        String misc = ShowAPI.GetShowMisc(mediaFile);
        if (misc == null || misc.isEmpty()) {
            return null;
        }

        if (!misc.startsWith(MISC_IDENTIFIER)) {
            return null;
        }
        
        // Example: "YouTube Video ID=abc, YouTube Channel ID=def" splits on "," into two parts,
        // and removing the prefix from the first and trimming gives "abc". More than one comma
        // gives null.
        if (misc.contains(",")) {
            String[] parts = misc.split(",");
            if (parts == null || parts.length != 2) {
                Log.getInstance().write(75, "MonitorJob.getVideoIdFromMediaFile: Error with misc list: "+misc);
                return null;
            }
            
            videoId = parts[0].replace(MISC_IDENTIFIER, "").trim();
        } else {
            // The misc list only holds the video ID
            videoId = misc.replace(MISC_IDENTIFIER, "").trim();
        }

        Log.getInstance().write(25, "MonitorJob.getVideoIdFromMediaFile: videoId: "+videoId);
        return videoId;
    }

    public static String getChannelIdFromMediaFile(Object mediaFile) {
        if (mediaFile == null) {
            return null;
        }
        String channelId = MediaFileAPI.GetMediaFileMetadata(mediaFile, MonitorJob.METADATA_CHANNEL_ID);
        if (channelId != null && !channelId.isEmpty()) {
            return channelId;
        }

        // Try the misc list
        String misc = ShowAPI.GetShowMisc(mediaFile);
        if (misc == null || misc.isEmpty()) {
            return null;
        }

        if (!misc.startsWith(MISC_IDENTIFIER)) {
            return null;
        }
        
        // Without a comma the misc list has no channel ID
        if (!misc.contains(",")) {
            return null;
        }
        
        String[] parts = misc.split(",");
        if (parts == null || parts.length != 2) {
            Log.getInstance().write(75, "MonitorJob.getChannelIdFromMediaFile: Error with misc list: "+misc);
            return null;
        }
        
        // With the same example, the second part is " YouTube Channel ID=def". Removing the
        // channel prefix and trimming gives "def".
        channelId = parts[1].replace(MISC_CHANNEL, "").trim();

        Log.getInstance().write(25, "MonitorJob.getChannelIdFromMediaFile: channelId: "+channelId);
        return channelId;
    }
}
