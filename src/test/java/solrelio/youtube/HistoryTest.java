/*
 * Checks when a video counts as watched, how the search history keeps only the newest distinct
 * terms within its size limit, and how recording history stores watched times per video ID.
 * Watched combines a duration and a watched time, and a SageTV airing linked to an imported file
 * takes precedence over the plug-in's own flag.
 */
package solrelio.youtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import sagex.api.Configuration;
import sagex.api.UserRecordAPI;

/** Watched state, search history and recording history. */
public class HistoryTest extends HostFixture {

    @Test
    public void watchedState() throws Exception {
        Watched.setDuration(OMELETTE, 60000L);
        Watched.setWatchedTime(OMELETTE, 30000L);
        // 30000 ms of 60000 ms is 0.5.
        assertEquals(0.5f, Watched.getWatchedPercent(OMELETTE), 0.0001);
        assertFalse(Watched.isWatched(OMELETTE));
        Watched.setWatchedTime(OMELETTE, 56000L);
        // 56000 of 60000 ms leaves 4 seconds.
        assertTrue("less than 5 seconds left", Watched.isWatched(OMELETTE));
        // With youtube_consider_watched set to 1000, the same position no longer counts as
        // watched.
        Configuration.SetServerProperty("youtube_consider_watched", "1000");
        assertFalse(Watched.isWatched(OMELETTE));
        Configuration.SetServerProperty("youtube_consider_watched", null);

        Watched.setWatched(BREAD);
        assertTrue("watched without a known duration", Watched.isWatched(BREAD));
        // With no duration known the percentage is 0 even though the video is flagged watched.
        assertEquals(0f, Watched.getWatchedPercent(BREAD), 0);
        Watched.clearWatched(BREAD);
        assertFalse(Watched.isWatched(BREAD));
        // removeWatchedTime drops the video from getAllWatched entirely.
        Watched.removeWatchedTime(BREAD);
        assertFalse(Arrays.asList(Watched.getAllWatched()).contains(BREAD));

        // A linked SageTV airing decides before the plug-in's own record.
        Configuration.SetServerProperty(Plugin.PROPERTY_RECORD_DIRECTORY, LIBRARY.getPath());
        File clip = new File("magnets.mp4");
        FileUtils.writeStringToFile(clip, "magnets", "UTF-8");
        // MAGNETS is imported and its airing not watched, so setWatched below is outweighed, for
        // Videos.isWatched as well.
        MonitorJob.moveAndImport(clip.getPath(), new Videos().getVideoInfo(MAGNETS));
        Watched.setWatched(MAGNETS);
        assertFalse(Watched.isWatched(MAGNETS));
        assertFalse(Videos.isWatched(MAGNETS));

        // The history lists the watched airings' videos by title.
        assertEquals(Arrays.asList("How Magnets Work", "The Perfect Omelette"), titles(Watched.getWatchedHistory(MonitorJob.getAllPastAirings())));
    }

    @Test(timeout = 60000)
    public void searchHistoryKeepsTheNewestTerms() throws Exception {
        SearchHistory.deleteAllHistory();
        SearchHistory.setMaxSize(3);
        // Sleeping 5 ms between adds gives each term a distinct time, so the order below is fixed.
        for (String term : new String[] {"cats", "dogs", "CATS", "birds", "fish"}) {
            assertTrue(SearchHistory.addHistory(term, "search"));
            Thread.sleep(5);
        }
        // An empty term is refused.
        assertFalse(SearchHistory.addHistory("", "search"));
        // CATS repeats cats ignoring case and does not renew it, so cats stays oldest and is
        // evicted when the fourth distinct term exceeds the limit of 3.
        assertArrayEquals("repeats ignored, the oldest evicted", new String[] {"dogs", "birds", "fish"}, SearchHistory.getSortedHistory(false));
        // true gives newest first, false oldest first.
        assertArrayEquals(new String[] {"fish", "birds", "dogs"}, SearchHistory.getSortedHistory(true));
        SearchHistory.setMaxSize(2);
        // Lowering the limit to 2 drops the oldest entry, dogs.
        assertArrayEquals(new String[] {"birds", "fish"}, SearchHistory.getSortedHistory(false));
        // Terms stored while the clock was ahead.
        for (String term : new String[] {"owls", "bats"})
            UserRecordAPI.SetUserRecordData(UserRecordAPI.GetUserRecord(SearchHistory.store, SearchHistory.key),
                    term + ";search;" + (System.currentTimeMillis() + 86400000L), term);
        // Two terms stamped 86400000 ms, one day, in the future are present, yet trimming to 1
        // still leaves exactly one term.
        SearchHistory.setMaxSize(1);
        assertEquals(1, SearchHistory.getSize());
        SearchHistory.deleteAllHistory();
        assertEquals(0, SearchHistory.getSize());
    }

    @Test
    public void recordingHistoryKeepsWatchedTimes() {
        new RecordingHistory(GUITAR).setWatchedTime(1234L);
        // A new RecordingHistory for the same ID reads back the stored time.
        assertEquals(1234, new RecordingHistory(GUITAR).getWatchedTime());
        // An ID with no record reads 0 and is not added to the history.
        assertEquals(0, new RecordingHistory(KNIFE).getWatchedTime());
        assertArrayEquals(new String[] {GUITAR}, RecordingHistory.getAllHistory());
        RecordingHistory.deleteAllHistory();
        assertEquals(0, RecordingHistory.getAllHistory().length);
    }
}
