/*
 * Exercises the download pipeline from request to library. Client requests wait in ClientComm
 * until a MonitorJob run moves them into the JobManager queue; that run also hands each finished
 * youtube-dl process on to be moved into the library and imported, then starts the next queued
 * video. Settings are changed through the plug-in's config methods, so side effects such as
 * purging, pausing and queue edits run as well. Each test starts with an empty queue and cleared
 * progress, and the properties it changed are cleared afterwards. Because youtube-dl runs as a
 * separate process, tests poll with short sleeps before checking results.
 */
package solrelio.youtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import sage.StandInHost;
import sagex.api.AiringAPI;
import sagex.api.Configuration;
import sagex.api.MediaFileAPI;
import sagex.api.ShowAPI;

/**
 * Downloads through the queue and the MonitorJob, queue control, importing a
 * file on disk, a deleted file, and the youtube-dl helpers. The MonitorJob is run here as its timer
 * runs it.
 */
public class DownloadTest extends HostFixture {
    /**
     * The plug-in object gives tests the same setConfigValue, getConfigOptions and sageEvent entry
     * points the host uses.
     */
    private final Plugin plugin = new Plugin(new StandInHost.Registry());
    /**
     * One MonitorJob is reused by every test; its lastProgress is static and is cleared before
     * each test.
     */
    private final MonitorJob monitor = new MonitorJob();

    @BeforeClass
    public static void startServerParts() {
        // JobManager.start comes before any getInstance call in these tests.
        JobManager.start();
        MakeExecutable.init();
        // youtube-dl writes into youtube_downloads, which the fixture deleted, so it is created
        // again here.
        new File("youtube_downloads").mkdir();
        // Finished files are moved under LIBRARY, which the fixture also registered as an import
        // path.
        Configuration.SetServerProperty(Plugin.PROPERTY_RECORD_DIRECTORY, LIBRARY.getPath());
    }

    @Before
    public void emptyQueue() {
        // Purge All empties the queue and stops any running job, as pauseResumeEditAndPurge
        // checks, so each test starts idle.
        plugin.setConfigValue("PurgeQueue", "Purge All");
        // Without this, the first stall check of a test could compare against progress left by an
        // earlier test's download.
        MonitorJob.lastProgress = "";
    }

    @After
    public void resetSettings() {
        // Setting null clears each property a test may have changed, so the next test sees the
        // defaults.
        for (String property : new String[] {Plugin.PROPERTY_IMPORT, Plugin.PROPERTY_RECORD_SUBDIRECTORY, Plugin.PROPERTY_NAMING,
                Plugin.PROPERTY_DOWNLOAD_FORMAT, Plugin.PROPERTY_PAUSE_DOWNLOAD})
            Configuration.SetServerProperty(property, null);
    }

    /** Waits for youtube-dl to end, then lets the MonitorJob handle the finished download. */
    private void finishRunningDownload() throws InterruptedException {
        DownloadVideo download = JobManager.getInstance().getRunningJob();
        // Waits at most 200 × 50 ms, 10 seconds, for the process to end.
        for (int i = 0; i < 200 && !download.isReady(); i++)
            Thread.sleep(50);
        // This run moves and imports the finished file and starts the next queued video, if any.
        monitor.run();
    }

    private static String running() {
        // Null when nothing runs, as while paused or after a purge.
        DownloadVideo download = JobManager.getInstance().getRunningJob();
        return download == null ? null : download.getVideoId();
    }

    @Test
    public void clientRequestIsDownloadedMovedAndImportedAsAiring() throws Exception {
        assertTrue(ClientComm.addVideo(OMELETTE));
        // The run takes the request out of ClientComm and starts it at once, so ClientComm is
        // empty and OMELETTE is running.
        monitor.run();
        assertEquals(0, ClientComm.getAllVideoIds().length);
        assertEquals(OMELETTE, running());
        ClientComm.addVideo(BREAD);

        finishRunningDownload();
        // With default settings the file goes into a youtube subdirectory, named channel, title
        // and video ID joined by hyphens, with spaces turned into underscores.
        File file = new File(LIBRARY, "youtube/The_Cooking_Corner-The_Perfect_Omelette-" + OMELETTE + ".mp4");
        assertTrue(file.isFile());
        // The working copy in youtube_downloads is gone once the file is moved.
        assertFalse(new File("youtube_downloads", OMELETTE + ".mp4").exists());
        assertEquals("the next queued video starts", BREAD, running());
        // getQueue includes the running video, so BREAD appears here while it downloads.
        assertEquals(Arrays.asList(BREAD), JobManager.getInstance().getQueue());

        Object mediaFile = MonitorJob.getVideoMediaFile(OMELETTE);
        assertEquals("true", MediaFileAPI.GetMediaFileMetadata(mediaFile, "IsYouTube"));
        assertEquals(COOKING, MonitorJob.getChannelIdForMediaFile(mediaFile));
        assertEquals("YouTube Video ID=" + OMELETTE + ", YouTube Channel ID=" + COOKING, ShowAPI.GetShowMisc(mediaFile));
        // 372000 ms is 6 minutes 12 seconds, the video's length, set as the airing duration.
        assertEquals(372000, AiringAPI.GetAiringDuration(mediaFile));
        // Watched keeps the airing ID as a string, linking the plug-in's record of the video to
        // the SageTV airing.
        assertEquals(Integer.toString(AiringAPI.GetAiringID(MediaFileAPI.GetMediaFileAiring(mediaFile))), Watched.getAiringForVideoId(OMELETTE));
        assertTrue(MonitorJob.getAllPastAirings().contains(mediaFile));
    }

    @Test
    public void importAsVideoOrNotAtAllWithSubdirectoryFormatAndNaming() throws Exception {
        plugin.setConfigValue("Import", "Video");
        plugin.setConfigValue("RecordSubdirectory", "Channel Name");
        plugin.setConfigValue("Naming", "Video Title");
        // Format 43 gives webm files, as youtubeDlHelpers shows, hence the .webm names below.
        plugin.setConfigValue("DownloadFormat", "43");
        JobManager.getInstance().startDownload(GUITAR);
        finishRunningDownload();
        // Channel Name picks the subdirectory and Video Title leaves the channel out of the file
        // name.
        assertTrue(new File(LIBRARY, "Acoustic_Sessions/Morning_Guitar-" + GUITAR + ".webm").isFile());
        Object mediaFile = MonitorJob.getVideoMediaFile(GUITAR);
        assertEquals(GUITAR, MonitorJob.getVideoIdForMediaFile(mediaFile));
        // Imported as a video, the file is among the V media files but not the T ones, and no
        // airing is linked in Watched.
        assertTrue(Arrays.asList(MediaFileAPI.GetMediaFiles("V")).contains(mediaFile));
        assertFalse(Arrays.asList(MediaFileAPI.GetMediaFiles("T")).contains(mediaFile));
        assertNull(Watched.getAiringForVideoId(GUITAR));

        // With Import None the file is still moved into LIBRARY, but no media file is created for
        // it.
        plugin.setConfigValue("Import", "None");
        plugin.setConfigValue("RecordSubdirectory", "None");
        JobManager.getInstance().startDownload(DASH_ID);
        finishRunningDownload();
        assertTrue(new File(LIBRARY, "Daily_Minute_2026_10_19-" + DASH_ID + ".webm").isFile());
        assertFalse(MonitorJob.hasVideoMediaFile(DASH_ID));
    }

    @Test
    public void stalledDownloadIsStopped() throws Exception {
        JobManager.getInstance().startDownload(KNIFE);
        JobManager.getInstance().startDownload(PASTA);
        DownloadVideo download = JobManager.getInstance().getRunningJob();
        // Runs the MonitorJob until it replaces the stalled job, giving up after 1000 runs.
        for (int i = 0; i < 1000 && JobManager.getInstance().getRunningJob() == download; i++)
            monitor.run();
        // Stopping the process is not immediate, so this waits up to 5 seconds for it to end.
        for (int i = 0; i < 100 && !download.isReady(); i++)
            Thread.sleep(50);
        assertTrue(download.isReady());
        assertEquals(PASTA, running());
        assertEquals("the next job's first check cannot count as stalled", "", MonitorJob.lastProgress);
    }

    @Test
    public void pauseResumeEditAndPurge() throws Exception {
        JobManager.getInstance().startDownload(OMELETTE);
        JobManager.getInstance().startDownload(BREAD);
        JobManager.getInstance().startDownload(KNIFE);
        DownloadVideo first = JobManager.getInstance().getRunningJob();
        // One check records the running download's progress before the pause.
        monitor.run();

        // Pausing stops youtube-dl and leaves no running job, keeps all three videos queued, and
        // turns the option's label into Resume Recording.
        plugin.setConfigValue("PauseDownload", "Pause");
        assertEquals("Resume Recording", plugin.getConfigLabel("PauseDownload"));
        assertNull(running());
        assertEquals(Arrays.asList(OMELETTE, BREAD, KNIFE), JobManager.getInstance().getQueue());
        for (int i = 0; i < 100 && !first.isReady(); i++)
            Thread.sleep(50);
        assertTrue("youtube-dl was stopped", first.isReady());
        plugin.setConfigValue("PauseDownload", "Resume");
        monitor.run();
        assertEquals("the resumed download's first check is not compared with the stopped one", OMELETTE, running());

        // EditQueue lists queued videos by title in no fixed order, hence the sort.
        String[] titles = plugin.getConfigOptions("EditQueue");
        Arrays.sort(titles);
        assertArrayEquals(new String[] {"A Quick Bread", "Knife Skills", "The Perfect Omelette"}, titles);
        // The chosen titles are removed from the queue; removing the running OMELETTE starts
        // KNIFE.
        plugin.setConfigValues("EditQueue", new String[] {"A Quick Bread", "The Perfect Omelette"});
        assertEquals(Arrays.asList(KNIFE), JobManager.getInstance().getQueue());
        assertEquals("the next one runs in place of the removed one", KNIFE, running());

        // A request still waiting in ClientComm is dropped by Purge All as well.
        ClientComm.addVideo(PASTA);
        plugin.setConfigValue("PurgeQueue", "Purge All");
        assertNull(running());
        assertTrue(JobManager.getInstance().isQueueEmpty());
        assertEquals(0, ClientComm.getAllVideoIds().length);
    }

    @Test
    public void fileOnDiskIsMovedAndImported() throws Exception {
        File clip = new File("clip.mp4");
        FileUtils.writeStringToFile(clip, "pasta", "UTF-8");
        // moveAndImport returns TRUE after moving and importing; the file keeps its own base name
        // after channel and title, here clip.mp4.
        assertEquals(Boolean.TRUE, MonitorJob.moveAndImport(clip.getPath(), new Videos().getVideoInfo(PASTA)));
        assertFalse(clip.exists());
        assertTrue(new File(LIBRARY, "youtube/The_Cooking_Corner-Pasta_from_Scratch-clip.mp4").isFile());
        assertTrue(MonitorJob.hasVideoMediaFile(PASTA));
        // A path with no file returns null.
        assertNull(MonitorJob.moveAndImport("missing.mp4", new Videos().getVideoInfo(PASTA)));
    }

    @Test
    public void deletedFileKeepsWatchedDataAndIsRecordedForAFavoriteChannel() throws Exception {
        Configuration.SetServerProperty(FavoriteChannel.PROPERTY_FAVORITE_CHANNELS, SCIENCE);
        File clip = new File("magnets.mp4");
        FileUtils.writeStringToFile(clip, "magnets", "UTF-8");
        MonitorJob.moveAndImport(clip.getPath(), new Videos().getVideoInfo(MAGNETS));
        Object mediaFile = MonitorJob.getVideoMediaFile(MAGNETS);
        // The file is deleted through SageTV, then the MediaFileRemoved event is delivered with
        // the media file among its variables, as the host sends it.
        MediaFileAPI.DeleteFile(mediaFile);
        Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("MediaFile", mediaFile);
        plugin.sageEvent("MediaFileRemoved", vars);

        // The 610000 ms duration, 10 minutes 10 seconds, stays in Watched after the file is gone.
        assertEquals(610000, Watched.getDuration(MAGNETS));
        assertTrue(Arrays.asList(Watched.getAllWatched()).contains(MAGNETS));
        // SCIENCE is a favorite, so the video ID is recorded in its Deleted value.
        assertEquals(MAGNETS, FavoriteManager.getRawValue(SCIENCE, "Deleted"));

        Configuration.SetServerProperty(FavoriteChannel.PROPERTY_FAVORITE_CHANNELS, null);
        // With no favorite channels set, this call leaves the stored Deleted value as it was.
        FavoriteManager.setHasBeenDeleted(SCIENCE, BLACK_HOLES, true);
        assertEquals("not a favorite any more", MAGNETS, FavoriteManager.getRawValue(SCIENCE, "Deleted"));
    }

    @Test
    public void youtubeDlHelpers() throws Exception {
        plugin.setConfigValue("DownloadFormat", "18");
        GetUrl getUrl = new GetUrl(DASH_ID);
        // startFetch runs the lookup on its own thread, so the result is polled for up to 5
        // seconds.
        getUrl.startFetch();
        for (int i = 0; i < 100 && !getUrl.isReady(); i++)
            Thread.sleep(50);
        // The returned address carries the configured format as its itag parameter.
        assertEquals("https://standin.googlevideo.com/videoplayback?id=" + DASH_ID + "&itag=18", getUrl.getDownloadUrl());
        // A new GetUrl for the same ID is ready at once, from the cache.
        assertTrue("cached", new GetUrl(DASH_ID).isReady());

        plugin.setConfigValue("DownloadFormat", "43");
        GetFormat getFormat = new GetFormat(BREAD);
        // run works on the calling thread; getRawFormat is the line youtube-dl reported and
        // getFormat the file extension taken from it.
        getFormat.run();
        assertEquals("43 - 640x360 (medium)", getFormat.getRawFormat());
        assertEquals("webm", getFormat.getFormat());
        assertTrue("cached", new GetFormat(BREAD).isReady());
        assertEquals("webm", new GetFormat(BREAD).getFormat());

        MarkWatched markWatched = new MarkWatched(KNIFE);
        markWatched.run();
        assertEquals("[youtube] " + KNIFE + ": Marked as watched", markWatched.getResult());
        File youtubeDl = new File("youtube-dl");
        String standIn = FileUtils.readFileToString(youtubeDl, "UTF-8");
        MarkWatched talkative = new MarkWatched(KNIFE);
        Thread thread = new Thread(talkative);
        try {
            // The script is swapped for one printing 100 lines of 1000 characters, more than a
            // pipe buffer holds, so MarkWatched must read the output while the process runs or
            // both block.
            FileUtils.writeStringToFile(youtubeDl, "#!/bin/sh\nyes \"$(head -c 1000 /dev/zero | tr '\\0' w)\" | head -n 100\n", "UTF-8");
            thread.start();
            // The 20-second limit makes a blocked process fail the test instead of hanging it.
            thread.join(20000);
            assertFalse("more output than a pipe holds", thread.isAlive());
            // 100 lines × 1000 characters is 100000, so the line breaks are not kept in the
            // result.
            assertEquals(100000, talkative.getResult().length());
        } finally {
            // The process is stopped and the original script restored even when an assertion
            // fails, so later steps use it again.
            talkative.stop();
            FileUtils.writeStringToFile(youtubeDl, standIn, "UTF-8");
        }

        GetUrl unknown = new GetUrl("nosuchvideo");
        unknown.run();
        // An unknown ID still ends ready, with a null URL.
        assertTrue(unknown.isReady());
        assertNull(unknown.getDownloadUrl());
    }
}
